package com.telnevia.b2s.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.activity.WBShareActivity;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.fragment.SettingFragment;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.wxapi.WXEntryActivity;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.frame.PageHost;

/**
 * Web pages in the X5 WebView: the help page from the settings, page 5100 with the common
 * parameters and the page's own title, its history, and its share.
 */
@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {

    @After
    public void tearDown() {
        UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN, null);
    }

    /** The engine's view inside the page's X5 WebView. */
    private static WebView engine(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView found = engine(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Page 5100 showing url, with flags 18. */
    private static Activity coursePage(String url) {
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 5100)
                .put("url", url).put("flags", 18).start();
        return Screen.follow();
    }

    private static String title(Activity act) {
        return String.valueOf(((TextView) Screen.page(act).getView().findViewById(R.id.tv_title)).getText());
    }

    /** Settings, help: the help form under the title 帮助, which the page's own title doesn't replace; back returns. */
    @Test
    public void theHelpPageShowsItsForm() {
        Screen.login("13800000001");
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 2300).start();
        Activity act = Screen.follow();
        Screen.tap(act, R.id.mRlHelp);

        assertTrue(Screen.page(act) instanceof WebFragment);
        WebView web = engine(Screen.page(act).getView());
        assertEquals("http://form.mikecrm.com/sbmRZm", web.getUrl());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "问题反馈");
        assertEquals("帮助", title(act));

        act.onBackPressed();
        Screen.idle(1000);
        assertTrue(Screen.page(act) instanceof SettingFragment);
    }

    /**
     * Page 5100 with flags 18: the user's token goes on the url, the page's title shows, a page
     * the page opens in place is gone back from, and then back closes the page.
     */
    @Test
    public void backWalksThroughThePages() {
        Screen.login("13800000001");
        String url = LoopbackApplication.backend.fileUrl("course/page.html");
        Activity act = coursePage(url);
        WebView web = engine(Screen.page(act).getView());
        String first = web.getUrl();
        assertTrue(first.startsWith(url + "?"));
        assertTrue(first.contains("token=" + PrefKeys.UserSession.getToken()));
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "course");
        assertEquals("course", title(act));

        // the page's link to the question pay page, as the engine hands it to the app
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url.replace("/files/course/page.html", "/client/redirectAppPay")));
        assertTrue(web.getUrl().contains("/client/Question/stuPay?"));

        act.onBackPressed();
        Screen.idle(1000);
        assertEquals(first, web.getUrl());
        assertFalse(act.isFinishing());
        act.onBackPressed();
        Screen.idle(1000);
        assertTrue(act.isFinishing());
    }

    /**
     * The share button of a page with flag 256 shares the page to WeChat: shared, backed out or
     * failed (no WeChat) is toasted; WeChat's and Weibo's answer screens close.
     */
    @Test
    public void theShareReportsToThePage() {
        Screen.login("13800000001");
        String url = LoopbackApplication.backend.fileUrl("course/page.html");
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 5100)
                .put("url", url).put("title", "公开课").put("flags", 256).put("shareContent", "一起来上课").start();
        Activity act = Screen.follow();

        UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN, UMShareAPI.SHARE_DONE);
        Screen.tap(act, R.id.right);
        Screen.tap(act, R.id.tv_wechat);
        assertEquals("分享成功", Screen.toast());
        assertEquals(url, UMShareAPI.lastShare(SHARE_MEDIA.WEIXIN).get("url"));
        assertEquals("公开课", UMShareAPI.lastShare(SHARE_MEDIA.WEIXIN).get("title"));
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(WBShareActivity.class).setup().get().isFinishing());

        UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN, UMShareAPI.SHARE_CANCELLED);
        Screen.tap(act, R.id.right);
        Screen.tap(act, R.id.tv_wechat);
        assertEquals("取消分享", Screen.toast());

        UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN, null);
        Screen.tap(act, R.id.right);
        Screen.tap(act, R.id.tv_wechat);
        assertEquals("分享失败", Screen.toast());
    }

    /**
     * The page's file input opens the picker; the photo picked there, a document that has no file
     * path, reaches the page.
     */
    @Test
    public void aPickedPhotoReachesThePage() {
        Screen.login("13800000001");
        String url = LoopbackApplication.backend.fileUrl("course/page.html");
        Activity act = coursePage(url);
        WebView web = engine(Screen.page(act).getView());
        final Uri[][] given = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                given[0] = value;
            }
        }, null);

        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A5");
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Screen.idle(500);
        assertArrayEquals(new Uri[]{photo}, given[0]);
    }

    /** A page that asks for the device location is declined, and the answer is not kept. */
    @Test
    public void aPageAskingForLocationIsDeclined() {
        Screen.login("13800000001");
        String url = LoopbackApplication.backend.fileUrl("course/page.html");
        Activity act = coursePage(url);
        WebView web = engine(Screen.page(act).getView());
        final Boolean[] answer = new Boolean[2];
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(url, new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answer[0] = allow;
                answer[1] = retain;
            }
        });
        assertEquals(Boolean.FALSE, answer[0]);
        assertEquals(Boolean.FALSE, answer[1]);
    }
}
