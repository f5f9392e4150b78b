/*
 * Shows the user's growth levels as swipeable level pages loaded by one network request, and can
 * share a screenshot of the current level. onCreateView inflates the layout once, wires the pager
 * and sends the request. onHttpOK parses the same "data" object into two beans, and bindGrowthData
 * builds one page view per big level and jumps to the user's level. Selecting or dragging pages
 * recolours the background by level status and scales neighbouring pages. Tapping share fills a
 * lazily inflated share view, then a delayed message captures it and sends it to a channel chosen
 * by the saved version bean.
 */
package com.telnevia.b2s.growth;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.AppVersionBean;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.growth.GrowBean;
import com.telnevia.b2s.bean.growth.MyGrowthBean;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.util.AdHelper;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ScreenShotUtil;
import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.gardenor.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的成长
 */
public class MyGrowthFragment extends BaseTitleFragment implements ViewPager.OnPageChangeListener, HttpRequest.HttpCallback, ApiCodes {

	public static final String TITLE = "我的成长";

	public static final int ACTION_DATA = 12900;
	/**
	 * Message code handled in onMessage, where the filled share view is captured and shared.
	 */
	public static final int ACTION_SHARE = 12901;

	/**
	 * Indexed by the user's level minus one, capped at index 6, to pick the share background; e.g.
	 * level 3 uses the third entry and any level above 7 uses the last.
	 */
	public static final int[] SHARE_IMAGES = { R.drawable.share_image1, R.drawable.share_image2, R.drawable.share_image3, R.drawable.share_image4, R.drawable.share_image5,
			R.drawable.share_image6, R.drawable.share_image7 };
	/**
	 * Grey versions, in the same order as SHARE_IMAGES.
	 */
	public static final int[] SHARE_IMAGES_GREY = { R.drawable.share_image1_grey, R.drawable.share_image2_grey, R.drawable.share_image3_grey, R.drawable.share_image4_grey,
			R.drawable.share_image5_grey, R.drawable.share_image6_grey, R.drawable.share_image7_grey };

	/**
	 * Drops taps that follow the previous one too quickly; onClick checks it first.
	 */
	private ClickThrottle clickFilter = new ClickThrottle();

	/** 页面 */
	private RelativeLayout pageLayout;
	/** 滚动控制器 */
	private ViewPager viewPager;
	/** 等级 */
	private GrowLevelItem[] pageItems = null;
	/** 分页适配器 */
	private GrowthLevelAdapter pagerAdapter = null;
	/** 分也视图集合 */
	private List<View> pageViews = new ArrayList<View>();

	/** 我的成长信息 */
	private MyGrowthBean growthBean;
	/** The same growth data as the level pages read it, with the user's level as its category */
	private GrowBean levelsBean;
	/** 根布局 */
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across calls, so views are looked up and the request is sent
		// only on the first call; later calls return the same view.
		if (super.rootView == null) {
			super.rootView = inflater.inflate(R.layout.frag_my_growth, null);

			setTitle("我的成长页");

			initViews();

			startLoading();
		}

		return super.rootView;
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		Logger2.onEvent(TITLE, "页面进入");

