/*
 * Shows one row per week with only the week's title, reading weeks from the items list held by
 * AdapterGroup; rows and their holders are reused through the view tag.
 */
package com.telnevia.b2s.picbook.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.picbooks.PicBookHistoricalBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.view.CustomTextView;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.frame.ViewHelper;

public class PicBookHistoricalWeekAdapter extends AdapterGroup<PicBookHistoricalBean.PicBookWeek> implements ListConstants, ViewHelper
{

	public PicBookHistoricalWeekAdapter(){
		super();
		items = new ArrayList<PicBookHistoricalBean.PicBookWeek>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WeekViewHolder holder = null;
		// A new row stores its holder as the view tag and a recycled row reads it back, so the
		// findViewById lookup runs once per row.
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
		
		CustomTextView titleView;
		View itemView;
		
		public WeekViewHolder(View itemView){
			this.itemView = itemView;
			titleView = (CustomTextView) itemView.findViewById(R.id.mTitle);
		}
		
		public void bind(int position){
			PicBookHistoricalBean.PicBookWeek week = items.get(position);
			// A null week returns early and leaves the recycled row showing its previous title.
			if(week == null){
				return;
			}
			titleView.setText(week.title);
		}
		
	}
}
