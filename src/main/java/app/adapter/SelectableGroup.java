/*
 * A group whose selected row is swapped for a placeholder row. select replaces the row's id in the
 * adapter's id list with the placeholder's id and restores the earlier row's id. It builds the
 * placeholder view from this group's getView, refreshes the adapter, then plays the URL through
 * mediaController. updateSelection puts the swap back after ids are rebuilt.
 */
package app.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import app.player.MediaViewController;

/**
 * 带可展开item的group
 */
public class SelectableGroup<T> extends AdapterGroup<T> {
	/**
	 * Its id decodes to a group only after it has been passed to addGroup.
	 */
	public SingleViewGroup placeholder = new SingleViewGroup(null);
	/**
	 * -1 means no row is selected.
	 */
	protected int selectedPosition = -1;
	protected MediaViewController.ViewOptions viewOptions = new MediaViewController.ViewOptions();
	protected MediaViewController mediaController;
	
	// 更新选择状态
	public void updateSelection() {
		if (selectedPosition != -1) {
			// A selection past the current items is dropped, not shown.
			if (selectedPosition >= items.size()) {
				selectedPosition = -1;
				return;
			} else {
				// Ids rebuilt by addItems hold the plain row id again, so the swap must be redone.
				adapter.replaceItemId(getItemId(selectedPosition),
                        this.placeholder.getItemId(0));
			}
		}
	}

    // 展开播放
	public void select(String url, int position, View view) {
		// An empty URL changes neither the selection nor playback.
		if (TextUtils.isEmpty(url)) { return; }
		
		// Selecting the same row again skips the swap and only plays again.
		if (this.selectedPosition != position) {
			Long placeHolderId = this.placeholder.getItemId(0);
			if (this.selectedPosition != -1) {
				// 取消之前的选择
				adapter.replaceItemId(placeHolderId, getItemId(selectedPosition));
			}
			// 添加Select
			adapter.replaceItemId(getItemId(position), placeHolderId);
			selectedPosition = position;
			
			// The old placeholder view is passed as convertView, so this group's getView can reuse
			// it.
			this.placeholder.view = this.getView(position, this.placeholder.view, (ViewGroup)view.getParent());
			
			// The id list changed, so the list must redraw.
			adapter.notifyDataSetChanged();
		}

		// 播放，低16位为位置，高位为groupIndex
		mediaController.play(url, selectedPosition | groupIndex << 16, this.viewOptions);
	}
	
}
