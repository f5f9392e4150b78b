/*
 * Shows the student's 1-on-4 boutique class list. On the first onCreateView it builds a
 * CompositeAdapter from a transparent spacer, a course group and a joined-class panel, then
 * requests the list. onHttpOK parses the "data" node into a Lesson1v4Bean, and showLessons
 * rebuilds the adapter's rows from it. A failed or null reply shows an error view, and its retry
 * goes through hideErrorView, which sends the request again. Messages with page 1002 are handed to
 * CourseLauncher.onCourseSelected.
 */
package com.telnevia.b2s.course2;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.lesson.Lesson1v4Bean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.course.CourseLauncher;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import app.adapter.CompositeAdapter;
import app.adapter.SingleViewGroup;
import app.frame.Logger2;

import java.util.ArrayList;

/**
 * 精品班
 *
 */
public class BoutiqueClassFragment extends BaseTitleFragment implements HttpRequest.HttpCallback {

	// 列表接口
	public static final int requestBoutiqueCourse = 13700;

	/**
	 * Request code set on the list request and matched in both onHttpError (as flag) and onHttpOK
	 * (as res.code).
	 */
	public static final int requestBoutiqueList = 13701;

	public static final int typeDefault = 1;
	// 标志tag
	public static final String boutiqueTag = "boutiqueClass";
	
	
	private ListView listView;


	
	/**精品课程列表**/
	public ArrayList<CourseBeans.CourseBean> courses;

	private CompositeAdapter adapter;
	
	/**占位布局**/
	private SingleViewGroup spacerHolder;
	
	/**已加入的菜单布局**/
	private JoinClassPanel chosenHolder;

	/**精品课程列表**/
	private CourseAdapter lessonHolder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept between calls, so the views, the adapter and the first load happen only
		// once; later calls return the same view without reloading.
		if (null == rootView) {
			rootView = inflater.inflate(R.layout.frag_home_my_boutique_class, null);
			setPageName("我的精品班");
			setTitle("我的精品班");
			bindViews();
			setupAdapter();
		}
		return rootView;
	}
	
	private void bindViews() {
		listView = (ListView) findView(R.id.mLv);
	}

	
	private void setupAdapter() {
		TextView spaceView = new TextView(rootView.getContext());
		// A 60 dp transparent row, converted to pixels, used as the spacer group's only view.
		spaceView.setHeight(DensityUtil.dpToPx(60.0f));
		spaceView.setBackgroundColor(Color.TRANSPARENT);
		courses = new ArrayList<>();

		adapter = new CompositeAdapter();
		spacerHolder = new SingleViewGroup(spaceView);
		chosenHolder = new JoinClassPanel(this);

		lessonHolder = new CourseAdapter(this);

		// The order of addGroup fixes the order of rows: spacer group, then course group, then the
		// joined-class panel.
		adapter.addGroup(spacerHolder);
		adapter.addGroup(lessonHolder);
		
		adapter.addGroup(chosenHolder.impressionTracker);
		listView.setAdapter(adapter);
		// The request is sent only after the adapter is attached, because showLessons fills that
		// adapter.
		loadBoutiqueList();
	}



	
	/** 加载精品班列表 */
	private void loadBoutiqueList() {
		showLoading(true);
		HttpRequest hr = new HttpRequest().setCallback(this);
		// 参数
		hr.addParam("tabType", "1V4Course").addParam("page", 1);//在参数中标记请求来源是精品一对四
		hr.setRequestCode(requestBoutiqueList);
		hr.setUrl(ApiUrls.STU_COURSE_LIST_URL).send(this);
	}


	@Override
	public void onHttpError(int flag, int errCode, String errMsg, Throwable e) {
		hideLoading();
		//精品班请求
		if (flag == requestBoutiqueList) {
			// Error code 10002 gets an empty retry label, and every other code offers retry. An
			// empty errMsg falls back to a generic message.
			showErrorView(listView, R.drawable.bg_net_error, TextUtils.isEmpty(errMsg) ? "数据加载异常" : errMsg,
					errCode == 10002 ? "" : "点击重试");
		}
	}



	@Override
	public boolean onHttpOK(String json, BaseResponse res) {
		hideLoading();
		if (res.code == requestBoutiqueList) {
			Logger2.onEvent("1对4精品班", "进入");
			Lesson1v4Bean lessonBean = res.getBean(Lesson1v4Bean.class, new String[]{"data"});
			// 精品班相关
			showLessons(lessonBean);
		}
		return false;
	}
	
	
	
	
	/** 展示精品一对四课程列表 */
	private void showLessons(Lesson1v4Bean bean) {
		// A null bean shows the empty-state error and stops. Otherwise any earlier error view is
		// hidden before the list is shown.
		if (bean == null) {
			showErrorView(listView, R.drawable.icon_empty, "数据加载失败", "点击重试");
			return;
		} else if (errorView != null) {
			errorView.setVisibility(View.GONE);
		}
		listView.setVisibility(View.VISIBLE);
		// Items are cleared first so that a reload does not append duplicate rows. The id list
		// fetched next is shared by the panel and the spacer row.
		adapter.clearItems();

		final ArrayList<Long> items = adapter.getItemIds();
		//精品一对四已加入菜单
		if (bean.chosed != null) {
			chosenHolder.bindChoice(items, bean.chosed);
		}
		//精品一对四课程列表
		int lessonCount = (bean.list1V4 == null) ? 0 : bean.list1V4.size();
		// A null course list counts as 0. With no courses, neither course rows nor the spacer row
		// are added, leaving only panel rows when bean.chosed is set.
		if (lessonCount > 0) {
			// 精品一对四处理
			courses.clear();
			courses.addAll(bean.list1V4);
			lessonHolder.addItems(adapter.getItemIds(), courses, null);
			// 占位布局
			items.add(spacerHolder.getItemId(0));
		}
		// A single refresh after all groups have added their item ids.
		adapter.notifyDataSetChanged();
	}

	
	
	
	@Override
	public void hideErrorView() {
		// The error view's retry ends here, so hiding it always triggers a fresh load.
		super.hideErrorView();
		// 加载精品班列表
		loadBoutiqueList();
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
