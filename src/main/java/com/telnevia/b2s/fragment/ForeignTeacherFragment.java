/*
 * Shows the course timetable screen: it fetches a page of grouped lessons from the server and lays
 * them out in one pull-to-refresh list. initViews builds a CompositeAdapter from fixed single-view
 * groups and one adapter per lesson category. requestCourses sends the load request, onHttpOK
 * parses the reply, and refreshList walks the returned groups, adding item ids to the matching
 * adapter or switching to the error page. Dialogs for the mobile-network warning, sharing,
 * timetable notes and buying are inflated on first use and reused, each under its MSG_* id.
 * onMessage routes posted events to these dialogs, to course entry, or to a class-record request
 * whose reply opens a details page.
 */
package com.telnevia.b2s.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.course.AfterClassShareBean;
import com.telnevia.b2s.bean.lesson.ListTimeTabBean;
import com.telnevia.b2s.bean.lesson.TimeTableBean;
import com.telnevia.b2s.bean.teacher.AdBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.config.AppConfig;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.course.CourseLauncher;
import com.telnevia.b2s.course.LearningDetailsFragment;
import com.telnevia.b2s.course.MultiGuideFragment;
import com.telnevia.b2s.course2.AdAdapter;
import com.telnevia.b2s.course2.CourseTimetableAdapter;
import com.telnevia.b2s.course2.CurrentCourseAdapter;
import com.telnevia.b2s.course2.HomeworkReviewAdapter;
import com.telnevia.b2s.course2.HomeworkTimetableAdapter;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.register.SelectGradeFragment;
import com.telnevia.b2s.livehistory.LiveHistoryFragment;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import app.adapter.CompositeAdapter;
import app.adapter.SingleViewGroup;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.store.ConfigStore.PrefsStore;

import java.util.ArrayList;

/**
 * 课程表页面
 */
public class ForeignTeacherFragment extends BaseTitleFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ListConstants, HttpRequest.HttpCallback, ApiCodes, PullRefreshListView.PullRefreshListener {
	
	/** 页面名称 */
	public static String statPageName = "Foreign_Teachers_Lessons";

	/**
	 * Message ids serve three roles: request codes given to HttpRequest and matched in onHttpOK
	 * and onHttpError, event ids handled in onMessage, and dialog ids passed to showDialog and
	 * dismissDialog. Several appear as switch cases, so each value must stay distinct.
	 */
	public static final int MSG_RELOAD = 14800;
	public static final int MSG_LOAD_COURSES = 14801;
	public static final int MSG_INIT_BANNER = 14802;
	public static final int MSG_CHECK_ENTER = 14803;
	public static final int MSG_RESUME_CHECK = 14804;
	public static final int MSG_ENTER_COURSE = 14805;
	public static final int MSG_WIFI_CONTINUE = 14806;
	public static final int MSG_GUIDE = 14807;
	public static final int MSG_SHARE_DIALOG = 14808;
	public static final int MSG_SHARE_INFO = 14809;
	public static final int MSG_TIMETABLE_DIALOG = 14810;	
	public static final int MSG_SHOW_TIMETABLE = 14811;
	public static final int MSG_BUY_INDEX = 14812;
	public static final int MSG_BUY_DIALOG = 14813;
	public static final int MSG_SUBMIT_RECORD = 14814;

	/**
	 * Mobile-network warning dialog, inflated on first use in showNotWifiDialog and reused
	 * afterwards.
	 */
	private View notWifiDialogView;

	public static final String KEY_COURSE_RED = "key_course_red";
	/**
	 * Used both as the PrefsStore group and as the key of the multi-person guide flag.
	 */
	public static final String KEY_MULTI_GUIDE = "key_multi_guide";
	/**
	 * PrefsStore group name; the share flag is stored in this group under this name with the
	 * textbook id appended.
	 */
	public static final String KEY_SUBSCRIBE_SHARE = "key_subscribe_share";

	/**
	 * Values compared against TimeTableBean.category in refreshList to choose where each server
	 * group goes. Most of them are also passed to the shared adapter classes when the adapters are
	 * built.
	 */
	public static final int TYPE_DEFAULT = 1;
	public static final int CATEGORY_TIMETABLE = 0;
	public static final int CATEGORY_CURRENT = 1;
	public static final int CATEGORY_COUNTDOWN = 2;
	public static final int CATEGORY_LIST = 3;
	public static final int CATEGORY_PREVIEW = 4;
	public static final int CATEGORY_NOTICE = 5;
	public static final int CATEGORY_BUY = 6;
	public static final int CATEGORY_ACTIVITY = 7;
	public static final int CATEGORY_BOUTIQUE = 8;
	public static final int CATEGORY_LONG_TERM = 9;
	public static final int CATEGORY_HOMEWORK = 10;
	public static final int CATEGORY_REVIEW = 11;

