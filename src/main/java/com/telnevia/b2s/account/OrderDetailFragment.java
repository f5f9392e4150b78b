/*
 * Shows one order's details. onCreateView inflates the layout only while rootView is still null,
 * binds the views, reads the order id from the arguments and sends one detail request. A
 * successful reply is parsed into an OrderDetailBean and copied into the text views and the cover
 * image. A failed or empty reply puts an error view over the scroll view. Tapping that view calls
 * reset(), and hideErrorView sends the same request again with the stored orderId.
 */
package com.telnevia.b2s.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.account.OrderDetailBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 订单详情
 */
public class OrderDetailFragment extends BaseTitleFragment implements View.OnClickListener, ListConstants, HttpRequest.HttpCallback, ApiCodes {
	
	public static String statPage = "ente_classroom_O";
	
	// http request code
	public static final int REQUEST_ORDER_DETAIL_ALT = 15200;
	public static final int REQUEST_ORDER_DETAIL = 15201;
	
	private RecycleImageView ivCourseBg;
	private ScrollView scrollView;

	public CustomTextView tvCourseTitle, tvPrice, tvOrderId, tvOrderGet, tvOrderPay, tvOrderPayTime, tvOrderValidity, tvOrderPayPrice;
	
	public DisplayImageOptions imageOptions= null;
	
	private OrderDetailBean orderDetail;
	private String orderId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Because rootView is kept, returning to this fragment reuses the inflated view and does
		// not request the order again.
		if( rootView == null ) {
			rootView = inflater.inflate(R.layout.frag_acc_order_detail, null );
			setTitle("订单详情");
			setPageName("订单详情");
			bindViews();
			loadArguments();
		}
		return rootView;
	}

	private void bindViews(){
		ivCourseBg = (RecycleImageView) findView(R.id.mIvCourBg);
		scrollView = (ScrollView)findView(R.id.mScrollView);
		
		tvCourseTitle = (CustomTextView)findView(R.id.mTvCourTitle);
		tvPrice = (CustomTextView)findView(R.id.mTvPrice);
		tvOrderId = (CustomTextView)findView(R.id.mTvOrderId);
		tvOrderGet = (CustomTextView)findView(R.id.mTvOrderGet);
		tvOrderPay = (CustomTextView)findView(R.id.mTvOrderPay);
		tvOrderPayTime = (CustomTextView)findView(R.id.mTvOrderPayTime);
		tvOrderValidity = (CustomTextView)findView(R.id.mTvOrderValidity);
		tvOrderPayPrice = (CustomTextView)findView(R.id.mTvOrderPayPrice);
	}
	
	private void loadArguments() {
		Bundle myData = getArguments();
		if (myData != null) {
			// The argument key is "id". With no arguments, orderId stays null and is passed to the
			// request as is.
			orderId = myData.getString("id");
		}
		
		// The 10dp radius is converted to pixels once and passed as the first two rounding
		// arguments. The options are built before the request so that fillViews can use them.
		int radius = DensityUtil.dpToPx(10);
		imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_picbook_default, radius, radius, 
				0, 0);
		
		requestOrderDetail(true);
	}
	
	/**
	 * 请求订单详情
	 */
	private void requestOrderDetail(boolean showToast) {
		// showToast only decides whether the loading indicator is shown, and every caller here
		// passes true.
		if (showToast)
			showLoading(true);
		new HttpRequest()
		.setCallback(this)
		.setRequestCode(REQUEST_ORDER_DETAIL)
		.setUrl(ApiUrls.USER_VIP_ORDER_DETAIL_URL)
		.addParam("orderId", orderId)
		.send(this);
	}
	
	@Override
	public void onHttpError(int requestCode, int resultCode, String message, Throwable exception) {
		// The loading indicator is hidden on every error, before the request code is checked.
		hideLoading();
		switch (requestCode) {
		case REQUEST_ORDER_DETAIL:
			// An empty server message falls back to a fixed load-error text. The last argument is
			// empty, so no extra hint line is shown.
			showOutsideErrorView(scrollView, R.drawable.bg_net_error, 
					TextUtils.isEmpty(message) ? "数据加载异常" : message, "");
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onHttpOK(String result, BaseResponse jo) {
		hideLoading();
		switch (jo.code) {
		case REQUEST_ORDER_DETAIL:
			// The bean is read from the "data" field. A null result is treated like a load error
			// rather than filling the views with blanks.
			orderDetail = jo.getBean(OrderDetailBean.class, "data");
			if (orderDetail == null) {
				showOutsideErrorView(scrollView, R.drawable.bg_net_error, 
						"数据加载异常 ", "");
				break;
			}
			fillViews();
			break;
		default:
			break;
		}
		return false;
	}
	
	private void fillViews() {
		// The cover URL is passed through buildResizedUrl with -1 and 120 before loading, so the
		// view requests that form of the URL rather than the raw cover.
		String cover = ImageLoaderUtil.buildResizedUrl(orderDetail.cover, -1, 120);
		ivCourseBg.init(cover, imageOptions);
		
		tvCourseTitle.setText(orderDetail.name);
		tvPrice.setText(orderDetail.price);
		tvOrderId.setText(orderDetail.orderId);
		tvOrderGet.setText(orderDetail.remark);
		tvOrderPay.setText(orderDetail.payMethod);
		tvOrderPayTime.setText(orderDetail.payTime);
		tvOrderValidity.setText(orderDetail.valid);
		tvOrderPayPrice.setText(orderDetail.realPay);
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
	
	@Override
	public void hideErrorView() {
		super.hideErrorView();
		// Clearing the error view always triggers a fresh detail request with the loading
		// indicator shown.
		requestOrderDetail(true);
	}
}
