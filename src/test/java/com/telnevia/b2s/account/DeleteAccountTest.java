package com.telnevia.b2s.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.HomeAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest {

    @Test
    public void explore() {
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HomeAct.class).putExtra("kFID", 1001);
        ActivityController<HomeAct> home = Robolectric.buildActivity(HomeAct.class, start).setup();
        Screen.idle(100);
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("AGAIN " + again + " " + (again == null ? null : again.getExtras()));
        home.newIntent(again);
        Screen.idle(2000);
        final Activity act = home.get();
        System.out.println("PAGE " + Screen.page(act));
        Screen.tap(act, R.id.mBtnPermissionConfirmCancel);
        Screen.idle(1000);
        View tab = Screen.withText(act.getWindow().getDecorView(), "我的");
        while (!tab.isClickable()) tab = (View) tab.getParent();
        tab.performClick();
        Screen.idle(100);
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "晨星实验小学") != null);
        Screen.tap(act, R.id.mTvSetting);
        System.out.println("PAGE " + Screen.page(act));
        Screen.tap(act, R.id.mRlDelAccount);
        System.out.println("PAGE " + Screen.page(act));
        Screen.tap(act, R.id.mCbCompliance);
        Screen.tap(act, R.id.mBtnDelete);
        Screen.await(() -> Screen.page(act) instanceof com.telnevia.b2s.register.DeleteAccountFragment);
        System.out.println("PHONE " + Screen.text(act, R.id.mTvPhone));
        Screen.page(act).getView().findViewById(R.id.mCbCompliance).performClick();
        Screen.idle(1000);
        Screen.page(act).getView().findViewById(R.id.mBtnNext).performClick();
        Screen.idle(100);
        System.out.println("PAGE " + Screen.page(act));
        Screen.await(() -> com.telnevia.b2s.core.LoopbackApplication.backend.accounts.lastCode(mobile) != null);
        com.telnevia.b2s.view.CodeInputView code = (com.telnevia.b2s.view.CodeInputView) Screen.view(act, R.id.mCodeInputView);
        for (int i = 0; i < code.getChildCount(); i++) if (code.getChildAt(i) instanceof android.widget.EditText) ((android.widget.EditText) code.getChildAt(i)).setText(com.telnevia.b2s.core.LoopbackApplication.backend.accounts.lastCode(mobile));
        Screen.await(() -> com.telnevia.b2s.core.LoopbackApplication.backend.accounts.byMobile(mobile).info.getIntValue("closeApplyStatus") == 1);
        Screen.idle(1000);
        System.out.println("FINISHING " + act.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("NEXT " + next);
        System.out.println("TOAST " + Screen.toast());
        System.out.println("LOGGED " + com.telnevia.b2s.home.store.PrefKeys.UserSession.isLoggedIn());
    }
}
