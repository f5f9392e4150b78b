/*
 * A base page built on PageHost that manages a title bar, a background image, a media controller
 * and an error panel, all tied to the inherited rootView. Views are looked up from rootView when
 * first needed and cached in fields, so calls made before rootView exists do nothing or return
 * null. Clicks from the title bar and error panel all go to onClick, which hides the panel or
 * closes the page. dataHelper is paused in onPause, then detached and cleared in onDestroy.
 */
package com.telnevia.b2s.core;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;
import app.player.MediaViewController;
import app.player.PlayerManager;

import com.telnevia.b2s.util.ToastUtil;
import com.telnevia.b2s.R;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.utils.UtilTool;
import com.gardenor.afast.view.RecycleImageView;

/**
 * 基本Fragment
 *
 */
public class BaseTitleFragment extends PageHost implements View.OnClickListener{
    /** 标题栏 */
    protected View titleBar;
    private RecycleImageView backgroundImage;
    /** 数据控制类 */
    protected MediaViewController dataHelper;
	/** 错误view */
	public View errorView;
	/** 错误图标 */
	ImageView errorImage;
	/** 错误文本1 */
	TextView errorPrimaryText;
	/** 错误文本2 */
	TextView errorSecondaryText;

    /**
     * Looks up R.id.RlTitle only once rootView exists, then caches it; until then it returns null,
     * which the title setters check or pass on to ViewUtil.
     */
    public View getTitleBar() {
        if(titleBar == null && rootView != null) {
            titleBar = rootView.findViewById(R.id.RlTitle);
        }
        return titleBar;
    }

