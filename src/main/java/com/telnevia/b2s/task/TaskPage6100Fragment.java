/*
 * Lists the pupil's reports a page at a time. The first page loads with the loading view.
 * Pull-to-refresh asks for page 1 again, which replaces the list, and loading more asks for the
 * page after the last one that arrived, which is appended. Each response sets pageNum and
 * totalPageNum, and those decide whether more can be loaded. A tap on a report marks it read in
 * the list and opens its url in a web page.
 */
package com.telnevia.b2s.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.CourReportBeans;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.exercisebook.ReportAdapter;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;

import java.util.ArrayList;

import app.frame.PageHost;

/**
 * 学习报告 (page 6100, the practice book's tab of type 2): the pupil's learning reports
 * (STU_REPORT_LIST_URL, CourReportBeans), a page at a time, newest first; a report opens as a web
 * page and counts as read.
 */
public class TaskPage6100Fragment extends BaseTitleFragment implements HttpRequest.HttpCallback,
		AdapterView.OnItemClickListener, PullRefreshListView.PullRefreshListener {

	/**
	 * Sent as pageSize with every page request.
	 */
	private static final int PAGE_SIZE = 20;

	private PullRefreshListView listView;
	private View emptyView;
	private ReportAdapter adapter;
	private ArrayList<CourReportBeans.ReportBean> reports = new ArrayList<CourReportBeans.ReportBean>();
	private int pageNum;
	private int totalPageNum;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_learn_report, null);
			setPageName("学习报告页");
			setTitleText(getString(R.string.tests_learn_report));
			listView = (PullRefreshListView) findView(R.id.lv_learn_report);
			emptyView = findView(R.id.tv_report_empty);
			adapter = new ReportAdapter(this, reports);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setPullRefreshListener(this);
			// Loading more stays off until a response shows there are more pages.
			listView.setCanLoadMore(false);
			requestPage(1, true);
		}
		return rootView;
	}

	private void requestPage(int page, boolean loading) {
		if (!NetUtil.checkNet(getActivity())) {
			// Ends the pull or load state, so the list does not stay stuck refreshing when no
			// request is sent.
			listView.resetState();
			showToast(R.string.net_connect_exception);
			return;
		}
		if (loading) {
			showLoading(true);
		}
		new HttpRequest().setCallback(this).setUrl(ApiUrls.STU_REPORT_LIST_URL)
				.addParam("page", page).addParam("pageSize", PAGE_SIZE).send(this);
	}

	@Override
	public boolean onHttpOK(String msg, BaseResponse response) {
		hideLoading();
		listView.resetState();
		CourReportBeans bean = response.getBean(CourReportBeans.class, "data");
		// With no data, the list and the page counters stay as they were.
		if (bean == null) {
			return true;
		}
		// Page 1 (or a page number below it) replaces the list, and later pages add to it.
		if (bean.currentPageNum <= 1) {
			reports.clear();
		}
		if (bean.list != null) {
			reports.addAll(bean.list);
		}
		pageNum = bean.currentPageNum;
		totalPageNum = bean.totalPageNum;
		// Example: with totalPageNum 3, loading more stays on after pages 1 and 2 and goes off
		// after page 3.
		listView.setCanLoadMore(pageNum < totalPageNum);
		emptyView.setVisibility(reports.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public void onHttpError(int requestCode, int errCode, String msg, Throwable e) {
		hideLoading();
		listView.resetState();
		showToast(msg);
	}

	@Override
	public void onRefresh() {
		requestPage(1, false);
	}

	@Override
	public void onLoadMore() {
		// Asks for the page after the last one that arrived, not after the last one requested.
		requestPage(pageNum + 1, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// Rows that are not reports are ignored.
		if (!(item instanceof CourReportBeans.ReportBean)) {
			return;
		}
		CourReportBeans.ReportBean report = (CourReportBeans.ReportBean) item;
		// Marks the report read in the list so its row redraws as read at once.
		report.isRead = 1;
		adapter.notifyDataSetChanged();
		new PageHost.IntentBuilder(this, new WebFragment())
				.put("title", report.title)
				.put("url", report.url)
				.start();
	}
}
