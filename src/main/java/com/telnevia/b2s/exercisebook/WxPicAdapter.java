/*
 * Shows one picture per question id, looking each id up in a SparseArray of question details and
 * loading that detail's pic URL. The caller owns both the ids list and the details map, and
 * getCount reads the list at call time. The selected position is marked by setting the matching
 * image view selected when that row is next bound.
 */
package com.telnevia.b2s.exercisebook;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.TaskBeans.WXQuestionDetail;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.List;

import app.frame.PageHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class WxPicAdapter extends BaseAdapter{
	
	// 数据源
	private List<Integer> ids = null;
	private PageHost host = null;
	private DisplayImageOptions imageOptions;
	private View.OnClickListener clickListener = null;
	private SparseArray<WXQuestionDetail> details = null;
	
	// 选中位置
	private int selectedPosition = -1;
	
	public WxPicAdapter(PageHost host, List<Integer> ids, SparseArray<WXQuestionDetail> details) {
		super();
		
		this.host = host;
		this.ids = ids;
		this.details = details;
		
		imageOptions = ImageLoaderUtil.buildCustomOptions(R.drawable.cour_bg_def,
				R.drawable.icon_bear_photo, R.drawable.cour_bg_def, 10, 10, 0, 0);
	}
	
	public void setClickListener(View.OnClickListener listener){
		clickListener = listener;
	}

	/**
	 * Does not refresh rows by itself; only rows bound after the change show the new selection.
	 */
	public void setSelectedPosition(int position){
		selectedPosition = position;
	}
	
	

	@Override
	public int getCount() {
		return ids == null ? 0 : ids.size();
	}

	@Override
	public Object getItem(int position) {
		return ids.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WxPicViewHolder holder = null;
		if(convertView != null){
			holder = (WxPicViewHolder) convertView.getTag();
		}else{
			convertView = LayoutInflater.from(host.getContext()).inflate(R.layout.item_wxtask_pic, parent, false);
			holder = new WxPicViewHolder(convertView);
			convertView.setTag(holder);
		}
		
		// The position indexes ids, and the id found there is the key into details, not a
		// position.
		int index = ids.get(position);
		// Every id in ids needs an entry in details, since detail.pic is read without a null
		// check.
		WXQuestionDetail detail = details.get(index);
		
		holder.bind(selectedPosition, position, detail.pic);
		return convertView;
	}
	
	
	public class WxPicViewHolder{
		public RecycleImageView image;
		
		public WxPicViewHolder(View v){
			image = (RecycleImageView) v.findViewById(R.id.item_iv_pic);
		}
		
		public void bind(int currentPosition, int position, String pic){
			image.setSelected(currentPosition == position);
			image.init(pic, imageOptions);
		}
	}

}
