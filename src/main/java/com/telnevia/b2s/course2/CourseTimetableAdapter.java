/*
 * Binds course rows for a list, with an int mode fixed in the constructor deciding which of the
 * tag label, title bar and lock layer each row shows and what the tag says. getView reuses a
 * TimetableHolder kept on the recycled row and calls bind, which reads the inherited items list by
 * position. onClick acts on the course that bind saved in the holder. setHint and setTip store
 * text that onClick and bind read later, so they take effect on rows bound or tapped after the
 * call. In modes 0, 4, 5 and 9 a tap only posts a prompt to the host; other modes open a course
 * page chosen from the course type.
 */
package com.telnevia.b2s.course2;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.activity.SecondHorizontalAct;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.course.CourseLauncher;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.PermissionChecker;
import com.telnevia.b2s.view.CustomTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.gardenor.afast.view.RecycleImageView;

import app.adapter.AdapterGroup;
import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.ViewHelper;

import java.util.ArrayList;

/**
 * 课程列表适配器, 按 mode 切换标签、锁定层和时间的展示
 */
public class CourseTimetableAdapter extends AdapterGroup<CourseBeans.CourseBean> implements ListConstants, ViewHelper {
    /**
     * Cover image options are built once in the constructor from the default course background,
     * with 8dp passed for all four sides, and every row shares them.
     */
    private DisplayImageOptions coverOptions = null;

    private PageHost host;
    private int tipType;
    private String tipText;
    private String hint;
    private String subTitle;
    private int mode;

    /**
     * host is used for logging, for posting the tap prompt and as the context for launched pages;
     * mode stays fixed for the life of the adapter.
     */
    public CourseTimetableAdapter(PageHost host, int mode) {
        this.host = host;
        this.mode = mode;

        int size = DensityUtil.dpToPx(8);
        coverOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.cour_bg_def, size, size, size, size);

