/*
 * Supplies the text rows of an exercise's nested item list, with each row showing one exercise
 * item's txt in a CustomTextView. Items start as an empty list and are added by callers such as
 * HomeworkExerciseAdapter. getView inflates a row only when no view is recycled and keeps its
 * holder in the view's tag, so bind only needs to set the text.
 */
package com.telnevia.b2s.teahomework;

import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.teacherhomework.ExerciseItemBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.view.CustomTextView;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.frame.PageHost;
import app.frame.ViewHelper;

/**
 * 作业练习页Adapter
 */

public class ExerciseTextAdapter extends AdapterGroup<ExerciseItemBean> implements ListConstants, ViewHelper {

    private PageHost callback;

    public ExerciseTextAdapter(PageHost callback) {
        this.callback = callback;
        this.items = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextHolder holder = null;
        // The holder is created once per inflated view. Recycled views get it back from their tag.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_homework_exercise_text, null);
            holder = new TextHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TextHolder) convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }

    private class TextHolder {

        private CustomTextView contentView;

        private ExerciseItemBean exercise;

        public TextHolder(View convertView) {
            this.contentView = (CustomTextView) convertView.findViewById(R.id.mTvContent);
        }

        public void bind(int position) {
            this.exercise = items.get(position);
            // For a null item, bind returns early, so a recycled row keeps the previous item's
            // text.
            if (exercise == null) {
                return;
            }
            this.contentView.setText(exercise.txt);
        }


    }
}
