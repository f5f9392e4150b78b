/*
 * Renders a timeline of homework exercises, one HomeworkExerciseBean per row. Each row has a
 * title, a description, a connector dot above and below, and a nested list. The nested list
 * combines a text group and a picture group through a CompositeAdapter, and bind sorts the
 * exercise's items between the two groups. The last row shows an upload entry when type is 1, and
 * tapping it sends a message through the page host. Exercises of category 3 that have a teacher
 * also show the teacher's name and avatar.
 */
package com.telnevia.b2s.teahomework;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.teacherhomework.ExerciseItemBean;
import com.telnevia.b2s.bean.teacherhomework.HomeworkExerciseBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.adapter.CompositeAdapter;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 作业练习页Adapter
 */

public class HomeworkExerciseAdapter extends AdapterGroup<HomeworkExerciseBean> implements ListConstants, ViewHelper {

    private PageHost callback;
    /**
     * Built once in the constructor with a placeholder drawable and a 200 dp square size. All rows
     * use it when loading teacher avatars.
     */
    private DisplayImageOptions photoOptions = null;
    /**
     * Set through setType and defaults to 0. Only the value 1 makes the upload entry visible on
     * the last row.
     */
    private int type;

    public HomeworkExerciseAdapter(PageHost callback) {
        this.callback = callback;
        int imgW = DensityUtil.dpToPx(200);
        this.photoOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.icon_bear_photo, imgW, imgW, imgW, imgW);

        this.items = new ArrayList<>();
    }

    public void setType(int type) {
        this.type = type;
    }

    public void refresh() {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExerciseHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_homework_exercise, null);
            holder = new ExerciseHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ExerciseHolder) convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }

    private class ExerciseHolder implements View.OnClickListener {
        private CustomTextView titleView;
        private TextView contentView;
        private CustomTextView subTitleView;
        private ListView itemList;
        private RelativeLayout topPoint;
        private RelativeLayout bottomPoint;
        private RelativeLayout uploadLayout;

        private CompositeAdapter itemAdapter;
        private ExerciseTextAdapter textAdapter;
        private ExercisePicAdapter picAdapter;
        private HomeworkExerciseBean exercise;

        private RecycleImageView teacherAvatar;
        private CustomTextView teacherName;
        private LinearLayout teacherLayout;

        public ExerciseHolder(View convertView) {
            this.titleView = (CustomTextView) convertView.findViewById(R.id.mTvTitle);
            this.teacherAvatar = (RecycleImageView) convertView.findViewById(R.id.mIvTeacher);
            this.teacherName = (CustomTextView) convertView.findViewById(R.id.mTvTeacherName);
            this.contentView = (TextView) convertView.findViewById(R.id.mTvCourseContent);
            this.subTitleView = (CustomTextView) convertView.findViewById(R.id.mTvCourseSubTitle);
            this.itemList = (ListView) convertView.findViewById(R.id.mLvItem);
            this.topPoint = (RelativeLayout) convertView.findViewById(R.id.mRlTopPoint);
            this.bottomPoint = (RelativeLayout) convertView.findViewById(R.id.mRlBottomPoint);
            this.uploadLayout = (RelativeLayout) convertView.findViewById(R.id.mRlUpload);
            this.teacherLayout = (LinearLayout) convertView.findViewById(R.id.mLlTeacher);

            // Each holder owns its own composite, text and picture adapters, so rows never share
            // nested item data.
            this.itemAdapter = new CompositeAdapter();
            this.textAdapter = new ExerciseTextAdapter(callback);
            this.picAdapter = new ExercisePicAdapter(callback);
            this.itemAdapter.addGroup(textAdapter);
            this.itemAdapter.addGroup(picAdapter);
            this.itemList.setAdapter(this.itemAdapter);

            this.uploadLayout.setOnClickListener(this);
        }

        public void bind(int position) {
            this.exercise = items.get(position);
            if (exercise == null) {
                return;
            }
            this.titleView.setText(exercise.title);
            this.contentView.setText(exercise.desc);

            // The composite's items are cleared before refilling, so a recycled holder does not
            // keep the previous row's items. The id of each added item is then appended to the
            // composite's id list.
            itemAdapter.clearItems();
            ArrayList<Long> ids = itemAdapter.getItemIds();
            int size = exercise.list == null ? 0 : exercise.list.size();
            for (int i = 0; i < size; i++) {
                ExerciseItemBean item = exercise.list.get(i);
                if (item == null) {
                    continue;
                }
                // An item with at least one picture goes to the picture group, even if it also has
                // text. A text-only item goes to the text group, and items with neither are
                // dropped. For example, [pictures+text, text-only, empty, null] gives one picture
                // row and one text row.
                if (item.pictures != null && item.pictures.size() > 0) {
                    ids.add(picAdapter.addItem(item));
                } else if (!TextUtils.isEmpty(item.txt)) {
                    ids.add(textAdapter.addItem(item));
                }
            }
            this.itemAdapter.notifyDataSetChanged();
            // The upload entry is reset to INVISIBLE on every bind, so a view recycled from the
            // last row does not show it on another row.
            this.uploadLayout.setVisibility(View.INVISIBLE);
            // The first row hides its top connector. With a single item, position 0 is also the
            // last position, so it hides both connectors and handles the upload entry.
            this.topPoint.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            // With 3 items, only position 2 hides its bottom dot and goes on to decide about the
            // upload entry. Positions 0 and 1 keep both dots, except that position 0 hides its top
            // dot.
            this.bottomPoint.setVisibility(items.size() - 1 == position ? View.INVISIBLE : View.VISIBLE);
            if (items.size() - 1 == position) {
                // On the last row, type 1 shows the entry. Any other type uses GONE and collapses
                // its space, unlike the INVISIBLE used on other rows.
                if (type == 1) {
                    this.uploadLayout.setVisibility(View.VISIBLE);
                } else {
                    this.uploadLayout.setVisibility(View.GONE);
                }
            }
            // The teacher block is shown only for category 3 with a non-null teacher. The avatar
            // URL is passed through a helper that asks for a 45 by 45 image.
            if (exercise.category == 3 && exercise.teacher != null) {
                teacherLayout.setVisibility(View.VISIBLE);
                String photo = ImageLoaderUtil.buildResizedUrl(exercise.teacher.avatar, 45, 45);
                this.teacherName.setText(exercise.teacher.name);
                this.teacherAvatar.init(photo, photoOptions);
            } else {
                teacherLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.mRlUpload) {
                // A tap on upload with no page host does nothing. Otherwise it sends message 17702
                // with zeros as arguments.
                if (callback == null) {
                    return;
                }
                callback.sendMessage(17702, 0, Integer.valueOf(0), 0);
            }
        }
    }
}