    /**
     * Shows the title bar's back button (R.id.left), which closes the page (onClick).
     */
    public void initTitleBar() {
        View view = ViewUtil.setVisibility(getTitleBar(), R.id.left, View.VISIBLE);
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    /**
     * -1 is the value setBackground maps to R.drawable.bg_main.
     */
    public void resetBackground() {
        setBackground(-1);
    }

    /**
     * The R.id.mIvMain view is cached on first lookup, and the call does nothing if the root has
     * no such view. Any res other than -1 is used as given; for example, setBackground(-1) loads
     * bg_main.
     */
    public void setBackground(int res) {
        if(backgroundImage == null && rootView != null) {
            backgroundImage = (RecycleImageView) rootView
                    .findViewById(R.id.mIvMain);
        }
        if(backgroundImage == null) {
            return;
        }
        if(backgroundImage != null) {
            if (res == -1)
                res = R.drawable.bg_main;
            backgroundImage.init(res,ImageLoaderUtil.simpleOptions(res));
        }
    }

    /**
     * Builds the controller once and wires it to PlayerManager's registry; subclasses must call
     * this before using dataHelper, which is null until then and again after onDestroy.
     */
    protected void ensureDataHelper() {
        if (dataHelper == null) {
            dataHelper = new MediaViewController()
                    .setRegistry(PlayerManager.getRegistry());
        }
    }

    /**
     * 显示信息
     *
     * @param message 显示的信息
     */
    @Override
    public void showToast(Object message) {
        // Empty text returns early. An Integer is read as a string resource id, and any other type
        // leaves msg null but still reaches ToastUtil.show. Errors such as an unknown resource id
        // are caught and printed, so a toast cannot crash the page.
        if (message instanceof CharSequence
                && TextUtils.isEmpty((CharSequence) message))
            return;
        try {
            String msg = null;
            if (message instanceof CharSequence) {
                msg = message.toString();
            } else if (message instanceof Integer) {
                msg = getResources().getString((Integer) message);
            }
            ToastUtil.show(msg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** 显示错误
     */
    public void showErrorView(View dataView, int resId, String desc) {
        // An empty tip clears the second text line.
        showErrorView(dataView, resId, desc, "");
    }
    
    /**
     * Black is the default text colour.
     */
    public void showErrorView(View dataView, int resId, String desc, String tip) {
    	showErrorView(dataView, resId, desc, tip, Color.BLACK);
    }

    /** 显示错误
     */
    public void showErrorView(View dataView, int resId, String desc, String tip, int color) {
    	// The data view is hidden first, so content is hidden even when rootView is null and no
    	// panel can be shown.
    	if(dataView != null) {
    		dataView.setVisibility(View.GONE);
    	}
    	if(rootView == null) {
    		return;
    	}
    	// The panel is inflated and attached only once; later calls reuse it and only change the
    	// image and texts, so the colour from the first call stays for later calls.
    	if(errorView == null) {
    		errorView = View.inflate(rootView.getContext(), R.layout.error_layout, null);
    		errorImage = (ImageView)errorView.findViewById(R.id.iv_error_bg);
    		errorPrimaryText = (TextView)errorView.findViewById(R.id.tv_error_content1);
    		errorSecondaryText = (TextView)errorView.findViewById(R.id.tv_error_content2);
    		try {
    			// The 50dp top margin leaves a strip at the top of the root uncovered. If rootView
    			// is not a RelativeLayout the cast fails and is caught, and the panel fields are
    			// still set.
    			LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    			p.topMargin = UtilTool.dip2px(rootView.getContext(), 50);
    			((RelativeLayout)rootView).addView(errorView, p);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		// Clicks on the image or on R.id.view_error reach onClick, which hides the panel.
    		errorImage.setOnClickListener(this);
    		ViewUtil.setClickListener(errorView, R.id.view_error, this);
    		errorPrimaryText.setTextColor(color);
    		errorSecondaryText.setTextColor(color);
    	}
    	
    	errorView.setVisibility(View.VISIBLE);
    	errorImage.setImageResource(resId);
    	errorPrimaryText.setText(desc);
    	errorSecondaryText.setText(tip);
    }
    
    /**
     * Follows the same steps as showErrorView but inflates error_layout_outside and sets no text
     * colour. It shares the errorView field, so whichever method runs first decides the layout
     * both will use. A failed addView is not caught here.
     */
    public void showOutsideErrorView(View dataView, int resId, String desc, String tip) {
    	dataView.setVisibility(View.GONE);
    	if(rootView == null) {
    		return;
    	}
    	if(errorView == null) {
    		errorView = View.inflate(rootView.getContext(), R.layout.error_layout_outside, null);
    		errorImage = (ImageView)errorView.findViewById(R.id.iv_error_bg);
    		errorPrimaryText = (TextView)errorView.findViewById(R.id.tv_error_content1);
    		errorSecondaryText = (TextView)errorView.findViewById(R.id.tv_error_content2);
    		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    		p.topMargin = UtilTool.dip2px(rootView.getContext(), 50);
    		((RelativeLayout)rootView).addView(errorView, p);
    		errorImage.setOnClickListener(this);
    		ViewUtil.setClickListener(errorView, R.id.view_error, this);
    	}
    	
    	errorView.setVisibility(View.VISIBLE);
    	errorImage.setImageResource(resId);
    	errorPrimaryText.setText(desc);
    	errorSecondaryText.setText(tip);
    }

    @Override
    public void onPause() {
        // The controller is paused before the superclass pause runs.
        if (dataHelper != null) {
            dataHelper.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (dataHelper != null) {
            // Clearing the field after detach lets ensureDataHelper build a fresh controller if
            // the page is used again.
            dataHelper.detach();
            dataHelper = null;
        }
        super.onDestroy();
    }

    /**
     * 设置标题
     *
     * @param title 标题
     */
    public void setTitles(Object left, Object title, Object right) {
        // With no title bar, nothing changes and the three setters are skipped.
        View v = getTitleBar();
        if (v == null) {
            return;
        }
        setLeftText(left);
        setTitleText(title);
        setRightText(right);
        // The bar is made visible only after all three slots are set.
        v.setVisibility(View.VISIBLE);
    }

    /**
     * 设置标题栏右上角图标
     *
     * @param resId 资源id
     * @return View
     */
    public View setRightIcon(int resId) {
        View v = getTitleBar();
        if (v == null) {
            return null;
        }
        // Returns null when the bar or its R.id.mIvUp icon is missing. Otherwise it shows the icon
        // and the R.id.right container and returns the container, whose clicks hit the default
        // branch of onClick, so a subclass must handle them.
        ImageView icon = (ImageView) v.findViewById(R.id.mIvUp);
        if (icon == null) {
            return null;
        }
        icon.setImageResource(resId);
        icon.setVisibility(View.VISIBLE);
        View view = ViewUtil.setVisibility(v, R.id.right, View.VISIBLE);
        if (icon != null) {
            view.setOnClickListener(this);
        }
        return view;
    }

    /**
     * 设置左边文字
     *
     * @param left 文字
     * @return View
     */
    public View setLeftText(Object left) {
        View v = getTitleBar();
        if (left != null) {
            View view = ViewUtil.setVisibility(v, R.id.left, View.VISIBLE);
            if(view != null) {
            	view.setOnClickListener(this);
            }
            return ViewUtil.setText(v, R.id.tv_left, left);
        } else {
            // A null value hides the slot with INVISIBLE rather than GONE, so it keeps its space
            // in the layout.
            return ViewUtil.setVisibility(v, R.id.left, View.INVISIBLE);
        }
    }

    /**
     * 设置中间标题文字
     *
     * @param title 文字
     * @return View
     */
    public View setTitleText(Object title) {
        View v = getTitleBar();
        // Each call also shows the left button with its close listener, whether or not a title is
        // given.
        View view = ViewUtil.setVisibility(v, R.id.left, View.VISIBLE);
        if(view != null) {
        	view.setOnClickListener(this);
        }
        if (title != null) {
            ViewUtil.setVisibility(v, R.id.middle, View.VISIBLE);
            return ViewUtil.setText(v, R.id.tv_title, title);
        } else {
            return ViewUtil.setVisibility(v, R.id.middle, View.INVISIBLE);
        }
    }

    /**
     * 设置右边文字
     *
     * @param right 文字
     * @return View
     */
    public View setRightText(Object right) {
        View v = getTitleBar();
        if (right != null) {
                View view = ViewUtil.setVisibility(v, R.id.right, View.VISIBLE);
                if(view != null) {
                	view.setOnClickListener(this);
                }
                return ViewUtil.setText(v, R.id.tv_right, right);
        } else {
            return ViewUtil.setVisibility(v, R.id.right, View.INVISIBLE);
        }
    }

    /**
     * Shows the page's loading (not a text) until the answer's hideLoading.
     *
     * @param cancelable whether back cancels it
     */
    public void showPageLoading(boolean cancelable) {
        showLoading(cancelable);
    }
    
	@Override
	public void onClick(View v) {
		// All error-panel ids hide the panel, R.id.left closes the page, and other ids are
		// ignored, so subclasses that override this should call super to keep that behaviour.
		switch (v.getId()) {
		case R.id.iv_error_bg:
		case R.id.tv_error_content1:
		case R.id.tv_error_content2:
		case R.id.view_error:
			hideErrorView();
			break;
		case R.id.left:
			close(true);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * The panel is only hidden, not removed; it stays attached and is reused by the next
	 * showErrorView.
	 */
	public void hideErrorView() {
		if(errorView != null) {
			errorView.setVisibility(View.GONE);
		}
	}

    /**
     * 重置页面
     */
    public void reset() {
    }
}
