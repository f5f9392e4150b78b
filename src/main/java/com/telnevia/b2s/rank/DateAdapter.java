/*
 * Holds date labels as one group inside a composite list, registering an item id per label and
 * drawing each as a text row whose marker circle shows only for the exact label 今天.
 */
package com.telnevia.b2s.rank;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevia.b2s.R;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.adapter.CompositeAdapter;

public class DateAdapter extends AdapterGroup<String> {

    public DateAdapter() {
        items = new ArrayList<String>();
    }

    /**
     * The id is built from the size before the add, so it matches the index the new date receives;
     * each call appends exactly one id and one date.
     */
    public void addDate(ArrayList<Long> itemIds, String date) {
        long itemId = CompositeAdapter.makeItemId(groupIndex, items.size());
        itemIds.add(itemId);

        items.add(date);
    }

    @Override
    public View getView(int groupPosition, View convertView, ViewGroup parent) {
        String date = items.get(groupPosition);
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_achieve_date, null);
        }
        TextView dateTx = (TextView) convertView.findViewById(R.id.mTvDate);
        dateTx.setText(date);

        View circle = convertView.findViewById(R.id.mView);
        int circleVis = "今天".equals(date)?View.VISIBLE:View.GONE;
        circle.setVisibility(circleVis);

        return convertView;
    }

}
