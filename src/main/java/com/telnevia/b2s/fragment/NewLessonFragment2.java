/*
 * Builds a home screen as one pull-to-refresh list whose adapter chains fixed groups: a top
 * spacer, a banner pager, a course grid, hot-sale rows, B2S-sale rows, an "about" strip and an
 * error view. loadHome checks the network and requests the home data. onHttpOK copies each section
 * of the response into fields, and bindHome then appends row ids in group order, falling back to
 * an empty view when only the spacer row remains. A separate message request fetches messages
 * newer than the newest stored one, saves them and sets the unread dot. onResume schedules that
 * check and onPause cancels it, while handler messages and banner callbacks drive reloads and
 * banner clicks.
 */
package com.telnevia.b2s.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.adapter2.HomeAboutAdapter;
import com.telnevia.b2s.adapter2.HomeCourseAdapter;
import com.telnevia.b2s.bean.AccountMsgBean;
import com.telnevia.b2s.bean.AppVersionBean;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.home.HomeListBean;
import com.telnevia.b2s.bean.home.LearnHomeList;
import com.telnevia.b2s.bean.teacher.AdBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.course2.B2SSellAdapter;
import com.telnevia.b2s.course2.DubbingAdapter;
import com.telnevia.b2s.course2.HomeSellAdapter;
import com.telnevia.b2s.home.store.AccountMsgDao;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.view.BannerAdapter;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;
import app.adapter.CompositeAdapter;
import app.adapter.SingleViewGroup;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页－>新课程展示类
 */
public class NewLessonFragment2 extends BaseTitleFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        ListConstants, HttpRequest.HttpCallback, ApiCodes, PullRefreshListView.PullRefreshListener, BannerAdapter.BannerItemCallbacks {

    /**
     * Static, so the "_O" suffix set in initViews for out-of-system users stays for every later
     * instance in the same process.
     */
    public static String logTag = "Open_mouth_practice";
    /**
     * These codes serve both as HTTP request codes and as handler message ids dispatched in
     * onMessage, so each must stay distinct from the others handled there, including the literal
     * 5107.
     */
    public final static int REQ_HOME_BASE = 14600;
    public final static int REQ_HOME_LIST = 14601;
    //查看最新的消息
    public final static int REQ_ACCOUNT_MSG = 14602;
    public final static int MSG_RELOAD_HOME = 14603;
    //计算未读信息的数量
    public final static int MSG_CHECK_UNREAD = 14604;
    //检查更新
    public final static int REQ_APP_VERSION = 14605;
    public final static int REQ_HOME_EXTRA = 14606;
    //消息提示框
    public final static int REQ_DIALOG = 14607;
    //更新 needRefresh 标识
    public final static int REQ_SHOW_BANNER_RESUME = 14608;

    private PullRefreshListView listView;
    private BannerAdapter bannerAdapter;
    private UserBean user;
    private String userKey;
    /**
     * Message text from the latest home response, reused as the error or empty-state text.
     */
    private String listMessage;
    /**
     * Made visible by showError and invisible once data binds; it is also handed to the list's
     * scroll listener.
     */
    private RelativeLayout titleBar;//有进度条的那个标题
    private ImageView unreadDot;
    private View shareDialogView;
    private View errorView;
    private TextView errorTitle;
    private TextView errorSubtitle;
    private ImageView errorImage;

    /**
     * Section lists are taken from homeData on each successful load, and null means the section is
     * absent; bindHome reads them to decide which rows exist.
     */
    private List<AdBean> bannerList = null;
    private List<HomeListBean.ActiveCourseInfo> courseInfoList = null;
    private List<HomeListBean.SellInfo> sellList = null;
    private List<HomeListBean.B2SSellBean> b2sSellList = null;
    private List<HomeListBean.ActiveAbout> aboutList = null;
    private List<LearnHomeList.Dialog> dialogList = null;

    /**
     * 是否需要刷新页面
     */
    private boolean needRefresh;


    /**
     * Holds the inflated layout_lesson_error view, which becomes the last adapter group through
     * errorHolder.
     */
    private View loadingView;
    /**
     * Concatenates the groups; bindHome fills the list returned by getItemIds with one id per
     * visible row.
     */
    private CompositeAdapter concatAdapter;
    private HomeSellAdapter sellHolder;
    private B2SSellAdapter b2sSellHolder;

