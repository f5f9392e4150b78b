/*
 * Shows and edits the signed-in user's account page. When the view is first created, it registers
 * for app events and requests user info, then showUserInfo fills the layout from the returned
 * UserBean and saves it to UserSession. User actions either open other pages through PageHost or
 * send HttpRequests, and their results come back to onHttpOK or onHttpError keyed by the REQUEST_
 * codes. Successful changes are broadcast with sendEvent, and events arriving through onMessage
 * update single views without a refetch. The static refreshFlagCount runs on its own on a
 * background thread and compares the server red-flag count with the "flagNum" preference that
 * showUserInfo also writes.
 */
package com.telnevia.b2s.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.fragment.HomePopupFragment;
import com.telnevia.b2s.fragment.SettingFragment;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.pay.WebFragment;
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
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import pl.droidsonroids.gif.GifDrawable;

/**
 * Acts as its own HTTP callback and click listener, so every request and every clickable view on
 * the page funnels into onHttpOK, onHttpError and onClick.
 */
public class AccountFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback,
        HttpRequest.HttpOkListener, ApiCodes {
    // 请求码基数
	public static final int CODE_BASE = 2200;
	
	// 个人信息更新的通知码
	public static final int CODE_SEX_CHANGED = CODE_BASE + 4; // 性别变化通知码
	public static final int CODE_AVATAR_CHANGED = CODE_BASE + 5; // 头像替换通知码
	public static final int CODE_FLAG_RESET = CODE_BASE + 6; // 小红旗重置通知码
	public static final int CODE_EXTRA = CODE_BASE + 7; // 额外的通知码

	// 性别
	public static final int SEX_BOY = 1;
	public static final int SEX_GIRL = 0;
	public static final String EMPTY = "";
    /**
     * Name of the file in the temp image dir that the PhotoPicker is given as its image file;
     * uploadAvatar overwrites it with the scaled image before uploading.
     */
    public static final String PHOTO_FILE_NAME = "photo.jpg"; // 缓存的图片名
	public static final String THUMBNAIL_FILE_NAME = "thumbnails.jpg"; // 缩略图缓存名

    private static final int REQUEST_UPLOAD_AVATAR = CODE_BASE + 1; // 文件上传请求码
    private static final int REQUEST_ACCOUNT_INFO = CODE_BASE + 2; // 个人信息请求码
    private static final int REQUEST_UPDATE_SEX = CODE_BASE + 3; // 性别更新

	/**
	 * Checked first in onClick, so a rapid second tap is dropped before any branch runs.
	 */
	private ClickThrottle clickThrottle = new ClickThrottle();

	// 无网络布局
	private View titleDialogView; // 标题栏对话框视图
	/**
	 * Created lazily by showNetError and added over the content; hideNetError sets it back to
	 * null, so null means no error view is held.
	 */
	private RelativeLayout networkErrorView; 
    private TextView payTitleView, payTagView, userNameView, englishNameView, cnNameView, classicNumView, one2oneNumView;
	private TextView changeGradeView, schoolView, girlSelector, boySelector, redFlagView, starView;
    private RecycleImageView accountPhoto, flagImageView;
	private LinearLayout contentLayout;
	private View photoLayout, hotLineView;
	private ImageView photoBgView, sexIcon;

	private GifDrawable flagGif; // 小红旗动图
	/**
	 * Last user info from REQUEST_ACCOUNT_INFO; it is null until the first reply, and the red flag
	 * and star clicks do nothing while it or its stat is null.
	 */
	private UserBean userBean; // 个人信息bean
    private UserBean.ExtTabsBean extTabBean; // 标签
	private PhotoPicker photoPicker; // 照片选择器
	/**
	 * storedSex is the value the page treats as saved and newSex is the latest choice; selectSex
	 * sends an update only when they differ, and both are reset in showUserInfo and after a failed
	 * update.
	 */
	private int newSex = SEX_BOY, storedSex = SEX_BOY; // 性别变化，原始性别
	/**
	 * String form that is sent to the server and saved to UserSession: empty for boy, "woman" for
	 * girl.
	 */
	private String selectedSex; // 选择的性别
	private CustomTextView switchView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept when the view is recreated, so layout binding, listeners, event
        // registration and the first info request run only once per fragment instance.
        if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_account, null);
			
			setTitle("");
            initViews();
            initData();
		}
		return rootView;
	}

    /**
     * Binds the view fields and gives the PhotoPicker its target file; it must run after rootView
     * is inflated, because findView and ViewUtil read from it.
     */
    private void initViews() {
        setRightIcon(R.drawable.ic_setting);

		photoPicker = new PhotoPicker(this);
        photoPicker.setImageFile(new File(StoragePaths.getTempImageDir(), PHOTO_FILE_NAME));

        photoLayout = findView(R.id.rl_account_photo);
		contentLayout = (LinearLayout) findView(R.id.rl_content);
		hotLineView = findView(R.id.mTvHotLine);
        accountPhoto = (RecycleImageView) findView(R.id.iv_account_photo);
		photoBgView = (ImageView) findView(R.id.iv_photo_bg);
		sexIcon = (ImageView) findView(R.id.iv_user_sex);
        payTitleView = (TextView) findView(R.id.tv_pay_title);
        payTagView = (TextView) findView(R.id.tv_pay_tag);
		userNameView = (TextView) findView(R.id.tv_userName);
		englishNameView = (TextView) findView(R.id.tv_english_name);
		cnNameView = (TextView) findView(R.id.tv_cn_name);
		schoolView = (TextView) findView(R.id.tv_user_school);
		boySelector = (TextView) findView(R.id.tv_boy_selector);
		girlSelector = (TextView) findView(R.id.tv_girl_selector);
		redFlagView = (TextView) findView(R.id.tv_red_flag);
		starView = (TextView) findView(R.id.tv_star);
        flagImageView = (RecycleImageView) findView(R.id.riv_flag_gif);

		switchView = (CustomTextView) findView(R.id.mTvSwitch);

		changeGradeView = (TextView) findView(R.id.tv_change_grade);
		classicNumView = (TextView) findView(R.id.tv_surplus_classic_num);
		one2oneNumView = (TextView) findView(R.id.tv_surplus_one2one_num);

		titleDialogView = View.inflate(getActivity(), R.layout.dialog_title_content, null);

        // rl_root stays hidden until showUserInfo gets a non-null UserBean and makes it visible,
        // so no empty fields show while loading.
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_root, View.GONE);

        ViewHelper.ViewUtil.setClickListener(rootView, R.id.rl_flag, this);
        ViewHelper.ViewUtil.setClickListener(rootView, R.id.rl_star, this);

        resetBackground();
	}
	
	// 显示网络错误布局，根据type值显示不同的文字提示
	private void showNetError(int type) {
        // 根视图未创建时不显示
        if (rootView == null ) {
			return;
		}

		// The error view is inflated once and reused until hideNetError clears the field. The cast
		// requires the root of frg_account to be a RelativeLayout, and the 50dp top margin leaves
		// the top of the page uncovered.
		if (networkErrorView == null) {
            networkErrorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.network_error, null);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			lp.topMargin = screen.dpToPx(50.0F);
            ((RelativeLayout) rootView).addView(networkErrorView, lp);
		}
        networkErrorView.setVisibility(View.VISIBLE);
		
		if (type == 0) {
			ViewHelper.ViewUtil.setText(networkErrorView, R.id.mTvNetError, EMPTY);
			ViewHelper.ViewUtil.setText(networkErrorView, R.id.mTvNetError2, EMPTY);
		}
		else if (type == 1) {
			ViewHelper.ViewUtil.setText(networkErrorView, R.id.mTvNetError, EMPTY);
			ViewHelper.ViewUtil.setText(networkErrorView, R.id.mTvNetError2, EMPTY);
		}

        // Content is hidden so only the error layout shows; a later successful showUserInfo makes
        // it visible again.
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_root, View.GONE);
	}
	
	/**
	 * 隐藏网络错误提示
	 */
	private void hideNetError() {
		// With no error view there is nothing to do; otherwise it is passed to ViewUtil.attachView
		// with null targets and the field is cleared, so the next showNetError inflates a fresh
		// one.
		if (networkErrorView == null) {
			return;
		}

		ViewHelper.ViewUtil.attachView(networkErrorView, null, null);
		networkErrorView = null;
	}
	
	/**
	 * Registers the six event codes that onMessage switches on, then starts the first info request
	 * with the loading indicator.
	 */
	private void initData() {
		registerEvent(2107);
		registerEvent(CODE_FLAG_RESET);
		registerEvent(5101);
		registerEvent(5103);
		registerEvent(3403);
		registerEvent(3503);

		requestAccountInfo(true);

        if (HomePopupFragment.getUpdateState(true) == 1) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvNewVer, View.VISIBLE);
		}
	}
	
	/**
	 * 获取个人信息
	 * 
	 * @param isNetError -- 是否显示加载提示
	 */
	private void requestAccountInfo(boolean isNetError) {
		// Only the first load and the retry from the error view pass true; the refetch on event
		// 5103 runs without a loading indicator, while onHttpOK and onHttpError still call
		// hideLoading.
		if (isNetError) {
			showLoading(true);
		}
		
		HttpRequest request = new HttpRequest().setCallback(this);
        request.setUrl(ApiUrls.USER_INFO_URL).setRequestCode(REQUEST_ACCOUNT_INFO).send(this);
	}
	
	@Override
	public void onMessage(int code, int ext, Object obj) {
		// obj is cast to String for 3403 and 3503, so senders of those codes must pass a String or
		// null; an empty or null value is ignored without touching the views.
		switch (code) {
		case 3403: // 班级切换
			String grade = (String) obj;
			
			if (TextUtils.isEmpty(grade)) {
				return;
			}
			
			changeGradeView.setText(grade);
			break;

		case 3503: // 名字更改
			String engName = (String) obj;

			if (TextUtils.isEmpty(engName)) {
				return;
			}
			
			// 英文名字修改
			if (ext == 0) {
				englishNameView.setText(engName);
				UserSession.setNickName(engName);
			}
			
			// 中文名字修改
			else if (ext == 1) {
				cnNameView.setText(engName);
				userNameView.setText(engName);
				UserSession.setRealName(engName);
			}
			break;

		case 5101: // vip状态的变化
			// An ext of 1 picks the VIP icon and anything else the grey one, but teacher accounts
			// get 0, which clears the right drawable.
			int drawableId = ext == 1 ? R.drawable.icon_vip : R.drawable.icon_vipgrey;

			if ("teacher".equals(UserSession.getCurrentUser().role)) {
				drawableId = 0;
			}
			userNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
			break;

		case CODE_FLAG_RESET: // 小红旗重置
			// Only switches back to the static icon when the animated one is active; recycling
			// frees the GIF, and nulling the field lets updateFlagIcon create a new one.
			if (flagGif != null) {
				flagGif.recycle();
				flagGif = null;
                flagImageView.setImageResource(R.drawable.icon_flag);
			}
			break;

		case 2107: // 关闭页面
			close(true);
			break;

		case 5103: // 重新获取个人信息
			requestAccountInfo(false);
			break;

		default:
			super.onMessage(code, ext, obj);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (clickThrottle.isFastClick()) //不重复操作
			return;

		Intent intent = null;
		Object tag = null;
		
		switch (v.getId()) {
		case R.id.mTvSwitch: // 切换
			if (!NetUtil.checkNet(rootView.getContext())) {
				showToast(R.string.net_connect_exception);
				return;
			}
            openHomeActivity();
			break;

		case R.id.tv_girl_selector: // 女生
			Logger2.onEvent(EMPTY, EMPTY);
			// selectSex runs before storedSex is updated, so it compares the new choice with the
			// previous value. For example, with boy stored, tapping girl gives newSex 0 against 1,
			// so the update is sent, and storedSex becomes 0 without waiting for the reply.
			selectSex(false);
			storedSex = SEX_GIRL;
			break;
		
		case R.id.tv_boy_selector: // 男生
			Logger2.onEvent(EMPTY, EMPTY);
			selectSex(true);
			storedSex = SEX_BOY;
			break;
		
		case R.id.rl_cn_name: // 你的名字
			Logger2.onEvent(EMPTY, EMPTY);
            String realName = cnNameView.getText().toString().trim();
			new PageHost.IntentBuilder(this, new ChangeRealNameFragment()).put("data", realName)
				.start();
			break;
			
		case R.id.rl_english_name: // English Name
			Logger2.onEvent(EMPTY, EMPTY);
            String nickName = englishNameView.getText().toString().trim();
			new PageHost.IntentBuilder(this, new ChangeEnglishNameFragment()).put(EMPTY, nickName)
					.put(EMPTY, storedSex).start();
			break;

		case R.id.rl_class: // 当前班级
			Logger2.onEvent(EMPTY, EMPTY);
			new PageHost.IntentBuilder(this, new ClassChangeFragment()).start();
			break;

		case R.id.rl_flag: // 小红旗
			if (userBean != null && userBean.stat != null) {
				new PageHost.IntentBuilder(this, new RedFlagFragment()).put("data", userBean.stat.redFlag)
					.put("type", 1).start();
			}
			break;

		case R.id.rl_star: // 小星星
			if (userBean != null && userBean.stat != null) {
				new PageHost.IntentBuilder(this, new RedFlagFragment()).put("type", 2)
					.put("data", userBean.stat != null ? userBean.stat.star : 0).start();
			}
			break;

		case R.id.rl_service: // 常见问题
			Logger2.onEvent(EMPTY, EMPTY);
			new PageHost.IntentBuilder(this, new WebFragment()).put("url", ApiUrls.HOT_QUESTION_URL)
				.put("showRightTxt", EMPTY).put("softInput", true).put("flags", 22).start();
			break;

		case R.id.rl_item_account: // 主页其他功能
			tag = v.getTag();
			
			// The ExtTabsBean is read from the tag that showUserInfo set on each inflated row; a
			// tab without a url does nothing.
			if (tag instanceof UserBean.ExtTabsBean) {
                UserBean.ExtTabsBean extTabBean = (UserBean.ExtTabsBean) tag;
				
				if (TextUtils.isEmpty(extTabBean.url)) {
					return;
				}

				// Flags combine bits: 2 always, plus 16 when the tab has needLogin 1, giving 18 or
				// 2.
				new PageHost.IntentBuilder(this, new WebFragment()).put("url", extTabBean.url)
					.put("flags", 2 | (extTabBean.needLogin == 1 ? 16 : 0))
					.start();
			}
			break;
			
		case R.id.rl_tea_help: // 教师帮助
			new PageHost.IntentBuilder(this, new WebFragment()).put("flags", 2).put("url", "http://www.school.example/Wapnew/Introduce/teacherHelp")
			.start();
			break;
			
		case R.id.rl_account_photo: // 账户照片
			// Crop mode 0 must match the check in onActivityResult, which shows and uploads the
			// photo only when cropMode is still 0.
			photoPicker.setCropMode(0).setCropEnabled(true);
            photoPicker.showPopupMenu(false, accountPhoto);
			break;
			
		case R.id.rl_pay: // vip 信息
			Logger2.onEvent(EMPTY, EMPTY);
			new PageHost.IntentBuilder(this, new WebFragment()).put("url", ApiUrls.PAYMENT_PACKAGES_URL)
				.put("flags", 19)
				.put("from", 10).start();
			break;
			
		case R.id.mTvHotLine:
			Uri uri = Uri.parse(EMPTY);
			intent = new Intent(Intent.ACTION_DIAL, uri);
			startIntent(intent);
			break;
			
		case R.id.right: // 设置界面
			Logger2.onEvent(EMPTY, EMPTY);
			new PageHost.IntentBuilder(this, new SettingFragment()).start();
			break;
			
		case R.id.left:
			Logger2.onEvent(EMPTY, EMPTY);
			close(true);
			break;
			
		// Retrying drops the error view first, so a second failure inflates a new one through
		// showNetError.
		case R.id.mRlNetError: // 隐藏网路错误提醒
			hideNetError();
			requestAccountInfo(true);
			break;
			
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * 打开主页
	 */
    private void openHomeActivity() {
        // Uses rootView's context to start HomeAct, so nothing happens before the view exists; the
        // page closes itself right after starting it.
        if (rootView == null) {
            return ;
        }

        Intent intent = new Intent(rootView.getContext(), HomeAct.class);
		intent.putExtra(EMPTY, 7900);
        rootView.getContext().startActivity(intent);

		close(true);
	}

	/**
	 * 男女生选择判断
	 */
	private void selectSex(boolean isBoy) {
		// Updates both selectors so exactly one is selected, and calls the server only when the
		// choice differs from storedSex; callers update storedSex afterwards.
		newSex = isBoy ? SEX_BOY : SEX_GIRL;
		selectedSex = isBoy ? "" : "woman";
		
		boySelector.setSelected(isBoy);
		girlSelector.setSelected(!isBoy);
		
		if (storedSex != newSex) {
			requestSexChange();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Non-OK results are dropped before the picker sees them, and so is any result while
		// offline, so an offline capture is neither shown nor uploaded.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (!NetUtil.checkNet(getActivity())) {
			showToast(EMPTY);
			return;
		}

		// The picker maps the activity result to a code: 0 with crop mode 0 shows and uploads the
		// photo, while 1 and any other code end here without action.
		int result = photoPicker.onActivityResult(requestCode, resultCode, data);
		
		log("result >>> " + result);
		
		switch (result) {
		case 0:
			if (photoPicker.cropMode == 0) {
				showCapturedPhoto();
			}
			break;
		
		case 1:
			break;

		default:
			return;
		}
	}
	
	private void showCapturedPhoto() {
		try {
			// Decodes the picker's image file; a null bitmap, such as from a missing or unreadable
			// file, ends the flow without an upload, and any exception is printed and swallowed.
			Bitmap bitmap = BitmapFactory.decodeFile(photoPicker.imageFile.getAbsolutePath()); // 图像转成位图
			if (bitmap == null) {
				return;
			}

            // Shows the new photo at once with corner radius 300 and margin 0, before the upload
            // result is known.
            accountPhoto.setImageDrawable(new RoundedBitmapDisplayer.RoundedDrawable(bitmap, 300, 0));
			uploadAvatar(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 头像上传
	 */
	private void uploadAvatar(Bitmap bitmap) {
		// The image is scaled with 0.9 factors and written back over the picker's file, which is
		// then the file uploaded; if the file is missing after saving, no request is sent and no
		// loading shows.
		Bitmap resizeBitmap = AppUtils.scaleBitmap(bitmap, 0.9f, 0.9f);
		BitmapUtils.saveBitmap2Local(photoPicker.imageFile, resizeBitmap); // 保存指定大小的图片
		
		if (photoPicker.imageFile == null || !photoPicker.imageFile.exists()) {
			return;
		}

		showLoading(true);
		HttpRequest request = new HttpRequest().setCallback(this).setRequestCode(REQUEST_UPLOAD_AVATAR);
        request.setUrl(ApiUrls.SETTING_URL);
		request.addParam("type", "avatar");

		// A failure to attach the file is only printed, and the request is still sent.
		try {
			request.getParams().putFile("avatar", photoPicker.imageFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		request.send(this);
	}
	
	/**
	 * 更新性别
	 */
	private void requestSexChange() {
		// Sends selectedSex, not newSex, so selectSex must set both before calling this.
		HttpRequest request = new HttpRequest().setCallback(this).setRequestCode(REQUEST_UPDATE_SEX);
        request.setUrl(ApiUrls.SETTING_URL);
		request.addParam("type", EMPTY);
		request.addParam("data", selectedSex);
		request.send(this);
	}

	@Override
	public boolean onHttpOK(String url, BaseResponse response) {
		// The branch is chosen by matching response.code against the REQUEST_ constants;
		// hideLoading runs first for every reply.
		int responseCode = response.code;
		
		hideLoading();
		
		switch (responseCode) {
		case REQUEST_UPLOAD_AVATAR: // 头像上传
			// The new avatar is read from the data.avatar path of the reply and saved before
			// CODE_AVATAR_CHANGED (2205) is sent, so listeners that read UserSession see the new
			// value.
			UserSession.setAvatar(response.getBean(UserBean.AvatarBean.class, "data", "avatar"));
			sendEvent(CODE_AVATAR_CHANGED, 0, null);
			break;
		
		case REQUEST_ACCOUNT_INFO: // 账户信息获取
			// The previous session user must be read before saveUser overwrites it. If isBuy
			// changed, event 5101 carries the new isBuy as ext, and this page also handles that
			// event in onMessage to swap the VIP icon.
			UserBean before = UserSession.getCurrentUser();
			userBean = response.getBean(UserBean.class, "data");
			UserSession.saveUser(userBean);
			
			if (before != null && userBean != null) {
				if (before.isBuy != userBean.isBuy) {
					sendEvent(5101, userBean.isBuy, null);
				}
			}
			
			showUserInfo(userBean);
			break;
		
		case REQUEST_UPDATE_SEX: // 性别更改
			AppUtils.showToast(EMPTY);
            // storedSex was already set in onClick, so on success the page only records
            // selectedSex in the session and sends CODE_SEX_CHANGED (2204).
            UserSession.setSex(selectedSex);
			sendEvent(CODE_SEX_CHANGED, 0, null);
			break;
		}
		return false;
	}
	
	// 更改flag状态图标
	private void updateFlagIcon(int isAsking) {
		// A value of 1 shows the animated flag, reusing the GifDrawable if one exists; any other
		// value recycles it and restores the static icon.
		if (isAsking == 1) { // 更新的图片
			if (flagGif == null) {
				flagGif = new GifDrawable();
			}

            flagGif.openGif(flagImageView.getResources(), R.drawable.gif_ask_flag);
            flagImageView.setImageDrawable(flagGif);
		} else {
			if (flagGif != null) {
				flagGif.recycle();
				flagGif = null;
			}

            flagImageView.setImageResource(R.drawable.icon_flag);
		}
	}

	/**
	 * 显示个人信息
	 * 
	 * @param userBean 个人信息
	 */
	private void showUserInfo(UserBean userBean) {
		// 父容器需要显示
		if (rootView == null) {
			return;
		}

		// A null bean, such as from a reply without data, is treated like a network failure and
		// shows the error layout with type 1.
		if (userBean == null) { // 个人信息获取失败
			showNetError(1);
			return;
		}
		
		// Counts above 9999 are shown in units of ten thousand with one decimal: 12345 becomes
		// 12345 / 10000 = 1.2345 and is formatted as 1.2, while 9999 stays 9999.
		DecimalFormat df = new DecimalFormat("0.0");

        ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_root, View.VISIBLE);
		UserBean.updateAvatar(userBean.avatar, accountPhoto, photoBgView);

		if (userBean.isDoubleRole == 1) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_role, View.VISIBLE);
		}

		if (userBean.role.equals("student")) {
            switchView.setText("\u5207\u6362\u4e3a\u8001\u5e08\u8eab\u4efd");
		} else {
            switchView.setText("\u5207\u6362\u4e3a\u5b66\u751f\u8eab\u4efd");
		}

		// The server sex string maps to ints the same way as in onHttpError: empty means SEX_BOY
		// and anything else SEX_GIRL. newSex is set to match, so no pending change remains.
		storedSex = EMPTY.equals(userBean.sex) ? SEX_BOY : SEX_GIRL;
		newSex = storedSex;

		boySelector.setSelected(storedSex == SEX_BOY);
		girlSelector.setSelected(storedSex == SEX_GIRL);

		// 学校与班级
		schoolView.setText(userBean.school);
		englishNameView.setText(userBean.nickName);
		cnNameView.setText(userBean.realName);
		
		UserBean.StarNumBean startNumBean = userBean.stat;

		if (startNumBean != null) {
			starView.setText(startNumBean.star > 9999 ? df.format(startNumBean.star / 10000D) + "" : startNumBean.star + "");
			redFlagView.setText(startNumBean.redFlag > 9999 ? df.format(startNumBean.redFlag / 10000D) + "" : startNumBean.redFlag + "");
			// Saves the red flag count as the baseline that refreshFlagCount compares against.
			ConfigStore.PrefsStore.putInt("flagNum", "flagNum", startNumBean.redFlag);
		}

		if ("teacher".equals(userBean.role)) { // 老师账号显示的个人信息
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.ll_flag_num, View.GONE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_class, View.GONE); // 我的班级
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_pay, View.GONE); // 账户信息
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_tea_help, View.VISIBLE); // 教师帮助
			
			userNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			userNameView.setText(userBean.realName);
		} else { // 学生账户显示的个人信息
			// askRedFlag 1 switches the flag to the animated GIF.
			updateFlagIcon(userBean.askRedFlag);

            ViewHelper.ViewUtil.setVisibility(rootView, R.id.ll_flag_num, View.VISIBLE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_class, View.VISIBLE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_tea_help, View.GONE);

			// Students get the VIP icon only when isBuy is 1; unlike the 5101 event, no grey icon
			// is set here.
			int drawableId = userBean.isBuy == 1 ? R.drawable.icon_vip : 0;
			userNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
			userNameView.setText(userBean.realName);

			// 账号信息显示
			if (userBean.payTag == null || TextUtils.isEmpty(userBean.payTag.title)) {
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_pay, View.GONE);
			} else {
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_pay, View.VISIBLE);
                payTitleView.setText(userBean.payTag.title);
                payTagView.setText(userBean.payTag.tag);
			}

			// Old tab rows are removed from the end backwards, so each removal does not shift rows
			// not yet checked; without this, a refetch such as on event 5103 would append
			// duplicates. Only rows tagged with an ExtTabsBean are removed, which leaves the
			// layout's fixed children in place.
			for (int j = contentLayout.getChildCount() - 1; j >= 0; j--) {
				if (contentLayout.getChildAt(j).getTag() instanceof UserBean.ExtTabsBean) {
					contentLayout.removeViewAt(j);
				}
			}
			if (userBean.extTabs != null) {
				int size = userBean.extTabs.size();
				
				for (int i = 0; i < size; i++) {
                    UserBean.ExtTabsBean extTab = userBean.extTabs.get(i);
					View view = getActivity().getLayoutInflater().inflate(R.layout.item_account_frg, null);

					View rl_item_account = view.findViewById(R.id.rl_item_account);
					TextView tv_item_title = (TextView) view.findViewById(R.id.tv_item_title);
					TextView tv_item_tag = (TextView) view.findViewById(R.id.tv_item_tag);
					View tv_item_line = view.findViewById(R.id.tv_item_line);

					tv_item_title.setText(extTab.name);
					tv_item_tag.setText(extTab.tag);

					// The clickable row carries the bean for onClick, and the inflated root
					// carries it so the removal loop above can find the row again.
					rl_item_account.setTag(extTab);
					view.setTag(extTab);
					rl_item_account.setOnClickListener(this);
					contentLayout.addView(view);
				}
			}

            // Only the first two entries are used: index 0 fills the classic count, and index 1
            // fills the one-to-one count and shows its divider; later entries are ignored.
            int courseCount = userBean.courseNums == null ? 0 : userBean.courseNums.size();
            int visibility = courseCount != 0 ? View.VISIBLE : View.GONE;
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.ll_classic_course, visibility); // 用于显示经典课程的布局

            for (int i = 0; i < courseCount; i++) {
                String count = userBean.courseNums.get(i);

                if (i == 0) {
                    ViewHelper.ViewUtil.setVisibility(rootView, R.id.tv_surplus_classic_num, View.VISIBLE);
                    classicNumView.setText(count);
                } else if (i == 1) {
                    ViewHelper.ViewUtil.setVisibility(rootView, R.id.view_line, View.VISIBLE);
                    ViewHelper.ViewUtil.setVisibility(rootView, R.id.tv_surplus_one2one_num, View.VISIBLE);
                    one2oneNumView.setText(count);
                }
            }

			// Grade and class names are joined with no separator.
			changeGradeView.setText(userBean.gradeName + userBean.className);
		}
	}

	// 刷新小红旗
	public static void refreshFlagCount() {
		// Runs after a 15000 ms delay on BackgroundThread and uses no fragment instance, so it can
		// be called while this page is not open.
		BackgroundThread.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				HttpRequest request = new HttpRequest();
				request.setCallback(new HttpRequest.HttpOkListener() {

					@Override
					public boolean onHttpOK(String url, BaseResponse response) {
						UserBean bean = response.getBean(UserBean.class, "data");
						int redFlagNum = 0;

						if (bean != null) {
							UserSession.saveUser(bean);

							// A count above the stored flagNum, such as 5 against 3, sends event
							// 1913 with 5 as ext and raises the stored value to 5, so the same
							// count is not reported twice; an equal or lower count changes
							// nothing.
							redFlagNum = bean.stat != null ? bean.stat.redFlag : 0;
							
							if (redFlagNum > ConfigStore.PrefsStore.getInt("flagNum", "flagNum")) {
								EventCenter.send(1913, redFlagNum, null);
								ConfigStore.PrefsStore.putInt("flagNum", "flagNum", redFlagNum);
							}
						}
						
						return true;
					}
				});
                // No owner is passed to send, unlike the fragment's own requests.
                request.setUrl(ApiUrls.USER_INFO_URL).send(null);
			}
		}, 1000 * 15);
	}

	@Override
	public void onHttpError(int url, int errorCode, String message, Throwable error) {
		// Dispatches on the request code; hideLoading runs for every failure.
		hideLoading();
		
		switch (url) {
		case REQUEST_UPLOAD_AVATAR: // 个人头像
			showToast(EMPTY);
			break;
		
		case REQUEST_ACCOUNT_INFO: // 个人信息获取失败
			showNetError(1);
			break;
		
		case REQUEST_UPDATE_SEX: // 性别更改失败
			showToast(EMPTY);
			// The storedSex set in onClick is rolled back: both values are reset from the session
			// user's sex, with empty read as SEX_BOY, and the selectors are redrawn.
			storedSex = newSex = EMPTY.equals(UserSession.getCurrentUser().sex) ? SEX_BOY : SEX_GIRL;
			boySelector.setSelected(storedSex == SEX_BOY);
			girlSelector.setSelected(storedSex == SEX_GIRL);
			break;
		}

	}

	@Override
	public boolean isDismissable() {
		// Handles dismissal by closing the page itself and reporting true.
		close(true);
		return true;
	}

	@Override
	public void onDestroy() {
		// Recycles the animated flag if one is still active.
		if (flagGif != null) {
			flagGif.recycle();
		}

		super.onDestroy();
	}
}
