package com.telnevia.b2s.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.PopupWindow;

import backend.AccountApi;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.account.AccountFragment3;
import com.telnevia.b2s.account.PrivacyAgreementFragment;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.service.LocalService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import app.frame.BaseAct;
import app.frame.PageHost;

/**
 * The settings page as the me page opens it (设置): clearing the cache, the check for a new version
 * (none, a newer one that downloads, a forced one that stays forced) and the privacy text.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity act;

    @Before
    public void openTheMePage() {
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(app, SecondAct.class, 14900).start();
        act = Screen.follow();
        Screen.await(() -> Screen.page(act) instanceof AccountFragment3 && act.findViewById(R.id.mTvSetting).isShown());
    }

    /** The server offers no newer version again; the pages close, so that they hear no more events. */
    @After
    public void closeThePages() {
        AccountApi.of(LoopbackApplication.backend).setVersion(null, false);
        ((BaseAct) act).popAll();
        Screen.idle(100);
    }

    /** Opens the settings page and waits for the version check it makes when it opens. */
    private void openSettings() {
        Screen.tap(act, R.id.mTvSetting);
        assertTrue(Screen.page(act) instanceof SettingFragment);
        Screen.await(() -> SyncManager.loadVersionBean().version != null);
    }

    @Test
    public void clearingTheCacheDeletesWhatWasDownloaded() throws Exception {
        File download = new File(StoragePaths.getDownloadDir(), "book.zip");
        download.getParentFile().mkdirs();
        assertTrue(download.createNewFile());
        openSettings();
        Screen.tap(act, R.id.mRlClean);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.mBtnConfirm).performClick();
        assertEquals("清除成功", Screen.toast());
        assertFalse(download.exists());
        assertFalse(popup.isShowing());
    }

    @Test
    public void aNewerVersionIsShownAndDownloaded() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AccountApi.of(LoopbackApplication.backend).setVersion("9.9.9", false);
        openSettings();
        assertEquals("更新到最新版本", Screen.text(act, R.id.mTvUpdate));
        assertFalse(updateDownloadStarted());
        Screen.tap(act, R.id.mTvUpdate);
        Screen.await(() -> updateDownloadStarted());
    }

    private boolean updateDownloadStarted() {
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (LocalService.class.getName().equals(started.getComponent().getClassName())
                    && started.getIntExtra("cmdid", 0) == 2) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void withNoNewerVersionTheCheckSaysSo() {
        openSettings();
        Screen.tap(act, R.id.mTvUpdate);
        Screen.await(() -> "当前已是最新版本".equals(Screen.toast()));
        assertEquals("已是最新版本", Screen.text(act, R.id.mTvUpdate));
        assertFalse(updateDownloadStarted());
    }

    /** On WiFi the update window the home page shows for a forced version has no way past it. */
    @Test
    public void aForcedUpdateStaysForced() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AccountApi.of(LoopbackApplication.backend).setVersion("9.9.9", true);
        openSettings();
        act.onBackPressed();
        Screen.idle(100);
        HomePopupFragment.showHomeDialogs((PageHost) Screen.page(act));
        Screen.idle(100);
        assertEquals("v9.9.9", Screen.text(act, R.id.tv_version_num));
        assertTrue(Screen.view(act, R.id.btn_force_update).isShown());
        assertFalse(act.findViewById(R.id.btn_cancel_update).isShown());
    }

    @Test
    public void thePrivacyTextOpens() {
        openSettings();
        Screen.tap(act, R.id.mRlPrivacyAgreement);
        assertTrue(Screen.page(act) instanceof PrivacyAgreementFragment);
        Screen.withText(Screen.page(act).getView(), "隐私").performClick();
        Screen.idle(100);
        assertTrue(Screen.page(act) instanceof WebFragment);
        WebView web = Screen.webView(Screen.page(act).getView());
        assertNotNull(web);
        assertEquals(LoopbackApplication.backend.base() + "/wapnew/Introduce/appPrivacy", shadowOf(web).getLastLoadedUrl());
    }
}
