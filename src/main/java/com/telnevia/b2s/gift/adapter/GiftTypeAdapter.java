/*
 * Feeds a list of gift categories into rows that each show a title and a cover image. The host
 * page supplies the list through setTypes, which replaces the whole list and triggers a redraw.
 * getView reuses rows through a holder stored in each row's tag, and the holder's bind fills the
 * row for one position. Tapping a cover logs an event and opens a page that receives the category
 * serialized as JSON.
 */
package com.telnevia.b2s.gift.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telnevia.b2s.R;
import com.telnevia.b2s.account.PicBookConstants;
import com.telnevia.b2s.bean.account.MyGiftTypeBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.Logger2;
import app.frame.JsonWrapper;
import app.frame.PageHost;

/** 
 * 礼包分类列表适配器
 */
public class GiftTypeAdapter extends BaseAdapter implements ListConstants {
	/** 宿主 */
	private PageHost host;

	/** 列表数据项 */
	private ArrayList<MyGiftTypeBean.GiftTypeBean> types = new ArrayList<MyGiftTypeBean.GiftTypeBean>();
	/** 图片加载参数 */
	private DisplayImageOptions imageOptions;

	public GiftTypeAdapter(PageHost host) {
		this.host = host;

		// The 5dp value is converted to pixels once and passed for all four corner or padding
		// parameters of the shared display options, with bg_gift_type as the default drawable.
		int radius = DensityUtil.dpToPx(5.0F);
		imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_gift_type, radius, radius, radius, radius);
	}

	public void setTypes(ArrayList<MyGiftTypeBean.GiftTypeBean> types) {
		this.types = types;
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so setTypes(null) shows no rows.
		return types == null ? 0 : types.size();
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
		GiftTypeViewHolder viewHolder = null;
		// A new row is inflated only when there is none to recycle; bindViews stores the holder as
		// the row's tag, which is what the else branch reads back.
		if (view == null) {
			view = View.inflate(parent.getContext(), R.layout.item_acc_my_gift, null);
			viewHolder = new GiftTypeViewHolder();
			viewHolder.bindViews(view);
		} else {
			viewHolder = (GiftTypeViewHolder) view.getTag();
		}
		viewHolder.bind(i);
		return view;
	}

	class GiftTypeViewHolder implements View.OnClickListener {
		/** 绘本视频封面 */
		private RecycleImageView coverView;
		/** 标题 */
		private CustomTextView nameView;

		/** 当前绘本实体 */
		private MyGiftTypeBean.GiftTypeBean type;
		/** 位置 */
		private int position;

		public void bindViews(View convertView) {
			convertView.setTag(this);

			nameView = (CustomTextView) convertView.findViewById(R.id.mTvTypeName);
			
			coverView = (RecycleImageView) convertView.findViewById(R.id.mIvPic);
			coverView.setOnClickListener(this);
		}

		public void bind(int i) {
			this.position = i;
			this.type = types.get(i);
			if (type == null) {
				return;
			}
			nameView.setText(type.title);

			String url = ImageLoaderUtil.buildResizedUrl(type.coverImg, 60, 67);
			coverView.init(url, imageOptions);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mIvPic:
				Logger2.onEvent("个人中心", "我的礼包点击");
				if (type == null) {
					return;
				}
				new PageHost.IntentBuilder(host, new PicBookConstants()).put("data", JsonWrapper.toJsonString(type)).start();
				break;
			 default:
				 break;
			}
		}
	}

}
