package app.player;

import com.telnevia.b2s.dub.AsyncMediaPlayer;

/**
 * The process-wide registry of list players: one AsyncMediaPlayer, whose state and progress go
 * to every registered MediaViewController (the map's values). Loading a url replaces whatever
 * played before, so the controller that had it sees another url start and lets go.
 */
public class PlayerManager extends CompositeListener implements PlayerConstants {
    private static PlayerManager registry;

    private AsyncMediaPlayer player;

    public static PlayerManager getRegistry() {
        if (registry == null) {
            registry = new PlayerManager();
        }
        return registry;
    }

    /**
     * Plays url, reported under the url itself. type (2 for .mp3, as MediaViewController.play
     * picks it) is not needed by MediaPlayer, which reads the format itself; a local path counts
     * as fully buffered.
     */
    public void load(String url, int type) {
        if (player == null) {
            player = new AsyncMediaPlayer();
            player.setListener(this);
        }
        player.open(url, url, url != null && url.startsWith("/") ? PROGRESS_SCALE : 0, 0);
    }

    /**
     * Stops and clears the player; with notify the listeners get STATE_INITIALIZED.
     */
    public void stop(boolean notify) {
        if (player != null) {
            player.reset(notify);
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void resume() {
        if (player != null) {
            player.resume();
        }
    }

    public void seekTo(int ms) {
        if (player != null) {
            player.seekTo(ms);
        }
    }

    /**
     * Drives the player to state: playing resumes, paused pauses, stopped or idle stops.
     */
    public void applyState(int state) {
        switch (state) {
            case STATE_PLAYING:
                resume();
                break;
            case STATE_PAUSED:
                pause();
                break;
            case STATE_STOPPED:case STATE_IDLE:
                stop(true);
                break;
            default:
                break;
        }
    }
}
