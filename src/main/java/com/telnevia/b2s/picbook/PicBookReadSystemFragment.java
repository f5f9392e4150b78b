/*
 * Loads and shows a reading-system description: a title, a subtitle and a list handed to
 * ReadSystemAdapter. On first view creation it caches its views, reads a book id from the "data"
 * argument and sends one HTTP request; the success or error callback then fills the page or shows
 * an error view, and hiding that error view sends the request again. The enter button closes the
 * page and, when a book id was given, opens SecondAct with it.
 */
package com.telnevia.b2s.picbook;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.frame.Logger2;
import app.frame.PageHost;
import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.picbooks.PicBookReadSystemBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.picbook.adapter.ReadSystemAdapter;
import com.telnevia.b2s.view.CustomTextView;

public class PicBookReadSystemFragment extends BaseTitleFragment implements ListConstants,
		HttpRequest.HttpCallback, ApiCodes
{

	public static final String pageId = "picture_book_library_3.1";
	public static final int REQUEST_CODE_BASE=14000;
	private static final int REQUEST_READ_SYSTEM=14001;//获取阅读体系
	private CustomTextView tipText1,tipText2;
	private ListView listView;
	private ReadSystemAdapter adapter;
	private PicBookReadSystemBean bean;
	private String bookId;
	private RelativeLayout titleLayout;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState)
	{
		// rootView survives view re-creation, so the views are looked up and the request is sent
		// only the first time.
		if (rootView == null)
		{
			rootView = inflater.inflate(R.layout.frag_pic_book_read_system, null);
			initViews();// 创建控件对象
			initData();
		}

		return rootView;
	}

	private void initViews()
	{
		titleLayout=(RelativeLayout) findView(R.id.mRltitle);
		tipText1=(CustomTextView) findView(R.id.mTvTips1);
		tipText2=(CustomTextView) findView(R.id.mTvTips2);
		listView=(ListView) findView(R.id.mLv);
	}

	private void initData(){
		Logger2.onEvent(pageId, "阅读体系说明页");// 页面开始
		Bundle bundle=getArguments();
		// Without arguments the adapter is never created and nothing is loaded; only the page
		// event is logged.
		if(bundle==null){
			return;
		}
		bookId=bundle.getString("data");
		adapter=new ReadSystemAdapter();
		listView.setAdapter(adapter);
		loadData();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.mBtnEnter:
				Logger2.onEvent(pageId,"立即阅读按钮(阅读体系说明页)");
				// Both branches close the page; only a non-empty bookId also starts SecondAct with
				// request code 13100 and the id.
				if(TextUtils.isEmpty(bookId)){
					close(true);
				}else{
					//直接阅读
					close(true);
					new PageHost.IntentBuilder(rootView.getContext(),
							SecondAct.class,13100).put("id", bookId).start();
				}
				break;
			default:
				super.onClick(view);
				break;
		}
	}

	private void loadData()
	{
		showLoading(true);
		new HttpRequest().setCallback(this).setRequestCode(REQUEST_READ_SYSTEM).setUrl(ApiUrls.PICTURE_BOOK_LS_READ_DEGREE_URL).send((Object) this);
	}

	@Override
	public void hideErrorView()
	{
		super.hideErrorView();
		// Hiding the error view doubles as a retry by sending the same request again.
		loadData();
	}

	@Override
	public boolean onHttpOK(String url, BaseResponse response)
	{
		hideLoading();
		// The bean is parsed from the "data" key only when the response code equals
		// REQUEST_READ_SYSTEM; any other code just hides the loading indicator.
		if(response.code==REQUEST_READ_SYSTEM){
			bean=response.getBean(PicBookReadSystemBean.class,new String[]{"data"});
			showData();
		}
		return false;
	}

	@Override
	public void onHttpError(int requestCode, int code, String errorMsg, Throwable error)
	{
		hideLoading();
		if(requestCode==REQUEST_READ_SYSTEM){
			// The toast uses the server's message and falls back to the fixed text when it is null
			// or empty.
			showToast(TextUtils.isEmpty(errorMsg)?"获取阅读系统描述失败":errorMsg);
			showErrorView(titleLayout, R.drawable.icon_empty, "获取阅读系统描述失败");
		}
	}

	private void showData(){
		// A response whose "data" yields no bean gets the same error view as a failed request.
		if(bean==null){
			showErrorView(titleLayout, R.drawable.icon_empty, "获取阅读系统描述失败");
			return;
		}
		titleLayout.setVisibility(View.VISIBLE);
		tipText1.setText(bean.title);
		tipText2.setText(bean.subTitle);
		adapter.setItems(bean.lsList);
	}
}
