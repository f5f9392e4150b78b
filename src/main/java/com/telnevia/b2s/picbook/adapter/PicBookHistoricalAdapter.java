/*
 * Shows a list of weeks where each row has the week's title above a stack of entry rows built at
 * bind time. setWeeks stores the list and refreshes. getView reuses a row and its holder through
 * the view tag. The holder's bind rebuilds the entry rows from the week at that position, tinting
 * even entries and showing a star count only when it is non-zero.
 */
package com.telnevia.b2s.picbook.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.picbooks.PicBookHistoricalBean;
import com.telnevia.b2s.view.CustomTextView;

import java.util.ArrayList;

public class PicBookHistoricalAdapter extends BaseAdapter {

	/**
	 * Null until setWeeks is called; while null, getCount reports 0 rows.
	 */
	private ArrayList<PicBookHistoricalBean.PicBookWeek> weeks;
	
	/**
	 * Keeps the caller's list reference, not a copy, so later edits to that list appear only after
	 * another refresh.
	 */
	public void setWeeks(ArrayList<PicBookHistoricalBean.PicBookWeek> weeks){
		this.weeks = weeks;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return weeks == null ? 0 : weeks.size();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WeekViewHolder holder = null;
		if(convertView == null){
			convertView = View.inflate(parent.getContext(), R.layout.item_picbook_historical, null);
			holder = new WeekViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (WeekViewHolder) convertView.getTag();
		}
		holder.bind(position);
		return convertView;
	}
	
	private class WeekViewHolder{
		
		LinearLayout itemContainer;
		CustomTextView titleView;
		View rootView;
		
		public WeekViewHolder(View rootView){
			this.rootView = rootView;
			itemContainer = (LinearLayout) rootView.findViewById(R.id.mLlItem);
			titleView = (CustomTextView) rootView.findViewById(R.id.mTitle);
		}
		
		public void bind(int position){
			PicBookHistoricalBean.PicBookWeek week = weeks.get(position);
			if(week == null){
				return;
			}
			titleView.setText(week.title);
			// A recycled row still holds the previous week's entry views; clearing first stops
			// them from piling up under the new ones.
			itemContainer.removeAllViews();
			
			for(int i = 0;i < week.list.size();i++){
				PicBookHistoricalBean.PicBookItem item = week.list.get(i);
				ViewGroup itemView = (ViewGroup) LayoutInflater.from(rootView.getContext()).inflate(R.layout.item_picbook_historical_desc, itemContainer, false);
				RelativeLayout root = (RelativeLayout) itemView.findViewById(R.id.mRlItem);
				CustomTextView time = (CustomTextView) itemView.findViewById(R.id.mTvTime);
				CustomTextView star = (CustomTextView) itemView.findViewById(R.id.mTvStar);
				CustomTextView name = (CustomTextView) itemView.findViewById(R.id.mTvName);
				
				// Even entries get the fixed colour constant and odd ones white, so entries 0, 2
				// and 4 are tinted.
				if(i % 2 == 0){
					root.setBackgroundColor(0xffebfaff);
				}else{
					root.setBackgroundColor(rootView.getResources().getColor(R.color.white));
				}
				
				time.setText(item.date);
				// INVISIBLE keeps the star's space, so date and name stay aligned across entries.
				if(item.star == 0){
					star.setVisibility(View.INVISIBLE);
				}else{
					star.setVisibility(View.VISIBLE);
					star.setText("+" + item.star);
				}
				name.setText(item.content);
				itemContainer.addView(itemView);
			}
			
		}
		
	}
}
