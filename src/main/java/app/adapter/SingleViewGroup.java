/*
 * A group whose getView always returns its stored view, whatever the position or convertView.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * 总是返回同一个view
 */
public class SingleViewGroup extends AdapterGroup {
	public View view;

	public SingleViewGroup(View view){
		this.view = view;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return this.view;
	}
}
