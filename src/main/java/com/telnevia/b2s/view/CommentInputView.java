/*
 * Provides the in-class text chat input: a text box, a send button and a grid of canned phrases,
 * inflated from one layout and reporting to a PageHost. Only the PageHost constructor inflates the
 * children; the AttributeSet constructors leave editText, phraseGrid, host and session unset.
 * Sending goes through sendComment, which checks emptiness, a 150-character limit and a
 * three-second gap before handing the text to host.sendMessage and resetting the panel. The mask,
 * phrase button and grid swap visibility so that either the keyboard or the phrase grid shows, and
 * setClassInfo must run before typing because the text watcher reads speaking permissions from
 * classInfo.
 */
package com.telnevia.b2s.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.ToastUtil;
import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.core.TalkController;

import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;

/**
 * 按钮,常用语,内容所在的layout
 * 
 */
public class CommentInputView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {
	/**
	 * Lets onItemClick drop phrase taps that ClickThrottle judges too close together.
	 */
	private ClickThrottle		clickFilter			= new ClickThrottle();

	public EditText			editText;
	private Button				sendButton;
	public View					rootView;
	private View				lineView;
	private GridView			phraseGrid;
	private Context				context;
	private PageHost			host;

	public final static String	EVENT_CATEGORY		= "上课_文字聊天";

	public final static int		REQUEST_COMMENT		= 1000;

	/**
	 * Seconds from SyncManager.nowSeconds of the last accepted send; zero means nothing has been
	 * sent yet and switches the rate check off.
	 */
	private int lastSendTime = 0;
	/**
	 * When false, every path that would show the phrase button again leaves it hidden.
	 */
	private boolean  phraseButtonVisible=true;

	private TalkController session;
	private BaseAdapter		phraseAdapter;
	private ClassInfo classInfo;

	/**
	 * The text watcher dereferences classInfo on every edit, so this must be called with a
	 * non-null controller before the user types.
	 */
	public void setClassInfo(TalkController session) {
		this.session=session;
		this.classInfo=session.classInfo;


	}

	/**************** 常用语 ****************/
	private int[]				cnPhraseIds			= { R.string.phrase_cn1, R.string.phrase_cn2, R.string.phrase_cn3, R.string.phrase_cn4, R.string.phrase_cn5,
			R.string.phrase_cn6, R.string.phrase_cn7, R.string.phrase_cn8, R.string.phrase_cn9, R.string.phrase_cn10 };
	/**
	 * Holds one entry fewer than the Chinese list: grid positions 0 to 8 append these texts, while
	 * the tenth grid item is the cancel entry.
	 */
	private int[]				enPhraseIds			= { R.string.phrase_en1, R.string.phrase_en2, R.string.phrase_en3, R.string.phrase_en4, R.string.phrase_en5,
			R.string.phrase_en6, R.string.phrase_en7, R.string.phrase_en8, R.string.phrase_en9 };

	public CommentInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public CommentInputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The only constructor that builds the child views, so the view is usable only when created
	 * this way.
	 */
	public CommentInputView(PageHost p) {
		super(p.getActivity());
		this.context = p.getActivity();
		this.host = p;
		initViews();
	}

