/*
 * Drives the app's cold start twice in one test, checking which page each start lands on. The
 * first launch runs with no consent on record: agreeing on the consent page leads through the
 * splash page to the guide. The second launch runs after Screen.login: the consent page closes
 * itself, and skipping the splash page opens the student's home tabs. The second launch depends on
 * the consent given in the first, so the two starts must stay in this order.
 */
package com.telnevia.b2s.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.fragment.ForeignTeacherFragment;
import com.telnevia.b2s.fragment.MainTabFragment;
import com.telnevia.b2s.fragment.StartFragment;
import com.telnevia.b2s.register.GuideFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    /**
     * Builds PrivacyAgreementAct with the package's own launch intent, so it receives what a
     * device start would give it; setup() takes it through create, start and resume.
     */
    private Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(PrivacyAgreementAct.class, launch).setup().get();
    }

    /**
     * The app as a device starts it: the consent page, once agreed, leads through the splash page
     * to the guide; the consent is remembered, and a logged-in student's next start goes through
     * the splash page to the student's home tabs, the course tab open.
     */
    @Test
    public void consentThenSplashThenGuideOrHome() {
        Activity consent = launch();
        assertNotNull(Screen.withText(consent.getWindow().getDecorView(), "用户协议与隐私政策"));
        Screen.tap(consent, R.id.mBtnAgree);
        assertTrue(consent.isFinishing());
        Activity splash = Screen.follow();
        assertTrue(splash instanceof SplashActivity);
        // Waiting out the splash page's stay lets its timed move on fire; HomeAct is then built
        // from the intent it started.
        Screen.idle(StartFragment.STAY_MS);
        HomeAct guide = Screen.home(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
        Screen.closeNotices(guide);
        assertTrue(Screen.page(guide) instanceof GuideFragment);
        assertNotNull(Screen.withText(guide.getWindow().getDecorView(), "直接登录"));

        Screen.login("13800000001");
        // Consent from the first half is remembered, so the page finishes at once without ever
        // showing its agree button.
        consent = launch();
        assertTrue(consent.isFinishing());
        assertNull(consent.findViewById(R.id.mBtnAgree));
        splash = Screen.follow();
        // Skip is tapped here instead of waiting, so this start also covers the skip path.
        Screen.tap(splash, R.id.mTvSkip);
        HomeAct home = Screen.home(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
        Screen.closeNotices(home);
        assertTrue(Screen.page(home) instanceof MainTabFragment);
        View screen = home.getWindow().getDecorView();
        // Each assert's message is the tab label, so a failure names the missing tab.
        for (String tab : new String[] {"首页", "外教课", "发现", "我的"}) {
            assertNotNull(tab, Screen.withText(screen, tab));
        }
        MainTabFragment tabs = (MainTabFragment) Screen.page(home);
        // Tabs are looked up by their label tag; isVisible shows the course tab is the open one,
        // not just added.
        assertTrue(tabs.getChildFragmentManager().findFragmentByTag("外教课") instanceof ForeignTeacherFragment);
        assertTrue(tabs.getChildFragmentManager().findFragmentByTag("外教课").isVisible());
    }
}
