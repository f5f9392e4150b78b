/*
 * Feeds the class member list to an adapter and draws each row. refreshMembers builds an order:
 * students whose ids appear in classInfo.mSays come first, in mSays order, and every other student
 * from mStudentsNew follows; the result goes to addItems. getView inflates or reuses a row and
 * lets ClassMemberHolder bind it. Both the ordering and the row binding read mSays while holding
 * the lock on classInfo.mStudents. Each row then shows one of three states (blinking circles,
 * raised hand, or neither), picked by where the student's id sits in mSays compared with mSayCnt.
 */
package com.telnevia.b2s.course;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.Room;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import app.adapter.AdapterGroup;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.BaseAct;
import app.frame.PageHost;

/**
 * 成员列表适配器
 */
public class ClassMemberAdapter2 extends AdapterGroup<Room.RoomStudent> {

	/**
	 * Cleared at the start of each refreshMembers call and refilled, so it holds the order built
	 * by the latest call.
	 */
	private ArrayList<Room.RoomStudent> sortedStudents = new ArrayList<>();

	/**
	 * Ten avatar drawables; bindMember picks one by userId modulo 10, so the array must keep
	 * exactly ten entries for that index to stay in range.
	 */
	private int[] classIconIds = {
			R.drawable.ic_class_icon0,
			R.drawable.ic_class_icon1,
			R.drawable.ic_class_icon2,
			R.drawable.ic_class_icon3,
			R.drawable.ic_class_icon4,
			R.drawable.ic_class_icon5,
			R.drawable.ic_class_icon6,
			R.drawable.ic_class_icon7,
			R.drawable.ic_class_icon8,
			R.drawable.ic_class_icon9,
	};
    private ClassInfo classInfo;
	private PageHost fragment;
    private DisplayImageOptions photoOptions;

    /**
     * items is created here because bindMember reads it by position; photoOptions is built once
     * and shared by every row.
     */
    public ClassMemberAdapter2(ClassInfo classInfo, PageHost host) {
		items = new ArrayList<>();
		this.classInfo = classInfo;
        this.fragment = host;
        photoOptions = ImageLoaderUtil.displayOptions(R.drawable.account_boy_photo, 300);
	}

