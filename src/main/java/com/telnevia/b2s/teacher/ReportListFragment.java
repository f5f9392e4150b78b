/*
 * Lists the teacher's reports in a pull-to-refresh list, showing a per-user disk cache first and
 * then pages from the teacher reports endpoint. page and loadMore describe the pending request:
 * onRefresh reloads page 1 and replaces reports, onLoadMore fetches the next page and appends, and
 * the offline and error paths undo the page step. onHttpOK stores the merged list back to the
 * cache and switches between the list and an error overlay. It allows load more while currentPage
 * is below totalPages. Tapping a report clears its unread mark in memory, opens its url in
 * SecondAct, and redraws the list.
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
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.task.ReportsBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;

import java.util.ArrayList;

import z.cache.DiskCache;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.DensityUtil;
import app.frame.ViewHelper.ViewUtil;

public class ReportListFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener, ListConstants,
		HttpRequest.HttpCallback, ApiCodes, PullRefreshListView.PullRefreshListener {
	private static final String TITLE_TEXT = "老师报告列表";
	private PullRefreshListView listView;												// 列表
	private ReportAdapter adapter;														// 列表适配器
	/**
	 * Shared by the adapter, the callbacks and the cache. A null value is treated as nothing shown
	 * yet, which selects the spinner and the full-page overlay instead of a toast.
	 */
	private ArrayList<ReportsBean.Report> reports = new ArrayList<>();								// 老师报告列表
	private RelativeLayout errorView;
	public static final int REQUEST_REPORT_LIST = 8200;
	private int page = 1;																// 页码
	private int loadMore = 0;															// 是否加载更多
	private int currentPage = 0;														// 当前页码
	private int totalPages = 0;															// 总页数
	/**
	 * Replaced by the page size each response reports, or 0 when the key is absent.
	 */
	private int pageSize = 20;
	public static final String CACHE_KEY = "reportlist";								// 缓存key值
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept across view recreation, so setup and the first request run only once.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_teacher_report, null);
			setPageName("报告列表页面");
			setTitleText((Object) "查看报告");
			
			initListView();
			initData();
		}
		return rootView;
	}
	
	/**
	 * 初始化列表
	 */
	private void initListView() {
		listView = (PullRefreshListView) findView(R.id.mLv);
	}
	
	private void initData() {
		// 取出缓存数据
		DiskCache disk = new DiskCache(StoragePaths.getCacheFileDir(), CACHE_KEY + PrefKeys.UserSession.getUserId(), true);
		// The cache name includes the current user id, so each user sees only their own saved
		// reports until the network answer arrives.
		disk.open();
		reports = disk.getList(CACHE_KEY, ReportsBean.Report.class);
		listView.setPullRefreshListener(this);
		listView.setCanLoadMore(false);
		listView.setCanRefresh(true);
		adapter = new ReportAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The request is sent before the adapter is notified, so cached rows show right away.
		requestReports();					// 老师作业报告列表
		refreshAdapter();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The overlay is removed before retrying, so a further failure inflates a new one.
		case R.id.mRlNetError:
			hideErrorView();
			requestReports();
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	/**
	 * 请求数据
	 */
	public void requestReports() {
		// An offline load more steps page back, because onLoadMore already advanced it. Existing
		// rows get a toast; with nothing shown the no-network overlay appears.
		if (!NetUtil.checkNet(rootView.getContext())) {
			if (loadMore == 1) {
				page--;
				listView.stopLoadMore();
			} else
				listView.stopRefresh(null);
			if (reports != null) {
				showToast(R.string.net_connect_exception);
			} else
				showErrorView(0, null);
			return;
		}
		// The spinner is used only when nothing is on screen.
		if (reports == null)
			showLoading(true);
		// 获取老师作业报告
		HttpRequest request = new HttpRequest().setCallback(this);
		request.setUrl(ApiUrls.TEACHER_REPORTS_URL).addParam("page", page);
		request.send(this);
	}
	
	/**
	 * 刷新适配器
	 */
	private void refreshAdapter() {
		// A single row gets no divider and any other count gets 1dp converted to pixels. A null
		// list leaves the divider height unchanged.
		if (reports != null) {
			// 如果只有一条数据的时候，分割线消失
			if (reports.size() == 1) 
				listView.setDividerHeight(0);
			else 
				listView.setDividerHeight(DensityUtil.dpToPx(1.0F));
		}
		adapter.notifyDataSetChanged();
	}
	
	private class ReportAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list counts as empty, so the list can be drawn before any data exists.
			return reports == null ? 0 : reports.size();
		}

		@Override
		public Object getItem(int position) {
			return reports == null ? null : reports.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReportViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(rootView.getContext(), R.layout.item_teacher_report, null);
				holder = new ReportViewHolder();
				holder.bindViews(convertView);
				convertView.setTag(holder);
			} else
				holder = (ReportViewHolder) convertView.getTag();
			holder.bindData(position);
			return convertView;
		}
		
		class ReportViewHolder {
			private CustomTextView dateView;							// 日期
			private CustomTextView tagView;								// 标签
			private CustomTextView classView;							// 班级
			private CustomTextView subTitleView;						// 副标题
			private View readMark;
			
			private void bindViews(View v) {
				dateView = (CustomTextView) v.findViewById(R.id.mTvDate);
				tagView = (CustomTextView) v.findViewById(R.id.mTvTag);
				classView = (CustomTextView) v.findViewById(R.id.mTvClass);
				subTitleView = (CustomTextView) v.findViewById(R.id.mTvSubTitle);
				readMark = v.findViewById(R.id.mVRead);
			}
			
			private void bindData(int position) {
				// Positions past the end and null entries leave the row untouched.
				if (reports == null || position >= reports.size())
					return;
				ReportsBean.Report report = reports.get(position);
				if (report == null)
					return;
				classView.setText(report.className);
				dateView.setText(report.reportTime);
				subTitleView.setText(report.reportName);
				tagView.setText(report.reportTag);
				// isRead 0 shows the unread mark and any other value hides it. Both cases set the
				// visibility, so a recycled row never keeps the previous item's mark.
				readMark.setVisibility(report.isRead == 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onHttpOK(String response, BaseResponse result) {
		hideLoading();
		// Both indicators are stopped, whichever action started the request.
		listView.stopRefresh(null);
		listView.stopLoadMore();
		ArrayList<ReportsBean.Report> reportList = result.getList(ReportsBean.Report.class, new String[] { "data", "list" });	
		totalPages = result.getInt(0, new String[] { "data", "totalPageNum" });
		currentPage = result.getInt(0, new String[] { "data", "currentPageNum" });
		// The page counters and the page size each read 0 when the key is absent.
		pageSize = result.getInt(0, new String[] { "data", "pageSize" });
		// A refresh replaces the list; a load more appends the new page.
		if (loadMore == 0)
			reports = reportList;
		else
			reports.addAll(reportList);
		// 存缓存
		DiskCache disk = new DiskCache(StoragePaths.getCacheFileDir(), CACHE_KEY + PrefKeys.UserSession.getUserId(), true);
		// The merged list is written back, so after each success the cache matches the rows on
		// screen.
		disk.open();
		disk.put(CACHE_KEY, reports);
		disk.save();
		if (reports == null || reports.size() == 0) {
			showErrorView(2, response);
		} else {
			if (listView != null)
				listView.setVisibility(View.VISIBLE);
			hideErrorView();
		}
		// For example, page 1 of 2 enables load more, while 2 of 2, or both counters read as 0,
		// disables it.
		listView.setCanLoadMore(currentPage < totalPages);
		refreshAdapter();
		return false;
	}
	
	@Override
	public void onHttpError(int requestId, int httpCode, String errorMsg, Throwable httpError) {
		// The page step is undone on a failed load more; the overlay appears only when no rows are
		// shown.
		hideLoading();
		if (loadMore == 1) {
			page--;
			listView.stopLoadMore();
		} else
			listView.stopRefresh(null);
		if (reports == null)
			showErrorView(1, null);
	}
	
	@Override
	public void onRefresh() {
		loadMore = 0;
		page = 1;
		requestReports();
	}
	
	@Override
	public void onLoadMore() {
		// page is advanced before the request, and the failure paths decrement it again.
		loadMore = 1;
		page++;
		requestReports();
	}

	/**
	 * 显示网络失败页面
	 */
	private void showErrorView(int type, String message) {
		if (rootView == null)
			return;
		// The overlay is inflated once per showing and laid over the root, which must be a
		// RelativeLayout.
		if (errorView == null) {
			errorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.network_error, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			((RelativeLayout) rootView).addView(errorView, params);
		}
		errorView.setVisibility(View.VISIBLE);
		if (type == 0) {					// 无网络
			ViewUtil.setText(errorView, R.id.mTvNetError, "网络连接失败");
			ViewUtil.setText(errorView, R.id.mTvNetError2, "请查看网络设置");
		} else if (type == 1) {				// 请求失败
			ViewUtil.setText(errorView, R.id.mTvNetError, "加载数据失败");
			ViewUtil.setText(errorView, R.id.mTvNetError2, "点击重新加载");
		} else if (type == 2) {				// 无数据
			// The no-data default text is used only when the message is empty.
			ViewUtil.setText(errorView, R.id.mTvNetError, TextUtils.isEmpty(message) ? "暂无报告，精品课或考试完成后即会发布报告" : message);
			ViewUtil.setText(errorView, R.id.mTvNetError2, "");
		}
		listView.setVisibility(View.GONE);
	}

	/**
	 * 隐藏网络失败页面
	 */
	public void hideErrorView() {
		if (errorView == null)
			return;
		// Clearing the field makes the next showErrorView inflate and add a new overlay.
		ViewUtil.attachView(errorView, null, null);
		errorView = null;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Logger2.onEvent(TITLE_TEXT, "点击报告");
		ReportsBean.Report report = (ReportsBean.Report) adapterView.getItemAtPosition(position);
		if (report == null)
			return;
		
		// The read flag changes only in the in-memory list. The cache is rewritten only by
		// onHttpOK, so a list restored from cache before the next successful fetch shows the mark
		// again.
		if (report.isRead == 0) 
			report.isRead = 1;								// 添加已读标记
		
		// Opens SecondAct with request code 5100, passing the report name as the title along with
		// its url and id.
		new PageHost.IntentBuilder(getContext(), SecondAct.class, 5100).put("flags", 66).put("title", report.reportName)
		.put("url", report.reportUrl).put("uId", report.id).start();
		// Redrawing right away removes the row's unread mark before the user returns to the list.
		refreshAdapter();
	}
}
