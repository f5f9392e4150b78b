/*
 * Robolectric tests of 我的财富 on the me page, which opens only after the parent gate is answered.
 * Before each test a fresh user logs in and the me page is opened; after each, every page is
 * popped. answerTheGate reads the two numbers on the gate and taps a right or wrong answer,
 * openTheWealth goes through the gate to the wealth page, and the tests go on from there to the
 * orders, an order's detail and the pay link.
 */
package com.telnevia.b2s.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import backend.AccountApi;
import backend.Backend;
import billing.PayService;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.fragment.ParentModeFragment;
import com.telnevia.b2s.pay.WebFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.frame.BaseAct;
import app.frame.PageHost;

/**
 * 我的财富 from the me page, behind the parent gate (multiply two numbers): the wealth page, the
 * orders and an order's detail, and buying, which the payment service answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class WealthFragmentTest {

    private final Backend backend = LoopbackApplication.backend;
    /**
     * Set in openTheMePage before each test.
     */
    private String mobile;
    /**
     * The me page's activity, which the tests use and closeThePages pops.
     */
    private Activity act;

    @Before
    public void openTheMePage() {
        mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 14900).start();
        act = Screen.follow();
        // Waits for both the me fragment (AccountFragment3) and its wealth entry, which shows only
        // after loading.
        Screen.await(() -> Screen.page(act) instanceof AccountFragment3 && act.findViewById(R.id.mTvWealth).isShown());
    }

    @After
    public void closeThePages() {
        ((BaseAct) act).popAll();
        Screen.idle(100);
    }

    /** Taps the gate's answer that is (or is not) the product of the two numbers shown. */
    private void answerTheGate(boolean right) {
        // Called only while the gate is the page on top.
        assertTrue(Screen.page(act) instanceof ParentModeFragment);
        View gate = Screen.page(act).getView();
        // The right answer is the product of the two numbers shown, e.g. 6 and 7 give 42.
        int product = Integer.parseInt(((TextView) gate.findViewById(R.id.mTvMultiplier1)).getText().toString())
                * Integer.parseInt(((TextView) gate.findViewById(R.id.mTvMultiplier2)).getText().toString());
        GridView answers = (GridView) gate.findViewById(R.id.mGvAnswer);
        for (int i = 0; i < answers.getChildCount(); i++) {
            TextView answer = (TextView) answers.getChildAt(i).findViewById(R.id.mTvAnswer);
            // Taps the first cell whose correctness matches right; with right false that is the
            // first wrong answer.
            if ((Integer.parseInt(answer.getText().toString()) == product) == right) {
                answer.performClick();
                Screen.idle(100);
                return;
            }
        }
        // No matching cell among those laid out fails the test.
        throw new AssertionError("no such answer");
    }

    private void openTheWealth() {
        Screen.tap(act, R.id.mTvWealth);
        answerTheGate(true);
        assertTrue(Screen.page(act) instanceof WealthFragment);
        // A loading dialog still showing would mean the wealth page had not finished loading.
        assertFalse("a loading over the page", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aWrongAnswerKeepsTheGateShut() {
        Screen.tap(act, R.id.mTvWealth);
        answerTheGate(false);
        assertTrue(Screen.page(act) instanceof ParentModeFragment);
        // Checks no WealthFragment exists anywhere in the fragment manager, not only that it is
        // not on top.
        for (android.support.v4.app.Fragment page : ((BaseAct) act).getSupportFragmentManager().getFragments()) {
            assertFalse(page instanceof WealthFragment);
        }
    }

    /** No gift row on the me page; unpaid: no VIP and no orders; once bought, the order and, behind the gate, its detail. */
    @Test
    public void theWealthTheOrdersAndAnOrdersDetail() {
        assertNull(Screen.withText(Screen.page(act).getView(), "我的礼物"));
        openTheWealth();
        assertEquals("未开通", Screen.text(act, R.id.tv_vip_desc));
        Screen.tap(act, R.id.rl_already_bought);
        // The empty-orders text ends in a space, so it must be matched with that space.
        Screen.await(() -> Screen.withText(Screen.page(act).getView(), "您还未购买任何商品哦 ") != null);
        act.onBackPressed();
        Screen.idle(1000);

        // Marks the user as having bought on the backend, so the next orders list shows one order.
        AccountApi.of(backend).setBought(backend.accounts.byMobile(mobile).id, true);
        Screen.tap(act, R.id.rl_already_bought);
        final ListView list = (ListView) Screen.page(act).getView().findViewById(R.id.mLvFind);
        Screen.await(() -> list.getChildCount() == 1);
        assertNotNull(Screen.withText(list, "VIP 年卡"));
        list.getChildAt(0).findViewById(R.id.mRlRoot).performClick();
        Screen.idle(100);
        answerTheGate(true);
        // The order detail opens in a new activity.
        final Activity detail = Screen.follow();
        Screen.await(() -> Screen.withText(detail.getWindow().getDecorView(), "微信支付") != null);
        assertTrue(Screen.text(detail, R.id.mTvOrderId).startsWith("VIP"));
        assertEquals("¥398.00", Screen.text(detail, R.id.mTvOrderPayPrice));
    }

    /** The package page's pay link hands the order to the payment service, which answers unpaid. */
    @Test
    public void aPaymentLeftUnpaidBuysNothing() {
        openTheWealth();
        Screen.tap(act, R.id.rl_pay);
        answerTheGate(true);
        assertTrue(Screen.page(act) instanceof WebFragment);
        WebView web = Screen.webView(Screen.page(act).getView());
        // Remembers the package page's URL, to check later that the pay link did not navigate
        // away.
        String packages = shadowOf(web).getLastLoadedUrl();
        assertTrue(packages.startsWith(backend.base() + "/client/payment/packages?"));

        // Calling the WebView client's shouldOverrideUrlLoading with the apppay link acts as a tap
        // on the page's pay link; true means the app took the link over instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                backend.base() + "/client/apppay?extId=vip_year&payType=weixin"));
        Screen.await(() -> "支付已取消".equals(Screen.toast()));
        // PayService keeps the last channel and order it was handed, and the order names the VIP
        // year card.
        assertEquals("weixin", PayService.getLastChannel());
        assertTrue(PayService.getLastOrder().contains("VIP 年卡"));
        // After the unpaid answer the WebView is still on the package page.
        assertEquals(packages, shadowOf(web).getLastLoadedUrl());
    }
}
