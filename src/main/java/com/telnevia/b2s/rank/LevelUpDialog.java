/*
 * Shows a dialog page announcing that the user's growth tree has levelled up, built from a JSON
 * "data" argument parsed into a tree bean. It also lets the user share a card to WeChat, WeChat
 * Moments or QQ. onCreateView parses the argument and binds the visible level, percentage and
 * background once. A share click lazily inflates a hidden share card from a ViewStub and posts a
 * delayed REQUEST_SHARE message carrying the target index. onMessage re-posts that message once so
 * the card can finish layout, then captures the card's scroll view into a bitmap and passes it to
 * the share call for the chosen platform.
 */
package com.telnevia.b2s.rank;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.rank.share.RankShareAdapter;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.rank.GrowTree;
import com.telnevia.b2s.bean.rank.MyTreeBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.fragment.GrowTreeFragment;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.AdHelper;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ScreenShotUtil;
import com.telnevia.b2s.view.MeasureGridView;
import com.gardenor.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 等级升级对话框
 */
public class LevelUpDialog extends PageHost implements ListConstants, HttpRequest.HttpCallback, ApiCodes {

	/**
	 * Message and request codes; REQUEST_SHARE messages carry the share target index as their
	 * object.
	 */
	public static final int REQUEST_TREE_DATA = 9500;
	public static final int REQUEST_SHARE_DATA = 9501;
	public static final int REQUEST_SHARE = 9502;

	/**
	 * Parsed from the "data" argument and checked for null before every use; userTree is taken
	 * from it.
	 */
	private MyTreeBean treeData;
	private GrowTree userTree;

	/**
	 * Stays null until the first share click and marks that the stub has already been inflated,
	 * since a ViewStub can be inflated only once.
	 */
	private View shareView;
	private ViewStub shareStub;
	private ScrollView shareScroll;
	/** 分享九宫格 */
	private MeasureGridView shareGrid;

	/** 背景 */
	private RecycleImageView backgroundView;
	/** 树 */
	private RecycleImageView treeView;
	/** 等级 */
	private TextView levelText;

	/** 分享的背景 */
	private DisplayImageOptions cornerBackground;

	/**
	 * Created on the first share-card inflation and attached to shareGrid; its data is reset on
	 * every inflateShareView call.
	 */
	private RankShareAdapter shareAdapter;
	/** 截取的用于分享的bitmap. */
	private Bitmap shareBitmap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept across calls, so parsing and binding happen only on the first creation.
		if (rootView == null) {
			setTitle("成长升级弹框");
			rootView = inflater.inflate(R.layout.frag_level_up, null);

			Bundle bundle = getArguments();

			// Without arguments an empty string is passed to the JSON parser.
			String data = bundle != null ? bundle.getString("data") : "";
			treeData = JsonWrapper.fromJson(data, MyTreeBean.class);

			backgroundView = (RecycleImageView) findView(R.id.mIvBg);
			treeView = (RecycleImageView) findView(R.id.mIvTree);
			levelText = (TextView) findView(R.id.mTvLevel);
			shareStub = (ViewStub) findView(R.id.mLl_share);

			// If parsing gave no bean, userTree stays null and bindContent sets only the
			// background.
			if (treeData != null) {
				userTree = treeData.userTree;
			}

			bindContent();
		}

