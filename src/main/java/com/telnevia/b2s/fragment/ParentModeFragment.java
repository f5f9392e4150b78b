/*
 * Shows a multiplication question with two random factors from 1 to 9 and a grid of six numeric
 * choices. Exactly one choice holds the product and carries the target data read from the fragment
 * arguments. generateAnswers puts that choice in a random slot, fills the rest with distinct
 * random values from 0 to 99 and hands the array to ParentModeAdapter. A REQ_REFRESH_QUESTION
 * message builds a new question.
 */
package com.telnevia.b2s.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.parentmode.ParentModeAdapter;
import com.telnevia.b2s.bean.home.ParentModeBean;
import com.telnevia.b2s.bean.teacher.AdBean;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.view.CustomTextView;
import app.frame.JsonWrapper;

import java.util.HashSet;
import java.util.Random;

public class ParentModeFragment extends BaseTitleFragment implements ListConstants {
    public static final int REQ_PARENT_MODE = 16500;
    /**
     * Handled in onMessage by calling generateAnswers.
     */
    public static final int REQ_REFRESH_QUESTION = 16501;// 刷新题目

    public static final int ANSWER_COUNT = 6;// 随机答案个数
    /**
     * The type picks which argument fills which field in initData; TYPE_PLAIN and TYPE_GENERIC
     * read nothing extra.
     */
    public static final int TYPE_DATA = 0;// url
    public static final int TYPE_PLAIN = 1;
    public static final int TYPE_ID = 2;// id
    public static final int TYPE_GENERIC = 3;
    public static final int TYPE_AD = 4;// 活动广告
    public static final int TYPE_JSON = 5;// json 数据

    private int type;
    private String url;
    private String value;
    private AdBean adBean;
    private String beanJson;
    private int fromPage = -1;

    private CustomTextView multiplier1View;
    private CustomTextView multiplier2View;
    private GridView answerGrid;
    private ParentModeAdapter answerAdapter;
    private ParentModeBean[] answers;
    public static final int ANSWER_SLOT_COUNT = 6;// 答案格子数目
    /**
     * Numbers already placed in the current question, so no two slots show the same value; cleared
     * at the start of each generateAnswers.
     */
    private HashSet<Integer> usedAnswers = new HashSet<Integer>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_parent_mode, null);
            setPageName("家长模式");
            initViews();
            initData();
        }
        return rootView;
    }

    private void initViews() {
        multiplier1View = findView(R.id.mTvMultiplier1);
        multiplier2View = findView(R.id.mTvMultiplier2);
        answerGrid = findView(R.id.mGvAnswer);
    }

    private void initData() {

        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }

        // A missing "type" defaults to 0, which is TYPE_DATA.
        type = bundle.getInt("type", 0);
        if (type == TYPE_DATA) {
            url = bundle.getString("data");
            fromPage = bundle.getInt("from", -1);
        } else if (type == TYPE_ID) {
            value = bundle.getString("id");
        } else if (type == TYPE_AD) {
            String data = bundle.getString("data");
            if (!TextUtils.isEmpty(data)) {
                adBean = JsonWrapper.fromJson(data, AdBean.class);
            }
        } else if (type == TYPE_JSON) {
            beanJson = bundle.getString("data");
        }

        // fromPage stays -1 unless the type is TYPE_DATA and "from" is given.
        answerAdapter = new ParentModeAdapter(this,fromPage);
        answerGrid.setAdapter(answerAdapter);
        generateAnswers();
    }

    /**
     * 生成问题，每次进入时或者选错时调用
     */
    public void generateAnswers() {
        usedAnswers.clear();
        answers = new ParentModeBean[ANSWER_SLOT_COUNT];
        int multiplier1 = randomMultiplier();
        int multiplier2 = randomMultiplier();
        int num = multiplier1 * multiplier2;
        log("随机数 multiplier1=" + multiplier1 + " * " + multiplier2 + " = " + num);
        multiplier1View.setText(multiplier1 + "");
        multiplier2View.setText(multiplier2 + "");

        ParentModeBean answer = new ParentModeBean();
        answer.type = type;
        answer.num = num;
        answer.isAnswer = true;
        answer.url = url;
        answer.value = value;
        answer.adBean = adBean;
        answer.beanJson = beanJson;
        Random random = new Random();
        // ANSWER_COUNT and ANSWER_SLOT_COUNT are both 6, so uid is a valid slot from 0 to 5.
        int uid = random.nextInt(ANSWER_COUNT);
        answers[uid] = answer;
        usedAnswers.add(num);

        int i = 0;
        // i advances only after a slot holds an answer; on a duplicate, continue retries the same
        // slot. For example, if the product 12 sits in slot 2 and slot 0 draws 12, the add fails
        // and slot 0 draws again.
        while (i < ANSWER_SLOT_COUNT) {
            if (null == answers[i]) {
                ParentModeBean tempAnswer = new ParentModeBean();
                int tempAnswerNum = randomAnswer();
                if (!usedAnswers.add(tempAnswerNum)) {// 保证答案不相同，重新生成当前格子
                    log("有相同答案，继续下一个 tempAnswer=" + tempAnswerNum);
                    continue;
                }
                tempAnswer.num = tempAnswerNum;
                answers[i] = tempAnswer;
            }
            i++;
        }
        answerAdapter.setData(answers);
    }

    public int randomMultiplier() {
        Random random = new Random();
        // nextInt(9) gives 0–8, so factors run from 1 to 9 and products from 1 to 81.
        return random.nextInt(9) + 1;
    }

    public int randomAnswer() {
        Random random = new Random();
        // Wrong answers range from 0 to 99, so they can equal the product; the usedAnswers check
        // rejects those draws.
        return random.nextInt(100);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The back button and vSpace both close the page; other clicks go to the base class.
        if (viewId == R.id.mIvBack || viewId == R.id.vSpace) {
            close(true);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onMessage(int what, int arg1, Object obj) {
        if (what == REQ_REFRESH_QUESTION) {
            generateAnswers();
        } else {
            super.onMessage(what, arg1, obj);
        }
    }

}
