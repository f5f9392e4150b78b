package com.telnevia.b2s.task;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.game.GameSuccessBean;
import com.telnevia.b2s.bean.task.NewStudentsTestBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.game.HolidayGameResultFragment;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.gardenor.afast.utils.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.frame.PageHost;
import z.cache.DiskCache;

/**
 * 测评答题页 (page 6800): the questions of a test (a monthly, new-pupil or custom test, or the test
 * of a holiday game level), one at a time in the question view of its type, from the test data
 * the download page or the game page cached and the package unpacked under
 * StoragePaths.getAppraisalFile(id). Arguments: "id" the test, "type" its category, "suipianId"
 * the game card a level's test wins (none for a test of the practice book).
 * <p>
 * A test's score is its right answers' share of the question scores (0-100). A game level's score
 * goes to the game (GAME_UPLOAD_URL), which answers the card won; the result page then shows it
 * and its "again" (event 6804) starts the test anew. Any other test's score goes in as a mission
 * (UPLOAD_QUIZ_URL); the lists reload (event 6601) and the test's report follows.
 */
public class TaskPage6800Fragment extends BaseTitleFragment implements HttpRequest.HttpCallback {

	public static final int EVENT_TEST_AGAIN = 6804;
	/** The lists of tests reload (MonthTestListFragment.EVENT_RELOAD, ExerciseBookFragment). */
	public static final int EVENT_TESTS_RELOAD = 6601;

	private static final int REQ_TEST = 6810;
	private static final int REQ_SUBMIT = 6811;

	/** Question types by the view that shows them. */
	private static final int[] CHOICE_TYPES = { 1, 2, 3, 8, 9, 10 };
	public static final int TYPE_LINE_TEXT = 4;
	public static final int TYPE_LINE_IMAGE = 5;
	public static final int TYPE_SORT = 6;
	public static final int TYPE_CLASSIFY = 7;
	public static final int TYPE_ORAL = 12;

	private String examId;
	private int category;
	private String suipianId;

	private NewStudentsTestBean test;
	private ArrayList<JSONObject> answers = new ArrayList<JSONObject>();
	private int index = -1;
	private boolean submitting;

	private FrameLayout contentLayout;
	private TextView progressText;
	private TextView questionText;
	private TextView prevButton;
	private TextView nextButton;

