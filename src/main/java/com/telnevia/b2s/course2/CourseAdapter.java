/*
 * Lists class sessions as cards, each showing a type badge, a title, its content and time, a
 * finished mark and an action button whose look and meaning depend on the session's button type.
 * getView recycles rows through a CourseHolder. bindItem stores the session on the action button
 * as its tag, and onClick reads it back from there. Button type 2 enters the classroom through
 * CourseLauncher, type 9 plays a recording in VideoActivity, and with AppConfig.DEBUG on, any
 * button type enters the classroom.
 */
package com.telnevia.b2s.course2;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.AdapterGroup;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.VideoActivity;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.config.AppConfig;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.course.CourseLauncher;

import java.util.ArrayList;

public class CourseAdapter extends AdapterGroup<CourseBeans.CourseBean> implements ListConstants,
        ViewHelper
{

    /**
     * bindItem selects only index 0 or 2 from this array: 2 for flagType 6 and 0 for every other
     * flag type.
     */
    public static final int[] flagBackgrounds = {R.drawable.bg_rectangle_green_21cd2e_5dp, R.drawable.bg_rectangle_green_21cd2e_5dp,
            R.drawable.bg_rectangle_yellow_fc9628_5dp};

    private PageHost fragment;

    public CourseAdapter(PageHost originFragment) {
        items = new ArrayList<CourseBeans.CourseBean>();
        fragment = originFragment;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        CourseHolder holder;
        if (null == convertView) {
            convertView = View.inflate(viewGroup.getContext(), R.layout.item_1v4_cour, null);
            holder = new CourseHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CourseHolder) convertView.getTag();
        }
        holder.bindItem(i);
        return convertView;
    }

    private class CourseHolder implements View.OnClickListener {
        public TextView typeText;
        public TextView titleText;
        public TextView contentText;
        public TextView timeText;
        public TextView actionButton;
        public ImageView finishIcon;
        public TextView enterTipText;

        public CourseHolder(View convertView) {
            typeText = (TextView) convertView.findViewById(R.id.tv_type);
            titleText = (TextView) convertView.findViewById(R.id.tv_title);
            contentText = (TextView) convertView.findViewById(R.id.tv_content);
            timeText = (TextView) convertView.findViewById(R.id.tv_time);
            finishIcon = (ImageView) convertView.findViewById(R.id.iv_1v4_finish);
            actionButton = (TextView) convertView.findViewById(R.id.tv_playback);
            enterTipText = (TextView) convertView.findViewById(R.id.mTvEnterTips);
            // The listener is attached once per row here, and bindItem attaches it again on each
            // bind.
            actionButton.setOnClickListener(this);
        }

        public void bindItem(int position) {
            final CourseBeans.CourseBean courseBean = items.get(position);
            if (null == courseBean) {
                return;
            }

            // The session object rides on the button's tag, so a click works without knowing the
            // row position.
            actionButton.setTag(courseBean);

            // flagType 6 picks the yellow badge background and anything else picks green;
            // courseBean.flag is read without a null check, so each session needs a flag.
            int flagIndex = courseBean.flag.flagType==6?2:0;
            typeText.setBackgroundResource(flagBackgrounds[flagIndex]);
            typeText.setText(courseBean.flag.flagName);
            titleText.setText(courseBean.title);
            contentText.setText("课程内容：" + courseBean.content);
            timeText.setText(courseBean.time);
            finishIcon.setVisibility(courseBean.isFinish == 1 ? View.VISIBLE : View.GONE);
            actionButton.setVisibility(TextUtils.isEmpty(courseBean.video) ? View.GONE : View.VISIBLE);



            // With no button description, both the action button and the enter tip are hidden and
            // binding stops early.
            CourseBeans.ButtonBean buttonBean = courseBean.button;
            if (buttonBean==null){
                actionButton.setVisibility(View.GONE);
                enterTipText.setVisibility(View.GONE);
                return;
            }

            // Type 2 uses a yellow button and shows the enter-room info beside it.
            if (buttonBean.buttonType == 2){
                actionButton.setBackgroundResource(R.drawable.bg_rectangle_yellow);
                enterTipText.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                enterTipText.setText(courseBean.enterRoomInfo);
                actionButton.setText(buttonBean.buttonName);
            }else if (buttonBean.buttonType == 9){
                actionButton.setBackgroundResource(R.drawable.btn_rectangle_green);
                enterTipText.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(buttonBean.buttonName);
            }else if (buttonBean.buttonType == 10){
                actionButton.setBackgroundResource(R.drawable.btn_rectangle_gray_e0e0e0_3);
                enterTipText.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                enterTipText.setText(courseBean.enterRoomInfo);
                actionButton.setText(buttonBean.buttonName);
            }else{
                actionButton.setVisibility(View.GONE);
                enterTipText.setVisibility(View.GONE);
            }

            actionButton.setTag(courseBean);
            actionButton.setOnClickListener(this);
        }


        @Override
        public void onClick(View v){
            switch(v.getId()){
                case R.id.tv_playback :
                    final Object videoLink = v.getTag();
                    // The tag check also covers a null tag, such as a button never bound.
                    if(!(videoLink instanceof CourseBeans.CourseBean))
                        return;

                    CourseBeans.CourseBean bean = (CourseBeans.CourseBean) videoLink;
                    if (bean.button==null)return;
                    // The DEBUG check comes second in the OR, so in debug builds every button
                    // type, including 9 and 10, enters the classroom instead of playing a
                    // recording.
                    if (bean.button.buttonType == 2||AppConfig.DEBUG){
                        Logger2.onEvent("1对4精品班", "进入教室上课");
                        CourseLauncher.enterCourse(fragment, bean);

                    }else if (bean.button.buttonType == 9){
                        Logger2.onEvent("1对4精品班", "课程回放");
                        // Playback receives the session's video URL, and its content text is used
                        // as the title.
                        Intent intent = new Intent(v.getContext(), VideoActivity.class);
                        intent.putExtra("videoUrl",bean.video);
                        intent.putExtra("videoTitle",bean.content);
                        v.getContext().startActivity(intent);
                    }

                    break;
            }
        }
    }

}
