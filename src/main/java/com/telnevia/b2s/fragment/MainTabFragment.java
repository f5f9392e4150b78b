/*
 * Runs the app's main screen as a bottom-tab host. The tab set, titles and icons depend on the
 * signed-in user's role, and the fragment tracks which tab is selected. The view is built once:
 * initViews creates the tabs, initData registers events and starts the user-info, gift-info and
 * permission checks, and handleArguments schedules an optional tab selection. Registered events
 * and delayed messages all arrive in onMessage, which switches tabs, shows home popups, refreshes
 * the task badge and handles logout. The task-count and gift-info requests report back through
 * onHttpOK and onHttpError. Two popup bubbles are inflated lazily from view stubs and faded out by
 * a chain of delayed messages.
 */
package com.telnevia.b2s.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHostFixs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevia.b2s.R;
import com.telnevia.b2s.account.AccountFragment2;
import com.telnevia.b2s.account.AccountFragment3;
import com.telnevia.b2s.activity.HomeAct;
import com.telnevia.b2s.activity.PrivacyAgreementAct;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.AppVersionBean;
import com.telnevia.b2s.bean.HomeInfoBean;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.config.AppConfig;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.MainApplication;
import com.telnevia.b2s.core.UserSession;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.register.SelectGradeFragment;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.util.SharedPrefs;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;

import java.util.ArrayList;

import z.store.ConfigStore;
import app.frame.ClickThrottle;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;
import app.http.CookieUtils;

/**
 * 这是主界面的 公共的实现
 */
public class MainTabFragment extends PageHost implements TabHost.OnTabChangeListener, HttpRequest.HttpCallback, ApiCodes {

	/**
	 * 第一个tab
	 */
    public static final int TAB_FIRST = 0;

    /**
     * 第二个tab
     */
    public static final int TAB_SECOND = 1;

    /**
     * 第三个tab
     */
    public static final int TAB_THIRD = 2;

    /**
     * Used as both the group and the key in SharedPrefs; the stored value is the time in seconds
     * of the last sensitive-permission check.
     */
    public static final String SDCARD_PERMISSION_KEY = "key_check_permission_sdcard";
    /**
     * 底部的4个tab点击
     */
    private static final String BOTTOM_TAB_EVENT = "底部4个tab点击";
    /**
     * Time in milliseconds of the back press that showed the exit toast; 0 means no such press
     * yet.
     */
    private long lastBackPressTime;

    /**
     * 大熊任务入口
     */
    private ImageView activeIcon;
    /**
     * Badge background and count text for the task entry; onHttpOK shows them only when the
     * fetched count is nonzero.
     */
    private ImageView activeNumBg;
    private CustomTextView activeNumText;

    /**
     * Message ids are this base plus a small offset, so MSG_SELECT_TAB is 1801 and
     * MSG_CHECK_VERSION is 1821; MSG_NONE_NEGATIVE works out to -1800.
     */
    public static final int MSG_TAB_BASE = 1800;
    public static final int MSG_NONE_NEGATIVE = -1*MSG_TAB_BASE;
    /**
     * Selects a specific tab
     * arg = tab idx, 0.. n
     */
    public static final int MSG_SELECT_TAB = MSG_TAB_BASE + 1;
    /**
     * Selects a specific tab, same as MSG_SELECT_TAB.
     */
    public static final int MSG_TAB_CHANGE = MSG_TAB_BASE + 3;
    /**
     * Opens the home intent
     */
    public static final int MSG_OPEN_HOME = MSG_TAB_BASE + 2;
    /**
     * Shows the pending home dialogs when the first tab is selected.
     */
    public static final int MSG_ENTER_LESSON = MSG_TAB_BASE + 4;
    /**
     * When handled while the first tab is selected, shows the purchase popup if one is due.
     */
    public static final int MSG_ENTER_PRACTICE = MSG_TAB_BASE + 5;
    public static final int MSG_RESERVED_1806 = MSG_TAB_BASE + 6;
    /**
     * Shows the home popup of the type given in arg, only on the first tab.
     */
    public static final int MSG_GIFT_CHECK = MSG_TAB_BASE + 8;

    /**
     * Request id of the gift info request.
     */
    public static final int MSG_GIFT_INFO = MSG_TAB_BASE + 9;
    /**
     * Same as MSG_GIFT_INFO.
     */
    public static final int MSG_MY_GIFT = MSG_TAB_BASE + 9;

