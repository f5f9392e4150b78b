/*
 * Shows a scrollable list of exercise-book content: feature tabs, an optional banner, book
 * information, this week's tasks (or an empty-state row) and a footer. initData first shows the
 * copy saved on disk for the current user, then asks the server for fresh data. onHttpOK writes
 * the new data back to that same disk cache and rebuilds the list through bindExerciseBook. Event
 * messages, reset and the error-view clicks all go through requestExerciseBook. Clicks on tabs and
 * tasks are routed to pages by their type and category codes.
 */
package com.telnevia.b2s.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.task.ExerciseBookBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.exercisebook.BookDateAdapter;
import com.telnevia.b2s.exercisebook.TestAdapter;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.adapter.CompositeAdapter;
import app.adapter.SingleViewGroup;
import z.cache.DiskCache;
import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 作业列表
 */
public class ExerciseBookFragment extends BaseTitleFragment implements
		AdapterView.OnItemClickListener, ListConstants, HttpRequest.HttpCallback, ApiCodes {
	public static final String PICTURE_BOOK_RED = "pictureBookRed";
	private static final String STAT_PAGE_NAME = "统计_练习本首页";

	/**
	 * Last data shown, whether it came from the disk cache or the server; requestExerciseBook
	 * checks it to choose between a toast and the full error view when the device is offline.
	 */
	private ExerciseBookBean exerciseBook;
	/**
	 * Shared by onClick so that clicks arriving too close together are dropped.
	 */
	private ClickThrottle clickThrottle = new ClickThrottle();

	private CompositeAdapter adapter;

	public static final int TASK_REQUEST_CODE = 6500;
	public static final int WX_DIALOG_ID = 6501;

	private ListView listView;
	private TestAdapter taskSection;// 作业节点
	private BookDateAdapter infoSection;// 练习本信息节点
	private SingleViewGroup superGameSection;// 超级大冒险节点
	private SingleViewGroup tabSection;// tab
	private SingleViewGroup errorSection;// 无任务错误提示
	private SingleViewGroup footSection;// footview
	private LinearLayout tabLayout;// 顶部tab背景布局
	private TextView goText;// 立即参与按钮
	private RecycleImageView vacationBgImage;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	private View errorLayout;
	private View errorStateView;// 错误提示
	private ImageView errorBgImage;// 错误提示背景
	private TextView errorContentText1;// 错误提示内容 第一行
	private TextView errorContentText2;// 错误提示内容 第二行

	/**
	 * The current user's id; it prefixes the disk cache name, so each user reads and writes a
	 * separate cached list.
	 */
	private String userCacheKey;
	private DisplayImageOptions defaultIconOptions;
	private DisplayImageOptions vacationBgOptions;
	private View tabView;// tab
	private View footView;
	private View vacationBanner;
	private View wxDialogView;

	/**
	 * View
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view and all its setup are built only the first time; later calls return the same
		// rootView without loading again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_exercise_book, null);
			defaultIconOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_workbook_def, screen.dpToPx(5.0F));
			vacationBgOptions = ImageLoaderUtil.displayOptions(R.drawable.summer_vacation_bg, screen.dpToPx(5.0F));
            setPageName("做练习首页");
            setTitle("做练习");
			initView();
			initData();
		}
		return rootView;
	}

	/**
	 * 事件
	 */
	private void initView() {
		Logger2.onEvent(STAT_PAGE_NAME, "页面进入");
		// 监听
		registerEvent(1806);
		registerEvent(6802);
		registerEvent(7003);
		registerEvent(6601);
		initTitleBar();

		listView = (ListView) findView(R.id.lv_thisWeek_task);
		listView.setOnItemClickListener(this);
		listView.setFocusable(false);

		// errorLayout is a separate inflated row that the list shows when there are no tasks; the
		// errorStateView group found below is the full-page error view that replaces the list.
		errorLayout = View.inflate(rootView.getContext(), R.layout.exercise_book_error_layout, null);
		errorStateView = findView(R.id.view_error);
		errorBgImage= (ImageView) findView(R.id.iv_error_bg);
		errorContentText1 = (TextView) findView(R.id.tv_error_content1);
		errorContentText2= (TextView) findView(R.id.tv_error_content2);
		errorBgImage.setOnClickListener(this);
		errorContentText1.setOnClickListener(this);
		errorContentText2.setOnClickListener(this);

		//tabview
		tabView = View.inflate(rootView.getContext(), R.layout.exercise_book_tab, null);
		tabLayout= (LinearLayout) tabView.findViewById(R.id.ll_tab);
		footView = View.inflate(rootView.getContext(),
		                        R.layout.item_exercise_book_foot, null);
		//暑假营入口
		vacationBanner = View.inflate(rootView.getContext(), R.layout.summer_vacation_banner, null);
		vacationBgImage = (RecycleImageView) vacationBanner.findViewById(R.id.riv_vacation_bg);
		goText = (TextView) vacationBanner.findViewById(R.id.tv_go);
		vacationBgImage.setOnClickListener(this);

		// ListView结构
		adapter = new CompositeAdapter();

		taskSection = new TestAdapter(this);
		infoSection = new BookDateAdapter(this);
		superGameSection = new SingleViewGroup(vacationBanner);
		tabSection = new SingleViewGroup(tabView);
		errorSection = new SingleViewGroup(errorLayout);
		footSection = new SingleViewGroup(footView);

		adapter.addGroup(footSection);
		adapter.addGroup(tabSection);
		adapter.addGroup(superGameSection);
		adapter.addGroup(taskSection);
		adapter.addGroup(infoSection);
		adapter.addGroup(errorSection);

		listView.setAdapter(adapter);
	}

	/**
	 * 数据
	 */
	private void initData() {
		userCacheKey = PrefKeys.UserSession.getUserId();

		// 上一次
		DiskCache cache = new DiskCache(StoragePaths.getRootDir(), userCacheKey + "exerciseList", true);
		// The cached copy, if there is one, is bound first so the page has content while the
		// network request runs.
		cache.open();
		exerciseBook = cache.get("exerciseBook",
		                       ExerciseBookBean.class);
		if (exerciseBook != null) {
			bindExerciseBook(exerciseBook);
		}
		// 最新数据
		requestExerciseBook(true);
	}

	/**
	 * 请求数据
	 */
	private void requestExerciseBook(boolean isLoadDialog) {

		// The offline check is skipped while rootView is null. When offline with data already
		// shown, only a toast appears and the old list stays; with nothing shown,
		// bindExerciseBook(null) switches to the error view.
		if (rootView != null) {
			if (!NetUtil.checkNet(rootView.getContext())) {
				if (exerciseBook != null) {
					showToast(R.string.net_connect_exception);
				} else {
					bindExerciseBook(null);
				}
				return;
			}
		}

		// Silent refreshes from events 7003 and 6601 pass false, so no loading indicator appears
		// for them.
		if (isLoadDialog)
			showLoading(true);

		HttpRequest loader = new HttpRequest().setCallback(this);
		loader.setUrl(ApiUrls.EXAM_BOOK_URL);
		loader.send(this);
	}

	private void showErrorState(String contentString){
		errorStateView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);

		// Example: an empty or null string shows the default failure text with the tap-to-retry
		// hint on line two, while a non-empty string is shown as given and line two is blank.
		String retryHint = "点击重试";
		if(!TextUtils.isEmpty( contentString )){
			retryHint = "";
		}else {
			contentString = "数据加载失败";
		}
		errorContentText1.setText(contentString);
		errorContentText2.setText(retryHint);
	}

	/**
	 * 页面点击事件
	 */
	@Override
	public void onClick(View v) {
		// A throttled click returns before the id is read, so none of the branches below run.
		if (clickThrottle.isFastClick()) {
			return;
		}
		int id = v.getId();

		switch (id) {
			case R.id.tv_error_content1:
			case R.id.tv_error_content2:
			case R.id.iv_error_bg:
				// The tap on the error view only requests again when the network is up; otherwise
				// a toast is shown and the error view stays.
				if (!NetUtil.checkNet(rootView.getContext())) {
					showToast("数据加载失败，请检查您的网络连接！");
					return;
				}
				requestExerciseBook(true);

				break;
			case R.id.root_item_tab:
				Object tag = v.getTag(R.id.tag_first);
				// The tab views get their TabBean tag in addTabs; a tab without that tag does
				// nothing here.
				if (tag instanceof ExerciseBookBean.TabBean) {
					ExerciseBookBean.TabBean bean = (ExerciseBookBean.TabBean) tag;
					Logger2.onEvent(STAT_PAGE_NAME, bean.name);
					if(bean.type == 1){
						Logger2.onEvent(STAT_PAGE_NAME, "作业本");
						SecondAct.gotoFrag(rootView.getContext(), 2000);
					}else if(bean.type == 2){
						Logger2.onEvent(STAT_PAGE_NAME, "学习报告");
						SecondAct.gotoFrag(rootView.getContext(), 6100);
					}else if(bean.type == 3){
						Logger2.onEvent(STAT_PAGE_NAME, "月考测评列表");
						SecondAct.gotoFrag(rootView.getContext(), 6600);
					}else if(bean.type == 4){
						Logger2.onEvent(STAT_PAGE_NAME, "爱配音");
						SecondAct.gotoFrag(rootView.getContext(), 7100);
					}else if(bean.type == 5){
						Logger2.onEvent(STAT_PAGE_NAME, "奇幻大冒险");
						SecondAct.gotoFrag(rootView.getContext(), 7500);
					}else if(bean.type == 6){
						Logger2.onEvent(STAT_PAGE_NAME, "顶部绘本图书馆入口点击次数");
						SecondAct.gotoFrag(rootView.getContext(), 13900);
					}else {
						showToast("该版本不支持查看此数据");
					}
				}
				break;
			case R.id.riv_vacation_bg:
				Logger2.onEvent(STAT_PAGE_NAME, "“超级大冒险”入口点击数");
				new PageHost.IntentBuilder(getContext(), SecondAct.class, 9600).start();
				break;
			case R.id.mBtnBuy: {
				new PageHost.IntentBuilder(this, new WebFragment())
						.put("title", "VIP特权")
						.put("url", ApiUrls.VIP_PRIVILEGE_URL)
						.put("flags", 19)
						.put("from", 21)
						.start();
			}
			// 打开购买页后继续关闭对话框
			case R.id.mIvDlgClose:
				dismissDialog(WX_DIALOG_ID);
				break;
			default:
				super.onClick(v);
				break;
		}
	}

	/**
	 * eventBus
	 */
	@Override
	public void onMessage(int id, int arg1, Object arg2) {
		switch (id) {
			case 7003:
			case 6601:
				requestExerciseBook(false);
				break;
			case 1806:
				// Event 1806 only triggers a reload when arg1 is 1; any other arg1 is ignored.
				if (arg1 == 1) {
					requestExerciseBook(true);
				}
				break;
			case 6802:
				// Event 6802 only redraws the current rows and does not fetch new data.
				adapter.notifyDataSetChanged();
				break;
		}
	}

	@Override
	public void reset() {
		super.reset();
		requestExerciseBook(true);
	}

	@Override
	public void onHttpError(int code, int retCode, String url, Throwable loaderror) {
		hideLoading();
		showErrorState(url);
	}

	@Override
	public boolean onHttpOK(String url, BaseResponse response) {
		hideLoading();
		// A missing data bean leaves the current list and the cached copy untouched, and the
		// method still returns true.
		ExerciseBookBean bean = response.getBean(ExerciseBookBean.class, "data");
		if (bean != null) {
			exerciseBook = bean;
			// Same cache name and key as in initData, so the next start shows this response before
			// the network answers.
			DiskCache cache = new DiskCache(StoragePaths.getRootDir(), userCacheKey + "exerciseList", true);
			cache.open();
			cache.put("exerciseBook", exerciseBook);
			cache.save();

			bindExerciseBook(exerciseBook);
		}
		return true;
	}

	// 见到数据
	private void bindExerciseBook(ExerciseBookBean info) {
		// Old rows are cleared first. The ids appended below set the row order: tabs, banner, book
		// info, then tasks or the empty row, and the footer last.
		adapter.clearItems();
		ArrayList<Long> idList = adapter.getItemIds();
		// Null input comes from an offline start with no cache; it leaves the list cleared and
		// shows the error view instead.
		if (info == null) {
			showErrorState("");
			return;
		}

		listView.setVisibility(View.VISIBLE);
		errorStateView.setVisibility(View.GONE);

		//tab
		ArrayList<ExerciseBookBean.TabBean> tabs = info.tabList;
		addTabs(idList,tabs);
		if (info.isDisplaySuperGame == 1) {
			// The blinking animation on the go text is cleared before restarting, so a rebind does
			// not start a second one.
			goText.clearAnimation();
			AnimUtil.alpha(goText, false, 1.0f, 0.3f, Animation.INFINITE, 600L, true);
			idList.add(CompositeAdapter.makeItemId(superGameSection.groupIndex, 0));
		}

		ArrayList<ExerciseBookBean.TaskBean> tasks = info.currentWeekList;
		ExerciseBookBean.InfoBean infoBean = info.info;
		if (infoBean != null) {
			idList.add(infoSection.addItem(infoBean));
		}

        // The server's message replaces the first line of the empty-task row only when it is
        // non-empty; otherwise that row keeps its previous text.
        if (!TextUtils.isEmpty(info.hiddenMsg)){
            ViewUtil.setText(errorLayout, R.id.tv_empty_content1 ,info.hiddenMsg);
        }

		// 任务列表
		if (tasks == null || tasks.size() == 0) {
			// ListView存入模块
			idList.add(CompositeAdapter.makeItemId(errorSection.groupIndex, 0));
		} else {
			// ListView存入模块
			taskSection.addItems(idList, tasks,null);
		}
		idList.add(CompositeAdapter.makeItemId(footSection.groupIndex, 0));

		adapter.notifyDataSetChanged();
	}

	/**
	 * 增加头布局
	 * @param idList
	 * @param tabs
	 */
	private void addTabs(ArrayList<Long> idList,ArrayList<ExerciseBookBean.TabBean> tabs){
		// With no tabs the method returns before clearing the tab bar, so no tab row is added and
		// the old tab views stay in the unused layout.
		int count = tabs == null? 0:tabs.size();
		if(count == 0){
			return;
		}

		//清除原有trc
		tabLayout.removeAllViews();

		// Null entries are skipped, so the bar may hold fewer views than the list has entries.
		for(int index = 0;index < count;index ++){
			ExerciseBookBean.TabBean tab = tabs.get(index);
			if(tab == null){
				continue;
			}
			View itemView = getActivity().getLayoutInflater().inflate(R.layout.item_exercisebook_tab,null);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			// Width 0 with weight 1 gives each tab an equal share; four tabs each take a quarter
			// of the bar.
			param.width = 0;
			param.weight = 1;
			ImageView cover = (ImageView) itemView.findViewById(R.id.iv_tab);
			TextView name = (TextView) itemView.findViewById(R.id.tv_tab_name);
			imageLoader.displayImage(tab.cover, cover, defaultIconOptions);
			name.setText(tab.name);
			itemView.setLayoutParams(param);
			itemView.setOnClickListener(this);
			itemView.setTag(R.id.tag_first, tab);

			tabLayout.addView(itemView);
		}
		idList.add(CompositeAdapter.makeItemId(tabSection.groupIndex, 0));
	}


	@Override
	public void onResume() {
		super.onResume();
		// The animation is started again on resume, but only while the last data asks for the
		// banner.
		if (exerciseBook != null && exerciseBook.isDisplaySuperGame == 1) {
			goText.clearAnimation();
			AnimUtil.alpha(goText, false, 1.0f, 0.3f, Animation.INFINITE, 600L, true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Only task rows carry a TaskBean; taps on the tab, banner, info, empty or footer rows
		// fall through with no action.
		Object obj = parent.getItemAtPosition(position);
		if (obj instanceof ExerciseBookBean.TaskBean) {
			ExerciseBookBean.TaskBean item = (ExerciseBookBean.TaskBean) obj;
			if(item.type == 1){
				if(item.category == 1){
					Logger2.onEvent(STAT_PAGE_NAME, "月考");
				}else if(item.category == 2){
					Logger2.onEvent(STAT_PAGE_NAME, "新生测评");
				}else if(item.category == 3){
					Logger2.onEvent(STAT_PAGE_NAME, "自定义测评");
				}
				// A doneStatus of 0 opens the page for taking the test; any other value opens the
				// report page. Both get the task id and its category.
				if(item.doneStatus == 0){
					// 做评测 直接进入做评测界面
					new PageHost.IntentBuilder(getContext(), SecondAct.class, 6700)
							.put("id", item.id)
							.put("type",item.category)
							.start();
				}else {
					// 看评测报告
					new PageHost.IntentBuilder(getContext(), SecondAct.class, 6300)
							.put("id", item.id)
							.put("type",item.category)
							.start();
				}
			}else if(item.type == 2){
				// Categories 1 and 2 open the same page with the same extras and differ only in
				// the logged event name.
				if(item.category == 1){
					Logger2.onEvent(STAT_PAGE_NAME, "随堂作业");
                    new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 4300)
                            .put("", item.id)
                            .put("type",4303)
                            .start();
				}else if(item.category == 2){
					Logger2.onEvent(STAT_PAGE_NAME, "提升作业");
                    new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 4300)
                            .put("", item.id)
                            .put("type",4303)
                            .start();
				}else if(item.category == 3){
					Logger2.onEvent(STAT_PAGE_NAME, "微信作业");
					// The page opens directly for a user who has bought, or when payStatus is
					// anything but 1; otherwise the purchase dialog is shown.
					if (PrefKeys.UserSession.isBought() || item.payStatus != 1) {
                        new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 5000)
                                .put("", item.id)
                                .start();
					} else {
						// The dialog view is inflated and wired only once and is then reused for
						// later taps; its buy and close buttons are handled in onClick.
						if (wxDialogView == null) {
							wxDialogView = View.inflate(rootView.getContext(), R.layout.dialog_task_wx, null);
							ViewUtil.setClickListener(wxDialogView, R.id.mBtnBuy, this);
							ViewUtil.setClickListener(wxDialogView, R.id.mIvDlgClose, this);
						}
                        showDialog(WX_DIALOG_ID, wxDialogView, true, R.style.NormalDialog);
						return;
					}
				}else if(item.category == 4){
					// A task type or category not matched here is only logged, or not logged at
					// all, and opens nothing.
					Logger2.onEvent(STAT_PAGE_NAME, "去配音");
                    new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 7300)
                            .put("id", item.id)
                            .start();
				}
			}
		}
	}
}
