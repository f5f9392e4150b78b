/*
 * Robolectric tests for page 17000 that drive the screens through Screen, then read the loopback
 * backend's account records to confirm each change reached the server. They finally check that the
 * logged-in user cached in PrefKeys follows. Changing the mobile and unbinding WeChat pass through
 * CheckMobileFragment, where codeTo waits for the issued code. WeChat is faked by weChat, and each
 * test that calls it clears the UMShareAPI account in finally, so later tests start without it.
 */
package com.telnevia.b2s.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import backend.Accounts;
import backend.Backend;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.register.CheckMobileFragment;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.frame.PageHost;

/**
 * Account security (17000, from the "me" tab): changing the mobile (a code to the old one, a new
 * number, a code to it), binding WeChat and unbinding it (a code to the mobile).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerFragmentTest {

    /**
     * The app under test shares this backend, so the accounts and codes read here are the ones its
     * requests reach.
     */
    private final Backend backend = LoopbackApplication.backend;

    /**
     * Logging in before starting the intent makes the page open for that user; follow returns the
     * activity the intent started.
     */
    private static Activity open(String mobile) {
        Screen.login(mobile);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 17000).start();
        return Screen.follow();
    }

    private void codeTo(final Activity act, final String mobile) {
        // Both conditions are needed: the page can switch before the code is requested, and
        // lastCode stays null until the backend has sent a code to that mobile.
        Screen.await(() -> Screen.page(act) instanceof CheckMobileFragment && backend.accounts.lastCode(mobile) != null);
    }

    /** A number another account has is refused; a free one replaces the mobile. */
    @Test
    public void theMobileIsChanged() {
        String mobile = Screen.newUser("13800000001");
        Accounts.User user = backend.accounts.byMobile(mobile);
        final Activity act = open(mobile);
        Screen.tap(act, R.id.mBtnMobileChange);
        codeTo(act, mobile);
        Screen.type(act, R.id.mCodeInputView, backend.accounts.lastCode(mobile));
        Screen.await(() -> Screen.page(act) instanceof ChangeNewMobileFragment);

        // The test expects this number to belong to another account, so it waits for the refusal
        // toast rather than a page change.
        Screen.type(act, R.id.editTxt_nickName, "13800000002");
        Screen.tap(act, R.id.mBtnLogin);
        Screen.await(() -> "该手机号已被其他账号绑定".equals(Screen.toast()));

        // freeMobile gives a number that no account holds, so this time a code goes to the new
        // number.
        final String next = Screen.freeMobile();
        Screen.type(act, R.id.editTxt_nickName, next);
        Screen.tap(act, R.id.mBtnLogin);
        codeTo(act, next);
        Screen.type(act, R.id.mCodeInputView, backend.accounts.lastCode(next));
        Screen.await(() -> Screen.page(act) instanceof AccountManagerFragment);
        // The User record fetched before the change is the one updated, so it now holds the new
        // mobile.
        assertEquals(next, user.mobile);
        // Keeps the first three and last four digits of the 11-digit number, e.g. 12345678901
        // becomes 123****8901.
        String masked = next.substring(0, 3) + "****" + next.substring(7);
        Screen.await(() -> masked.equals(Screen.text(act, R.id.mTvMobile)));
    }

    /** A wrong code leaves WeChat bound; the code sent to the mobile unbinds it. */
    @Test
    public void weChatIsUnbound() {
        final String mobile = Screen.newUser("13800000004");
        Accounts.User user = backend.accounts.byMobile(mobile);
        final Activity act = open(mobile);
        Screen.tap(act, R.id.mBtnWX);
        Screen.tap(act, R.id.mBtnCancel);
        codeTo(act, mobile);

        String code = backend.accounts.lastCode(mobile);
        // Picks a code sure to differ from the one sent: 111111 if the real code is 000000,
        // otherwise 000000.
        Screen.type(act, R.id.mCodeInputView, "000000".equals(code) ? "111111" : "000000");
        Screen.await(() -> "验证码错误".equals(Screen.toast()));
        // The failed attempt must leave the stored openId in place.
        assertNotNull(user.info.getString("openId"));

        Screen.type(act, R.id.mCodeInputView, code);
        Screen.await(() -> Screen.page(act) instanceof AccountManagerFragment);
        assertEquals("微信解绑成功", Screen.toast());
        assertNull(user.info.getString("openId"));
        // The cached user is updated after the server answers, so the flag is awaited, not
        // asserted at once.
        Screen.await(() -> !PrefKeys.UserSession.getCurrentUser().wxIsBind);
    }

    /** From the "me" tab a student binds the WeChat signed in on her phone. */
    @Test
    public void weChatIsBound() {
        String mobile = Screen.newUser("13800000001");
        Accounts.User user = backend.accounts.byMobile(mobile);
        Screen.login(mobile);
        // Reaches the same account page through the me tab's row rather than through an intent.
        Screen.tap(Screen.meTab(), R.id.mRlAccountBind);
        final Activity act = Screen.follow();
        try {
            // The openId is built from the mobile so that the assertion below can match this
            // binding exactly.
            weChat(act, "wx-openid-" + mobile);
            Screen.tap(act, R.id.mBtnWX);
            Screen.await(() -> "微信绑定成功".equals(Screen.toast()));
            assertEquals("wx-openid-" + mobile, user.info.getString("openId"));
            Screen.await(() -> PrefKeys.UserSession.getCurrentUser().wxIsBind);
        } finally {
            UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, null);
        }
    }

    /** Without WeChat on the phone nothing is asked; a WeChat another account has is refused. */
    @Test
    public void weChatIsNotBoundWithoutTheAppOrToAnotherAccount() {
        String mobile = Screen.newUser("13800000001");
        Accounts.User user = backend.accounts.byMobile(mobile);
        final Activity act = open(mobile);
        // With no WeChat package installed, the tap must send no bind request, so the /Wx/bind
        // count is compared before and after it.
        long binds = backend.requested().stream().filter(p -> p.endsWith("/Wx/bind")).count();
        Screen.tap(act, R.id.mBtnWX);
        assertEquals(binds, backend.requested().stream().filter(p -> p.endsWith("/Wx/bind")).count());
        try {
            // The test expects this openId to be held by another account already, so the bind is
            // refused and this user's openId stays null.
            weChat(act, "wx-openid-1004");
            Screen.tap(act, R.id.mBtnWX);
            Screen.await(() -> "该微信已绑定其他账号".equals(Screen.toast()));
            assertNull(user.info.getString("openId"));
        } finally {
            UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, null);
        }
    }

    /** WeChat installed and signed in with this account. */
    private static void weChat(Activity act, String openId) {
        // Installing a package named com.tencent.mm into the shadow package manager makes the app
        // see WeChat as present.
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(act.getPackageManager()).installPackage(wx);
        Map<String, String> account = new HashMap<>();
        account.put("openid", openId);
        account.put("access_token", "at");
        // The map gives the openid and access token used when the app asks for a WeChat sign-in;
        // callers reset it to null when done.
        UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, account);
    }
}