    /**
     * These values, 1810 to 1813, are passed as the result of MSG_GIFT_CHECK, and each one picks a
     * different home popup in onMessage.
     */
    public static final int MSG_GIFT_LEVEL_2 = MSG_TAB_BASE + 10;
    public static final int MSG_GIFT_LEVEL_3 = MSG_TAB_BASE + 11;
    public static final int MSG_GIFT_LEVEL_4 = MSG_TAB_BASE + 12;
    public static final int MSG_GIFT_LEVEL_5 = MSG_TAB_BASE + 13;

    /**
     * Carries a String in data, which onMessage stores in pendingText.
     */
    public static final int MSG_SET_PENDING_TEXT = MSG_TAB_BASE + 14;
    /**
     * Posted after a pop is shown; when handled it starts fading both pops through hidePops.
     */
    public static final int MSG_HIDE_POP_DELAY = MSG_TAB_BASE + 15;
    /**
     * Posted 1000 ms after a fade starts; a result of 0 hides the fruit pop and 1 hides the
     * teacher pop.
     */
    public static final int MSG_FADE_POP = MSG_TAB_BASE + 16;
    /**
     * Carries the bubble text as a String in data.
     */
    public static final int MSG_SHOW_TEA_POP = MSG_TAB_BASE + 17;
    //获取任务数并展示
    public static final int MSG_TASK_NUM = MSG_TAB_BASE + 18;
    /**
     * The result carries the minimum interval in seconds between task-count requests.
     */
    public static final int MSG_REFRESH_TASK = MSG_TAB_BASE + 19;
    /**
     * Sent just before switching to a different tab.
     */
    public static final int MSG_SCROLL_TOP = MSG_TAB_BASE + 20;
    /**
     * Posted 1000 ms after each onResume so the version dialogs are checked off the resume path.
     */
    public static final int MSG_CHECK_VERSION = MSG_TAB_BASE + 21;
    /**
     * 参数中要选中的tab的key
     */
    public static final String KEY_SELECT_TAB = "select_tab";
    /**
     * 表示需要某个tab有红点显示的key
     */
    public static final String KEY_RED_DOT = "redDot";
    /**
     * 最新约考对应的时间戳
     */
    public static final String KEY_LAST_EXAM_BOOK_TIME = "lastExamBookTime";
    /**
     * Makes the logout branch of onMessage run only once, even if the event arrives again.
     */
    private boolean loggedOut;

    private FragmentTabHostFixs tabHost;
    /**
     * onClick drops taps that this throttle reports as too fast.
     */
    private ClickThrottle clickGuard = new ClickThrottle();

    /**
     * Default tab set, replaced in initViews once a user is signed in. Entries at the same index
     * in tabClasses, tabTitles, tabNormalIcons, tabSelectedIcons and tabColors describe one tab,
     * because createTabView and onTabChanged index all of them by tab position.
     */
    private Class[] tabClasses = {
            NewLessonFragment2.class,
            ForeignTeacherFragment.class,
            AccountFragment3.class,
    };

    private int[] tabNormalIcons = {
            R.drawable.ic_happy_practice_normal,
            R.drawable.ic_tab_lesson_normal,
            R.drawable.ic_account_normal,
    };

    private int[] tabSelectedIcons = {
            R.drawable.ic_happy_practice,
            R.drawable.ic_tab_lesson,
            R.drawable.ic_account,
    };

    /**
     * Also serve as the tab tags; onTabChanged finds the selected index by matching the tab id
     * against these strings.
     */
    private String[] tabTitles = {"首页", "外教课", "我的"};

    private int[] tabColors = {
    		R.color.blue_25b7ff,
    		R.color.blue_25b7ff,
    		R.color.blue_25b7ff,
    };

    /**
     * Filled in creation order by createTabView, so entry i belongs to tab i.
     */
    private ArrayList<TextView> tabTitleViews = new ArrayList<TextView>();
    private ArrayList<ImageView> tabIconViews = new ArrayList<ImageView>();

    private ArrayList<View> tabRootViews = new ArrayList<View>();



    /**
     * Index 1, the second tab, is selected when the host is built.
     */
    private int defaultTab = TAB_SECOND;
    /**
     * 上次刷新活跃任务的时间戳
     */
    private long lastTaskRefreshTime = 0;
    /**
     * 正在请求活跃任务接口
     */
    private boolean taskRequesting = false;


    /**
     * Index last selected by a click or a select message; onClick compares against it to tell a
     * re-tap from a switch.
     */
    private int currentTab = 0;


    /**
     * 果实奖励对应的view
     */
    private View fruitPopView;
    /**
     * 果实奖励对应的view
     */
    private TextView fruitPopText;

