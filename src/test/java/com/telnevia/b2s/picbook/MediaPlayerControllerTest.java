/*
 * Checks that MediaPlayerController keeps playing after a failed sentence. The media is registered
 * with a 6000 ms duration and a 50 ms preparation delay. A create listener captures the shadow of
 * the player that was created, and an error is injected into it. The next segment, 2000 to 4000,
 * must then leave that player STARTED.
 */
package com.telnevia.b2s.picbook;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.telnevia.b2s.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.frame.ViewHelper;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerControllerTest {

    /** A sentence whose audio fails, and the next sentence played at once: the next one plays on. */
    @Test
    public void theNextSentencePlaysOnAfterTheLastOneFailed() {
        Context context = RuntimeEnvironment.getApplication();
        // DensityUtil's context is set directly here, since this test runs no HttpCenter or app
        // setup.
        ViewHelper.DensityUtil.context = context;
        String path = "/sdcard/b2s/audio.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(6000, 50));
        final ShadowMediaPlayer[] shadow = new ShadowMediaPlayer[1];
        // The holder always points at the most recently created player, so the final check covers
        // whichever player the controller is using after the error.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadowPlayer) {
                shadow[0] = shadowPlayer;
            }
        });
        MediaPlayerController controller = new MediaPlayerController();
        controller.play(path, "play0", 0, 2000);
        Screen.idle(300);
        // The error comes after 300 ms, past the 50 ms preparation delay, while the first segment
        // is playing.
        shadow[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // One millisecond of looper time delivers the error handling before the next call.
        Screen.idle(1);
        controller.play(path, "play1", 2000, 4000);
        Screen.idle(300);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow[0].getState());
        controller.release();
    }
}
