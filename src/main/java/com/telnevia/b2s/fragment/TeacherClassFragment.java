/*
 * Shows a teacher's class page as a pull-to-refresh list whose composite adapter stacks a row of
 * tabs, a "最新动态" label row and a paged list of class messages. requestPage posts teacherId and a
 * page number, and onHttpOK or onHttpError then either fill the list through showClassMsg or swap
 * in the error layout. The shared currentPage counter is set before each request and read by both
 * callbacks, so refresh and load-more depend on it matching the last request. Taps on tabs and
 * messages open other screens through SecondAct, and tapping a message also posts a read-status
 * request.
 */
package com.telnevia.b2s.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.teacher.TeaMsgBean;
import com.telnevia.b2s.bean.teacher.TeaMsgBean.ClassMsgBean;
import com.telnevia.b2s.bean.teacher.TeaMsgBean.MsgContent;
import com.telnevia.b2s.bean.teacher.TeaMsgBean.TeaTab;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.CommonParams;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.teacher.ClassMsgAdapter;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;
import app.adapter.CompositeAdapter;
import app.adapter.SingleViewGroup;
import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost;
import app.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 老师班级
 */
public class TeacherClassFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener, ListConstants, HttpRequest.HttpCallback, ApiCodes, PullRefreshListView.PullRefreshListener {
	public static final int REQUEST_CODE_MSG = 6500;
	public static final int REQUEST_CODE_MSG_LIST = REQUEST_CODE_MSG + 1;

	private PullRefreshListView listView;
	private View emptyView;
	private View errorLayout;
	private ImageView errorBgImage;
	private TextView errorText1,errorText2;
	private CompositeAdapter listAdapter;
	private ClassMsgAdapter msgAdapter;
	private SingleViewGroup headerHolder;
	private SingleViewGroup newsHolder;
	private String teacherId;
	private TeaMsgBean teaMsg;
	private ClickThrottle clickGuard = new ClickThrottle();
	//标签列表布局
	private LinearLayout tabContainer;
	private static final String PAGE_TAG = "老师班级";
	private DisplayImageOptions coverOptions;
	private DisplayImageOptions defaultTeaPicOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	public static final int TYPE_DEFAULT = 1;
	/**
	 * Page number of the latest list request, starting at 1; requestPage sets it, and failed or
	 * empty later pages step it back.
	 */
	private int currentPage = 1;

