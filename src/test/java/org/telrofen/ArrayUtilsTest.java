/*
 * Checks that ArrayUtils.openRecorder(16000) returns an AudioRecord that is already recording,
 * mono and 16-bit PCM at that sample rate, as reported by Robolectric's Android audio classes.
 */
package org.telrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArrayUtilsTest {

    @Test
    public void openRecorderStartsMonoPcm16AtTheRequestedRate() {
        AudioRecord rec = ArrayUtils.openRecorder(16000);

        assertNotNull(rec);
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, rec.getRecordingState());
        assertEquals(16000, rec.getSampleRate());
        assertEquals(1, rec.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, rec.getAudioFormat());
        // The caller owns the returned recorder and has to release it.
        rec.release();
    }
}
