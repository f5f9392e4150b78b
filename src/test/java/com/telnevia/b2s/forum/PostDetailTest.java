/*
 * Robolectric tests of a forum post's detail page: a parent likes a comment, a teacher is refused
 * commenting and taking part, and a parent posts a comment with text, voice and a picture. Posts
 * are opened either from a home banner or by a PageHost intent to SecondAct with 5200 and an "id"
 * extra. Each test then reads what the server kept, either by opening the post again or by a
 * direct request through Screen.post. The static row helper is also used by
 * CommentInfoFragmentTest to find comment rows.
 */
package com.telnevia.b2s.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.HomeAct;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.util.PermissionUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {

    @After
    public void closeTheApp() {
        Screen.closeAll();
    }

    /**
     * A parent opens the forum's post from the home page's banner and likes a comment; the post,
     * opened again, shows the like the server kept.
     */
    @Test
    public void aCommentIsLiked() {
        Screen.login(Screen.newUser("13800000001"));
        HomeAct home = Screen.home(new Intent(RuntimeEnvironment.getApplication(), HomeAct.class).putExtra("kFID", 1001)).get();
        Screen.closeNotices(home);
        Screen.tapText(home, "首页");
        ViewPager banners = (ViewPager) Screen.view(home, R.id.vp_ad);
        // The pager is only moved once its adapter holds all five banners, so setCurrentItem(3)
        // lands on a page that exists.
        Screen.await(() -> banners.getAdapter().getCount() == 5);
        banners.setCurrentItem(3);
        Screen.tap(home, R.id.gifview_banner);

        Activity post = Screen.follow();
        ListView list = (ListView) Screen.view(post, R.id.mLv);
        row(list, "坚持打卡第三天").findViewById(R.id.mLlPraise).performClick();
        // The row is looked up again on every poll because ListView recycles row views, so the row
        // clicked earlier may now show another comment.
        Screen.await(() -> "1".equals(praise(row(list, "坚持打卡第三天"))));

        // Opening post 101 afresh builds a new page from the server's data, so the "1" below is
        // the kept like and not the one drawn locally after the click.
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 5200).put("id", "101").start();
        Activity again = Screen.follow();
        assertEquals("1", praise(row((ListView) Screen.view(again, R.id.mLv), "坚持打卡第三天")));
    }

    /** A teacher may read posts but neither comment on one nor take part in a video post. */
    @Test
    public void aTeacherMayNotCommentOrTakePart() {
        Screen.login("13800000002");
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 5200).put("id", "103").start();
        Activity post = Screen.follow();
        row((ListView) Screen.view(post, R.id.mLv), "推荐分级读物，从最简单的开始").findViewById(R.id.mLlCom).performClick();
        // The idle gives the refusal toast and any page change time to happen; the page staying a
        // PostDetailFragment shows that no comment page was opened.
        Screen.idle(1000);
        assertEquals("老师暂不能回复", Screen.toast());
        assertTrue(Screen.page(post) instanceof PostDetailFragment);

        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 5200).put("id", "102").start();
        Activity video = Screen.follow();
        Screen.tap(video, R.id.mLlEnter);
        assertEquals("老师暂不能提交作品", Screen.toast());
        assertTrue(Screen.page(video) instanceof PostDetailFragment);
    }

    /**
     * A parent comments on a post with a line of text, a recording and a picture from the gallery;
     * the comment shows under the post and the server holds all three.
     */
    @Test
    public void aCommentWithVoiceAndPictureIsPosted() throws Exception {
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        // Both grants let the app's permission checks pass for the recorder and the gallery, so no
        // permission request interrupts the steps below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.STORAGE_PERMISSIONS);
        Screen.speak(3);
        Screen.forgetFileProviderRoots();
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 5200).put("id", "101").start();
        Activity post = Screen.follow();
        ListView list = (ListView) Screen.view(post, R.id.mLv);
        // Waits until the post's comments have loaded before the comment box is used.
        row(list, "坚持打卡第三天");

        Screen.tap(post, R.id.mEditCover);
        Screen.type(post, R.id.mEtText, "我们也在坚持！");
        Screen.tap(post, R.id.mIvShowRec);
        Screen.tap(post, R.id.mRlSendBg);
        // The 2500 ms of real time between the two taps on the send button gives a recording of
        // over two seconds, which is checked below as revTimeLength >= 2.
        Thread.sleep(2500);
        Screen.tap(post, R.id.mRlSendBg);
        Screen.await(() -> Screen.text(post, R.id.mTvTimeEnd).endsWith("\""));

        Screen.tap(post, R.id.mIvShowPic);
        Screen.tap(post, R.id.mTvPic);
        ShadowActivity shadow = shadowOf(post);
        // The gallery pick was started for a result; the test answers it with the file written
        // below.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/drawing.png");
        picture.getParentFile().mkdirs();
        // The 120 x 140 size comes back from the server as imageWidth and imageHeight, because the
        // crop step below copies this file unchanged.
        Bitmap bitmap = Bitmap.createBitmap(120, 140, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Screen.idle(100);
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        // Writes the picture to the EXTRA_OUTPUT Uri the crop intent asked for, playing the crop
        // activity's part before its OK result is delivered.
        Files.copy(picture.toPath(), new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath());
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        Screen.idle(100);

        Screen.tap(post, R.id.mBtnCom);
        row(list, "我们也在坚持！");
        // The assertions take the first entry of the server's comment list for post 101 as this
        // comment.
        JSONObject mine = JSON.parseObject(Screen.post(mobile, "/client/Forum/getPostCommentList", "postId", "101"))
                .getJSONObject("data").getJSONArray("commentList").getJSONObject(0);
        assertEquals("我们也在坚持！", mine.getString("revContent"));
        assertTrue(mine.getIntValue("revTimeLength") >= 2 && mine.getString("revVoice") != null);
        assertEquals(120, mine.getIntValue("imageWidth"));
        assertEquals(140, mine.getIntValue("imageHeight"));
    }

    /** The comment row of the post's list that shows this text, once it shows. */
    static View row(ListView list, String text) {
        // scrollTo is called again after the wait because the view found during polling may have
        // been recycled since.
        Screen.await(() -> Screen.scrollTo(list, text) != null);
        View v = Screen.scrollTo(list, text);
        // Climbs from the text view to the row root, so callers can reach sibling views such as
        // mLlPraise or mLlCom.
        while (v.getId() != R.id.mRlReplyRoot) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static String praise(View row) {
        View count = row.findViewById(R.id.mTvPraiseNum);
        // A hidden count reads as "", so a comment with no likes gives "" and one with a single
        // like gives "1".
        return count.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) count).getText()) : "";
    }
}