    /**
     * Set together with hasPendingText when MSG_SET_PENDING_TEXT arrives.
     */
    private String pendingText;
    private boolean hasPendingText;
    /**
     * 老师消息提醒
     */
    private View teaPopView;
    private TextView teaPopTipsText;

    /**
     * Builds the view only while rootView is null. Once built, the same view, tab host and event
     * registrations are reused when the view is requested again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    	if  ( null == rootView ) {
            rootView = inflater.inflate(R.layout.frg_home, null);
            setPageName("主界面(Home)");
            initViews();
            initData();
            // Called after initViews so the tab host already exists when the delayed select
            // message is handled.
            handleArguments(getArguments());
    	}
        return rootView;
    }

    private void initViews() {
        // findView needs rootView, which is why initViews runs after the inflate.
        activeIcon = (ImageView) findView(R.id.mIvActive);
        activeNumBg = (ImageView) findView(R.id.mIvActiveNumBg);
        activeNumText = (CustomTextView) findView(R.id.mTvActiveNum);
        // With no current user the default three-tab set is kept.
        UserBean bean = PrefKeys.UserSession.getCurrentUser();

        if (null != bean) {
        	try {
	        	// Saves the user's latest exam booking time under the red-dot group. A full
	        	// database is reported to the user with a toast; any other failure is only
	        	// printed.
	        	ConfigStore.PrefsStore.putString(KEY_RED_DOT, KEY_LAST_EXAM_BOOK_TIME, bean.lastExamBookTime);
	        } catch (SQLiteFullException e) {
	        	showToast("你的磁盘可能已满");
	            e.printStackTrace();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
            // Teachers get three tabs, but only the classes and titles change; the default three
            // icon and colour entries still apply. All other users get four tabs with matching
            // arrays.
            if ( UserBean.isTeacher()){
                tabClasses = new Class[] { LessonFragment.class, TeacherClassFragment.class,AccountFragment2.class};
                tabTitles = new String[] {"学英语", "班级管理", "我的"};
            } else {
            	tabClasses = new Class[] {
            			NewLessonFragment2.class,
            			ForeignTeacherFragment.class,
                        FindFragment.class,
            			AccountFragment3.class,
            	};
            	tabTitles = new String[] {"首页",  "外教课", "发现", "我的"};
            	tabNormalIcons = new int[] {
            			R.drawable.ic_happy_practice_normal,
            			R.drawable.ic_tab_lesson_normal,
            			R.drawable.ic_tab_find_normal,
            			R.drawable.ic_account_normal,
                };
            	
            	tabSelectedIcons = new int[] {
        			R.drawable.ic_happy_practice,
        			R.drawable.ic_tab_lesson,
        			R.drawable.ic_tab_find,
        			R.drawable.ic_account,
                };
            	
            	tabColors = new int[] {
            			R.color.blue_25b7ff,
                        R.color.blue_25b7ff,
                        R.color.blue_25b7ff,
                        R.color.blue_25b7ff,
                };
            }
        }

        if ( null == rootView) {
            return;
        }

        tabHost = (FragmentTabHostFixs) findView(android.R.id.tabhost);
        // The child fragment manager, passed through tabHost.fix, hosts the tab fragments, and
        // their content goes into mFlGroup.
        tabHost.setup(rootView.getContext(), tabHost.fix(getChildFragmentManager()), R.id.mFlGroup);
        tabHost.setOnTabChangedListener(this);

        // Only the title list is cleared before the tabs are rebuilt; the icon list keeps its
        // entries.
        if (tabTitleViews.size() > 0) {
        	tabTitleViews.clear();
        }

        // Each tab's tag is its title, and createTabView appends that tab's views to the lists in
        // the same order.
        for (int i = 0; i < tabClasses.length; i++) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTitles[i]).setIndicator(createTabView(i));
            tabHost.addTab(tabSpec, tabClasses[i], null);
        }

        tabHost.setCurrentTab(defaultTab);
        // Keeps currentTab in step with the host so the first tap on the default tab counts as a
        // re-tap.
        currentTab = defaultTab;
    }

    private void initData() {
        // Each registered id is delivered to onMessage.
        registerEvent(MSG_TAB_CHANGE);
        registerEvent(MSG_ENTER_LESSON);
        registerEvent(MSG_ENTER_PRACTICE);
        registerEvent(MSG_OPEN_HOME);
        registerEvent(MSG_GIFT_CHECK);
        registerEvent(MSG_SET_PENDING_TEXT);
        registerEvent(MSG_SHOW_TEA_POP);
        // 注销结果
        registerEvent(20201);
        
        SyncManager.requestUserInfo();
        AppConfig.LISTENER = new ConfigStore.ConfigKey("mtanswer");

        // Starts the frame animation on the task entry icon.
        AnimUtil.startFrameAnim(activeIcon,R.drawable.animation_activetask);
        requestGiftInfo();
        checkPermissionPeriod();

        // shouldShowGradeGuide also records today's date, so the grade screen opens at most once a
        // day.
        if (shouldShowGradeGuide()) {
        	new IntentBuilder(this, new SelectGradeFragment()).start();
        }
    }
    /**
     * 检查敏感权限的变化
     */
    private void checkPermissionPeriod() {
        // Re-runs the check at most every two days, because 2*86400 is 172800 seconds. For
        // example, with a stored 1000, at now = 173001 the gap of 172001 is too small and nothing
        // happens; at 173801 the permissions are checked. The stamp is updated only when a check
        // runs.
        if (null == rootView) {
            return;
        }
        // The application context has to be set before SharedPrefs is read.
        SharedPrefs.setAppContext(rootView.getContext());
        int now = SyncManager.nowSeconds();
        //离上次检查是否超过两天了
        if (now - SharedPrefs.getInt(SDCARD_PERMISSION_KEY, SDCARD_PERMISSION_KEY) > 2*86400) {
            //检查
            PermissionUtil.checkFragmentPermissions(this, new int[]{
                    18930
            });
            SharedPrefs.putInt(SDCARD_PERMISSION_KEY, SDCARD_PERMISSION_KEY, now);
        }
    }
    /**
     * 是否显示选年级的引导
     * <p>
     * 条件:
     * 1. 当天未提示过
     * 2. 未设置过 年级
     * </p>
     */
    public boolean shouldShowGradeGuide() {
        // Returns false if the guide was already considered today. Otherwise it first stores
        // today's date, so later calls on the same day return false, and then returns true only
        // when a user exists whose grade is 0.
        int now = SyncManager.currentDay();
        int latest =  ConfigStore.PrefsStore.getInt("GradeDate", "date");
        if (latest == now)
            return false;
        else {
            ConfigStore.PrefsStore.putInt("GradeDate", "date", SyncManager.currentDay());
            UserBean user = PrefKeys.UserSession.getCurrentUser();
            return null != user && user.grade == 0;
        }
    }
    /**
     * 创建tab选择的item
     */
    private View createTabView(int index) {
        // Builds one tab indicator. Its root view is tagged with the tab index and uses this
        // fragment as its click listener, so tab taps arrive in onClick. The title and icon views
        // are added to the lists that onTabChanged restyles.
        if (null == rootView) {
            return null;
        }
        View v = View.inflate(rootView.getContext(), R.layout.item_tab, null);
        TextView tv = (TextView) v.findViewById(R.id.mTvIcon);
        View rootTabView = v.findViewById(R.id.rl_tab_root);
        rootTabView.setTag(Integer.valueOf(index));
        rootTabView.setOnClickListener(this);
        ImageView iv = (ImageView) v.findViewById(R.id.mIvIcon);
        ImageView reddot = (ImageView) v.findViewById(R.id.iv_read_dot);
        iv.setImageResource(tabNormalIcons[index]);

        tabTitleViews.add(tv);
        tabIconViews.add(iv);
        
        // Tab 0 starts styled as selected; onTabChanged later resets all tabs and highlights the
        // real selection.
        if ( index == 0 ){
            tv.setTextColor(rootView.getResources().getColor(tabColors[0]));
            iv.setImageResource(tabSelectedIcons[index]);
        } 

		// Users outside the system get a grey title on every tab, which overrides the selected
		// colour set above.
		if (UserBean.isOutSideSystem()) {
			tabTitleViews.get(index).setTextColor(rootView.getResources().getColor(R.color.gray_999999));
		}
        
        ViewHelper.ViewUtil.setText(v, R.id.mTvIcon, tabTitles[index]);
        return v;
    }


