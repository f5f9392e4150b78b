/*
 * Holds date strings as one group of a composite list adapter and draws each one as a date row.
 * addDate appends the date and records its item id, so the caller's id list and the items stay in
 * the same order.
 */
package com.telnevia.b2s.active;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevia.b2s.R;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.adapter.CompositeAdapter;

/**
 * 显示日期的小项
 */
public class ActiveRecordDateAdapter extends AdapterGroup<String> {

    public ActiveRecordDateAdapter() {
        this.items = new ArrayList<String>();
    }

    public void addDate(ArrayList<Long> ids, String date) {
        ids.add(CompositeAdapter.makeItemId(groupIndex, items.size()));
        items.add(date);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String date = items.get(position);

        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_active_recored_date, null);
        }
        TextView dateText = (TextView) convertView.findViewById(R.id.tv_date);
        dateText.setText(date);
        // The marker view shows only on the row whose text is exactly 今天.
        convertView.findViewById(R.id.mView).setVisibility(
                "今天".equals(date) ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
