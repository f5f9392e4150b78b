/*
 * Lists bookable time slots as tappable labels and highlights at most one of them. setTimes copies
 * the slots into the adapter's own list. setSelectedIndex and clearSelection change the highlight,
 * with clearSelection using -1, which matches no row. Each of these calls redraws all rows. On a
 * tap, a row's holder (kept in the view's tag) sends its slot as JSON, with the subscribedId given
 * at construction, to the host as message 17203.
 */
package com.telnevia.b2s.adapter2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.lesson.SubscribedBean;
import com.telnevia.b2s.view.CustomTextView;

import app.frame.JsonWrapper;
import app.frame.PageHost;

import java.util.ArrayList;

/**
 * 可预约课程适配器
 */
public class SubscribedTimeAdapter extends BaseAdapter {
	// 回调
	private PageHost host;
	// 数据
	private ArrayList<SubscribedBean.TimeBean> times = new ArrayList<>();
	// 选中项
	private int selectedIndex = -1;
	private int subscribedId;

	/**
	 * 构造
	 */
	public SubscribedTimeAdapter(PageHost host, int subscribedId) {
		this.host = host;
		this.subscribedId = subscribedId;
	}

	/**
	 * 设置时间列表，并刷新列表显示
	 */
	public void setTimes(ArrayList<SubscribedBean.TimeBean> times) {
		if (times == null) {
			return;
		}

		// A null list is ignored; otherwise the slots are copied, so the caller's list itself is
		// not kept.
		this.times.clear();
		this.times.addAll(times);
		notifyDataSetChanged();
	}

	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
		notifyDataSetChanged();
	}

	public void clearSelection() {
		this.selectedIndex = -1;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (times == null) ? 0 : times.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TimeViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.item_subscribed, null);
			holder = new TimeViewHolder();
			// bindView stores the holder in the view's tag, which the else branch reads back for
			// recycled rows.
			holder.bindView(convertView);
		} else {
			holder = (TimeViewHolder) convertView.getTag();
		}

		holder.bind(position);
		return convertView;
	}

	/**
	 * 可预约课程列表项数据封装
	 */
	class TimeViewHolder implements View.OnClickListener {

		// Views
		private CustomTextView timeView;
		// 数据
		private SubscribedBean.TimeBean timeBean;

		public void bindView(View convertView) {
			convertView.setTag(this);
			timeView = (CustomTextView) convertView.findViewById(R.id.mTvClass);
			timeView.setOnClickListener(this);
		}

		public void bind(int position) {
			timeBean = times.get(position);
			if (timeBean == null) {
				return;
			}

			// Writing the position into the slot means the JSON sent on a tap carries the row
			// index the slot was last shown at.
			timeBean.index = position;

			timeView.setText(timeBean.startTime);
			// The selected row gets white text on the blue background; every other row is reset to
			// black on white, which recycled rows need.
			if (selectedIndex == position) {
				// 选中
				timeView.setTextColor(0xffffffff);
				timeView.setBackgroundResource(R.drawable.bg_rectangle_blue17);
			} else {
				// 未选中
				timeView.setTextColor(0xff000000);
				timeView.setBackgroundResource(R.drawable.bg_rectangle_white);
			}
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.mTvClass) {
				host.sendMessage(17203, subscribedId, JsonWrapper.toJsonString(timeBean), 0);
			}
		}
	}
}
