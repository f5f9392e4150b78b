/*
 * Uses the same id-to-detail lookup as WxPicAdapter, but each row shows the detail's word as text
 * and marks the selected position by setting that text view selected. ids and details are held by
 * reference from the caller. setSelectedPosition only records the index, and rows pick it up when
 * they are next bound, such as after notifyDataSetChanged.
 */
package com.telnevia.b2s.exercisebook;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.TaskBeans.WXQuestionDetail;

import java.util.List;

import app.frame.PageHost;

public class WxWordAdapter extends BaseAdapter {
	private static final int TYPE_WORD = 0;
	private static final int TYPE_ITEM = 1;
	
	// 数据源
	private List<Integer> ids = null;
	private PageHost host = null;
	private View.OnClickListener clickListener = null;
	private SparseArray<WXQuestionDetail> details = null;
	private String[] words;
	
	// 选中位置
	private int selectedPosition = -1;
	
	public WxWordAdapter(PageHost host, List<Integer> ids, SparseArray<WXQuestionDetail> details){
		super();
		
		this.host = host;
		this.ids = ids;
		this.details = details;
	}
	
	public void setClickListener(View.OnClickListener listener){
		clickListener = listener;
	}
	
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
		WxWordViewHolder holder = null;
		if(convertView != null){
			holder = (WxWordViewHolder) convertView.getTag();
		}else{
			convertView = LayoutInflater.from(host.getContext()).inflate(R.layout.item_wxtask_word, parent, false);
			holder = new WxWordViewHolder(convertView);
			convertView.setTag(holder);
		}
		
		// The position indexes ids, and the id found there then picks the detail from details.
		int index = ids.get(position);
		// Each id in ids needs an entry in details, since detail.word is read without a null
		// check.
		WXQuestionDetail detail = details.get(index);
		
		holder.bind(selectedPosition, position, detail.word);
		return convertView;
	}

	public static class WxWordViewHolder{
		public TextView wordText;
		
		public WxWordViewHolder(View v){
			wordText = (TextView) v.findViewById(R.id.item_tv_word);
		}
		
		public void bind(int currentPosition, int position, String word){
			// Compares with the row's own position, so at most one row is selected; the initial -1
			// selects none.
			wordText.setSelected(currentPosition == position);
			wordText.setText(word);
		}
	}
	
}
