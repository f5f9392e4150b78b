package com.telnevia.b2s.growth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;

import backend.Backend;
import backend.Req;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class PkTest {

    @After
    public void closeTheApp() {
        Screen.closeAll();
    }

    static boolean shown(Activity act, String text) {
        return Screen.withText(act.getWindow().getDecorView(), text) != null;
    }

    /** The growth PK page (12500, the discovery page's daily item opens it). */
    static Activity openGrowth() {
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 12500).start();
        final Activity act = Screen.follow();
        Screen.await(() -> shown(act, "开始PK"));
        return act;
    }

    /**
     * The daily box gives strength; a PK matches a rival, its questions are answered one by one,
     * and the result page follows; the PK's strength is spent and the box stays shut for the day;
     * the ranks list the children by medals.
     */
    @Test
    public void aRivalMatchedAndPlayedToTheResult() {
        Screen.login(Screen.newUser("13800000001"));
        final Activity act = openGrowth();
        Screen.await(() -> shown(act, "打开宝箱"));
        assertEquals("30", Screen.text(act, R.id.mTvPower));
        Screen.tapText(act, "打开宝箱");
        Screen.await(() -> shown(act, "收下"));
        Screen.tapText(act, "收下");
        Screen.idle(1100);
        assertEquals("35", Screen.text(act, R.id.mTvPower));

        Screen.tap(act, R.id.rl_btn);
        assertTrue(Screen.page(act) instanceof MatchRivalFragment);
        Screen.await(() -> Screen.page(act) instanceof PkDetailFragment);
        assertFalse(Screen.text(act, R.id.tv_rival_name).isEmpty());
        for (int i = 0; i < 300 && Screen.page(act) instanceof PkDetailFragment; i++) {
            View picture = Screen.view(act, R.id.iv_pic1);
            if (picture.isEnabled()) {
                picture.performClick();
            }
            Screen.idle(500);
        }
        assertTrue(Screen.page(act) instanceof PKResultFragment);

        act.onBackPressed();
        Screen.idle(1100);
        Screen.tap(act, R.id.mLlBattleRank);
        assertTrue(Screen.page(act) instanceof PKRankFragment);
        Screen.await(() -> shown(act, "吴佳佳") && shown(act, "白银三段"));

        final Activity again = openGrowth();
        Screen.await(() -> "30".equals(Screen.text(again, R.id.mTvPower)));
        assertFalse(shown(again, "打开宝箱"));
    }

    /**
     * A growth page left open under its ranks draws its own level's bear when it is back, also
     * after a growth page opened meanwhile showed the child's new level (reached on another device).
     */
    @Test
    public void aGrowthPageKeepsItsOwnLevelsBear() throws IOException, ReflectiveOperationException {
        Screen.login(Screen.newUser("13800000001"));
        final Activity first = openGrowth();
        Screen.await(() -> bear(first).getComposition() != null);
        Screen.tap(first, R.id.mLlBattleRank);

        Backend backend = LoopbackApplication.backend;
        final Backend.Api growth = Screen.route("/client/Fighter/growIndex");
        backend.route("/client/Fighter/growIndex", new Backend.Api() {
            @Override
            public Object call(Req r) throws Backend.ApiError {
                JSONObject data = (JSONObject) growth.call(r);
                data.put("category", 3);
                return data;
            }
        });
        try {
            final Activity second = openGrowth();
            Screen.await(() -> bear(second).getComposition() != null);
            second.finish();
            Screen.gone(second);
        } finally {
            backend.route("/client/Fighter/growIndex", growth);
        }
        Screen.comeBack(first);
        first.onBackPressed();
        Screen.idle(1100);

        Bitmap drawn = ((LottieDrawable) bear(first).getDrawable()).getImageAsset("image_0");
        try (InputStream level1 = first.getAssets().open("lottie/1/img_0.png")) {
            // the level's bear, in the middle of its picture
            assertEquals(BitmapFactory.decodeStream(level1).getPixel(60, 60), drawn.getPixel(60, 60));
        }
    }

    /** The bear of the page's level animation. */
    private static LottieAnimationView bear(Activity act) {
        return (LottieAnimationView) act.findViewById(R.id.mLottieView);
    }
}
