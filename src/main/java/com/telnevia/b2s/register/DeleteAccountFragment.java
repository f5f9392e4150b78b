/*
 * Starts account deletion for the current user. It shows the user's mobile with four digits
 * masked. The next button proceeds only after the compliance checkbox is ticked; otherwise it
 * shows a one-button dialog. With consent and a network connection, it opens CheckMobileFragment
 * with type 6 and the unmasked account. The page registers for requestCheckAccount, and onMessage
 * closes it when that event arrives.
 */
package com.telnevia.b2s.register;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;
import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;

public class DeleteAccountFragment extends BaseTitleFragment
		implements CompoundButton.OnCheckedChangeListener, ListConstants, ApiCodes {

	/**
	 * Request code constants. requestConfirmDelete is used as the dialog id for show and dismiss.
	 */
	public static final int requestDeleteAccount = 16700;
	public static final int requestAccountVerify = 16701;
	// 协议弹窗
	public static final int requestConfirmDelete = 16702;

	/**
	 * Used as an event id: it is registered in setupAccount and matched in onMessage.
	 */
	public static final int requestCheckAccount = 16703;

	// 注册页名称
	private static final String pageName = "注册页";

	private CustomButton nextButton;

	private CustomTextView phoneText;

	// 协议选中
	private CheckBox complianceBox;
	// 选中协议
	private boolean complianceChecked;

	private String account;

	// 点击保护
	private ClickThrottle clickGuard = new ClickThrottle();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (null == rootView) {
			rootView = inflater.inflate(R.layout.frg_delete_account_checkcode, null);
			// 注册页进入
			Logger2.onEvent(pageName, "进入");
			bindViews();
			setupAccount();
		}
		return rootView;
	}

	private void bindViews() {
		setPageName("注销账号");
		nextButton = (CustomButton) findView(R.id.mBtnNext);
		phoneText = (CustomTextView) findView(R.id.mTvPhone);

		complianceBox = (CheckBox) findView(R.id.mCbCompliance);

	}

	private void setupAccount() {
		// CheckMobileFragment sends requestCheckAccount once the account is closed; onMessage then closes this page.
		registerEvent(requestCheckAccount);
		complianceBox.setOnCheckedChangeListener(this);

		// The account is the current user's mobile, as the account page shows it (it saves the user
		// again after a mobile change), and is also what gets passed to verification.
		account = PrefKeys.UserSession.getCurrentUser().mobile;

		// maskPhone example: "13812345678" loses indices 3 to 6 ("1234") and gets "****" inserted,
		// giving "138****5678".
		phoneText.setText(maskPhone(account));
	}

	/**
	 * 手机号掩码处理
	 */
	public String maskPhone(String phone) {
		// 判空处理
		if (TextUtils.isEmpty(phone)) {
			return null;
		}
		// Strings of 3 to 6 characters lose everything from index 3 on before the stars are added,
		// so "12345" becomes "123****". Strings shorter than 3 throw
		// StringIndexOutOfBoundsException.
		StringBuilder data = new StringBuilder(phone);
		data.delete(3, 7);
		data.insert(3, "****");
		return data.toString();
	}

	private void updateNextButton() {
		// Only the background tracks consent; the click handler checks complianceChecked itself.
		if (complianceChecked) {
			nextButton.setBackgroundResource(R.drawable.ic_login_selected);
		} else {
			nextButton.setBackgroundResource(R.drawable.ic_login);
		}
	}

	@Override
	public void onClick(View v) {
		if (clickGuard.isFastClick()) {
			return;
		}
		int id = v.getId();
		switch (id) {
			case R.id.mIvClose:
				Logger2.onEvent(pageName, "返回");
				close(true);
				break;
			case R.id.mBtnNext:
				Logger2.onEvent(pageName, "注销");
				// 用户协议选中处理
				if (!complianceChecked) {
					showComplianceDialog();
					break;
				}
				// 网络检查
				if (!checkNetwork()) {
					break;
				}
				// 拉起手机号验证
				new PageHost.IntentBuilder(this, new CheckMobileFragment()).put("type", 6).put("data", account).start();

				break;
			case R.id.btn_common_ok:
				// The dialog's OK button is wired to this fragment in showComplianceDialog, and it
				// is dismissed by the same id it was shown with.
				dismissDialog(requestConfirmDelete);
				break;
			default:
				super.onClick(v);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		complianceChecked = isChecked;
		// 按钮改变
		updateNextButton();
	}

	/**
	 * 弹出勾选协议
	 */
	private void showComplianceDialog() {
		// Returns without a dialog if the view was never built.
		if (null == rootView) {
			return;
		}
		View view = View.inflate(rootView.getContext(), R.layout.dialog_common_one_button, null);
		if (null == view) {
			return;
		}
		// 文案说明
		ViewHelper.ViewUtil.setText(view, R.id.mTvTitle, "请勾选并同意");
		ViewHelper.ViewUtil.setText(view, R.id.mTvDesc, R.string.delete_account_compliance);
		ViewHelper.ViewUtil.setText(view, R.id.btn_common_ok, "确定");
		ViewHelper.ViewUtil.setClickListener(view, R.id.btn_common_ok, this);
		// 弹窗展示
		showDialog(requestConfirmDelete, view, false, R.style.NormalDialog);
	}

	@Override
	public void onMessage(int page, int type, Object obj) {
		switch (page) {
			case requestCheckAccount:
				// Closing here lets the page leave once verification reports that the account is
				// gone.
				close(false);
				break;
			default:
				super.onMessage(page, type, obj);
				break;
		}
	}

	public boolean checkNetwork() {
		if (!NetUtil.checkNet(getActivity())) {
			showToast(R.string.net_exception);
			return false;
		}
		return true;
	}

}