		// Avatar options are built here so that they exist before initShareView loads the share
		// photo.
		photoOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, screen.dpToPx(300.0F));

		errorView = findView(R.id.view_error);
		// This field holds the inner root layout whose background setPageBackground changes, not
		// the inflated page kept in super.rootView.
		rootView = findView(R.id.rl_root);
		viewPager = (ViewPager) findView(R.id.vp_growth_level);
		pageLayout = (RelativeLayout) findView(R.id.rl_page);

		// Keeps two pages on each side attached, so the neighbour that onPageScrolled scales is
		// present.
		viewPager.setOffscreenPageLimit(2);

		pagerAdapter = new GrowthLevelAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(this);

	}

	/** 开始加载数据 */
	private void startLoading() {
		showLoading(true);
		requestGrowth();
	}

	/***************************************
	 * 
	 * 数据分析
	 * 
	 **************************************/

	// 获取我的成长
	private void requestGrowth() {
		// The result arrives in onHttpOK or onHttpError on this fragment.
		new HttpRequest().setCallback(this).setUrl(ApiUrls.FIGHTER_GROW_DETAIL_URL).send(this);
	}

	/** 绑定数据 */
	private void bindGrowthData() {
		// A missing body or info block shows the retry error instead of empty pages.
		if (growthBean == null || growthBean.info == null) {
			showError("数据加载失败", "点击重试");
			return;
		}

		// 显示分享按钮
		ViewUtil.setVisibility(super.rootView, R.id.tv_share, View.VISIBLE);

		showContent();
		ArrayList<MyGrowthBean.BigLevelBean> allLevels = growthBean.list;
		// 计算页面数量
		int pageCount = allLevels == null ? 0 : allLevels.size();
		// 重新调整显示页数量
		viewPager.setOffscreenPageLimit(2);
		// Gives pageItems one slot per big level before the loop fills them; the adapter's count
		// comes from this array.
		resizePageItems(pageCount);
		int infoLevel = growthBean.info.lightCategory;// 快速获取当前用户等级
		// levelsBean is parsed from the same data as growthBean, and every page item binds it with
		// its own index.
		levelsBean.category = infoLevel;

		// The first big level's honor sets the first background; onPageSelected then replaces it
		// by the selected level's status.
		if (pageCount > 0) {// 设置页面背景
			MyGrowthBean.BigLevelBean bigLevelBean = allLevels.get(0);
			setPageBackground(bigLevelBean.honor != 0);
		}

		// 创建View集合
		for (int i = 0; i < pageCount; i++) {
			MyGrowthBean.BigLevelBean bigLevelBean = allLevels.get(i);
			// 初始化视图
			GrowLevelItem item = new GrowLevelItem(MyGrowthFragment.this);
			item.bind(levelsBean, i);
			pageItems[i] = item;
			// The adapter and onPageScrolled read pageViews by page index, so its order must match
			// the pages.
			pageViews.add(item.itemView);
		}
		pagerAdapter.notifyDataSetChanged();
		// The start page is the level minus one, with level 0 treated as 1; e.g. level 4 opens
		// page 3 and level 0 opens page 0.
		viewPager.setAdapter(pagerAdapter);
		// 切换到当前等级页
		setCurrentPage((growthBean.info.lightCategory == 0 ? 1 : growthBean.info.lightCategory) - 1);

	}

	/**
	 * Hides the pager and the share button and fills both error lines; tapping the error view
	 * retries in onClick.
	 */
	private void showError(String messageOne, String messageTwo) {
		viewPager.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);

		ViewUtil.setVisibility(super.rootView, R.id.tv_share, View.INVISIBLE);

		ViewUtil.setText(errorView, R.id.tv_error_content1, messageOne);
		ViewUtil.setText(errorView, R.id.tv_error_content2, messageTwo);
	}

	private void showContent() {
		viewPager.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
	}

	/** 滚动到指定页 */
	private void setCurrentPage(int page) {
		viewPager.setCurrentItem(page, true);
		// Called directly so the background also updates when the pager is already on this page
		// and sends no selection event.
		onPageSelected(page);
	}

	/**
	 * 调整显示页数量
	 * 
	 * @param pageCount
	 *            页面数量
	 */
	private boolean resizePageItems(int pageCount) {
		// On first use the array takes the given size, even zero.
		if (pageItems == null) {
			pageItems = new GrowLevelItem[pageCount];
			return true;
		}

		if (pageItems.length == pageCount) {// 未发生变化
			return false;
		}

		// Once an array exists, a count below one keeps it as it is.
		if (pageCount < 1) {// 数量不符合要求
			return false;
		}

		// Copies old items up to the shorter length; e.g. growing from 3 to 5 keeps items 0 to 2
		// and leaves two null slots, and shrinking to 2 keeps items 0 and 1.
		GrowLevelItem[] levelItems = new GrowLevelItem[pageCount];
		int length = pageItems.length;
		if (pageCount > length) {
			pageCount = length;
		}
		for (int i = 0; i < pageCount; i++) {
			levelItems[i] = pageItems[i];
		}
		pageItems = levelItems;
		return true;
	}

	/***************************************
	 * 
	 * 事件处理
	 * 
	 **************************************/

	@Override
	public void onClick(View v) {
		if (clickFilter.isFastClick())
			return;

		switch (v.getId()) {
		// Any of the four error view ids retries the request.
		case R.id.iv_error_bg:
		case R.id.tv_error_content1:
		case R.id.tv_error_content2:
		case R.id.view_error:// 重新请求
			showLoading(true);
			requestGrowth();
			break;
		case R.id.tv_left:// 返回
			Logger2.onEvent(TITLE, "返回");
			close(true);
			break;
		case R.id.tv_share:// 分享
			pagerAdapter.notifyDataSetChanged();
			initShareView();
			// The delay gives the share view a layout pass before it is captured.
			sendMessage(ACTION_SHARE, 0, null, 200);
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public void onMessage(int what, int arg1, Object obj) {
		if (what == ACTION_SHARE) {// 分享处理
			// Captures the scroll view that initShareView filled, after the 200 ms delay posted in
			// onClick.
			Bitmap shotScreen = ScreenShotUtil.capture(scrollView);
			Logger2 share = Logger2.share(MyGrowthFragment.this, 2).setImage(shotScreen).setContent("秀一下我的成长等级，不服来战！").setExtras("分享成功", "取消分享",
					"分享失败");
			int channel = 0;
			AppVersionBean bean = SyncManager.loadVersionBean();
			// Without a version bean the channel is 0, which opens the share panel; 1, 2 and 3 go
			// straight to WeChat, WeChat Moments and QQ, and any other value shares nothing.
			channel = bean == null ? 0 : bean.shareAdChannel;
			if (channel == 0) {
				share.show();
				return;
			}
			if (channel == 1) {
				share.shareTo(SHARE_MEDIA.WEIXIN);
				return;
			}
			if (channel == 2) {
				share.shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
				return;
			}
			if (channel == 3) {
				share.shareTo(SHARE_MEDIA.QQ);
				return;
			}
		} else {
			super.onMessage(what, arg1, obj);
		}

	}

	/***************************************
	 * 
	 * 分享页面
	 * 
	 **************************************/
	private View shareView;
	// 分享视图数据
	private ScrollView scrollView;
	private RecycleImageView bearBgImage;
	private TextView levelText;
	private RatingBar ratingBar;
	private RecycleImageView sharePhoto;
	private DisplayImageOptions photoOptions;
	private RecycleImageView shareAdImage;

	/**
	 * 初始化分享视图
	 */
	private void initShareView() {
		if (shareView == null) {
			// The stub is inflated only once; later shares reuse these views and only refresh
			// their contents.
			shareView = ((ViewStub) findView(R.id.vs_growth_share)).inflate();
			// 加载分享视图
			scrollView = (ScrollView) findView(R.id.mScrollView);
			bearBgImage = (RecycleImageView) shareView.findViewById(R.id.riv_bear_bg);
			levelText = (TextView) shareView.findViewById(R.id.tv_growth_level);
			ratingBar = (RatingBar) shareView.findViewById(R.id.rb_share);
			sharePhoto = (RecycleImageView) shareView.findViewById(R.id.iv_share_photo);
			shareAdImage = (RecycleImageView) shareView.findViewById(R.id.riv_share_ad);
		}

		if (growthBean == null || growthBean.info == null) {
			return;
		}

		int lightCategory = growthBean.info.lightCategory;
		// With a level below 1 the share view keeps whatever it showed before.
		if (lightCategory < 1) {
			return;
		}

		// E.g. level 9 gives index 8, which is capped to 6, the last of the seven images.
		int imageIndex = lightCategory - 1;
		if (imageIndex > 6) {
			imageIndex = 6;
		}

		// 设置分享背景图
		bearBgImage.init(SHARE_IMAGES[imageIndex]);
		// 设置等级
		MyGrowthBean.BigLevelBean levelBean = growthBean.list == null || imageIndex >= growthBean.list.size() ? null : growthBean.list.get(imageIndex);
		// The level text and stars come from the big level at the same index, and stay unchanged
		// when the list is shorter.
		if (levelBean != null) {// 显示小等级主等级
			levelText.setText(levelBean.mainDanGrading + levelBean.curDanGrading);
			ratingBar.setRating(levelBean.honor);
		}

		// 设置头像
		UserBean.AvatarBean avatarBean = PrefKeys.UserSession.getAvatar();
		// A missing avatar passes an empty path to the loader.
		String photo = avatarBean == null ? "" : avatarBean.path;
		sharePhoto.init(photo, photoOptions);
		// 分享广告
		AppVersionBean adBean = AdHelper.loadShareAd(shareAdImage, shareView, R.id.iv_def_ad);
		// The ad picture replaces the image only when the loaded bean has a non-empty picture
		// address.
		if (adBean != null && !TextUtils.isEmpty(adBean.shareAdPicture)) {
			DisplayImageOptions options = ImageLoaderUtil.simpleOptions(R.drawable.ic_task_result_share);
			shareAdImage.init(adBean.shareAdPicture, options);
		}
	}

	/***************************************
	 * 
	 * 网络数据处理
	 * 
	 **************************************/

	@Override
	public void onHttpError(int type, int what, String error, Throwable data) {
		// Any network failure ends in the same retry error as a bad body.
		hideLoading();
		showError("数据加载失败", "点击重试");
	}

	@Override
	public boolean onHttpOK(String flag, BaseResponse response) {
		hideLoading();
		// The same data object is parsed twice: once as the growth detail, once as the bean that
		// the level pages bind.
		growthBean = response.getBean(MyGrowthBean.class, "data");
		levelsBean = response.getBean(GrowBean.class, "data");
		bindGrowthData();
		return false;
	}

	private void setPageBackground(boolean unlock) {
		// An unlocked level gets the normal background, otherwise the locked colour.
		int resId = unlock ? R.drawable.shape_bg_color : R.drawable.growth_bg_color_lock;
		rootView.setBackgroundResource(resId);
	}

	/***************************************
	 * 
	 * 分页功能
	 * 
	 **************************************/

	private class GrowthLevelAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The count follows pageItems, sized in resizePageItems, while the views come from
			// pageViews.
			return pageItems == null ? 0 : pageItems.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page is keyed by its own view, which instantiateItem returns.
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			log("getItemPosition >>");
			// Returning POSITION_NONE makes every notifyDataSetChanged drop and rebuild all pages.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			GrowLevelItem item = pageItems[position];
			View itemView = pageViews.get(position);
			container.addView(itemView);
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews.get(position));
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// An offset of 0 means the pager rests on a page, so scales stay as they are.
		if (arg1 == 0) {
			return;
		}
		if (pageViews.size() > 0 && arg0 < pageViews.size()) {
			log("position=" + arg0 + " ,positionOffset=" + arg1 + " ,positionOffsetPixels=" + arg2);
			float scale = 1.1f - 1.0f;// 最大放大到1.1倍
			// The leaving page shrinks from 1.1 to 1.0 as the offset goes from 0 to 1, while the
			// next page grows; e.g. offset 0.25 gives 1.075 and 1.025.
			float scaleResult = 1.0f + scale * (1 - arg1);
			pageViews.get(arg0).setScaleX(scaleResult);
			pageViews.get(arg0).setScaleY(scaleResult);
			log("scale=" + scaleResult);
			// The last page has no right neighbour to scale.
			if (arg0 < pageViews.size() - 1) {
				float scaleResult2 = 1.0f + scale * arg1;
				pageViews.get(arg0 + 1).setScaleX(scaleResult2);
				pageViews.get(arg0 + 1).setScaleY(scaleResult2);
				log("scale2=" + scaleResult2);
			}
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageSelected(int position) {
		// Positions beyond the loaded list are ignored.
		if (growthBean == null || growthBean.list == null || position >= growthBean.list.size()) {
			return;
		}
		// Status 1 gives the unlocked background.
		setPageBackground(growthBean.list.get(position).status == 1);
	}

}
