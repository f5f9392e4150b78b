/*
 * Wraps one RecyclerView item and caches its child views by id in a SparseArray. Each id is
 * searched in the item's tree on first use and served from the cache after that, and the setters
 * return the holder for chaining.
 */
package com.telnevia.b2s.teahomework.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
	private SparseArray<View> views = new SparseArray<>();

	public ItemViewHolder(View itemView) {
		super(itemView);
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int id) {
		View v = views.get(id);
		if (v == null) {
			v = itemView.findViewById(id);
			views.put(id, v);
		}
		return (T) v;
	}

	public ItemViewHolder setText(int id, CharSequence text) {
		((TextView) findView(id)).setText(text);
		return this;
	}

	public ItemViewHolder setImageResource(int id, int res) {
		((ImageView) findView(id)).setImageResource(res);
		return this;
	}

	/**
	 * Delegates loading to the caller's loader, passing the url the loader carries.
	 */
	public ItemViewHolder setImage(int id, ImageLoader loader) {
		ImageView iv = findView(id);
		loader.load(iv, loader.getUrl());
		return this;
	}

	abstract static class ImageLoader {
		private String url;

		public ImageLoader(String url) {
			this.url = url;
		}

		abstract void load(ImageView view, String url);

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
}
