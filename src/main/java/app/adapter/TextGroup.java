/*
 * Text rows backed by the given list. A click shows a toast with the row's text, and getView
 * reuses recycled TextViews.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class TextGroup extends AdapterGroup<String> {

    public TextGroup(ArrayList<String> texts){
        // The list is kept by reference, so later changes to it by the caller show up here.
        this.items = texts;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position) {
        Toast.makeText(view.getContext(), "Text点击" + items.get(position), Toast.LENGTH_SHORT).show();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        if (convertView == null) {
            tv = new TextView(parent.getContext());
            // Colors are set only on creation; reused views keep them.
            tv.setBackgroundColor(0xFFFF88FF);
            tv.setTextColor(0xFF000000);
        } else {
            // The cast holds because view types are per group, so recycled views come from this
            // group.
            tv = (TextView)convertView;
        }
        tv.setText(items.get(position));
        return tv;
    }
}
