/*
 * Feeds a list of dates into RecyclerView rows and marks one of them as selected. setDates copies
 * the given dates into the adapter's own list, and setSelectedPosition stores the chosen index;
 * both redraw every row. DateViewHolder.bind then gives each row either the selected look (blue
 * weekday, month text, dot) or the plain look (grey weekday, day text). A tap does not change the
 * selection; it sends the row's position and the date as JSON to the host as message 17204, so the
 * host must call setSelectedPosition itself.
 */
package com.telnevia.b2s.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.lesson.SubscribedBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.view.CustomTextView;

import app.frame.JsonWrapper;
import app.frame.PageHost;

import java.util.ArrayList;
import java.util.List;

/**
 * 可预约课程 - 日期列表适配器
 */
public class SubscribedDateAdapter extends RecyclerView.Adapter implements ListConstants, ApiCodes {
	// 回调
	private PageHost callback;
	// 当前选中的日期的位置
	private int selectedPosition;
	// 日期数据
	private List<SubscribedBean.DateBean> dates = new ArrayList<>();

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because createDateHolder only ever builds DateViewHolder instances.
		bindDateHolder((DateViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createDateHolder(parent, viewType);
	}

	/**
	 * 构造
	 */
	public SubscribedDateAdapter(PageHost callback) {
		this.callback = callback;
	}

	/**
	 * 设置日期列表
	 */
	public void setDates(List<SubscribedBean.DateBean> dates) {
		if (dates == null) {
			return;
		}

		// The adapter's own list is cleared and refilled, so later changes to the caller's list do
		// not reach it; a null argument keeps the current dates.
		if (this.dates.size() > 0) {
			this.dates.clear();
		}

		this.dates.addAll(dates);
		notifyDataSetChanged();
	}

	/**
	 * 设置当前选中的日期
	 */
	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
		// Every row is redrawn so that both the previously selected row and the new one repaint.
		notifyDataSetChanged();
	}

	/**
	 * 创建ViewHolder
	 */
	public DateViewHolder createDateHolder(ViewGroup parent, int viewId) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subscribed_date, parent, false);
		return new DateViewHolder(view);
	}

	public void bindDateHolder(DateViewHolder holder, int position) {
		if (holder == null) {
			return;
		}

		holder.bind(position);
	}

	@Override
	public int getItemCount() {
		return dates.size();
	}

	class DateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		// Views
		private RelativeLayout rootView;
		private CustomTextView weekView;//星期
		private CustomTextView dateView;//日期
		private CustomTextView dateMonthView;// 具体日期
		private View dotView;
		// 数据
		private SubscribedBean.DateBean date;
		private int position;

		public DateViewHolder(View convertView) {
			super(convertView);
			rootView = (RelativeLayout) convertView.findViewById(R.id.mLlRoot);
			weekView = (CustomTextView) convertView.findViewById(R.id.mTvWeek);
			dateView = (CustomTextView) convertView.findViewById(R.id.mTvDate);
			dateMonthView = (CustomTextView) convertView.findViewById(R.id.mTvDateDesc);
			dotView = convertView.findViewById(R.id.mVDateDot);
			rootView.setOnClickListener(this);
		}

		public void bind(int position) {
			// The position is kept for the click message, because the holder gets rebound to other
			// positions as rows recycle.
			this.position = position;
			date = dates.get(position);
			if (date == null) {
				return;
			}

			weekView.setText(date.week);
			dateView.setText(date.dateS);
			dateMonthView.setText(date.dateM);

			// selectedPosition starts at 0, so the first date shows as selected until the host
			// sets another index.
			if (selectedPosition == position) {
				// 选中
				weekView.setTextColor(weekView.getContext().getResources().getColor(R.color.blue_07a2ee));
				dateMonthView.setVisibility(View.VISIBLE);
				dateView.setVisibility(View.GONE);
				dotView.setVisibility(View.VISIBLE);
			} else {
				// 未选中
				weekView.setTextColor(weekView.getContext().getResources().getColor(R.color.gray_999999));
				dateMonthView.setVisibility(View.GONE);
				dateView.setVisibility(View.VISIBLE);
				dotView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.mLlRoot) {
				if (date == null || callback == null) {
					return;
				}
				callback.sendMessage(17204, position, JsonWrapper.toJsonString(date), 0);
			}
		}
	}
}
