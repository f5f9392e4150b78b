package com.telnevia.b2s.picbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class UserPicBookDetailFragmentTest {

    /**
     * On a book's page (9100) the other children's recordings list; one opens, gets a flower, and
     * the list shows the flower the server now counts.
     */
    @Test
    public void anotherChildsRecordingOpensAndGetsAFlower() {
        final Activity act = bookPage();
        final int flowers = Integer.parseInt(Screen.text(act, R.id.tv_flower_num));

        Screen.tapRow(act, "Tom");
        assertTrue(Screen.page(act) instanceof UserPicBookDetailFragment);
        Screen.await(() -> PicBookListFragmentTest.shown(act, "继续下载"));
        Screen.tapText(act, "继续下载");
        Screen.await(() -> PicBookListFragmentTest.shown(act, "我也要录绘本"));
        assertEquals("Tom", Screen.text(act, R.id.mTvName));
        assertEquals(String.valueOf(flowers), Screen.text(act, R.id.mTvFlower));
        Screen.tap(act, R.id.mLlFlower);
        Screen.await(() -> String.valueOf(flowers + 1).equals(Screen.text(act, R.id.mTvFlower)));

        act.onBackPressed();
        Screen.idle(1100);
        assertTrue(Screen.page(act) instanceof PicBookDetailFragment);
        Screen.await(() -> String.valueOf(flowers + 1).equals(Screen.text(act, R.id.tv_flower_num)));
    }

    /**
     * A child who has not allowed storage opens another child's recording: the storage notice asks,
     * she taps 去开启 and allows, and the recording downloads and shows, without the traffic prompt.
     */
    @Test
    public void aRecordingDownloadsOnceStorageIsAllowed() {
        final Activity act = bookPage();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        Screen.tapRow(act, "Tom");
        allowStorage(act);
        assertTrue(Screen.page(act) instanceof UserPicBookDetailFragment);
        assertEquals("Tom", Screen.text(act, R.id.mTvName));
    }

    /**
     * The same in the home window, where 我的's recordings push the page (HomeAct answers the
     * permission under its own code).
     */
    @Test
    public void aRecordingInTheHomeWindowDownloadsOnceStorageIsAllowed() {
        Screen.login(Screen.newUser("13800000001"));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        final Activity act = Screen.meTab();
        new PageHost.IntentBuilder((PageHost) Screen.page(act), new UserPicBookDetailFragment()).put("id", "2").start();
        allowStorage(act);
        assertEquals("Tom", Screen.text(act, R.id.mTvName));
    }

    /** The storage notice's 去开启, allowed; the recording shows. */
    private static void allowStorage(final Activity act) {
        Screen.await(() -> PicBookListFragmentTest.shown(act, "去开启"));
        Screen.tapText(act, "去开启");
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Screen.await(() -> PicBookListFragmentTest.shown(act, "我也要录绘本"));
    }

    /**
     * A new user's page of book 101 (9100), once its list shows Tom's recording (the user allowed
     * storage, which a recording's book needs).
     */
    static Activity bookPage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 9100).put("id", "101").start();
        final Activity act = Screen.follow();
        Screen.await(() -> PicBookListFragmentTest.shown(act, "Tom"));
        return act;
    }
}