        items = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimetableHolder holder;
        // A new row is inflated only when there is nothing to recycle. The holder is kept in the
        // row's tag so later calls skip the findViewById lookups, and bind runs on every call so a
        // recycled row shows the new position's data.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_timetable_other, null);
            holder = new TimetableHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TimetableHolder) convertView.getTag();
        }
        holder.bind(position);

        return convertView;
    }

    public CourseTimetableAdapter setHint(String hint) {
        this.hint = hint;
        return this;
    }

    /**
     * A tipType of 0 lets modes 4 and 5 show tipText on the first row; any other value hides the
     * tag in those modes.
     */
    public CourseTimetableAdapter setTip(int tipType, String tipText) {
        this.tipType = tipType;
        this.tipText = tipText;
        return this;
    }

    public CourseTimetableAdapter setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        return this;
    }

    private class TimetableHolder implements View.OnClickListener{
        public CustomTextView tagView;
        public RecycleImageView coverImage;
        public TextView publicTagText;
        public TextView contentText;
        private LinearLayout titleLayout;
        public CustomTextView timeView;
        private PermissionChecker helper;
        private RelativeLayout lockLayout;
        private CourseBeans.CourseBean course;
        public View rootView;

        /**
         * Only the root view listens for clicks, so a tap anywhere inside it goes through onClick.
         */
        public TimetableHolder(View view) {
            lockLayout = (RelativeLayout) view.findViewById(R.id.mRlLock);
            tagView = (CustomTextView) view.findViewById(R.id.mTvCourseTag);
            coverImage = (RecycleImageView) view.findViewById(R.id.mIvCourseBg);
            publicTagText = (TextView) view.findViewById(R.id.public_tv_cour_tag);
            contentText = (TextView) view.findViewById(R.id.mTvCourseContent);
            titleLayout = (LinearLayout) view.findViewById(R.id.mLlTitle);
            timeView = (CustomTextView) view.findViewById(R.id.mTvTime);
            rootView = view.findViewById(R.id.root);

            rootView.setOnClickListener(this);
        }

        public void bind(int position) {
            // course is saved in the holder so onClick acts on the course last bound to this row;
            // a null entry returns early and leaves the row's views as the previous binding set
            // them.
            course = items.get(position);
            if (course == null) {
                return;
            }
            String newUrl = ImageLoaderUtil.buildResizedUrl(course.picUrl, 123, 95);
            coverImage.init(newUrl, coverOptions);

            // The times are multiplied by 1000 as a long, so a value of 90 becomes 90000, and the
            // product is computed in long arithmetic before formatting.
            long startTime = course.startTime * 1000l;
            long endTime = course.endTime * 1000l;

            // tag 日期文本
            String newDataStr = AppUtils.formatDayLabel(startTime);

            String st = AppUtils.formatTime(startTime);
            String et = AppUtils.formatTime(endTime);

            // Each mode branch sets only the views it names. A view a branch leaves untouched
            // keeps the visibility and text from the row's previous binding, and a mode not listed
            // here changes none of them.
            if (mode == 0) {
                // 只有第一条显示标签
                if (position == 0) {
                    tagView.setVisibility(View.VISIBLE);
                } else {
                    tagView.setVisibility(View.GONE);
                }
                titleLayout.setVisibility(View.GONE);
                lockLayout.setVisibility(View.GONE);

            } else if (mode == 4 || mode == 5) {
                // In modes 4 and 5 the tag text is cleared whenever the tag is hidden, so a
                // recycled first row's tip does not carry over to another position.
                if (tipType == 0) {
                    if (position == 0) {
                        tagView.setVisibility(View.VISIBLE);
                        tagView.setText(tipText);
                    } else {
                        tagView.setVisibility(View.GONE);
                        tagView.setText("");
                    }
                } else {
                    tagView.setVisibility(View.GONE);
                    tagView.setText("");
                }
                titleLayout.setVisibility(View.GONE);
                lockLayout.setVisibility(View.VISIBLE);
            } else if (mode == 6) {
                tagView.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                lockLayout.setVisibility(View.VISIBLE);
            } else if (mode == 1) {
                // The tag is hidden when the course's preTagTime equals this row's day label, so a
                // row whose preTagTime matches its own day text shows no header; a null preTagTime
                // always shows it.
                if (course.preTagTime != null && course.preTagTime.equals(newDataStr)) {
                    //判断是否显示tag 标签 课程时间
                    tagView.setVisibility(View.GONE);
                } else {
                    tagView.setVisibility(View.VISIBLE);
                }
                host.log("mCourseBean.preTagTime=" + course.preTagTime + ", newDataStr=" + newDataStr);
                titleLayout.setVisibility(View.VISIBLE);
                lockLayout.setVisibility(View.GONE);
                tagView.setText(newDataStr);

                // Status 3 and 4 replace the time range with fixed text; any other status shows
                // the two formatted times as "st - et".
                if (course.courseStatus == 3) {
                    timeView.setText("正在上课");
                } else if (course.courseStatus == 4) {
                    timeView.setText("老师排课中");
                } else {
                    timeView.setText(st + " - " + et);
                }
            } else if (mode == 9) {
                //课程预告
                titleLayout.setVisibility(View.GONE);
                tagView.setVisibility(View.VISIBLE);
                tagView.setText("课程预告");
            }

            // The row width is the screen width minus 20dp on each side; for example, 1080px minus
            // 2 x 60px at a density of 3 gives 960px. The height depends on whether a branch above
            // left the title bar visible: 159dp with it, 125dp without.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
            params.width = DensityUtil.screenWidth - DensityUtil.dpToPx(20) * 2;
            if (titleLayout.getVisibility() == View.VISIBLE) {
                params.height = DensityUtil.dpToPx(159);
            } else {
                params.height = DensityUtil.dpToPx(125);
            }

            contentText.setText(course.title);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // For modes 0, 4, 5 and 9 the prompt is the hint from setHint, or a default
                // message when hint is empty, and the method returns before the course is even
                // checked.
                case R.id.root:
                    // 这几种模式下课程被锁定, 只提示
                    if (mode == 0 ||
                            mode == 4
                            || mode == 5
                            || mode == 9) {
                        if (host != null) {
                            host.sendMessage(14811, 0,
                                    TextUtils.isEmpty(hint) ? "请联系你的中教老师解锁课程吧" : hint, 0);
                        }
                        return;
                    }

                    if (course == null) {
                        return;
                    }

                    // Live-style courses are passed as the whole course serialized to JSON; types
                    // 20, 23 and 26 open the horizontal activity and all other live types open
                    // SecondAct.
                    if (CourseLauncher.isLiveClassStyle(course.courseType)) {        // 直播样式上课
                        if (host == null) {
                            return;
                        }

                        if (course.courseType != 20
                                && course.courseType != 23
                                && course.courseType != 26){

                            new PageHost.IntentBuilder(host.getContext(), SecondAct.class, 15700)
                                    .put("data", JsonWrapper.toJsonString(course))
                                    .start();
                        }else{
                            // 横屏页面
                            new PageHost.IntentBuilder(host.getContext(), SecondHorizontalAct.class,
                                    18500)
                                    .put("data", JsonWrapper.toJsonString(course))
                                    .start();
                        }
                    }
                    else {
                        // Other courses open a page built from individual fields instead of JSON,
                        // with startTime passed as a string in its stored unit, not the
                        // millisecond value used in bind.
                        new PageHost.IntentBuilder(host.getContext(), SecondAct.class, 3600)
                                .put("courId", course.courseId)
                                .put("courType", course.courseType)
                                .put("textBookId", course.textbookId)
                                .put("startTime", course.startTime+"")
                                .start();
                    }
                    break;
            }
        }
    }

}
