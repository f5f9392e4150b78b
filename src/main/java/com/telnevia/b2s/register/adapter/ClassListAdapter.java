/*
 * Feeds a list view with one row per Register.Classes, showing each class's name. The list passed
 * in is held as it is, so changes made to it later show once the adapter is told the data changed.
 */
package com.telnevia.b2s.register.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.register.Register;

import java.util.ArrayList;

/**
 * The classes an invitation code names (ClassChangeFragment): one row per class with its name;
 * getItem gives the row's Register.Classes.
 */
public class ClassListAdapter extends BaseAdapter {

	private ArrayList<Register.Classes> classes;

	public ClassListAdapter(ArrayList<Register.Classes> classes) {
		this.classes = classes;
	}

	@Override
	public int getCount() {
		// A null list counts as no rows, so the list view never asks for an item of it.
		return classes == null ? 0 : classes.size();
	}

	@Override
	public Object getItem(int position) {
		return classes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it changes when the rows' order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already has the layout, so only its text is set again.
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.item_register_class, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.mTvClass);
		name.setText(classes.get(position).name);
		return convertView;
	}
}
