/*
 * Lists the teacher's practice tasks in a pull-to-refresh list. The list is filled first from a
 * per-user disk cache and then from the paged teacher homework endpoint. page and loadMore
 * describe the pending request: onRefresh reloads page 1 and replaces tasks, onLoadMore asks for
 * the next page and appends, and both failure paths undo that page step. onHttpOK writes the
 * merged list back to the cache, switches between the list and an inflated error overlay, and
 * allows load more only while pages remain. A REQUEST_REFRESH_TASKS message re-runs the refresh,
 * and tapping a row opens the assigning or the checking page depending on its status.
 */
package com.telnevia.b2s.teacher;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.MakeTaskListBean;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.PullRefreshListView;
import com.telnevia.b2s.view.RoundProgressBar;
import com.gardenor.afast.utils.NetUtil;

import java.util.ArrayList;

import z.cache.DiskCache;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;

/**
 * 老师作业列表
 */
public class MakeTaskListFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener, ListConstants,
		HttpRequest.HttpCallback, ApiCodes, PullRefreshListView.PullRefreshListener {
	private static final String TITLE_TEXT = "老师作业列表";
	private PullRefreshListView listView;												// 列表
	private TaskAdapter adapter;														// 列表适配器
	/**
	 * Shared by the adapter, the HTTP callbacks and the cache. A null value is treated as nothing
	 * shown yet, which selects the spinner and the full-page error overlay instead of a toast.
	 */
	private ArrayList<MakeTaskListBean.MakeTaskBean> tasks = new ArrayList<>();							// 老师作业列表
	private RelativeLayout errorView;
	public static final int REQUEST_MAKE_TASK = 7800;
	public static final int REQUEST_REFRESH_TASKS = 7801;							// 刷新作业列表
	private int page = 1;																// 页码
	/**
	 * 0 means the pending request refreshes and replaces tasks; 1 means it fetches the next page
	 * and appends. onRefresh and onLoadMore set it before each request.
	 */
	private int loadMore = 0;															// 是否加载更多
	/**
	 * Both counters are overwritten by each successful response, and comparing them decides
	 * whether load more is offered.
	 */
	private int currentPage = 0;														// 当前页码
	private int totalPages = 0;															// 总页数
	public static final String CACHE_KEY = "maketasklist";								// 缓存key值
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept across view recreation, so the list, adapter, cache read and first
		// request happen only once. Later calls return the same view with its current data.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_maketask_list, null);
			setPageName("老师布置作业的列表");
			setTitleText((Object) "练习");
			
			initListView();
			initData();
		}
		return rootView;
	}
	
	/**
	 * 初始化列表
	 */
	private void initListView() {
		listView = (PullRefreshListView) findView(R.id.mLvTask);
	}
	
	private void initData() {
		Logger2.onEvent(TITLE_TEXT, "进入");
		registerEvent(REQUEST_REFRESH_TASKS);					// 收到此消息时重新请求作业列表
		// 取出缓存数据
		DiskCache disk = new DiskCache(StoragePaths.getCacheFileDir(), CACHE_KEY + PrefKeys.UserSession.getUserId(), true);
		// The cache name joins CACHE_KEY with the current user id, so each signed-in user reads
		// only their own saved list. That list is shown until the network answer arrives.
		disk.open();
		tasks = disk.getList(CACHE_KEY, MakeTaskListBean.MakeTaskBean.class);
		listView.setPullRefreshListener(this);
		// Load more stays off until a response reports that more pages exist.
		listView.setCanLoadMore(false);
		listView.setCanRefresh(true);
		adapter = new TaskAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The request goes out before the adapter is notified, so the cached rows appear right
		// away. onHttpOK or onHttpError later replaces them or leaves them in place.
		requestTasks();					// 老师作业
		refreshAdapter();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The overlay is removed before retrying, so a new one is inflated if this attempt fails
		// as well.
		case R.id.mRlNetError:
			hideErrorView();
			requestTasks();
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	/**
	 * 请求数据
	 */
	public void requestTasks() {
		// onLoadMore has already advanced page, so an offline load more steps it back and the next
		// attempt asks for the same page. With rows on screen only a toast appears; otherwise the
		// no-network overlay is shown.
		if (!NetUtil.checkNet(rootView.getContext())) {
			if (loadMore == 1) {
				page--;
				listView.stopLoadMore();
			} else
				listView.stopRefresh(null);
			if (tasks != null) {
				showToast(R.string.net_connect_exception);
			} else
				showErrorView(0, "");
			return;
		}
		// The blocking spinner appears only when nothing is on screen; a refresh over cached rows
		// relies on the list's own indicator.
		if (tasks == null)
			showLoading(true);
		// 获取老师作业
		HttpRequest request = new HttpRequest().setCallback(this);
		// Only the page number is sent with the request.
		request.setUrl(ApiUrls.TEACHER_HOMEWORK_URL).addParam("page", page);
		request.send(this);
	}
	
	/**
	 * 刷新适配器
	 */
	private void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}
	
	private class TaskAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list counts as empty, so the list can be drawn before any data exists.
			return tasks == null ? 0 : tasks.size();
		}

		@Override
		public Object getItem(int position) {
			return tasks == null ? null : tasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TaskViewHolder holder;
			// A fresh row is inflated and its holder tagged; a recycled row reuses the holder from
			// its tag.
			if (convertView == null) {
				convertView = View.inflate(rootView.getContext(), R.layout.item_maketask, null);
				holder = new TaskViewHolder();
				holder.bindViews(convertView);
				convertView.setTag(holder);
			} else
				holder = (TaskViewHolder) convertView.getTag();
			holder.bindData(position);
			return convertView;
		}
		
		class TaskViewHolder {
			private CustomTextView dateView;							// 日期
			private CustomTextView tagView;								// 标签
			private CustomTextView titleView;							// 题目
			private CustomTextView classView;							// 班级
			private CustomTextView progressView;						// 百分比
			private RoundProgressBar progressBar;					// 进度条
			private RelativeLayout progressLayout;	
			
			private void bindViews(View v) {
				dateView = (CustomTextView) v.findViewById(R.id.mTvDate);
				tagView = (CustomTextView) v.findViewById(R.id.mTvTag);
				titleView = (CustomTextView) v.findViewById(R.id.mTvTitle);
				classView = (CustomTextView) v.findViewById(R.id.mTvClass);
				progressView = (CustomTextView) v.findViewById(R.id.mTvProgress);
				progressBar = (RoundProgressBar) v.findViewById(R.id.mPb);
				progressLayout  = (RelativeLayout) v.findViewById(R.id.mRlPro);
			}
			
			private void bindData(int position) {
				if (tasks == null || position > tasks.size())
					return;
				MakeTaskListBean.MakeTaskBean task = tasks.get(position);
				if (task == null)
					return;
				dateView.setText(task.title);
				titleView.setText(task.homeworkName);
				classView.setText(joinClassNames(task.classList));
				// Status 1 shows the assign tag and hides the progress block. Status 2 shows the
				// unchecked tag with progress, and status 3 shows progress without a tag. Any
				// other status changes neither view, so a recycled row keeps what its previous
				// item set.
				if (task.status == 1) {									// 布置练习
					tagView.setText("布置练习");  
					tagView.setVisibility(View.VISIBLE);
					progressLayout.setVisibility(View.GONE);
				} else if (task.status == 2 || task.status == 3) {
					if (task.status == 2) {
						tagView.setText("未检查");
						tagView.setVisibility(View.VISIBLE);
					} else {
						tagView.setVisibility(View.GONE);
					}
					progressLayout.setVisibility(View.VISIBLE);
					progressBar.setProgress(task.finishRate);
					progressView.setText(task.finishRate + "%");
					// For example, a finishRate of 60 takes the first ring colour and 59 takes the
					// second. The ring and its label both read finishRate as a percentage.
					if (task.finishRate >= 60) {								// 达到60%设置成功档的颜色
						progressBar.setCricleProgressColor(0xff00cc00);
					} else 
						progressBar.setCricleProgressColor(0xffff7895);			// 不及格			
				}
			}

			/**
			 * 拼接班级名
			 * @param classList
			 */
            private String joinClassNames(String[] classList) {   
            	// Besides building the text, this sets the class line's visibility: it is hidden
            	// for a null or empty array (returning null) and shown otherwise. At most two
            	// names appear, for example {"A","B","C","D"} gives "A / B...".
            	if (classList == null || classList.length == 0) {
            		classView.setVisibility(View.GONE);
            		return null;
            	}
            	classView.setVisibility(View.VISIBLE);
            	StringBuilder sb = new StringBuilder();
            	if (classList.length == 1) {
            		sb.append(classList[0]);
            	} else if (classList.length == 2) {
            		sb.append(classList[0] + " / " + classList[1]);
            	} else if (classList.length > 2) {
            		sb.append(classList[0] + " / " + classList[1] + "..."); 
            	}
				return sb.toString();
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onHttpOK(String response, BaseResponse result) {
		// Both indicators are stopped, whichever action started the request.
		hideLoading();
		listView.stopRefresh(null);
		listView.stopLoadMore();
		// The rows come from data.list and the page counters from data.totalPageNum and
		// data.currentPageNum, each read as 0 when absent.
		ArrayList<MakeTaskListBean.MakeTaskBean> taskList = result.getList(MakeTaskListBean.MakeTaskBean.class, new String[] { "data", "list" });	
		totalPages = result.getInt(0, new String[] { "data", "totalPageNum" });
		currentPage = result.getInt(0, new String[] { "data", "currentPageNum" });
		// A refresh replaces the whole list and a load more appends the new page to what is shown.
		if (loadMore == 0)
			tasks = taskList;
		else
			tasks.addAll(taskList);
		// 存缓存
		DiskCache disk = new DiskCache(StoragePaths.getCacheFileDir(), CACHE_KEY + PrefKeys.UserSession.getUserId(), true);
		// The whole merged list is written back, so after each success the cache holds exactly the
		// rows on screen.
		disk.open();
		disk.put(CACHE_KEY, tasks);
		disk.save();
		// An empty result replaces the list with the no-data overlay.
		if (tasks == null || tasks.size() == 0) {
			showErrorView(2, response);
		} else {
			if (listView != null)
				listView.setVisibility(View.VISIBLE);
			hideErrorView();
		}
		// For example, currentPage 2 with totalPages 3 turns load more on. Page 3 of 3, or both
		// counters missing and read as 0, turns it off.
		listView.setCanLoadMore(currentPage < totalPages);
		refreshAdapter();
		return false;
	}
	
	/**
	 * 隐藏网络失败页面
	 */
	public void hideErrorView() {
		// Clearing the field makes the next showErrorView inflate and add a new overlay.
		if (errorView == null)
			return;
		ViewUtil.attachView(errorView, null, null);
		errorView = null;
	}
	
	/**
	 * 显示网络失败页面
	 */
	private void showErrorView(int type, String message) {
		if(rootView == null)
			return;
		// The overlay is inflated once per showing and placed over the whole root, which requires
		// the fragment's root layout to be a RelativeLayout.
		if (errorView == null) {
			errorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.network_error, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			((RelativeLayout)rootView).addView(errorView, params);
		}
		errorView.setVisibility(View.VISIBLE);
		// Type 0 is no network, 1 is a failed request and 2 is no data; any other type keeps the
		// texts already set.
		if (type == 0) {					// 无网络
			ViewUtil.setText(errorView, R.id.mTvNetError, "网络连接失败");
			ViewUtil.setText(errorView, R.id.mTvNetError2, "请查看网络设置");
		} else if (type == 1) {				// 请求失败
			ViewUtil.setText(errorView, R.id.mTvNetError, "加载数据失败");
			ViewUtil.setText(errorView, R.id.mTvNetError2, "点击重新加载");
		} else if (type == 2) {				// 无数据
			ViewUtil.setText(errorView, R.id.mTvNetError, TextUtils.isEmpty(message) ? "暂无练习，请等待学生排定第一节课后确定练习" : message);
			ViewUtil.setText(errorView, R.id.mTvNetError2, "");
		}
		// The list stays hidden until onHttpOK receives rows and makes it visible again.
		listView.setVisibility(View.GONE);
	}
	
	@Override
	public void onHttpError(int requestId, int httpCode, String errorMsg, Throwable httpError) {
		hideLoading();
		// The same page rollback as the offline path. With rows on screen, a failure only stops
		// the indicator and the current rows stay.
		if (loadMore == 1) {
			page--;
			listView.stopLoadMore();
		} else
			listView.stopRefresh(null);
		if (tasks == null)
			showErrorView(1, "");
	}

	@Override
	public void onRefresh() {
		// Resetting to page 1 with loadMore 0 makes onHttpOK replace the list instead of
		// appending.
		loadMore = 0;
		page = 1;
		requestTasks();
	}
	
	@Override
	public void onLoadMore() {
		loadMore = 1;
		// page is advanced before the request; the offline and error paths decrement it if the
		// request does not succeed.
		page++;
		requestTasks();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		MakeTaskListBean.MakeTaskBean task = (MakeTaskListBean.MakeTaskBean) adapterView.getItemAtPosition(position);
		if (task == null)
			return;
		// Status 1 opens MakeTaskFragment with id, type and courseTime under "data". Every other
		// status opens TeacherWorkFragment with only id and type.
		if (task.status == 1) {				// 未布置进入布置页面
			Logger2.onEvent(TITLE_TEXT, "进入布置练习");
			new PageHost.IntentBuilder(this, new MakeTaskFragment()).put("id", task.taskId).
			put("type", task.taskType).put("data", task.courseTime).start();
		} else {							// 进入作业列表的检查页面
			Logger2.onEvent(TITLE_TEXT, "进入检查练习");
			new PageHost.IntentBuilder(this, new TeacherWorkFragment()).put("id", task.taskId).
			put("type", task.taskType).start();
		}
	}
	
	@Override
	public void onMessage(int requestCode, int resultCode, Object data) {
		// This code arrives because initData registered REQUEST_REFRESH_TASKS; every other code
		// goes to the base class.
		switch (requestCode) {
		case REQUEST_REFRESH_TASKS:			// 刷新作业列表
			// Resets to page 1 and replaces the list, as a pull-to-refresh does.
			onRefresh();
			break;
		default:
			super.onMessage(requestCode, resultCode, data);
			break;
		}
	}

}
