package com.telnevia.b2s.picbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class FreePicBookFragmentTest {

    /**
     * The free books (20400, the page the discovery page's daily item opens) list the free books,
     * and one opens its page without sharing or paying; while the page loads it shows the loading,
     * and its title bar no "true" after the title, beside the share icon.
     */
    @Test
    public void aFreeBookOpensWithoutUnlocking() {
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 20400).start();
        final Activity act = Screen.follow();
        Screen.await(() -> PicBookListFragmentTest.shown(act, "My School Bag"));
        assertTrue(PicBookListFragmentTest.shown(act, "Hello, Sam"));
        int shown = ShadowDialog.getShownDialogs().size();

        Screen.tapText(act, "My School Bag");
        Screen.await(() -> PicBookListFragmentTest.shown(act, "Mia"));
        assertTrue(Screen.page(act) instanceof PicBookDetailFragment);
        assertEquals("My School Bag", Screen.text(act, R.id.tv_title));
        assertTrue(ShadowDialog.getShownDialogs().size() > shown);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(((ViewGroup) loading.findViewById(android.R.id.content)).getChildAt(0) instanceof ProgressBar);
        assertFalse(loading.isShowing());
        assertNull(Screen.withText(act.getWindow().getDecorView(), "true"));
        assertTrue(Screen.view(act, R.id.mIvUp).isShown());
    }
}
