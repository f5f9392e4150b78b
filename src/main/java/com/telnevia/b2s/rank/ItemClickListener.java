/*
 * Callback for a click on one list item, given its view and position.
 */
package com.telnevia.b2s.rank;

import android.view.View;

/**
 * 列表单项事件
 */
public interface ItemClickListener {

    public void onItemClick(View v, int position);

}
