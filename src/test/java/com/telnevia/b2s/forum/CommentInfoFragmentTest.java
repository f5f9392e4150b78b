package com.telnevia.b2s.forum;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import backend.Backend;
import backend.ForumApi;
import backend.Req;

import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class CommentInfoFragmentTest {

    @After
    public void closeTheApp() {
        Screen.closeAll();
    }

    /**
     * A parent comments on a comment of a post: an empty comment is refused, a text shows on the
     * comment's page and under the comment on the post; deleted from the comment's page, it is
     * gone from the post.
     */
    @Test
    public void aCommentIsWrittenAndDeleted() {
        Screen.login(Screen.newUser("13800000001"));
        Activity act = post("103", "推荐分级读物，从最简单的开始");
        ListView list = (ListView) Screen.view(act, R.id.mLv);
        PostDetailTest.row(list, "推荐分级读物，从最简单的开始").findViewById(R.id.mLlCom).performClick();
        // the post has a comment box of its own: the comment's page must be on top first
        Screen.await(() -> Screen.page(act) instanceof CommentInfoFragment);
        Screen.tap(act, R.id.mBtnCom);
        assertEquals("评论内容不能为空", Screen.toast());

        Screen.type(act, R.id.mEtText, "谢谢推荐！");
        Screen.tap(act, R.id.mBtnCom);
        ListView replies = (ListView) Screen.view(act, R.id.mLvAns);
        Screen.await(() -> Screen.withText(replies, "谢谢推荐！") != null);
        act.onBackPressed();
        Screen.await(() -> Screen.scrollTo(list, "Amy妈妈：谢谢推荐！") != null);

        Screen.scrollTo(list, "Amy妈妈：谢谢推荐！").performClick();
        Screen.await(() -> Screen.withText(Screen.view(act, R.id.mLvAns), "谢谢推荐！") != null);
        ListView again = (ListView) Screen.view(act, R.id.mLvAns);
        View mine = Screen.withText(again, "谢谢推荐！");
        while (mine.getParent() != again) {
            mine = (View) mine.getParent();
        }
        int at = again.getPositionForView(mine);
        again.getOnItemLongClickListener().onItemLongClick(again, mine, at, again.getItemIdAtPosition(at));
        Screen.tap(act, R.id.mTvdelete);
        Screen.await(() -> Screen.withText(again, "谢谢推荐！") == null);
        act.onBackPressed();
        Screen.await(() -> Screen.scrollTo(list, "Amy妈妈：谢谢推荐！") == null);
    }

    /** A parent reports another parent's comment from its page's menu, for spam. */
    @Test
    public void aCommentIsReported() {
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        Activity act = post("101", "我们也每天跟读");
        PostDetailTest.row((ListView) Screen.view(act, R.id.mLv), "我们也每天跟读").performClick();
        Screen.await(() -> Screen.page(act) instanceof CommentInfoFragment && Screen.withText(act.getWindow().getDecorView(), "我们也每天跟读") != null);
        Screen.tap(act, R.id.right);
        Screen.tap(act, R.id.mTvReport);
        Screen.tap(act, R.id.mTvReport1);
        String me = LoopbackApplication.backend.accounts.byMobile(mobile).id;
        String[] report = {"5002", me, "1"};
        Screen.await(() -> ForumApi.of(LoopbackApplication.backend).reports().stream().anyMatch(r -> Arrays.equals(r, report)));
    }

    /** A comment whose detail comes without its replies' list still shows, with no replies. */
    @Test
    public void aCommentWithoutItsReplyListShows() {
        final Backend backend = LoopbackApplication.backend;
        final ForumApi forum = detailWithout("commentList");
        try {
            Screen.login(Screen.newUser("13800000001"));
            Activity act = post("101", "我们也每天跟读");
            PostDetailTest.row((ListView) Screen.view(act, R.id.mLv), "我们也每天跟读").performClick();
            Screen.await(() -> Screen.page(act) instanceof CommentInfoFragment
                    && Screen.withText(Screen.page(act).getView(), "我们也每天跟读") != null);
        } finally {
            backend.route("/client/Forum/getCommentDetail", forum);
        }
    }

    /**
     * A comment with replies whose detail comes without the comment itself shows the page's retry
     * view; a retry that brings it shows the comment.
     */
    @Test
    public void aCommentDetailWithoutTheCommentOffersARetry() {
        final Backend backend = LoopbackApplication.backend;
        final ForumApi forum = detailWithout("detail");
        try {
            Screen.login(Screen.newUser("13800000001"));
            Activity act = post("101", "Good morning! 宝贝说得很开心");
            PostDetailTest.row((ListView) Screen.view(act, R.id.mLv), "Good morning! 宝贝说得很开心").performClick();
            Screen.await(() -> Screen.page(act) instanceof CommentInfoFragment);
            backend.route("/client/Forum/getCommentDetail", forum);
            Screen.tap(act, R.id.mRlNetError);
            Screen.await(() -> Screen.withText(Screen.page(act).getView(), "Good morning! 宝贝说得很开心") != null);
        } finally {
            backend.route("/client/Forum/getCommentDetail", forum);
        }
    }

    /** The backend stand-in answers a comment's detail without that key from now on; its own handler is returned. */
    private static ForumApi detailWithout(final String key) {
        final ForumApi forum = ForumApi.of(LoopbackApplication.backend);
        LoopbackApplication.backend.route("/client/Forum/getCommentDetail", new Backend.Api() {
            @Override
            public Object call(Req r) throws Backend.ApiError {
                JSONObject data = (JSONObject) forum.call(r);
                data.remove(key);
                return data;
            }
        });
        return forum;
    }

    /** The post page opened as the home page's banner opens it, once this comment shows. */
    private static Activity post(String id, String comment) {
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 5200).put("id", id).start();
        Activity act = Screen.follow();
        PostDetailTest.row((ListView) Screen.view(act, R.id.mLv), comment);
        return act;
    }
}
