/*
 * A list adapter over course beans for the homework section of the course page. The constructor
 * sets items to an empty list and builds the image options once for all rows. getView makes one
 * HomeworkHolder per inflated row and keeps it in the view's tag, so a recycled row skips the
 * findViewById lookups and is only bound to its new position. Each holder sends clicks on its
 * practice button straight to the hosting page.
 */
package com.telnevia.b2s.course2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Rows for the homework category of the course page. Each row shows the course picture, title and
 * homework text; its practice button (mRlTask) is handled by the page, which opens the exercise
 * book.
 */
public class HomeworkTimetableAdapter extends AdapterGroup<CourseBeans.CourseBean> implements ListConstants, ViewHelper {
    private DisplayImageOptions photoOptions = null;
    private PageHost host;

    public HomeworkTimetableAdapter(PageHost host) {
        this.host = host;

        // A 5 dp padding, converted to pixels, is passed for all four sides around the cour_bg_def
        // placeholder picture.
        int padding = DensityUtil.dpToPx(5.0F);
        photoOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.cour_bg_def, padding, padding, padding, padding);

        // items starts empty, so the list shows no rows until the page puts courses into it.
        items = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HomeworkHolder holder;
        // Layouts are inflated only when there is no view to recycle; a recycled view already
        // carries its holder in its tag.
        if (null == convertView) {
            convertView = View.inflate(parent.getContext(), R.layout.item_timetable_homework, null);
            holder = new HomeworkHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HomeworkHolder) convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }

    private class HomeworkHolder {
        public CustomTextView tagView;
        public RecycleImageView bgImage;
        public TextView contentText;
        public CustomTextView homeworkText;

        public HomeworkHolder(View rootView) {
            tagView = (CustomTextView) rootView.findViewById(R.id.mTvCourseTag);
            bgImage = (RecycleImageView) rootView.findViewById(R.id.mIvCourseBg);
            contentText = (TextView) rootView.findViewById(R.id.mTvCourseContent);
            homeworkText = (CustomTextView) rootView.findViewById(R.id.mTvHomework);
            // Every row's button reports to the same host listener, and this holder attaches no
            // position or course to the button.
            rootView.findViewById(R.id.mRlTask).setOnClickListener(host);
        }

        public void bind(int position) {
            CourseBeans.CourseBean course = items.get(position);
            // The first row carries the section tag; recycled rows hide it again.
            if (position == 0) {
                tagView.setVisibility(View.VISIBLE);
                tagView.setText(R.string.course_homework_tag);
            } else {
                tagView.setVisibility(View.GONE);
            }
            // For a null course only the tag is updated, and the row keeps whatever picture and
            // texts it showed before.
            if (course == null) {
                return;
            }
            // The course picture is requested at 60 by 60, and photoOptions supplies the
            // placeholder and padding.
            String url = ImageLoaderUtil.buildResizedUrl(course.picUrl, 60, 60);
            bgImage.init(url, photoOptions);
            contentText.setText(course.title);
            homeworkText.setText(course.content);
        }
    }
}
