/*
 * Robolectric tests of moving a student to another class with a teacher's invite code: search by
 * the code, pick a class from the list that comes back, confirm in a dialog, then check the label,
 * the backend record and the saved session. search and chooseClass are the two steps each lookup
 * goes through, and chooseClass only works after a search whose list contains the given name.
 */
package com.telnevia.b2s.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.home.store.PrefKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class ClassChangeTest {

    /** From the "me" tab a student finds the classes of her teacher's invite code and moves to one of them. */
    @Test
    public void anInviteCodeMovesTheStudentToAnotherClass() {
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        final Activity act = Screen.meTab();
        Screen.tap(act, R.id.rl_user_name);
        // Grade and class name are joined with no separator, so "一年级" appears twice.
        assertEquals("一年级一年级(1)班", Screen.text(act, R.id.tv_change_grade));
        Screen.tap(act, R.id.rl_class);

        // The code is lower case here and upper case in the other test, and both searches return a
        // list of classes.
        search(act, "cx0301");
        chooseClass(act, "一年级(2)班");
        assertEquals("您确定更换班级到一年级(2)班", Screen.text(act, R.id.mTvTitle));
        // The dialog's confirm button has the id btn_logout.
        Screen.tap(act, R.id.btn_logout);
        Screen.await(() -> "一年级一年级(2)班".equals(Screen.text(act, R.id.tv_change_grade)));
        // "502" is the id the backend stores for 一年级(2)班; the student starts in "501".
        assertEquals("502", LoopbackApplication.backend.accounts.byMobile(mobile).info.getString("classId"));
        // The locally saved session is updated as well, not only the screen.
        assertEquals("一年级(2)班", PrefKeys.UserSession.getCurrentUser().className);
    }

    /** No code asks nothing; a wrong code finds no class; the student's own class is refused. */
    @Test
    public void wrongCodesAndTheSameClassAreRefused() {
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 13300).start();
        final Activity act = Screen.follow();
        Screen.tap(act, R.id.rl_class);

        // Counts invite-code lookups before the blank submit; an equal count afterwards shows a
        // blank code sends no request.
        long asked = LoopbackApplication.backend.requested().stream().filter(p -> p.endsWith("/getClassByInviteCode")).count();
        ((EditText) Screen.view(act, R.id.editTxt_invitation_code)).setText(" ");
        Screen.tap(act, R.id.tv_submit);
        // Gives any request time to go out before the count is compared.
        Screen.idle(1000);
        assertEquals(asked, LoopbackApplication.backend.requested().stream().filter(p -> p.endsWith("/getClassByInviteCode")).count());

        search(act, "CX0301");
        chooseClass(act, "一年级(1)班");
        Screen.tap(act, R.id.btn_logout);
        // Picking the class she is already in is refused with a toast, and her class id stays
        // "501".
        Screen.await(() -> "你已经在这个班级了".equals(Screen.toast()));
        assertEquals("501", LoopbackApplication.backend.accounts.byMobile(mobile).info.getString("classId"));

        search(act, "CX0399");
        Screen.await(() -> "邀请码有误，请向老师确认".equals(Screen.toast()));
        // An unknown code leaves the class list hidden.
        assertFalse(act.findViewById(R.id.lv_class).isShown());
    }

    private static void search(Activity act, String code) {
        // Lets earlier work such as a toast or dialog finish before the code field is filled.
        Screen.idle(1000);
        ((EditText) Screen.view(act, R.id.editTxt_invitation_code)).setText(code);
        Screen.tap(act, R.id.tv_submit);
    }

    private static void chooseClass(final Activity act, String name) {
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), name) != null);
        ListView classes = (ListView) Screen.view(act, R.id.lv_class);
        View row = Screen.withText(classes, name);
        Screen.idle(1000);
        // performItemClick with the row's position fires the list's item listener as a real tap
        // would.
        classes.performItemClick(row, classes.getPositionForView(row), 0);
        Screen.idle(100);
    }
}
