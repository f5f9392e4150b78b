package com.telnevia.b2s.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.account.AccountFragment3;
import com.telnevia.b2s.account.DebugFragment;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.frame.BaseAct;
import app.frame.PageHost;

/**
 * The settings page of a debug build (b2s.cfg "debug"), whose debug row opens the debug options.
 * AppConfig reads b2s.cfg once a sandbox, so this test has a sandbox of its own (an instrumented
 * package no other test names).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SettingDebugTest.DebugBuild.class, instrumentedPackages = "com.telnevia.b2s.config")
public class SettingDebugTest {

    public static class DebugBuild extends LoopbackApplication {
        @Override
        protected boolean debugBuild() {
            return true;
        }
    }

    /** Debug页面: the options ticked and the pass score are saved, and the page says what it saved. */
    @Test
    public void theDebugOptionsAreSaved() {
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 14900).start();
        Activity act = Screen.follow();
        Screen.await(() -> Screen.page(act) instanceof AccountFragment3 && act.findViewById(R.id.mTvSetting).isShown());
        Screen.tap(act, R.id.mTvSetting);
        Screen.tap(act, R.id.mRlDeBug);
        assertTrue(Screen.page(act) instanceof DebugFragment);
        Screen.tap(act, R.id.mCbOpen);
        Screen.type(act, R.id.mEtScore, "100");
        Screen.tap(act, R.id.mBtnSave);
        assertEquals("设置成功：开启DeBug模式\n通关分数：100", Screen.toast());
        ((BaseAct) act).popAll();
        Screen.idle(100);
    }
}
