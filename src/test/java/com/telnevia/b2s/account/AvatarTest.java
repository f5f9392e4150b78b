/*
 * Robolectric tests for changing the avatar. They tap through the account rows and popup menu,
 * answer the gallery or camera intent and then the crop intent with files written by picture, and
 * read the result from the loopback backend's account info. A cropped gallery pick must reach the
 * server 90 pixels wide and become the cached user's avatar path. A cancelled crop must send no
 * /center/setting request and leave the avatar as it was.
 */
package com.telnevia.b2s.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.PopupWindow;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.util.PermissionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

    /** Each test has storage folders of its own; the support library's FileProvider keeps the first it saw. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Screen.forgetFileProviderRoots();
    }

    /** From the "me" tab a picture from the gallery, cropped, becomes the avatar. */
    @Test
    public void aPictureFromTheGalleryBecomesTheAvatar() throws Exception {
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        // Granting storage permissions in advance keeps any permission prompt from coming before
        // the menu.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.STORAGE_PERMISSIONS);
        Activity act = Screen.meTab();
        ShadowActivity shadow = shadowOf(act);

        Screen.tap(act, R.id.rl_user_name);
        Screen.tap(act, R.id.rl_account_photo);
        // The menu is a PopupWindow, not part of the activity's views, so menuItem clicks inside
        // the latest popup.
        menuItem(R.id.tv_album);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // A 200-pixel square PNG written under external storage is returned as the gallery result
        // through a file Uri.
        File picture = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/me.png"), 200);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The idle time lets the page handle the result and start the crop before the next started
        // activity is read.
        Screen.idle(100);

        // the cropper gets the picture and writes the square it cut where the page asks
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing a 100-pixel square to the EXTRA_OUTPUT path does the cropper's part; the OK
        // result carries no data, so the page has to pick up the file at that path.
        picture(new File(out.getPath()), 100);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        String before = avatarOf(mobile);
        // The test first waits for the backend path to change, then for the cached user's avatar
        // to match it, because the session updates after the server.
        Screen.await(() -> !avatarOf(mobile).equals(before));
        Screen.await(() -> avatarOf(mobile).equals(PrefKeys.UserSession.getCurrentUser().avatar.path));
        Bitmap sent;
        // The server path is opened as a URL and decoded; the test expects 90 pixels although the
        // crop it wrote was 100 wide.
        try (InputStream in = new URL(avatarOf(mobile)).openStream()) {
            sent = BitmapFactory.decodeStream(in);
        }
        assertEquals(90, sent.getWidth());
    }

    /** A photo taken with the camera whose crop is cancelled changes nothing. */
    @Test
    public void aCancelledCropUploadsNothing() throws Exception {
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        // Camera permissions are granted here because this test takes the camera branch of the
        // menu.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.CAMERA_PERMISSIONS);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 13300).start();
        Activity act = Screen.follow();
        ShadowActivity shadow = shadowOf(act);
        String before = avatarOf(mobile);
        // This count of upload requests is compared again after the cancel.
        long uploads = LoopbackApplication.backend.requested().stream().filter(p -> p.endsWith("/center/setting")).count();

        Screen.tap(act, R.id.rl_account_photo);
        menuItem(R.id.tv_camera);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Screen.fileOf turns the capture's output Uri into a file, and a 300-pixel square written
        // there serves as the photo; the OK result carries no data.
        picture(Screen.fileOf(act, shot), 300);
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        Screen.idle(100);

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        shadow.receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        // A real sleep followed by idle gives any background upload time to show up in the log
        // before the count is compared.
        Thread.sleep(300);
        Screen.idle(100);
        assertEquals(uploads, LoopbackApplication.backend.requested().stream().filter(p -> p.endsWith("/center/setting")).count());
        assertEquals(before, avatarOf(mobile));
    }

    private static void menuItem(int id) {
        // getLatestPopupWindow returns the most recently shown popup, so the photo menu must be
        // the last one opened.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(id).performClick();
        Screen.idle(100);
    }

    private static String avatarOf(String mobile) {
        // Reads avatar.path from the backend's stored info, not from the app's cached user.
        return LoopbackApplication.backend.accounts.byMobile(mobile).info.getJSONObject("avatar").getString("path");
    }

    private static File picture(File file, int size) throws IOException {
        // Parent folders are created because the camera or crop paths may not exist yet in a fresh
        // test's storage.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3399ff);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect and the file decodes to exactly
            // size by size pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
