/*
 * Builds a drag-to-classify question: the stem's comma-separated words become chips in a pool
 * (answerLayout), and each entry of topic.options becomes a titled category box in topLayout.
 * Dragging is handled by a CustomDragView taken from the parent view, which calls back into
 * onDroppedInside and onDropTargetFound. Those callbacks add chips to boxes and toggle the
 * selected flag on pool chips. bindTopic builds the pool and boxes through initCategories, then
 * fillAnswers replays a saved answer. collectResult turns box contents into Classify entries, and
 * clearViews tears everything down before the next bind.
 */
package com.telnevia.b2s.task;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.MTestAnswerBean.Classify;
import com.telnevia.b2s.bean.task.NewStudentsTestBean.ObjArrClassify;
import com.telnevia.b2s.bean.task.NewStudentsTestBean.TestTopicBean;
import com.telnevia.b2s.view.CustomDragView;
import com.telnevia.b2s.view.FlowLayout;

import app.frame.JsonWrapper;
import app.frame.ViewHelper.ViewUtil;

import java.util.ArrayList;

/**
 * 拖动分类
 */
public class ClassifyQuestionView extends BaseTestFragment implements CustomDragView.DragListener {
    private LinearLayout topLayout;
    /**
     * Pool chips built from the stem; a chip's selected flag means its word has been placed, and
     * collectResult refuses to answer while any chip is unselected.
     */
    private FlowLayout answerLayout;
    private CustomDragView dragView;

    /**
     * One box per category, in topic.options order; fillAnswers and collectResult match box i to
     * entry i by position.
     */
    private ArrayList<FlowLayout> categoryLayouts = new ArrayList<FlowLayout>();

    public ClassifyQuestionView(View parentView, String localPath) {
        super(null, localPath);
        context = parentView.getContext();
        rootView = View.inflate(context, R.layout.page_mt_classify, null);
        topLayout = (LinearLayout) rootView.findViewById(R.id.mLlTop);
        answerLayout = (FlowLayout) rootView.findViewById(R.id.mFlAnswer);

        dragView = new CustomDragView(context);
        // The drag overlay is found in the parent view rather than in this page's own layout; both
        // the category area and the pool are registered as groups a drag can start from or end in.
        dragView = (CustomDragView) parentView.findViewById(R.id.mCDragView);
        dragView.setOnDragListener(this);
        dragView.setDragGroups(topLayout, answerLayout);
    }

    @Override
    public void bindTopic(TestTopicBean topicBean, JSONObject obj) {
        super.bindTopic(topicBean, obj);

        // Made visible only while a topic is bound; clearViews hides it again.
        dragView.setVisibility(View.VISIBLE);
        initCategories();
    }

    /**
     * The word goes into both the text and the tag, so a chip can be identified by its tag as well
     * as its label.
     */
    private void addWord(FlowLayout parent, MarginLayoutParams params, String word) {
        TextView word1 = (TextView) View.inflate(context, R.layout.item_mt_classify_word, null);
        word1.setText(word);
        word1.setTag(word);
        word1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        parent.addView(word1, params);
    }

    /**
     * 初始化答案
     */
    private void initCategories() {
        // Without a stem nothing is built, so no pool, no boxes and no restored answer.
        if (topic == null || TextUtils.isEmpty(topic.stem)) {
            return;
        }

        // For example, a stem of "cat,rose,dog" yields three pool chips in that order.
        String[] answers = topic.stem.split(",");
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.rightMargin = DensityUtil.dpToPx(10);
        params.topMargin = DensityUtil.dpToPx(10);
        // 每类答案
        for (int i = 0; i < answers.length; i++) {
            addWord(answerLayout, params, answers[i]);
        }
        ArrayList<ObjArrClassify> options = JsonWrapper.parseList(topic.options, ObjArrClassify.class);
        MarginLayoutParams params2 = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params2.topMargin = DensityUtil.dpToPx(10);
        // 创建每类
        for (int a = 0; a < options.size(); a++) {
            ObjArrClassify clas = options.get(a);
            // Inflating with topLayout as root attaches the new item and returns topLayout itself,
            // so getChildAt(a) is the item just added for category a.
            ViewGroup viewLayout = (ViewGroup) View.inflate(context, R.layout.item_mt_classify_category, topLayout);
            TextView title = (TextView) viewLayout.getChildAt(a).findViewById(R.id.mTvCa);
            title.setText(clas.name);

            FlowLayout answerBox = (FlowLayout) viewLayout.getChildAt(a).findViewById(R.id.mFlCa);
            // The category id is read back from this tag as Classify.id in collectResult.
            answerBox.setTag(clas.id);
            categoryLayouts.add(answerBox);
            answerBox.setOverLay(true);
        }

        // Must run after the loop, because restored words are placed into categoryLayouts by
        // index.
        fillAnswers();
    }

