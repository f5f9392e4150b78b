/*
 * Drives the word read-aloud homework under Robolectric without a device. The setup grants the
 * microphone and storage, gives every played recording 1000 ms, and feeds each AudioRecord a
 * synthetic signal. Tests open the homework page with homework() and step through the guide with
 * guide(). They then find a pager page by its word with page() and record every shown record
 * button with readAll(). Results are checked against the files and requests seen by the loopback
 * backend.
 */
package com.telnevia.b2s.teahomework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.AudioRecord;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class HomeworkWordTest {

    /** The student has allowed the microphone and storage, reads aloud into it and hears the recordings. */
    @Before
    public void aStudentWhoSpeaks() {
        // MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay, so
        // each playback ends after a second of shadow time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // A new source is created for each AudioRecord, each with its own pos, so every recording
        // starts the pattern from sample 0.
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    private long pos;

                    @Override
                    public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                        for (int i = 0; i < size; i++, pos++) {
                            // The period is 8192 samples. Samples 0 to 4095 alternate 3000 and
                            // -3000 on each sample, and samples 4096 to 8191 are silent (0). The
                            // pattern then repeats.
                            buf[off + i] = (short) ((pos / 1024) % 8 < 4 ? (pos % 2 == 0 ? 3000 : -3000) : 0);
                        }
                        // Returning size reports every read as filled in full, blocking or not.
                        return size;
                    }
                };
            }
        });
    }

    /**
     * Through the guide a student reads each word and its example sentence aloud and submits the
     * recordings; the homework then shows the teacher's reply to each word.
     */
    @Test
    public void theWordsReadAloudReachTheTeacherAndHerReplyShows() {
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        final Activity act = homework("p1");
        Screen.tap(act, R.id.mLlWord);
        guide(act);
        // The first page holds "hello". mIvRight moves the pager to the page holding "friend", and
        // each page is read in full.
        readAll(act, page(act, "hello"));
        press(act, R.id.mIvRight);
        ListView second = page(act, "friend");
        readAll(act, second);
        // Scrolling to the last row lays out the rows at the end of the list before mBtnConfirm is
        // pressed.
        second.setSelection(second.getCount() - 1);
        Screen.idle(100);
        press(act, R.id.mBtnConfirm);
        Screen.await(() -> "提交成功".equals(Screen.toast()));
        String id = LoopbackApplication.backend.accounts.byMobile(mobile).id;
        // Recordings arrive named dest_<account id>_..., and sorting fixes their order for
        // assertArrayEquals. Four files means two dw and two ds, one of each per page read.
        String[] sent = LoopbackApplication.backend.uploadsDir.list((dir, name) -> name.startsWith("dest_" + id + "_"));
        Arrays.sort(sent);
        assertArrayEquals(new String[] {"dest_" + id + "_ds1.aac", "dest_" + id + "_ds2.aac", "dest_" + id + "_dw1.aac",
                "dest_" + id + "_dw2.aac"}, sent);

        // Waits for "已批改" before reopening the words, so the reply texts come from the reviewed
        // homework.
        Screen.await(() -> "已批改".equals(Screen.text(act, R.id.mTvTestHomeworkState)));
        Screen.tap(act, R.id.mLlWord);
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "发音很棒！") != null);
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "注意r的发音。") != null);
    }

    /** Submitting with a word not read yet is refused and sends nothing. */
    @Test
    public void aWordNotReadKeepsTheHomeworkBack() {
        Screen.login(Screen.newUser("13800000001"));
        final Activity act = homework("p1");
        Screen.tap(act, R.id.mLlWord);
        guide(act);
        readAll(act, page(act, "hello"));
        press(act, R.id.mIvRight);
        ListView second = page(act, "friend");
        // Only the first page was read; the second page's list is scrolled to its end, but nothing
        // on it is recorded.
        second.setSelection(second.getCount() - 1);
        Screen.idle(100);
        // voiceSubmit requests are counted before and after the confirm. An equal count shows the
        // refusal sent nothing, and the 500 ms idle gives any late request time to appear.
        long sent = submissions();
        press(act, R.id.mBtnConfirm);
        assertEquals("请完成所有录音，再尝试提交", Screen.toast());
        Screen.idle(500);
        assertEquals(sent, submissions());
    }

    /** The homework page, opened as the homework history opens it. */
    private static Activity homework(String id) {
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 17600).put("id", id).start();
        final Activity act = Screen.follow();
        // Waiting for "未完成" means the page has loaded its state before the caller taps mLlWord.
        Screen.await(() -> "未完成".equals(Screen.text(act, R.id.mTvTestHomeworkState)));
        return act;
    }

    /** Steps through the guide laid over the words, once they have loaded. */
    private static void guide(Activity act) {
        // Waits until "hello" shows, so the words have loaded; three mBtnNext presses then step
        // through the guide.
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "hello") != null);
        for (int i = 0; i < 3; i++) {
            press(act, R.id.mBtnNext);
        }
    }

    /** The word list of the pager's page of this word. */
    private static ListView page(Activity act, String word) {
        ViewPager pager = (ViewPager) Screen.view(act, R.id.mVp);
        // Only the pages the pager currently holds as children are searched; when none shows the
        // word, an AssertionError is thrown.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Screen.withText(pager.getChildAt(i), word) != null) {
                return (ListView) pager.getChildAt(i).findViewById(R.id.mLvWord);
            }
        }
        throw new AssertionError("no page of " + word);
    }

    /** Reads the word and each sentence of a page aloud: each take ends by itself, as its time runs out. */
    private static void readAll(final Activity act, ListView words) {
        List<View> buttons = new ArrayList<View>();
        // The buttons are collected once, before any take, so a take cannot change which buttons
        // get pressed.
        recordButtons(words, buttons);
        for (View record : buttons) {
            record.performClick();
            // After each click, the test waits until mRlRecord is hidden, meaning the take ended
            // when its time ran out, before the next take starts.
            Screen.idle(300);
            Screen.await(() -> act.findViewById(R.id.mRlRecord).getVisibility() != View.VISIBLE);
        }
    }

    /**
     * Depth-first walk that collects every shown mRlRec view in tree order.
     */
    private static void recordButtons(View v, List<View> out) {
        if (v.getId() == R.id.mRlRec && v.isShown()) {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            recordButtons(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static long submissions() {
        // Counts backend requests whose path ends with /voiceSubmit.
        return LoopbackApplication.backend.requested().stream().filter(p -> p.endsWith("/voiceSubmit")).count();
    }

    private static void press(Activity act, int id) {
        // The 100 ms idle after the click lets posted work run before the next step.
        Screen.view(act, id).performClick();
        Screen.idle(100);
    }
}
