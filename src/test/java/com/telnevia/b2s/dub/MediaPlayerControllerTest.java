/*
 * Checks that MediaPlayerController keeps playing after one of its audio sources fails. A create
 * listener records every ShadowMediaPlayer in creation order: index 0 is the player made for the
 * video, and index 1 the one made for the first audio line. Both files are registered with 6000 ms
 * durations and 50 ms preparation delays.
 */
package com.telnevia.b2s.dub;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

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

    /** A line's original audio fails, and the learner's recording is played at once: video and recording play on. */
    @Test
    public void theNextAudioPlaysOnAfterTheLastOneFailed() {
        Context context = RuntimeEnvironment.getApplication();
        ViewHelper.DensityUtil.context = context;
        String video = "/sdcard/b2s/dub/video.mp4";
        String audio = "/sdcard/b2s/dub/audio.aac";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(video)),
                new ShadowMediaPlayer.MediaInfo(6000, 50));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(audio)),
                new ShadowMediaPlayer.MediaInfo(6000, 50));
        final List<ShadowMediaPlayer> shadows = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadowPlayer) {
                shadows.add(shadowPlayer);
            }
        });
        MediaPlayerController controller = new MediaPlayerController();
        controller.playVideo(video, "video");
        // Each 300 ms idle outlasts the 50 ms preparation, so the requested source is playing
        // before the next step.
        Screen.idle(300);
        controller.playVideoAt(audio, "l0", 0, 0);
        Screen.idle(300);
        shadows.get(1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // One millisecond lets the error callback run before the recording is requested.
        Screen.idle(1);
        controller.playVideoAt(audio, "r0", 0, 0);
        Screen.idle(300);
        // The video player must still be STARTED, and shadow index 1 must be STARTED again after
        // its error.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadows.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadows.get(1).getState());
        controller.release();
    }
}
