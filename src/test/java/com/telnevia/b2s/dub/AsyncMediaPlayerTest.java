/*
 * Drives AsyncMediaPlayer against Robolectric's ShadowMediaPlayer on a local AAC path registered
 * with a 5000 ms duration and a 100 ms preparation delay. A listener collects each state reported
 * for key "p1" and keeps the latest position, buffered amount and duration. Time passes only when
 * the main looper is idled.
 */
package com.telnevia.b2s.dub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.frame.ViewHelper;
import app.player.PlayerConstants;

@RunWith(RobolectricTestRunner.class)
public class AsyncMediaPlayerTest {

    /**
     * Advances the paused main looper's clock by ms milliseconds, running every task that falls
     * due, including the shadow player's preparation and completion.
     */
    private static void run(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void openedFileReportsPreparedStartedPausedAndCompletedFromItsStartPosition() {
        Context context = RuntimeEnvironment.getApplication();
        ViewHelper.DensityUtil.context = context;
        String path = "/sdcard/b2s/page1.aac";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(5000, 100));
        final List<Integer> states = new ArrayList<>();
        // Index 0 holds the last position, 1 the buffered amount and 2 the duration; every
        // progress report overwrites all three.
        final int[] progress = new int[3];
        AsyncMediaPlayer player = new AsyncMediaPlayer();
        player.setListener(new PlayerConstants.PlaybackListener() {
            @Override
            public boolean onStateChanged(String key, int state) {
                // opening first reports the dropped source (none here) as initialized; the app's
                // listeners skip a null key
                if (key != null) {
                    assertEquals("p1", key);
                    states.add(state);
                }
                return true;
            }

            @Override
            public boolean onProgressChanged2(String key, int p, int buffered, int duration) {
                progress[0] = p;
                progress[1] = buffered;
                progress[2] = duration;
                return true;
            }
        });

        // paused while still preparing: it stops at prepared
        player.open(path, "p1", 1000000, 0);
        player.pause();
        // 300 ms exceeds the 100 ms preparation delay, so preparation finishes while paused and
        // only PREPARED is reported.
        run(300);
        assertEquals(Arrays.asList(PlayerConstants.STATE_PREPARED), states);
        player.resume();
        run(300);
        player.pause();
        run(300);

        // opening again drops the source (initialized), then plays on from the start position;
        // a local file counts as fully buffered, so its end is a completion, not an error
        player.open(path, "p1", 1000000, 2000);
        run(300);
        assertTrue(player.getCurrentPosition() >= 2000);
        // The second open starts at 2000 ms, and 300 + 3000 ms of looper time carries playback
        // past the 5000 ms end, so COMPLETED is reported.
        run(3000);
        assertEquals(Arrays.asList(PlayerConstants.STATE_PREPARED, PlayerConstants.STATE_PLAYING,
                PlayerConstants.STATE_PAUSED, PlayerConstants.STATE_INITIALIZED,
                PlayerConstants.STATE_PLAYING, PlayerConstants.STATE_COMPLETED), states);
        // At completion, the position, buffered amount and duration all equal the 5000 ms
        // registered for the file.
        assertEquals(5000, progress[0]);
        assertEquals(5000, progress[1]);
        assertEquals(5000, progress[2]);
        player.release();
    }
}