    /**
     * 填充答案
     */
    private void fillAnswers() {
        if (answerJson == null) {
            return;
        }

        String answerString = null;
        try {
            // A missing or non-array "answer" field throws here and leaves answerString null,
            // which ends the restore below.
            answerString = answerJson.getJSONArray("answer").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(answerString)) {
            return;
        }

        ArrayList<Classify> answers = JsonWrapper.parseList(answerString, Classify.class);

        for (int i = 0; i < categoryLayouts.size(); i++) {
            // Saved entries are matched to boxes by position only; once the saved list runs out,
            // the remaining boxes stay empty.
            if (answers == null || i >= answers.size()) {
                return;
            }
            Classify classify = answers.get(i);
            if (TextUtils.isEmpty(classify.val)) {
                continue;
            }

            MarginLayoutParams params = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.rightMargin = DensityUtil.dpToPx(10);
            params.leftMargin = DensityUtil.dpToPx(5);
            params.topMargin = DensityUtil.dpToPx(20);
            // For example, a saved val of "cat,dog" puts two chips into box i.
            String[] cas = classify.val.split(",");
            for (int k = 0; k < cas.length; k++) {
                addWord(categoryLayouts.get(i), params, cas[k]);
            }
        }

        // After a restore every pool word counts as placed; collectResult needs all of them
        // selected.
        for (int i = 0; i < answerLayout.getChildCount(); i++) {
            answerLayout.getChildAt(i).setSelected(true);
        }
    }

    @Override
    public void clearViews() {
        categoryLayouts.clear();
        dragView.setVisibility(View.GONE);
        topLayout.removeAllViews();
        answerLayout.removeAllViews();
    }

    @Override
    public void onDroppedInside(View view, View target, boolean isDrag2top) {
        view.setVisibility(View.VISIBLE);
        ((TextView) view).setText(((TextView) target).getText());
        if (isDrag2top) {
            ViewUtil.attachView(target, null, null);
        } else {
            target.setSelected(true);
        }
    }

    @Override
    public void onDropTargetFound(View view, ViewGroup target) {
        view.setVisibility(View.GONE);
        String text = (String) ((TextView) view).getText();

        if (target != null) {
            MarginLayoutParams params = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.rightMargin = DensityUtil.dpToPx(10);
            params.leftMargin = DensityUtil.dpToPx(5);
            params.topMargin = DensityUtil.dpToPx(20);
            FlowLayout answerBox = (FlowLayout) target.findViewById(R.id.mFlCa);
            addWord(answerBox, params, text);
        } else {
            // 从上面移除
            for (int i = 0; i < answerLayout.getChildCount(); i++) {
                TextView w = (TextView) answerLayout.getChildAt(i);
                if (w.getText().equals(((TextView) view).getText())) {
                    w.setSelected(false);
                }
            }
        }
    }

    @Override
    public JSONObject collectResult() {
        if (topic == null) {
            return null;
        }

        // Any unplaced pool word means the question is unfinished, and null is returned instead of
        // a result.
        for (int i = 0; i < answerLayout.getChildCount(); i++) {
            TextView w = (TextView) answerLayout.getChildAt(i);
            if (!w.isSelected()) {
                return null;
            }
        }

        // One Classify per box, in the same order as topic.options, which is also the order
        // fillAnswers expects.
        ArrayList<Classify> list = new ArrayList<Classify>(categoryLayouts.size());
        for (FlowLayout answerBox : categoryLayouts) {
            Classify sub = new Classify();

            sub.id = (String) answerBox.getTag();
            for (int i = 0; i < answerBox.getChildCount(); i++) {
                TextView textView = (TextView) answerBox.getChildAt(i);
                // Words are joined in box order; for example, chips "cat" and "dog" give val
                // "cat,dog". A box with no chips leaves val null.
                if (i == 0) {
                    sub.val = (String) textView.getText();
                } else {
                    sub.val += "," + textView.getText();
                }
            }

            list.add(sub);
        }

        // The list is handed to the base class, which builds the returned JSON.
        setAnswer(list);
        return super.collectResult();
    }
}
