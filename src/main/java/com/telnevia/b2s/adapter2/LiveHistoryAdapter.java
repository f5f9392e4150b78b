/*
 * Lists past lessons with a cover, a formatted start time, a title and an attendance badge, and
 * opens a page for the tapped lesson. setLessons stores the caller's list, and getView reuses a
 * holder from the view tag. Each holder keeps the lesson it last bound for its click handler.
 * Lessons that CourseLauncher.isLiveClassStyle accepts open a page that receives the lesson as
 * JSON; all others open a course page with the lesson's ids and start time.
 */
package com.telnevia.b2s.adapter2;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.activity.SecondHorizontalAct;
import com.telnevia.b2s.bean.livehistory.LiveHistoryBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.course.CourseLauncher;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.TimeFormatter;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;

import java.util.List;

import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;

//直播课历史课程列表
public class LiveHistoryAdapter extends BaseAdapter implements ListConstants {
    private List<LiveHistoryBean.LiveHistoryItemBean> lessons;
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
    private PageHost host;

    public LiveHistoryAdapter(PageHost host) {
        this.host = host;
        int corner = DensityUtil.dpToPx(5f);
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default, corner, corner, corner, corner);
    }

    /**
     * A null list is ignored and the previous lessons stay; otherwise the list itself is stored,
     * not copied.
     */
    public void setLessons(List<LiveHistoryBean.LiveHistoryItemBean> lessons) {
        if (lessons == null) {
            return;
        }
        this.lessons = lessons;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lessons == null ? 0 : lessons.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LiveHistoryViewHolder holder;
        View itemView;
        if (convertView == null) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lesson_history, parent, false);
            holder = new LiveHistoryViewHolder(itemView);
            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (LiveHistoryViewHolder) itemView.getTag();
        }
        holder.bind(position);

        return itemView;
    }

    private class LiveHistoryViewHolder implements View.OnClickListener {
        private RelativeLayout rootLayout;
        private RecycleImageView bgView;
        private CustomTextView titleView;
        private CustomTextView dateView;
        private CustomTextView lackView;
        private CustomTextView completeView;
        private LiveHistoryBean.LiveHistoryItemBean lesson;

        public LiveHistoryViewHolder(View itemView) {
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.mRoot);
            bgView = (RecycleImageView) itemView.findViewById(R.id.mIvBg);
            titleView = (CustomTextView) itemView.findViewById(R.id.mTvTitle);
            dateView = (CustomTextView) itemView.findViewById(R.id.mTvDate);
            lackView = (CustomTextView) itemView.findViewById(R.id.mTvLack);
            completeView = (CustomTextView) itemView.findViewById(R.id.mTvComplete);
            rootLayout.setOnClickListener(this);
        }

        public void bind(int position) {
            // The lesson is set before the null check, so a null entry leaves lesson null and taps
            // on that row are ignored.
            lesson = lessons.get(position);
            if (lesson == null) {
                return;
            }
            String bgUrl = ImageLoaderUtil.buildResizedUrl(lesson.bookCover, -1, 95);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(bgUrl, bgView, imageOptions);
            // Both badges are hidden first, so a recycled row whose appointStatus matches neither
            // branch below shows no badge at all.
            completeView.setVisibility(View.GONE);
            lackView.setVisibility(View.GONE);
            // startTime is parsed from a string and multiplied by 1000 before formatting, so "60"
            // becomes 60000. A null or non-numeric value throws from parseLong.
            try {
                // startTime is formatted with this pattern and then turned into display text. If
                // either step throws, the date view is cleared.
                String date = TimeFormatter.formatTime(Long.parseLong(lesson.startTime) * 1000L, "yyyy-MM-dd HH:mm:ss");
                date = AppUtils.formatDisplayDate(date);
                dateView.setText( date);
            } catch (Exception e) {
                e.printStackTrace();
                dateView.setText("");
            }
            titleView.setText(lesson.lessonName);
            // Statuses 3 and 4 show lackView with the lesson's description. Statuses 1 and 2 show
            // completeView and fall back to a fixed label when the description is empty, so the
            // two badges never show together.
            if (lesson.appointStatus == 3 || lesson.appointStatus == 4) {
                completeView.setVisibility(View.GONE);
                lackView.setVisibility(View.VISIBLE);
                lackView.setText(lesson.appointStatusDesc);
            } else if (lesson.appointStatus == 1 || lesson.appointStatus == 2) {
                completeView.setVisibility(View.VISIBLE);
                lackView.setVisibility(View.GONE);
                completeView.setText(TextUtils.isEmpty(lesson.appointStatusDesc) ? "完成" : lesson.appointStatusDesc);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mRoot:
                    // The click is logged before the null checks, so it counts even when no page
                    // opens.
                    Logger2.onEvent("直播课历史", "直播课历史Item点击");
                    if (lesson == null) {
                        break;
                    }
                    if (host == null) {
                        break;
                    }
                    int type = lesson.courseType;
                    if (CourseLauncher.isLiveClassStyle(type)) {
                        // Among live-class styles, types 20, 23 and 26 open SecondHorizontalAct
                        // with code 18500 and the rest open SecondAct with 15700. Each passes the
                        // lesson as JSON under "data", plus type 1, matching CourseListAdapter's
                        // routing.
                        if (type == 20 || type == 23 || type == 26){
                            new PageHost.IntentBuilder(host.getContext(), SecondHorizontalAct.class, 18500)
                                    .put("data", JsonWrapper.toJsonString(lesson)).put("type", 1).start();
                        }else{
                            new PageHost.IntentBuilder(host.getContext(), SecondAct.class, 15700)
                                    .put("data", JsonWrapper.toJsonString(lesson)).put("type", 1).start();
                        }
                    } else {
                        // Other types open SecondAct with code 3600 and pass the ids and course
                        // type one by one. startTime is sent as a string, and enterType as 1.
                        new PageHost.IntentBuilder(host.getContext(), SecondAct.class, 3600)
                                .put("courId", lesson.courseId)
                                .put("courType", lesson.courseType)
                                .put("textBookId", lesson.textbookId)
                                .put("startTime", "" + lesson.startTime)
                                .put("appointId", lesson.appointId)
                                .put("enterType", 1 )
                                .start();
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
