/*
 * Shows homework pictures from a list of URL strings, loading a 100x100 resized version of each
 * into its row. Tapping a picture builds, on demand, a list of HomeworkImageBean objects of type 2
 * from the same URLs and opens ImagePreviewFragment with that list as JSON plus the tapped
 * position. setPicUrls copies the new URLs and drops the cached bean list, so the next tap matches
 * the current URLs.
 */
package com.telnevia.b2s.homework;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.teacherhomework.HomeworkImageBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.teahomework.ImagePreviewFragment;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class HomeworkPicAdapter extends BaseAdapter implements ListConstants,
		ViewHelper {
	/**
	 * Holds its own copy; setPicUrls clears and refills it rather than keeping the caller's list.
	 */
	public ArrayList<String> picUrls = new ArrayList<String>();
	/**
	 * Preview beans cached across taps; null means they are rebuilt from picUrls on the next tap.
	 */
	private ArrayList<HomeworkImageBean> pics;
	private DisplayImageOptions imageOptions = null;
	public PageHost host;

	public HomeworkPicAdapter(PageHost host) {
		this.host = host;
		int radius = DensityUtil.dpToPx(8);
		imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.cour_bg_def,radius, radius, radius, radius);
	}

	public void setPicUrls(ArrayList<String> picUrls) {
		// Null or empty input keeps the current pictures and the cached beans.
		if (picUrls == null || picUrls.size() == 0)
			return;
		this.picUrls.clear();
		this.picUrls.addAll(picUrls);
		pics = null;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return picUrls == null ? 0 : picUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HomeworkPicViewHolder holder = null;
		if (convertView == null) {
			holder = new HomeworkPicViewHolder();
			convertView = View.inflate(parent.getContext(),
					R.layout.item_homework_exercise_pic_img, null);
			holder.bindViews(convertView);
		} else {
			holder = (HomeworkPicViewHolder) convertView.getTag();
		}
		holder.bind(position);
		return convertView;
	}

	public class HomeworkPicViewHolder implements View.OnClickListener {

		private RecycleImageView image;
		// 传值标签
		private int position;

		// 执行绑定
		public void bindViews(View view) {
			view.setTag(HomeworkPicViewHolder.this);
			image = (RecycleImageView) view.findViewById(R.id.mIvPic);
			image.setOnClickListener(this);
		}

		public void bind(int p) {
			// Updated on every bind, so the click handler reports the row this recycled view
			// currently shows.
			this.position = p;

			String url = picUrls.get(p);
			// An empty URL shows the default drawable and skips loading.
			if (TextUtils.isEmpty(url)) {
				image.setImageResource(R.drawable.cour_bg_def);
				return;
			}
			String pics = ImageLoaderUtil.buildResizedUrl(url, 100, 100);
			image.init(pics, imageOptions);
		}

		// 点击事件
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.mIvPic) {
				if (host == null){
					return;
				}
				initImageBeans();
				// The extras carry type 2 beans, which PreviewImageAdapter renders as remote URLs
				// resized to 120x120, and the tapped row index under "id".
				new PageHost.IntentBuilder(host, new ImagePreviewFragment())
						.put("data", JsonWrapper.toJsonString(pics))
						.put("id", position).start();
			}
		}

		// 初始化

		private void initImageBeans() {
			// Built on the first tap from picUrls as they are at that moment. setPicUrls
			// clears it so the next tap rebuilds it.
			if (null == pics) {
				pics = new ArrayList<HomeworkImageBean>();
				int size = picUrls == null ? 0 : picUrls.size();
				HomeworkImageBean bean = null;
				for (int i = 0; i < size; i++) {
					bean = new HomeworkImageBean();
					bean.type = 2;
					bean.picUrl = picUrls.get(i);
					pics.add(bean);
				}
			}

		}

	}

}