	private RelativeLayout titleLayout;
	private CustomTextView titleText;
	private CustomTextView titleLeftText;
	private CustomTextView reviewNumText;
	private CustomTextView hintText;
	private View lessonErrorView;
	private View errorLayout;

	
	/**
	 * The list's only adapter; every single-view group and category adapter is registered into it,
	 * and refreshList fills it by collecting item ids for those groups.
	 */
	private CompositeAdapter adapter;

	private PullRefreshListView listView;
	private ImageView errorBgImage;
	private TextView errorTitle;
	private TextView errorDesc;
	/**
	 * Rounded-corner image options for the boutique banner, built at the end of initViews.
	 */
	private DisplayImageOptions roundCornerBg = null;

	private RecycleImageView boutiqueImage;
	private RecycleImageView placeholderImage;
	private RelativeLayout nullLayout;

	/**
	 * Share payload of the course last announced through MSG_SHARE_INFO; read by
	 * shareToWeixinCircle.
	 */
	private CourseBeans.Share shareInfo;
	private String textbookId;
	/**
	 * Index sent with trail events; set by MSG_BUY_INDEX or MSG_SHARE_INFO, whichever arrived
	 * last.
	 */
	private int courseIndex;
	/**
	 * Text for the bottom row or the empty page; a CATEGORY_CURRENT group sets it from its toast
	 * and a CATEGORY_NOTICE group clears it.
	 */
	private String tipText;
	/**
	 * Day label of the previous current-course item, carried from one loop step to the next in
	 * refreshList and kept in the field between calls.
	 */
	private String preTagTime;
	private ListTimeTabBean lessonData;
	private ArrayList<TimeTableBean> timeTableList;
	private HomeworkTimetableAdapter category10Adapter;
	private HomeworkReviewAdapter category11Adapter;
	
	private SingleViewGroup titleGroup;
	private SingleViewGroup boutiqueGroup;
	private SingleViewGroup bottomGroup;
	private SingleViewGroup errorGroup;

	private AdAdapter category7Adapter;
	private CurrentCourseAdapter category6Adapter;
	private CourseTimetableAdapter category5Adapter;
	private CourseTimetableAdapter category4Adapter;
	private CurrentCourseAdapter category3Adapter;
	private CurrentCourseAdapter category2Adapter;
	/**
	 * The first CATEGORY_CURRENT course goes to this adapter, which also receives the server time;
	 * the remaining ones go to category1RestAdapter.
	 */
	private CurrentCourseAdapter category1FirstAdapter;
	private CourseTimetableAdapter category1RestAdapter;
	private CourseTimetableAdapter category0Adapter;
	/**
	 * Course parsed from MSG_ENTER_COURSE, held so the Continue button of the mobile-network
	 * dialog can enter it later.
	 */
	private CourseBeans.CourseBean selectedCourse;
	
	private View timeTableDialogView;
	private CustomTextView timeTableSubTitle;

	private View buyDialogView;
	/**
	 * Last CATEGORY_BUY or CATEGORY_LONG_TERM group seen in refreshList; its link and toast feed
	 * the buy dialog.
	 */
	private TimeTableBean buyTimeTable;
	private CourseTimetableAdapter category9Adapter;

