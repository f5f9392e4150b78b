/*
 * Runs the account page for student and teacher accounts, loading the current user from the server
 * and filling the profile, stats, course counts and server-defined menu rows from it. On first
 * view creation it binds views and click handlers, registers for app events and requests user
 * info, and each resume asks again without a spinner. Responses land in onHttpOK, which stores the
 * user, sends change events and calls bindUserInfo; failures land in onHttpError, which rolls back
 * the sex choice or shows an error overlay. Avatar changes go from the photo picker through
 * onActivityResult, showCapturedPhoto and uploadAvatar, and sex changes go from setSex to
 * updateSexOnServer. The static fetchRedFlagCount polls separately and compares against the stored
 * "flagNum".
 */
package com.telnevia.b2s.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.HomeAct;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.UserBean.ExtTabsBean;
import com.telnevia.b2s.bean.UserBean.StarNumBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.fragment.HomePopupFragment;
import com.telnevia.b2s.fragment.SettingFragment;
import com.telnevia.b2s.forum.ParentCircleFragment;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.net.HttpRequest.HttpOkListener;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.picbook.FreePicBookFragment;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.BitmapUtils;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.File;
import java.text.DecimalFormat;

import z.store.ConfigStore;
import app.ext.frame.BackgroundThread;
import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.EventCenter;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper.ViewUtil;
import pl.droidsonroids.gif.GifDrawable;

/**
 * Implements the HTTP callback interfaces itself, so every request sent here reports back to
 * onHttpOK or onHttpError, told apart by request code.
 */
public class AccountFragment2 extends BaseTitleFragment implements ListConstants , HttpCallback , HttpOkListener , ApiCodes{

	public static final String  PAGE_TITLE = "个人中心";
	public static final int REQUEST_PHOTO_PICK = 13200;
	/**
	 * The local sex codes; the server and the user session use the strings "man" and "woman", and
	 * any other string is treated as female.
	 */
	public static final int SEX_MALE = 1;
	public static final int SEX_FEMALE = 0;
	public static final String PHOTO_FILE_NAME = "photo.jpg";
	public static final String THUMBNAIL_FILE_NAME = "thumbnails.jpg";
	

	/**
	 * Each request sets one of these codes, and both onHttpOK and onHttpError switch on it to
	 * choose how to handle the result.
	 */
	private static final int REQUEST_UPLOAD_AVATAR = 13201;
	private static final int REQUEST_LOAD_USER = 13202;
	private static final int REQUEST_UPDATE_SEX = 13203;
	

	/** 用来判断点击过快 */
	private ClickThrottle clickGuard = new ClickThrottle();

	private RelativeLayout networkErrorView;

	private PhotoPicker photoHelper;

	private RecycleImageView ivAccountPhoto;

	private LinearLayout contentLayout;

	/* 悬浮旗帜动画 */
	private RecycleImageView flagImage;
	/**
	 * Non-null only while the animated flag is showing; the stop event, updateFlagGif with a value
	 * other than 1, and onDestroy recycle it.
	 */
	private GifDrawable flagGif;

	private View dialogView;
	/**
	 * sexSelected is the last confirmed choice and sexPending the one just tapped; setSex sends a
	 * server update only when they differ, and bindUserInfo and a failed update reset both.
	 */
	private int sexSelected = SEX_MALE;
	private int sexPending = SEX_MALE;
	private TextView tvChangeGrade;
	private TextView tvHotLine;
	private TextView tvEnglishName;
	private TextView tvCnName;
	private TextView tvBoySelector;
	private TextView tvGirlSelector;
	private TextView tvRedFlag;
	private TextView tvStar;
	/**
	 * Holds "man" or "woman" as set by setSex; it is sent to the server and saved to the session
	 * only after the server accepts it.
	 */
	private String sexValue;
	private ImageView ivPhotoBg;
	private ImageView ivUserSex;
	/**
	 * Null until the first successful load; onHttpError uses that to decide whether to show the
	 * error overlay or keep the views already shown.
	 */
	private UserBean userBean;
	private TextView tvWorks;
	private TextView tvUserName;
	private CustomTextView switchText;
	private TextView tvSurplusClassicNum;
	private TextView tvSurplusOne2OneNum;
	private TextView tvPayTag;
	private TextView tvPayTitle;
	private TextView tvUserSchool;
	private ImageView ivForumRed;
	private String lastForumUpdateTime;
	private ExtTabsBean currentExtTab;
	
