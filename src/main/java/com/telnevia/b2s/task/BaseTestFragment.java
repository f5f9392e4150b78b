package com.telnevia.b2s.task;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.bean.task.NewStudentsTestBean.TestTopicBean;

import app.frame.PageHost;
import app.frame.ViewHelper;

/**
 * One question view of a test (TaskPage6800Fragment shows them one at a time): its view
 * (rootView), the question it shows (topic) and the pupil's answer to it (answerJson, the answer
 * under "answer"). rootPath names the test's folder under StoragePaths.getAppraisalFile, where
 * the question's pictures, sounds and answers.dic lie.
 */
public class BaseTestFragment implements View.OnClickListener, ViewHelper {

	public PageHost host;
	public Context context;
	public View rootView;
	public String rootPath;
	public TestTopicBean topic;
	public JSONObject answerJson;

	public BaseTestFragment(PageHost host, String path) {
		this.host = host;
		this.rootPath = path;
		if (host != null) {
			context = host.getContext();
		}
	}

	/**
	 * Called once rootView is built. The views' own clicks reach onClick through the page that
	 * holds rootView (their layouts name onClick), so there is nothing to wire here.
	 */
	public void initView() {
	}

	/** Shows the question; answerJson is the answer given before, or null. */
	public void bindTopic(TestTopicBean topic, JSONObject answerJson) {
		this.topic = topic;
		this.answerJson = answerJson;
	}

	/** Keeps answer (null takes the answer back) as this question's answer. */
	public void setAnswer(Object answer) {
		if (answerJson == null) {
			answerJson = new JSONObject();
		}
		if (answer == null) {
			answerJson.remove("answer");
		} else {
			answerJson.put("answer", answer);
		}
	}

	/** The answer given ({"answer": ...}), or null while the question is not answered. */
	public JSONObject collectResult() {
		if (answerJson == null || answerJson.get("answer") == null) {
			return null;
		}
		return answerJson;
	}

	/** Clears what the question left in the view, before the view shows another. */
	public void clearViews() {
	}

	/** The question leaves the screen: sounds stop. */
	public void onStop() {
	}

	@Override
	public void onClick(View v) {
	}
}
