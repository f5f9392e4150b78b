/*
 * Lets the user move to another class. An invitation code is sent with the user id to fetch the
 * matching classes, which are then listed. Tapping a class opens a confirmation dialog, and
 * confirming posts the transfer request. A successful transfer stores the new class id, class name
 * and grade name in the user session, sends a REQUEST_CHANGED_TOAST event with the grade and class
 * name, and closes the page. Both requests reply through onHttpOK and onHttpError, which each hide
 * the loading indicator first.
 */
package com.telnevia.b2s.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.frame.ClickThrottle;
import com.telnevia.b2s.util.KeyboardUtil;
import app.frame.Logger2;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.ChangedClassBean;
import com.telnevia.b2s.bean.register.Register;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.register.adapter.ClassListAdapter;
import com.telnevia.b2s.util.AppUtils;

import java.util.ArrayList;

/***
 * 更换班级
 */
public class ClassChangeFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener,HttpRequest.HttpCallback,ApiCodes{
	public static final String LOG_TAG = "";

	public static final int REQUEST_BASE = 3400;
	public static final int REQUEST_CLASS_LIST = REQUEST_BASE + 1;//按邀请码获取班级列表
	public static final int REQUEST_CHANGE_CLASS = REQUEST_BASE + 2;//更换班级
	public static final int REQUEST_CHANGED_TOAST = REQUEST_BASE + 3;//更换成功后通知
	public static final int REQUEST_CONFIRM_DIALOG = REQUEST_BASE + 4;//更换班级确认弹窗

	/**
	 * onClick drops any click this reports as fast before looking at which view was tapped.
	 */
	private ClickThrottle clickGuard = new ClickThrottle();
	private EditText invitationInput;
	private ListView classListView; 
	private String userId;
	private Register.Classes selectedClass;
	private View confirmDialogView;
	private View classListContainer;

	@Override
	public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = li.inflate(R.layout.frg_change_class, null);
			setPageName("更改班级页面");
			bindViews();
			loadUserId();
		}
		return rootView;
	}
	
	private void bindViews() {
		initTitleBar();
		setTitleText("");
		classListView = (ListView) findView(R.id.lv_class);
		invitationInput = (EditText) findView(R.id.editTxt_invitation_code);
		classListContainer = findView(R.id.rl_sel_class);
		classListView.setOnItemClickListener(this);
	}

	private void loadUserId() {
		// Read once when the view is first built, and sent as uid in both requests.
		userId = PrefKeys.UserSession.getUserId();
	}

	@Override
	public void onClick(View v) {
		if (clickGuard.isFastClick()) {
			return;
		}

		switch (v.getId()) {
			case R.id.tv_submit://提交邀请码
				Logger2.onEvent("", "");
				// The keyboard is hidden before submitting. requestInviteCode rejects an empty
				// trimmed code with a toast.
				KeyboardUtil.toggle(false, invitationInput);
				requestInviteCode(invitationInput.getText().toString().trim());
				break;
			case R.id.btn_cancel:
				dismissDialog(REQUEST_CONFIRM_DIALOG);
				break;
			case R.id.btn_logout:
				Logger2.onEvent("", "");
				dismissDialog(REQUEST_CONFIRM_DIALOG);
				// selectedClass is the item tapped last in onItemClick; changeClass ignores null.
				changeClass(selectedClass);
				break;
			default:
				super.onClick(v);
				break;
		}
	}
	
	private void requestInviteCode(String inviteCode) {
	    if (TextUtils.isEmpty(inviteCode)) {
	    	showToast("");
	        return;
	    }
	    
	    showLoading(true);
		HttpRequest httpRequest = new HttpRequest().setCallback(this);
		httpRequest.addParam("uid", userId)
		.addParam("inviteCode", inviteCode);
		httpRequest.setRequestCode(REQUEST_CLASS_LIST);
		httpRequest.setUrl(ApiUrls.CLASS_BY_INVITE_CODE_URL).send(this);
	}
	@Override
	public void onHttpError(int requestCode, int resultCode, String msg, Throwable error) {
		hideLoading();
		switch (requestCode) {
			case REQUEST_CLASS_LIST: //获取班级列表出错
				// A failed lookup also hides any list left from an earlier successful lookup.
				classListContainer.setVisibility(View.GONE);
				showToast(TextUtils.isEmpty(msg) ? "" : msg);
				break;
			case REQUEST_CHANGE_CLASS:
				//换绑班级出错
				showToast(TextUtils.isEmpty(msg) ? "" : msg);
				break;
		}
	}
	@Override
 	public boolean onHttpOK(String msg, BaseResponse result) {
		hideLoading();
		// result.code is compared with the request code set on each HttpRequest.
		switch (result.code) {
			case REQUEST_CLASS_LIST:
				ArrayList<Register.Classes> classList = result.getList(Register.Classes.class,"data");
				showClassList(classList);
				break;
			case REQUEST_CHANGE_CLASS:
				ChangedClassBean  changedClassBean = result.getBean(ChangedClassBean.class,"data");
					// With no data, the page stays open and the session is left unchanged.
					if (changedClassBean == null) {
						return false;
					}
				PrefKeys.UserSession.setClassId(changedClassBean.classId);
				PrefKeys.UserSession.setClassName(changedClassBean.className);
				PrefKeys.UserSession.setGradeName(changedClassBean.gradeName);
					// 提示
					AppUtils.showToast("");
					// The event carries the grade name and class name joined with no separator.
					sendEvent(REQUEST_CHANGED_TOAST, 0, changedClassBean.gradeName + changedClassBean.className);
				close(true);
				break;
		}
		return false;
	}
    
	private void showClassList(ArrayList<Register.Classes> classList) {
	    // A missing or empty result hides the list area instead of showing an empty list.
	    if (classList == null || classList.size() == 0) {
	    	classListContainer.setVisibility(View.GONE);
	        return;
	    }
	    
	    classListContainer.setVisibility(View.VISIBLE);
		// Each lookup sets a new adapter, which replaces the previous results.
		ClassListAdapter adapter = new ClassListAdapter(classList);
		classListView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger2.onEvent("", "");
		Object object = parent.getItemAtPosition(position);
		// Any item that is not a Register.Classes is ignored.
		if (object == null || !(object instanceof Register.Classes)) {
			return;
		}
		
		selectedClass = (Register.Classes) object;
		showConfirmDialog(selectedClass);
	}
	
	private void showConfirmDialog(Register.Classes classes) {
		if (classes == null) {
			return;
		}

		// The dialog view is inflated once and reused; only the title text changes for each
		// selection.
		if (confirmDialogView == null) {
			confirmDialogView = View.inflate(rootView.getContext(), R.layout.dialog_logout, null);
		}
		TextView content = (TextView) confirmDialogView.findViewById(R.id.mTvTitle);
		content.setText("您确定更换班级到" + classes.name + "");
		
		showDialog(REQUEST_CONFIRM_DIALOG,confirmDialogView,true,R.style.NormalDialog);
	}
	
	/**
	 * Sends the chosen class id with uid to the transfer API. The loading shown here is hidden in
	 * onHttpOK or onHttpError.
	 */
	private void changeClass(Register.Classes classes) {
		if (classes == null) {
			return;
		}
	    
	    showLoading(true);
		HttpRequest httpRequest = new HttpRequest().setCallback(this);
		httpRequest.addParam("uid", userId)
		.addParam("classId", classes.id);
		httpRequest.setRequestCode(REQUEST_CHANGE_CLASS);
		httpRequest.setUrl(ApiUrls.TRANSFER_CLASS_URL).send(this);
	}
}