    /**
     * Tab taps are read from the root view's Integer tag. Tapping the current tab calls reset on
     * its fragment if that fragment is a BaseTitleFragment, found through the current tab tag.
     * Tapping a different tab sends MSG_SCROLL_TOP first and then switches.
     */
    @Override
    public void onClick(View v) {
        if ( clickGuard.isFastClick() ) {
            return;
        }

        switch (v.getId()) {
            case R.id.rl_tab_root: {
                Object tag = v.getTag();
                if (tag instanceof Integer) {
                    int index = (Integer) tag;
                    if (currentTab == index) {
                        String tag2 = tabHost.getCurrentTabTag();
                        Fragment fragAtIndex = getChildFragmentManager().findFragmentByTag(tag2);

                        if (fragAtIndex instanceof BaseTitleFragment) {
                            ((BaseTitleFragment)fragAtIndex).reset();
                        }
                    } else {
                        sendEvent(MSG_SCROLL_TOP, 0, null);
                        tabHost.setCurrentTab(index);
                    }
                    currentTab = index;
                }
                break;
            }
            // Logs the tap and opens a second-level screen with the fixed values shown.
            case R.id.mRlActive: {
                Logger2.onEvent("大熊任务入口","点击次数");
                SecondAct.gotoFrag(rootView.getContext(), 12100, "kEntryFrag", "bear_guardian");
                break;
            }
            // Hides the fruit pop and jumps to tab index 3. Clearing fruitPopVisible stops
            // hidePops from fading the pop again.
            case R.id.tv_fruit_type: {
                if (null != fruitPopView) {
                    Logger2.onEvent("果实奖励气泡提醒", "点击"); 
                    fruitPopView.setVisibility(View.GONE);
                    tabHost.setCurrentTab(3);
                    currentTab = 3;
                    fruitPopVisible = false;
                }
                break;
            }
            // Hides the teacher pop and jumps to tab index 1, clearing its visible flag for the
            // same reason.
            case R.id.tv_pop_tips: {
                if (null != teaPopView) {
                    teaPopView.setVisibility(View.GONE);
                    tabHost.setCurrentTab(1);
                    currentTab = 1;
                    teaPopVisible = false;
                }
                break;
            }
        }
    }

