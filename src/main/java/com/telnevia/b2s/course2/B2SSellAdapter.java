/*
 * Shows a list of promoted items, each with a cover image and a title, and on a tap reports a
 * click event, then opens either a web page screen or a video player depending on the item's jump
 * type. getView recycles row views through a holder kept in each view's tag. The holder's bind
 * copies the item at a position into its views and remembers it, so onClick acts on the item last
 * bound to that row. The section heading appears only on the first row.
 */
package com.telnevia.b2s.course2;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.activity.VideoActivity;
import com.telnevia.b2s.bean.home.HomeListBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;
import app.adapter.AdapterGroup;
import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.ViewHelper;

import java.util.ArrayList;

public class B2SSellAdapter extends AdapterGroup<HomeListBean.B2SSellBean> implements ListConstants, ViewHelper {

	/**
	 * Shared by every cover in this adapter and built once in the constructor: 10 dp converted to
	 * pixels goes into the first two padding arguments and zero into the others, with a default
	 * placeholder drawable.
	 */
	public com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = null;
	private PageHost parent;

	public B2SSellAdapter(PageHost parent) {
		this.parent = parent;
		int padding = DensityUtil.dpToPx(10.0F);
		imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_picbook_default, padding, padding, 0, 0);
		// Starts empty so that getView and bind have a list to read before any data is set.
		items = new ArrayList<HomeListBean.B2SSellBean>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		B2SSellHolder holder;
		// A row is inflated only when nothing is recycled; otherwise the holder stored in the tag
		// is reused, so that tag must always hold a B2SSellHolder.
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.item_home_sell_b2s, null);
			holder = new B2SSellHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (B2SSellHolder) convertView.getTag();
		}
		holder.bind(position);
		return convertView;
	}


	private class B2SSellHolder implements View.OnClickListener {
		private RecycleImageView cover;
		private CustomTextView titleView;
		private CustomTextView headView; // 头部标题
		/**
		 * Item last bound to this row, read by onClick; it changes whenever the row is recycled
		 * for another position.
		 */
		private HomeListBean.B2SSellBean sellBean;

		private View rootView;

		public B2SSellHolder(View view) {
			cover = (RecycleImageView) view.findViewById(R.id.mIvCourBg);
			headView = (CustomTextView) view.findViewById(R.id.mTvTitle);
			titleView = (CustomTextView) view.findViewById(R.id.mTvCourseTitle);
			rootView = view.findViewById(R.id.mRlRoot);
			rootView.setOnClickListener(this);
		}

		public void bind(int position) {
			sellBean = items.get(position);

			// Set before the null check so that a recycled row always gets the right heading
			// visibility, even when its item is null.
			headView.setVisibility(position == 0 ? View.VISIBLE:View.GONE);
			// A null item leaves the previous texts and image of a recycled row in place.
			if (sellBean == null)
				return;

			headView.setText(sellBean.headTitle);
			String url = ImageLoaderUtil.buildResizedUrl(sellBean.bannerImg, -1, 120);
			cover.init(url, B2SSellAdapter.this.imageOptions);
			rootView.setTag(sellBean);
			titleView.setText(sellBean.title);
		}

		@Override
		public void onClick(View v) {
            int id = v.getId();
			if (id != R.id.mRlRoot) {
				return;
			}

			// A click can arrive with a null item or no host; both end the click before any event
			// is reported.
			if (sellBean == null || parent == null) {
				return;
			}

			JsonWrapper json = new JsonWrapper();
			json.put("isB2sUserOnly", sellBean.isB2sUserOnly).put("isBuy", sellBean.isBuy)
					.put("block", (Object) "hotCourse").put("activityId", (Object) sellBean.id);
			SyncManager.reportEvent("CK_INDEX_ACTIVITY", json.toString());
			// jumpType 1 opens the web screen with request code 5100 and the share data; jumpType
			// 7 plays shareUrl in the video player; any other value only reports the event.
			if (sellBean.jumpType == 1) {
				new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 5100)
						.put("url", sellBean.shareUrl)
						.put("title", sellBean.title)
						.put("shareContent", sellBean.shareText)
						.put("bannerImg", sellBean.shareImg)
						.put("flags", 272)
						.start();
			} else if (sellBean.jumpType == 7) {
				Intent intent = new Intent(parent.getContext(), VideoActivity.class);
				intent.putExtra("videoUrl", sellBean.shareUrl);
				intent.putExtra("videoTitle", sellBean.title);
				if (parent != null) {
					parent.startActivity(intent);
				}
			}
		}
	}

}
