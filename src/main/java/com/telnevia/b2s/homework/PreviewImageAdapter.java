/*
 * Renders a list of HomeworkImageBean previews, choosing how to load each by its type: type 1 by
 * id, type 2 as a resized remote URL, anything else as a local file. The close button appears only
 * on local-file rows. Its click sends message 18001 to the host with the row position; the adapter
 * does not change beans itself.
 */
package com.telnevia.b2s.homework;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.teacherhomework.HomeworkImageBean;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class PreviewImageAdapter extends BaseAdapter implements ViewHelper {
	public ArrayList<HomeworkImageBean> beans;
	public PageHost host;
	private DisplayImageOptions imageOptions = null;

	public PreviewImageAdapter(PageHost host) {
		this.host = host;
		int radius = DensityUtil.dpToPx(8);
		imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.cour_bg_def,radius, radius, radius, radius);
	}

	/**
	 * Keeps the caller's list by reference; later edits to it show after the next
	 * notifyDataSetChanged.
	 */
	public void setBeans(ArrayList<HomeworkImageBean> beans) {
		this.beans = beans;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return beans == null ? 0 : beans.size();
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
		PreviewImageViewHolder holder = null;
		if (convertView == null) {
			holder = new PreviewImageViewHolder();
			convertView = View.inflate(parent.getContext(),
					R.layout.item_homework_exercise_preview_img, null);
			holder.bindViews(convertView);
		} else {
			holder = (PreviewImageViewHolder) convertView.getTag();
		}
		holder.bind(position);
		return convertView;
	}

	public class PreviewImageViewHolder implements View.OnClickListener {

		private RecycleImageView image;
		private ImageView closeButton;

		// 数据源
		private HomeworkImageBean bean;
		/**
		 * Refreshed on each bind so the close click reports the row now shown by this recycled
		 * view.
		 */
		private int position;

		// 执行绑定
		public void bindViews(View view) {
			view.setTag(PreviewImageViewHolder.this);
			image = (RecycleImageView) view.findViewById(R.id.mIvPic);
			closeButton = (ImageView) view.findViewById(R.id.mIvClose);
			closeButton.setOnClickListener(this);
		}

		public void bind(int position) {
			this.position = position;
			bean = beans.get(position);

			// A null entry returns early, leaving the recycled view with its previous content.
			if (bean == null) {
				return;
			}

			if (bean.type == 1) {
				image.init(bean.id);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				closeButton.setVisibility(View.GONE);
			} else if (bean.type == 2) {
				String pics = ImageLoaderUtil.buildResizedUrl(bean.picUrl, 120, 120);
				image.init(pics);
				closeButton.setVisibility(View.GONE);
			} else {
				image.init("file://" + bean.path, imageOptions);
				closeButton.setVisibility(View.VISIBLE);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		}

		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.mIvClose) {
				PageHost host = PreviewImageAdapter.this.host;
				PreviewImageAdapter.this.host.sendMessage(18001, position, Integer.valueOf(0), 0);
			}
		}

	}

}
