/*
 * Lists homework-review entries, each showing a small image, a title and a count, and opens that
 * entry's review page when tapped. getView reuses a ReviewHolder per row, and bind stores the item
 * so onClick reads the same course the row displays.
 */
package com.telnevia.b2s.course2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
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

public class HomeworkReviewAdapter extends AdapterGroup<CourseBeans.CourseBean> implements ListConstants, ViewHelper {
    private DisplayImageOptions photoOptions = null;
    private PageHost host;

    public HomeworkReviewAdapter(PageHost host) {
        this.host = host;

        // Placeholder options for the row images, built once with 200 dp of padding on each side
        // and shared by all rows.
        int padding = DensityUtil.dpToPx(200.0F);
        photoOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.icon_bear_photo, padding, padding, padding,
                padding);

        // Starts empty so getView and bind can index the list before data arrives.
        items = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReviewHolder mHolder;
        if (null == convertView) {
            convertView = View.inflate(parent.getContext(), R.layout.item_timetable_homework_review, null);
            mHolder = new ReviewHolder(convertView);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ReviewHolder) convertView.getTag();
        }
        mHolder.bind(position);
        return convertView;
    }

    private class ReviewHolder implements View.OnClickListener {
        public CustomTextView tagView;
        public RecycleImageView bgImage;
        public TextView contentText;
        public CustomTextView numText;
        public View rootView;


        private CourseBeans.CourseBean course;

        public ReviewHolder(View rootView) {
            tagView = (CustomTextView) rootView.findViewById(R.id.mTvCourseTag);
            bgImage = (RecycleImageView) rootView.findViewById(R.id.mIvCourseBg);
            contentText = (TextView) rootView.findViewById(R.id.mTvCourseContent);
            numText = (CustomTextView) rootView.findViewById(R.id.mTvReviewNum);
            this.rootView = rootView.findViewById(R.id.root);

            this.rootView.setOnClickListener(this);
        }

        public void bind(int position) {
            // Stored before the null check, so a null entry clears the previous course and makes
            // taps do nothing while the recycled views keep their old content.
            course = items.get(position);
            if (course == null) {
                return;
            }
            // Requests the picture resized to 32 by 32 and shows it with the shared placeholder
            // options.
            String url = ImageLoaderUtil.buildResizedUrl(course.picUrl, 32, 32);
            bgImage.init(url, photoOptions);

            contentText.setText(course.title);

            // String.valueOf turns the count into text; an int passed straight to TextView.setText
            // would pick the overload that treats it as a string resource id.
            numText.setText(String.valueOf(course.num));
        }

        @Override
        public void onClick(View v) {
            int vId = v.getId();

            if (vId == R.id.root) {
                // Nothing opens until bind has stored a course; the page is 17600 and gets the
                // course's packageId under the key "id".
                if (course == null || rootView == null) {
                    return;
                }
                //去作业回顾
                new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 17600)
                        .put("id", course.packageId).start();
            }
        }
    }
}
