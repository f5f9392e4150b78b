/*
 * Shows one image tile per practice module and routes a tap to the matching screen. setData swaps
 * the list and notifies, and getView recycles rows through a ModuleViewHolder kept as the row's
 * tag. bind puts the current bean and the new-flag view onto the row as tags tag_first and
 * tag_second. onClick reads those tags back, hides the flag, records the module's reportUpTime in
 * preferences under "reportUpTime" plus the type, then opens a SecondAct page for types 5 to 8 or
 * shows a toast for any other type.
 */
package com.telnevia.b2s.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.HappyPracticeBean;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnevia.b2s.util.ToastUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import z.store.ConfigStore;
import app.frame.Logger2;
import app.frame.PageHost;

public class HappyPracticeAdapter extends BaseAdapter {

	private ImageLoader imageLoader;
	private PageHost fragment;
	private ArrayList<HappyPracticeBean.PracticeModuleBean> items;
	private DisplayImageOptions imageOptions;
	
	public HappyPracticeAdapter(PageHost fragment) {
		this.fragment = fragment;
		this.imageLoader = ImageLoader.getInstance();
		this.imageOptions = ImageLoaderUtil.simpleOptions(R.drawable.bg_item_happy);
	}

	/**
	 * Null or empty data is stored and notified too, so the list clears any rows shown before.
	 */
	public void setData(ArrayList<HappyPracticeBean.PracticeModuleBean> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		if (items == null || items.size() == 0) return null;
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ModuleViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.happy_exercise_module_item, null);
			holder = new ModuleViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ModuleViewHolder) convertView.getTag();
		}
		holder.bind(position);
		return convertView;
	}
	
	/**
	 * Non-static so it can read the adapter's items, loader and options; the same object also
	 * serves as the row's click listener.
	 */
	private class ModuleViewHolder implements View.OnClickListener {
		private View itemView;
		private RecycleImageView icon;
		private View newFlag;
		
		public ModuleViewHolder(View itemView) {
			this.itemView = itemView;
			this.icon = (RecycleImageView)itemView.findViewById(R.id.module_icon_iv);
			this.newFlag = itemView.findViewById(R.id.module_new_flag);
			this.itemView.setOnClickListener(this);
		}
		
		public void bind(int position) {
			HappyPracticeBean.PracticeModuleBean bean = items.get(position);
			// A null entry returns early, leaving the recycled row as it was last bound.
			if (bean == null) return;
			
			imageLoader.displayImage(bean.cover, icon, imageOptions);
			itemView.setTag(R.id.tag_first, bean);

			// 上次记录的更新时间与当前不同时显示新标记
			String showRedDot = ConfigStore.PrefsStore.getString("showRedDot", "reportUpTime" + bean.type);
			// Example: for type 5 the key is "reportUpTime5"; a stored "A" against a bean time "B"
			// shows the flag, and once a click stores "B" the next bind hides it. TextUtils.equals
			// counts two nulls as equal.
			newFlag.setVisibility( (!TextUtils.equals(showRedDot, bean.reportUpTime)) ? View.VISIBLE : View.GONE);
			itemView.setTag(R.id.tag_second, newFlag);
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Only a view whose id is R.id.root is handled, so the row layout's root must carry
			// that id for taps to do anything.
			case R.id.root:
				Object second = v.getTag(R.id.tag_second);
				if (second instanceof View) {
					View flag = (View)second;
					if (flag.getVisibility() == View.VISIBLE)
						flag.setVisibility(View.GONE);
				}
				
				Object tag = v.getTag(R.id.tag_first);
				if (tag == null || !(tag instanceof HappyPracticeBean.PracticeModuleBean)) return;
				
				HappyPracticeBean.PracticeModuleBean bean = (HappyPracticeBean.PracticeModuleBean)tag;
				// The time is stored before the type is checked, so even an unsupported type stops
				// showing its flag on later binds.
				ConfigStore.PrefsStore.putString("showRedDot", "reportUpTime" + bean.type, bean.reportUpTime);
				if (bean.type == 6)
				{
					Logger2.onEvent("开心练页面", "绘本图书馆入口点击");
					SecondAct.gotoFrag(itemView.getContext(), 13100);
				}
				else if (bean.type == 5)
				{
					Logger2.onEvent("开心练页面", "奇幻大冒险入口点击");
					SecondAct.gotoFrag(itemView.getContext(), 7500);
				}
				else if (bean.type == 7) 
				{
					Logger2.onEvent("开心练页面", "星星成长树入口点击");
					SecondAct.gotoFrag(itemView.getContext(), 2100);
				}
				else if (bean.type == 8)
				{
					Logger2.onEvent("开心练页面", "成长战斗入口点击");
					SecondAct.gotoFrag(itemView.getContext(), 12500);
				}
				else
				{
					ToastUtil.show("该版本不支持查看此数据");
				}
				break;
			default:
				break;
			}
		}
	}

}
