/*
 * Edits the user's Chinese name: the field is prefilled from the data argument, focused, and the
 * soft keyboard is requested half a second later. Submitting posts the trimmed text as the
 * realName setting; success broadcasts event 3503 with arg 1 and the name, then closes, and
 * failure shows the server message or a default.
 */
package com.telnevia.b2s.account;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.config.ApiUrls;

import app.frame.ClickThrottle;
import app.frame.Logger2;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Change Chinese name
 */
public class ChangeRealNameFragment extends BaseTitleFragment implements ListConstants, HttpCallback {


	public static final String PAGE_TITLE = "修改中文名";

	private ClickThrottle clickGuard = new ClickThrottle();
	
	public final static int REQUEST_TIMEOUT_MS = 3500;

	private EditText nameInput;
	private String realName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(rootView == null){
			rootView = inflater.inflate(R.layout.frag_change_real_name,null);
			setPageName("修改中文名");
			
			initViews();
			initData();
		}
		return rootView;
	}

	private void initViews() {
		setTitleText("修改中文名");
		nameInput = (EditText) findView(R.id.editTxt_real_name);
	}

	private void initData() {
		Bundle bundle = getArguments();
		String extra = "";
		if (bundle != null) {
			extra = bundle.getString("data","");
		}
		nameInput.setText(extra);
		nameInput.setFocusable(true);
		nameInput.setFocusableInTouchMode(true);
		nameInput.requestFocus();
		// show the soft keyboard once the view is ready
		Timer timer = new Timer();
		// The task runs once on the Timer's own thread after 500 ms, giving the focused field time
		// to be shown before showSoftInput.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) nameInput.getContext().
						getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(nameInput, 0);
				
			}
		}, 500);
	
	}

	@Override
	public void onClick(View v) {
		if(clickGuard.isFastClick())
			return;
		
		switch (v.getId()) {
		case R.id.tv_submit:
			Logger2.onEvent(PAGE_TITLE, "输入中文名");
			submitRealName();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	private void submitRealName() {
		// No emptiness check is made here, so an empty trimmed name is sent as it is.
		realName = nameInput.getText().toString().trim();
		showLoading(true);
		// No request code is set, so the callbacks treat any reply as this submission.
		new HttpRequest().setCallback(this)
		.setUrl(ApiUrls.SETTING_URL)
		.addParam("type", "realName")
		.addParam("data", realName)
		.send(this);
	}

	@Override
	public boolean onHttpOK(String tag, BaseResponse response) {
		hideLoading();
		
		// 3503 is the code ChangeEnglishNameFragment uses for its save event; arg 1 here differs
		// from the 0 it sends.
		sendEvent(3503, 1,realName);
		
		AppUtils.showToast("修改成功");

		close(true);
		return false;
	}

	@Override
	public void onHttpError(int respCode, int status, String message, Throwable throwable) {
		hideLoading();
		
		if (TextUtils.isEmpty(message)) {
			message = "修改失败，请重试";
		}
		showToast(message);
	}
}
