package com.telnevia.b2s.picbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.activity.StudyPicBooksAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.core.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.frame.PageHost;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * A book read in StudyPicBooksAct, opened from its page (9100, as a push opens it) by a user who
 * allowed storage and the microphone: listened to page by page, then signed in for the day; or
 * recorded page by page and published.
 */
@RunWith(RobolectricTestRunner.class)
public class PicBookFragmentTest {

    private Activity detail;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 9100).put("id", "101").start();
        detail = Screen.follow();
        Screen.await(() -> PicBookListFragmentTest.shown(detail, "Tom"));
    }

    /** The book's reader, its package downloaded (on the mobile network the reader asks first). */
    private static Activity open(Activity from, int button) {
        Screen.tap(from, button);
        final Activity book = Screen.follow();
        Screen.tapText(book, "继续下载");
        Screen.await(() -> PicBookListFragmentTest.shown(book, "1 / 3"));
        Screen.idle(1000);
        return book;
    }

    /** Runs the main looper until done holds, 500 ms of its clock a step (the pages' audio runs on it). */
    private static void play(BooleanSupplier done) {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Screen.idle(500);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aBookIsHeardPageByPageAndTheDaySignedIn() {
        String audio = new File(StoragePaths.getPicbookFile("101"), "audio.mp3").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(audio)),
                new ShadowMediaPlayer.MediaInfo(6000, 50));
        final Activity book = open(detail, R.id.rl_listen);
        assertEquals("你好，我是萨姆。", Screen.text(book, R.id.mTvTranslate));
        play(() -> PicBookListFragmentTest.shown(book, "这是我的朋友帕姆。"));
        assertEquals("2 / 3", Screen.text(book, R.id.mPageNum));
        play(() -> PicBookListFragmentTest.shown(book, "本书词汇"));
        assertTrue(PicBookListFragmentTest.shown(book, "friend"));

        Screen.tap(book, R.id.mBtnSign);
        Screen.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity sign = Screen.follow();
        assertEquals("1", Screen.text(sign, R.id.mTvDays));
        assertEquals("刚刚完成绘本阅读 第 1 天打卡", Screen.text(sign, R.id.mTvShareDays));
    }

    /** Heard to its words page, the book shows each word beside its meaning and closes on back without asking. */
    @Test
    public void aBookHeardToItsWordsPageCloses() {
        String audio = new File(StoragePaths.getPicbookFile("101"), "audio.mp3").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(audio)),
                new ShadowMediaPlayer.MediaInfo(6000, 50));
        final Activity book = open(detail, R.id.rl_listen);
        play(() -> !book.findViewById(R.id.mRlPLay).isShown());
        View word = (View) Screen.withText(book.getWindow().getDecorView(), "friend").getParent();
        assertEquals("朋友", ((TextView) word.findViewById(R.id.mTvCn)).getText().toString());
        assertEquals("friend", ((TextView) word.findViewById(R.id.mTvEn)).getText().toString());
        Screen.tap(book, R.id.mIvBack);
        assertTrue(book.isFinishing());
    }

    /** A child reading aloud: loud and quiet stretches of samples, at the recorder's pace. */
    private static class Voice implements ShadowAudioRecord.AudioRecordSource {
        private long pos;

        @Override
        public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
            for (int i = 0; i < size; i++, pos++) {
                buf[off + i] = (short) ((pos / 1024) % 8 < 4 ? (pos % 2 == 0 ? 3000 : -3000) : 0);
            }
            try {
                Thread.sleep(size * 1000L / 16000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    /** Records the shown page: the record button starts the take, and once the child's voice is in it, stops it. */
    private static void record(Activity book, int page) throws InterruptedException {
        final File aac = StoragePaths.getAacFileIn(StoragePaths.getPicbookSessionFile("101"), "" + page);
        Screen.tap(book, R.id.mRlRec);
        Screen.await(() -> aac.length() > 0);
        Thread.sleep(200);
        Screen.tap(book, R.id.mRlRec);
        Thread.sleep(200);
        Screen.idle(100);
    }

    /**
     * Each page is recorded; publishing is refused while a page has no recording, then the
     * reading is uploaded once and published.
     */
    @Test
    public void eachPageIsRecordedThenTheReadingPublished() throws Exception {
        ShadowAudioRecord.setSourceProvider(r -> new Voice());
        Activity book = open(detail, R.id.rl_record);
        record(book, 0);
        Screen.tap(book, R.id.mIvNextPdf);
        record(book, 1);
        Screen.tap(book, R.id.mIvNextPdf);
        Screen.tap(book, R.id.mIvNextPdf);
        int uploads = Collections.frequency(LoopbackApplication.backend.requested(), "/client/PictureBook/uploadAudio");
        Screen.tap(book, R.id.mBtnPush);
        assertEquals("有缺少录音的页面，再检查一下哦~", Screen.toast());
        assertEquals(uploads, Collections.frequency(LoopbackApplication.backend.requested(), "/client/PictureBook/uploadAudio"));

        Screen.tap(book, R.id.mIvPrePdf);
        record(book, 2);
        Screen.tap(book, R.id.mIvNextPdf);
        Screen.tap(book, R.id.mBtnPush);
        Screen.await(() -> "发布成功".equals(Screen.toast()));
        assertEquals("分享得星星", Screen.text(book, R.id.mBtnShare));
        assertEquals(uploads + 1, Collections.frequency(LoopbackApplication.backend.requested(), "/client/PictureBook/uploadAudio"));
    }

    /** A landscape book (301) turns the phone as it opens, and keeps one reader. */
    @Test
    public void aTurnedBookKeepsOneReader() {
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 9100).put("id", "301").start();
        final Activity school = Screen.follow();
        Screen.await(() -> PicBookListFragmentTest.shown(school, "My School Bag"));
        Screen.tap(school, R.id.rl_listen);
        Intent read = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<StudyPicBooksAct> book = Robolectric.buildActivity(StudyPicBooksAct.class, read).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, book.get().getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        book.configurationChange();
        Screen.idle(100);
        int readers = 0;
        for (Fragment f : book.get().getSupportFragmentManager().getFragments()) {
            readers += f instanceof PicBookFragment ? 1 : 0;
        }
        assertEquals(1, readers);
    }
}
