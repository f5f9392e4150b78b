/*
 * Lets the user enter a new password twice, checks it and sends it with the mobile number from the
 * arguments, then reopens the login page on success. The text watchers only recolour the confirm
 * button; the real checks run in validatePasswords on click and again in submitPassword, which
 * also fills the password fields the request reads. A global layout listener scrolls the form so
 * the confirm button stays above the soft keyboard, tracking its running offset in scrollOffset. A
 * delayed message reads the scroll layout's top margin once after setup.
 */
package com.telnevia.b2s.register;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost;
import com.telnevia.b2s.R;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.ClearableEditHelper;

public class SetNewPasswordFragment extends BaseTitleFragment implements HttpRequest.HttpCallback, ApiCodes {

    public static final String EMPTY_STRING = "";
    public static final String KEY_MOBILE = "mobile";
    private static final String DEFAULT_TEXT = "";
    /**
     * Mobile number from the arguments, sent with the reset request and handed on to the login
     * page.
     */
    private String mobile;
    /**
     * Read from the argument keyed by EMPTY_STRING and sent unchanged with the request.
     */
    private String extraValue;
    /**
     * Trimmed inputs, refreshed by each validatePasswords call and read by submitPassword.
     */
    private String password;
    private String confirmPassword;

    /**
     * Flipped on each eye-icon tap; true shows the field as plain text.
     */
    private boolean firstPasswordVisible; // 密码是否可见
    private boolean secondPasswordVisible; // 密码是否可见

    private EditText firstPasswordInput; // 输入密码
    private EditText confirmPasswordInput; // 确认密码

    private Button confirmButton;

    private ImageView firstToggleIcon;
    private ImageView secondToggleIcon;

    private LinearLayout scrollLayout;

    public static final int REQUEST_RESET_PASSWORD = 1600;

    /**
     * Running scroll distance in pixels; reset to 0 when the keyboard closes or the value goes
     * negative.
     */
    private int scrollOffset = 0; // 输入法显示，输入框滚动距离
    public static final int REQUEST_SCROLL_LAYOUT = 1601; // 读取 mLlScroll 的 topMargin
    private int scrollTopMargin; // TopMargin of mLlScroll

    /**
     * Shared by every click in onClick, so a rapid second tap on any view, eye icons included, is
     * ignored.
     */
    private ClickThrottle clickGuard = new ClickThrottle();

