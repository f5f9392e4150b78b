/*
 * Builds a sentence-ordering exercise from the cached task. Its comma-separated words become
 * tappable option buttons in a flow layout, and AnswerManager fills the blanks of the sentence
 * view with the tapped words. Setup runs once per root view in a fixed order: views first, then
 * arguments and the cached task, then the one-time guide dialog, which needs the wxContent that
 * loadArguments sets. The visibility of the mBtn button acts as the "unfinished" flag that
 * updateSubmitState, onSimpleClick and onBackPressed all share. Submitting posts the answer; on
 * success it is written back to TaskCache and WxResultFragment is opened.
 */
package com.telnevia.b2s.task;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import z.store.ConfigStore.ConfigKey;
import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper.ViewUtil;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.TaskBeans;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.TaskCache;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.AnswerManager;
import com.telnevia.b2s.view.ClickableUnderlineSpan;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.FlowLayout;
import com.telnevia.b2s.view.GifView;
import com.gardenor.afast.utils.NetUtil;

/**
 * 微信选择单词组成 通顺的句子
 * 
 */
public class WxSentenceFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback,
        ClickableUnderlineSpan.SimpleClickListener {

    /**
     * Used as the Logger2 event name for both the submit event and the back event.
     */
    private static final String PAGE_TITLE_KEY = "微信作业题目";

    private String taskId;
    private FlowLayout answerFlow;// 答案选项
    private CustomTextView sentenceView;// 句子

    private GifView guideGif;
    private CustomButton submitButton;// 提交按钮

    private TaskBeans.TaskBean task;
    private TaskBeans.WXContent wxContent;// 数据源 缓存
    private AnswerManager answerHelper; // 用户作答帮助类
    private View guideDialogView; // 说明信息对话框view

    /**
     * Built once in loadArguments and handed to answerHelper.setup as the sentence text. Each
     * option word is wrapped in brackets, with spaces replaced by hyphens, and the words are
     * separated by four spaces. For example, words "go,ice cream" give "[go]    [ice-cream]".
     */
    private StringBuffer answerBuffer = new StringBuffer();

    /**
     * Dialog ids passed to showDialog and dismissDialog. The guide and leave ids are the ones this
     * page opens and closes.
     */
    public static final int DIALOG_ID_FIRST = 4900;
    public static final int DIALOG_ID_GUIDE = 4901;
    public static final int DIALOG_ID_LEAVE = 4902;

    // 0为做作业，1为试听
    private int taskType = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root view is kept on the fragment, so setup runs only the first time and a
        // recreated view keeps its placed answers.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_task_wx_sentence, null);
            setPageName("微信选择单词组成通顺的句子");
            setTitle("练习");

            // initViews must run first, because loadArguments adds options to answerFlow and can
            // call updateSubmitState on submitButton. showGuideDialog comes last because it reads
            // the wxContent that loadArguments sets.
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
        answerFlow = findView(R.id.mFlowAnswer);// 答案选项
        sentenceView = findView(R.id.mTvSe);// 句子
        submitButton = findView(R.id.mBtn);// 提交按钮
    }

    /**
     * 获取任务id和外面传来的数据
     */
    private void loadArguments() {
        Bundle args = getArguments();
        // With no arguments, wxContent stays null, so no options appear and both the guide dialog
        // and submitAnswer return early.
        if (args == null) {
            return;
        }

        taskId = args.getString("");
        taskType = args.getInt("type", 0);

        // The task comes from TaskCache, not the network. If no task is cached, wxContent stays
        // null and the option and restore steps are skipped.
        task = TaskCache.getTask(taskId);

        if (task != null) {
            wxContent = task.weixinContent;
        }

        // One params object with a 10dp right margin is passed for every option view added below.
        ViewGroup.MarginLayoutParams answerLayout = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        answerLayout.rightMargin = DensityUtil.dpToPx(10.0f);

        answerHelper = new AnswerManager();

        // 显示
        if (wxContent != null) {
            ViewUtil.setText(rootView, R.id.mTvTitle, wxContent.wordingTitle);

            // Null or empty words give no option buttons and an empty answerBuffer.
            String[] optionWord = TextUtils.isEmpty(wxContent.words) ? null : wxContent.words.split(",");

            if (optionWord != null && optionWord.length > 0) {
                for (int i = 0; i < optionWord.length; i++) {
                    String word = optionWord[i];

                    // The button shows the word exactly as given, spaces included. Only the copy
                    // that goes into answerBuffer gets hyphens, so the view's tag still holds the
                    // original word.
                    addAnswerOption(answerFlow, answerLayout, word);
                    if (word.contains(" ")) {
                        word = word.replace(" ", "-");
                    }
                    // 记录每一个选项
                    if (i == optionWord.length - 1) {
                        answerBuffer.append("[" + word + "]");
                    } else {
                        answerBuffer.append("[" + word + "]" + "    ");
                    }
                }
            }

            ViewUtil.setVisibility(rootView, R.id.tv_word, View.VISIBLE);
            ViewUtil.setVisibility(rootView, R.id.mFlowAnswer, View.VISIBLE);

            // This fragment is passed as the listener, so taps on the sentence's spans reach
            // onSimpleClick.
            answerHelper.setup(this, sentenceView, answerBuffer.toString());

            String str = null;
            if (wxContent.answer != null) {
                str = wxContent.answer.user; // 用户提交的答案
            }
            // Any exception while restoring is printed and the rest of the restore is skipped,
            // leaving the page usable with whatever slots were already filled.
            try {
                if (!TextUtils.isEmpty(str)) {

                    // Restores an earlier answer. The saved string is split on commas, and word i
                    // goes into slot i. Each word is matched against the first option child whose
                    // text equals it; that child is placed in the slot and disabled.
                    String[] answerKey = str.split(",");
                    for (int i = 0; i < answerKey.length; i++) {
                        int childCount = answerFlow.getChildCount();
                        for (int j = 0; j < childCount; j++) {
                            View txtView = answerFlow.getChildAt(j);
                            if (txtView instanceof TextView) {
                                TextView key = (TextView) txtView;
                                // 恢复选中状态
                                if (answerKey != null && !TextUtils.isEmpty(answerKey[i]) && key.getText().equals(answerKey[i])) {
                                    answerHelper.setAnswer(answerKey[i], txtView, i);
                                    setViewEnabled(txtView, false);
                                    break;
                                }
                            }
                        }
                    }

                    // 显示提交按钮
                    updateSubmitState();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // In listening mode (type 1), both buttons are hidden. Because mBtn is then not VISIBLE,
        // onBackPressed closes the page without asking.
        if (taskType == 1) {
            ViewUtil.setVisibility(rootView, R.id.mBtn, View.INVISIBLE);
            ViewUtil.setVisibility(rootView, R.id.mBtnCom, View.INVISIBLE);
        }

    }

    /***
     * 显示作业的说明信息
     */
    private void showGuideDialog() {
        if (wxContent == null) {
            return;
        }

        // The seen flag reuses WxSpacesFragment's prefs name and key prefix plus the category, so
        // both pages share one flag per category. For category 2 the key is taskwxguide2.
        ConfigKey cfg = new ConfigKey(WxSpacesFragment.GUIDE_PREFS_NAME);
        cfg.load();
        if (cfg.getBoolean(WxSpacesFragment.GUIDE_KEY_PREFIX + wxContent.category)) {
            return;
        }

        // The dialog view is inflated only once and reused. Its gif starts here and is stopped
        // when mBtnDlg is tapped.
        if (guideDialogView == null) {
            guideDialogView = View.inflate(rootView.getContext(), R.layout.dialog_task_wx_guide, null);
            ViewUtil.setClickListener(guideDialogView, R.id.mBtnDlg, this);

            guideGif = (GifView) guideDialogView.findViewById(R.id.mGf);
            guideGif.setGifResource(R.drawable.task_gif4);
            guideGif.start();
        }

        showDialog(DIALOG_ID_GUIDE, guideDialogView, true, R.style.NormalDialog);

        // The flag is written right after showing the dialog, so the guide counts as seen however
        // the dialog is later closed.
        cfg.putBoolean(WxSpacesFragment.GUIDE_KEY_PREFIX + wxContent.category, true);
        cfg.save(true);
    }

    /**
     * 添加界面 选项到FlowLayout上面
     */
    private void addAnswerOption(FlowLayout container, ViewGroup.MarginLayoutParams layout, String w) {
        View view = View.inflate(rootView.getContext(), R.layout.item_task_answer, null);
        TextView word = (TextView) view.findViewById(R.id.mTvKey);
        // The dimension resource is read in pixels, so the size is applied with COMPLEX_UNIT_PX to
        // avoid scaling it twice.
        word.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wordSize_btn));
        word.setText(w);
        // The tag carries the word; onClick reads it back as the answer text for this option.
        word.setTag(w);
        container.addView(view, layout);
    }

    @Override
    public void onClick(View v) {
        // A single handler serves the option buttons, title back, check and submit buttons, the
        // leave-dialog buttons and the guide button. Any other id goes to the superclass.
        switch (v.getId()) {
            case R.id.mTvKey: {
                // 获取选中按钮文本内容
                String tag = (String) v.getTag();
                if (TextUtils.isEmpty(tag)) {
                    return;
                }
                // 添加文本内容到AnswerManager中，添加成功后禁用该选项
                if (answerHelper.addAnswer(tag, v) != -1) {
                    // The option is disabled only when addAnswer placed it, so a tap with no free
                    // slot leaves the button usable.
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
            // mBtn only checks completeness: once every slot is filled it hides itself, otherwise
            // it shows a toast. Sending the answer is done by mBtnCom.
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
                // Leaving from the dialog closes the page without saving the partial answer to
                // TaskCache.
                close(true);
            }
                break;
            case R.id.mBtnDlg: {// 第一次 提示对话框 确定按钮
                // The gif is stopped and released, but guideDialogView is kept.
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

    /**
     * 刷新提交按钮显示状态
     */
    private boolean updateSubmitState() {
        // -1 from nextEmptyIndex means every slot is filled. This page uses GONE, and
        // onBackPressed treats any non-visible state as finished.
        if (answerHelper.nextEmptyIndex() == -1) {
            submitButton.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * 按钮状态
     */
    private void setViewEnabled(View v, boolean enable) {
        v.setEnabled(enable);
    }

    @Override
    public void onSimpleClick(TextView textView, int position, ClickableUnderlineSpan span) {
        // Tapping a span clears a filled blank so its word can be chosen again.
        if (wxContent == null) {
            return;
        }

        // The button is shown before the tag check, so tapping even an empty span makes
        // onBackPressed ask before leaving.
        submitButton.setVisibility(View.VISIBLE);

        // An empty blank has no tag, so there is nothing to restore or clear.
        if (span.tag == null) {
            return;
        }
        /* 恢复选项按钮可用 */
        if (span.tag instanceof View) {
            // The tag is the option view that filled this blank; re-enabling it returns the word
            // to the choices.
            setViewEnabled((View) span.tag, true);
        }

        /* 删除信息 */
        span.label = "";
        // Clearing the label and tag empties the slot, so nextEmptyIndex finds it again.
        // invalidate redraws the sentence without the word.
        span.tag = null;
        textView.invalidate();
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

        if (!NetUtil.checkNet(rootView.getContext())) {
            showToast(R.string.net_connect_exception);
            return;
        }

        Logger2.onEvent(PAGE_TITLE_KEY, "提交");

        showLoading(true);
        HttpRequest request = new HttpRequest().setCallback(this);

        // The same string is saved in saveAnswerLocally and later split on commas when the page
        // restores it.
        String sentence = answerHelper.getAnswer();
        // homeworkId is the task id and audio is sent empty; category comes from the cached
        // content.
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
        // The answer is cached before closing, so reopening the task restores it through
        // loadArguments.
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
        // An empty answer is not written, so an earlier saved answer in TaskCache stays as it was.
        if (answerHelper == null) return;
        String string = answerHelper.getAnswer();
        if (!TextUtils.isEmpty(string) && wxContent != null) {
            if (wxContent.answer == null) {
                wxContent.answer = new TaskBeans.Answer();
            }
            wxContent.answer.user = string;
            // 数据缓存
            TaskCache.saveContent(taskId, wxContent);
        }
    }

    @Override
    public boolean onBackPressed() {
        Logger2.onEvent(PAGE_TITLE_KEY, "返回");

        // Back always consumes the event. It closes at once when the button is not visible;
        // otherwise it asks through the leave dialog, whose mBtnCancel and mBtnOk taps are handled
        // in onClick.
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
        // Before onCreateView has inflated the root, there is no context to inflate the dialog
        // with.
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