	/**
	 * Link from the CATEGORY_BOUTIQUE group, opened when the banner is tapped; when it is empty
	 * the tap only shows a toast.
	 */
	private String boutiqueLink;
	private View shareDialogView;
	private CustomTextView bottomText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is kept across onCreateView calls, so views, adapters and event registrations
		// are set up once per fragment instance and a recreated view keeps its list.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_foreign_teachers2, null);
			initViews();
			initData();
		}
		return rootView;
	}

	private void initViews() {
		titleLayout = (RelativeLayout) findView(R.id.mRlTitle);
		titleText = (CustomTextView) findView(R.id.mTvTitle);
		titleLeftText = (CustomTextView) findView(R.id.mTvTitleLeft);
		reviewNumText = (CustomTextView) findView(R.id.mTvReviewNum);

		errorLayout = findView(R.id.view_error);
		errorBgImage = (ImageView) errorLayout.findViewById(R.id.iv_error_bg);
		errorTitle = (TextView) errorLayout.findViewById(R.id.tv_error_content1);
		errorDesc = (TextView) errorLayout.findViewById(R.id.tv_error_content2);
		errorLayout.setOnClickListener(this);

		// A second error layout, wrapped later as errorGroup so it can sit inside the list,
		// separate from the full-screen errorLayout above.
		lessonErrorView = View.inflate(rootView.getContext(), R.layout.layout_lesson_error, null);

		listView = (PullRefreshListView) findView(R.id.mLvForeign);
		nullLayout = (RelativeLayout) findView(R.id.mRlForeignNull);

		// titleView becomes the header row and titleView2 the boutique banner row; both are
		// wrapped in SingleViewGroup below.
		View titleView = View.inflate(rootView.getContext(), R.layout.item_add_title, null);
		View titleView2 = View.inflate(rootView.getContext(), R.layout.item_hawo_select_class, null);
		boutiqueImage = (RecycleImageView) titleView2.findViewById(R.id.mIvBoutique);
		boutiqueImage.setOnClickListener(this);
		
		View bottomView = View.inflate(rootView.getContext(), R.layout.item_time_table_bottom, null);
		bottomText = (CustomTextView) bottomView.findViewById(R.id.mTvBottom);
		
		adapter = new CompositeAdapter();
		titleGroup = new SingleViewGroup(titleView);
		bottomGroup = new SingleViewGroup(bottomView);
		
		// One adapter per category, each given this fragment and, for most, the category constant
		// it serves.
		category10Adapter = new HomeworkTimetableAdapter(this);

		category11Adapter = new HomeworkReviewAdapter(this);

		category0Adapter = new CourseTimetableAdapter(this, CATEGORY_TIMETABLE);
		category1FirstAdapter = new CurrentCourseAdapter(this, CATEGORY_CURRENT);
		category1RestAdapter = new CourseTimetableAdapter(this, CATEGORY_CURRENT);
		category2Adapter = new CurrentCourseAdapter(this, CATEGORY_COUNTDOWN);
		category3Adapter = new CurrentCourseAdapter(this, CATEGORY_LIST);
		category4Adapter = new CourseTimetableAdapter(this, CATEGORY_PREVIEW);
		category5Adapter = new CourseTimetableAdapter(this, CATEGORY_NOTICE);
		category6Adapter = new CurrentCourseAdapter(this, CATEGORY_BUY);
		category7Adapter = new AdAdapter(this, CATEGORY_ACTIVITY);
		category9Adapter = new CourseTimetableAdapter(this, CATEGORY_LONG_TERM);

		boutiqueGroup = new SingleViewGroup(titleView2);
		bottomGroup = new SingleViewGroup(bottomView);
		
		errorGroup = new SingleViewGroup(lessonErrorView);

		// Groups are registered in this fixed order: header, boutique, category adapters, bottom
		// tip and in-list error. Item ids made in refreshList refer to these groups by their
		// groupIndex.
		adapter.addGroup(titleGroup);
		adapter.addGroup(boutiqueGroup);
		adapter.addGroup(category7Adapter);
		adapter.addGroup(category9Adapter);
		adapter.addGroup(category10Adapter);
		adapter.addGroup(category11Adapter);
		adapter.addGroup(category0Adapter);
		adapter.addGroup(category1FirstAdapter);
		adapter.addGroup(category1RestAdapter);
		adapter.addGroup(category2Adapter);
		adapter.addGroup(category3Adapter);
		adapter.addGroup(category4Adapter);
		adapter.addGroup(category5Adapter);
		adapter.addGroup(category6Adapter);
		adapter.addGroup(bottomGroup);
		adapter.addGroup(errorGroup);

		listView.setAdapter(adapter);

		// Taps on the in-list error view route to onClick, where view_error calls reset to reload.
		ViewHelper.ViewUtil.setClickListener(lessonErrorView, R.id.iv_error_bg, this);
		ViewHelper.ViewUtil.setClickListener(lessonErrorView, R.id.view_error, this);

		ViewHelper.ViewUtil.setClickListener(rootView, R.id.mRlHistory, this);

		// 5dp converted to pixels and used for all four padding values of the banner image
		// options.
		int round = DensityUtil.dpToPx(5.0F);
		roundCornerBg = ImageLoaderUtil.buildPaddedOptions(R.drawable.cour_bg_def,
				round, round, round, round);
	}

	private void initData() {
		// statPageName is static, so switching it for users outside the system changes the stat
		// name for every instance for the rest of the process.
		if (UserBean.isOutSideSystem()) {
			statPageName = "Foreign_Teachers_Lessons_O";
		}
		// Registers the events onMessage handles; 17403 carries an appointment id that goes to
		// requestClassRecord.
		registerEvent(MSG_INIT_BANNER);
		registerEvent(MSG_GUIDE);
		registerEvent(17403);
		listView.setPullRefreshListener(this);
		// Only pull-down refresh is enabled; onLoadMore is empty and onHttpOK turns load-more off
		// again after each reply.
		listView.setCanLoadMore(false);
		listView.setCanRefresh(true);

		listView.setOnScrollListener(new ScrollOffsetListener(this, titleLayout));
	}

	@Override
	public void reset() {
		super.reset();
		// Reload with the loading overlay; reached from the error views through onClick.
		requestCourses(true);
	}

	/**
	 * 切回页面时候
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every return to the page, then registers MSG_RESUME_CHECK, which onMessage
		// answers with CourseLauncher's force-leave dialog.
		requestCourses(true);
		registerEvent(MSG_RESUME_CHECK);

	}

	// 请求课程列表
	private void requestCourses(boolean isLoading) {
		// Without network no request is sent: an empty list gets the full error page with retry
		// text, while a list that already has items keeps them and only shows a toast.
		if (!NetUtil.checkNet(rootView.getContext())) {
			if (adapter.getItemIds().size() == 0) {
				showErrorView(R.drawable.bg_net_error, "网络异常，请检查你的网络状况", "点击重试");
			} else {
				showToast("网络异常，请检查你的网络状况");
			}
			return;
		}

		// onRefresh passes false so a pull-to-refresh skips the loading overlay; reset and
		// onResume pass true.
		if (isLoading) {
			showLoading(true);
		}

		// The reply comes back through onHttpOK or onHttpError with MSG_LOAD_COURSES as its code.
		new HttpRequest().setCallback(this).setRequestCode(MSG_LOAD_COURSES).setUrl(ApiUrls.PAGE_COURSE_URL).send(this);
	}

	@Override
	public boolean onHttpOK(String url, BaseResponse response) {

		// The loading overlay is hidden first, whatever the reply.
		hideLoading();

		// Branches on the response's code field against the request codes this class sends.
		int tag = response.code;

		switch (tag) {
		// Reply to requestClassRecord: parses data into AfterClassShareBean and, when present,
		// opens LearningDetailsFragment with it as JSON; a null bean leaves the page unchanged.
		case MSG_SUBMIT_RECORD: {
			AfterClassShareBean bean = response.getBean(AfterClassShareBean.class,
					new String[] { "data" });
			if (bean != null) {
				new PageHost.IntentBuilder(ForeignTeacherFragment.this,
						new LearningDetailsFragment()).put("data", JsonWrapper.toJsonString(bean)).start();
			}

			break;
		}
		case MSG_LOAD_COURSES:
			lessonData = response.getBean(ListTimeTabBean.class, new String[] { "data" });

			// Refresh and load-more states are stopped before the data check, so the pull header
			// closes even when parsing fails.
			listView.stopRefresh(null);
			listView.stopLoadMore();
			listView.setCanLoadMore(false);

			// A reply without a parsable data object shows the error page and returns early,
			// before the adapter is cleared.
			if (lessonData == null) {
				showErrorView(R.drawable.bg_net_error, "数据加载异常", "点击重试");
				return false;
			}

			timeTableList = lessonData.list;
			tipText = url;

			// Old items are cleared and the list is made visible before refreshList rebuilds
			// everything from timeTableList.
			adapter.clearItems();
			titleLayout.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);
			nullLayout.setVisibility(View.GONE);

			refreshList();

			break;

		default:
			break;
		}

		return false;
	}

	@Override
	public void onHttpError(int id, int errorCode, String responseString, Throwable e) {

		hideLoading();

		switch (id) {
		case MSG_LOAD_COURSES:
			listView.stopRefresh(null);
			listView.stopLoadMore();

			// Only an empty list is replaced by the error page; with items already shown, a failed
			// refresh just closes the pull header and keeps them.
			if (adapter.getItemIds().size() == 0) {
				// responseString becomes the title when non-empty; for errorCode 10002 the
				// description is blank instead of the retry prompt.
				showErrorView(R.drawable.bg_net_error,
						TextUtils.isEmpty(responseString) ? "数据加载异常" : responseString,
						errorCode == 10002 ? "" : "点击重试");
			}

			break;
		}
	}

	// 主页显示的错误页面
	private void showErrorView(int imgRes, String title, String desc) {
		// Shows the title bar, hides the list and fills the full-screen error layout; a good reply
		// in onHttpOK reverses these visibility changes.
		titleLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);

		errorBgImage.setImageResource(imgRes);
		errorTitle.setText(title);
		errorDesc.setText(desc);
	}

	// 刷新列表数据
	// 把服务器返回的数据解析处理 按类型添加到已定义的adapter 中
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void refreshList() {
		// Walks timeTableList in server order and appends each group's rows to the matching
		// adapter; it relies on onHttpOK having called adapter.clearItems just before.
		TimeTableBean timeTableBean = null;
		ArrayList<CourseBeans.CourseBean> beans;
		// 传给课程预告标题的参数，由前面出现的分类决定，跨分类保留
		int previewTop = 0;
		int noticeTop = 0;
		// 只有分类1和5会显示底部提示
		boolean showList = false;

		// The review badge is visible only for a positive msgNum, but its text is always set, so a
		// count of 0 leaves an invisible "0".
		if (lessonData.msgNum > 0) {
			reviewNumText.setVisibility(View.VISIBLE);
		} else {
			reviewNumText.setVisibility(View.INVISIBLE);
		}
		reviewNumText.setText(lessonData.msgNum + "");

		ArrayList<Long> ids = adapter.getItemIds();

		if (timeTableList != null && timeTableList.size() > 0) {
			// A header row id goes in first whenever any group came back, so a final ids.size() of
			// 1 means only the header was added.
			ids.add(CompositeAdapter.makeItemId(titleGroup.groupIndex, 0));

			for (int i = 0; i < timeTableList.size(); i++) {
				timeTableBean = timeTableList.get(i);

				if (timeTableBean == null) {
					continue;
				}

				// Activity groups read activityList instead of list and are skipped when it is
				// empty; the group's toast becomes the ad adapter's source.
				if (timeTableBean.category == CATEGORY_ACTIVITY) {
					ArrayList<AdBean> activityList = timeTableBean.activityList;
					if (null == activityList || activityList.size() == 0) {
						continue;
					}
					category7Adapter.setSource(timeTableBean.toast);
					for (int j = 0; j < activityList.size(); j++) {
						ids.add(category7Adapter.addItem(activityList.get(j)));
					}
					continue;
				}

				beans = timeTableBean.list;

				// A null list counts as zero rows, so such a group adds nothing yet still updates
				// its flags, e.g. CURRENT still sets showList.
				int size = beans == null ? 0 : beans.size();

				// Boutique adds one fixed banner row; the picture URL is resized with -1 as width
				// and 104 as height, and the link is kept for the banner tap.
				if (timeTableBean.category == CATEGORY_BOUTIQUE) {
					ids.add(CompositeAdapter.makeItemId(boutiqueGroup.groupIndex, 0));
					boutiqueLink = timeTableBean.link;
					String url = ImageLoaderUtil.buildResizedUrl(timeTableBean.pic, -1, 104);
					boutiqueImage.init(url, roundCornerBg);
					boutiqueImage.setVisibility(View.VISIBLE);

					continue;
				}

				if (timeTableBean.category == CATEGORY_CURRENT) {
					tipText = timeTableBean.toast;
					
					category1FirstAdapter.setNowMillis(timeTableBean.serverTime);

					// Each item is stamped with the day label of the item before it and then the
					// label is recomputed from its own startTime; the first item gets whatever
					// preTagTime held when the loop began.
					for (int j = 0; j < size; j++) {
						CourseBeans.CourseBean item = beans.get(j);
						item.preTagTime = preTagTime;
						if (j == 0) {
							ids.add(category1FirstAdapter.addItem(item));
						} else {
							ids.add(category1RestAdapter.addItem(item));
						}

						if (item != null){
							// startTime is in seconds and multiplied by 1000 for milliseconds,
							// e.g. 90 becomes 90000.
							preTagTime = AppUtils.formatDayLabel(
									item.startTime * 1000l);
							log("mTagTime=" + preTagTime);
						}
					}
					
					// Resets previewTop so a later PREVIEW group gets 0, and enables the bottom
					// tip row.
					previewTop = 0;
					showList = true;
					continue;
				}
				if (timeTableBean.category == CATEGORY_TIMETABLE) {
					for (int j = 0; j < size; j++) {
						ids.add(category0Adapter.addItem(beans.get(j)));
					}
					
					continue;
				}
				if (timeTableBean.category == CATEGORY_COUNTDOWN) {
					// The countdown adapter gets the server time, and noticeTop set to 4 applies
					// to any NOTICE group that follows.
					category2Adapter.setNowMillis(timeTableBean.serverTime);

					for (int j = 0; j < size; j++) {
						ids.add(category2Adapter.addItem(beans.get(j)));
					}
					
					noticeTop = 4;
					
					continue;
				}
				if (timeTableBean.category == CATEGORY_LIST) {
					for (int j = 0; j < size; j++) {
						ids.add(category3Adapter.addItem(beans.get(j)));
					}
					
					continue;
				}
				if (timeTableBean.category == CATEGORY_PREVIEW) {
					// Hint comes from the group's toast; the title header uses the previewTop
					// gathered from earlier groups.
					category4Adapter.setHint(timeTableBean.toast).setTip(previewTop, "课程预告");

					for (int j = 0; j < size; j++) {
						ids.add(category4Adapter.addItem(beans.get(j)));
					}
					
					continue;
				}

				if (timeTableBean.category == CATEGORY_NOTICE) {
					category5Adapter.setHint(timeTableBean.toast).setTip(noticeTop, "课程预告");

					for (int j = 0; j < size; j++) {
						ids.add(category5Adapter.addItem(beans.get(j)));
					}
					
					// Clearing tipText makes the bottom row fall back to its default text unless a
					// later CURRENT group sets it again.
					tipText = null;
					showList = true;
					
					continue;
				}

				if (timeTableBean.category == CATEGORY_BUY) {
					buyTimeTable = timeTableBean;

					for (int j = 0; j < size; j++) {
						ids.add(category6Adapter.addItem(beans.get(j)));
					}
					
					noticeTop = 4;
					
					continue;
				}

				if (timeTableBean.category == CATEGORY_LONG_TERM) {
					// LONG_TERM also becomes buyTimeTable, replacing an earlier BUY group, and
					// raises previewTop for a PREVIEW group after it.
					buyTimeTable = timeTableBean;

					category9Adapter.setHint(timeTableBean.toast);

					for (int j = 0; j < size; j++) {
						ids.add(category9Adapter.addItem(beans.get(j)));
					}
					
					previewTop = 4;
					
					continue;
				}

				if (timeTableBean.category == CATEGORY_HOMEWORK) {
					// Homework and review adapters append their own ids to ids.
					category10Adapter.addItems(ids, beans, null);
					
					continue;
				}

				if (timeTableBean.category == CATEGORY_REVIEW) {
					category11Adapter.addItems(ids, beans, null);
				}
			}

		}

		// At most one id means nothing beyond the header was added, or no groups came back, so the
		// page switches to the empty state: tipText if set, else the default empty text, with no
		// retry line.
		if (ids.size() <= 1) {
			adapter.clearItems();
			
			showErrorView(R.drawable.bg_bear_course_plan, TextUtils.isEmpty(tipText) ? "课程列表为空" : tipText, "");
		} else {
			
			// The bottom tip row is added only when a CURRENT or NOTICE group appeared; its text
			// defaults to the 15-day message when tipText is empty.
			if (showList) {
				ids.add(CompositeAdapter.makeItemId(bottomGroup.groupIndex, 0));
				String tip = TextUtils.isEmpty(tipText) ? "最多显示15天以内课程" : tipText;
				if (bottomText != null) {
					bottomText.setText(tip);
				}
			}
		}

		adapter.notifyDataSetChanged();

		// Posting MSG_GUIDE after the list changes makes onMessage run GuideChecker on the new
		// rows.
		sendMessage(MSG_GUIDE, 0, Integer.valueOf(0), 0);

	}


	/**
	 * 唯一监听事件
	 */
	@Override
	public void onClick(View v) {

		// Clicks after the view is gone are ignored.
		if (null == rootView) {
			return;
		}

		switch (v.getId()) {
		case R.id.btn_continue: {
			dismissDialog(MSG_WIFI_CONTINUE);

			// Enters the course stored by MSG_ENTER_COURSE once the user accepts mobile data.
			enterClassroom(selectedCourse);

			break;
		}

		case R.id.btn_exit: {
			dismissDialog(MSG_WIFI_CONTINUE);

			break;
		}

		case R.id.mBtnDlgOK:
		case R.id.mIvDlgClose: {
			dismissDialog(MSG_TIMETABLE_DIALOG);

			break;
		}
		case R.id.mBtnShare: {
			shareToWeixinCircle(SHARE_MEDIA.WEIXIN_CIRCLE);
			break;
		}
		case R.id.share_close_iv: {// 关闭分享界面
			dismissDialog(MSG_SHARE_DIALOG);
			break;
		}
		case R.id.mIvBoutique: {
			// A grade must be chosen first; without one SelectGradeFragment opens instead of the
			// link, and with one but no link only a toast shows.
			if (!UserBean.isSelectGrade()) {
				new PageHost.IntentBuilder(this, new SelectGradeFragment()).start();
			} else {
				if (TextUtils.isEmpty(boutiqueLink)) {
					showToast("入口地址有问题，请重新刷新页面");
					return;
				}

				new PageHost.IntentBuilder(getContext(), SecondAct.class, 5100).put("flags", 23).put("url", boutiqueLink).start();
			}
			break;
		}

		case R.id.mBtnDlgBuyCancel: {
			dismissDialog(MSG_BUY_DIALOG);

			break;
		}

		case R.id.mBtnDlgBuy: {
			// Dismisses first, then requires a buy group with a non-empty link; the trail event
			// uses courseIndex and the purchase page receives buyTimeTable as JSON.
			dismissDialog(MSG_BUY_DIALOG);

			if (buyTimeTable != null && !TextUtils.isEmpty(buyTimeTable.link)) {
				reportTrail("buy");
				
				new PageHost.IntentBuilder(this, new ParentModeFragment()).put("type", 5).put("data", JsonWrapper.toJsonString(buyTimeTable)).start();
			}else{
				showToast("售卖地址出现问题，请联系老师");
			}
			break;
		}

		case R.id.view_error: {
			// Tapping either error view reloads with the loading overlay.
			reset();
			break;
		}

		case R.id.mRlHistory: {
			new PageHost.IntentBuilder(this, new LiveHistoryFragment()).start();
			break;
		}
		case R.id.mRlTask: {
			Logger2.onEvent(statPageName,"做练习btn");
			SecondAct.gotoFrag(rootView.getContext(), 6500);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Reports CK_COURSE_TRAIL with the current courseIndex and a type string, "buy" or "share"
	 * here, so courseIndex must be set before the triggering action.
	 */
	public void reportTrail(String type){
		JsonWrapper json = new JsonWrapper();
		json.put("course_index", Integer.valueOf(courseIndex)).put("category", type);
		SyncManager.reportEvent("CK_COURSE_TRAIL", json.toString());
	}
	

	@Override
	public void onMessage(int event, int arg1, Object arg2) {
		switch (event) {
		case 103:// 分享回调
			// arg1 carries the result: -1 failed, 0 cancelled, anything else success; success
			// reports the trail, stores a per-textbook flag, closes the dialog and reloads the
			// list.
			if (arg1 == -1) {
				showToast("分享失败");
			} else if (arg1 == 0) {
				showToast("取消分享");
			} else {
				reportTrail("share");
				
				PrefsStore.putBoolean(KEY_SUBSCRIBE_SHARE, KEY_SUBSCRIBE_SHARE + textbookId, true);
				AppUtils.showToast("课程分享成功");
				// 关闭分享对话框
				dismissDialog(MSG_SHARE_DIALOG);
				requestCourses(true);
			}

			break;

		case MSG_BUY_INDEX:
			// arg2 must be a non-null Integer; a null would throw when unboxed.
			courseIndex = (Integer) arg2;
			showBuyDialog();
			break;
		case 17403: {
			String appointmentId = (String) arg2;
			// The record is submitted without the loading overlay; an empty appointment id sends
			// nothing.
			requestClassRecord(false,appointmentId);
			break;
		}
		case MSG_SHOW_TIMETABLE: {
			String lessonTip = (String) arg2;
			// An empty tip opens no dialog.
			if(TextUtils.isEmpty(lessonTip))
				return;
			showTimeTableDialog(lessonTip);
			
			break;
		}
		case MSG_SHARE_INFO: {
			String json = (String) arg2;
			if(TextUtils.isEmpty(json)){
				return;
			}
			// The course arrives as JSON; textbookId and courseIndex are stored even when the
			// share block is missing, but the dialog opens only when it is present.
			CourseBeans.CourseBean bean = JsonWrapper.fromJson(json, CourseBeans.CourseBean.class);
			if(bean ==null)
				return;
			textbookId = bean.textbookId;
			shareInfo = bean.share;
			courseIndex = bean.courseIndex;
			if(shareInfo ==null)
				return; 
			showShareDialog();
			break;
		}

		case MSG_GUIDE: {
			GuideChecker.check(this);

			break;
		}
		case MSG_RESUME_CHECK: {
			CourseLauncher.getInstance().showForceLeaveDialog(this);
			break;
		}
		// 开始上课
		case MSG_ENTER_COURSE: {
			// The network type is read first: on Wi-Fi the course is entered at once, otherwise
			// the warning dialog waits for Continue to call enterClassroom with selectedCourse.
			boolean wifiConnection = NetUtil.isWIFIConnection(DensityUtil.context);
			String json = (String) arg2;
			if (TextUtils.isEmpty(json))
				return;
			selectedCourse = JsonWrapper.fromJson(json, CourseBeans.CourseBean.class);

			if (wifiConnection) {
				CourseLauncher.enterCourse(this, selectedCourse);
			} else {
				showNotWifiDialog();
			}
			break;
		}
		case 1002:
			CourseLauncher.onCourseSelected(this, arg1, arg2);
			break;
		default:
			break;
		}

	}
	
	
	public void enterClassroom(CourseBeans.CourseBean bean){
		// A null course only shows a toast; any other course goes to CourseLauncher.enterCourse.
		if(bean== null){
			showToast("课程数据出错，无法进入教室");
			return;
		}
		if(AppConfig.DEBUG){
			CourseLauncher.enterCourse(this, bean);
		}else{
			if (UserBean.isOutSideSystem() && (bean.courseStatus == 3 || bean.courseStatus == 2)) {
				CourseLauncher.enterCourse(this, bean);
			}else{
				CourseLauncher.enterCourse(this, bean);
			}
			
		}
	}
	
	public void showNotWifiDialog() {
		if(rootView == null)
			return;

		// Inflated and filled once; later calls reuse the same view and listeners.
		if(notWifiDialogView ==null){
			notWifiDialogView = View.inflate(rootView.getContext(), R.layout.dialog_not_wifi, null);
			ViewHelper.ViewUtil.setText(notWifiDialogView, R.id.mTvTitle, "温馨提示");
			ViewHelper.ViewUtil.setText(notWifiDialogView, R.id.mTvDesc, "您正在使用移动网络,继续使用会消耗流量");
			ViewHelper.ViewUtil.setText(notWifiDialogView, R.id.btn_continue, "进入教室");
			ViewHelper.ViewUtil.setVisibility(notWifiDialogView, R.id.mTvDesc, View.VISIBLE);
			ViewHelper.ViewUtil.setClickListener(notWifiDialogView, R.id.btn_exit, this);
			ViewHelper.ViewUtil.setClickListener(notWifiDialogView, R.id.btn_continue, this);
		}
		
		
		// Shown under MSG_WIFI_CONTINUE, which onClick dismisses for both buttons.
		showDialog(MSG_WIFI_CONTINUE, notWifiDialogView, true, R.style.NormalDialog);
	}


	/**
	 * 未看过多人引导时打开引导页，否则发送引导消息
	 */
	public void checkMultiGuide() {
		// The flag is read from PrefsStore; nothing in this class writes it.
		if (!PrefsStore.getBoolean(KEY_MULTI_GUIDE, KEY_MULTI_GUIDE)) {
			new PageHost.IntentBuilder(this, new MultiGuideFragment()).start();
		} else {
			sendMessage(MSG_GUIDE, 0, Integer.valueOf(0), 0);
		}
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		requestCourses(false);
	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	public void showShareDialog() {
		if(rootView == null)
			return;

		// Inflated once; the click listeners are reattached on every show.
		if (shareDialogView ==null) {
			shareDialogView = View.inflate(rootView.getContext(), R.layout.dialog_tabletime_share, null);
		}
		
		ViewHelper.ViewUtil.setClickListener(shareDialogView, R.id.mBtnShare, this);
		ViewHelper.ViewUtil.setClickListener(shareDialogView, R.id.share_close_iv, this);

		showDialog(MSG_SHARE_DIALOG, shareDialogView, true, R.style.NormalDialog);
	}

	public void showTimeTableDialog(String toast) {
		if(rootView == null)
			return;

		if(timeTableDialogView ==null){
			timeTableDialogView = View.inflate(rootView.getContext(), R.layout.dialog_time_table, null);
			timeTableSubTitle = (CustomTextView) timeTableDialogView.findViewById(R.id.mTvDlgSubTitle);
		}
		
		// The subtitle is rewritten on every call, so the reused view always shows the latest tip.
		timeTableSubTitle.setText(toast);
		ViewHelper.ViewUtil.setClickListener(timeTableDialogView, R.id.mBtnDlgOK, this);
		ViewHelper.ViewUtil.setClickListener(timeTableDialogView, R.id.mIvDlgClose, this);

		showDialog(MSG_TIMETABLE_DIALOG, timeTableDialogView, true, R.style.NormalDialog);
	}

	public void showBuyDialog() {
		if(rootView == null)
			return;
		
		if(buyDialogView ==null){
			buyDialogView = View.inflate(rootView.getContext(), R.layout.dialog_time_table_buy2, null);
		}
		
		ViewHelper.ViewUtil.setClickListener(buyDialogView, R.id.mBtnDlgBuyCancel, this);
		ViewHelper.ViewUtil.setClickListener(buyDialogView, R.id.mBtnDlgBuy, this);

		// The subtitle uses the buy group's toast, falling back to the long-term sale string
		// resource when there is no group or its toast is empty.
		if (buyTimeTable != null) {
			ViewHelper.ViewUtil.setText(buyDialogView, R.id.mTvDlgSubTitle, TextUtils.isEmpty(buyTimeTable.toast) ? (Object) Integer.valueOf(R.string.sell_long_term_desc)
					: (Object) buyTimeTable.toast);
		} else {
			ViewHelper.ViewUtil.setText(buyDialogView, R.id.mTvDlgSubTitle, Integer.valueOf(R.string.sell_long_term_desc));
		}

		showDialog(MSG_BUY_DIALOG, buyDialogView, true, R.style.NormalDialog);
	}

	// ============================Share Begin
	// ==============================================================
	private void shareToWeixinCircle(SHARE_MEDIA share) {
		Logger2.onEvent(statPageName,"朋友圈分享");

		// shareInfo is read without a null check; this is reached only from the share dialog,
		// which MSG_SHARE_INFO opens after setting a non-null shareInfo.
		Logger2.share(this, 3).setImage(shareInfo.picUrl).setUrl(shareInfo.shareUrl)
				.setExtras(null, null, null).setTitle(shareInfo.title).setContent(shareInfo.subTitle)
				.shareTo(share);
	}

	// ============================Share End
	// ==============================================================
	
	private void requestClassRecord(boolean isLoading,String appointmentId) {
		// No appointment id, no request.
		if(TextUtils.isEmpty(appointmentId))
			return;
		
		if (isLoading) {
			showLoading(true);
		}
		
		// Three counters for this appointment are read from the k_class_record store, each key
		// ending with the appointment id.
		int inTime = PrefsStore.getInt("k_class_record", "k_class_time" + appointmentId);
		// 回答次数
		int answerTimes = PrefsStore.getInt("k_class_record", "k_record_class_answer" + appointmentId);
		// 互动次数
		int interactiveTimes = PrefsStore.getInt("k_class_record", "k_record_class_MSG" + appointmentId);

		
		// The reply comes back as MSG_SUBMIT_RECORD in onHttpOK, which opens the learning details
		// page.
		new HttpRequest().setCallback(this).setRequestCode(MSG_SUBMIT_RECORD).setUrl(ApiUrls.AFTER_CLASS_GET_INFO_URL).addParam("appointId", appointmentId)
				.addParam("inTime", inTime).addParam("answerTimes", answerTimes).addParam("interactiveTimes", interactiveTimes)
				.send(this);
	}
	
}
