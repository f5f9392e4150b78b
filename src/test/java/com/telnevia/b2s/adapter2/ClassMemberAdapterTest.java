/*
 * Checks the open class member list adapter. refresh takes a ClassInfo whose mStudents and mId2Stu
 * hold the members, and whose mSays with mSayCnt split the speakers from the queue; getView then
 * builds each row and its marks. signIn stores user 5 before each test so the adapter can find the
 * user's own row, and forgetUser logs out after it. The first test checks its rows in order
 * against parallel arrays of expected values.
 */
package com.telnevia.b2s.adapter2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.util.SharedPrefs;
import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.Room;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

/**
 * The open class member list: the speaker, then the queue to speak, then the user, then the other
 * students in the class; hidden students and those not in class are left out.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassMemberAdapterTest {

    @After
    public void forgetUser() {
        // Ends the session that signIn stored, so no saved user is left for the next test.
        PrefKeys.UserSession.logout();
    }

    /** The user, 5, as login stores him. */
    @Before
    public void signIn() {
        Context app = RuntimeEnvironment.getApplication();
        // Both tests build rows through getView with the image loader initialised here, and
        // SharedPrefs gets the app context before saveUser stores the user.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        SharedPrefs.setAppContext(app);
        UserBean me = new UserBean();
        me.uid = "5";
        me.realName = "王小明";
        PrefKeys.UserSession.saveUser(me);
    }

    @Test
    public void speakersFirstThenTheUserThenOthersEachWithTheirMarks() {
        Context app = RuntimeEnvironment.getApplication();
        ClassInfo info = new ClassInfo();
        // mUserId 5 matches the uid that signIn saved, which makes Me the user's row.
        info.mUserId = 5;
        member(info, 3, "Amy", 0x4, false);
        // Hid is hidden, and Out has state 0 without being in mSays. These are the two of the six
        // members that refresh leaves out, which gives the count of 4.
        member(info, 4, "Hid", 0x4, true);
        member(info, 5, "Me", 0x4, false);
        member(info, 6, "Out", 0, false);
        member(info, 2, "Bob", 0, false);
        member(info, 1, "Tom", 0x4, false);
        // With mSayCnt 1, the first entry of mSays (Tom) is the speaker and the rest (Bob) wait in
        // the queue. Bob is listed although his state is 0.
        info.mSays.add(1L);
        info.mSays.add(2L);
        info.mSayCnt = 1;

        ClassMemberAdapter adapter = new ClassMemberAdapter(new PageHost());
        adapter.refresh(info);
        assertEquals(4, adapter.getCount());

        ViewGroup parent = new FrameLayout(app);
        // The expected order is speaker Tom, queued Bob, then the user, then Amy; each array index
        // is a row position.
        String[] names = {"Tom", "Bob", "Me", "Amy"};
        int[] handVisible = {View.GONE, View.VISIBLE, View.GONE, View.GONE};
        int[] ringVisible = {View.VISIBLE, View.GONE, View.GONE, View.GONE};
        // The VIP mark shows for exactly the rows whose member was given state 0x4 above.
        int[] vipVisible = {View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE};
        // Only the speaker's row is transparent; the user's row is red_fff5d5 and the other two
        // rows are blue_effdff.
        int[] rowColor = {0x00000000, app.getResources().getColor(R.color.blue_effdff),
                app.getResources().getColor(R.color.red_fff5d5), app.getResources().getColor(R.color.blue_effdff)};
        for (int i = 0; i < 4; i++) {
            View row = adapter.getView(i, null, parent);
            assertEquals(names[i], text(row, R.id.mTvName));
            assertEquals(handVisible[i], row.findViewById(R.id.mHand).getVisibility());
            assertEquals(ringVisible[i], row.findViewById(R.id.mVCircle2).getVisibility());
            assertEquals(vipVisible[i], row.findViewById(R.id.mRlVIP).getVisibility());
            assertEquals(rowColor[i], ((ColorDrawable) row.findViewById(R.id.mRlBk).getBackground()).getColor());
            // only the user's own row shows the Chinese name
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, row.findViewById(R.id.mTvCn).getVisibility());
        }
        // The Chinese name comes from the realName stored at sign-in, not from the member's nick.
        assertEquals("王小明", text(adapter.getView(2, null, parent), R.id.mTvCn));
    }

    /** The speaker has just left the class: the student queued after him still shows as queued. */
    @Test
    public void aSpeakerWhoLeftLeavesTheQueueAsItWas() {
        Context app = RuntimeEnvironment.getApplication();
        ClassInfo info = new ClassInfo();
        info.mUserId = 5;
        member(info, 5, "Me", 0x4, false);
        member(info, 2, "Bob", 0x4, false);
        // Tom (1) spoke and has left; Bob waits to speak
        info.mSays.add(1L);
        info.mSays.add(2L);
        info.mSayCnt = 1;

        ClassMemberAdapter adapter = new ClassMemberAdapter(new PageHost());
        adapter.refresh(info);
        ViewGroup parent = new FrameLayout(app);
        // Tom is first in mSays with mSayCnt 1 but is absent from mStudents, so the list has no
        // speaker. Bob, second in mSays, must still show the raised hand and no ring, and he comes
        // before the user because the queue is listed ahead of the user's row.
        View bob = adapter.getView(0, null, parent);
        assertEquals("Bob", text(bob, R.id.mTvName));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.mHand).getVisibility());
        assertEquals(View.GONE, bob.findViewById(R.id.mVCircle2).getVisibility());
        View mine = adapter.getView(1, null, parent);
        assertEquals("Me", text(mine, R.id.mTvName));
        assertEquals(View.GONE, mine.findViewById(R.id.mHand).getVisibility());
    }

    /**
     * Adds the member to both mStudents and mId2Stu, so the list and the lookup by uid agree;
     * state is narrowed to the byte that RoomMember holds.
     */
    private static void member(ClassInfo info, long uid, String nick, int state, boolean hidden) {
        Room.RoomMember m = new Room.RoomMember();
        m.uid = uid;
        m.nick = nick;
        m.state = (byte) state;
        m.isHidden = hidden;
        info.mStudents.add(m);
        info.mId2Stu.put(uid, m);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
