package com.telnevia.b2s.dub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import backend.DubApi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.game.GameGuideFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class DubTest {

    @After
    public void closeTheApp() {
        Screen.closeAll();
    }

    /**
     * A student picks a clip from the dub list, lets the app store its files, dubs the clip's three
     * lines (each scored by the speech stand-in; the scores stay shut, she hasn't paid), previews
     * and publishes the dub, which then shows in the clip's ranking with its score.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void aClipIsDubbedAndPublished() {
        Screen.login(Screen.newUser("13800000001"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Screen.speak(3);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 7100).start();
        final Activity act = Screen.follow();
        final View screen = act.getWindow().getDecorView();
        Screen.await(() -> Screen.withText(screen, "生日快乐") != null);
        Screen.tapText(act, "生日快乐");
        Screen.await(() -> "开始配音".equals(Screen.text(act, R.id.tv_start)));
        Screen.tap(act, R.id.tv_start);
        Screen.tap(act, R.id.mBtnPermissionConfirmOK);
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);

        String score = dubAndPublish(act, "Happy birthday to you! ", "Make a wish. ", "Thank you, my friends. ");
        Screen.tap(act, R.id.mBtnFinish);

        final Activity video = Screen.follow();
        Screen.await(() -> "查看我的配音".equals(Screen.text(video, R.id.tv_start)));
        View mine = (View) Screen.withText(video.getWindow().getDecorView(), "Amy").getParent().getParent();
        assertEquals(score, ((TextView) mine.findViewById(R.id.tv_score)).getText().toString());
    }

    /**
     * The discovery tab's dubbing game runs in the home window (HomeAct): a child who allows storage
     * at the level's notice sees the level's lines at once.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void theDiscoveryGameLoadsOnceStorageIsAllowed() {
        Screen.login(Screen.newUser("13800000001"));
        final Activity act = Screen.homeTab("发现");
        final View screen = act.getWindow().getDecorView();
        Screen.await(() -> Screen.withText(screen, "魔法森林") != null);
        Screen.tapText(act, "魔法森林");
        Screen.await(() -> Screen.page(act) instanceof GameGuideFragment);
        Screen.idle(2500);
        Screen.tap(act, R.id.rl_next);
        Screen.tap(act, R.id.btn_ok);
        Screen.await(() -> Screen.withText(screen, "第1关 · The Rainy Day") != null);
        Screen.tap(act, R.id.mBtnStartGuide);
        Screen.tap(act, R.id.mBtnStart);
        Screen.tap(act, R.id.mBtnPermissionConfirmOK);
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Screen.await(() -> Screen.withText(screen, "It is raining today. ") != null);
    }

    /**
     * On another child's dub a student likes it and comments; she may delete her own comment, and
     * another child's comment she may only report; an empty comment is refused.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void othersDubsAreLikedAndCommented() {
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 7300).put("id", "1").start();
        final Activity act = Screen.follow();
        final View screen = act.getWindow().getDecorView();
        Screen.await(() -> Screen.withText(screen, "Lily") != null);
        Screen.tapText(act, "Lily");
        Screen.await(() -> Screen.withText(screen, "Lily说得真好听！") != null);
        int likes = Integer.parseInt(Screen.text(act, R.id.tv_like_num));
        Screen.tap(act, R.id.ll_like);
        Screen.await(() -> String.valueOf(likes + 1).equals(Screen.text(act, R.id.tv_like_num)));

        Screen.tap(act, R.id.fl_comment);
        Screen.tap(act, R.id.btn_post);
        assertEquals("请输入内容", Screen.toast());
        Screen.type(act, R.id.et_comment, "Great job!");
        Screen.tap(act, R.id.btn_post);
        Screen.await(() -> Screen.withText(screen, "Great job!") != null);

        ((View) Screen.withText(screen, "Lily说得真好听！").getParent()).performLongClick();
        Screen.await(() -> Screen.page(act) instanceof CommentMenuFragment);
        assertNull(Screen.withText(screen, "删除"));
        Screen.tap(act, R.id.mTvReport);
        Screen.tap(act, R.id.mTvReport1);
        Screen.await(() -> "评论举报成功".equals(Screen.toast()));
        Screen.await(() -> Screen.page(act) instanceof DubDetailFragment);

        Screen.await(() -> Screen.withText(screen, "Great job!") != null);
        ((View) Screen.withText(screen, "Great job!").getParent()).performLongClick();
        Screen.await(() -> Screen.page(act) instanceof CommentMenuFragment);
        assertNull(Screen.withText(screen, "举报"));
        Screen.tap(act, R.id.mTvdelete);
        Screen.await(() -> "评论删除成功".equals(Screen.toast()));
        Screen.await(() -> Screen.withText(screen, "I like it!") != null && Screen.withText(screen, "Great job!") == null);
    }

    /**
     * A teacher opens a student's homework dub as his page of her homework does and gives her a
     * red flag for it, which the page then shows given; before he has set the homework for her
     * class, the flag is refused.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void theTeacherAwardsAFlagForAHomeworkDub() {
        String student = ownClass(Screen.newUser("13800000001"));
        String teacher = ownClass(Screen.newUser("13800000002"));
        String sid = LoopbackApplication.backend.accounts.byMobile(student).id;
        Screen.login(student);
        homeworkDubbed();

        Screen.login(teacher);
        PageHost.IntentBuilder view = new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 10000)
                .put("id", "d301").put("viewUserId", sid).put("viewUserName", "Amy").put("taskId", "tt2");
        view.start();
        final Activity act = Screen.follow();
        Screen.await(() -> "Amy".equals(Screen.text(act, R.id.tv_nickname)));
        assertEquals("奖励小红旗", Screen.text(act, R.id.mTvRedFlag));
        Screen.tap(act, R.id.mTvRedFlag);
        Screen.await(() -> "这个练习还没有布置".equals(Screen.toast()));

        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 7900).put("id", "tt2").start();
        final Activity assign = Screen.follow();
        Screen.tap(assign, R.id.mBtnMake);
        Screen.await(() -> "布置成功".equals(Screen.text(assign, R.id.mTvTitle)));
        assign.finish();
        Screen.comeBack(act);
        Screen.tap(act, R.id.mTvRedFlag);
        Screen.await(() -> DubApi.redFlags.contains("tt2:" + sid));
        view.start();
        final Activity again = Screen.follow();
        Screen.await(() -> "已奖励小红旗".equals(Screen.text(again, R.id.mTvRedFlag)));
    }

    /**
     * The preview of a homework dub plays the child's recording to its end, 提交 in the middle, with
     * no 视频加载失败; back then opens the clip's page in a new window, and the emptied dubbing window
     * closes.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void aPreviewPlaysToItsEndAndBackLeavesNoEmptyWindow() {
        Screen.login(Screen.newUser("13800000001"));
        final Activity act = homeworkDubbed();
        Screen.idle(10000);
        assertNull(Screen.withText(act.getWindow().getDecorView(), "视频加载失败"));
        act.onBackPressed();
        final Activity video = Screen.follow();
        Screen.await(() -> "查看我的配音".equals(Screen.text(video, R.id.tv_start)));
        assertTrue(act.isFinishing());
    }

    /** The homework clip d301 opened as its task does, dubbed and handed in by the user logged in; its dubbing window. */
    private static Activity homeworkDubbed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Screen.speak(3);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 7300).put("id", "d301").start();
        final Activity homework = Screen.follow();
        Screen.tap(homework, R.id.tv_start);
        dubAndPublish(homework, "Hello, hello, how are you? ", "I am fine, thank you. ");
        return homework;
    }

    /**
     * Dubs each line on the practice page shown (the speech stand-in scores each take; the score
     * stays shut, as the user hasn't paid), previews the dub and publishes it; answers its score.
     */
    private static String dubAndPublish(Activity act, String... lines) {
        final View screen = act.getWindow().getDecorView();
        for (String line : lines) {
            Screen.await(() -> Screen.withText(screen, line) != null);
            Screen.tapText(act, line);
            final View row = (View) Screen.withText(screen, line).getParent().getParent();
            Screen.tap(act, R.id.mRlRecord);
            Screen.await(() -> Screen.withText(row, "查看分数") != null);
        }
        Screen.tapText(act, "预览配音作品");
        String score = Screen.text(act, R.id.mTvScore);
        Screen.tap(act, R.id.btn_push);
        Screen.await(() -> "提交成功".equals(Screen.toast()));
        return score;
    }

    /** The user, moved to a class of its own (a teacher to teach it), so that setting homework touches no other test. */
    private static String ownClass(String mobile) {
        JSONObject info = LoopbackApplication.backend.accounts.byMobile(mobile).info;
        info.put("classId", "9016");
        if (info.containsKey("teachClassIds")) {
            info.put("teachClassIds", new JSONArray(java.util.Collections.singletonList("9016")));
        }
        return mobile;
    }
}
