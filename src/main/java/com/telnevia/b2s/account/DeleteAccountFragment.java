/*
 * Guards account deletion: the page starts from UserBean's close-apply status and shows either a
 * pending state, with a disabled button and tips, or a button that the compliance box enables and
 * disables. Tapping the enabled button checks the network and sends the close-check request;
 * success opens the register package's DeleteAccountFragment, and failure shows the server message
 * or a default. A REQUEST_LOAD_STATUS event switches the page into the pending state.
 */
package com.telnevia.b2s.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.view.CustomButton;
import com.gardenor.afast.utils.NetUtil;

import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;

public class DeleteAccountFragment extends BaseTitleFragment implements
		CompoundButton.OnCheckedChangeListener,ListConstants, HttpCallback {

	public static final int REQUEST_QUERY_ACCOUNT = 16600;
	// 刷新账号状态
	public static final int REQUEST_LOAD_STATUS = 16601;
	// 注销账号
	public static final int REQUEST_DELETE_ACCOUNT = 16602;

	public static final String PAGE_TITLE = "个人中心";
	/**
	 * Compliance check box
	 */
	private CheckBox complianceCheck;

	/**
	 * 注销选项
	 */
	private RelativeLayout complianceLayout;

	/**
	 * True if there is a request to close the account.
	 */
	private boolean closeApplied;

	/**
	 * Delete account button
	 */
	private CustomButton deleteButton;

	/**
	 * Whether the compliance box is checked
	 */
	private boolean deleteEnabled = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			
			rootView = inflater.inflate(R.layout.frg_delete_account, null);
			
			initViews();
			
			initData();
		}
		return rootView;
	}

	private void initViews() {
		complianceLayout = (RelativeLayout) findView(R.id.mRlCompliance);
		deleteButton = (CustomButton) findView(R.id.mBtnDelete);
		complianceCheck = (CheckBox) findView(R.id.mCbCompliance);
	}

	private void initData() {
		setTitleText("注销账号");
		// handled in onNotify
		registerEvent(REQUEST_LOAD_STATUS);
		// A pending close request puts the page straight into the pending state.
		closeApplied = UserBean.getCloseApplyStatus();
		complianceCheck.setOnCheckedChangeListener(this);
		// deleteEnabled starts true, so with no pending request the button starts enabled until
		// the box is first toggled.
		setDeleteState(closeApplied);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBtnDelete:
			requestDelete();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Start the account cancellation process 
	 */
	private void requestDelete() {
		// Without a network only a toast is shown.
		if (!NetUtil.checkNet(rootView.getContext())) {
			showToast("请检查你的网络");
			return;
		}
		showLoading(true);
		// The close-check request is tagged REQUEST_DELETE_ACCOUNT, which both callbacks match on.
		new HttpRequest().setCallback(this).setRequestCode(REQUEST_DELETE_ACCOUNT).setUrl(ApiUrls.USER_CLOSE_CHECK_URL).send(this);
	}

	/**
	 * setDeleteState(false) enables the button while the box is checked and disables it when
	 * unchecked.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		deleteEnabled = isChecked;
		setDeleteState(false);
	}

	@Override
	public void onMessage(int what, int arg2, Object obj) {

		switch (what) {
		case REQUEST_LOAD_STATUS:
			// This message also reaches super.onMessage below, as every other code does.
			setDeleteState(true);
			break;
			default:
				break;
		}
		super.onMessage(what, arg2, obj);
	}

	/**
	 * isApply wins over deleteEnabled; with it false, deleteEnabled picks between the green
	 * enabled button and the grey disabled one.
	 */
	public void setDeleteState(boolean isApply) {
		if (isApply) {
			deleteButton.setBackgroundResource(R.drawable.selector_gray_btn);
			deleteButton.setOnClickListener(null);
			deleteButton.setClickable(false);
			deleteButton.setText("正在注销中");
			// hide the compliance option and show the tips
			complianceLayout.setVisibility(View.INVISIBLE);
			ViewUtil.setVisibility(rootView, R.id.mLlTips, View.VISIBLE);
		} else if (deleteEnabled) {
			deleteButton.setBackgroundResource(R.drawable.selector_green_btn);
			deleteButton.setOnClickListener(this);
			deleteButton.setClickable(true);
			deleteButton.setText("注销账号");
		} else {
			deleteButton.setBackgroundResource(R.drawable.selector_gray_btn);
			deleteButton.setOnClickListener(null);
			deleteButton.setClickable(false);
		}
	}

	@Override
	public boolean onHttpOK(String reqTag, BaseResponse rsp) {

		hideLoading();
		
		int rspCode = rsp.code;
		switch (rspCode) {
		case REQUEST_DELETE_ACCOUNT :
			// The fully qualified name picks the register package's class, which shares this
			// class's simple name.
			new PageHost.IntentBuilder(this,new com.telnevia.b2s.register.DeleteAccountFragment()).start();
			break;
		}
		return false;
	}

	@Override
	public void onHttpError(int httpCode, int rspCode, String message, Throwable t) {

		hideLoading();
		
		// The first parameter carries the request code here.
		switch (httpCode) {
		case REQUEST_DELETE_ACCOUNT:
			showToast(TextUtils.isEmpty(message) ? "账号无法注销，请联系你的老师":message);
			break;
		default:
			break;
		}
	}
}
