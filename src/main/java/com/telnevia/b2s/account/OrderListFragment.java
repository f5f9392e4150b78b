/*
 * Loads the goods the user has bought and shows them in a ListView. A CompositeAdapter holds one
 * BannerAdapter group. Each AdBean in the reply is added to that group, and the returned id is
 * appended to the composite's id list, which sets the row order. An error and an empty list both
 * show an error view over the list, and clearing that view sends the request again.
 */
package com.telnevia.b2s.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.teacher.AdBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.course2.BannerAdapter;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;

import app.adapter.CompositeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单列表
 */
public class OrderListFragment extends BaseTitleFragment implements View.OnClickListener, ListConstants, HttpRequest.HttpCallback, ApiCodes {
	
	public static String statPage = "order_list";
	
	// http request code
	public static final int REQUEST_ORDER_LIST_ALT = 14800;
	public static final int REQUEST_ORDER_LIST = 14801;
	
	private ListView listView;
	private CompositeAdapter adapter;
	/**
	 * Creates the item ids for the composite adapter and draws the AdBean rows; it is the
	 * adapter's only group.
	 */
	private BannerAdapter itemIdHelper;
	
	private List<AdBean> orders = null;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if( rootView == null ) {
			rootView = inflater.inflate(R.layout.frag_acc_order, null );
			setTitle("已购买商品");
			setPageName("已购买商品");
			bindViews();
			loadData();
		}
		
		return rootView;
	}

	private void bindViews(){
		listView = (ListView) findView(R.id.mLvFind);
		adapter = new CompositeAdapter();
		itemIdHelper = new BannerAdapter(this);
		adapter.addGroup(itemIdHelper);
		listView.setAdapter(adapter);
	}
	
	private void loadData() {
		requestOrderList(true);
		
	}
	
	@Override
	public void hideErrorView() {
		super.hideErrorView();
		requestOrderList(true);
	}
	
	/**
	 * 请求订单列表
	 */
	private void requestOrderList(boolean showToast) {
		if (showToast)
			showLoading(true);
		new HttpRequest()
		.setCallback(this)
		.setRequestCode(REQUEST_ORDER_LIST)
		.setUrl(ApiUrls.HAWO_USER_BUY_GOODS_LIST_URL)
		.send(this);
	}
	
	@Override
	public void onHttpError(int requestCode, int resultCode, String message, Throwable exception) {
		hideLoading();
		switch (requestCode) {
		case REQUEST_ORDER_LIST:
			// The retry hint is left out only when resultCode is 10002. Every other failure shows
			// a tap-to-retry hint under the message.
			showOutsideErrorView(listView, R.drawable.bg_bear_buy, 
					TextUtils.isEmpty(message) ? "数据加载异常" : message, 
							(resultCode == 10002 ? "" : "点击重试"));
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onHttpOK(String result, BaseResponse jo) {
		hideLoading();
		switch (jo.code) {
		case REQUEST_ORDER_LIST:
			orders = jo.getList(AdBean.class, "data");
			
			// Rows are cleared before the empty check, so a reload that returns nothing leaves no
			// old orders behind the empty-state view.
			adapter.clearItems();
			if (orders == null || orders.size() == 0){
				// A null list and a zero-length list get the same empty-state message, with no
				// retry hint.
				showOutsideErrorView(listView, R.drawable.bg_bear_buy, 
						"您还未购买任何商品哦 ", "");
				break;
			}
			
			listView.setVisibility(View.VISIBLE);
			fillList();
			break;
		default:
			break;
		}
		
		return false;
	}
	
	private void fillList() {
		// getItemIds returns the list the adapter uses, so adding to it appends rows in server
		// order. For example, three orders add three ids, and one notifyDataSetChanged then
		// redraws all three rows.
		ArrayList<Long> ids = adapter.getItemIds();
		int length = orders == null ? 0 : orders.size();
		for (int i = 0; i < length; i++){
			AdBean bean = orders.get(i);
			ids.add(itemIdHelper.addItem(bean));
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onMessage(int what, int arg1, Object obj) {
	}
	
	@Override
	public void onClick(View v) {
		if (rootView == null)
			return;
		switch (v.getId()) {
		case R.id.view_error:
			reset();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

}
