/*
 * Checks that MediaViewController instances sharing PlayerManager's registry keep a single item
 * playing. Starting a second page's item stops the first page's, resets its request id and hides
 * its progress bar. Playing the same item with the same id again pauses it. ShadowMediaPlayer is
 * given media info for each path, and the main looper is advanced after each play so the player's
 * posted steps run.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.frame.ViewHelper;

@RunWith(RobolectricTestRunner.class)
public class PlayerManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * One row's views: two ImageViews and the progress bar, with the pause and play drawables as
     * its two modes.
     */
    private MediaViewController.ViewOptions rowViews(ProgressBar bar) {
        return new MediaViewController.ViewOptions()
                .withViewsAndBar(new ImageView(context), new ImageView(context), bar)
                .withModes(android.R.drawable.ic_media_pause, android.R.drawable.ic_media_play);
    }

    @Test
    public void startingOnePagesPlayerStopsTheOtherAndTappingAgainPauses() {
        ViewHelper.DensityUtil.context = context;
        String first = "/sdcard/b2s/reply1.mp3", second = "/sdcard/b2s/reply2.mp3";
        // MediaInfo takes the duration and then the preparation delay in ms, 60000 and 50, so
        // preparing finishes well within the 500 ms the looper is advanced.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(first)),
                new ShadowMediaPlayer.MediaInfo(60000, 50));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(second)),
                new ShadowMediaPlayer.MediaInfo(60000, 50));
        // two pages' list players, built as BaseTitleFragment.ensureDataHelper builds them
        MediaViewController pageA = new MediaViewController().setRegistry(PlayerManager.getRegistry());
        MediaViewController pageB = new MediaViewController().setRegistry(PlayerManager.getRegistry());
        ProgressBar barA = new ProgressBar(context), barB = new ProgressBar(context);

        // play returns 3 when it starts an item here, and 1 below when the same row pauses it.
        assertEquals(3, pageA.play(first, 11, rowViews(barA)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(PlayerConstants.STATE_PLAYING, pageA.state);
        assertEquals(View.VISIBLE, barA.getVisibility());

        assertEquals(3, pageB.play(second, 21, rowViews(barB)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(second, PlayerManager.getRegistry().state.url);
        assertEquals(PlayerConstants.STATE_PLAYING, PlayerManager.getRegistry().state.state);
        // pageA has lost the shared player: its request id is -1 and its bar is hidden, while
        // pageB's bar shows.
        assertEquals(-1, pageA.requestId);
        assertEquals(View.INVISIBLE, barA.getVisibility());
        assertEquals(View.VISIBLE, barB.getVisibility());

        // the same row again pauses the one player
        assertEquals(1, pageB.play(second, 21, rowViews(barB)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(PlayerConstants.STATE_PAUSED, PlayerManager.getRegistry().state.state);
        pageA.detach();
        pageB.detach();
    }
}