	private void initViews() {
		rootView = View.inflate(context, R.layout.custom_ans_easy_view, null);
		editText = (EditText) rootView.findViewById(R.id.mEtText);
		sendButton = (Button) rootView.findViewById(R.id.mBtnCom);
		lineView = rootView.findViewById(R.id.mLine);
		phraseGrid = (GridView) rootView.findViewById(R.id.mGv);
		phraseAdapter = new PhraseAdapter();
		phraseGrid.setAdapter(phraseAdapter);
		phraseGrid.setOnItemClickListener(this);
		// rootView becomes the single child, so this LinearLayout only wraps the inflated layout.
		addView(rootView);
		editText.addTextChangedListener(textWatcher);
		editText.setOnEditorActionListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBtnCom:// 发送
			host.log("发表评论 >>> ");
			Logger2.onEvent(EVENT_CATEGORY, "发送");
			sendComment();
			break;
		case R.id.mEtText:// 点输入框
			focusInput();
			ViewUtil.setVisibility(rootView, R.id.mIvInput, View.GONE);
			if (phraseButtonVisible) {
				ViewUtil.setVisibility(rootView, R.id.mBtnPhrase, 0);
			}
			phraseGrid.setVisibility(View.GONE);

			break;
		// The keyboard is hidden before the grid shows; the phrase button becomes INVISIBLE rather
		// than GONE, so it keeps its space in the row.
		case R.id.mBtnPhrase:// 常用语
			Logger2.onEvent(EVENT_CATEGORY, "常用");
			host.setKeyboardVisible(false, editText);

			phraseGrid.setVisibility(View.VISIBLE);
			ViewUtil.setVisibility(rootView, R.id.mIvInput, View.VISIBLE);
			ViewUtil.setVisibility(rootView, R.id.mBtnPhrase, View.INVISIBLE);
			break;
		// Without a host nothing changes, since the keyboard cannot be shown.
		case R.id.mIvInput:// 点遮罩, 显示键盘并隐藏常用语
			if (host == null) {
				return;
			}
			host.setKeyboardVisible(true, editText);
			ViewUtil.setVisibility(rootView, R.id.mIvInput, View.GONE);
			if (phraseButtonVisible) {
				ViewUtil.setVisibility(rootView, R.id.mBtnPhrase, View.VISIBLE);
			}
			phraseGrid.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Checks run in order: empty after trimming, longer than 150 characters, then within three
	 * seconds of the last accepted send; each failure shows a toast and leaves the draft in place.
	 */
	private void sendComment() {
		String commentMsg = editText.getText().toString().trim();
		if (TextUtils.isEmpty(commentMsg)) {
			ToastUtil.show("发言内容不能为空");
			return;
		}
		if (commentMsg.length() > 150) {
			ToastUtil.show("不能超过150个字");
			return;
		}
		// Example: with lastSendTime 100, a send at 102 is refused because 103 > 102, while one at
		// 103 passes because 103 > 103 is false.
		if (lastSendTime != 0 && lastSendTime + 3 > SyncManager.nowSeconds()) {
			Logger2.onEvent(EVENT_CATEGORY, "发言过快");
			ToastUtil.show(R.string.class_msg_hide);
			return;
		}
		// Recorded only after every check has passed, so refused attempts do not restart the
		// three-second window.
		lastSendTime = SyncManager.nowSeconds();

		// Once the text is passed on, the draft and panels are reset and the keyboard closed.
		host.sendMessage(REQUEST_COMMENT, 0, commentMsg, 0);
		reset();
		host.setKeyboardVisible(false, editText);
	}

	public void focusInput() {
		editText.setFocusable(true);
		editText.requestFocus();
	}

	public void hideKeyboard() {
		host.setKeyboardVisible(false, editText);
	}

	/**
	 * The selected state of sendButton marks it as able to send; enabling always takes effect.
	 */
	public void setSendEnabled(boolean enable) {
		// 不允许编辑的状态,但有草稿,不切换发送按钮状态
		if (!enable && editText.getText().toString().length() > 0) {
			return;
		}
		sendButton.setSelected(enable);
	}

	/**
	 * 重置状态
	 */
	public void reset() {
		resetInputState();
	}

	/**
	 * 重置:
	 * <ul>
	 * <li>清空草稿框</li>
	 * <li>隐藏常用语面板</li>
	 * <li>隐藏遮罩</li>
	 * </ul>
	 */
	public void resetInputState() {

		// Setting the text fires the text watcher, which re-evaluates the send state against the
		// now-empty draft.
		editText.setText("");
		phraseGrid.setVisibility(View.GONE);
		ViewUtil.setVisibility(rootView, R.id.mIvInput, View.GONE);
		if (phraseButtonVisible) {
			ViewUtil.setVisibility(rootView, R.id.mBtnPhrase, View.VISIBLE);
		}

	}

	/**
	 * Keeps the latest text from onTextChanged and, once the edit completes, enables sending only
	 * when the trimmed text is non-empty and classInfo allows either personal or all speaking.
	 */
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
			// Example: a draft of only spaces trims to empty and disables sending whatever the
			// permissions; "hi" with mCanSay false and mCanAllSay true enables it.
			setSendEnabled(text.toString().trim().length() > 0&&(classInfo.mCanSay||classInfo.mCanAllSay));
		}
	};

	/**
	 * 常用语
	 */
	class PhraseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Grid size follows the Chinese list, ten items, the last of which onItemClick treats
			// as cancel.
			return cnPhraseIds.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A new view gets a ViewHolder stored as its tag; a recycled view returns its holder
			// from that tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(parent.getContext(), R.layout.item_phrase, null);
				viewHolder.initView(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.bindPhrase(position);
			return convertView;
		}

		class ViewHolder {
			TextView	phraseText;

			public void initView(View v) {
				v.setTag(this);
				phraseText = (TextView) v.findViewById(R.id.mTv);

			}

			public void bindPhrase(int pos) {
				phraseText.setText(cnPhraseIds[pos]);
				// The last position is styled as a centred white-on-grey cell; every other
				// position is restyled explicitly because a recycled view may still carry that
				// cancel styling.
				if (pos == cnPhraseIds.length - 1) {
					phraseText.setTextColor(rootView.getResources().getColor(R.color.white));
					phraseText.setBackgroundColor(rootView.getResources().getColor(R.color.gray_cccdcf));
					phraseText.setGravity(Gravity.CENTER);
				} else {
					phraseText.setTextColor(rootView.getResources().getColor(R.color.login_text));
					phraseText.setBackgroundColor(rootView.getResources().getColor(R.color.white));
					phraseText.setGravity(Gravity.CENTER_VERTICAL);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rapid repeated taps are ignored before any logging happens.
		if(clickFilter.isFastClick()){
			return;
		}
		// Positions 0 to 8 append the matching English phrase to the draft; position 9, the last
		// cell, closes the grid and mask instead.
		if (position < 9) {
			Logger2.onEvent("上课_常用语", "常用语" + position);
			session.logger.log("上课_常用语:常用语_" + position);
			String text = editText.getText().toString();
			String append = rootView.getResources().getString(enPhraseIds[position]);
			// Replacing the whole text runs the text watcher, so the send button state updates
			// with the appended phrase.
			editText.setText(text + append);
		} else {
			Logger2.onEvent("上课_常用语", "取消");
			session.logger.log("上课_常用语:取消");
			phraseGrid.setVisibility(View.GONE);
			ViewUtil.setVisibility(rootView, R.id.mIvInput, View.GONE);
			if (phraseButtonVisible) {
				ViewUtil.setVisibility(rootView, R.id.mBtnPhrase, 0);
			}

		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		host.log("actionId=" + actionId);
		// Only the IME send action is consumed; any other action returns false so the editor's
		// default handling proceeds.
		switch (actionId) {
		case EditorInfo.IME_ACTION_SEND:
			sendComment();
			return true;
		}
		return false;
	}

	/**
	 * 控制常用语显示
	 */
	public void setVisiblemBtnPhrase(boolean onoff) {
		// Stored so that reset, the mask and the cancel cell all respect this choice when
		// restoring visibility.
		phraseButtonVisible=onoff;
		ViewUtil.setVisibility(rootView, R.id.mBtnPhrase, onoff ? View.VISIBLE : View.GONE);
		// Hiding the phrase button also makes the box multi-line; showing it again leaves the
		// input type as it is.
		if (!onoff) {// 多行
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			editText.setSingleLine(false);
		}

	}




	/**
	 * canSay ends true only when all three flags are true, and any false flag selects the muted
	 * hint. Example: true, true, false keeps canSay true after the first check, then turns it
	 * false at the canOthersSay check.
	 */
	public void updateHint(boolean canSay, boolean canAllSay, boolean canOthersSay) {
		if (canSay==true&&canAllSay==true) {
			canSay = true;
		}else {
			canSay=false;
		}
		if (canSay == true) {
			if (canOthersSay == false) {
				canSay = false;
			}else {
				canSay=true;
			}
		}
		String h="可输入文字对话......";
		if (!canSay) {
			h="当前已被禁言，不可发言！";
		}
		editText.setHint(h);
	}
}
