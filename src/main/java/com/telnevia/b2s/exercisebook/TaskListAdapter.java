/*
 * Flattens grouped task data into one list of rows for a list view, inserting a date row before
 * each non-empty group and tagging every task with a uiType that picks its card shape. setTasks
 * builds taskList, and getCount, getItemViewType and getView all read that same list, so new data
 * shows after setTasks calls notifyDataSetChanged. getView inflates one of two layouts by view
 * type and hands binding to TaskViewHolder, which is reused through the view tag. The holder
 * styles the card by uiType and fills text, stars and badge by the task's category, with category
 * 4 showing a score and a rate instead of stars.
 */
package com.telnevia.b2s.exercisebook;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.TaskBeans;
import com.telnevia.b2s.bean.task.TaskBeans.TaskBean;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class TaskListAdapter extends BaseAdapter implements ViewHelper {
	/**
	 * Flat row list that every adapter method indexes by position; it holds both the generated
	 * date rows and the task rows.
	 */
	public ArrayList<TaskBean> taskList = new ArrayList<TaskBeans.TaskBean>(); // 全局数据集合
	/**
	 * After setTasks this field refers to the very same list object as taskList, not a copy of it.
	 */
	public ArrayList<TaskBean> displayList = new ArrayList<TaskBeans.TaskBean>(); // 界面显示数据结合

	/**
	 * A row whose uiType is 0 is a date header; any other uiType value counts as a task row.
	 */
	private static final int TYPE_DATE = 0;
	private static final int TYPE_ITEM = 1;

	private DisplayImageOptions imageOptions;

	public TaskListAdapter() {
		imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default_transparent, DensityUtil.dpToPx(5f), DensityUtil.dpToPx(5f), 0, 0);
	}

	// 外部操作数据的方法

	public void setTasks(ArrayList<TaskBeans> beans,  boolean isRefresh) {
		// A null or empty input returns before anything is cleared, so the current rows stay even
		// when isRefresh is true.
		if (beans == null || beans.size() == 0){
			return;
		}

		// Without isRefresh the new groups are appended after the existing rows, so successive
		// calls accumulate rows.
		if (isRefresh){
			taskList.clear();
		}
		// 转换两级数据 为 一级数据
		for (int i = 0; i < beans.size(); i++) {
			TaskBeans bean = beans.get(i);
			ArrayList<TaskBean> tasks = bean.items;

			if (tasks == null || tasks.size() == 0) {
				continue; // 其中一个内部数据为空时跳过该组
			}

			for (int j = 0; j < tasks.size(); j++) {
				TaskBean task = tasks.get(j);
				// Example: a group of three tasks yields a date row, then uiTypes 1, 2 and 3; two
				// tasks yield 1 and 3; a single task yields 4. The date row copies weekInfo from
				// the group's first task only.
				if (j == 0) {
					// 如果是position为0，将当前 weekInfo 信息放入 TaskBean 中,并且设定 TaskBean uiType 为 TYPE_DATE
					TaskBean day = new TaskBean();
					day.uiType = TYPE_DATE;
					day.weekInfo = task.weekInfo;

					taskList.add(day);

					if (1 == tasks.size()) {
						task.uiType = 4; // uiType 为 4 圆形
					} else {
						task.uiType = 1; // uiType 为 1 头部圆形矩形1
					}

					// 放入 taskList
					taskList.add(task);

				} else if (j == tasks.size() - 1){
					// 如果是最后一个,uiType为3,矩形3
					task.uiType = 3;
					taskList.add(task);
				} else {
					task.uiType = 2; // 其他都是 uiType 为2的矩形2
					taskList.add(task);
				}
			}
		}
		displayList = taskList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return taskList.size();
	}

	// 获取 taskList（判断uiType）

	public TaskBean getTask(int position) {
		return taskList.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getTask(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 判断 item type ,获取item view 行为
	@Override
	public int getItemViewType(int position) {
		// Only uiType 0 maps to TYPE_DATE; uiTypes 1 to 4 all share TYPE_ITEM, which keeps the
		// number of view types at two.
		TaskBean item = taskList.get(position);

		if (item.uiType == TYPE_DATE) {
			return TYPE_DATE;
		}

		return TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the two layouts inflated in getView, so ListView recycles date views and task
		// views separately.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);

		TaskViewHolder holder = null;
		if (convertView == null) {

			// 日期行与任务行使用不同布局
			if (type == TYPE_DATE) {
				convertView = View.inflate(parent.getContext(), R.layout.item_task_date, null);
			} else {
				convertView = View.inflate(parent.getContext(), R.layout.item_task_item, null);
			}

			holder = new TaskViewHolder();
			holder.bindViews(convertView);
		} else {
			// The cast holds because ListView only offers a recycled view of the same view type,
			// and bindViews stored this holder as its tag.
			holder = (TaskViewHolder) convertView.getTag();
		}

		// Passing isDate lets bind set only the weekday text and return for date rows, leaving the
		// task-only views untouched.
		holder.bind(position, type == TYPE_DATE);
		return convertView;
	}

	public class TaskViewHolder {
		private TextView tvCn; // 标题 中文名称
		private TextView tvEn; // 标题 英文名称
		private TextView tvStar; // 星星
		private TextView tvLesson;// 课时
		private TextView tvTask; // 标题 任务未完成
		private RecycleImageView ivLesson;
		private ImageView ivCom; // 任务 完成

		private RelativeLayout line;
		private RelativeLayout line2;

		private View bg;

		/**
		 * Kept so category 1 and 2 rows can restore the star icons after a recycled view was shown
		 * as category 4, which clears them.
		 */
		private android.graphics.drawable.Drawable[] starDrawables; // 星星图标原始状态

		public void bindViews(View view) {

			// The tag is what getView reads back when this view is recycled.
			view.setTag(TaskViewHolder.this);

			tvCn = (TextView) view.findViewById(R.id.mTvCn);
			tvEn = (TextView) view.findViewById(R.id.mTvEn);
			tvStar = (TextView) view.findViewById(R.id.mTvStar);
			tvLesson = (TextView) view.findViewById(R.id.mTvLesson);
			tvTask = (TextView) view.findViewById(R.id.mTvTask);

			ivLesson = (RecycleImageView) view.findViewById(R.id.mIvLesson);
			ivCom = (ImageView) view.findViewById(R.id.mIvCom);

			bg = view.findViewById(R.id.mBg);

			line = (RelativeLayout) view.findViewById(R.id.mRlLine);
			line2 = (RelativeLayout) view.findViewById(R.id.mRlLine2);
		}

		public void bind(int position, boolean isDate) {
			TaskBean item = taskList.get(position);

			/************************************************** uiType 为 0 日期只显示日期 ********************************************/
			if (isDate && item.uiType == TYPE_DATE) {
				tvCn.setText(item.weekInfo);
				return;
			}
			
			/************************************************** uiType 为 1 头部圆形矩形1  或 4 圆形 ********************************************/

			if (item.uiType == 1) {
				// Each of the four shape branches sets the background and both lines, so a
				// recycled view takes on the new row's shape.
				bg.setBackgroundResource(R.drawable.bg_rectangle_white4); // 圆形矩形
				line.setVisibility(View.GONE);
				line2.setVisibility(View.VISIBLE);
			} else if (item.uiType == 2) {// 中间矩形
				bg.setBackgroundColor(Color.WHITE);
				line.setVisibility(View.VISIBLE);
				line2.setVisibility(View.VISIBLE);
			} else if (item.uiType == 3) {
				bg.setBackgroundResource(R.drawable.bg_rectangle_white3);
				line.setVisibility(View.VISIBLE);
				line2.setVisibility(View.GONE);
			} else if (item.uiType == 4) {
				// 只有1个的情况
				bg.setBackgroundResource(R.drawable.bg_rectangle_white); // 圆形矩形
				line.setVisibility(View.GONE);
				line2.setVisibility(View.GONE);
			}

			// Captured once, on this holder's first task bind and before any category branch, so
			// it holds the layout's original drawables even if that first row is category 4.
			if (starDrawables == null) {
				starDrawables = tvStar.getCompoundDrawables();
			}

			tvCn.setText(item.cnName);
			tvEn.setText(item.enName);

			ivLesson.init(item.logo, imageOptions);

			if (item.category == 1) {
				tvLesson.setText("随堂练习");
				tvStar.setVisibility(View.VISIBLE);
				tvStar.setCompoundDrawables(starDrawables[0], starDrawables[1], starDrawables[2], starDrawables[3]);
				// Shown as earned over total, e.g. myStar 2 and totalStar 3 gives "2/3".
				tvStar.setText(item.myStar + "/" + item.totalStar);
				tvLesson.setBackgroundResource(R.drawable.bg_rectangle_blue);
			} else if (item.category == 2) 
			{
				tvLesson.setText("提升练习");
				tvStar.setVisibility(View.VISIBLE);
				tvStar.setCompoundDrawables(starDrawables[0], starDrawables[1], starDrawables[2], starDrawables[3]);
				tvStar.setText(item.myStar + "/" + item.totalStar);
				tvLesson.setBackgroundResource(R.drawable.bg_rectangle_yellow3);
			} else if (item.category == 3)
			{
				tvLesson.setText("微信练习");
				// Category 3 hides the star text but keeps its space, since INVISIBLE is used
				// rather than GONE.
				tvStar.setVisibility(View.INVISIBLE);
				tvLesson.setBackgroundResource(R.drawable.bg_rectangle_greed2);
			} else if (item.category == 4)
			{

				tvStar.setVisibility(View.VISIBLE);
				tvLesson.setText("配音练习");
				tvLesson.setBackgroundResource(R.drawable.bg_rectangle_blue_54dac9); // 配音图标
				String rate = "";
				if (item.doneStatus) {
					// doneStatus picks the caption: a done task with beatRate 80 shows the
					// beat-rate text with 80, an open one with completeRate 45 shows the
					// completion text with 45.
					rate = "击败了" + item.beatRate + "%的同学";
				} else {
					rate = item.completeRate + "%的同学已完成";
				}

				// 两段 文字
				tvEn.setText(item.cnName);
				tvCn.setText(rate);

				// 去掉星星
				tvStar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

				String myScore = "";
				if (item.doneStatus) {
					myScore = "得分: " + item.myScore +"分" ;
				} else {
					myScore =  "得分: --" ;
				}

				tvStar.setText(myScore);
			}

			// Completion toggles between the done icon and the unfinished label for every
			// category.
			if (item.doneStatus) {
				ivCom.setVisibility(View.VISIBLE);
				tvTask.setVisibility(View.GONE);
			} else {
				ivCom.setVisibility(View.GONE);
				tvTask.setVisibility(View.VISIBLE);
			}

		}

	}

}
