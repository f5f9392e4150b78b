/*
 * Adapter that renders one row per room student, showing speaking state, avatar, name and level.
 * Each row view keeps its holder as the view tag, so recycled rows reuse their looked-up views. On
 * every bind, the student's position in the shared classInfo.mSays list, compared with
 * classInfo.mSayCnt, decides which indicator appears: pulsing circles, a hand icon, or neither.
 * The list is read under that list's own lock. Tapping any row asks the hosting activity to run
 * action 10108.
 */
package com.telnevia.b2s.course;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.Room;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.frame.BaseAct;
import app.frame.PageHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ClassMemberAdapter extends AdapterGroup<Room.RoomStudent> {

    private ClassInfo classInfo;
    private DisplayImageOptions photoOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_none, 300);
    private PageHost fragment;

    public ClassMemberAdapter(ClassInfo classInfo, PageHost fragment) {
        // Starts empty; the rows shown are whatever the caller later puts into items.
        items = new ArrayList<>();
        this.classInfo = classInfo;
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClassMemberViewHolder holder = null;
        // New rows inflate the layout, and bindViews stores the holder as the tag. Recycled rows
        // read that tag back, so bindViews must always set it before a view can be reused.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_class_member, null);
            holder = new ClassMemberViewHolder();
            holder.bindViews(convertView);
        } else {
            holder = (ClassMemberViewHolder) convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }

    public class ClassMemberViewHolder implements View.OnClickListener {

        private View itemView;
        /**
         * The student from the latest bind; it changes each time the row is reused for another
         * position.
         */
        public Room.RoomStudent member;

        private View handingView;

        private RecycleImageView photoView;
        private TextView nameView;
        private TextView starCountView;

        private View circle1View;
        private View circle2View;
        private ImageView starView;

        public void bindViews(View convertView) {
            itemView = convertView;
            itemView.setOnClickListener(this);
            convertView.setTag(this);

            handingView = convertView.findViewById(R.id.mIvOtherHanding);
            photoView = (RecycleImageView) convertView.findViewById(R.id.mIvPhoto);
            nameView = (TextView) convertView.findViewById(R.id.mTvName);
            starCountView = (TextView) convertView.findViewById(R.id.mTvStar);
            circle1View = convertView.findViewById(R.id.mVCircle1);
            circle2View = convertView.findViewById(R.id.mVCircle2);
            starView = (ImageView) convertView.findViewById(R.id.mIvStar);
        }

        public void bind(int position) {
            member = items.get(position);

            // Locking mSays keeps indexOf and the mSayCnt comparison on one consistent state, as
            // long as code that changes the list locks the same object.
            synchronized (classInfo.mSays) {
                int index = classInfo.mSays.indexOf(member.userId);
                // Example: with mSays [A, B, C] and mSayCnt 2, A and B get the pulsing circles, C
                // gets the hand icon, and a student not in the list gets neither.
                if (index < 0) {
                    // A recycled row may still carry the endless circle animation from an earlier
                    // speaking student, so it is cleared before the circles are hidden.
                    circle1View.clearAnimation();
                    circle2View.clearAnimation();
                    circle1View.setVisibility(View.GONE);
                    circle2View.setVisibility(View.GONE);
                    handingView.setVisibility(View.GONE);
                } else if (index < classInfo.mSayCnt) {
                    circle1View.setVisibility(View.VISIBLE);
                    circle2View.setVisibility(View.VISIBLE);
                    handingView.setVisibility(View.GONE);
                    // Each bind starts fresh animations, which replace whatever was running on the
                    // circle views.
                    startCircleAnimation();
                } else {
                    handingView.setVisibility(View.VISIBLE);
                    circle1View.clearAnimation();
                    circle2View.clearAnimation();
                    circle1View.setVisibility(View.GONE);
                    circle2View.setVisibility(View.GONE);
                }
            }

            // A student whose member field is null gets an empty image path instead of the avatar,
            // and a gray star icon below.
            if (null == member.member) {
                photoView.init("", photoOptions);
            } else {
                photoView.init(member.avatar, photoOptions);
            }
            starView.setImageResource(null == member.member ? R.drawable.star_gray : R.drawable.icon_star_ohter_tree);
            // The current user, found by matching classInfo.mUserId, is labelled "我" instead of by
            // nickname.
            if (member.userId == classInfo.mUserId) {
                nameView.setText("我");
            } else {
                nameView.setText(member.nickname);
            }
            starCountView.setText(member.level + "");
            // Rows alternate background colors by position parity, e.g. position 3 gives 3 & 1 = 1
            // and the light blue color, while position 4 gives white.
            itemView.setBackgroundColor((position & 1) == 0 ? 0xFFFFFFFF : 0xFFECF8FE);
        }

        private void startCircleAnimation() {
            // Two 400 ms fades repeat forever in reverse mode, one from opaque to clear and the
            // other from clear to opaque, so the two circles blink out of phase.
            AlphaAnimation anim1 = new AlphaAnimation(1.0f, 0.0f);
            anim1.setDuration(400);
            anim1.setRepeatCount(Animation.INFINITE);
            anim1.setRepeatMode(Animation.REVERSE);
            AlphaAnimation anim2 = new AlphaAnimation(0.0f, 1.0f);
            anim2.setDuration(400);
            anim2.setRepeatCount(Animation.INFINITE);
            anim2.setRepeatMode(Animation.REVERSE);

            circle1View.startAnimation(anim1);
            circle2View.startAnimation(anim2);
        }

        @Override
        public void onClick(View v) {
            // getActivity can return null once the fragment is detached; the action is then
            // dropped.
            BaseAct act = (BaseAct) fragment.getActivity();
            if (act != null) {
                act.commitAction(10108, 0, null, 0);
            }
        }
    }
}
