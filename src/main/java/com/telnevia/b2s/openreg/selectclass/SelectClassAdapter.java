/*
 * Lists class options as tappable text rows, each built from a list of strings where index 1 is
 * the shown text and index 2, when present, is a flag. setData replaces the rows and setSelection
 * stores a type and a position. The row whose position matches is drawn white on blue and, when
 * the type is 0, also reports to the host through sendMessage with an id chosen by the flag; other
 * rows are drawn black on grey.
 */
package com.telnevia.b2s.openreg.selectclass;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telnevia.b2s.R;
import com.telnevia.b2s.view.CustomTextView;

import java.util.ArrayList;

import app.frame.PageHost;

public class SelectClassAdapter extends BaseAdapter {

    private PageHost host;
    private ArrayList<ArrayList<String>> items = new ArrayList<>();
    /**
     * Both start at -1, which no row position can equal, so nothing is selected until setSelection
     * runs.
     */
    private int selectedType = -1;
    private int selectedPosition = -1;// item 的position

    public SelectClassAdapter(PageHost host) {
        this.host = host;
    }

    public void setData(ArrayList<ArrayList<String>> times) {
        // A null list is ignored and the current rows stay; an empty list clears them.
        if (times == null) {
            return;
        }
        items.clear();
        // The outer list's entries are copied into this adapter's own list, so adding or removing
        // rows in the caller's list later does not change the rows here.
        items.addAll(times);
        notifyDataSetChanged();
    }

    public void setSelection(int type, int position) {
        this.selectedType = type;
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // Only the position is reset and no refresh is requested, so rows lose their selected look
        // the next time the list redraws them.
        this.selectedPosition = -1;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectClassViewHolder holder;
        if (null == convertView) {
            convertView = View.inflate(parent.getContext(), R.layout.item_openreg_selectclass, null);
            holder = new SelectClassViewHolder();
            // bindViews also stores the holder in the row's tag, which the reuse branch reads
            // back.
            holder.bindViews(convertView);
        } else {
            holder = (SelectClassViewHolder) convertView.getTag();
        }
        holder.bindItem(position);
        return convertView;
    }

    class SelectClassViewHolder {

        private CustomTextView tvClass;

        public void bindViews(View parentView) {
            parentView.setTag(this);

            tvClass = (CustomTextView) parentView.findViewById(R.id.mTvClass);
        }

        public void bindItem(int position) {
            ArrayList<String> dataBlock = items.get(position);
            if (dataBlock == null) {
                return;
            }
            // Index 1 is read without a size check, so each row list needs at least two entries.
            tvClass.setText(dataBlock.get(1));
            if (selectedPosition == position) {// 选中 --> 蓝色
                tvClass.setTextColor(Color.WHITE);
                tvClass.setBackgroundResource(R.drawable.bg_rectangle_blue17);


                // The flag is read only when a third entry exists: "1" sends 14304, anything else
                // sends 14303, with the type and position as arguments. Because this runs inside
                // bindItem, the message is sent again each time the selected row is rebound.
                if (selectedType == 0 && dataBlock.size() > 2) {
                    Object o = dataBlock.get(2);
                    if ("1".equals(o)) {
                        host.sendMessage(14304, selectedType, selectedPosition, 0);

                    } else {
                        host.sendMessage(14303, selectedType, selectedPosition, 0);

                    }

                }


            } else {// 不选中 --> 灰色
                tvClass.setTextColor(Color.BLACK);
                tvClass.setBackgroundResource(R.drawable.bg_rectangle_gray14);
            }
        }
    }

}
