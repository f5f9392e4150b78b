/*
 * Runs SpeechRecorder end to end under Robolectric, with every AudioRecord the recorder opens fed
 * by a Speaker queued through speak(). Each test queues a speaker, starts a take, waits until the
 * speaker has handed out all its words, and then stops or cancels. It then polls the main looper
 * until the Result callback receives a status. A full reading of SENTENCE must score above a
 * partial one, a take with options reports which option was read, and a take with no options
 * reports -2.
 */
package app.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.telrofen.DecodeResult;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The recognizer stand-in hears loudness: each word read is fed as one loud stretch of samples,
 * followed by a quiet one; after the words only quiet comes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"org.telrofen"}) // makes AsrDecoder's System.loadLibrary a no-op
public class SpeechRecorderTest {
    // The expected text of every scored take; all five words appear in the dictionary that setUp
    // writes.
    private static final String[] SENTENCE = {"Hello", "how", "are", "you", "today"};
    // Samples in each loud or quiet frame.
    private static final int FRAME = 1024;

    private final Context context = RuntimeEnvironment.getApplication();
    // Speakers waiting for the next new AudioRecord, in the order speak() queued them.
    private final ArrayDeque<Speaker> speakers = new ArrayDeque<Speaker>();
    /** The provider is asked on every read: each recorder keeps the speaker it got first. */
    private final Map<AudioRecord, Speaker> heard = new IdentityHashMap<AudioRecord, Speaker>();

    /** Reads the given number of words: 4 loud frames then 4 quiet ones per word. */
    private static class Speaker implements ShadowAudioRecord.AudioRecordSource {
        final CountDownLatch wordsRead = new CountDownLatch(1);
        /**
         * Sample count that covers all the words at 8 frames per word, so 5 words end at 5 × 8 ×
         * 1024 = 40960 samples.
         */
        final long end;
        long pos = 0;

        Speaker(int words) {
            end = (long) words * 8 * FRAME;
        }

