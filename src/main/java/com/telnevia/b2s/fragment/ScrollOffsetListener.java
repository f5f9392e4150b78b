/*
 * Shows the header view once the list scrolls past its first row and hides it while row 0 is the
 * first visible row. Scroll state changes and positions are logged through the given PageHost when
 * it is not null.
 */
package com.telnevia.b2s.fragment;

import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;

import app.frame.PageHost;

public class ScrollOffsetListener implements AbsListView.OnScrollListener {
	private int scrollY;
	private SparseArray itemSizes = new SparseArray(0);
	private int firstVisibleItem = 0;
	private PageHost logger;
	private View headerView;

	public ScrollOffsetListener(PageHost logger, View header) {
		this.logger = logger;
		headerView = header;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		logMessage("scrollState=" + scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		try {
			this.firstVisibleItem = firstVisibleItem;
			// Position 0 is the blank spacer row in FindFragment, so the header appears only once
			// content scrolls up past it.
			if (firstVisibleItem==0) {
				headerView.setVisibility(View.INVISIBLE);
			}else {
				headerView.setVisibility(View.VISIBLE);
			}

			logMessage("getScrollY()=" + scrollY + ", firstVisibleItem="
							+ firstVisibleItem + ", visibleItemCount="
							+ visibleItemCount + ", totalItemCount="
							+ totalItemCount);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private int computeScrollY() {
		int itemTop = 0;
		for (int i = 0; i < firstVisibleItem; i++) {
			ItemSize item = (ItemSize) itemSizes.get(i);
			if (item != null) {
				itemTop += item.height;
			}
		}
		ItemSize firstViewTop = (ItemSize) itemSizes.get(firstVisibleItem);
		if (firstViewTop == null) {
			firstViewTop = new ItemSize();
		}
		itemTop -= firstViewTop.offset;
		return itemTop;
	}

	class ItemSize {
		int offset = 0; // 在Y轴方向的位移偏移
		int height = 0; // 自身高度
	}

	private void logMessage(String msg) {
		// A null host turns logging into a no-op.
		if (logger == null)
			return;
		logger.log(msg);
	}
}
