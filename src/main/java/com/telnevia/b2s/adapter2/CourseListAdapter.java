/*
 * Shows CourseBeans.CourseBean rows, each with a rounded cover image, a time, up to three tags and
 * a title, and opens a detail page when a row is tapped. setCourses keeps the list it is given,
 * and getView reuses a per-row holder stored in the view tag. Each holder remembers the course it
 * last bound, and its click handler acts on that course. The page it opens depends on the course
 * type.
 */
package com.telnevia.b2s.adapter2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.activity.SecondHorizontalAct;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.TagTextView;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;
import java.util.List;

import app.frame.JsonWrapper;
import app.frame.PageHost;

//直播课历史课程列表
public class CourseListAdapter extends BaseAdapter implements ListConstants {
    private List<CourseBeans.CourseBean> courses;
    /**
     * Shared by all rows and built once in the constructor from the default placeholder, with the
     * same 5dp value passed four times.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
    private PageHost host;

    public CourseListAdapter(PageHost host) {
        this.host = host;
        int corner = DensityUtil.dpToPx(5f);
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default, corner, corner, corner, corner);
    }

    /**
     * A null list is ignored and the previous one stays; otherwise the caller's list object itself
     * is stored, not copied.
     */
    public void setCourses(List<CourseBeans.CourseBean> courses) {
        if (courses == null) {
            return;
        }
        this.courses = courses;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return courses == null ? 0 : courses.size();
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
        CourseViewHolder holder;
        View itemView;
        if (convertView == null) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_livehistory_item, parent, false);
            holder = new CourseViewHolder(itemView);
            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (CourseViewHolder) itemView.getTag();
        }
        holder.bind(position);

        return itemView;
    }

    private class CourseViewHolder implements View.OnClickListener {
        private RelativeLayout rootLayout;
        private RecycleImageView bgView;
        private CustomTextView titleView;
        private CustomTextView dateView;
        private TagTextView tagView;
        private CourseBeans.CourseBean course;

        public CourseViewHolder(View itemView) {
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.mRoot);
            bgView = (RecycleImageView) itemView.findViewById(R.id.mIvBg);
            tagView = (TagTextView) itemView.findViewById(R.id.mTvTag);
            titleView = (CustomTextView) itemView.findViewById(R.id.mTvTitle);
            dateView = (CustomTextView) itemView.findViewById(R.id.mTvDate);
            // Each holder gets one listener, set here once. The listener reads the course field at
            // click time, so a recycled row opens the course it currently shows.
            rootLayout.setOnClickListener(this);
        }

        public void bind(int position) {
            // The course is stored before the null check, so a null entry leaves course null and
            // clicks on that row do nothing.
            course = courses.get(position);
            if (course == null) {
                return;
            }
            // The cover URL is resized through ImageLoaderUtil, with -1 and 95 as the size
            // arguments, before it is loaded with the shared options.
            String bgUrl = ImageLoaderUtil.buildResizedUrl(course.picUrl, -1, 95);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(bgUrl, bgView, imageOptions);
            dateView.setText(course.courseTime);
            // Tags show only when the list is non-empty. With more than three, the first three are
            // copied into maxTag: five tags show tags 0 to 2, while two tags pass the original
            // list unchanged.
            if (course.tags != null && course.tags.size() > 0) {
                tagView.setMaxTagLen(15);
                int l = course.tags.size();
                List<String> maxTag = new ArrayList<String>();
                if (l > 3) {
                    for (int i = 0; i < 3; i++) {
                        maxTag.add(course.tags.get(i));
                    }
                }
                tagView.setVisibility(View.VISIBLE);
                tagView.setTagsText("", (l <= 3 ? course.tags : maxTag));
            } else {
                tagView.setVisibility(View.GONE);
            }
            titleView.setText(course.title);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mRoot:
                    if (course == null) {
                        break;
                    }
                    if (host == null) {
                        break;
                    }
                    int type = course.courseType;
                    // Types 20, 23 and 26 open SecondHorizontalAct with code 18500, and every
                    // other type opens SecondAct with 15700. Both carry the course serialized to
                    // JSON under "data", plus type 1.
                    if (type == 20 || type == 23 || type == 26){
                        new PageHost.IntentBuilder(host.getContext(), SecondHorizontalAct.class, 18500)
                                .put("data", JsonWrapper.toJsonString(course)).put("type", 1).start();
                    }else{
                        new PageHost.IntentBuilder(host.getContext(), SecondAct.class, 15700)
                                .put("data", JsonWrapper.toJsonString(course)).put("type", 1).start();
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
