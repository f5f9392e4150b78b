/*
 * Shows a word-ordering test topic in which tappable word items fill numbered blanks that an
 * AnswerManager draws in a text view. bindTopic parses the words and clears earlier items, and
 * buildItems then inflates one item per word and builds a bracketed template from which the helper
 * creates the blanks. It also restores a saved comma-separated answer. Tapping a word puts it in
 * the next empty blank and disables it, and tapping a filled blank clears that blank and enables
 * its word again. collectResult returns nothing until every blank is filled.
 */
package com.telnevia.b2s.task;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.NewStudentsTestBean.TestTopicBean;
import com.telnevia.b2s.util.AnswerManager;
import com.telnevia.b2s.view.ClickableUnderlineSpan;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.FlowLayout;
import app.frame.JsonWrapper;
import app.frame.PageHost;

import java.util.ArrayList;

/**
 * 微测试排序题
 * 
 */
public class SortTopicView extends BaseTestFragment implements ClickableUnderlineSpan.SimpleClickListener {
	
	private FlowLayout answerFlow;
	
	private CustomTextView answerText; // 答案区域
	
	/**
	 * Replaced on every bind by the parsed options and may be null, which buildItems allows for.
	 */
	public ArrayList<String> itemWords = new ArrayList<>(); // 词汇
	
	public String[] answerArray;
	
	/**
	 * Holds the blank template passed to AnswerManager.setup and is recreated on every bind.
	 */
	private StringBuffer answerBuilder;
	
	private AnswerManager sortHelper; // 答案管理
	
	
	public SortTopicView (PageHost host, String path) {
		super(host, path);
		rootView = View.inflate(context, R.layout.frg_mtest_sort, null);
		answerFlow = (FlowLayout) rootView.findViewById(R.id.mFlowAnswer);
		answerText = (CustomTextView) rootView.findViewById(R.id.mTvSe);
	}
	
	
	// 绑定题目和答案
	@Override
	public void bindTopic(TestTopicBean topic, JSONObject answerJson) {
		// The flow layout and the template are reset before buildItems, so binding again does not
		// duplicate the word items or the blanks.
		super.bindTopic(topic, answerJson);
		if (this.topic == null) {
			return;
		}
		itemWords = JsonWrapper.parseList(this.topic.options, String.class);
		answerFlow.removeAllViews();// 清空子类
		answerBuilder = new StringBuffer(); // 初始化答案拼接组件
		buildItems();
	}
	
	
	private void buildItems() {
		MarginLayoutParams lp = new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
		lp.rightMargin = DensityUtil.dpToPx(10);
		// A new helper is created before the topic check, so collectResult never sees blanks left
		// over from an earlier topic.
		sortHelper = new AnswerManager();
		if (topic == null) {
			return;
		}
		// 添加选项并获取正确的答案文字
		if (itemWords != null && itemWords.size() > 0) {
			for (int i = 0; i < itemWords.size(); i++) {
				String item = itemWords.get(i);
				addWordItem(answerFlow, lp, item);
				// Spaces become hyphens only in the template, while the item keeps its original
				// text; ["I","can go"] gives "[I]    [can-go]", with no trailing gap after the
				// last word.
				if (item.contains(" ")) {
					item = item.replace(" ", "-");
				}
				if (i == itemWords.size() - 1) {
					answerBuilder.append("[" + item + "]");
				} else {
					answerBuilder.append("[" + item + "]    ");
				}
			}
		}
		sortHelper.setup(this, answerText, answerBuilder.toString());
		if (answerJson == null) {// 还原已填写的数据
			return;
		}
		String answerText = answerJson.getString("answer");
		if (TextUtils.isEmpty(answerText)) {
			return;
		}
		// 将答案切割填写进空中
		this.answerArray = answerText.split(",");
		ArrayList<Integer> pList = new ArrayList<>();// 用来记录已选中的词条id
		if (answerArray != null && answerArray.length > 0) {
			for (int q = 0; q < answerArray.length; q++) {
				// 遍历选项，直到选上对了的答案
				int childCount = answerFlow.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View v = answerFlow.getChildAt(i);
					if (v instanceof TextView) {
						TextView item = (TextView) v;
						String word = answerArray[q];
						/**
						 * 1.将答案添加进管理器中 2.修改View的状态
						 */
						if (!TextUtils.isEmpty(word) && item.getText().equals(word) && !pList.contains(i)) {
							// Puts the word into blank q and links it to its item, so a later tap
							// on that blank can enable the item again.
							sortHelper.setAnswer(word, v, q);
							setViewEnabled(v, false);
							pList.add(i);
							break;
						}
					}
				}
			}
		}
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	private void loadDemoData() {
		if (itemWords == null) {
			itemWords = new ArrayList<>();
		}
		topic = new TestTopicBean();
		topic.categoryName = "我是测试题";
		topic.title = "我是排序题";
		String[] demo = new String[] { "borrow", "pen", "your", "I", "Can", "Hi" };
		for (int i = 0; i < demo.length; i++) {
			itemWords.add(demo[i]);
		}
	}
	
	
	/**
	 * 添加词条
	 * 
	 * @param layout
	 *            选词区域
	 * @param dp
	 *            布局参数
	 * @param word
	 *            词条文字
	 */
	private void addWordItem(FlowLayout layout, MarginLayoutParams dp, String word) {
		// The word is stored as the tag that onClick reads back; getDimension returns pixels, so
		// the size is set with COMPLEX_UNIT_PX.
		View v = View.inflate(rootView.getContext(), R.layout.item_mtest_answer, null);
		TextView tv = (TextView) v.findViewById(R.id.mTvKey);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getResources().getDimension(R.dimen.wordSize_btn));
		tv.setText(word);
		tv.setTag(word);
		layout.addView(v, dp);
	}
	
	
	@Override
	public void onSimpleClick(TextView tv, int position, ClickableUnderlineSpan span) {
		// span.tag holds the item that filled this blank; tapping an empty blank does nothing, and
		// otherwise the item is enabled again and the label cleared, and invalidate redraws the
		// text.
		if (span.tag == null) {
			return;
		}
		if (span.tag instanceof View) {
			View v = (View) span.tag;
			setViewEnabled(v, true);
		}
		span.label = "";
		span.tag = null;
		tv.invalidate();
	}
	
	
	@Override
	public void onClick(View v) {// 填空触发
		switch (v.getId()) {
			case R.id.mTvKey:
				String word = (String) v.getTag(); // 所选词汇
				if (TextUtils.isEmpty(word)) {
					return;
				}
				// addAnswer returns -1 when no empty blank is left, and in that case the word
				// stays enabled.
				int blankId = sortHelper.addAnswer(word, v); // 放到剩余的空格里
				if (blankId != -1) {
					setViewEnabled(v, false);
				}
				break;
		}
	}
	
	
	private void setViewEnabled(View v, boolean enabled) {
		v.setEnabled(enabled);
	}
	
	
	@Override
	public JSONObject collectResult() {
		if (topic == null || sortHelper == null) {
			return null;
		}
		// 还有未填的空格时不提交
		int blankId = sortHelper.nextEmptyIndex();
		if (blankId != -1) {
			return null;
		}
		String answer = sortHelper.getAnswer();
		setAnswer(answer);
		return super.collectResult();
	}
}
