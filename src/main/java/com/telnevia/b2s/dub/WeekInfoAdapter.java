/*
 * List group of plain strings, one header row per week shown in a single text view; the holder is
 * kept in the view tag so recycled rows skip the view lookup.
 */
package com.telnevia.b2s.dub;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.view.CustomTextView;

import app.adapter.AdapterGroup;
import app.frame.ViewHelper;

import java.util.ArrayList;

public class WeekInfoAdapter extends AdapterGroup<String> implements ViewHelper {
    public WeekInfoAdapter() {
        items = new ArrayList<String>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WeekInfoViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_dub_list_week_info, null);
            holder = new WeekInfoViewHolder();
            holder.bindViews(convertView);
        } else {
            holder = (WeekInfoViewHolder) convertView.getTag();
        }
        // For an out-of-range position a recycled row keeps showing its old text.
        if (position >= 0 && position < items.size()) {
            holder.setInfo(items.get(position));
        }
        return convertView;
    }

    private class WeekInfoViewHolder {
        CustomTextView infoView;

        private void bindViews(View convertView) {
            convertView.setTag(this);
            infoView = (CustomTextView) convertView.findViewById(R.id.tv_info);
        }

        private void setInfo(String info) {
            infoView.setText(info);
        }
    }

}