	private Map<String, BaseTestFragment> questionViews = new HashMap<String, BaseTestFragment>();
	private BaseTestFragment current;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_appraisal_test, null);
			setPageName("测评答题页");
			setTitleText("");
			Bundle args = getArguments();
			if (args != null) {
				examId = args.getString("id");
				category = args.getInt("type");
				suipianId = args.getString("suipianId");
			}
			contentLayout = (FrameLayout) findView(R.id.fl_test_content);
			progressText = (TextView) findView(R.id.tv_test_progress);
			questionText = (TextView) findView(R.id.tv_test_question);
			prevButton = (TextView) findView(R.id.tv_test_prev);
			nextButton = (TextView) findView(R.id.tv_test_next);
			prevButton.setOnClickListener(this);
			nextButton.setOnClickListener(this);
			registerEvent(EVENT_TEST_AGAIN);
			loadTest();
		}
		return rootView;
	}

	/** The test data the download page or the game page cached; fetched when there is none. */
	private void loadTest() {
		if (!TextUtils.isEmpty(examId)) {
			DiskCache cache = new DiskCache(StoragePaths.getAppraisalCacheUserDir(), examId + "appraisalCache", true);
			cache.open();
			NewStudentsTestBean bean = cache.get("appraisalData", NewStudentsTestBean.class);
			if (bean != null && bean.list != null && bean.list.size() > 0) {
				start(bean);
				return;
			}
		}
		if (!NetUtil.checkNet(getActivity())) {
			showToast(R.string.net_connect_exception);
			return;
		}
		showLoading(true);
		new HttpRequest().setCallback(this).setRequestCode(REQ_TEST).setUrl(ApiUrls.EXAMINATION_URL)
				.addParam("id", examId).addParam("category", category).send(this);
	}

	private void start(NewStudentsTestBean bean) {
		test = bean;
		setTitleText(bean.cnName);
		leaveQuestion();
		answers.clear();
		for (int i = 0; i < bean.list.size(); i++) {
			answers.add(null);
		}
		showQuestion(0);
	}

	/** Shows question i in the view of its type, with the answer given to it before. */
	private void showQuestion(int i) {
		leaveQuestion();
		index = i;
		NewStudentsTestBean.TestTopicBean topic = test.list.get(i);
		current = questionView(topic.type);
		contentLayout.removeAllViews();
		if (current != null) {
			current.bindTopic(topic, answers.get(i));
			ViewGroup parent = (ViewGroup) current.rootView.getParent();
			if (parent != null) {
				parent.removeView(current.rootView);
			}
			contentLayout.addView(current.rootView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		progressText.setText((i + 1) + "/" + test.list.size());
		String title = TextUtils.isEmpty(topic.categoryName) ? "" : topic.categoryName + "  ";
		questionText.setText(title + (topic.title == null ? "" : topic.title));
		prevButton.setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);
		nextButton.setText(i == test.list.size() - 1 ? R.string.tests_submit : R.string.tests_next);
	}

	/** Keeps the shown question's answer, when it has one, and lets its view go. */
	private void leaveQuestion() {
		if (current == null) {
			return;
		}
		JSONObject answer = current.collectResult();
		if (answer != null) {
			answers.set(index, answer);
		}
		current.onStop();
		current.clearViews();
		current = null;
	}

	/** The view for a type of question, made once per kind; null for a type no view shows. */
	private BaseTestFragment questionView(int type) {
		String kind;
		if (type == TYPE_ORAL) {
			kind = "oral";
		} else if (type == TYPE_SORT) {
			kind = "sort";
		} else if (type == TYPE_CLASSIFY) {
			kind = "classify";
		} else if (type == TYPE_LINE_TEXT || type == TYPE_LINE_IMAGE) {
			kind = "line";
		} else {
			kind = null;
			for (int t : CHOICE_TYPES) {
				if (t == type) {
					kind = "choice";
				}
			}
			if (kind == null) {
				return null;
			}
		}
		BaseTestFragment view = questionViews.get(kind);
		if (view == null) {
			if ("oral".equals(kind)) {
				view = new OralTestFragment(this, examId);
			} else if ("sort".equals(kind)) {
				view = new SortTopicView(this, examId);
			} else if ("classify".equals(kind)) {
				view = new ClassifyQuestionView(rootView, examId);
			} else if ("line".equals(kind)) {
				view = new LineMatchView(this, examId);
			} else {
				ensureDataHelper();
				view = new ChoiceTopicView(this, dataHelper, examId);
			}
			questionViews.put(kind, view);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_test_prev:
				if (test != null && index > 0) {
					showQuestion(index - 1);
				}
				break;

			case R.id.tv_test_next:
				next();
				break;

			case R.id.left:
				close(true);
				break;

			default:
				// the question views' own clicks (their layouts send them to the page)
				if (current != null) {
					current.onClick(v);
				}
				break;
		}
	}

	private void next() {
		if (test == null || current == null || submitting) {
			return;
		}
		JSONObject answer = current.collectResult();
		if (answer == null) {
			showToast("请先完成这道题");
			return;
		}
		answers.set(index, answer);
		if (index < test.list.size() - 1) {
			showQuestion(index + 1);
		} else {
			submit();
		}
	}

	/** Sends the score: to the game for a level's test, else as the test's mission. */
	private void submit() {
		if (!NetUtil.checkNet(getActivity())) {
			showToast(R.string.net_connect_exception);
			return;
		}
		int score = score();
		submitting = true;
		showLoading(false);
		HttpRequest request = new HttpRequest().setCallback(this).setRequestCode(REQ_SUBMIT);
		if (!TextUtils.isEmpty(suipianId)) {
			request.setUrl(ApiUrls.GAME_UPLOAD_URL).addParam("suipianId", suipianId).addParam("score", score);
		} else {
			request.setUrl(ApiUrls.UPLOAD_QUIZ_URL).addParam("missionId", examId).addParam("score", score)
					.addParam("allFinished", 1).addParam("answers", answersJson());
		}
		request.send(this);
	}

	/** The answers as [{mtid, tid, answer}] (MTestAnswerBean), in question order. */
	private String answersJson() {
		JSONArray list = new JSONArray();
		for (int i = 0; i < test.list.size(); i++) {
			JSONObject a = new JSONObject();
			a.put("mtid", examId);
			a.put("tid", test.list.get(i).qid);
			a.put("answer", answers.get(i) == null ? null : answers.get(i).get("answer"));
			list.add(a);
		}
		return list.toJSONString();
	}

	/** The right answers' share of the question scores (a question without a score counts 1). */
	private int score() {
		int total = 0;
		int got = 0;
		for (int i = 0; i < test.list.size(); i++) {
			NewStudentsTestBean.TestTopicBean topic = test.list.get(i);
			int weight = 1;
			try {
				weight = Integer.parseInt(topic.scores.trim());
			} catch (Exception e) {
				weight = 1;
			}
			total += weight;
			JSONObject answer = answers.get(i);
			if (answer != null && isRight(topic, answer.get("answer"))) {
				got += weight;
			}
		}
		return total == 0 ? 0 : Math.round(got * 100f / total);
	}

	/**
	 * Whether answer is the question's right answer: a group question compares each group's words
	 * (in any order), any other compares the words of the two in order, whatever separates them.
	 */
	static boolean isRight(NewStudentsTestBean.TestTopicBean topic, Object answer) {
		if (answer == null || topic.right == null) {
			return false;
		}
		if (topic.type == TYPE_CLASSIFY) {
			try {
				return groups(JSON.toJSONString(answer)).equals(groups(topic.right));
			} catch (Exception e) {
				return false;
			}
		}
		return words(String.valueOf(answer)).equals(words(topic.right));
	}

	private static String words(String s) {
		return s.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9']+", " ").trim();
	}

	/** [{id, val: "w1,w2"}] as group id to its set of words. */
	private static Map<String, Set<String>> groups(String json) {
		Map<String, Set<String>> out = new HashMap<String, Set<String>>();
		JSONArray list = JSON.parseArray(json);
		for (int i = 0; i < list.size(); i++) {
			JSONObject g = list.getJSONObject(i);
			Set<String> set = new HashSet<String>();
			String val = g.getString("val");
			if (!TextUtils.isEmpty(val)) {
				for (String w : val.split(",")) {
					set.add(words(w));
				}
			}
			out.put(g.getString("id"), set);
		}
		return out;
	}

	@Override
	public void onMessage(int what, int arg1, Object obj) {
		switch (what) {
			case EVENT_TEST_AGAIN:
				if (test != null) {
					start(test);
				}
				break;

			default:
				super.onMessage(what, arg1, obj);
				break;
		}
	}

	@Override
	public boolean onHttpOK(String msg, BaseResponse response) {
		hideLoading();
		switch (response.code) {
			case REQ_TEST: {
				NewStudentsTestBean bean = response.getBean(NewStudentsTestBean.class, "data");
				if (bean != null && bean.list != null && bean.list.size() > 0) {
					DiskCache cache = new DiskCache(StoragePaths.getAppraisalCacheUserDir(), examId + "appraisalCache", true);
					cache.open();
					cache.put("appraisalData", bean);
					cache.save();
					start(bean);
				} else {
					showToast("测评数据加载失败");
				}
				break;
			}
			case REQ_SUBMIT:
				submitting = false;
				if (!TextUtils.isEmpty(suipianId)) {
					GameSuccessBean result = response.getBean(GameSuccessBean.class, "data");
					if (result != null) {
						new PageHost.IntentBuilder(this, new HolidayGameResultFragment()).put("", result).start();
						if (result.cardIndex != 0) {
							close(false);
						}
					}
				} else {
					sendEvent(EVENT_TESTS_RELOAD, 0, null);
					new PageHost.IntentBuilder(this, new TestReportFragment())
							.put("", examId).put("type", category).start();
					close(false);
				}
				break;
		}
		return true;
	}

	@Override
	public void onHttpError(int requestCode, int errCode, String msg, Throwable e) {
		hideLoading();
		if (requestCode == REQ_SUBMIT) {
			submitting = false;
		}
		showToast(TextUtils.isEmpty(msg) ? getString(R.string.net_connect_exception) : msg);
	}

	@Override
	public void onPause() {
		if (current != null) {
			current.onStop();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (current != null) {
			current.onStop();
			current.clearViews();
			current = null;
		}
		super.onDestroy();
	}
}