	private View photoRow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is cached, so initViews and loadAllData run only once per fragment
		// instance even when the view is requested again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_new_account, null);
			setTitle("学生端个人中心");
			initViews();
			loadAllData();
		}
		return rootView;
	}


	private void initViews() {
		setRightIcon(R.drawable.ic_setting);
		photoHelper = new PhotoPicker(this);
		// This one file is shared: the picker writes the image there, showCapturedPhoto decodes
		// it, and uploadAvatar overwrites it with the scaled bitmap before uploading it.
		photoHelper.setImageFile(new File(StoragePaths.getTempImageDir(), PHOTO_FILE_NAME));

		photoRow = findView(R.id.rl_account_photo);
		contentLayout = (LinearLayout) findView(R.id.rl_content);
		tvHotLine = (TextView) findView(R.id.mTvHotLine);
		ivAccountPhoto = (RecycleImageView) findView(R.id.iv_account_photo);
		ivPhotoBg = (ImageView) findView(R.id.iv_photo_bg);
		ivUserSex = (ImageView) findView(R.id.iv_user_sex);
		ivForumRed = (ImageView) findView(R.id.mIvForumRed);
		tvPayTitle = (TextView) findView(R.id.tv_pay_title);
		tvPayTag = (TextView) findView(R.id.tv_pay_tag);
		tvUserName = (TextView) findView(R.id.tv_userName);
		tvEnglishName = (TextView) findView(R.id.tv_english_name);
		tvCnName = (TextView) findView(R.id.tv_cn_name);
		tvUserSchool = (TextView) findView(R.id.tv_user_school);

		tvBoySelector = (TextView) findView(R.id.tv_boy_selector);
		tvGirlSelector = (TextView) findView(R.id.tv_girl_selector);
		tvRedFlag = (TextView) findView(R.id.tv_red_flag);
		tvStar = (TextView) findView(R.id.tv_star);
		flagImage = (RecycleImageView) findView(R.id.riv_flag_gif);

		switchText = (CustomTextView) findView(R.id.mTvSwitch);
		tvWorks = (TextView) findView(R.id.mTvWorks);

		tvChangeGrade = (TextView) findView(R.id.tv_change_grade);
		tvSurplusClassicNum = (TextView) findView(R.id.tv_surplus_classic_num);
		tvSurplusOne2OneNum = (TextView) findView(R.id.tv_surplus_one2one_num);

		dialogView = View.inflate(getActivity(), R.layout.dialog_title_content, null);
		
		
		// Accounts for which UserBean.isOutSideSystem() is true never see the flag, forum or
		// user-name rows.
		if (UserBean.isOutSideSystem()) {
			ViewUtil.setVisibility(rootView, R.id.rl_flag, View.GONE);
			ViewUtil.setVisibility(rootView, R.id.rl_forum, View.GONE);
			ViewUtil.setVisibility(rootView, R.id.tv_userName, View.GONE);
		}

		// The main content stays hidden until bindUserInfo receives a non-null user.
		ViewUtil.setVisibility(rootView, R.id.rl_root, View.GONE);

		ViewUtil.setClickListener(rootView, R.id.rl_flag, this);
		ViewUtil.setClickListener(rootView, R.id.rl_star, this);
		ViewUtil.setClickListener(rootView, R.id.rl_account_photo, this);
		ViewUtil.setClickListener(rootView, R.id.rl_forum, this);
		ViewUtil.setClickListener(rootView, R.id.right, this);
		ViewUtil.setClickListener(rootView, R.id.rl_service, this);
		ViewUtil.setClickListener(rootView, R.id.rl_class, this);
		ViewUtil.setClickListener(rootView, R.id.rl_pay, this);
		ViewUtil.setClickListener(rootView, R.id.rl_tea_help, this);
		ViewUtil.setClickListener(rootView, R.id.mTvHotLine, this);
		ViewUtil.setClickListener(rootView, R.id.rl_role, this);
		ViewUtil.setClickListener(rootView, R.id.rl_cn_name, this);
		ViewUtil.setClickListener(rootView, R.id.rl_english_name, this);
		ViewUtil.setClickListener(rootView, R.id.tv_boy_selector, this);
		ViewUtil.setClickListener(rootView, R.id.tv_girl_selector, this);
		ViewUtil.setClickListener(rootView, R.id.rl_picbook, this);
		ViewUtil.setClickListener(rootView, R.id.rl_my_picbook_record, this);

		resetBackground();
	}

	/**
	 * Type 0 shows the connection-failure text and type 1 the load-failure text; other values
	 * leave the text unchanged. The overlay is inflated and attached only once, with a 50dp top
	 * margin, and a tap on it reaches onClick as mRlNetError.
	 */
	private void showNetError(int type) {
		if (rootView == null) {
			return;
		}
		if (networkErrorView == null) {
			networkErrorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.network_error, null);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.topMargin = DensityUtil.dpToPx(50.0F);
			((RelativeLayout) rootView).addView(networkErrorView, layoutParams);
			ViewUtil.setClickListener(rootView, R.id.mRlNetError, this);
		}
		networkErrorView.setVisibility(View.VISIBLE);
		if (type == 0) {
			ViewUtil.setText(networkErrorView, R.id.mTvNetError, "网络连接失败");
			ViewUtil.setText(networkErrorView, R.id.mTvNetError2, "请查看网络设置");
		} else if (type == 1) {
			ViewUtil.setText(networkErrorView, R.id.mTvNetError, "加载数据失败");
			ViewUtil.setText(networkErrorView, R.id.mTvNetError2, "点击重新加载");
		}
		ViewUtil.setVisibility(rootView, R.id.rl_root, View.GONE);
	}

	private void hideNetError() {
		if (networkErrorView == null) {
			return;
		}
		// Detaching and clearing the field means the next showNetError inflates a new overlay and
		// registers its click listener again.
		ViewUtil.attachView(networkErrorView, null, null);
		networkErrorView = null;
	}

	/** 加载所有数据 */
	private void loadAllData() {
		// Each registered type is handled in onMessage. 5101 and 2205 are also sent by onHttpOK,
		// so this fragment reacts to its own VIP-change and avatar events.
		registerEvent(2107);
		registerEvent(2206);
		registerEvent(5101);// vip状态变化
		registerEvent(5103);
		registerEvent(3403);
		registerEvent(3503);
		registerEvent(2205); // 头像更新

		loadUserInfo(true);

		// Shows the new-version marker when the update state reported by HomePopupFragment is 1.
		if (HomePopupFragment.getUpdateState(true) == 1) {
			ViewUtil.setVisibility(rootView, R.id.mIvNewVer, View.VISIBLE);
		}

	}

	@Override
	public void reset() {
		super.reset();
		loadUserInfo(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadUserInfo(false);
	}

	private void loadUserInfo(boolean isShowLoading) {
		if (isShowLoading) {
			showLoading(true);
		}
		// Only hides the overlay, so it stays attached and can be shown again if this load also
		// fails.
		if (networkErrorView != null) {
			networkErrorView.setVisibility(View.GONE);
		}
		HttpRequest httpRequest = new HttpRequest().setCallback(this);
		// The reply arrives in onHttpOK or onHttpError under REQUEST_LOAD_USER.
		httpRequest.setUrl(ApiUrls.USER_INFO_URL).setRequestCode(REQUEST_LOAD_USER).send((Object) this);
	}
	@Override
	public void onMessage(int type, int resultCode, Object result) {
		switch (type) {
		case 2107:
			close(true);
			break;
		case 5101: {// vip状态变化
			// resultCode carries the isBuy value sent from onHttpOK: 1 gives the VIP icon and
			// anything else the grey one. The teacher and hawo_user roles get no icon at all.
			int isVip = resultCode;
			int icon = (isVip == 1) ? R.drawable.icon_vip : R.drawable.icon_vipgrey;

			String role = PrefKeys.UserSession.getCurrentUser().role;
			if ("teacher".equals(role) || "hawo_user".equals(role)) {
				icon = 0;
			}
			tvUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
			break;
		}
		case 5103:
			loadUserInfo(false);
			break;
		case 2206:// 停止小红旗动画
			if (flagGif != null) {
				flagGif.recycle();
				flagGif = null;
				flagImage.setImageResource(R.drawable.icon_flag);
			}
			break;
		case 3403: {// 年级班级变化
			String grade = (String) result;
			// An empty or null payload returns before the switch ends, so nothing changes.
			if (TextUtils.isEmpty(grade)) {
				return;
			}
			tvChangeGrade.setText(grade);
			break;
		}
		case 2205:// 头像更新
			UserBean.updateAvatar(ivAccountPhoto, ivPhotoBg);
			break;
		case 3503: {// 名字变化
			String name = (String) result;
			if (TextUtils.isEmpty(name)) {
				return;
			}
			// resultCode 0 updates the English name; 1 updates the Chinese name, which is also
			// shown as the user name.
			if (resultCode == 0) {
				tvEnglishName.setText(name);
			} else if (resultCode == 1) {
				tvUserName.setText(name);
				tvCnName.setText(name);
			}
			break;
		}
		default:
			super.onMessage(type, resultCode, result);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Taps that come too soon after the last one, as judged by ClickThrottle, are dropped for
		// every view.
		if (clickGuard.isFastClick()) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.rl_star:
			if (UserBean.isOutSideSystem()) {
				return;
			}
			// 我的星星
			if (userBean != null && userBean.stat != null) {
				new IntentBuilder(this, new RedFlagFragment())
						.put("type", 2)
						.put("data", userBean.stat != null ? userBean.stat.star : 0)
						.start();
			}
			break;
		case R.id.rl_flag:
			if (userBean != null && userBean.stat != null) {
				// 我的小红旗
				new IntentBuilder(this, new RedFlagFragment()).put("data", userBean.stat.redFlag).put("type", 1).start();
			}
			break;
		case R.id.rl_cn_name:
			Logger2.onEvent(PAGE_TITLE, "中文名");
			String name = tvCnName.getText().toString().trim();
			// The name currently on screen is passed to the edit page as its starting value.
			new IntentBuilder(this, new ChangeRealNameFragment()).put("data", name).start();
			break;
		case R.id.rl_english_name:
			Logger2.onEvent(PAGE_TITLE, "英文名");
			String englishName = tvEnglishName.getText().toString().trim();
			// Passes the confirmed sex, not a pending one, along with the English name.
			new IntentBuilder(this, new ChangeEnglishNameFragment()).put("engName", englishName)
					.put("engNameSex", sexSelected)
					.start();
			break;

		case R.id.rl_class:
			Logger2.onEvent(PAGE_TITLE, "修改班级");
			new IntentBuilder(this, new ClassChangeFragment()).start();
			break;

		case R.id.rl_service:
			Logger2.onEvent(PAGE_TITLE, "服务记录");
			new IntentBuilder(this, new WebFragment())
					.put("url", ApiUrls.HOT_QUESTION_URL)
					.put("showRightTxt", "服务记录")
					.put("softInput", true)
					.put("flags", 22)
					.start();
			break;

		case R.id.rl_pay:
			Logger2.onEvent(PAGE_TITLE, "购买");
			new IntentBuilder(this, new WebFragment())
					.put("url", ApiUrls.PAYMENT_PACKAGES_URL)
					.put("flags", 19)
					.put("from", 10)
					.start();
			break;

		case R.id.rl_picbook:
			Logger2.onEvent(PAGE_TITLE, "用户共享绘本入口点击");
			new IntentBuilder(this, new FreePicBookFragment()).start();
			break;

		case R.id.rl_forum:
			Logger2.onEvent(PAGE_TITLE, "圈子");
			// Clearing the red dot saves the server's forum update time under a key ending in the
			// role, the same key bindUserInfo reads, so the dot stays hidden until the server time
			// changes.
			if (ivForumRed != null && ivForumRed.getVisibility() == View.VISIBLE) {
				ConfigStore.PrefsStore.putString("lastForumUpdateTime", "lastForumUpdateTime" + userBean.role,
						userBean.lastForumUpdateTime);
				ivForumRed.setVisibility(View.INVISIBLE);
			}
			new IntentBuilder(this, new ParentCircleFragment()).start();
			break;
			
		case R.id.rl_my_picbook_record:
			new IntentBuilder(this, new MyPicBookRecordFragment()).start();
			break;

		case R.id.right:
			Logger2.onEvent(PAGE_TITLE, "设置");
			new IntentBuilder(this, new SettingFragment()).start();
			break;

		case R.id.mRlNetError: // 网络错误
			hideNetError();
			loadUserInfo(true);
			break;

		case R.id.mTvHotLine: // 拨打电话
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:400-000-0000"));
			startIntent(phoneIntent);
			break;

		case R.id.rl_tea_help:// 如何提高教学水平
			new IntentBuilder(this, new WebFragment())
					.put("flags", 2)
					.put("url", "http://www.teacherhelp.example/Wapnew/Introduce/teacherHelp")
					.start();
			break;

		case R.id.rl_account_photo: // 头像
			// Crop mode 0 matters later: onActivityResult shows and uploads the photo only when
			// the picker's cropMode is still 0.
			photoHelper.setCropMode(0).setCropEnabled(true);
			photoHelper.showPopupMenu(false, ivAccountPhoto);
			break;

		case R.id.tv_boy_selector: // 男生、女生选择
			Logger2.onEvent(PAGE_TITLE, "性别男/女");
			// setSex runs before sexSelected is updated, so it compares the tap with the previous
			// choice. Example: confirmed female (0), tap boy, sexPending becomes 1, 1 ≠ 0, the
			// update is sent. Tapping boy again gives 1 == 1 and sends nothing.
			setSex(true);
			sexSelected = SEX_MALE;// 男生
			break;

		case R.id.tv_girl_selector:
			Logger2.onEvent(PAGE_TITLE, "性别男/女");
			setSex(false);
			sexSelected = SEX_FEMALE;// 女生
			break;

		case R.id.rl_role:
			// Switching roles needs the network; when offline, a toast is shown and the page stays
			// open.
			if (!NetUtil.checkNet(rootView.getContext())) {
				showToast(R.string.net_connect_exception);
				return;
			}
			openHome();
			break;

		// Rows added in bindUserInfo carry their ExtTabsBean as a tag. A row without a url is
		// ignored, and needLogin == 1 ORs 16 into the base flag 2, giving 18.
		case R.id.rl_item_account: {
			Object objectTag = v.getTag();
			if (objectTag instanceof ExtTabsBean) {
				ExtTabsBean extTabsBean = (ExtTabsBean) objectTag;
				if (TextUtils.isEmpty(extTabsBean.url)) {
					return;
				}
				int customFlags = 0;
				if (extTabsBean.needLogin == 1) {
					// 需要登录
					customFlags = 16;
				}
				new IntentBuilder(this, new WebFragment())
						.put("url", extTabsBean.url)
						.put("flags", 2 | customFlags)
						.start();
			}
			break;
		}

		default:
			super.onClick(v);
			break;
		}
	}

	private void openHome() {
		if (rootView == null) {
			return;
		}
		Intent intent = new Intent(rootView.getContext(), HomeAct.class);
		// After starting HomeAct with this extra, the account fragment closes itself.
		intent.putExtra("kFID", 7900);
		rootView.getContext().startActivity(intent);
		close(true);
	}

	/** 设置性别选择 */
	private void setSex(boolean isMale) {
		// 设置待确认的性别
		sexPending = isMale ? SEX_MALE : SEX_FEMALE;
		sexValue = isMale ? "man" : "woman";
		tvBoySelector.setSelected(isMale);
		tvGirlSelector.setSelected(!isMale);

		// 如果待确认的性别发生了变化，发送请求到服务器，待确定结果
		if (sexSelected != sexPending)
			updateSexOnServer();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and an offline device both return before the picker sees the result,
		// so no photo is processed.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (!NetUtil.checkNet(getActivity())) {
			showToast("请检查你的网络状况~");
			return;
		}
		// Only result 0 in crop mode 0 shows and uploads the photo; 1 and any other code do
		// nothing here.
		int result = photoHelper.onActivityResult(requestCode, resultCode, data);
		log("result >>> " + result);
		switch (result) {
		case 0:
			if (photoHelper.cropMode == 0) {
				showCapturedPhoto();
			}
			break;

		case 1:
			break;

		default:
			return;
		}
	}

	/** 显示经过裁剪或者拍摄，已经写入本地的文件 */
	private void showCapturedPhoto() {
		try {
			// A file that fails to decode returns early with no upload, and any exception is
			// printed and swallowed.
			Bitmap bitmap = BitmapFactory.decodeFile(photoHelper.imageFile.getAbsolutePath());
			if (bitmap == null) {
				return;
			}
			Drawable drawable = new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer.RoundedDrawable(bitmap, 300, 0);
			ivAccountPhoto.setImageDrawable(drawable);
			uploadAvatar(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 上传头像到服务器 */
	private void uploadAvatar(Bitmap bitmap) {
		// The scaled bitmap is written over the picker's file, and the upload happens only if that
		// file exists afterwards. Both branches of the loop break, so its body runs at most once.
		Bitmap bmp = AppUtils.scaleBitmap(bitmap, 0.9f, 0.9f);
		BitmapUtils.saveBitmap2Local(photoHelper.imageFile, bmp);
		while (true) {
			if (photoHelper.imageFile == null || !photoHelper.imageFile.exists()) {
				break;
			} else {
				showLoading(true);
				// If attaching the file throws, the exception is printed and the request is still
				// sent without the file.
				HttpRequest httpRequest = new HttpRequest().setCallback(this).setRequestCode(REQUEST_UPLOAD_AVATAR);
				httpRequest.setUrl(ApiUrls.SETTING_URL).addParam("type", "avatar");
				try {
					httpRequest.getParams().putFile("avatar", photoHelper.imageFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
				httpRequest.send((Object) this);
				break;
			}
		}
	}


	/** 更新性别到服务器 */
	private void updateSexOnServer() {
		HttpRequest httpRequest = new HttpRequest().setCallback(this).setRequestCode(REQUEST_UPDATE_SEX);
		httpRequest.setUrl(ApiUrls.SETTING_URL).addParam("type", "sex");
		// sexValue was set by setSex just before this call.
		httpRequest.addParam("data", sexValue);
		httpRequest.send((Object) this);
	}

	@Override
	public boolean onHttpOK(String url, BaseResponse response) {
		// The switch uses response.code and compares it with the request codes set when each
		// request was sent.
		final int type = response.code;
		hideLoading();
		switch (type) {
		case REQUEST_UPLOAD_AVATAR:
			// The new avatar is saved to the session first, so the 2205 event, which this fragment
			// also handles, can refresh both images from it.
			PrefKeys.UserSession.setAvatar(response.getBean(UserBean.AvatarBean.class, "data", "avatar"));
			sendEvent(2205, 0, null);
			break;

		case REQUEST_LOAD_USER:
			// The stored user is read before the new one replaces it, so the isBuy values can be
			// compared. A change sends 5101 with the new value, and onMessage uses it to swap the
			// VIP icon.
			UserBean lastBean = PrefKeys.UserSession.getCurrentUser();
			userBean = response.getBean(UserBean.class, "data");
			PrefKeys.UserSession.saveUser(userBean);
			// 如果购买状态发生变化，发送修改VIP状态的消息
			if (lastBean != null && userBean != null && lastBean.isBuy != userBean.isBuy)
				sendEvent(5101, userBean.isBuy, null);
			bindUserInfo(userBean);
			break;

		case REQUEST_UPDATE_SEX:
			// 性别修改成功
			AppUtils.showToast("修改成功");
			PrefKeys.UserSession.setSex(sexValue);
			sendEvent(2204, 0, null);
			break;
		}
		return false;
	}

	@Override
	public void onHttpError(int type, int error, String msg, Throwable e) {
		hideLoading();
		switch (type) {
		case REQUEST_UPDATE_SEX:
			showToast("修改失败");
			// Resets both fields and the selectors to the sex stored in the session, which changes
			// only after a successful update, so the last confirmed value is restored.
			sexSelected = sexPending = "man".equals(PrefKeys.UserSession.getCurrentUser().sex) ? SEX_MALE : SEX_FEMALE;
			tvBoySelector.setSelected(sexSelected == SEX_MALE);
			tvGirlSelector.setSelected(sexSelected == SEX_FEMALE);
			break;

		case REQUEST_LOAD_USER:
			// The overlay appears only when no user has loaded yet; a failed background refresh
			// keeps the current content.
			if (userBean == null)
				showNetError(1);
			break;

		case REQUEST_UPLOAD_AVATAR:
			showToast("设置失败");
			break;

		default:
			break;
		}
	}

	/**
	 * 1 opens the GIF into the existing drawable, or a new one if none exists; any other value
	 * frees it and shows the static icon.
	 */
	private void updateFlagGif(int isAnim) {

		if (isAnim == 1) {
			if (flagGif == null) {
				flagGif = new GifDrawable();
			}
			flagGif.openGif(flagImage.getResources(), R.drawable.gif_ask_flag);
			flagImage.setImageDrawable(flagGif);
		} else {
			if (flagGif != null) {
				flagGif.recycle();
				flagGif = null;
			}
			flagImage.setImageResource(R.drawable.icon_flag);
		}

	}

	/** 填充全部用户信息 */
	private void bindUserInfo(final UserBean userBean) {
		if (rootView == null) {
			return;
		}
		if (userBean == null) {
			showNetError(1);
			return;
		}

		// Counts above 9999 are shown in units of ten thousand with one decimal. Example: 12345
		// stars gives 1.2345, formatted "1.2万"; 9999 stays "9999颗星星".
		DecimalFormat df = new DecimalFormat("0.0");

		ViewUtil.setVisibility(rootView, R.id.rl_root, View.VISIBLE);
		// The picture-book entry shows only when freePicEntry is 1.
		ViewUtil.setVisibility(rootView, R.id.rl_picbook, userBean.freePicEntry == 1 ? View.VISIBLE : View.GONE);
		UserBean.updateAvatar(userBean.avatar, ivAccountPhoto, ivPhotoBg);
		if (userBean.isDoubleRole == 1) {
			ViewUtil.setVisibility(rootView, R.id.rl_role, View.VISIBLE);
		}
		if (userBean.role.equals("student")) {
			switchText.setText("切换为老师身份");
		} else {
			switchText.setText("切换为学生身份");
		}
		// Selection state is reset from the server on every bind, so any pending tap is replaced
		// by the server's value.
		sexSelected = sexPending = "man".equals(userBean.sex) ? SEX_MALE : SEX_FEMALE;
		tvBoySelector.setSelected(sexSelected == SEX_MALE);
		tvGirlSelector.setSelected(sexSelected == SEX_FEMALE);

		tvUserSchool.setText(userBean.school);
		tvEnglishName.setText(userBean.nickName);
		tvCnName.setText(userBean.realName);

		if (TextUtils.isEmpty(userBean.customer)) {
			tvHotLine.setText(R.string.hotline);
		} else {
			tvHotLine.setText(userBean.customer);
		}

		StarNumBean stat = userBean.stat;
		if (stat != null) {
			tvStar.setText(stat.star > 9999 ? df.format(stat.star / 10000.0d) + "万" : stat.star + "颗星星");
			tvRedFlag.setText(stat.redFlag > 9999 ? df.format(stat.redFlag / 10000.0d) + "万" : stat.redFlag + "个小红旗");
			// Saves the red-flag count as the baseline that fetchRedFlagCount compares against.
			ConfigStore.PrefsStore.putInt("flagNum", "flagNum", stat.redFlag);
			ViewUtil.setVisibility(rootView, R.id.ll_flag_num, View.VISIBLE);
		} else {
			ViewUtil.setVisibility(rootView, R.id.ll_flag_num, View.GONE);
		}

		lastForumUpdateTime = ConfigStore.PrefsStore.getString("lastForumUpdateTime", "lastForumUpdateTime"
				+ userBean.role);
		// The dot shows when no time is stored for this role or when the stored time differs from
		// the server's; a match leaves its visibility as it was.
		if (TextUtils.isEmpty(lastForumUpdateTime) || !lastForumUpdateTime.equals(userBean.lastForumUpdateTime)) {
			ivForumRed.setVisibility(View.VISIBLE);
		}

		// Teachers lose the stats, class and pay rows and keep the help row. The student branch
		// runs only when the account is not outside the system, so outside-system non-teachers
		// skip both branches.
		if ("teacher".equals(userBean.role)) {

			ViewUtil.setVisibility(rootView, R.id.ll_flag_num, View.GONE);

			ViewUtil.setVisibility(rootView, R.id.rl_class, View.GONE);
			ViewUtil.setVisibility(rootView, R.id.rl_pay, View.GONE);
			ViewUtil.setVisibility(rootView, R.id.rl_tea_help, View.VISIBLE);

			tvUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tvUserName.setText(userBean.realName);
		} else if (!UserBean.isOutSideSystem()) {
			// 学生账号，里面展示的内容
			updateFlagGif(userBean.askRedFlag);
			ViewUtil.setVisibility(rootView, R.id.rl_class, View.VISIBLE);
			ViewUtil.setVisibility(rootView, R.id.rl_tea_help, View.GONE);
			int icon = userBean.isBuy == 1 ? R.drawable.icon_vip : 0;

			tvUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
			tvUserName.setText(userBean.realName);

			if (userBean.payTag == null || TextUtils.isEmpty(userBean.payTag.title)) {
				ViewUtil.setVisibility(rootView, R.id.rl_pay, View.GONE);
			} else {
				ViewUtil.setVisibility(rootView, R.id.rl_pay, View.VISIBLE);
				tvPayTitle.setText(userBean.payTag.title);
				tvPayTag.setText(userBean.payTag.tag);
			}
			/*
			动态添加页面
			 */
			for (int j = contentLayout.getChildCount() - 1; j >= 0; j--) {
				if (contentLayout.getChildAt(j).getTag() instanceof ExtTabsBean) {
					contentLayout.removeViewAt(j);
				}
			}
			if (userBean.extTabs != null) {
				final int count = userBean.extTabs.size();
				for (int i = 0; i < count; i++) {
					ExtTabsBean extTabsBean = userBean.extTabs.get(i);

					// Each row's clickable child and its root both carry the bean, and onClick
					// reads the tag from the child, which is rl_item_account.
					View root = getActivity().getLayoutInflater().inflate(R.layout.item_account_frg, null);
					View rl_item_account = root.findViewById(R.id.rl_item_account);
					TextView tv_item_title = (TextView) root.findViewById(R.id.tv_item_title);
					TextView tv_item_tag = (TextView) root.findViewById(R.id.tv_item_tag);
					 root.findViewById(R.id.tv_item_line);

					tv_item_title.setText(extTabsBean.name);
					tv_item_tag.setText(extTabsBean.tag);
					rl_item_account.setTag(extTabsBean);
					root.setTag(extTabsBean);
					rl_item_account.setOnClickListener(this);
					contentLayout.addView(root);
					ViewUtil.setClickListener(rootView, R.id.rl_item_account, this);
				}
			}

			// The first course count goes to the classic line and the second to the one-to-one
			// line, which also reveals the divider; further entries are ignored.
			int count = userBean.courseNums == null ? 0 : userBean.courseNums.size();
			int visibility = count == 0 ? View.GONE : View.VISIBLE;
			ViewUtil.setVisibility(rootView, R.id.ll_classic_course, visibility);
			for (int i = 0; i < count; i++) {
				String courseNum = userBean.courseNums.get(i);
				if (i == 0) {
					ViewUtil.setVisibility(rootView, R.id.tv_surplus_classic_num, View.VISIBLE);
					tvSurplusClassicNum.setText(courseNum);
				} else if (i == 1) {
					ViewUtil.setVisibility(rootView, R.id.view_line, View.VISIBLE);
					ViewUtil.setVisibility(rootView, R.id.tv_surplus_one2one_num, View.VISIBLE);
					tvSurplusOne2OneNum.setText(courseNum);
				}
			}
			// The grade and class names are joined with no separator.
			tvChangeGrade.setText(userBean.gradeName + userBean.className);
		}
		tvWorks.setText(userBean.myPicRecordNum + "个作品");
	}

	@Override
	public boolean onBackPressed() {
		// Back closes this fragment and returns true, so the key press is consumed here.
		close(true);
		return true;
	}


	@Override
	public void onDestroy() {
		if (flagGif != null) {
			// Frees the GIF's native frames if the animation is still loaded when the fragment is
			// destroyed.
			flagGif.recycle();
		}
		super.onDestroy();
	}

	/**
	 * 从服务器获取当前小红旗数量，数量增加时发送通知
	 */
	public static void fetchRedFlagCount() {
		// Sends the request after 15000 ms through BackgroundThread, with no fragment involved.
		// The event 1913 fires only when the server count is above the stored one, and the new
		// count is then saved so the same rise is not reported twice; a lower count leaves the
		// stored value as it is.
		BackgroundThread.postDelayed(new Runnable() {
			@Override
			public void run() {
				HttpRequest httpRequest = new HttpRequest();
				httpRequest.setCallback(new HttpRequest.HttpOkListener() {
					@Override
					public boolean onHttpOK(String url, BaseResponse response) {
						UserBean userBean = response.getBean(UserBean.class, "data");
						if (userBean != null) {
							PrefKeys.UserSession.saveUser(userBean);
							// 做比较，多了就发一个消息
							int flagCount = userBean.stat != null ? userBean.stat.redFlag : 0;
							int localCount = ConfigStore.PrefsStore.getInt("flagNum", "flagNum");
							if (flagCount > localCount) {
								EventCenter.send(1913, flagCount, null);
								ConfigStore.PrefsStore.putInt("flagNum", "flagNum", flagCount);
							}
						}
						return true;
					}
				});
				// No error callback is set, so only successful responses are acted on.
				httpRequest.setUrl(ApiUrls.USER_INFO_URL).send((Object) null);
			}
		}, 15000L);
	}

}
