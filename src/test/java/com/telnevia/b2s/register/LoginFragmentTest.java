/*
 * Robolectric tests that drive LoginFragment inside a minimal BaseAct host against
 * LoopbackApplication.backend. setUp builds the host, pushes the page and closes the permission
 * notice laid over it, so every test starts with the login page on top. Each test then types into
 * the page's views, clicks through them and advances the main looper. It judges the outcome by the
 * backend's recorded requests, the stored session, toasts, and the messages the host received.
 * top() finds the page in front, and await() polls until a condition holds or 15 seconds of real
 * time pass.
 */
package com.telnevia.b2s.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import backend.Backend;

import com.telnevia.b2s.Screen;
import com.telnevia.b2s.R;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.core.MainApplication;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.core.UserSession;
import com.telnevia.b2s.fragment.PermissionDialogFragment;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.view.CodeInputView;
import com.toast.widget.ToastHelper;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import app.ext.frame.AppConstants;
import app.frame.BaseAct;
import app.frame.ViewHelper;
import app.http.HttpCenter;
import ext.cache.CacheManager;
import z.store.ConfigStore;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The login page as the app shows it (in a BaseAct, its clicks through the activity), against
 * the backend stand-in: code login (the login button sends the code and opens the code page,
 * where the code typed logs in) and an empty number, which the page refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    /** The host, as HomeAct hosts the login page; it keeps the messages pages send it. */
    public static class HostAct extends BaseAct {
        /**
         * Every message a page sends the host, in arrival order; tests wait for
         * UserSession.MSG_GO_HOME to appear here to know a login finished.
         */
        final List<Integer> actMsgs = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A FrameLayout with a generated id is the whole content; its id goes into mCntId, the
            // container id the host keeps for pages pushed into it.
            FrameLayout content = new FrameLayout(this);
            content.setId(View.generateViewId());
            setContentView(content);
            mCntId = content.getId();
        }

        @Override
        public int onActMsg(int msg, Object from, int arg0, Object arg1) {
            // Each message is recorded and answered with 1, whatever it is.
            actMsgs.add(msg);
            return 1;
        }
    }

    private Backend backend;
    private HostAct act;
    private LoginFragment login;

    @Before
    public void setUp() throws Exception {
        // Initialised before the activity is built so the page finds its components ready.
        MainApplication.getInstance().initComponent();
        backend = LoopbackApplication.backend;
        act = Robolectric.buildActivity(HostAct.class).setup().get();
        login = new LoginFragment();
        act.pushFragment(login, 0);
        // 100 ms of looper time lets the push run and the first-run notice appear over the page.
        idle(100);
        // the first-run notice laid over the page: the person closes it
        Fragment notice = top();
        assertTrue(notice instanceof PermissionDialogFragment);
        notice.getView().findViewById(R.id.mBtnPermissionConfirmCancel).performClick();
        // The looper runs on after the close, so the notice is gone by the time top() is checked
        // against the login page.
        idle(1100);
        assertTrue(top() == login);
    }

    /**
     * Scans the fragment list from its end and returns the last page not hidden; with [login,
     * notice] and the notice showing it returns the notice, and it returns null when the list is
     * empty or all pages are hidden.
     */
    private Fragment top() {
        List<Fragment> pages = act.getSupportFragmentManager().getFragments();
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (!pages.get(i).isHidden()) {
                return pages.get(i);
            }
        }
        return null;
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each round sleeps 20 ms of real time, so answers produced off the main thread can arrive,
     * then runs 20 ms of looper time so their callbacks are delivered; a condition met on the
     * fifth round costs about 100 ms, and after 15 s the test fails.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no answer");
            }
            Thread.sleep(20);
            idle(20);
        }
    }

    /**
     * Clicks a view of the login page, then lets 1100 ms of looper time pass so the click's
     * effects settle before the next check.
     */
    private void tap(int id) {
        login.getView().findViewById(id).performClick();
        idle(1100);
    }

    @Test
    public void codeSentToThePhoneLogsIn() throws Exception {
        String mobile = "13800000003";
        ((EditText) login.getView().findViewById(R.id.editTxt_nickName)).setText(mobile);
        // The agreement box must be ticked, or the login button asks for it instead of sending a
        // code.
        login.getView().findViewById(R.id.mCbCompliance).performClick();
        tap(R.id.mBtnLogin);

        // the login button sends the code and opens the code page
        await(() -> top() instanceof CheckMobileFragment);
        String code = backend.accounts.lastCode(mobile);
        assertNotNull(code);
        // The code is typed into the last EditText child of the CodeInputView; entering it logs in
        // without any further tap.
        CodeInputView codeView = (CodeInputView) top().getView().findViewById(R.id.mCodeInputView);
        EditText codeEdit = null;
        for (int i = 0; i < codeView.getChildCount(); i++) {
            if (codeView.getChildAt(i) instanceof EditText) {
                codeEdit = (EditText) codeView.getChildAt(i);
            }
        }
        codeEdit.setText(code);

        await(() -> PrefKeys.UserSession.isLoggedIn());
        // The stored token is looked up in the backend, proving the session belongs to the mobile
        // typed.
        String token = new ConfigStore.ConfigKey(PrefKeys.USER_INFO_STORE).getString(PrefKeys.TOKEN);
        assertEquals(mobile, backend.accounts.byToken(token).mobile);
        assertEquals("Tom", PrefKeys.UserSession.getCurrentUser().nickName);
        await(() -> act.actMsgs.contains(UserSession.MSG_GO_HOME));
    }

    @Test
    public void anEmptyNumberIsRefused() throws Exception {
        // Requests counted before the tap; an equal count afterwards shows the page sent nothing
        // for the empty number.
        int asked = backend.requested().size();
        login.getView().findViewById(R.id.mCbCompliance).performClick();
        tap(R.id.mBtnLogin);
        // Real time first, so any work off the main thread has a chance to finish, then looper
        // time to show its toast.
        Thread.sleep(200);
        idle(100);
        assertEquals("请输入手机号", Screen.toast());
        assertEquals(asked, backend.requested().size());
        assertTrue(top() == login);
        assertFalse(PrefKeys.UserSession.isLoggedIn());
    }

    @Test
    public void passwordLogsInAndAnEmptyPasswordIsRefused() throws Exception {
        String mobile = "13800000005";
        // Switches the page to password mode; the password field being shown confirms the switch.
        tap(R.id.mTvChange);
        assertTrue(login.getView().findViewById(R.id.editTxt_password).isShown());
        ((EditText) login.getView().findViewById(R.id.editTxt_nickName)).setText(mobile);
        login.getView().findViewById(R.id.mCbCompliance).performClick();
        // Counted after the mobile is typed, so only the login tap's requests would change it.
        int asked = backend.requested().size();
        tap(R.id.mBtnLogin);
        assertEquals("请输入密码", Screen.toast());
        assertEquals(asked, backend.requested().size());

        ((EditText) login.getView().findViewById(R.id.editTxt_password)).setText("123456");
        tap(R.id.mBtnLogin);
        await(() -> act.actMsgs.contains(UserSession.MSG_GO_HOME));
        assertTrue(PrefKeys.UserSession.isLoggedIn());
        assertEquals("Lily", PrefKeys.UserSession.getCurrentUser().nickName);
    }

    /** The keyboard's send on the password, with the agreement not ticked, asks for it and logs nobody in. */
    @Test
    public void theKeyboardsSendWaitsForTheAgreement() throws Exception {
        tap(R.id.mTvChange);
        ((EditText) login.getView().findViewById(R.id.editTxt_nickName)).setText("13800000005");
        EditText password = (EditText) login.getView().findViewById(R.id.editTxt_password);
        password.setText("123456");
        int asked = backend.requested().size();
        // The keyboard's send action on the password field, with the agreement box left unticked.
        password.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Thread.sleep(200);
        idle(1100);
        assertEquals(asked, backend.requested().size());
        assertFalse(PrefKeys.UserSession.isLoggedIn());
        // The refusal appears in a dialog, found through the latest one shown rather than the
        // page's views.
        assertNotNull(Screen.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "请勾选并同意"));
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        String mobile = Screen.newUser("13800000003");
        ((EditText) login.getView().findViewById(R.id.editTxt_nickName)).setText(mobile);
        login.getView().findViewById(R.id.mCbCompliance).performClick();
        tap(R.id.mBtnLogin);
        await(() -> top() instanceof CheckMobileFragment);
        String code = backend.accounts.lastCode(mobile);
        // Any six digits other than the sent code: 000000 unless that is the code, then 111111.
        String wrong = code.equals("000000") ? "111111" : "000000";
        CodeInputView codeView = (CodeInputView) top().getView().findViewById(R.id.mCodeInputView);
        EditText codeEdit = null;
        for (int i = 0; i < codeView.getChildCount(); i++) {
            if (codeView.getChildAt(i) instanceof EditText) {
                codeEdit = (EditText) codeView.getChildAt(i);
            }
        }
        codeEdit.setText(wrong);
        await(() -> "验证码错误".equals(Screen.toast()));
        assertFalse(PrefKeys.UserSession.isLoggedIn());
        assertTrue(top() instanceof CheckMobileFragment);
        // The refused code is cleared from the input so a new one can be typed.
        assertEquals("", codeEdit.getText().toString());
    }

    /**
     * WeChat sign-in: refused without the WeChat app; an account the server has no mobile bound
     * to opens the page that binds one; the bound account (13800000004) logs in.
     */
    @Test
    public void weChatLogsInTheBoundAccount() throws Exception {
        tap(R.id.mTvWX);
        // No WeChat package is installed yet, so the page refuses before asking for an account.
        assertEquals("请先安装微信客户端", Screen.toast());
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        // Installing a package with WeChat's name lets the page's installed check pass.
        shadowOf(act.getPackageManager()).installPackage(wx);
        Map<String, String> account = new HashMap<>();
        account.put("openid", "wx-openid-unbound");
        account.put("access_token", "at");
        try {
            // The WeChat login answers with this openid; the backend has no mobile bound to it, so
            // the bind page opens.
            UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, account);
            tap(R.id.mTvWX);
            await(() -> top() instanceof BindMobileFragment);
            assertFalse(PrefKeys.UserSession.isLoggedIn());
            act.onBackPressed();
            idle(1100);
            assertTrue(top() == login);

            // An openid the backend has a mobile bound to, so this login completes.
            account.put("openid", "wx-openid-1004");
            UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, account);
            tap(R.id.mTvWX);
            await(() -> act.actMsgs.contains(UserSession.MSG_GO_HOME));
            assertEquals("Ben", PrefKeys.UserSession.getCurrentUser().nickName);
        } finally {
            // Reset in finally so no later test receives this WeChat account.
            UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, null);
        }
    }
}
