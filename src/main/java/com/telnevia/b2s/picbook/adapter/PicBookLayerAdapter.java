/*
 * Shows count rows, each labelled with its own zero-based position, without reading any data list.
 */
package com.telnevia.b2s.picbook.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnevia.b2s.R;

import java.util.ArrayList;

/**
 * @package com.telnevia.b2s.picbook.adapter;
 */
public class PicBookLayerAdapter extends BaseAdapter{
	
	public ArrayList<Integer> numbers;
	/**
	 * Five rows are shown until setCount changes the number.
	 */
	public int count = 5;
	
	/**
	 * Refreshes the list right away, so the new row count is used on the next layout pass.
	 */
	public void setCount(int count){
		this.count = count;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NumberViewHolder holder = null;
		// Each row's holder is kept in its view tag, so recycled rows skip the lookup.
		if(convertView == null){
			convertView = View.inflate(parent.getContext(), R.layout.item_pic_book_list_layer, null);
			holder = new NumberViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (NumberViewHolder) convertView.getTag();
		}
		holder.bind(position);
		return convertView;
	}
	
	private class NumberViewHolder{
		
		View itemView;
		TextView numberView;
		
		public NumberViewHolder(View itemView){
			numberView = (TextView) itemView.findViewById(R.id.mTv);
		}
		
		public void bind(int position){
			// Concatenating with an empty string turns the index into text; row 3 shows "3".
			numberView.setText(position + "");
		}
		
	}

}
