/*
 * Callback receiving the adapter position of a tapped item.
 */
package com.telnevia.b2s.teahomework.widget.adapter;

public interface OnItemClickListener {
	void onItemClick(int position);
}