	public static final int TYPE_HEADER = 1;
	public static final int TYPE_ITEM = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept, so a recreated view reuses it and the first load runs only
		// once.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_tab_class, null);
			// The options are built before initViews and the first load because showTabs needs
			// coverOptions when the tabs arrive.
			coverOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_workbook_def,300);
			defaultTeaPicOptions = ImageLoaderUtil.simpleOptions(R.drawable.tea_pic);
			initViews();
			loadInitialData();
		}
		return rootView;
	}

	/**
	 * 初始化views;
	 */
	private void initViews() {
		Logger2.onEvent(PAGE_TAG,"进入");
		registerEvent(1806);
		initTitleBar();
		listView = (PullRefreshListView) findView(R.id.lv_class_msg);
		listView.setOnItemClickListener(this);
		listView.setPullRefreshListener(this);
		listView.setCanRefresh(true);

		emptyView = findView(R.id.rl_empty);
		findView(R.id.rl_empty_title).setOnClickListener(this);

		errorLayout = findView(R.id.layout_error);
		errorBgImage = (ImageView) errorLayout.findViewById(R.id.iv_error_bg);
		errorText1 = (TextView) errorLayout.findViewById(R.id.tv_error_content1);
		errorText2 = (TextView) errorLayout.findViewById(R.id.tv_error_content2);
		errorBgImage.setOnClickListener(this);
		errorText1.setOnClickListener(this);
		errorText2.setOnClickListener(this);

		// The order in which groups are added fixes the row order: the tab header first, then the
		// label row, then the messages.
		listAdapter = new CompositeAdapter();
		msgAdapter = new ClassMsgAdapter(this);
		View v = View.inflate(getActivity(),R.layout.item_exercise_book_date,null);
		TextView weekInfo = (TextView)v.findViewById(R.id.tv_weekinfo);
		weekInfo.setText("最新动态");
		newsHolder = new SingleViewGroup(v);

		// The tab row is built in code and is given AbsListView layout params because it becomes a
		// list row inside the adapter.
		tabContainer = new LinearLayout(getContext());
		AbsListView.LayoutParams containerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		tabContainer.setPadding(0, DensityUtil.dpToPx(20), 0, DensityUtil.dpToPx(20));
		tabContainer.setBackgroundResource(R.drawable.gradient_07a2ee_25b7ff);
		tabContainer.setLayoutParams(containerParams);
		headerHolder = new SingleViewGroup(tabContainer);

		listAdapter.addGroup(headerHolder);
		listAdapter.addGroup(newsHolder);
		listAdapter.addGroup(msgAdapter);
		listView.setAdapter(listAdapter);
	}

	private void loadInitialData() {
		// Pairs with onMessage, which reloads page 1 when an event of type 7801 arrives.
		registerEvent(7801);
		// teacherId is read once here, and every later requestPage sends this value.
		teacherId = PrefKeys.UserSession.getUserId();
		showLoading(true);
		requestPage(1);
	}

	private void requestPage(int page) {
		// Set before sending so the callbacks can tell whether the response belongs to the first
		// page or to a later one.
		currentPage = page;
		HttpRequest request = new HttpRequest().setCallback(this);
		// Code 1 marks list loads, while markMessageRead uses code 2; onHttpError acts only on
		// code 1.
		request.setRequestCode(1);
		request.addParam("teacherId", teacherId);
		request.addParam("page", page);
		request.setUrl(ApiUrls.TEACHER_MESSAGES_URL);
		request.send((Object) this);
	}

	/**
	 * true shows the list and the empty view and hides the error layout; false hides both and
	 * shows the error image with retry text.
	 */
	private void showContentOrError(boolean showContent) {
		if (showContent ) {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.VISIBLE);
            errorBgImage.setImageResource(R.drawable.bg_net_error);
            errorText1.setText("数据加载失败");
            errorText2.setText("点击重试");
		}
	}

	/**
	 * 点击事件
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// Rapid repeat taps are dropped before any branch runs.
		if (clickGuard.isFastClick())
			return;
		switch (v.getId()) {
		case R.id.iv_error_bg:
		case R.id.tv_error_content1:
		case R.id.tv_error_content2:
            // A retry first checks connectivity; with no network it shows a toast and sends no
            // request.
            if (!NetUtil.checkNet(rootView.getContext())) {
                showToast("数据加载失败，请检查您的网络连接！");
                return;
            }
            // A retry restarts at page 1, so a successful response clears the adapter in
            // showClassMsg.
            showLoading(true);
			requestPage(1);
			break;
		case R.id.rl_empty_title:
			Logger2.onEvent(PAGE_TAG, "老师使用帮助");
			new PageHost.IntentBuilder(getContext(), SecondAct.class, 5100).put("flags", 2)
					.put("url", "http://www.school.example/Wapnew/Introduce/teacherHelp").start();
			break;
		case R.id.root_item_tab:
			// If a view is stored under tag_second, it is hidden on tap.
			Object bindView = v.getTag(R.id.tag_second);
			if (bindView instanceof View) {
				View bV = (View) bindView;
				if (bV.getVisibility() == View.VISIBLE) {
					bV.setVisibility(View.GONE);
				}
			}
			Object tag = v.getTag(R.id.tag_first);
			if (tag instanceof TeaMsgBean.TeaTab) {
				TeaMsgBean.TeaTab tab = (TeaMsgBean.TeaTab)tag;
				// tab.type picks the target. Type 1 opens tab.url as a web page with the common
				// params appended as a sorted query string, for example "url?" plus the sorted
				// pairs. Types 2 and 3 open fragments, and any other type shows an
				// unsupported-version toast.
				if (tab.type == 1) {
					Logger2.onEvent(PAGE_TAG,  "班级管理");
					RequestParams params = new RequestParams();
					CommonParams.getInstance().fillCommonParams(params);
					StringBuilder url = new StringBuilder(tab.url);
					url.append("?").append(params.toSortedQuery());
					new PageHost.IntentBuilder(getContext(), SecondAct.class, 5100).put("flags", 2)
							.put("url", url.toString()).start();

				} else if (tab.type == 2) {
					Logger2.onEvent(PAGE_TAG,  "作业");
					SecondAct.gotoFrag(rootView.getContext(), 7800);
				} else if (tab.type == 3) {
					Logger2.onEvent(PAGE_TAG,  "报告");
					SecondAct.gotoFrag(rootView.getContext(), 8200);
				} else
					showToast("该版本不支持查看此数据");
			}

			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public void onMessage(int type, int event, Object obj) {
		if (type == 7801) {
			requestPage(1);
		}
	}

	@Override
	public void reset() {
		// The null check covers reset running before onCreateView has created the list.
		super.reset();
		if (listView != null) {
			listView.resetState();
		}
	}

	@Override
	public void onHttpError(int requestCode, int errorCode, String desc, Throwable error) {
		hideLoading();
		if (requestCode == 1) {
			// Both indicators are stopped because the failed request may have come from either a
			// pull-down or a load-more.
			listView.stopRefresh(null);
			listView.stopLoadMore();
			// A failed first page replaces the list with the error layout, while a failed later
			// page keeps the rows already shown.
			if (currentPage == 1) {
				showContentOrError(false);
			} else {
				showToast("网络连接失败，请重试");
				// A failed later page rolls currentPage back, so the next onLoadMore asks for
				// the same page again. For example, a failed page 3 resets the counter to 2, and
				// the retry requests 3.
				currentPage--;
			}
		}
	}



	@Override
	public boolean onHttpOK(String path, BaseResponse response) {
		hideLoading();
		if (response.code == 1) {
			listView.stopRefresh(null);
			listView.stopLoadMore();
			teaMsg = response.getBean(TeaMsgBean.class, "data");
			// Null data on page 1 shows the error layout and returns false. On later pages it
			// falls through to showClassMsg, which steps currentPage back.
			if (teaMsg == null) {
				if (currentPage == 1) {
					showContentOrError(false);
					return false;
				}
			}
			if (teaMsg != null) {
				// Load-more stays enabled while pages remain: page 2 of 3 allows more, and page 3
				// of 3 turns it off.
				listView.setCanLoadMore(currentPage < teaMsg.totalPageNum);
			}
			showClassMsg(teaMsg);
		}
		return true;
	}

	private void showTabs(ArrayList<TeaTab> list) {
		// A null list counts as size 0, so the container is just emptied.
		int size = list == null ? 0 : list.size();
		tabContainer.removeAllViews();
		for (int i = 0; i < size; i++) {
			TeaMsgBean.TeaTab tab = list.get(i);
			if (tab != null) {
				View view = getActivity().getLayoutInflater().inflate(R.layout.item_exercisebook_tea_tab, null);
				// Zero width with weight 1 splits the row equally, so three tabs each get a third
				// of the width.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.width = 0;
				params.weight = 1;
				ImageView icon = (ImageView) view.findViewById(R.id.iv_tab);
				TextView title = (TextView) view.findViewById(R.id.tv_tab_name);
				imageLoader.displayImage(tab.cover, icon, coverOptions);
				title.setText(tab.name);
				view.setLayoutParams(params);
				view.setOnClickListener(this);
				// onClick reads the tab back from tag_first to choose where to go.
				view.setTag(R.id.tag_first, tab);
				tabContainer.addView(view);
			}
		}
	}

	private void showClassMsg(TeaMsgBean teaMsg) {
		if (teaMsg == null) {
			// Stepping back means the next onLoadMore asks for the same page again.
			currentPage--;
			return;
		}
		listView.setVisibility(View.VISIBLE);
		errorLayout.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		// itemIds is the adapter's row-id list. On page 1 it is cleared, and the header id is
		// added only when tabs exist, so the tab row is hidden otherwise.
		ArrayList<Long> itemIds = listAdapter.getItemIds();
		if (currentPage == 1) {
			listAdapter.clearItems();
			if (teaMsg.tabList != null && teaMsg.tabList.size() != 0) {
				itemIds.add(headerHolder.getItemId(0));
				showTabs(teaMsg.tabList);
			}
		}

		ArrayList<ClassMsgBean> msgs = teaMsg.msgList;
		// An empty list shows the empty view and skips the label row. A null list still adds the
		// label on page 1 and is passed on to addItems.
		if (msgs != null && msgs.size() == 0) {
			showContentOrError(true);
		} else {
			if (currentPage == 1) {
				itemIds.add(newsHolder.getItemId(0));
			}
		}

		// Messages are appended after the ids already present, so each later page extends the
		// list.
		msgAdapter.addItems(itemIds, msgs, null);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Uses request code 2, so a failure here only hides the loading indicator.
	 */
	private void markMessageRead(String s) {
		HttpRequest request = new HttpRequest().setCallback(this);
		request.setRequestCode(2);
		request.addParam("msgId", s);
		request.addParam("status", 1);
		request.setUrl(ApiUrls.TEACHER_SET_MSG_STATUS_URL);
		request.send((Object) this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object tag = parent.getItemAtPosition(position);
		if (tag instanceof ClassMsgBean) {
			ClassMsgBean msgBean = (ClassMsgBean) tag;

			// The message is marked read locally straight away, without waiting for the server's
			// reply.
			markMessageRead(msgBean.msgId);
			MsgContent content = msgBean.content;
			msgBean.msgStatus = 1;
			ClassMsgAdapter.ClassMsgViewHolder holder = (ClassMsgAdapter.ClassMsgViewHolder) view.getTag();
			// The tapped row's title is refreshed in place through its view holder.
			holder.titleView.setText(msgBean.title);

			Logger2.onEvent(PAGE_TAG,  "消息");
			// The message type picks the screen: types 1 and 3 open content.url, types 2 and 5
			// open task screens, type 4 depends on the course start, and other types do nothing.
			switch (msgBean.type) {
			case 1:
			case 3:
				if (content != null && !TextUtils.isEmpty(content.url)) {
					// The "id" query parameter of content.url is passed as uId, and is null if the
					// url has none.
					String params = Uri.parse(content.url).getQueryParameter("id");
					new PageHost.IntentBuilder(getContext(), SecondAct.class, 5100).put("flags", 66)
					.put("url", content.url).put("uId", params).start();
				}

				break;
			case 2:
				if (content != null) {
					new PageHost.IntentBuilder(getContext(), SecondAct.class, 8400)
					.put("id", content.taskId).start();
				}
				break;
			case 4:
				if (content == null)
					return;
				long currentTimeMillis = System.currentTimeMillis();
				// 当前时间减开课时间大于0(开课时间小于当前时间)
				if (currentTimeMillis > content.courseStartTime * 1000L) {
					new PageHost.IntentBuilder(getContext(), SecondAct.class, 8400)
					.put("id", content.taskId).start();
				} else {
					new PageHost.IntentBuilder(getContext(), SecondAct.class, 7900).put("id", content.taskId)
					.put("type", content.taskType).put("data", content.courseStartTime).start();
				}
				break;
			case 5:
				if (content != null) {
					new PageHost.IntentBuilder(getContext(), SecondAct.class, 8600).put("id", content.taskId)
							.start();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 刷新第一页
	 */
	@Override
	public void onRefresh() {
		// Reloading page 1 replaces the current rows once the response arrives.
		requestPage(1);
	}
	/**
	 * 下一页
	 */
	@Override
	public void onLoadMore() {
		// After page 2 this requests page 3, and a failure rolls the counter back so the same page
		// is retried.
		requestPage(currentPage+1);
	}
}
