/*
 * Loads the cached task's sentence with blanks into AnswerManager, shows the task picture and
 * restores an earlier comma-separated answer into the blanks. In category 1, option-button taps in
 * onClick fill the blanks. In category 3, span taps in onSimpleClick move one edit box between
 * blanks, saving the box's text into the slot it leaves, and submitAnswer saves it once more
 * before sending. The visibility of mBtn is the shared "unfinished" flag for updateSubmitState,
 * onSimpleClick and onBackPressed. The guide prefs constants here are also read by
 * WxSentenceFragment.
 */
package com.telnevia.b2s.task;

import android.graphics.RectF;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import z.store.ConfigStore.ConfigKey;
import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.TaskBeans;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.TaskCache;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.AnswerManager;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.ClickableUnderlineSpan;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomEditText;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.FlowLayout;
import com.telnevia.b2s.view.GifView;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

/**
 * Fill-in-the-blank page. Category 1 (the one WxTaskFragment opens it for) fills blanks by tapping
 * word options, and category 3 fills them by typing into an edit box placed over the tapped blank.
 */
public class WxSpacesFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback,
        ClickableUnderlineSpan.SimpleClickListener {

    /**
     * Used as the Logger2 event name for the submit event and the back event.
     */
    private static final String PAGE_TITLE_KEY = "微信作业题目";

    private String taskId;

    private FlowLayout answerFlow;
    private CustomTextView sentenceView;// 句子
    /**
     * One edit box is reused for every category 3 blank and is placed over the blank that was
     * tapped last.
     */
    private CustomEditText answerInput;
    private CustomButton submitButton;

    private RecycleImageView pictureView;

    private TaskBeans.TaskBean task;
    private TaskBeans.WXContent wxContent;
    private AnswerManager answerHelper;

    private GifView guideGif;
    private View guideDialogView;
    /**
     * Built in loadArguments with the bg_default placeholder and 5dp padding on each side, and
     * passed to pictureView.init.
     */
    private DisplayImageOptions mImageOptions;

    /**
     * Dialog ids for showDialog and dismissDialog; the guide and leave ids are the ones used on
     * this page.
     */
    public static final int DIALOG_ID_FIRST = 5000;
    public static final int DIALOG_ID_GUIDE = 5001;
    public static final int DIALOG_ID_LEAVE = 5002;
    /**
     * These are public so WxSentenceFragment can share the same seen flags. The key is the prefix
     * plus the category, for example taskwxguide1.
     */
    public static String GUIDE_PREFS_NAME = "taskwx";
    public static String GUIDE_KEY_PREFIX = "taskwxguide";

    // 0为做作业，1为试听
    private int taskType = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept on the fragment, so setup runs only on first inflation and typed
        // or placed answers survive a recreated view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_task_wx_spaces, null);
            setPageName("微信填空题页面");
            setTitle("练习");

            // Views must exist before loadArguments fills answerFlow and registers the watcher,
            // and wxContent must be loaded before showGuideDialog reads its category.
            initViews();
            loadArguments();
            showGuideDialog();
        }
        return rootView;
    }

    /**
     * 初始化view
     */
    private void initViews() {
        answerFlow = findView(R.id.mFlowAnswer);
        sentenceView = findView(R.id.mTvSe);
        submitButton = findView(R.id.mBtn);
        answerInput = findView(R.id.mEt);
        pictureView = findView(R.id.mIvPic);
    }

    /**
     * 获取任务id
     */
    private void loadArguments() {
        Bundle args = getArguments();
        // Without arguments, wxContent stays null, so the picture, the blanks and the guide are
        // all skipped.
        if (args == null) {
            return;
        }

        // 5dp converted to pixels is used as the padding on all four sides of the picture.
        int w = DensityUtil.dpToPx(5.0f);
        mImageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default, w, w, w, w);

        taskId = args.getString("");
        taskType = args.getInt("type", 0);
        // The task is read from TaskCache; if it is absent, wxContent stays null and only the
        // taskType button hiding below still runs.
        task = TaskCache.getTask(taskId);
        if (task != null) {
            wxContent = task.weixinContent;
        }
        // One params object with a 10dp right margin is passed for every option view.
        ViewGroup.MarginLayoutParams answerLayout = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        answerLayout.rightMargin = DensityUtil.dpToPx(10.0f);

        answerHelper = new AnswerManager();

        // 显示
        if (wxContent != null) {
            ViewUtil.setText(rootView, R.id.mTvTitle, wxContent.wordingTitle);
            // 显示可选单词
            if (wxContent.category == 1) {
                // 显示答案选项
                ArrayList<String> select = wxContent.optionWords;
                // Category 1 options come from the optionWords list, not from a comma-split string
                // as on the sentence page.
                if (select != null && select.size() > 0) {
                    for (int i = 0; i < select.size(); i++) {
                        addAnswerOption(answerFlow, answerLayout, select.get(i));
                    }
                }
                ViewUtil.setVisibility(rootView, R.id.tv_word, View.VISIBLE);
                ViewUtil.setVisibility(rootView, R.id.mFlowAnswer, View.VISIBLE);
            }

            // 显示题目的图片
            pictureView.init(wxContent.pic, mImageOptions);
            // The sentence with blanks comes straight from the task content. This fragment is the
            // listener for span taps.
            answerHelper.setup(this, sentenceView, wxContent.sentence);

            String str = null;
            if (wxContent.answer != null) {
                str = wxContent.answer.user; // 用户提交的答案
            }
            // Any exception while restoring is printed, and the slots filled before it stay in
            // place.
            try {
                if (!TextUtils.isEmpty(str)) {

                    // The saved answer is split on commas, and word i belongs to slot i.
                    String[] answerKey = str.split(",");
                    for (int i = 0; i < answerKey.length; i++) {
                        // 选择的单词
                        if (wxContent.category == 1) {
                            // Scans the option children; when one's text equals the saved word, it
                            // is disabled and the scan stops.
                            int childCount = answerFlow.getChildCount();
                            for (int j = 0; j < childCount; j++) {
                                View txtView = answerFlow.getChildAt(j);
                                if (txtView instanceof TextView) {
                                    TextView key = (TextView) txtView;
                                    answerHelper.setAnswer(answerKey[i], txtView, i);// 用户选择的答案
                                    // 恢复选中状态
                                    if (answerKey != null && !TextUtils.isEmpty(answerKey[i]) && key.getText().equals(answerKey[i])) {
                                        setViewEnabled(txtView, false);
                                        break;
                                    }
                                }
                            }
                        } else if (wxContent.category == 3) { // 输入单词
                            // Typed answers have no option view, so the word is stored in slot i
                            // with a null view.
                            answerHelper.setAnswer(answerKey[i], null, i);
                        }
                    }
                    // 显示提交按钮
                    updateSubmitState();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only the typing category listens for edits to the box.
            if (wxContent.category == 3) {
                answerInput.addTextChangedListener(inputWatcher);
            }
        }

        if (taskType == 1) {
            ViewUtil.setVisibility(rootView, R.id.mBtnCom, View.INVISIBLE);
            ViewUtil.setVisibility(rootView, R.id.mBtn, View.INVISIBLE);
        }
    }

    /***
     * 显示作业的说明信息
     */
    private void showGuideDialog() {

        if (wxContent == null) {
            return;
        }

        // The typing category never shows the guide dialog and never writes its flag.
        if (wxContent.category == 3) {
            return;
        }

        ConfigKey cfg = new ConfigKey(GUIDE_PREFS_NAME);
        cfg.load();
        // Once the flag for this category is set, the guide is not shown again.
        if (cfg.getBoolean(GUIDE_KEY_PREFIX + wxContent.category)) {
            return;
        }

        if (guideDialogView == null) {
            guideDialogView = View.inflate(rootView.getContext(), R.layout.dialog_task_wx_guide, null);
            ViewUtil.setClickListener(guideDialogView, R.id.mBtnDlg, this);
            guideGif = (GifView) guideDialogView.findViewById(R.id.mGf);
            // This page shows a different guide animation than the sentence page.
            guideGif.setGifResource(R.drawable.task_gif2);
            guideGif.start();
        }
        showDialog(DIALOG_ID_GUIDE, guideDialogView, true, R.style.NormalDialog);

        // The flag is saved right after showing, so the guide counts as seen however it is
        // dismissed.
        cfg.putBoolean(GUIDE_KEY_PREFIX + wxContent.category, true);
        cfg.save(true);

    }

    /**
     * 添加界面 选项到FlowLayout上面
     */
    private void addAnswerOption(FlowLayout container, ViewGroup.MarginLayoutParams layout, String w) {
        View view = View.inflate(rootView.getContext(), R.layout.item_task_answer, null);
        TextView word = (TextView) view.findViewById(R.id.mTvKey);
        // Unlike the sentence page, the text size from the layout is left unchanged.
        word.setText(w);
        word.setTag(w);
        container.addView(view, layout);
    }

    @Override
    public void onClick(View v) {
        // One handler serves the option buttons, title back, check and submit buttons, the
        // leave-dialog buttons and the guide button; other ids go to the superclass.
        switch (v.getId()) {
            case R.id.mTvKey: {
                // 获取选中按钮文本内容
                String tag = (String) v.getTag();
                if (TextUtils.isEmpty(tag)) {
                    return;
                }
                // 添加文本内容到AnswerManager中，添加成功后禁用该选项
                if (answerHelper.addAnswer(tag, v) != -1) {
                    // The option is disabled only when addAnswer placed it in a free slot.
                    setViewEnabled(v, false);
                }
                // 更新提交按钮的显示状态
                updateSubmitState();
            }
                break;
            case R.id.left: {
                onBackPressed();
            }
                break;
            // mBtn only checks completeness and hides itself when done; sending is done by
            // mBtnCom.
            case R.id.mBtn: {// 提交
                if (updateSubmitState()) {
                    return;
                }
                showToast("还有题目没有完成，完成后再提交吧");
            }
                break;
            case R.id.mBtnCom: {
                submitAnswer();
            }
                break;
            case R.id.mBtnCancel: {
                Logger2.onEvent("作业_测试没有完成离开", "努力完成");
                dismissDialog(DIALOG_ID_LEAVE);
            }
                break;
            case R.id.mBtnOk: {
                Logger2.onEvent("作业_测试没有完成离开", "确认离开");
                // Leaving from the dialog closes the page without caching the partial answer.
                close(true);
            }
                break;
            case R.id.mBtnDlg: {// 第一次 提示对话框
                // The gif is stopped and released; the dialog view itself is kept.
                dismissDialog(DIALOG_ID_GUIDE);
                if (guideGif == null) {
                    return;
                }
                guideGif.stop();
                guideGif = null;
            }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private boolean updateSubmitState() {
        if (answerHelper.nextEmptyIndex() == -1) {
            // This page uses INVISIBLE, not GONE. onBackPressed only checks that the button is not
            // VISIBLE.
            submitButton.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }

    private void setViewEnabled(View v, boolean enable) {
        v.setEnabled(enable);
    }

    @Override
    public void onSimpleClick(TextView textView, int position, ClickableUnderlineSpan span) {

        if (wxContent == null) {
            return;
        }

        // Any blank tap makes the button visible again, which marks the page as unfinished for
        // onBackPressed.
        submitButton.setVisibility(View.VISIBLE);
        // In category 1, tapping a filled blank clears it and re-enables the option view kept in
        // the span's tag.
        if (wxContent.category == 1) {
            if (span.tag == null) {
                return;
            }
            /* 恢复选项按钮可用 */
            if (span.tag instanceof View) {
                setViewEnabled((View) span.tag, true);
            }
            /* 删除信息 */
            span.label = "";
            span.tag = null;
            textView.invalidate();
        } else if (wxContent.category == 3) {
            // The box's text is saved into the slot being left before switching. For example, if
            // the box holds "cat" for blank 0 and blank 2 is tapped, "cat" is stored in slot 0,
            // currentIndex becomes 2 and the box is loaded with blank 2's label.
            answerHelper.setAnswer(answerInput.getText().toString(), null, answerHelper.currentIndex);
            answerHelper.currentIndex = position;
            answerInput.setText(TextUtils.isEmpty(span.label) ? "" : span.label);
            RectF r = answerHelper.getSpanRect(textView, span);
            // The box is laid over the tapped span's rectangle within the sentence view.
            answerHelper.placeEditText(this, textView, answerInput, r);
            updateSubmitState();
            // The label is cleared so the span does not draw text under the box; the word lives in
            // the box until the next switch or submit.
            span.label = "";
            textView.invalidate();

        }
    }

    /**
     * 提交数据
     */
    public void submitAnswer() {

        // Without task content there is nothing to send, so the title shows a message instead.
        if (wxContent == null) {
            setTitleText(" mWXContent == null,无法提交作业");
            return;
        }
        // The box's text is stored before the network check, so the current slot is up to date
        // even when the submit stops early.
        answerHelper.setAnswer(answerInput.getText().toString(), null, answerHelper.currentIndex);

        if (!NetUtil.checkNet(rootView.getContext())) {
            showToast(R.string.net_connect_exception);
            return;
        }

        Logger2.onEvent(PAGE_TITLE_KEY, "提交");

        showLoading(true);
        HttpRequest request = new HttpRequest().setCallback(this);
        // Saved unchanged by saveAnswerLocally and split on commas when the page is restored.
        String sentence = answerHelper.getAnswer();
        // homeworkId is the task id, category is the page's category and audio is sent empty.
        request.setUrl(ApiUrls.UPLOAD_WEIXIN_ANSWER_URL).addParam("homeworkId", taskId).addParam("category", wxContent.category).addParam("answer", sentence).addParam("audio", "");

        // The reply arrives in onHttpOK or onHttpError on this fragment.
        request.send(this);
    }

    @Override
    public void onHttpError(int requestCode, int errCode, String msg, Throwable e) {
        // Shows the server's message or a default text, and hides the loading view so the user can
        // submit again.
        showToast(TextUtils.isEmpty(msg) ? "提交练习失败" : msg);
        hideLoading();
    }

    @Override
    public boolean onHttpOK(String msg, BaseResponse response) {
        setTitleText("提交作业成功 >>>");
        hideLoading();
        // The answer is cached before closing, so reopening the task restores it in loadArguments.
        saveAnswerLocally();
        close(true);

        if (wxContent == null) {
            return false;
        }
        // The result page receives the task id under the key "id".
        new IntentBuilder(this, new WxResultFragment()).put("id", taskId).start();
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 保存本地的答案 
     */
    private void saveAnswerLocally() {
        // An empty answer is not written, so an earlier saved answer stays as it was.
        if (answerHelper == null) return;
        String string = answerHelper.getAnswer();
        if (!TextUtils.isEmpty(string) && wxContent != null) {
            if (wxContent.answer == null) {
                wxContent.answer = new TaskBeans.Answer();
            }
            wxContent.answer.user = string;

            TaskCache.saveContent(taskId, wxContent);// 数据缓存
        }
    }

    /**
     * EditText的文本改变监听
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Runs after every edit of the box for the current slot, then refreshes the button
                // state. Any exception is printed so typing is not interrupted.
                answerHelper.updateAnswer(" ", null, answerHelper.currentIndex, false);

                // 更新提交按钮的显示状态
                updateSubmitState();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onBackPressed() {
        Logger2.onEvent(PAGE_TITLE_KEY, "返回");

        // Back always consumes the event. It closes at once when the button is not visible (all
        // slots filled, or listening mode); otherwise it asks through the leave dialog.
        if (submitButton.getVisibility() != View.VISIBLE) {
            close(true);
            return true;
        }
        showConfirmDialog(DIALOG_ID_LEAVE, R.layout.dialog_double_button);
        return true;
    }

    /**
     * 显示Dialog
     */
    private void showConfirmDialog(int dialogId, int idView) {
        // Before the root view is inflated, there is no context to build the dialog with.
        if (rootView == null) {
            return;
        }
        setTitleText("显示Dialog >>> " + dialogId);
        View view = View.inflate(rootView.getContext(), idView, null);
        String text = "测试还没有完成哦!\n确定要离开吗？";
        ViewUtil.setText(view, R.id.mTvContent, text);
        showDialog(dialogId, view, false, R.style.NormalDialog);
    }

}
