/*
 * Shows one row per history entry, reading entries from the items list held by AdapterGroup.
 * getView reuses rows through the view tag. The holder's bind decodes the position: the low bit
 * picks the background kind, the next bit picks tinted or white, and the remaining bits give the
 * index into items. Date, star count and content are then filled in.
 */
package com.telnevia.b2s.picbook.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.picbooks.PicBookHistoricalBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.view.CustomTextView;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.frame.ViewHelper;

public class PicBookHistoricalItemAdapter extends AdapterGroup<PicBookHistoricalBean.PicBookItem> implements ListConstants, ViewHelper
{

	public PicBookHistoricalItemAdapter(){
		super();
		items = new ArrayList<PicBookHistoricalBean.PicBookItem>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder = null;
		if(convertView == null){
			convertView = View.inflate(parent.getContext(), R.layout.item_picbook_historical_desc, null);
			holder = new ItemViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (ItemViewHolder) convertView.getTag();
		}
		holder.bind(position);
		return convertView;
	}
	
	private class ItemViewHolder{
		
		RelativeLayout container;
		CustomTextView dateView;
		CustomTextView starView;
		CustomTextView contentView;
		View itemView;
		
		public ItemViewHolder(View itemView){
			this.itemView = itemView;
			container = (RelativeLayout) itemView.findViewById(R.id.mRlItem);
			dateView = (CustomTextView) itemView.findViewById(R.id.mTvTime);
			starView = (CustomTextView) itemView.findViewById(R.id.mTvStar);
			contentView = (CustomTextView) itemView.findViewById(R.id.mTvName);
		}
		
		public void bind(int position){
			// Position 13 (binary 1101) gives i = 1, year = 0 and entry index 3; positions 12 to
			// 15 all show entry 3, each with a different one of the four background variants.
			int i = position & 1;
			int weekPosition = position >> 1;
			int year = weekPosition & 1;
			weekPosition = weekPosition >> 1;
			PicBookHistoricalBean.PicBookItem item = items.get(weekPosition);
			if(item == null){
				return;
			}
			
			//设置背景
			if(i == 1){
				// With i set, a drawable resource is used as the background; otherwise a plain
				// colour. In both cases year 0 gives the tinted look and year 1 the white one.
				if(year == 0){
					container.setBackgroundResource(R.drawable.bg_rectangle_blue_ebfaff);
				}else{
					container.setBackgroundResource(R.drawable.bg_rectangle_white3);
				}
			}else{
				if(year == 0){
					container.setBackgroundColor(0xffebfaff);
				}else{
					container.setBackgroundColor(itemView.getResources().getColor(R.color.white));
				}
			}
			
			dateView.setText(item.date);
			// A zero star count is hidden but keeps its space; any other count shows with a plus
			// sign, so 3 becomes "+3".
			if(item.star == 0){
				starView.setVisibility(View.INVISIBLE);
			}else{
				starView.setVisibility(View.VISIBLE);
				starView.setText("+" + item.star);
			}
			contentView.setText(item.content);
		}
		
	}
}
