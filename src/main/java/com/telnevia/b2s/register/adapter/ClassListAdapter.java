package com.telnevia.b2s.register.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.register.Register;

import java.util.ArrayList;

/**
 * The classes an invite code names (account/ClassChangeFragment): one row per class with its name;
 * getItem answers the class, which the page's item click reads.
 */
public class ClassListAdapter extends BaseAdapter {

    private final ArrayList<Register.Classes> classes;

    public ClassListAdapter(ArrayList<Register.Classes> classes) {
        this.classes = classes;
    }

    @Override
    public int getCount() {
        return classes == null ? 0 : classes.size();
    }

    @Override
    public Object getItem(int position) {
        return classes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.item_change_class, null);
        }
        Register.Classes item = classes.get(position);
        ((TextView) view.findViewById(R.id.mTvClassName)).setText(item == null ? null : item.name);
        return view;
    }
}
