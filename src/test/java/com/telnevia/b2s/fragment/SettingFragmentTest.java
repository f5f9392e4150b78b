package com.telnevia.b2s.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.PopupWindow;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.account.AccountFragment3;
import com.telnevia.b2s.account.PrivacyAgreementFragment;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.pay.WebFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.frame.BaseAct;
import app.frame.PageHost;
import z.store.ConfigStore;

/**
 * The settings page as the me page opens it (设置): clearing the cache, the check for a new version
 * and the privacy text.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity act;

    @Before
    public void openTheSettings() {
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(app, SecondAct.class, 14900).start();
        act = Screen.follow();
        Screen.await(() -> Screen.page(act) instanceof AccountFragment3 && act.findViewById(R.id.mTvSetting).isShown());
        Screen.tap(act, R.id.mTvSetting);
        assertTrue(Screen.page(act) instanceof SettingFragment);
    }

    /** The pages close, so that they hear no more events. */
    @After
    public void closeThePages() {
        ((BaseAct) act).popAll();
        Screen.idle(100);
    }

    @Test
    public void clearingTheCacheDeletesWhatWasDownloaded() throws Exception {
        File download = new File(StoragePaths.getDownloadDir(), "book.zip");
        download.getParentFile().mkdirs();
        assertTrue(download.createNewFile());
        Screen.tap(act, R.id.mRlClean);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.mBtnConfirm).performClick();
        assertEquals("清除成功", Screen.toast());
        assertFalse(download.exists());
        assertFalse(popup.isShowing());
    }

    @Test
    public void theVersionCheckAnswers() {
        Screen.tap(act, R.id.mTvUpdate);
        Screen.await(() -> "已是最新版本".equals(Screen.text(act, R.id.mTvUpdate)));
    }

    @Test
    public void thePrivacyTextOpens() {
        // the texts' links come with the version the settings page asks for when it opens
        Screen.await(() -> new ConfigStore.ConfigKey("app").getString("compliance") != null);
        Screen.tap(act, R.id.mRlPrivacyAgreement);
        assertTrue(Screen.page(act) instanceof PrivacyAgreementFragment);
        Screen.withText(Screen.page(act).getView(), "隐私").performClick();
        Screen.idle(100);
        assertTrue(Screen.page(act) instanceof WebFragment);
        assertEquals(LoopbackApplication.backend.base() + "/wapnew/Introduce/appPrivacy",
                shadowOf(Screen.webView(Screen.page(act).getView())).getLastLoadedUrl());
    }
}
