package com.telnevia.b2s.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.AccountMsgBean;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.dub.DubDetailFragment;
import com.telnevia.b2s.forum.CommentInfoFragment;
import com.telnevia.b2s.forum.PostDetailFragment;
import com.telnevia.b2s.game.HolidayGameFragment;
import com.telnevia.b2s.home.data.AccountMsgStore;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.task.TaskInfoFragment;

import backend.AccountApi;
import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class MessageListTest {

    private final AccountApi server = AccountApi.of(LoopbackApplication.backend);

    /** The messages are kept on the device in one table that outlives an application: none yet. */
    @Before
    public void noStoredMessages() {
        z.data.Session.getDatabase().delete(AccountMsgStore.TABLE_NAME, null, null);
    }

    /** Opens the message list as the home page's message icon does, once this message is listed. */
    private static Activity openList(final String title) {
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 2400).start();
        final Activity act = Screen.follow();
        Screen.await(() -> position(act, title) >= 0);
        return act;
    }

    private static int position(Activity act, String title) {
        ListView list = act.findViewById(R.id.lv_msg_list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof AccountMsgBean && title.equals(((AccountMsgBean) item).title)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the message with this title, as a person taps its row. */
    private static void tapMessage(Activity act, String title) {
        int i = position(act, title);
        ((ListView) act.findViewById(R.id.lv_msg_list)).performItemClick(null, i, i);
        Screen.idle(500);
    }

    /** The unread mark of the shown row with this title. */
    private static boolean unread(Activity act, String title) {
        View row = Screen.withText(act.findViewById(R.id.lv_msg_list), title);
        while (row.findViewById(R.id.iv_msg_status) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.iv_msg_status).getVisibility() == View.VISIBLE;
    }

    /**
     * A student opens the message list and sees the stand-in's messages (not the empty notice the
     * page shows while none are stored); the homework message opens the homework; back on the list
     * it is read and the others are not; a message that reaches the server later shows, unread,
     * when the list is opened again, and the opened one stays read.
     */
    @Test
    public void aStudentOpensAMessage() {
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        final Activity act = openList("李老师布置了新的作业");
        assertNotNull(Screen.withText(act.getWindow().getDecorView(), "暑期英语阅读挑战开始啦"));
        assertNull(Screen.withText(act.getWindow().getDecorView(), "暂无消息记录"));
        assertTrue(unread(act, "李老师布置了新的作业"));
        tapMessage(act, "李老师布置了新的作业");
        assertTrue(Screen.page(act) instanceof TaskInfoFragment);
        Screen.await(() -> "你好，朋友".equals(Screen.text(act, R.id.mTvCn)));

        act.onBackPressed();
        Screen.idle(500);
        assertTrue(Screen.page(act) instanceof MessageListFragment);
        assertFalse(unread(act, "李老师布置了新的作业"));
        assertTrue(unread(act, "暑期英语阅读挑战开始啦"));

        String uid = LoopbackApplication.backend.accounts.byMobile(mobile).id;
        server.addMessage(uid, 6, "新的单词游戏", new JSONObject());
        Activity again = openList("新的单词游戏");
        assertTrue(unread(again, "新的单词游戏"));
        assertFalse(unread(again, "李老师布置了新的作业"));
    }

    /**
     * Each kind of message opens its page: a web message the web page, a comment the comment with
     * its replies, a forum message the post, a dubbing message the dub with its comments, a game
     * message the game list, a notice the holiday game; a dubbing message without its author opens
     * nothing.
     */
    @Test
    public void eachKindOpensItsPage() {
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        String uid = LoopbackApplication.backend.accounts.byMobile(mobile).id;
        JSONObject comment = new JSONObject();
        comment.put("commentId", "5001");
        comment.put("reviewUid", "2002");
        server.addMessage(uid, 3, "Leo爸爸回复了你", comment);
        JSONObject post = new JSONObject();
        post.put("postId", "101");
        server.addMessage(uid, 4, "你的帖子有新回复", post);
        JSONObject dub = new JSONObject();
        dub.put("dubId", "1");
        dub.put("dubAuthorUid", "2001");
        dub.put("reviewUid", "2002");
        server.addMessage(uid, 5, "Leo爸爸评论了配音", dub);
        server.addMessage(uid, 5, "配音作者不详", new JSONObject());
        server.addMessage(uid, 7, "寒假游戏开始了", new JSONObject());

        Object[][] kinds = {
                {"暑期英语阅读挑战开始啦", WebFragment.class, null},
                {"Leo爸爸回复了你", CommentInfoFragment.class, "Leo爸爸：真棒！"},
                {"你的帖子有新回复", PostDetailFragment.class, "帖子详情"},
                {"Leo爸爸评论了配音", DubDetailFragment.class, "Lily说得真好听！"},
                {"新游戏上线：单词大冒险", GameListFragment.class, "魔法森林"},
                {"寒假游戏开始了", HolidayGameFragment.class, "保卫大熊国宝藏"},
                {"配音作者不详", MessageListFragment.class, null},
        };
        for (Object[] kind : kinds) {
            final Activity act = openList((String) kind[0]);
            tapMessage(act, (String) kind[0]);
            assertEquals(kind[0].toString(), kind[1], Screen.page(act).getClass());
            final String seen = (String) kind[2];
            if (seen != null) {
                Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), seen) != null);
            }
            act.finish();
        }
    }

    /** Opened again while the server fails, the list keeps the messages already stored and says none are missing. */
    @Test
    public void aFailedUpdateKeepsTheStoredMessages() throws ReflectiveOperationException {
        Screen.login(Screen.newUser("13800000001"));
        openList("李老师布置了新的作业").finish();
        Backend backend = LoopbackApplication.backend;
        Backend.Api messages = Screen.failing("/client/Center/message");
        try {
            new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 2400).start();
            Activity act = Screen.follow();
            final Dialog loading = ShadowDialog.getLatestDialog();
            Screen.await(() -> !loading.isShowing());
            assertNull(Screen.withText(act.getWindow().getDecorView(), "暂无消息记录"));
            assertNotNull(Screen.withText(act.getWindow().getDecorView(), "李老师布置了新的作业"));
        } finally {
            backend.route("/client/Center/message", messages);
        }
    }
}