    private HomeAboutAdapter aboutAdapter;
    private HomeCourseAdapter courseAdapter;


    public static final int LIST_ROW_COUNT = 5;

    private RecyclerView courseRecycler;
    private RecyclerView aboutRecycler;
    private ViewPager bannerPager;
    private LinearLayout dotsLayout;


    /**
     * Each SingleViewGroup wraps one prebuilt view, so its section contributes at most one row (id
     * from getItemId(0)).
     */
    private SingleViewGroup bannerHolder;
    private SingleViewGroup courseHolder;
    private SingleViewGroup aboutHolder;
    private SingleViewGroup errorHolder;
    private SingleViewGroup spaceHolder;


    private CustomTextView courseTitle;
    private CustomTextView aboutTitle;
    /**
     * Latest parsed home bean; bindHome and trackBannerClick read its user flags, and it becomes
     * null when a response carries no data.
     */
    private HomeListBean homeData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is kept across re-creation, so views, adapters and the first load are
        // built only once per fragment.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_new_lesson_outside, null);
            setPageName("3.6.0新首页");
            initViews();
            initData();
        }
        return rootView;
    }

    /**
     * Inflates each section with no parent and wraps it in a group; bindHome appends ids in the
     * same order the groups are added here.
     */
    private void initViews() {
        if (UserBean.isOutSideSystem()) {
            logTag = "Open_mouth_practice_O";
        }
        //消息
        ViewUtil.setClickListener(rootView, R.id.rl_msg, this);
        //点击"一对一外教"
        ViewUtil.setClickListener(rootView, R.id.mRlOne2One, this);

        titleBar = findView(R.id.RlTitle);
        unreadDot = findView(R.id.iv_msg_unread);
        errorView = findView(R.id.view_error);

        errorImage = errorView.findViewById(R.id.iv_error_bg);
        errorTitle = errorView.findViewById(R.id.tv_error_content1);
        errorSubtitle = errorView.findViewById(R.id.tv_error_content2);
        errorView.setOnClickListener(this);


        //初始化了错误页面的View
        loadingView = View.inflate(rootView.getContext(), R.layout.layout_lesson_error, null);

        //仅仅是 活动 banner
        View adLayout = View.inflate(rootView.getContext(), R.layout.item_newlesson_ad, null);
        bannerPager = adLayout.findViewById(R.id.vp_ad);
        dotsLayout = adLayout.findViewById(R.id.mLlDots);
        // Keeps two pages on each side alive while the banner auto-scrolls; the 10dp margin
        // matches the value passed to BannerAdapter in initData.
        bannerPager.setOffscreenPageLimit(2);
        bannerPager.setPageMargin(DensityUtil.dpToPx(10.0F));

        View layoutHomeCourseInfo = View.inflate(rootView.getContext(), R.layout.item_home_active_course_info, null);
        courseRecycler = layoutHomeCourseInfo.findViewById(R.id.mRecyclerCourseInfoView);
        courseTitle = layoutHomeCourseInfo.findViewById(R.id.mTvCourseInfoTitle);
        // Starting span count; bindHome swaps in a one- or two-column manager depending on how
        // many courses arrive.
        GridLayoutManager courseLayoutManager = new GridLayoutManager(rootView.getContext(), 2);
        courseRecycler.setLayoutManager(courseLayoutManager);
        courseAdapter = new HomeCourseAdapter(this);
        courseRecycler.setAdapter(courseAdapter);


        View layoutHomeAbout = View.inflate(rootView.getContext(), R.layout.item_home_active_about, null);
        aboutRecycler = layoutHomeAbout.findViewById(R.id.mRecyclerAboutView);
        aboutTitle = layoutHomeAbout.findViewById(R.id.mTvAboutTitle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        aboutRecycler.setLayoutManager(layoutManager);
        aboutAdapter = new HomeAboutAdapter(this);
        aboutRecycler.setAdapter(aboutAdapter);

        View assistantSpaceView = View.inflate(rootView.getContext(), R.layout.item_add_title_space, null);

        spaceHolder = new SingleViewGroup(assistantSpaceView);

        listView = (PullRefreshListView) findView(R.id.lv_course_list);
        listView.setPullRefreshListener(this);
        // Paging is off, so onLoadMore stays empty; only pull-to-refresh reaches onRefresh.
        listView.setCanLoadMore(false);
        listView.setCanRefresh(true);
        listView.setOnScrollListener(new ScrollOffsetListener(this, titleBar));


        bannerHolder = new SingleViewGroup(adLayout);
        courseHolder = new SingleViewGroup(layoutHomeCourseInfo);
        aboutHolder = new SingleViewGroup(layoutHomeAbout);

        concatAdapter = new CompositeAdapter();

        sellHolder = new HomeSellAdapter(this);
        b2sSellHolder=new B2SSellAdapter(this);
        errorHolder = new SingleViewGroup(loadingView);

        concatAdapter.addGroup(spaceHolder);
        concatAdapter.addGroup(bannerHolder);
        concatAdapter.addGroup(courseHolder);
        concatAdapter.addGroup(sellHolder);
        concatAdapter.addGroup(b2sSellHolder);
        concatAdapter.addGroup(aboutHolder);
        concatAdapter.addGroup(errorHolder);
        listView.setAdapter(concatAdapter);
        // A click on view_error inside this layout reaches onClick and calls loadHome(true).
        ViewUtil.setClickListener(loadingView, R.id.iv_error_bg, this);
        ViewUtil.setClickListener(loadingView, R.id.view_error, this);


    }

    /**
     * 设置页面的用户
     */
    private void initData() {
        // Subscribes to MSG_RELOAD_HOME and 5107, both handled in onMessage by a full reload with
        // the loading indicator.
        registerEvent(MSG_RELOAD_HOME);
        // 购买成功
        registerEvent(5107);

        // user is read later by trackPage to pick the statistics page by role.
        user = PrefKeys.UserSession.getCurrentUser();
        userKey = PrefKeys.UserSession.getUserId();
        // If an adapter already exists, its auto-scroll is stopped before it is replaced.
        if (bannerAdapter != null) {
            stopBannerScroll();
            bannerAdapter = null;
        }

        // Passes this fragment as the banner callbacks, so createItemView, onItemBound and
        // onItemDestroyed supply and clear the page views.
        bannerAdapter = new BannerAdapter(this, bannerPager, this, DensityUtil.dpToPx(10.0F));
        bannerPager.setAdapter(bannerAdapter);

        // The first load shows the loading indicator, and the message request runs alongside it.
        loadHome(true);
        requestAccountMsg();

    }

    /**
     * 每次回到首页 刷新消息。未读状态
     */
    @Override
    public void onResume() {
        super.onResume();
        // Removing pending checks first leaves exactly one queued MSG_CHECK_UNREAD however often
        // the page resumes.
        removeMessages(MSG_CHECK_UNREAD);
        sendMessage(MSG_CHECK_UNREAD, 0, null, 5);
        // Shared static flag: 0 while this page is resumed, 1 after onPause.
        DubbingAdapter.clickGuard = 0;
        // needRefresh is set by REQ_SHOW_BANNER_RESUME. loadHome clears it only when the network
        // is up, so an offline resume keeps it set for the next one.
        if (needRefresh) {
            loadHome(true);
        }
    }

    /**
     * 退出页面，关闭定时刷新
     */
    @Override
    public void onPause() {
        super.onPause();
        removeMessages(MSG_CHECK_UNREAD);
        DubbingAdapter.clickGuard = 1;
    }

    /**
     * 接口,弹出弹框
     */
    private void requestAppVersion() {
        // Only posts REQ_APP_VERSION; onMessage decides whether the home popups are shown.
        sendMessage(REQ_APP_VERSION, 0, 0, 0);
    }

    @Override
    public void reset() {
        // Full reload with the loading indicator plus a fresh message check.
        super.reset();
        loadHome(true);
        requestAccountMsg();
    }

    @Override
    public void onRefresh() {
        // The pull gesture has its own indicator, so the loading view is skipped.
        loadHome(false);
    }

    /**
     * @param ifShow 第一次进入展示loadding的等待框
     */
    private void loadHome(boolean ifShow) {
        // Offline with no rows bound yet (empty id list), the full-screen network error is shown.
        // Offline with content already bound, the content stays, the pull refresh ends and a toast
        // appears.
        if (!NetUtil.checkNet(rootView.getContext())) {
            if (concatAdapter.getItemIds().size() == 0) {
                String content = "网络异常，请检查你的网络状况";
                String buttonText = "点击重试";
                int bg = R.drawable.bg_net_error;
                showError(bg, content, buttonText);
            } else {
                listView.stopRefresh(null);
                showToast((Object) "网络异常，请检查你的网络状况");
            }
            return;
        }

        // Cleared before sending, so a refresh flag raised while the request runs triggers another
        // reload on the next resume.
        needRefresh = false;

        if (ifShow) {
            showLoading(true);
        }

        // The result returns as REQ_HOME_LIST through onHttpOK or onHttpError.
        new HttpRequest().setCallback(this)
                .setRequestCode(REQ_HOME_LIST)
                .setUrl(ApiUrls.PAGE_INDEX_URL)
                .send((Object) this);

    }

    /**
     * 请求新消息，从本地最新一条消息的时间开始
     */
    private void requestAccountMsg() {
        // The first element of the time-ordered list gives the start time; with nothing stored,
        // createTime stays empty.
        List<AccountMsgBean> msgBeans = AccountMsgDao.findAllOrderedByTime();
        String createTime = "";
        if (msgBeans != null && msgBeans.size() > 0) {
            createTime = msgBeans.get(0).createTime + "";
        }
        HttpRequest request = new HttpRequest().setCallback(this);
        request.setUrl(ApiUrls.MESSAGE_URL);
        request.setRequestCode(REQ_ACCOUNT_MSG);// 消息
        request.addParam("startTime", createTime);
        request.send((Object) this);
    }


    @Override
    public void onHttpError(int requestCode, int errorCode, String desc, Throwable e) {
        // Only home-list failures change the UI. Error code 10002 gives empty button text so no
        // retry prompt shows, and an empty desc falls back to "数据加载异常".
        hideLoading();
        switch (requestCode) {
            case REQ_HOME_LIST:
                listView.stopRefresh(null);
                listView.stopLoadMore();
                showError(R.drawable.bg_net_error,
                        TextUtils.isEmpty(desc) ? "数据加载异常" : desc,
                        errorCode == 10002 ? "" : "点击重试");
                break;
        }
    }

    /**
     * Swaps the list for errorView and shows the title bar; onHttpOK reverses these three
     * visibilities when data arrives.
     */
    private void showError(int picResource, String title,String subTitle){
        titleBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorImage.setImageResource(picResource);
        errorTitle.setText(title);
        errorSubtitle.setText(subTitle);
    }



    @Override
    public boolean onHttpOK(String msg, BaseResponse response) {
        hideLoading();
        switch (response.code) {
            case REQ_HOME_LIST:
                hideLoading();
                homeData = response.getBean(HomeListBean.class, "data");
                listMessage = msg;

                listView.stopRefresh(null);
                listView.stopLoadMore();
                // Rows are cleared before binding, so a null-data response leaves the adapter
                // empty and a later offline loadHome shows the full-screen error instead of a
                // toast.
                concatAdapter.clearItems();

                if (homeData == null) {
                    // 如果服务器无数据
                    showError(R.drawable.bg_net_error,
                            !TextUtils.isEmpty(listMessage) ? listMessage : "数据加载异常",
                            response.getCode() == 10002 ? "" : "点击重试");
                    break;
                }
                bannerList = homeData.activeBannerList;
                courseInfoList = homeData.activeCourseInfoList;
                dialogList = homeData.dialog;
                // Reset to null first, so sections missing from this response don't keep the
                // previous load's lists.
                sellList = null;
                b2sSellList = null;
                aboutList = null;
                if (homeData.hotCourse != null) {
                    sellList = homeData.hotCourse.sellList;
                    b2sSellList= homeData.hotCourse.b2sSellList;
                }
                if (homeData.activeAbout != null) {
                    aboutList = homeData.activeAbout.list;
                }
                titleBar.setVisibility(View.INVISIBLE);
                errorView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                bindHome(homeData);
                break;
            case REQ_ACCOUNT_MSG:
                // New messages are stored first, then the dot follows the count of all unread
                // messages in local storage, not just this batch.
                List<AccountMsgBean> messages = response.getList(AccountMsgBean.class, "data");
                if (messages != null && messages.size() > 0) {
                    AccountMsgDao.saveAll(messages);
                }
                int refreshResult = AccountMsgDao.countUnread();
                unreadDot.setVisibility(refreshResult > 0 ? View.VISIBLE : View.INVISIBLE);
                break;
        }
        return false;
    }

    /**
     * 首次进入页面，是错误的view和 正常的view的切换 显示
     *
     */
    private void bindHome(HomeListBean bean) {
        // Both adapters get the same user flags before rows are rebuilt.
        courseAdapter.setUserFlags(homeData.isB2sUserOnly,homeData.isBuy);
        aboutAdapter.setUserFlags(homeData.isB2sUserOnly,homeData.isBuy);

        ArrayList<Long> ids = concatAdapter.getItemIds();
        // The spacer row is always added first, so ids.size() <= 1 below means no section had
        // data. For example, no banners, courses, sells or about items gives [spacer] and the
        // empty icon with listMessage or "课程列表为空".
        long emptyId = CompositeAdapter.makeItemId(spaceHolder.groupIndex, 0);
        ids.add(emptyId);
        int bannerSize = bannerList == null ? 0 : bannerList.size();

        if (bannerSize > 0) {
            long bannerId = bannerHolder.getItemId(0);
            ids.add(bannerId);
            // Auto-scroll starts with the banner count and builds the dots.
            bannerAdapter.start(bannerList.size(), false, dotsLayout);
        }
        int courseInfoSize = courseInfoList == null ? 0 : courseInfoList.size();
        if (courseInfoSize > 0) {
            GridLayoutManager layoutManager;
            // One course gets a one-column grid so it spans the width; two or more use two
            // columns. A new manager is set on every load.
            if (courseInfoSize < 2) {
                layoutManager = new GridLayoutManager(rootView.getContext(), 1);
            } else {
                layoutManager = new GridLayoutManager(rootView.getContext(), 2);
            }
            courseRecycler.setLayoutManager(layoutManager);
            long courseInfoId = courseHolder.getItemId(0);
            ids.add(courseInfoId);
            courseAdapter.setItems(courseInfoList);
        }


        int sellsize = sellList == null ? 0 : sellList.size();
        // Each sell item becomes its own row through the id returned by addItem, and every item
        // gets hotCourse.title as headTitle.
        for (int i = 0; i < sellsize; i++) {
            HomeListBean.SellInfo sell = sellList.get(i);
            if (homeData.hotCourse != null) {
                sell.headTitle = homeData.hotCourse.title;
            }
            long itemId = sellHolder.addItem(sell);
            ids.add(itemId);
        }

        int b2sSellSize = b2sSellList == null ? 0 : b2sSellList.size();
        for (int i = 0; i < b2sSellSize; i++) {
            HomeListBean.B2SSellBean sell = b2sSellList.get(i);
            // B2S rows also carry the user flags on each item, unlike the plain sell rows.
            sell.isB2sUserOnly=homeData.isB2sUserOnly;
            sell.isBuy=homeData.isBuy;
            if (homeData.hotCourse != null) {
                sell.headTitle = homeData.hotCourse.title;
            }
            long itemId = b2sSellHolder.addItem(sell);
            ids.add(itemId);
        }

        // The about row needs both activeAbout and a non-empty list; otherwise its title is
        // hidden.
        if (bean.activeAbout != null && aboutList != null && aboutList.size() > 0) {
            aboutTitle.setText(bean.activeAbout.title);
            long aboutItemId = aboutHolder.getItemId(0);
            ids.add(aboutItemId);
            aboutAdapter.setItems(aboutList);
            aboutTitle.setVisibility(View.VISIBLE);
        } else {
            aboutTitle.setVisibility(View.GONE);
        }

        concatAdapter.notifyDataSetChanged();

        String emptyMessage = listMessage;
        if (TextUtils.isEmpty(emptyMessage)) {
            emptyMessage = "课程列表为空";
        }

        if (ids.size() <= 1) {
            String content = emptyMessage;
            String buttonText = "";
            int bg = R.drawable.icon_empty;
            //显示的是空的，点击刷新页面
            showError(bg, content, buttonText);
        } else if (ids.size() == 1 && bannerSize != 0) {
            String buttonText = "";
            int bg = R.drawable.icon_empty;
            showError(bg, emptyMessage, buttonText);
            listView.setCanRefresh(false);
            listView.setVisibility(View.VISIBLE);
        }

        // Only type-1 dialogs open the share dialog. Each one reuses the same view and REQ_DIALOG
        // id, so the last title wins.
        int dialogsize = dialogList == null ? 0 : dialogList.size();
        for (int i = 0; i < dialogsize; i++) {
            LearnHomeList.Dialog dialog = dialogList.get(i);
            if (dialog.type == 1) {
                showShareDialog(dialog.title);
            }
        }
    }


    /**
     * The dialog view is inflated once and reused; its title and listeners are set on every call,
     * and both buttons dismiss REQ_DIALOG in onClick.
     */
    public void showShareDialog(String title) {
        Logger2.onEvent(logTag, "分享立即得绘本");
        if (rootView == null) {
            return;
        }
        if (shareDialogView == null) {
            shareDialogView = View.inflate(rootView.getContext(), R.layout.dialog_vip, null);
        }
        ViewUtil.setText(shareDialogView, R.id.tv_sub_title, title);

        //看绘本
        ViewUtil.setClickListener(shareDialogView, R.id.mBtnPicBook, this);
        ViewUtil.setClickListener(shareDialogView, R.id.share_close_iv, this);

        showDialog(REQ_DIALOG, shareDialogView, true, R.style.NormalDialog);
    }

    /**
     * 停止 banner 轮播
     */
    public void stopBannerScroll() {
        // Does nothing when the adapter or pager is missing.
        if (bannerAdapter == null || bannerPager == null) {
            return;
        }
        bannerAdapter.stop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //listView的事件屏蔽掉
    }

    @Override
    public void onClick(View v) {
        if (rootView == null) {
            return;
        }
        int viewId = v.getId();
        // gifview_banner clicks come from the banner pages built in createItemView.
        if (viewId == R.id.gifview_banner) {
            onBannerClick();

        } else if (viewId == R.id.rl_msg) {
            trackPage(2, "消息");
            // Opens the SecondAct page with id 2400.
            SecondAct.gotoFrag(rootView.getContext(), 2400);
        } else if (viewId == R.id.view_error) {
            loadHome(true);
        } else if (viewId == R.id.mBtnPicBook) {
            //点击看绘本
            dismissDialog(REQ_DIALOG);
            SecondAct.gotoFrag(rootView.getContext(), 13900);

        } else if (viewId == R.id.share_close_iv) {
            dismissDialog(REQ_DIALOG);
        }
    }

    /**
     * 主页分页统计
     *
     * @param cutPage 0 老师，1 首页，2 当前页
     */
    public void trackPage(int cutPage, String data) {
        // cutPage 0 logs only for teachers and 1 only for students, while 2 always logs under a
        // page chosen by role. For example, the message click trackPage(2, "消息") logs under "首页"
        // for a student and "老师学英语" for a teacher.
        if (cutPage == 0 && "teacher".equals(user.role)) {
            Logger2.onEvent("老师学英语", data);
        } else if (cutPage == 1 && "student".equals(user.role)) {
            Logger2.onEvent("首页", data);
        } else if (cutPage == 2) {
            String page = "首页";
            if ("teacher".equals(user.role)) {
                page = "老师学英语";
            }
            Logger2.onEvent(page, data);
        }

    }


    //点击跳url
    public void onBannerClick() {
        int position = bannerAdapter.getRealPosition();
        if (bannerList == null) {
            return;
        }
        log("第" + position + "张广告图");
        Logger2.onEvent(logTag, "第" + position + "张广告图"); //统计 第 3 张图
        // The list index is position - 1, so position 1 reads bannerList.get(0).
        AdBean bean = bannerList.get(position - 1);
        if (bean == null) {
            return;
        }
        trackBannerClick(bean);
        // jumpType 1–4 each open a SecondAct page; any other value only records the click.
        if (bean.jumpType == 4) {
            new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 13900).start();
        } else if (bean.jumpType == 3) {
            new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 7500).start();
        } else if (bean.jumpType == 2) {
            new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 5200)
                    .put("id", bean.jumpExtra != null ? bean.jumpExtra.postId : "")
                    .start();
        } else if (bean.jumpType == 1) {
            int flags = 0;
            if (bean.needLogin == 1) {
                // Flags are OR-ed bits: needLogin adds 16 and isShare adds 256, so a banner with
                // both sends 272.
                flags |= 16;
            }
            if (bean.isShare == 1) {// banner类型 是否展示分享
                flags |= 256;
            }
            new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 5100)
                    .put("url", bean.shareUrl)
                    .put("title", bean.title)
                    .put("shareContent", bean.shareText)
                    .put("bannerImg", bean.shareImg)
                    .put("flags", flags)
                    .put("type", 2)
                    .start();
        }
    }

    /**
     * Reports CK_INDEX_ACTIVITY as JSON holding the user flags, the block name and the banner id;
     * it is skipped when no home data is loaded.
     */
    public void trackBannerClick(AdBean bean) {
        if (bean == null || homeData == null) {
            return;
        }
        JsonWrapper wrapper = new JsonWrapper();
        wrapper.put("isB2sUserOnly",homeData.isB2sUserOnly).put("isBuy",homeData.isBuy).put("block", (Object) "activeBannerList")
                .put("activityId", (Object) bean.id);
        SyncManager.reportEvent("CK_INDEX_ACTIVITY",wrapper.toString());
    }

    @Override
    public void onMessage(int what, int arg1, Object obj) {
        switch (what) {
            case MSG_CHECK_UNREAD:
                removeMessages(MSG_CHECK_UNREAD);
                // The request is skipped if the fragment is no longer resumed when the message
                // runs.
                if (isResumed()) {
                    requestAccountMsg();
                }
                break;
            case REQ_APP_VERSION:
                AppVersionBean bean = SyncManager.loadVersionBean();
                boolean isWifi = NetUtil.isWIFIConnection(DensityUtil.context);
                // With showOnlyWifi set, popups appear only on a Wi-Fi connection; otherwise they
                // always appear.
                if (bean.showOnlyWifi) {
                    if (isWifi) {
                        HomePopupFragment.showHomeDialogs(this);
                    }
                } else {
                    HomePopupFragment.showHomeDialogs(this);
                }
                break;
            case 5107:// 购买成功
                log("购买成功刷新页面");
                loadHome(true);
                break;
            case REQ_SHOW_BANNER_RESUME://更新
                // Only sets the flag; the reload waits for onResume.
                needRefresh = true;
                break;
            case MSG_RELOAD_HOME:
               loadHome(true);
                break;
            default:
                // Unhandled ids go to the base class and then to the banner adapter, so its own
                // delayed messages reach it.
                super.onMessage(what, arg1, obj);
                if (bannerAdapter != null) {
                    bannerAdapter.onDelayedMessage(what, arg1, obj);
                }
                break;
        }
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public View createItemView() {
        // Each banner page inflates item_banner and routes image clicks to onClick, which calls
        // onBannerClick.
        View holderView = View.inflate(rootView.getContext(), R.layout.item_banner, null);
        ViewUtil.setClickListener(holderView, R.id.gifview_banner, this);
        return holderView;
    }

    @Override
    public void onItemBound(View childView, int realPosition, com.nostra13.universalimageloader.core.DisplayImageOptions options) {
        RecycleImageView mGifView = childView.findViewById(R.id.gifview_banner);
        // realPosition indexes bannerList directly, with no offset.
        mGifView.init(bannerList.get(realPosition).bannerImg, options);
    }

    @Override
    public void onItemDestroyed(int pos, View childView) {
        ((TextView) childView.findViewById(R.id.tv_count_down)).setText("");
    }
}
