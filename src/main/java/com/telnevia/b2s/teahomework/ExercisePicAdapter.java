/*
 * Supplies the picture rows of an exercise's nested item list, with one grid of images per
 * exercise item. Items start as an empty list and are added by callers, such as
 * HomeworkExerciseAdapter, for items that carry pictures. getView reuses row views through a
 * holder stored in the view's tag. Each holder owns its own HomeworkPicAdapter, built with the
 * shared page host, and bind hands it the item's picture list.
 */
package com.telnevia.b2s.teahomework;

import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.homework.HomeworkPicAdapter;
import com.telnevia.b2s.bean.teacherhomework.ExerciseItemBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.view.MeasureGridView;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.frame.PageHost;
import app.frame.ViewHelper;

/**
 * 作业练习页Adapter
 */

public class ExercisePicAdapter extends AdapterGroup<ExerciseItemBean> implements ListConstants, ViewHelper {

    private PageHost callback;

    public ExercisePicAdapter(PageHost callback) {
        this.callback = callback;
        this.items = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PicHolder holder = null;
        // A holder and its grid adapter are created only when a new row view is inflated. Recycled
        // views reuse the holder from their tag.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_homework_exercise_pic, null);
            holder = new PicHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PicHolder) convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }

    private class PicHolder {

        private MeasureGridView picGrid;

        private HomeworkPicAdapter picAdapter;
        private ExerciseItemBean exercise;

        public PicHolder(View convertView) {
            this.picGrid = (MeasureGridView) convertView.findViewById(R.id.mGvPic);
            this.picAdapter = new HomeworkPicAdapter(callback);
            this.picGrid.setAdapter(picAdapter);
        }

        public void bind(int position) {
            this.exercise = items.get(position);
            // For a null item, bind returns early, so a recycled row keeps showing the previous
            // item's pictures.
            if (exercise == null) {
                return;
            }
            this.picAdapter.setPicUrls(exercise.pictures);
        }
    }
}
