package com.telnevia.b2s.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.PopupWindow;

import backend.AccountApi;

import com.igexin.sdk.PushManager;
import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.account.AccountFragment3;
import com.telnevia.b2s.account.PrivacyAgreementFragment;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.service.GetuiReceiver;
import com.telnevia.b2s.util.PermissionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;

import app.frame.BaseAct;
import app.frame.PageHost;
import app.frame.ViewHelper;
import z.store.ConfigStore;

/**
 * The settings page as the me page opens it (设置): clearing the cache, the check for a new version,
 * the privacy text, and the pages of its other rows (消息通知, 辅助功能, 关于我们, 推荐度, the version
 * answer's survey).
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

    /** 消息通知: with 回复消息 off, a pushed reply (type 7) shows no notification. */
    @Test
    public void aNotificationSwitchStopsItsPushes() {
        PushManager.getInstance().registerPushIntentService(app, GetuiReceiver.class);
        Screen.tap(act, R.id.mRlMsgNotify);
        assertTrue(Screen.page(act) instanceof MsgNotifyFragment);
        String reply = "{\"t\":7,\"title\":\"Ben 回复了你\",\"commentId\":\"5001\",\"reviewUid\":\"2002\"}";
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Screen.push(reply, "reply");
        assertEquals(1, shadowOf(notifications).size());
        notifications.cancelAll();
        Screen.tap(act, R.id.mCbReply);
        Screen.push(reply, "reply");
        assertEquals(0, shadowOf(notifications).size());
    }

    /** 辅助功能: how many permissions are still denied, and the way to the system page that grants them. */
    @Test
    public void theAuxiliaryPageOpensThePermissionSettings() {
        Screen.tap(act, R.id.mRlAuxiliary);
        assertTrue(Screen.page(act) instanceof AuxiliaryFragment);
        assertEquals("未开启" + PermissionUtil.ALL_PERMISSIONS.length + "项", Screen.text(act, R.id.mTvPermissionState));
        Screen.tap(act, R.id.mRlPermission);
        Intent system = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, system.getAction());
        assertEquals("package:" + app.getPackageName(), system.getDataString());
    }

    /** 关于我们: the version, and the agreements the version answer marks for this page, each opening its text. */
    @Test
    public void theAboutPageOpensTheAgreement() {
        Screen.await(() -> new ConfigStore.ConfigKey("app").getString("compliance") != null);
        Screen.tap(act, R.id.mRlAbout);
        assertTrue(Screen.page(act) instanceof AboutFragment);
        assertEquals("晨星学苑 V" + ViewHelper.DensityUtil.versionName, Screen.text(act, R.id.mTvVersion));
        Screen.tapText(act, "用户协议");
        Screen.idle(1000);
        assertTrue(Screen.page(act) instanceof WebFragment);
        assertEquals(LoopbackApplication.backend.base() + "/Wapnew/Introduce/appAgreement", Screen.loadedUrl(act));
    }

    /** 推荐度: a score and a word on it reach the server, and the page closes. */
    @Test
    public void aRecommendationIsSent() {
        Screen.tap(act, R.id.mTvRecommend);
        assertTrue(Screen.page(act) instanceof RecommendFragment);
        Screen.tapRow(act, "8分");
        Screen.type(act, R.id.mEtFeedback, "很好用");
        Screen.tap(act, R.id.right);
        Screen.await(() -> "提交成功".equals(Screen.toast()));
        List<Map<String, String>> received = AccountApi.of(LoopbackApplication.backend).received("examine");
        Map<String, String> sent = received.get(received.size() - 1);
        assertEquals("8", sent.get("score"));
        assertEquals("很好用", sent.get("content"));
        assertTrue(Screen.page(act) instanceof SettingFragment);
    }

    /** The survey of the version answer: the row with its name, once the answer has come, opens its page. */
    @Test
    public void theSurveyOpens() {
        Screen.await(() -> new ConfigStore.ConfigKey("app").getString("setting") != null);
        act.onBackPressed();
        Screen.idle(1100);
        Screen.tap(act, R.id.mTvSetting);
        assertEquals("家长满意度调查", Screen.text(act, R.id.mTvDynamic));
        Screen.tap(act, R.id.mTvDynamic);
        assertTrue(Screen.page(act) instanceof WebFragment);
        assertEquals(LoopbackApplication.backend.base() + "/wapnew/Examine/survey", Screen.loadedUrl(act));
    }
}
