/*
 * Shows the monthly exam list page: the layout is inflated once, then the list is requested from
 * the exam-list API when the network is up, or the error view is shown when it is not. The parsed
 * response fills a composite adapter that puts a header row first, then the task rows, then a
 * footer row. Tapping a task opens either the exam or its report, depending on its done status.
 * The EVENT_RELOAD message re-requests the list without the loading dialog, and the error view's
 * retry click runs the network check and request again.
 */
package com.telnevia.b2s.task;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.ExerciseBookBean;
import com.telnevia.b2s.bean.task.MonthTestBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.exercisebook.TestAdapter;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.BaseResponse;
import app.adapter.CompositeAdapter;
import app.adapter.SingleViewGroup;
import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.gardenor.afast.utils.NetUtil;

import java.util.ArrayList;

/**
 * 月考评测页面
 */
public class MonthTestListFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener, ListConstants, HttpRequest.HttpCallback, ApiCodes {
	
	public static final int EVENT_MONTH_TEST = 6600;
	public static final int EVENT_RELOAD = 6601;		// 刷新数据
	
	private static final String EMPTY = "";
	private ListView listView;
	private TextView tipText;
	private CompositeAdapter adapter;
	private TestAdapter taskAdapter;
	private SingleViewGroup headerWrapper, footerWrapper;
	/**
	 * This field shadows the base class's rootView. It holds the footer's rl_root view, not the
	 * page root, which is reached as super.rootView.
	 */
	private View headerView, rootView;
	private View footerView;
	private RelativeLayout networkErrorView;	// 显示错误界面:RelativeLayout
	private ClickThrottle clickFilter = new ClickThrottle();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This tests the shadowing field, which initViews sets to the footer root, so inflating,
		// initialising and loading run only on the first call; later calls return the cached page
		// root.
		if (rootView == null) {
			super.rootView = inflater.inflate(R.layout.frag_month_test_list, null);
			
			setPageName("月考评测页面");
			initViews();
			loadData();
		}
		return super.rootView;
	}
	
	/** 加载Listener等初始化页面UI */
	private void initViews() {
		Logger2.onEvent("", "");
		registerEvent(EVENT_RELOAD);
		initTitleBar();	// 返回按钮
		// UI
		tipText = (TextView) findView(R.id.tv_tip);
		listView = (ListView) findView(R.id.lv_month_test);
		listView.setOnItemClickListener(this);
		
		footerView = View.inflate(super.rootView.getContext(), R.layout.item_exercise_book_foot, null);
		rootView = footerView.findViewById(R.id.rl_root);
		headerView = View.inflate(rootView.getContext(), R.layout.item_white_radian_head, null);
		headerWrapper = new SingleViewGroup(headerView);
		footerWrapper = new SingleViewGroup(footerView);
		adapter = new CompositeAdapter();
		
		taskAdapter = new TestAdapter(this);
		adapter.addGroup(taskAdapter);
		adapter.addGroup(headerWrapper);
		adapter.addGroup(footerWrapper);
		listView.setAdapter(adapter);
	}
	
	/** 在网络状态允许的条件下请求数据 */
	private void loadData() {
		// The handler for event 6802 in onMessage only redraws the list, so no new request is
		// made.
		registerEvent(6802);
		
		// With no network the error view is shown with showNoData false, and no request is sent.
		if (!NetUtil.checkNet(getActivity())) {	// 网络未打开
			showErrorView(false);
			return;
		}
		requestList(true);
	}
	
	/** 获取月考列表 */
	private void requestList(boolean show) {
		// The pull-style reload from EVENT_RELOAD passes false so the list refreshes without a
		// progress dialog.
		if (show)
			showLoading(true);	// 显示进度框
		HttpRequest request = new HttpRequest().setCallback(this);
		request.setUrl(ApiUrls.EXAM_LIST_URL);
		request.send((Object) this);
	}
	
	@Override
	public void onClick(View v) {
		if (clickFilter.isFastClick())
			return;
		switch (v.getId()) {
			case R.id.iv_left:		// 退出该页面
				Logger2.onEvent("", "");
				close(true);
				break;
				
			// This is the retry area of the error view. It removes the error view, then repeats
			// the network check and request.
			case R.id.mRlNetError:
				hideErrorView();
				loadData();
				break;
				
			default:
				super.onClick(v);
				break;
		}
	}

	@Override
	public void onMessage(int event, int arg1, Object arg2) {
		switch (event) {
			case EVENT_RELOAD:
				requestList(false);
				break;
				
			case 6802:	// 刷新列表
				adapter.notifyDataSetChanged();
				break;
		}
	}
	
	@Override
	public void onHttpError(int requestId, int status, String desc, Throwable e) {
		hideLoading();
		// Any HTTP failure, whatever its status, shows the error view with the no-data message
		// off.
		showErrorView(false);
	}
	
	@Override
	public boolean onHttpOK(String url, BaseResponse response) {
		hideLoading();
		// The bean is parsed from the "data" node; if parsing yields null, only the loading dialog
		// is dismissed and the screen is left as it was.
		MonthTestBean testBean = response.getBean(MonthTestBean.class, new String[]{"data"});
		if (testBean != null)
			showData(testBean);
		return true;
	}
	
	/** 根据服务器数据设置listView的数据项 */
	private void showData(MonthTestBean result) {
		if (result == null)
			return;
		// 提示信息
		tipText.setVisibility(TextUtils.isEmpty(result.examInfo)? View.GONE : View.VISIBLE);
		tipText.setText(result.examInfo);
		// 列表数据
		ArrayList<ExerciseBookBean.TaskBean> list = result.list;
		// An empty or missing task list shows the error view in its no-data form instead of an
		// empty list.
		if (list == null || list.size() == 0) {
			showErrorView(true);
			return;
		}
		hideErrorView();
		adapter.clearItems();
		// The rows appear in the order their ids are appended here: one header id first, then the
		// tasks added by taskAdapter, then one footer id.
		ArrayList<Long> itemIds = adapter.getItemIds();
		/** 列表头部处理 */
		itemIds.add(CompositeAdapter.makeItemId(headerWrapper.groupIndex, 0));
		/** 加载月度考试任务列表数据 */
		taskAdapter.addItems(itemIds, list, null);
		rootView.setBackgroundColor(0xFF07A2EE);
		/** 列表尾部处理 */
		itemIds.add(CompositeAdapter.makeItemId(footerWrapper.groupIndex, 0));
		adapter.notifyDataSetChanged();
	}

	/** 
	 * 列表项点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger2.onEvent("", "");
		Object item = parent.getItemAtPosition(position);
		if (item instanceof ExerciseBookBean.TaskBean) {
			ExerciseBookBean.TaskBean task = (ExerciseBookBean.TaskBean) item;
			// Only TaskBean rows lead anywhere, so the header and footer rows do nothing. A
			// doneStatus of 0 opens the exam page with "from" set to 1, 1 opens the report page,
			// and any other value does nothing.
			if (task.doneStatus == 0) {	// 首次进入考试
				new PageHost.IntentBuilder(this, new ReadingFragment())
						.put("", task.id)
						.put("type", task.category)
						.put("from", 1)
						.start();
				
			} else if (task.doneStatus == 1) {	// 跳转到考试报告
				new PageHost.IntentBuilder(this, new TestReportFragment())
						.put("", task.id)
						.put("type", task.category)
						.start();
			}
		}
	}
	
	/** 显示网络错误界面 */
	private void showErrorView(boolean showNoData) {
		// This tests the footer root from initViews, whose context is used for inflating, so
		// nothing is shown before initViews has run.
		if (rootView == null)
			return;
		
		// The messages are set only when the error view is first created. A later call with a
		// different showNoData reuses the cached view and its old text until hideErrorView drops
		// it.
		if (networkErrorView == null) {
			networkErrorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.network_error, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			((RelativeLayout) super.rootView).addView(networkErrorView, params);
			networkErrorView.findViewById(R.id.mRlNetError).setOnClickListener(this);
			// With showNoData true the main line reads the no-more-exams message and the second
			// line is hidden; otherwise the second line is shown with the EMPTY text.
			String netError = showNoData ? "暂无更多月考测评" : "";
			ViewHelper.ViewUtil.setText(networkErrorView, R.id.mTvNetError, netError);
			int newUi = showNoData ? View.GONE : View.VISIBLE;
			ViewHelper.ViewUtil.setVisibility(networkErrorView, R.id.mTvNetError2, newUi);
			ViewHelper.ViewUtil.setText(networkErrorView, R.id.mTvNetError2, EMPTY);
		}
		if (listView != null)
			listView.setVisibility(View.GONE);
		if (tipText != null)
			tipText.setVisibility(View.GONE);
		networkErrorView.setVisibility(View.VISIBLE);
	}

	/** 隐藏错误提示页面 */
	public void hideErrorView() {
		// This dereferences listView without a null check, so it must run after initViews.
		listView.setVisibility(View.VISIBLE);
		if (networkErrorView != null) {	// 释放相应的资源
			ViewHelper.ViewUtil.attachView(networkErrorView, null, null);
			// Clearing the reference makes the next showErrorView inflate and add a fresh error
			// view, so its text matches that call's showNoData.
			networkErrorView = null;
		}
	}
}
