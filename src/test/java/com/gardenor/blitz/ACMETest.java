/*
 * Checks through Robolectric's AudioManager that MediaEngine saves the audio mode on start and
 * restores it on end, even when UseSdk picks a different number between InitializeSdk and
 * TerminateSdk. InitializeSdk returns 0 and leaves the mode at IN_COMMUNICATION, and after
 * TerminateSdk and UnInit it is NORMAL again.
 */
package com.gardenor.blitz;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ACMETest {

    /**
     * The engine started on SDK 8, then SDK 12 chosen before it is ended: ending it puts back the
     * audio mode it found.
     */
    @Test
    public void endingTheEngineAfterAnotherSdkIsChosenRestoresTheAudioMode() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A known starting mode makes the restored value checkable.
        audio.setMode(AudioManager.MODE_NORMAL);
        // The handler does nothing because engine events are not checked.
        MediaEngine.Init(new EngineEventHandler() {
            @Override
            public void onMediaEngineEvent(EngineEvent event) {
            }
        });
        MediaEngine.UseSdk((short) 8);
        assertEquals(0, MediaEngine.InitializeSdk(new EngineConfig(), context));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        MediaEngine.UseSdk((short) 12);
        MediaEngine.TerminateSdk();
        MediaEngine.UnInit();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }
}
