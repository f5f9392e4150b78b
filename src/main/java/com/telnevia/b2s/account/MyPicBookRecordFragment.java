/*
 * Loads a paged list of picture-book records over HTTP and shows them in a pull-to-refresh list.
 * The first load starts when the view is built; pull-to-refresh resets pageNo to the first page
 * and load-more advances it, and both go through loadRecords. The HTTP callbacks stop the list's
 * indicators, then either add the page to records and hand the list to the adapter, or step pageNo
 * back and show an error view or a toast. hideErrorView reloads the current page after hiding the
 * error view.
 */
package com.telnevia.b2s.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.account.MyPicBookRecordBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.gift.adapter.PicBookRecordAdapter;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;

import java.util.ArrayList;

/**
 * @Des 我的绘本作品列表
 */
public class MyPicBookRecordFragment extends BaseTitleFragment implements View.OnClickListener, ListConstants , HttpRequest.HttpCallback, ApiCodes,
PullRefreshListView.PullRefreshListener{

	/**
	 * Request codes are offsets from this base, so REQUEST_RECORDS is 14701.
	 */
	public static final int REQUEST_BASE = 14700;

	private static final int REQUEST_RECORDS = REQUEST_BASE + 1;
	private static final int REQUEST_DETAIL = REQUEST_BASE + 2;

	public static final String BOUTIQUE_CLASS_KEY = "boutiqueClass";

	private PullRefreshListView lv;
	private PicBookRecordAdapter adapter;
	private MyPicBookRecordBean recordBean;
	private ArrayList<MyPicBookRecordBean.UserRecord> records = new ArrayList<MyPicBookRecordBean.UserRecord>();

	private boolean hasMorePages;
	private static int FIRST_PAGE = 1;
	private int pageNo = FIRST_PAGE;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is kept between view recreations, so inflating, setup and the first load happen
		// only once per fragment instance.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.frag_acc_my_picbookrecord, null);
			setTitle("我的绘本作品");
			setTitleText("我的绘本作品");
			initViews();
			initData();
		}
		return rootView;
		
	}
	
	private void initViews(){
		lv = (PullRefreshListView) findView(R.id.mLv);
		lv.setPullRefreshListener(this);
		lv.setCanRefresh(true);
		adapter = new PicBookRecordAdapter(this);
		lv.setAdapter(adapter);
	}
	private void initData() {
		getArguments();
		
		loadRecords();
	}

	private void loadRecords() {
		// With no network no request is sent, and the refresh and load-more indicators are stopped
		// so the list does not stay in a loading state.
		if(!NetUtil.checkNet(getContext())){
			lv.stopRefresh(null);
			lv.stopLoadMore();
			// Undo the increment made by onLoadMore so the next attempt asks for the same page.
			if (pageNo > FIRST_PAGE) {
				pageNo--;
			}
			// The full error view appears only when no rows are shown yet; otherwise the rows
			// already loaded stay and a toast is shown instead.
			if (adapter.getCount() == 0) {
				showOutsideErrorView(lv, R.drawable.bg_net_error, "数据加载异常", "点击重试");
			} else {
				showToast(R.string.net_connect_exception);
			}
		} else {
			if (adapter.getCount() == 0) {// 第一次加载
				showLoading(true);
			}
			new HttpRequest().setCallback(this).setRequestCode(REQUEST_RECORDS).setUrl(ApiUrls.PICTURE_BOOK_MY_RECORDS_URL).addParam("page", pageNo).send((Object) this);
		}
		
	}
	
	
	@Override
	public void onHttpError(int requestCode, int errorType, String errorMsg, Throwable error) {
		hideLoading();
		lv.stopRefresh(null);
		lv.stopLoadMore();
		if (requestCode == REQUEST_RECORDS) {
			// If loading page 3 fails, pageNo drops back to 2, so the next load-more asks for page
			// 3 again.
			if (pageNo > FIRST_PAGE) {
				pageNo--;
			}
			if (adapter.getCount() == 0) {
				showOutsideErrorView(lv, R.drawable.bg_bear_picbook, TextUtils.isEmpty(errorMsg) ? "数据加载异常" : errorMsg, "");
			} else {
				showToast(R.string.net_connect_exception);
			}
		}
	}
	
	@Override
	public boolean onHttpOK(String url, BaseResponse b) {
		hideLoading();
		lv.stopRefresh(null);
		lv.stopLoadMore();
		int code = b.code;
		// Branches on the response's code field; only a value equal to REQUEST_RECORDS is handled,
		// and any other code is ignored.
		switch (code) {
			case REQUEST_RECORDS: {
				recordBean = b.getBean(MyPicBookRecordBean.class, new String[]{"data"});
					// A missing bean, a missing list or an empty list all show the empty-state
					// view instead of updating the list.
					if (recordBean == null || recordBean.userRecords == null || recordBean.userRecords.size() == 0) {
						showOutsideErrorView(lv, R.drawable.bg_bear_picbook, "还没有作品哦，快去绘本馆学习吧", "");
						
					}
					else {
						refreshList();
					}
			}
			break;
			default:
				break;
		}
		return false;
	}
	
	private void refreshList() {
		// The first page replaces the list, as on pull-to-refresh; any later page is appended to
		// it.
		if (pageNo == FIRST_PAGE) {
			records.clear();
		}
		records.addAll(recordBean.userRecords);
		// With totalPage 3 and pageNo 2, load-more stays enabled; at pageNo 3 it is turned off.
		hasMorePages = recordBean.totalPage > pageNo;
		lv.setCanLoadMore(hasMorePages);
		lv.setVisibility(View.VISIBLE);
		adapter.setRecords(records);
	}

	@Override
	public void hideErrorView() {
		super.hideErrorView();
		loadRecords();
	}
	
	@Override
	public void onClick(View v) {
		v.getId();
		
		super.onClick(v);
	}

	@Override
	public void onRefresh() {
		// Going back to page 1 makes refreshList clear the old records when the response arrives.
		pageNo = 1;
		loadRecords();
		
	}

	@Override
	public void onLoadMore() {
		// The check stops requests past the last page that the server reported.
		if (hasMorePages) {
			pageNo++;
			loadRecords();
		}
	}

	
}
