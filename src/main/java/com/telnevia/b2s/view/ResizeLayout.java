/*
 * Infers whether the soft keyboard is up by comparing this layout's bottom edge across layout
 * passes, reporting to an optional listener. The first pass stores the bottom as the reference and
 * reports KEYBOARD_INIT; later passes only ever raise the reference. A bottom smaller than the
 * reference reads as shown, and a bottom back at the reference as hidden.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * @function 当键盘弹出、收起的时候会收到相应的回调，进行响应的变化。
 */
public class ResizeLayout extends RelativeLayout {
	
	private OnKeyBoardChangeListener keyBoardChangeListener;
	private boolean initialized ;
	private boolean keyboardShown ;
	private int maxHeight;
	public static final byte KEYBOARD_SHOWN = -3;	//键盘显示
	public static final byte KEYBOARD_HIDDEN = -2;	//键盘隐藏
	public static final byte KEYBOARD_INIT = -1;	//键盘初始化
	
	public void setOnKeyBoardChangeListener(OnKeyBoardChangeListener listener){
		this.keyBoardChangeListener = listener;
	}
	public ResizeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizeLayout(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!initialized){	// 当布局初始化完成，对键盘的状态记录初始化。
			initialized = true;
			// b is the bottom edge in parent coordinates, so the reference is a position, not a
			// measured height.
			maxHeight = b ;
			if (keyBoardChangeListener != null){
				keyBoardChangeListener.onKeyBoardChanged(KEYBOARD_INIT);
			}
		}else{
			maxHeight = maxHeight < b  ? b : maxHeight;
		}
		
		if (!initialized){
			return;
		}
		// Runs on every pass while the bottom stays raised, so KEYBOARD_SHOWN can be reported more
		// than once.
		if (maxHeight > b ){	//当最大高度大于现在的高度，显然键盘弹出。
			keyboardShown = true;
			if (keyBoardChangeListener != null){
				keyBoardChangeListener.onKeyBoardChanged(KEYBOARD_SHOWN);
			}
		}
		if (keyboardShown){ //键盘是弹出的状态。
			if (maxHeight == b){ //键盘隐藏。
				keyboardShown = false;
				if (keyBoardChangeListener != null){
					keyBoardChangeListener.onKeyBoardChanged(KEYBOARD_HIDDEN);
				}
			}
		}
	}

	public interface OnKeyBoardChangeListener{
		public void onKeyBoardChanged(int state);
	}
	
}
