/*
 * Feeds a list widget with one row per course-type tab, using the row layout item_sel_cour. Rows
 * are recycled through a view holder stored as the row view's tag, so each getView call either
 * reuses that holder or inflates a new row and attaches a fresh one. Every bind sets the tab name,
 * shows the VIP badge only for the "vipCourse" tab type, loads the tab icon through the shared
 * Universal Image Loader instance, and hides the divider on the first row.
 */
package com.telnevia.b2s.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.CourTypeBean;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import app.frame.PageHost;

/**  选择班型 adapter */
public class CourseTypeAdapter extends BaseAdapter {

	private Context context;
	private List<CourTypeBean.TabBean> tabs = null;
	private ImageLoader imageLoader = null;
	private DisplayImageOptions imageOptions = null;
	private PageHost fragment;

	/**
	 * The context is taken from the host's activity at construction, and the caller's list itself
	 * is kept, so later changes to it show once the adapter is notified.
	 */
	public CourseTypeAdapter(PageHost fragment, List<CourTypeBean.TabBean> tabs) {
		this.fragment = fragment;
		this.context = this.fragment.getActivity();
		this.imageLoader = ImageLoader.getInstance();
		this.tabs = tabs;
		this.imageOptions = ImageLoaderUtil.simpleOptions(R.drawable.icon_course);
	}

	@Override
	public int getCount() {
		return tabs == null ? 0 : tabs.size();
	}


	@Override
	public Object getItem(int position) {
		return tabs == null ? null : tabs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CourTypeBean.TabBean tabBean = tabs.get(position);
		TabViewHolder tabViewHolder;

		// A recycled row already carries its holder as its tag; only a fresh row is inflated, with
		// attachToRoot false so the list adds it itself.
		if (convertView != null) {
			tabViewHolder = (TabViewHolder) convertView.getTag();
		} else {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.item_sel_cour, parent, false);
			tabViewHolder = new TabViewHolder(convertView);
			convertView.setTag(tabViewHolder);
		}

		//隐藏第一个显示条
		if(position == 0){
			tabViewHolder.divider.setVisibility(View.GONE);
		}else{
			tabViewHolder.divider.setVisibility(View.VISIBLE);
		}

		tabViewHolder.name.setText(tabBean.tabName);
		// Putting the constant first keeps a null tabType from throwing; such a tab simply gets no
		// badge.
		if ("vipCourse".equals(tabBean.tabType))
			tabViewHolder.vipIcon.setVisibility(View.VISIBLE);
		else
			tabViewHolder.vipIcon.setVisibility(View.GONE);
		imageLoader.displayImage(tabBean.icon, tabViewHolder.icon, imageOptions);

		return convertView;
	}

	/** 选择班型 item 的view */
	private static class TabViewHolder {
		ImageView icon;
		ImageView vipIcon;
		TextView name;
		View divider;

		public TabViewHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.iv_courType_icon);
			vipIcon = (ImageView) view.findViewById(R.id.iv_courType_vip);
			name = (CustomTextView) view.findViewById(R.id.tv_courType_name);
			divider = view.findViewById(R.id.view_line);
		}
	}

}