        @Override
        public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
            for (int i = 0; i < size; i++, pos++) {
                // Within each block of 8 frames the first 4 are loud; for pos 5000, 5000 / 1024 =
                // 4 and 4 % 8 = 4, so that sample is quiet. Everything past end is quiet.
                boolean loud = pos < end && (pos / FRAME) % 8 < 4;
                // Loud samples alternate between +3000 and -3000, while quiet ones are 0.
                buf[off + i] = (short) (loud ? (pos % 2 == 0 ? 3000 : -3000) : 0);
            }
            if (pos >= end) {
                // Counted down on every read at or past end; a latch of 1 ignores the repeats.
                wordsRead.countDown();
            }
            // Always fills the whole request, so the recorder never sees a short read.
            return size;
        }
    }

    private static class Result extends SpeechRecorder.RecordCallback {
        /**
         * Integer.MIN_VALUE means no result yet; awaitResult polls until it changes.
         */
        int status = Integer.MIN_VALUE;
        double score;
        String[] words;
        int[] scores;
        int option = -1;
        int progress = -1;
        boolean volume;

        @Override
        public void onVolume(double db) {
            volume = true;
        }

        @Override
        public void onProgress(int ms) {
            progress = ms;
        }

        @Override
        public void onResult(DecodeResult result) {
            // Stores the decode's frameCount in option, which the multi-option test reads as the
            // option read, then hands the result to the base class.
            option = result.frameCount;
            super.onResult(result);
        }

        @Override
        public void onResult(int status, double score, String[] words, int[] scores) {
            this.status = status;
            this.score = score;
            this.words = words;
            this.scores = scores;
        }
    }

    @Before
    public void setUp() throws Exception {
        ViewHelper.DensityUtil.init(context);
        SpeechRecorder.init();
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                if (!heard.containsKey(record)) {
                    // A recorder opened when no speaker is queued gets null here and keeps it.
                    heard.put(record, speakers.poll());
                }
                return heard.get(record);
            }
        });
        // the page's dictionary, as its downloaded package brings it
        File dict = new File(context.getFilesDir(), "task/answers.dic");
        dict.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(dict);
        out.write("a AH\ne IY\nen EH N\nhello HH AH L OW\nhow HH AW\nare AA R\nyou Y UW\ntoday T AH D EY\n"
                .getBytes("UTF-8"));
        out.close();
        // Loads the dictionary from the path of the file just written, so it has to follow the
        // write and close.
        SpeechRecorder.getInstance().loadDictionary(dict.getAbsolutePath());
    }

    private Speaker speak(int words) {
        Speaker speaker = new Speaker(words);
        speakers.add(speaker);
        return speaker;
    }

    // Pumps the main looper every 10 ms, because the callbacks arrive there. It gives up after 10
    // s with status still at Integer.MIN_VALUE, so the caller's asserts fail.
    private static void awaitResult(Result result) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        while (result.status == Integer.MIN_VALUE && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private Result readAloud(int words, File aac) throws InterruptedException {
        // The speaker is queued before start so that the AudioRecord the take opens picks it up.
        Speaker speaker = speak(words);
        Result result = new Result();
        SpeechRecorder.start(SENTENCE, new String[SENTENCE.length], result, aac.getAbsolutePath(), 30, 100);
        assertTrue(speaker.wordsRead.await(10, TimeUnit.SECONDS));
        // Stops only after every word has been read, so the take holds the whole reading.
        SpeechRecorder.stop();
        awaitResult(result);
        return result;
    }

    @Test
    public void stopScoresTheTakeAFullReadingAboveAHalfOneAndLeavesTheAacFile() throws Exception {
        File fullAac = new File(context.getFilesDir(), "rec/full.aac");
        Result full = readAloud(5, fullAac);
        Result half = readAloud(2, new File(context.getFilesDir(), "rec/half.aac"));

        assertTrue(full.status > 0); // milliseconds recorded
        assertTrue(full.volume);
        assertArrayEquals(SENTENCE, full.words);
        assertEquals(5, full.scores.length);
        assertTrue(half.status > 0);
        assertTrue(full.score + " > " + half.score, full.score > half.score);
        // the words not read score lower than the same words read
        assertTrue(half.scores[4] < full.scores[4]);
        assertTrue(fullAac.length() > 0);
    }

    @Test
    public void cancelReportsNothingAndAPlainRecordingStillFollows() throws Exception {
        Speaker speaker = speak(5);
        Result cancelled = new Result();
        SpeechRecorder.start(SENTENCE, new String[SENTENCE.length], cancelled,
                new File(context.getFilesDir(), "rec/cancel.aac").getAbsolutePath(), 30, 100);
        assertTrue(speaker.wordsRead.await(10, TimeUnit.SECONDS));
        SpeechRecorder.cancel();

        speaker = speak(1);
        Result plain = new Result();
        File aac = new File(context.getFilesDir(), "rec/plain.aac");
        // This overload takes no words and only records, so plain.scores stays null.
        SpeechRecorder.start(aac.getAbsolutePath(), 30, 100, plain);
        assertTrue(speaker.wordsRead.await(10, TimeUnit.SECONDS));
        SpeechRecorder.stop();
        awaitResult(plain);

        // the cancelled take ran on the decoder thread before the plain one: all of its events
        // have reached the main looper by now
        assertEquals(Integer.MIN_VALUE, cancelled.status);
        assertTrue(plain.status > 0);
        assertNull(plain.scores);
        assertTrue(aac.length() > 0);
    }

    @Test
    public void progressCountsTheMillisecondsSinceCaptureBegan() throws Exception {
        Speaker speaker = speak(2);
        Result result = new Result();
        SpeechRecorder.start(new File(context.getFilesDir(), "rec/progress.aac").getAbsolutePath(), 122, 100,
                result);
        assertTrue(speaker.wordsRead.await(10, TimeUnit.SECONDS));
        // Advances the main looper's clock by 300 ms after all samples were read, and that 300 is
        // what progress must report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the recorder's clock too
        long until = System.currentTimeMillis() + 10000;
        while (result.progress < 0 && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        SpeechRecorder.stop();
        awaitResult(result);

        // pages stop a take once this reaches their limit (120 s of a comment, a dubbed line's length)
        assertEquals(300, result.progress);
    }

    @Test
    public void aMultiOptionTakeReportsTheOptionRead() throws Exception {
        Speaker speaker = speak(5);
        Result result = new Result();
        SpeechRecorder recorder = SpeechRecorder.create(result,
                new File(context.getFilesDir(), "rec/options.aac").getAbsolutePath());
        // Option 0 holds two of the words and option 1 the whole sentence; the speaker reads all
        // five words, so option 1 should match.
        recorder.addOption(0, new String[] {"today", "hello"}, new String[2]);
        recorder.addOption(1, SENTENCE, new String[SENTENCE.length]);
        recorder.start(30, 100);
        // The await result is not asserted, because a take that fails to begin reads nothing; the
        // status check below catches that case.
        speaker.wordsRead.await(10, TimeUnit.SECONDS); // a take that fails to begin reads nothing
        SpeechRecorder.stop();
        awaitResult(result);

        assertTrue(result.status > 0);
        assertEquals(1, result.option);
        assertArrayEquals(SENTENCE, result.words);
    }

    @Test
    public void aTakeWithoutOptionsReportsAnError() throws Exception {
        Result result = new Result();
        // No addOption call and no speaker queued, so start must report status -2 instead of
        // recording.
        SpeechRecorder.create(result, new File(context.getFilesDir(), "rec/none.aac").getAbsolutePath())
                .start(30, 100);
        awaitResult(result);

        assertEquals(-2, result.status);
    }
}
