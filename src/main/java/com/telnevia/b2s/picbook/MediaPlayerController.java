/*
 * Wraps an AsyncMediaPlayer so a page can open one source while tracking it under a separate key,
 * and filters the events that reach this object as the player's listener. play records the start
 * and stop positions, then openSource resets the player and opens the new source under the key.
 * currentUrl holds that key and is the shared state. onStateChanged and onProgressChanged2 forward
 * events to a PlaybackState and the inherited listeners only when their key equals currentUrl.
 * release swaps in a fresh player with the same listener, so play can be called again afterwards.
 */
package com.telnevia.b2s.picbook;

import android.util.Log;

import app.frame.ViewHelper;
import com.telnevia.b2s.dub.AsyncMediaPlayer;
import app.player.CompositeListener;
import app.player.PlaybackState;
import app.player.PlayerConstants;

public class MediaPlayerController extends CompositeListener implements ViewHelper, PlayerConstants {
    public boolean debugEnabled = false;
    private AsyncMediaPlayer player;
    private PlaybackState stateListener;
    private int startPosition;
    /**
     * A value of -1 means there is no stop point; otherwise progress at or past this position
     * pauses the player once.
     */
    private int stopAtPosition = -1;
    private boolean playing = false;

    /**
     * Holds the label passed to openSource rather than the URL that was opened, since events are
     * matched against this label.
     */
    private String currentUrl;

    public MediaPlayerController() {
        player = new AsyncMediaPlayer();
        stateListener = new PlaybackState();
        player.setListener(this);
        player.debug = debugEnabled;

    }

    public void pause() {
        playing = false;
        player.pause();
    }

    public void resume() {
        playing = true;
        player.resume();
    }

    public void seekTo(int milliSec) {
        player.seekTo(milliSec);
    }

    public void stop() {
        playing = false;
        player.reset(false);
    }

    public void setStopAtPosition(int position) {
        stopAtPosition = position;
    }

    /**
     * Frees the player. The page releases after every stop and plays again later, so a fresh
     * player takes its place and the listeners put in stay.
     */
    public void release() {
        player.release();
        currentUrl = null;
        player = new AsyncMediaPlayer();
        player.setListener(this);
    }

    /**
     * Stops the current source and opens a new one at the start position.
     *
     * @param mUrl  source to open
     * @param label key under which the source is reported
     */
    private void openSource(String mUrl, String label) {
        player.reset(false);
        if (currentUrl != null) {
            // The replaced source is reported with state 1 to the inherited listeners only,
            // because after the next line its key no longer matches and its own late events are
            // dropped.
            notifyStateChanged(currentUrl, 1);
        }

        currentUrl = label;

        // The label is passed as the key, so the events this player reports carry the label and
        // not mUrl.
        player.open(mUrl, currentUrl, 1000000, startPosition);

    }

    private void restorePosition() {
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        if (playing) {
            player.resume();
        }
    }

    public void play(String localUrl, String remoteUrl, int position, int stopAtPosition) {
        playing = true;
        // A negative position starts playback from the beginning, e.g. -200 becomes 0.
        startPosition = position < 0 ? 0 : position;
        this.stopAtPosition = stopAtPosition;
        openSource(localUrl, remoteUrl);
    }

    @Override
    public boolean onStateChanged(String url, int playState) {
        logError("onPlayStateChange:" + url + "," + playState, null);
        // A null key is neither forwarded nor matched, and the false result sets it apart from
        // handled events.
        if (url == null) return false;

        if (url.equals(currentUrl)) {
            stateListener.onStateChanged(url, playState);
            super.notifyStateChanged(url, playState);

            if (playState == 1 || playState == 4) {
                // Clearing the key after state 1 or 4 drops any further events for the finished
                // source until the next play.
                currentUrl = null;
            }
        } else {
            // A late state of a source already replaced leaves the new one playing.
            return true;
        }

        if (playState == 1 || playState == 4) {
            // Reached only for the current source, because events for other keys return earlier.
            player.pause();
        }

        return true;
    }

    @Override
    public boolean onProgressChanged2(String url, int position, int bufferPer, int duration) {
        if (url == null) return false;

        if (url.equals(currentUrl)) {
            // With stopAtPosition 5000, progress at 4980 passes through but 5010 pauses. Reaching
            // the full duration also pauses.
            if ((stopAtPosition != -1 && position >= stopAtPosition) || (position == duration)) {
                // Resetting the stop point makes the pause happen once, so later progress past
                // 5000 keeps playing after resume.
                stopAtPosition = -1;
                player.pause();
            }

            stateListener.onProgressChanged2(url, position, bufferPer, duration);
            super.notifyProgressChanged(url, position, bufferPer, duration);
        }

        return true;

    }

    protected void logError(String msg, Throwable e) {
        if (debugEnabled) {
            Log.e("MediaPlayerController:" + hashCode(), msg);
            if (e != null) e.printStackTrace();
        }
    }


}
