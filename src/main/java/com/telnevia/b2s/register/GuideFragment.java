/*
 * Runs the first-run guide: a ViewPager over three inflated pages, a row of dot indicators, and
 * login and register buttons. On first view creation it sets "isFirstInstall" in ConfigStore, then
 * checks the phone permission at most once per two days. That window is kept by a timestamp in
 * SharedPrefs, and the requestPermissionCheck event re-runs the check. When the page changes, the
 * previous dot returns to normal and the selected dot takes its page's colour. The pager adapter
 * hands out the same View objects stored in pages.
 */
package com.telnevia.b2s.register;

import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.register.Register;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.util.SharedPrefs;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.log.Logger;
import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost;
import z.store.ConfigStore;

import java.util.ArrayList;

/**
 * 引导相关主页
 *
 */
public class GuideFragment extends PageHost
		implements ViewPager.OnPageChangeListener, View.OnClickListener {

	public static final int requestGuideAdvance = 1100;
	// 登录
	public static final int requestGuideLogin = 1101;
	
	// 首次安装提示消息开关
	public static final String firstInstallMsgSwitchKey = "isFirstInstallMsgSwitch";

	// 权限弹窗提示键值
	public static final String permissionCheckKey = "key_check_permission_phone_state";
 	
	public static final int requestPermissionCheck = 1102;

	private static final String pageName = "引导页";

	private ViewPager viewPager;

	private LinearLayout dotGroup;
	
	private View placeholderView;

	private CustomTextView titleView;
	
	private GuidePagerAdapter pagerAdapter = null;
	
	private ClickThrottle clickGuard = new ClickThrottle();

	private ArrayList<View> pages = new ArrayList<View>();

	private ImageView[] dots = null;

	/**
	 * Index of the highlighted dot, so that onPageSelected can reset it. Starting at 0 matches the
	 * blue dot set in createDots.
	 */
	private int currentPage = 0;
	
	StringBuilder logBuilder = new StringBuilder();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (null == rootView) {
			rootView = inflater.inflate(R.layout.frg_guide, null);
			setPageName("引导页面");
			setupViews();
			// Runs after setupViews, and also registers the permission event and runs the first
			// permission check.
			saveFirstInstallFlag();
		}
		return rootView;
	}

	
	private void setupViews() {
		viewPager = (ViewPager) findView(R.id.mVp);

		dotGroup = (LinearLayout) findView(R.id.mLlDotGroup);

		// pages must be filled before the adapter and the dots are made, because both read
		// pages.size().
		createPages();
		pagerAdapter = new GuidePagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		createDots();
		viewPager.setCurrentItem(0);
		pagerAdapter.notifyDataSetChanged();
	}
	
	// 保存安装
	private void saveFirstInstallFlag() {
		// Registration lets onMessage re-run the permission check when requestPermissionCheck
		// arrives.
		registerEvent(requestPermissionCheck);
		// 标记已安装
		try {
			ConfigStore.PrefsStore.putBoolean("isFirstInstall",
					"isFirstInstall", true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		checkPhonePermission();
	}

	/**
	 * 判断通知栏是否开启
	 */
	private static boolean isNotificationEnabled() {
		// Starts true, so an exception reports notifications as enabled; the return in finally
		// hands back whatever isOpened holds.
		boolean isOpened = true;
		try {
			isOpened = NotificationManagerCompat.from(DensityUtil.context).areNotificationsEnabled();
			Logger.i("checkNotificationSwitch >>> " + isOpened);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return isOpened;
		}
	}

	
	/**
	 * 创建pager
	 */
	private void createPages() {
		// Without a root view no pages are created, and the pager and the dot row stay empty.
		if (null == rootView) {
			return;
		}
		// 蓝色布局
		View blue = View.inflate(rootView.getContext(), R.layout.item_guide_blue, null);
		// 黄色布局
		View yellow = View.inflate(rootView.getContext(), R.layout.item_guide_yellow, null);
		// 红色布局
		View red = View.inflate(rootView.getContext(), R.layout.item_guide_red, null);

		pages.add(blue);
		pages.add(yellow);
		pages.add(red);
	}
	
	
	
	@Override
	public void onClick(View v) {
		if (clickGuard.isFastClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.mBtnLogin: // 直接登录
			Logger2.onEvent(pageName, "登录");
			// Login is started for a result with request code 7.
			new IntentBuilder(this, new LoginFragment()).startForResult(7);
			break;
		case R.id.mBtnReg: // 免费注册
			Logger2.onEvent(pageName, "注册");
			// The register page receives a new, empty Register object under "data".
			new IntentBuilder(this, new RegisterMobileFragment()).put("data", new Register()).start();
			break;
		}
	}
	

	private void createDots() {
		int len = pages.size();

		// 清空之前创建的点
		if (dotGroup.getChildCount() > 0) {
			dotGroup.removeAllViews();
		}

		LinearLayout.LayoutParams params = null;
		// Each side margin is 8 dp in pixels; at density 2.0 that is 16 px.
		float density = DensityUtil.metrics.density;
		dots = new ImageView[len];
		for (int i = 0; i < len; i++) {
			// An early return here leaves later slots of dots null.
			if (null == rootView) {
				return;
			}
			ImageView iv = new ImageView(rootView.getContext());
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = params.rightMargin = (int) (8 * density);
			iv.setLayoutParams(params);
			if (i == 0) {
				iv.setImageResource(R.drawable.guide_dot_blue);
			} else {
				iv.setImageResource(R.drawable.guide_dot_normal);
			}

			dots[i] = iv;
			dotGroup.addView(iv);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	@Override
	public void onPageSelected(int page) {
		// Moving from page 0 to page 2 sets dot 0 to normal, dot 2 to red, and currentPage to 2.
		// An index above 2 would leave imgId at 0, but there are only three pages.
		dots[currentPage].setImageResource(R.drawable.guide_dot_normal);
		int imgId = 0;
		if (page == 0) {
			imgId = R.drawable.guide_dot_blue;
		} else if (page == 1) {
			imgId = R.drawable.guide_dot_yellow;
		} else if (page == 2) {
			imgId = R.drawable.guide_dot_red;
		}

		dots[page].setImageResource(imgId);
		currentPage = page;
	}

	
	
	/**检查读电话权限**/
	private void checkPhonePermission() {
		if (null == rootView) {
			return;
		}
		SharedPrefs.setAppContext(rootView.getContext());

		// Times are in seconds. 2*24*60*60 = 172800, so with a last save at 100000 and now at
		// 300000 the difference, 200000, triggers the request and 300000 is stored.
		int nowSec = SyncManager.nowSeconds();
		// 上一次询问时间
		int latestSave = SharedPrefs.getInt(permissionCheckKey, permissionCheckKey);
		int diffSec = nowSec - latestSave;
		if (diffSec > (2 * 24 * 60 * 60)) {
			// 电话权限判断
			PermissionUtil.checkFragmentPermissions(this, new int[]{18950});
			SharedPrefs.putInt(permissionCheckKey, permissionCheckKey, nowSec);
		}
	}
	
	@Override
	public void onMessage(int action, int type, Object obj) {
		switch (action) {
		case requestPermissionCheck:
			// A re-check on this event still obeys the two-day window.
			checkPhonePermission();
			break;
		default:
			super.onMessage(action, type, obj);
			break;
		}
	}

	
	// 加载pager
	private class GuidePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Page count comes from the pages list, which createPages fills with three views.
			return pages != null ? pages.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == (View) obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int pos) {
			// The cached view is added as it is, and destroyItem removes it again. Because the
			// returned object is the view itself, isViewFromObject can compare by identity.
			View view = pages.get(pos);
			container.addView(pages.get(pos));
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int pos, Object obj) {
			container.removeView((View) obj);
		}

	}

}
