/*
 * Lists the user's open courses. The first onCreateView attaches an OpenClassAdapter to the
 * ListView and requests OPEN_LIST_URL. onHttpOK reads the "data" array as CourseBean items and
 * passes them to the adapter. A failed request or an empty result shows an error view whose retry,
 * via hideErrorView, sends the request again. On destroy the page sends event 13503, and messages
 * with page 1002 go to CourseLauncher.
 */
package com.telnevia.b2s.course2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.adapter2.OpenClassAdapter;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.course.CourseLauncher;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;

import java.util.List;

/**
 * 我的公开课界面
 *
 */
public class OpenClassFragment extends BaseTitleFragment implements HttpRequest.HttpCallback {

	// 列表接口
	public static final int requestOpenClass = 14500;
	/**
	 * Request code matched in onHttpError (flag) and onHttpOK (res.code).
	 */
	public static final int requestCourseList = 14501;

	public static final int typeDefault = 1;
	// 标志tag
	public static String listTag = "open_class";
	
	
	private ListView listView;
	private OpenClassAdapter courseAdapter;
	
	
	private List<CourseBeans.CourseBean> courses;
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (null == rootView) {
			rootView = inflater.inflate(R.layout.frag_home_open_class_list, null);
			setPageName("我的课程");
			setTitle("我的课程");
			bindViews();
			setupAdapter();
		}
		return rootView;
	}
	
	private void bindViews() {
		listView = (ListView) findView(R.id.mLv);
	}

	
	private void setupAdapter() {
		// listTag is static, so switching it here changes it for every instance, and nothing shown
		// sets it back to "open_class".
		if (UserBean.isOutSideSystem()){
			listTag = "open_class_O";
		}
		courseAdapter = new OpenClassAdapter(this);
		listView.setAdapter(courseAdapter);

		requestCourses(true);

	}


	@Override
	public void hideErrorView() {
		super.hideErrorView();
		//加载公开课列表
		requestCourses(true);
	}

	
	/** 加载课程列表 */
	private void requestCourses(boolean showLoading) {
		// The flag lets a caller skip the loading indicator; both callers here pass true.
		if (showLoading) {
			showLoading(true);
		}
		HttpRequest hr = new HttpRequest().setCallback(this);
		hr.setRequestCode(requestCourseList).setUrl(ApiUrls.OPEN_LIST_URL).send(this);
	}

	@Override
	public void onHttpError(int flag, int errCode, String errMsg, Throwable e) {
		hideLoading();
		// Loading is hidden for any failure, but only the list request shows the error view.
		if (flag == requestCourseList) {
			showErrorView(listView, R.drawable.bg_net_error, TextUtils.isEmpty(errMsg) ? "数据加载异常" : errMsg, "点击重试");
		}
	}

	@Override
	public boolean onHttpOK(String json, BaseResponse res) {
		hideLoading();
		if (res.code == requestCourseList) {
			// 课程列表处理
			courses = res.getList(CourseBeans.CourseBean.class, "data");
			showCourses();
		}
		return false;
	}
	
	
	
	
	
	/** 展示课程列表 */
	private void showCourses() {
		// A null list and an empty list are treated alike. The method returns before setCourses,
		// so the adapter keeps whatever it showed before.
		if (courses == null || courses.size() == 0) {
			showErrorView(listView, R.drawable.bg_net_error, "没有任何课程", "点击重试");
			return;
		} 
		listView.setVisibility(View.VISIBLE);
		courseAdapter.setCourses(courses);
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Event 13503 goes out after the fragment's own teardown so that listeners learn this page
		// has closed.
		sendEvent(13503, 0, null);
	}

	@Override
	public void onMessage(int page, int type, Object obj) {
		switch (page) {
			case 1002:
				CourseLauncher.onCourseSelected(this, type, obj);
				break;
			default:
				super.onMessage(page, type, obj);
				break;
		}
	}

}
