/*
 * Profile editing screen that shows the session user's avatar, nickname, real name, sex and
 * grade/class, and keeps the labels and the session in step as edits succeed. Name and class edits
 * happen on separate pages, and their results come back through onMessage as events 3503 and 3403.
 * A sex tap runs selectSex, then requestSexChange, then onHttpOK or onHttpError. An avatar change
 * runs the picker popup, then onActivityResult, loadCapturedPhoto and uploadAvatar, which ends in
 * onHttpOK. The fields sex, newSex and pendingSex are shared between the tap handlers and the HTTP
 * callbacks.
 */
package com.telnevia.b2s.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.MessageCallback;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.http.HttpOwner;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.net.HttpRequest.HttpOkListener;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.PermissionUtil;
import com.gardenor.afast.utils.BitmapUtils;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.File;

import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 个人信息
 */
public class UserInfoFragment extends BaseTitleFragment implements MessageCallback, HttpCallback, HttpOkListener, HttpOwner {

	private static final int REQUEST_UPLOAD_AVATAR = 13301;
	private static final int REQUEST_UPDATE_SEX = 13303;
	public static final String USERINFO_CHANGE_EVENT = "userinfoChange";

	public static final int REQUEST_PHOTO_PICK = 13300;
	/** 裁剪后图片的临时文件名称 */
	public static final String PHOTO_FILE_NAME = "photo.jpg";
	private TextView tvEnglishName, tvCnName, tvBoySelector, tvGirlSelector,
			tvChangeGrade;
	private ImageView ivPhotoBg;
	private RecycleImageView ivAccountPhoto;
	private ClickThrottle clickFilter = new ClickThrottle();
	private UserBean user;
	private PhotoPicker photoPicker;// 头像选取图片
	private PermissionUtil imageHelper;
	/** 性别；“0”表示女，“1”表示男；默认为“1” */
	public static final int SEX_MALE = 1;
	public static final int SEX_FEMALE = 0;
	private int sex = SEX_MALE;
	private int newSex = SEX_MALE;
	private String pendingSex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The inflated view is cached, so initViews and initData run once per fragment instance
		// and later calls return the existing view with its current state.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_userinfo, null);
			setPageName("个人信息修改页");
			initViews();
			initData();
		}
		return rootView;
	}

	private void initViews() {
		tvEnglishName = (TextView) findView(R.id.tv_english_name);
		tvCnName = (TextView) findView(R.id.tv_cn_name);
		tvBoySelector = (TextView) findView(R.id.tv_boy_selector);
		tvGirlSelector = (TextView) findView(R.id.tv_girl_selector);
		ivAccountPhoto = (RecycleImageView) findView(R.id.iv_account_photo);
		ivPhotoBg = (ImageView) findView(R.id.iv_photo_bg);
		tvChangeGrade = (TextView) findView(R.id.tv_change_grade);
	}

	private void initData() {
		setTitle("编辑资料");

		// These ids are the ones onMessage matches for name changes (3503) and class changes
		// (3403).
		registerEvent(3503);
		registerEvent(3403);
		user = UserSession.getCurrentUser();
		// With no session user the page closes and returns before click listeners, the photo
		// picker or the sex state are set up.
		if (user == null) {
			close(false);
			return;
		}
		ViewUtil.setClickListener(rootView, R.id.rl_class, this);
		photoPicker = new PhotoPicker(this);
		// The picker writes into this one temp file, and loadCapturedPhoto and uploadAvatar later
		// decode, overwrite and upload that same file.
		photoPicker.setImageFile(new File(StoragePaths.getTempImageDir(), UserInfoFragment.PHOTO_FILE_NAME));
		UserBean.updateAvatar(user.avatar, ivAccountPhoto, ivPhotoBg);
		// Any value other than "man", including null, maps to female, and newSex starts equal so
		// selectSex sees no change until a different choice is tapped.
		sex = "man".equals(user.sex) ? SEX_MALE : SEX_FEMALE;
		newSex = sex;
		tvBoySelector.setSelected(sex == SEX_MALE);
		tvGirlSelector.setSelected(sex == SEX_FEMALE);
		tvEnglishName.setText(user.nickName);
		tvCnName.setText(user.realName);
		// Teachers get the class row hidden. For non-teachers outside the system the row keeps its
		// layout default. Otherwise grade and class are joined with no separator, for example
		// "三年级" and "2班" give "三年级2班".
		if ("teacher".equals(user.role)) {
			ViewUtil.setVisibility(rootView, R.id.rl_class, View.GONE);
		} else if (!UserBean.isOutSideSystem()) { //校外直接屏蔽掉改变班级信息
			ViewUtil.setVisibility(rootView, R.id.rl_class, View.VISIBLE);
			StringBuffer grade = new StringBuffer();
			grade.append(user.gradeName);
			grade.append(user.className);
			tvChangeGrade.setText(grade.toString());
		}
	}

	@Override
	public void onClick(View v) {
		// The throttle check runs before every branch, so a fast repeated tap on back is dropped
		// too.
		if (clickFilter.isFastClick())
			return;
		switch (v.getId()) {
		case R.id.left:
			Logger2.onEvent(USERINFO_CHANGE_EVENT, "返回");
			close(true);
			break;
		case R.id.rl_class:
			Logger2.onEvent(USERINFO_CHANGE_EVENT, "修改班级");
			new IntentBuilder(this, new ClassChangeFragment()).start();
			break;
		case R.id.rl_english_name:
			Logger2.onEvent(USERINFO_CHANGE_EVENT, "英文名");
			String engName = tvEnglishName.getText().toString().trim();
			new IntentBuilder(this, new ChangeEnglishNameFragment()).put(
					"engName", engName).put(
					"engNameSex", sex).start();
			return; // 不需修改，直接跳转页面

		case R.id.rl_cn_name:
			Logger2.onEvent(USERINFO_CHANGE_EVENT, "中文名");
			String realName = tvCnName.getText().toString().trim();
			new IntentBuilder(this, new ChangeRealNameFragment()).put("data",
					realName).start();
			return; // 不需修改，直接跳转页面
		case R.id.tv_boy_selector:
			Logger2.onEvent(USERINFO_CHANGE_EVENT, "性别男/女");
			// selectSex compares against the old sex before this line updates it. If sex is 0 and
			// boy is tapped, newSex becomes 1 and a request is sent, then sex is set to 1. A
			// second boy tap finds 1 == 1 and sends nothing.
			selectSex(true);
			sex = SEX_MALE;
			break;
		case R.id.tv_girl_selector:
			Logger2.onEvent(USERINFO_CHANGE_EVENT, "性别男/女");
			selectSex(false);
			sex = SEX_FEMALE;
			break;
		case R.id.rl_account_photo:
			// Crop mode 0 is set before the menu opens because onActivityResult only uploads when
			// cropMode is 0.
			photoPicker.setCropMode(0).setCropEnabled(true);
			photoPicker.showPopupMenu(false,ivAccountPhoto);
			return;
		default:
			super.onClick(v);
			return;
		}
	}

	@Override
	public void onMessage(int requestId, int state, Object obj) {
		switch (requestId) {
		// The state value picks the field: 0 is the nickname and 1 is the real name. An empty
		// payload or any other state changes nothing. Each update goes to both the label and the
		// session so later reads of the session user agree.
		case 3503:
			String s = (String) obj;
			if (TextUtils.isEmpty(s)) {
				return;
			} else if (state == 0) {
				tvEnglishName.setText(s);
				UserSession.setNickName(s);
			} else if (state == 1) {
				tvCnName.setText(s);
				UserSession.setRealName(s);
			}
			break;
		case 3403:
			String changeGrade = (String) obj;
			if (TextUtils.isEmpty(changeGrade)) {
				return;
			} else {
				tvChangeGrade.setText(changeGrade);
			}
			break;
		// Event 2107 closes this page with the same flag that the back button passes.
		case 2107:
			close(true);
			break;
		default:
			super.onMessage(requestId, state, obj);
			break;
		}
	}

	/** 选择性别 */
	private void selectSex(boolean boy) {
		newSex = boy ? SEX_MALE : SEX_FEMALE;
		pendingSex = boy ? "man" : "woman";
		tvBoySelector.setSelected(boy);
		tvGirlSelector.setSelected(!boy);
		// A request goes out only when the tapped sex differs from the current sex field.
		if (sex != newSex) {
			requestSexChange();
		}
	}

	private void requestSexChange() {
		// The request code is what onHttpError uses to pick the failure branch.
		HttpRequest request = new HttpRequest().setCallback(this).setRequestCode(REQUEST_UPDATE_SEX);
		request.setUrl(ApiUrls.SETTING_URL);
		request.addParam("type", "sex");
		request.addParam("data", pendingSex);
		request.send(this);
	}

	@Override
	public void onHttpError(int requestId, int code, String requestUrl,
                            Throwable t) {
		hideLoading();
		switch (requestId) {
		case REQUEST_UPLOAD_AVATAR:
			showToast("设置失败");
			break;
		case REQUEST_UPDATE_SEX:
			showToast("修改失败");
			// The tap handler already set sex to the new choice, so on failure sex, newSex and
			// both selector states are rebuilt from the session user, which onHttpOK would
			// otherwise have updated.
			sex = "man".equals(UserSession.getCurrentUser().sex) ? SEX_MALE : SEX_FEMALE;
			newSex = sex;
			tvBoySelector.setSelected(sex == SEX_MALE);
			tvGirlSelector.setSelected(sex == SEX_FEMALE);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onHttpOK(String action, BaseResponse rp) {
		// The switch is keyed on the response's code field. Every path returns false.
		int requestId = rp.code;
		hideLoading();
		switch (requestId) {
		case REQUEST_UPLOAD_AVATAR:
			// The avatar object is read from the data.avatar path of the response, stored in the
			// session, and then event 2205 is broadcast.
			UserBean.AvatarBean bean = rp.getBean(UserBean.AvatarBean.class, new String[] { "data", "avatar" });
			UserSession.setAvatar(bean);
			sendEvent(2205, 0, null);
			break;
		case REQUEST_UPDATE_SEX:
			AppUtils.showToast("修改成功");
			// pendingSex, set by the last selectSex call, is what gets saved, and event 2204 is
			// broadcast after it.
			UserSession.setSex(pendingSex);
			sendEvent(2204,0,null);
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picker results are ignored.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		// The network check runs before the picker sees the result, so without a connection the
		// picked image is discarded and only a toast shows.
		if (!NetUtil.checkNet(getActivity())) {
			showToast("请检查你的网络状况~");
			return;
		}
		// Only action 0 with crop mode 0 leads to an upload, and action 1 does nothing here.
		int action = photoPicker.onActivityResult(requestCode, resultCode, data);
		log("result >>> " + action);
		switch (action) {
            case 1: {
                break;
            }
            case 0: {
                if (photoPicker.cropMode == 0) {
                    // 裁剪后再上传服务器
                    loadCapturedPhoto();
                }
                break;
            }
		}
	}

	private void loadCapturedPhoto() {
		try {
            Bitmap bitmap =
                BitmapFactory.decodeFile(photoPicker.imageFile.getAbsolutePath());
            // An undecodable file returns silently, with no toast and no upload.
            if (bitmap == null) {
                return;
            }
			// The rounded preview is shown before the upload is sent, so the image is already
			// visible even if the server call later fails.
			ivAccountPhoto.setImageDrawable(new RoundedBitmapDisplayer.RoundedDrawable(bitmap,300,0));
            uploadAvatar(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/** 上次文件至服务器 */
	private void uploadAvatar(Bitmap bitmap) {
		// Both scale factors are 0.9f. The result overwrites the picker's image file, which is the
		// one attached below.
		Bitmap scaleBit = AppUtils.scaleBitmap(bitmap, 0.9f, 0.9f);
		BitmapUtils.saveBitmap2Local(photoPicker.imageFile, scaleBit);
		// The loading indicator appears only once the file is known to exist.
		if (photoPicker.imageFile == null || !photoPicker.imageFile.exists()) {
			return;
		}
		showLoading(true);

		HttpRequest request = new HttpRequest().setCallback(this).setRequestCode(REQUEST_UPLOAD_AVATAR);
		request.setUrl(ApiUrls.SETTING_URL);
		request.addParam("type", "avatar");
		try {
			// If attaching the file throws, the exception is printed and the request is still
			// sent.
			request.getParams().putFile("avatar", photoPicker.imageFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		request.send(this);
	}
}
