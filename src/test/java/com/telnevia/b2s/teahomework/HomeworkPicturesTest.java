/*
 * Drives the homework picture hand-in end to end under Robolectric. The setup writes ten JPEG
 * pages into the camera folder and registers them with Gallery's content provider. Each test then
 * logs in a new user, opens the workbook's picture picker through picker(), and taps pages through
 * pick(). It checks the preview grid, the toasts and what the loopback backend received. pick()
 * finds its targets by walking the view tree with unpicked(), so a page that is already picked is
 * never tapped a second time.
 */
package com.telnevia.b2s.teahomework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.Gallery;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.core.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class HomeworkPicturesTest {

    @Before
    public void tenPagesPhotographed() throws IOException {
        // Granting these before any activity starts means the screens opened later find phone
        // state and both external-storage permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Gallery.photos is static and outlives a test; clearing it first keeps the list at
        // exactly the ten files added below.
        Gallery.photos.clear();
        for (int i = 0; i < 10; i++) {
            // Each page gets its own name, page0.jpg to page9.jpg, under DCIM/Camera; mkdirs
            // creates the folder on the first pass and finds it in place after that.
            File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/page" + i + ".jpg");
            photo.getParentFile().mkdirs();
            Bitmap page = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
            // Each step adds 0x10 to every channel, so page 9 is 0x202020 + 0x909090 = 0xB0B0B0
            // with no carry between channels, and no two pages look alike.
            page.eraseColor(0xff202020 + i * 0x101010);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                page.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Gallery.photos.add(photo);
        }
        // Registered only after all ten files are written, so the provider under authority "media"
        // starts with every photo in place.
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    /**
     * A student picks three photographed workbook pages, looks at one of them large and submits
     * them; the teacher's reply to the workbook then shows.
     */
    @Test
    public void threePhotographedPagesAreHandedIn() {
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        final Activity act = picker();
        pick(act, 3);
        // The label counts picked pictures against the cap of nine: three picked read "(3/9)". The
        // trailing space is part of the expected text.
        assertEquals("下一步(3/9) ", Screen.text(act, R.id.mBtnPreview));
        Screen.tap(act, R.id.mBtnPreview);

        GridView grid = (GridView) Screen.view(act, R.id.mGvPic);
        // Four cells for three pages: the grid holds one cell beyond the picked pictures, as it
        // holds 8 for 7 in theTenthPictureIsRefused.
        assertEquals(4, grid.getCount());
        // Position 1 is the second page, so the large view's counter reads "2/3", that is the
        // position plus one over the picked count.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Screen.idle(500);
        assertEquals("2/3", Screen.text(act, R.id.tv_count));
        // Back leaves the large view and returns to the grid, where mBtnConfirm sends the pages.
        act.onBackPressed();
        Screen.idle(500);
        Screen.tap(act, R.id.mBtnConfirm);
        // The success toast does not appear within the tap itself, so await polls until it shows.
        Screen.await(() -> "提交成功".equals(Screen.toast()));
        String id = LoopbackApplication.backend.accounts.byMobile(mobile).id;
        // The backend names uploads work_<account id>_..., so this filter counts only this user's
        // pages, and three picked give three files.
        assertEquals(3, LoopbackApplication.backend.uploadsDir.list((dir, name) -> name.startsWith("work_" + id + "_")).length);
        final ListView exercises = (ListView) Screen.view(act, R.id.mLvHomework);
        Screen.await(() -> {
            // Scrolling to the last row on each round makes the list lay out its final rows, which
            // is where the teacher's reply is looked for.
            exercises.setSelection(exercises.getCount() - 1);
            return Screen.withText(exercises, "老师点评") != null;
        });
        assertNotNull(Screen.withText(exercises, "Well done! 全部正确。"));
    }

    /** Two pages picked and the picker's 完成 tapped (not 下一步): they are handed in. */
    @Test
    public void twoPagesDoneAreHandedIn() {
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        final Activity act = picker();
        pick(act, 2);
        Screen.tap(act, R.id.tv_ok);
        Screen.tap(act, R.id.mBtnConfirm);
        Screen.await(() -> "提交成功".equals(Screen.toast()));
        String id = LoopbackApplication.backend.accounts.byMobile(mobile).id;
        assertEquals(2, LoopbackApplication.backend.uploadsDir.list((dir, name) -> name.startsWith("work_" + id + "_")).length);
    }

    /**
     * A hand-in fails for want of a connection; the student takes the third page out and hands in
     * again: the archive sent holds the two pages left, not the one taken out.
     */
    @Test
    @SuppressWarnings("deprecation")
    public void aPageTakenOutAfterAFailedHandInIsNotSent() throws IOException {
        Screen.login(Screen.newUser("13800000001"));
        final Activity act = picker();
        pick(act, 3);
        Screen.tap(act, R.id.mBtnPreview);
        // The active network is saved so that it can be restored after it is set to null below,
        // where the first confirm ends on the network-error toast.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Screen.tap(act, R.id.mBtnConfirm);
        Screen.await(() -> "网络异常，请检查你的网络状况".equals(Screen.toast()));
        shadowOf(cm).setActiveNetworkInfo(connected);
        GridView grid = (GridView) Screen.view(act, R.id.mGvPic);
        // The close icon of the third cell takes that page out, leaving two pages plus the extra
        // cell, hence three cells.
        grid.getChildAt(2).findViewById(R.id.mIvClose).performClick();
        Screen.idle(500);
        assertEquals(3, grid.getCount());
        Screen.tap(act, R.id.mBtnConfirm);
        Screen.await(() -> "提交成功".equals(Screen.toast()));
        // The second hand-in writes homework.zip under the storage root. Two entries show that the
        // removed page was dropped although it was part of the failed attempt.
        try (ZipFile sent = new ZipFile(new File(StoragePaths.getRootDir(), "homework.zip"))) {
            assertEquals(2, sent.size());
        }
    }

    /** No more than nine pictures: the tenth is refused, counting those picked before. */
    @Test
    public void theTenthPictureIsRefused() {
        Screen.login(Screen.newUser("13800000001"));
        final Activity act = picker();
        pick(act, 7);
        Screen.tap(act, R.id.mBtnPreview);
        GridView grid = (GridView) Screen.view(act, R.id.mGvPic);
        // Seven pages give eight cells. Clicking position 7, the cell past the last picture,
        // brings the picker's pictures back so that pick() can add more.
        assertEquals(8, grid.getCount());
        grid.performItemClick(grid.getChildAt(7), 7, 0);
        Screen.idle(500);
        pick(act, 2);
        assertNull(Screen.toast());
        // Two more make 7 + 2 = 9 with no toast; each of these three taps would be the tenth, so
        // the refusal shows and the label stays at 9/9.
        pick(act, 3);
        assertEquals("最多选择9张图片", Screen.toast());
        assertEquals("下一步(9/9) ", Screen.text(act, R.id.mBtnPreview));
        Screen.tap(act, R.id.mBtnPreview);
        // Nine cells for nine pictures: at the cap the grid has no extra cell.
        assertEquals(9, ((GridView) Screen.view(act, R.id.mGvPic)).getCount());
    }

    /** The album chooser lists the photos' album once, also after the student has left the picker and come back. */
    @Test
    public void theAlbumChooserListsTheAlbumOnce() {
        Screen.login(Screen.newUser("13800000001"));
        final Activity act = picker();
        // Leaving and coming back reloads the picker; a single row with "10张" shows the one album
        // was not added a second time.
        Screen.comeBack(act);
        Screen.tap(act, R.id.mTvPhoto);
        // The album list is the first child of mImageFolderView.
        RecyclerView albums = (RecyclerView) ((ViewGroup) Screen.view(act, R.id.mImageFolderView)).getChildAt(0);
        assertEquals(1, albums.getChildCount());
        assertNotNull(Screen.withText(albums, "全部照片"));
        assertNotNull(Screen.withText(albums, "10张"));
    }

    /** The picture picker opened as an activity (SelectImageActivity) lists the photos; two picked come back on 完成. */
    @Test
    public void thePickerActivityHandsBackThePicked() {
        Application app = RuntimeEnvironment.getApplication();
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application
        // context and not from an activity.
        app.startActivity(new Intent(app, SelectImageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        final Activity act = Screen.follow();
        pick(act, 2);
        assertEquals("下一步(2/9) ", Screen.text(act, R.id.mBtnPreview));
        Screen.tap(act, R.id.tv_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // The picked pictures come back as a Parcelable list under EXTRA_RESULT, so two picked
        // give a list of size 2.
        assertEquals(2, shadowOf(act).getResultIntent().getParcelableArrayListExtra(SelectImageActivity.EXTRA_RESULT).size());
    }

    /** The picture picker of a homework's workbook, opened from the workbook's upload entry. */
    private static Activity picker() {
        // Opens SecondAct with page code 17600 and homework "p1". Waiting for "未完成" ensures the
        // homework state has loaded before anything is tapped.
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 17600).put("id", "p1").start();
        final Activity act = Screen.follow();
        Screen.await(() -> "未完成".equals(Screen.text(act, R.id.mTvRecordHomeworkState)));
        // Each tap waits for the next view to show: the picture entry reveals mRlUpload, which
        // opens the picker, and a shown iv_image marks it ready.
        Screen.tap(act, R.id.mLlPic);
        Screen.await(() -> Screen.view(act, R.id.mRlUpload).isShown());
        Screen.tap(act, R.id.mRlUpload);
        Screen.await(() -> Screen.view(act, R.id.iv_image).isShown());
        return act;
    }

    /** Taps the first n pictures of the picker not picked yet. */
    private static void pick(Activity act, int n) {
        List<View> pictures = new ArrayList<View>();
        // The search runs again inside await until at least n unpicked pictures are shown, since
        // the grid may still be loading. pictures is cleared each round so that counts never add
        // up across rounds.
        Screen.await(() -> {
            pictures.clear();
            unpicked(act.getWindow().getDecorView(), pictures);
            return pictures.size() >= n;
        });
        // Taps in tree order; the 100 ms idle after each lets the selection state update before
        // the next search or tap.
        for (int i = 0; i < n; i++) {
            pictures.get(i).performClick();
            Screen.idle(100);
        }
    }

    /**
     * Depth-first walk that collects shown iv_image views whose sibling mTvSelected is not
     * selected. A view that is not a ViewGroup ends the loop at once, as a leaf.
     */
    private static void unpicked(View v, List<View> out) {
        if (v.getId() == R.id.iv_image && v.isShown() && !((View) v.getParent()).findViewById(R.id.mTvSelected).isSelected()) {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            unpicked(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
