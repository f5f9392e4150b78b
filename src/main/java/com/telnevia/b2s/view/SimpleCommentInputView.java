/*
 * A lighter chat input that inflates the same layout as CommentInputView but uses only the text
 * box and send button, reporting through a BaseAct. Every constructor inflates the children;
 * activity stays null when an AttributeSet constructor gets a context that is not a BaseAct, yet
 * both the send path and the text watcher call into it. Sending trims the text, refuses empty
 * input with a toast, passes it to commitAction under REQUEST_COMMENT and clears the box.
 */
package com.telnevia.b2s.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telnevia.b2s.R;

import app.frame.BaseAct;

/**
 * 按钮,内容所在的layout
 * 
 */
public class SimpleCommentInputView extends LinearLayout implements View.OnClickListener {

	public EditText			editText;
	private Button				sendButton;
	public View					rootView;
	private View				lineView;
	private Context				context;
	private BaseAct			activity;
	public final static int		REQUEST_COMMENT		= 1000;

	public SimpleCommentInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Only a BaseAct context supplies the activity used for logging, toasts and commits.
		if (context instanceof BaseAct) {
			this.activity = (BaseAct) context;
		}
		initViews();
	}

	@SuppressLint("NewApi")
	public SimpleCommentInputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		if (context instanceof BaseAct) {
			this.activity = (BaseAct) context;
		}
		initViews();
	}

	public SimpleCommentInputView(BaseAct p) {
		super(p);
		this.context = p;
		this.activity = p;
		initViews();
	}

	private void initViews() {
		rootView = View.inflate(context, R.layout.custom_ans_easy_view, null);
		editText = (EditText) rootView.findViewById(R.id.mEtText);
		sendButton = (Button) rootView.findViewById(R.id.mBtnCom);
		lineView = rootView.findViewById(R.id.mLine);
		addView(rootView);
		editText.addTextChangedListener(textWatcher);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBtnCom:// 发送
			activity._log("发表评论 >>> ");
			String commentMsg = editText.getText().toString().trim();
			if (TextUtils.isEmpty(commentMsg)) {
				activity.showShortToast("请输入发送消息的内容");
				return;
			}
			// The draft is cleared only after it has been handed to the activity.
			activity.commitAction(REQUEST_COMMENT, 0, commentMsg, 0);
			clearInput();
			break;
		case R.id.mEtText:// 点输入框
			focusInput();
			break;

		}
	}

	public void focusInput() {
		editText.setFocusable(true);
		editText.requestFocus();
	}

	public void setSendEnabled(boolean enable) {
		// 不允许编辑的状态,但有草稿,不切换发送按钮状态
		if (!enable && editText.getText().toString().length() > 0) {
			return;
		}
		// The selected state is how the button shows that it can send.
		sendButton.setSelected(enable);
	}

	/**
	 * 重置状态
	 */
	public void reset() {
		clearInput();
	}

	/**
	 * 清空草稿框
	 */
	public void clearInput() {
		// Clearing fires the text watcher, which disables the send button because the text is now
		// empty.
		editText.setText("");
	}

	TextWatcher	textWatcher	= new TextWatcher() {
		private CharSequence	text;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			this.text = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The check only warns and never trims or blocks; length is measured before trimming,
			// so spaces count toward 150.
			if (text.length() >= 150) {
				activity.showShortToast("最多可以输入150个字哦");
			}
			// Whitespace alone enables the button here, although onClick still refuses it after
			// trimming.
			setSendEnabled(text.length() > 0);
		}
	};
}