    /**
     * 刷新成员列表
     */
	public void refreshMembers(ArrayList<Long> students) {
        // Without class info there is nothing to order, and the adapter keeps its current items.
        if (classInfo == null) {
            return;
        }

        sortedStudents.clear();
        ArrayList<Room.RoomStudent> mStudentsNew = classInfo.mStudentsNew;
        HashMap<Long, Room.RoomStudent> mId2StuNew = classInfo.mId2StuNew;
        // Locking mStudents, the same monitor bindMember takes, keeps both readers of mSays on one
        // lock while the order is built.
        synchronized (classInfo.mStudents) {
            // 先按举手排序，举手的在第一排
            for(Long say : classInfo.mSays) {
                // An id in mSays with no entry in mId2StuNew is skipped, so it adds no row.
                Room.RoomStudent roomStudent = mId2StuNew.get(say);
                if (roomStudent != null) {
                    sortedStudents.add(roomStudent);
                }
            }

            // 剩余的补上
            for (Room.RoomStudent roomStudent : mStudentsNew) {
                // indexOf scans mSays for each student. With mSays [7, 3] and students 3, 5, 7,
                // the final order is 7, 3, 5.
                int idx = classInfo.mSays.indexOf(roomStudent.userId);
                if (idx == -1) {
                    sortedStudents.add(roomStudent);
                }
            }
        }
        // The list handed over is this adapter's reused sortedStudents field.
        addItems(students, sortedStudents, null);
  	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ClassMemberHolder holder;
		// A new row gets its holder stored as the view's tag in bindViews, and a recycled row gets
		// that holder back from the tag, so bindViews must keep calling setTag.
		if(convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_class_member_old, null);
			holder = new ClassMemberHolder();
			holder.bindViews(convertView);
        }else {
			holder = (ClassMemberHolder) convertView.getTag();
		}
		holder.bindMember(position);
		return convertView;
	}

    /**
     * Holds one row's views, binds a student to them, and acts as the row's click listener.
     */
    public class ClassMemberHolder implements View.OnClickListener {


        private View handingIcon;
        private RecycleImageView photo;
        private TextView nameView;
        private View circle1;
        private View circle2;
        private View itemView;

        public void bindViews(View convertView) {

            itemView = convertView;

            itemView.setOnClickListener(this);
            // getView reads this tag back when a row is recycled.
            convertView.setTag(this);
            handingIcon = convertView.findViewById(R.id.mIvOtherHanding);
            photo = (RecycleImageView) convertView.findViewById(R.id.mIvPhoto);
            nameView = (TextView) convertView.findViewById(R.id.mTvName);
            circle1 = convertView.findViewById(R.id.mVCircle1);
            circle2 = convertView.findViewById(R.id.mVCircle2);

        }

        public void bindMember(int position) {

            // position indexes items, the list filled by the base adapter.
            Room.RoomStudent student = items.get(position);

            synchronized (classInfo.mStudents) {
                // The position in mSays picks the row state. An absent id hides circles and hand,
                // an index below mSayCnt shows blinking circles, and an index at or past mSayCnt
                // shows the raised hand. With mSayCnt 1 and mSays [7, 3], student 7 blinks and
                // student 3 shows the hand.
                int idx = classInfo.mSays.indexOf(student.userId);
                if (idx < 0) {
                    // Animations are cleared, not just hidden, because a recycled row may still
                    // carry a blink from an earlier student.
                    circle1.clearAnimation();
                    circle2.clearAnimation();
                    circle1.setVisibility(View.GONE);
                    circle2.setVisibility(View.GONE);
                    handingIcon.setVisibility(View.GONE);
                } else if (idx < classInfo.mSayCnt) {

                    circle1.setVisibility(View.VISIBLE);
                    circle2.setVisibility(View.VISIBLE);
                    handingIcon.setVisibility(View.GONE);
                    // A fresh pair of animations starts on every bind and replaces any running on
                    // these views.
                    startBlinkAnimation();
                } else {
                    // 举手状态
                    handingIcon.setVisibility(View.VISIBLE);
                    circle1.clearAnimation();
                    circle2.clearAnimation();
                    circle1.setVisibility(View.GONE);
                    circle2.setVisibility(View.GONE);
                }
            }

			try{
                // The cast applies before %, so only the low 32 bits of userId count. For example,
                // 1234 gives index 4. A negative remainder is shifted up by 10 into the array's
                // range.
                int idx = ((int)student.userId % 10 + 10) % 10;
                photo.init(classIconIds[idx], photoOptions);
			}catch(Exception e){
				e.printStackTrace();
			}

            // The current user's own row shows a fixed label instead of their nickname.
            if(classInfo != null && classInfo.mUserId == student.userId) { //如果是我自己
                nameView.setText("我");
            }else{
			    nameView.setText(student.nickname);
            }
            
            // Rows alternate by position: even positions are white, odd ones light blue.
            itemView.setBackgroundColor((position % 2 == 0) ? 0xFFFFFFFF : 0xFFECF8FE);
        }

        /**
         * The two circles fade in opposite directions, 400 ms each way, reversing without end. One
         * brightens as the other dims until clearAnimation stops them.
         */
        private void startBlinkAnimation() {
            AlphaAnimation alpha1 = new AlphaAnimation(1.0f, 0.0f);
            alpha1.setDuration(400);
            alpha1.setRepeatCount(AlphaAnimation.INFINITE);
            alpha1.setRepeatMode(AlphaAnimation.REVERSE);
            AlphaAnimation alpha2 = new AlphaAnimation(0.0f, 1.0f);
            alpha2.setDuration(400);
            alpha2.setRepeatCount(AlphaAnimation.INFINITE);
            alpha2.setRepeatMode(AlphaAnimation.REVERSE);
            circle1.startAnimation(alpha1);
            circle2.startAnimation(alpha2);
        }

        @Override
        public void onClick(View v) {
            // The click is dropped when the host has no activity; otherwise action 10108 goes to
            // the activity with zero and null arguments.
            BaseAct activity = (BaseAct)fragment.getActivity();
            if (activity != null) {
                activity.commitAction(10108, 0, null, 0);
            }
        }

    }

}