    private ClearableEditHelper passwordWatcher = new ClearableEditHelper() {
        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            refreshConfirmState();
        }
    };

    private ClearableEditHelper confirmWatcher = new ClearableEditHelper() {
        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            refreshConfirmState();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates and initialises once; later calls reuse the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_set_new_password, null);
            setPageName(EMPTY_STRING);
            initViews();
            initArguments();
        }
        return rootView;
    }

    private void initViews() {
        // Fields and the button are looked up here, before initArguments calls
        // refreshConfirmState, which needs confirmButton.
        passwordWatcher.bind(rootView, R.id.editTxt_password, R.id.iv_password_x);
        confirmWatcher.bind(rootView, R.id.editTxt_password_again, R.id.iv_password_again_x);

        firstPasswordInput = (EditText) findView(R.id.editTxt_password);
        confirmPasswordInput = (EditText) findView(R.id.editTxt_password_again);
        confirmButton = (Button) findView(R.id.mBtnConfirm);
        firstToggleIcon = (ImageView) findView(R.id.mIvFirstPWDOpen);
        secondToggleIcon = (ImageView) findView(R.id.mIvSecondPWDOpen);
        scrollLayout = (LinearLayout) findView(R.id.mLlScroll);
    }

    private void initArguments() {
        Bundle bundle = getArguments();
        if (bundle == null) return;

        // Sets the initial look while both fields are still empty, so the button starts grey.
        refreshConfirmState();

        mobile = bundle.getString(SetNewPasswordFragment.KEY_MOBILE);
        extraValue = bundle.getString(SetNewPasswordFragment.EMPTY_STRING);

        // Note: will async get mLlScroll top margin
        sendMessage(REQUEST_SCROLL_LAYOUT, 0, null, 100);

        // Attaches the layout listener to the scroll layout, which is also the view that gets
        // scrolled.
        listenForKeyboard(scrollLayout, confirmButton);
    }

    @Override
    public void onClick(View view) {
        if (clickGuard.isFastClick()) return;

        switch (view.getId()) {
            case R.id.mIvClose:
                Logger2.onEvent(EMPTY_STRING, EMPTY_STRING);
                close(true);
                break;

            case R.id.mIvFirstPWDOpen: // 密码可见
                firstPasswordVisible = !firstPasswordVisible;
                togglePasswordVisibility(firstPasswordVisible, firstToggleIcon, firstPasswordInput);
                break;

            case R.id.mIvSecondPWDOpen: // 密码可见
                secondPasswordVisible = !secondPasswordVisible;
                togglePasswordVisibility(secondPasswordVisible, secondToggleIcon, confirmPasswordInput);
                break;

            case R.id.mBtnConfirm: // 确认
                Logger2.onEvent(EMPTY_STRING, EMPTY_STRING);
                // validatePasswords shows its own toast when it fails.
                if (!validatePasswords()) return;
                submitPassword();
                break;

            default:
                super.onClick(view);
        }
    }

    /**
     * Swapping the transformation method switches between masked and plain display without
     * changing the text.
     */
    private void togglePasswordVisibility(boolean visible, ImageView toggleIcon, EditText inputField) {
        if (visible) {
            toggleIcon.setImageResource(R.drawable.ic_pwd_open);
            inputField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            toggleIcon.setImageResource(R.drawable.ic_pwd_open_close);
            inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    // 提交新密码
    private void submitPassword() {
        // Validates again so password and confirmPassword hold the current trimmed input that the
        // request reads.
        if (!validatePasswords()) return;

        HttpRequest request = new HttpRequest();
        request.setUrl(ApiUrls.MODIFY_PASSWORD_URL);
        request.addParam("mobile", mobile);
        request.addParam("", extraValue);
        request.addParam("password", password);
        request.addParam("password2", confirmPassword);
        request.setCallback(this);
        request.send(this);
        // The loading view appears after send; both callbacks hide it.
        showLoading(true);
    }

    @Override
    public boolean onHttpOK(String action, BaseResponse response) {
        hideLoading();
        // Shows the server message, closes every page and opens the login page with the mobile
        // number and password login selected.
        showToast(TextUtils.isEmpty(action) ? EMPTY_STRING : action);
        closeAllPages();
        new PageHost.IntentBuilder(this, new LoginFragment())
                .put("", mobile)
                .put("pwLogin", true)
                .start();
        return false;
    }

    @Override
    public void onHttpError(int requestCode, int errorCode, String action, Throwable error) {
        hideLoading();
        showToast(TextUtils.isEmpty(action) ? EMPTY_STRING : action);
    }

    private void refreshConfirmState() {
        // The button looks active only when both fields have text; length and equality are not
        // checked here.
        boolean isEmpty = passwordWatcher.isEmpty() || confirmWatcher.isEmpty();
        setConfirmButtonState(isEmpty);
    }

    // 验证密码
    private boolean validatePasswords() {
        // Surrounding spaces are trimmed before checking, so " abc123 " counts as six characters.
        password = firstPasswordInput.getText().toString().trim();
        confirmPassword = confirmPasswordInput.getText().toString().trim();

        // Checks run in order empty, shorter than 6, mismatch; "abc123" and "abc124" pass the
        // length check and fail on equality.
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword)) {
            showToast("请输入6位及以上的数字或字母");
            return false;
        } else if (password.length() < 6 || confirmPassword.length() < 6) {
            showToast("请输入6位及以上的数字或字母");
            return false;
        } else if (!TextUtils.equals(password, confirmPassword)) {
            showToast("两次密码输入不一致，请重新输入");
            return false;
        }
        return true;
    }

    private void setConfirmButtonState(boolean isEmpty) {
        if (isEmpty) {
            // Only the background changes; the button stays clickable, so validation on click is
            // what rejects bad input.
            confirmButton.setBackgroundResource(R.drawable.ic_login);
        } else {
            confirmButton.setBackgroundResource(R.drawable.ic_login_selected);
        }
    }

    // 尝试实现，键盘弹出时，输入框没有遮挡
    private void listenForKeyboard(final View root, final View target) {

        // Fires on every layout pass, including those caused by the keyboard and by this
        // listener's own scrollTo.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustScrollForKeyboard(root, target);
            }
        });
    }

    /**
     * 输入法弹出时滚动 root，使 target 的底部露出在可见区域内
     */
    private void adjustScrollForKeyboard(View root, View target) {
        Rect visibleFrame = new Rect();

        root.getWindowVisibleDisplayFrame(visibleFrame);
        // Full window height minus the visible bottom; a gap over 150 px is treated as the
        // keyboard being open.
        int heightDiff = root.getRootView().getHeight() - visibleFrame.bottom;

        // 如果输出法显示，计算输入框滚动位置
        if (heightDiff > 150) {
            int[] location = new int[2];
            target.getLocationInWindow(location);

            // Example: root height 1920, visible bottom 1100, button top 1000, height 120 gives
            // 1120 - 1100 = 20, so the offset grows by 20; on the next pass the scrolled button
            // ends at 1100 and adds 0.
            int scrollToPosition = location[1] + target.getHeight();

            // 编辑框底部的绝对 y 值, 减去窗口可见区域的下方位置
            scrollToPosition -= visibleFrame.bottom;
            scrollOffset += scrollToPosition;
        } else {
            scrollOffset = 0;
        }

        // A negative offset means the button already sits above the visible bottom; it is clamped
        // to 0 and scrolling is skipped, leaving the current position.
        if (scrollOffset < 0) {
            scrollOffset = 0;
            return;
        }

        log("scrollToView.getHeight()=" + target.getHeight() + ", mScrollToPosition=" + scrollOffset);
        // scrollTo sets an absolute position, which is why the offset is accumulated rather than
        // applied as a delta.
        root.scrollTo(0, scrollOffset);

    }

    @Override
    public void onMessage(int requestCode, int errorCode, Object action) {
        switch (requestCode) {
            case REQUEST_SCROLL_LAYOUT:
                // The cast needs the scroll layout's parent to be a RelativeLayout; the margin is
                // cached in scrollTopMargin.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollLayout.getLayoutParams();
                scrollTopMargin = params.topMargin;
                log("mLlScrollTopMargin=" + scrollTopMargin);
                break;
            default:
                super.onMessage(requestCode, errorCode, action);
                break;
        }
    }
}