    /**
     * 选中参数中指定的tab, 取值：[0,n].
     */
    public void handleArguments(Bundle argument) {
        // A missing KEY_SELECT_TAB reads as -1 and is ignored; otherwise MSG_SELECT_TAB is posted
        // after 20 ms with the index as its result.
        if (null != argument) {
            int tab = argument.getInt(KEY_SELECT_TAB, -1);
            if (tab > -1) {
                sendMessage(MSG_SELECT_TAB, tab, null, 20);
            }
        }
    }

    /**
     * Each resume asks for a task-count refresh, which refreshActivityTask may skip, and schedules
     * the version check.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshTaskNum();
        //异步检查版本信息
        sendMessage(MSG_CHECK_VERSION, 0, Integer.valueOf(0), 1000);
    }

    /**
     * 刷新活跃任务
     * @param refreshTime 刷新时间间隔(秒)
     */
    private void refreshActivityTask(int refreshTime) {
        // 判断网络连接是否可用
        if (!NetUtil.checkNet(getContext())) {
            // The first of three gates: no network means no request.
            log("网络连接失败，请重试 >>>");
            return;
        }
        // 判断是否在刷新间隔内
        if (SyncManager.nowSeconds() - lastTaskRefreshTime < refreshTime) {
            // Reached while still inside the interval. For example, with refreshTime 2 and a last
            // success at 100 seconds, a call at 101 stops here and a call at 102 goes on.
            // lastTaskRefreshTime is set only on success, so a failed request does not delay the
            // next try.
            log("刷新活跃任务未到" + refreshTime + "秒 >>>  SyncMgr.curSec()="
                    + SyncManager.nowSeconds() + " mRefreshTime=" + lastTaskRefreshTime);
            return;
        }
        // 判断当前是否正在请求
        if (taskRequesting) {
            log("正在请求中，稍后尝试 getMyTaskNum接口 >>>");
            return;
        }
        // Marks a request in flight so overlapping calls stop at the gate above; both HTTP
        // callbacks clear the flag.
        taskRequesting = true;
        // 请求获取活跃任务
        new HttpRequest().setRequestCode(MSG_TASK_NUM).setUrl(ApiUrls.STUDENT_TASK_NUM_URL).setCallback(this).send(this);
    }

