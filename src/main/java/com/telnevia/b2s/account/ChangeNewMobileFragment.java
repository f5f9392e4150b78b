/*
 * Collects a new mobile number and checks with the server that it can be used. The submit button
 * is enabled, and wired to onClick, only while the input holds exactly 11 characters; a tap
 * validates the trimmed number, checks the network and sends the check request. On success it
 * opens CheckMobileFragment with type 9, the oldCode argument and the number, and it closes itself
 * when event 17005 arrives.
 */
package com.telnevia.b2s.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.R;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.register.CheckMobileFragment;
import com.telnevia.b2s.view.ClearableEditHelper;
import com.telnevia.b2s.view.CustomButton;
import com.gardenor.afast.utils.NetUtil;

import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost;

public class ChangeNewMobileFragment extends BaseTitleFragment implements ListConstants,HttpCallback{

    public final static int REQUEST_SEND_CODE = 17100;
    // checks whether the new number can be used
    public final static int REQUEST_CHECK_MOBILE = 17101;
    private static final String PAGE_TITLE = "更换新手机号";
    
    /**
     * Every text change recomputes whether the submit button is enabled.
     */
    private ClearableEditHelper mobileWatcher = new ClearableEditHelper() {
        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            updateSubmitState();
        }
    };
    
    private CustomButton submitButton;
    private EditText mobileInput;

    
    private String oldCode;
    
    private String mobileNumber;
    
    private ClickThrottle clickGuard = new ClickThrottle();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	if (rootView == null) {
    		rootView = inflater.inflate(R.layout.frg_change_new_mobile, null);
    		setPageName(PAGE_TITLE+"页面");
    		initViews();
    		
    		initData();
    	}
    	return rootView;
    }

    private void initViews() {
        mobileWatcher.bind(rootView, R.id.editTxt_nickName, R.id.iv_nickName_x);
        mobileInput = (EditText) findView(R.id.editTxt_nickName);
        submitButton = (CustomButton) findView(R.id.mBtnLogin);
    }

    private void initData() {
    	Bundle bundle = getArguments();
    	if (bundle != null) {
    		oldCode = bundle.getString("oldCode");
    	}
        // sent by CheckMobileFragment once the new number is saved; handled in onMessage
        registerEvent(17005);
    }

    @Override
    public void onClick(View v) {
    	if(clickGuard.isFastClick())
    		return;
    	
        switch (v.getId()) {
            case R.id.mIvClose:
            	 Logger2.onEvent(PAGE_TITLE, "返回");
            	 close(true);
                break;
            case R.id.mBtnLogin:
                Logger2.onEvent(PAGE_TITLE, "更换");
            	// validateMobile returns true when the number is invalid, so true stops the
            	// request here.
            	if (validateMobile()) {
            		return;
            	}
            	requestCheckMobile();
                break;
            default:
            	super.onClick(v);
                break;
        }
    }
    
    /**
     * Check if the phone is in the correct format
     */
    private boolean validateMobile() {
    	mobileNumber = mobileInput.getText().toString().trim();
    	// verification
    	if (TextUtils.isEmpty(mobileNumber)) {
    		showToast("请输入手机号");
    		return true;
    	}
    	if (mobileNumber.length() < 11) {
    		showToast("请输入正确手机号");
    		return true;
    	}
    	return false;
    }
    
    
	@Override
	public void onMessage(int arg0, int arg1, Object arg2) {
		// Event 17005 closes this page with close(false), unlike the back button's close(true);
		// every other message goes to the base class.
		switch (arg0) {
		case 17005:
			close(false);
			break;
		default:
			super.onMessage(arg0, arg1, arg2);
			break;
		}
	}

    private void updateSubmitState() {
        boolean empty = mobileWatcher.isEmpty();
        int length = mobileWatcher.getText().length();
        // Enabled only for non-empty text of length exactly 11; 10 or 12 characters disable it.
        setSubmitEnabled(!empty && length == 11);
    }

    /**
     * Disabling also removes the click listener, so taps on the grey button never reach onClick.
     */
    private void setSubmitEnabled(boolean enable) {
        if (enable) {
            submitButton.setBackgroundResource(R.drawable.ic_login_selected);
            submitButton.setOnClickListener(this);
            submitButton.setClickable(true);
        } else {
            submitButton.setBackgroundResource(R.drawable.ic_login);
            submitButton.setOnClickListener(null);
            submitButton.setClickable(false);
        }
    }
    
    /**
     * Checks whether the phone number can be used
     */
    private void requestCheckMobile() {
    	// Without a network only a toast is shown; no loading indicator or request starts.
    	if (!NetUtil.checkNet(this.getActivity())) {
    		showToast(R.string.net_exception);
    		return;
    	}
    	showLoading(false);
    	
        new HttpRequest().setUrl(ApiUrls.CHANGE_MOBILE_CAN_SAVE_URL)
                .addParam("mobile", mobileNumber)
                .setRequestCode(REQUEST_CHECK_MOBILE)
                .setCallback(this)
                .send(this);
    }

	@Override
	public boolean onHttpOK(String reqTag, BaseResponse rsp) {
		int rspCode = rsp.code;
		
		hideLoading();
		
		// rsp.code is compared with the request code; the number just validated is forwarded
		// unchanged to the next page.
		if (rspCode== REQUEST_CHECK_MOBILE) {
			log("手机号可以使用");
			new PageHost.IntentBuilder(this,new CheckMobileFragment())
			.put("type", 9).
			put("oldCode", oldCode).
			put("data", mobileNumber)
			.start();
			
		}
		return false;
	}

	@Override
	public void onHttpError(int httpCode, int rspCode, String message, Throwable t) {
		hideLoading();
		// Here the first parameter is compared with the request code; a server message is shown
		// when present, otherwise a default text.
		if (httpCode== REQUEST_CHECK_MOBILE) {
			log("手机号不可以使用");
			showToast(TextUtils.isEmpty(message) ? "手机号不可以使用" : message);
		}
	}
    
}