		return rootView;
	}

	/** 绑定内容 */
	private void bindContent() {
		if (userTree != null) {
			// 树
			treeView.init(GrowTreeFragment.getTreeIcon(userTree.level));

			// 等级
			SpannableStringBuilder ssb = new SpannableStringBuilder("我的成长树等级升到");
			// For level 3 the text reads "我的成长树等级升到3级啦！", with only "3级" in colour 0xFFF6FF00.
			AppUtils.appendColor(ssb, userTree.level + "级", 0xFFF6FF00);
			ssb.append("啦！");
			levelText.setText(ssb);

			// 比率
			ssb = new SpannableStringBuilder("击败了");
			// beatPercent is appended exactly as the server string gives it, with no formatting.
			AppUtils.appendColor(ssb, userTree.beatPercent, 0xFFF6FF00);
			ssb.append("的同学!");
			ViewUtil.setText(rootView, R.id.mTvPercent, ssb);
		}

		// The 5 dp corner radius is converted to pixels; the options are kept in a field so the
		// share card reuses the same rounded background.
		cornerBackground = ImageLoaderUtil.displayOptions(R.drawable.bg_dlg_level_up, screen.dpToPx(5.0F));
		backgroundView.init(R.drawable.bg_dlg_level_up, cornerBackground);
	}

	/** 填充分享界面 */
	private void inflateShareView() {
		// The shareView null check stops a second stub inflation on later share clicks.
		if (userTree != null && shareView == null) {
			shareView = shareStub.inflate();
			shareScroll = (ScrollView) shareView.findViewById(R.id.mScrollView);
			RecycleImageView avatarView = (RecycleImageView) shareView.findViewById(R.id.mIvPhoto);
			RecycleImageView backgroundView = (RecycleImageView) shareView.findViewById(R.id.mIvBg);
			RecycleImageView adView = (RecycleImageView) shareView.findViewById(R.id.mIvAD);
			ImageView avatarCoverView = (ImageView) shareView.findViewById(R.id.mIvPhotoBg);
			shareGrid = (MeasureGridView) shareView.findViewById(R.id.mLvShare);

			// 头像
			UserBean.updateAvatar(userTree.avatar, avatarView, avatarCoverView);

			// 背景
			backgroundView.init(R.drawable.bg_dlg_level_up, cornerBackground);

			// 树
			RecycleImageView treeView = (RecycleImageView) shareView.findViewById(R.id.mIvTree);
			treeView.init(GrowTreeFragment.getTreeIcon(userTree.level));

			// 等级
			SpannableStringBuilder ssb = new SpannableStringBuilder("我的成长树已经长到");
			AppUtils.appendColor(ssb, userTree.level + "级", 0xFFF6FF00);
			ssb.append("啦！");
			ViewUtil.setText(shareView, R.id.mTvLevelShare, ssb);

			// 名称
			ViewUtil.setText(shareView, R.id.mTvNameShare, userTree.realName);

			// 广告
			AdHelper.loadShareAd(adView, shareView, R.id.mIvAdDefault);

			// 比率
			ssb = new SpannableStringBuilder("击败了");
			AppUtils.appendColor(ssb, userTree.beatPercent, 0xFFF6FF00);
			ssb.append("的同学!");
			ViewUtil.setText(shareView, R.id.mTvPercentShare, ssb);

			if (shareAdapter == null) {
				shareAdapter = new RankShareAdapter();
				shareGrid.setAdapter(shareAdapter);
			}
		}

		// This runs even when the card already exists, so each share click pushes the current
		// share data into the grid.
		if (treeData != null && shareAdapter != null) {
			shareAdapter.setShareData(treeData.shareData);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_share_dialog_close: {
			// 关闭
			close(true);
			break;
		}
		case R.id.mTvShareWc: {
			// 分享到微信
			inflateShareView();
			// The object holds the target index (0 WeChat, 1 Moments, 2 QQ), and result code 0
			// marks the first pass of the two-step share; the delay is 200 ms.
			sendMessage(REQUEST_SHARE, 0, Integer.valueOf(0), 200);
			break;
		}
		case R.id.mTvShareFirend: {
			// 分享到朋友圈
			inflateShareView();
			sendMessage(REQUEST_SHARE, 0, Integer.valueOf(1), 200);
			break;
		}
		case R.id.mTvShareQQ: {
			// 分享到QQ
			inflateShareView();
			sendMessage(REQUEST_SHARE, 0, Integer.valueOf(2), 200);
			break;
		}
		}
	}

	@Override
	public boolean onHttpOK(String requestURL, BaseResponse response) {
		int requestId = response.code;
		return false;
	}

	@Override
	public void onMessage(int requestCode, int resultCode, Object obj) {
		switch (requestCode) {
		case 103:
			// This sends the request only when the result code is neither 0 nor -1.
			if (resultCode != 0 && resultCode != -1) {
				new HttpRequest().setRequestCode(REQUEST_SHARE_DATA).setUrl(ApiUrls.PICTURE_BOOK_UPLOAD_RECORD_URL).setCallback(this).addParam("type", 4).send(this);
			}
			break;

		case REQUEST_SHARE: {
			// The first pass re-posts with result code 1 after 20 ms, so the just-inflated card is
			// laid out before it is captured.
			if (resultCode == 0) {
				// 先等分享界面布局完成，再截图分享
				sendMessage(REQUEST_SHARE, 1, obj, 20);
			} else {
				// This is the Integer index set in onClick.
				int p = ((Integer) obj).intValue();
				captureShareBitmap();
				if (p == 0) {
					Logger2.share(this, 2).setImage(shareBitmap).setExtras("分享成功", "取消分享", "分享失败").shareTo(SHARE_MEDIA.WEIXIN);
				} else if (p == 1) {
					Logger2.share(this, 2).setImage(shareBitmap).setExtras("分享成功", "取消分享", "分享失败").shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
				} else if (p == 2) {
					Logger2.share(this, 2).setImage(shareBitmap).setExtras("分享成功", "取消分享", "分享失败").shareTo(SHARE_MEDIA.QQ);
				}
			}
			break;
		}
		}
	}

	@Override
	public void onHttpError(int requestCode, int code, String errorContent, Throwable error) {

	}

	/** 获取分享用的截图 */
	private void captureShareBitmap() {
		// The capture happens once; later shares, even to another platform, reuse the same bitmap.
		if (shareBitmap == null) {
			shareBitmap = ScreenShotUtil.capture(shareScroll);
		}
	}

}