    /**
     * Requests current gifts.
     */
    private void requestGiftInfo() {
    	// On success, onHttpOK caches the new-package part of the response.
    	new HttpRequest().setCallback(this).setRequestCode(MSG_GIFT_INFO).setUrl(ApiUrls.INFO_INDEX_URL).send(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The first press, or any press more than 2000 ms after the last toast, shows the exit toast
     * and consumes the event by returning true. A second press within 2000 ms, or at exactly 2000
     * ms, returns false and leaves the event to the caller.
     */
    @Override
    public boolean onBackPressed() {
        long now = System.currentTimeMillis();
        if ( 0 == lastBackPressTime
                || now - lastBackPressTime > 2000) {
            //延时2秒
            lastBackPressTime = now;
            Toast.makeText(getActivity(), R.string.string_exit, Toast.LENGTH_SHORT).show();
            return true;
        } else if ( now - lastBackPressTime < 2000) {
            return false;
        }
        return false;
    }

    /**
     * Handles both registered events and this fragment's own delayed messages. The popup branches
     * check currentTabIndex, which only onTabChanged sets, and not currentTab.
     */
    @Override
    public void onMessage(int resultType, int result, Object data) {
        switch (resultType) {
        // Runs once, guarded by loggedOut; a result of 10116 also shows a toast. The order is
        // fixed: set the flag, clear the first-install flag, finish the activities and open the
        // privacy screen, then clear the login data.
        case 20201:
            if ( loggedOut )
                return;

            if (result == 10116) {
                showToast("您的账号已注销成功");
            }
            loggedOut = true;
            SharedPrefs.putBoolean("isFirstInstall", "isFirstInstall", Boolean.valueOf(false));
            gotoPrivacyAgreement();
            clearLoginData();
            break;
        // Both ids select the tab given in result; currentTab is updated even when the host does
        // not exist yet.
        case MSG_SELECT_TAB:
        case MSG_TAB_CHANGE: {
        	if (tabHost != null) {
        		tabHost.setCurrentTab(result);
        	}
            currentTab = result;
            break;
        }
        case MSG_ENTER_LESSON: {
        	if (currentTabIndex == 0) {

        		HomePopupFragment.showAllPendingDialogs(this);
			}
        	break;
        }
        case MSG_ENTER_PRACTICE: {
			if (currentTabIndex == 0) {

    			HomePopupFragment.showPurchaseIfNeeded(this);

			}
        	break;
        }
        // Opens HomeAct with the kFID extra and then closes this page.
        case MSG_OPEN_HOME: {
            if (null == rootView) {
                    return;
            }

            Intent homeIntent = new Intent(rootView.getContext(), HomeAct.class);
            homeIntent.putExtra("kFID", 1200);
            startActivity(homeIntent);
            close(false);

            break;
        }
        // Ignored unless the first tab is selected. The result picks the popup: MSG_GIFT_INFO the
        // test popup, and the four level ids the game, post, ask and holiday popups.
        case MSG_GIFT_CHECK: {
            if (currentTabIndex != 0 ) {
                    return;
            }
            if (result == MSG_GIFT_INFO) {

    			HomePopupFragment.showTestIfNeeded(this);

            } else if (result == MSG_GIFT_LEVEL_2) {

            	HomePopupFragment.showGameIfNeeded(this);

            } else if (result == MSG_GIFT_LEVEL_3) {

            	HomePopupFragment.showPostIfNeeded(this);
            	
            } else if (result == MSG_GIFT_LEVEL_4) {

            	HomePopupFragment.showAskIfNeeded(this);
            	
            } else if (result == MSG_GIFT_LEVEL_5) {

            	HomePopupFragment.showHolidayIfNeeded(this);
            }
            break;
        }
        // refreshTaskNum sends 2 here, giving a two-second minimum gap.
        case MSG_REFRESH_TASK: {
            refreshActivityTask(result);
            break;
        }
        case MSG_SET_PENDING_TEXT: {
            if (data instanceof String) {
                pendingText = (String)data;
                hasPendingText = true;
            }
            break;
        }
        case MSG_SHOW_TEA_POP: {
            if (data instanceof  String) {
                showTeaPop((String) data);
            }
            break;
        }
        // Fires 1000 ms after hidePops starts a 1000 ms alpha animation, so the view is set to
        // GONE as the fade ends.
        case MSG_FADE_POP: {
            // result 0 is the fruit pop, which is kept for reuse. result 1 is the teacher pop,
            // which is also kept for reuse.
            if (result == 0 && null != fruitPopView) {
                fruitPopView.clearAnimation();
                fruitPopView.setVisibility(View.GONE);
            } else if (result == 1 && null != teaPopView) {
                teaPopView.clearAnimation();
                teaPopView.setVisibility(View.GONE);
            }
            break;
        }
        case MSG_HIDE_POP_DELAY: {
            hidePops();
            break;
        }
        // Shows the home dialogs unless the saved version info asks for Wi-Fi only and the device
        // is not on Wi-Fi.
        case MSG_CHECK_VERSION:
        	AppVersionBean appVer = SyncManager.loadVersionBean();
        	boolean wifi = NetUtil.isWIFIConnection(DensityUtil.context);
        	boolean shouldShow = true;
        	if (appVer.showOnlyWifi) {
            	if (wifi) {
                	shouldShow = true;
                } else {
                	shouldShow = false;
                }
			}
        	if (shouldShow) {

        		HomePopupFragment.showHomeDialogs(this);

			}
        	break;
        }
    }

    /**
     * Marks the pop visible and inflates the stub only the first time, reusing the same view
     * afterwards. It then schedules the fade 10000 ms later.
     */
    private void showFruitPop(String tip) {
        fruitPopVisible = true;
        if (null == fruitPopView) {
            fruitPopView = ((ViewStub) findView(R.id.vs_fruit_pop)).inflate();
            fruitPopText = ((TextView) fruitPopView.findViewById(R.id.tv_fruit_type));
        }

        fruitPopView.setVisibility(View.VISIBLE);
        sendMessage(MSG_HIDE_POP_DELAY, 1, null, 10000);
        fruitPopText.setText(tip);
    }

    /**
     * Inflates the teacher stub on first use, or returns without showing if the stub is not found.
     * The fade is scheduled 5000 ms later.
     */
    private void showTeaPop(String tip) {
        teaPopVisible = true;
        if (null == teaPopView) {
            ViewStub viewStub = (ViewStub) findView(R.id.vs_tea_msg_pop);
            if (viewStub == null) {
                return;
            }
            teaPopView = viewStub.inflate();
            teaPopTipsText = (TextView) teaPopView.findViewById(R.id.tv_pop_tips);
        }

        teaPopView.setVisibility(View.VISIBLE);
        sendMessage(MSG_HIDE_POP_DELAY, 1, null, 5000);
        teaPopTipsText.setText(tip);
    }
    /**
     * Gate hidePops; each flag is set when its pop is shown and cleared when its fade starts or
     * its pop is tapped.
     */
    private boolean fruitPopVisible = true;
    private boolean teaPopVisible = true;
    /**
     * Starts a 1000 ms alpha fade from 1 to 0 on each pop that is still marked visible, then posts
     * MSG_FADE_POP with 0 for the fruit pop and 1 for the teacher pop to hide it after the fade.
     */
    private void hidePops()
    {
        if (null != fruitPopView && fruitPopVisible) {
            fruitPopVisible = false;
            AnimUtil.alpha(fruitPopView, true, 1.0f, 0.0f, 0, 1000, false);
            sendMessage(MSG_FADE_POP, 0, null, 1000);
        }
        if (null != teaPopView && teaPopVisible) {
            teaPopVisible = false;
            AnimUtil.alpha(teaPopView, true, 1.0f, 0.0f, 0, 1000, false);
            sendMessage(MSG_FADE_POP, 1, null, 1000);
        }
    }

    /**
     * Index derived from the tab id in onTabChanged; the popup branches of onMessage read it.
     */
    private int currentTabIndex = 0;
    /**
     * Resets every title and icon to the normal style and fades any pops. It then maps tabId to an
     * index by matching it against tabTitles, for example a tabId equal to tabTitles[1] gives
     * index 1, and highlights only that tab. An unmatched id keeps the previous index. Index 0
     * shows pending home dialogs, and index 1 shows the new-function popup for non-teachers.
     */
    @Override
    public void onTabChanged(String tabId) {
        if ( null == rootView) {
            return;
        }

        int defaultColorId = R.color.black_ffbcbcbc;
		if (UserBean.isOutSideSystem()) {
			defaultColorId = R.color.gray_999999;
		}
        for (int i = 0; i < tabTitleViews.size(); i++) {
            tabTitleViews.get(i).setTextColor(rootView.getResources().getColor(defaultColorId));
        }

        for (int i = 0; i < tabIconViews.size(); i++) {
            tabIconViews.get(i).setImageResource(tabNormalIcons[i]);
        }

        hidePops();



        if (tabId.equals(tabTitles[0])) {
            Logger2.onEvent("底部4个tab点击", "学英语");
            currentTabIndex = 0;

            HomePopupFragment.showAllPendingDialogs(this);

        } else if (tabId.equals(tabTitles[1])) {
            Logger2.onEvent("底部4个tab点击", "练习本");
            currentTabIndex = 1;

            if ( !UserBean.isTeacher() ) {
            	
            	HomePopupFragment.showNewFunctionIfNeeded(this);

            }
        } else if (tabId.equals(tabTitles[2])){
        	Logger2.onEvent("底部4个tab点击", "家长圈");
            currentTabIndex = 2;
        } else if (tabId.equals(tabTitles[3])){
        	Logger2.onEvent("底部4个tab点击", "开心练");
            currentTabIndex = 3;
        }

        // Uses the same index into the title, icon and colour lists, so they must line up with the
        // tab order.
        tabTitleViews.get(currentTabIndex).setTextColor(rootView.getResources().getColor(tabColors[currentTabIndex]));
        tabIconViews.get(currentTabIndex).setImageResource(tabSelectedIcons[currentTabIndex]);
        // 老师和外教系统没有活跃任务
        refreshTaskNum();
    }

    /**
     * Only users who are neither teachers nor outside the system have a task count; the refresh is
     * posted with no delay and a two-second minimum interval.
     */
    public void refreshTaskNum() {
        if (!UserBean.isTeacher() && !UserBean.isOutSideSystem()) {
        	sendMessage(MSG_REFRESH_TASK, 2, Integer.valueOf(0), 0);
        }
    }

    /**
     * A task-count failure clears the in-flight flag so the next refresh can run; a gift-info
     * failure is only logged.
     */
    @Override
    public void onHttpError(int id, int type, String tip, Throwable m) {
        switch (id) {
        case MSG_GIFT_INFO:
                // 提示信息
                log("获取我的礼包接口失败");
                break;
        case MSG_TASK_NUM:
                taskRequesting = false;
                log("获取活跃任务接口失败 >>>");
                break;
        }
    }

    /**
     * Branches on response.code against the request ids and always returns false. Gift info caches
     * newPackage as JSON under my_gift_picbook/isShow. The task branch records the success time,
     * reads data.taskNum with 0 as the default, and hides the badge when the count is 0.
     */
    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        switch (response.code) {
        case MSG_GIFT_INFO:
            HomeInfoBean homeInfoBean = response.getBean(HomeInfoBean.class, new String[]{"data"});
            if (null == homeInfoBean) {
                    // 提示信息
                    log("获取我的礼包接口 homeInfoBean == null");
            }else {
                // 缓存新礼包信息
            	if (null != homeInfoBean.newPackage) {
            		ConfigStore.PrefsStore.putString("my_gift_picbook", "isShow", JsonWrapper.toJsonString(homeInfoBean.newPackage));
            	}
            }
            break;
            case MSG_TASK_NUM: {
                taskRequesting = false;
                lastTaskRefreshTime = SyncManager.nowSeconds();
                // 解析协议
                int taskNum = response.getInt(0, new String[]{"data", "taskNum"});
                if (taskNum==0) {
                    activeNumText.setText("");
                    activeNumBg.setVisibility(View.INVISIBLE);
                    activeNumText.setVisibility(View.INVISIBLE);
                } else {
                    activeNumText.setText(taskNum + "");
                    activeNumBg.setVisibility(View.VISIBLE);
                    activeNumText.setVisibility(View.VISIBLE);
                }
                log("获取活跃任务接口成功 >>>");
                break;
            }
        }
        return false;
    }
    /** 
    *
    * @Description: 关闭当前页面, 清栈并跳转隐私协议页
    */
    private void gotoPrivacyAgreement() {
        // Finishes this activity and every activity in the application's stack, then starts
        // PrivacyAgreementAct from the saved view's context.
        if ( null == rootView ) {
            return;
        }

        getActivity().finish();

        MainApplication.getInstance().getComponent()
                .activityStack.finishAll();

        Intent intent = new Intent(rootView.getContext(), PrivacyAgreementAct.class);
        rootView.getContext().startActivity(intent);
    }


    /** 
   *
   * @Description: 取消通知, 执行注销并清空Cookie
   */
    private void clearLoginData() {
        // Shows the loading state, cancels every notification of this app, then logs out through
        // UserSession, whose onLogout callback resets the WebView cookie.
        if ( null == rootView ) {
            return;
        }
        showLoading(true);
        NotificationManager nmgr = (NotificationManager)rootView.getContext().getSystemService( Context.NOTIFICATION_SERVICE);
        nmgr.cancelAll();
        new UserSession(rootView.getContext()) {

			@Override
			public void onLogout(int msgRet, boolean bIsForce) {
                //清空Cookie
				CookieUtils.setWebViewCookie(null, "");
			}
		}.logout();
    }
    
    
}
