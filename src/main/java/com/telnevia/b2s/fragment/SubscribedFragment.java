/*
 * Shows the booking screen for one textbook: it loads a teacher's open class slots, lets the user
 * pick a date and a morning or afternoon slot, and submits that choice. onCreateView runs
 * initViews, then initData, which builds the adapters and calls loadSubscribed. The HTTP reply
 * reaches onHttpOK or onHttpError, and a load result is stored in subscribedData and rendered by
 * bindData. Date and time picks arrive through onMessage and feed the shared selectedDate,
 * selectedTime and canSubmit fields. The OK button then calls submitSubscribe, and a submit error
 * with code 10800 opens a dialog whose button reloads the slots.
 */
package com.telnevia.b2s.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.lesson.SubscribedBean;
import com.telnevia.b2s.bean.teacher.AdBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.adapter2.GradeAdapter;
import com.telnevia.b2s.adapter2.SubscribedDateAdapter;
import com.telnevia.b2s.adapter2.SubscribedTimeAdapter;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.BannerAdapter;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.MeasureGridView;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that acts as the HTTP callback for both of its requests and as the click listener for
 * its own views, the banner items and the dialog button.
 */
public class SubscribedFragment extends BaseTitleFragment implements ListConstants,
        HttpRequest.HttpCallback {

    // Const value
    public static final int REQUEST_NONE = 17200;
    /**
     * The request and event ids are consecutive offsets from REQUEST_NONE, so they run 17201 to
     * 17205. onHttpOK and onHttpError tell the two requests apart by these values, and onMessage
     * uses the event values.
     */
    public static final int REQUEST_LOAD_SUBSCRIBED = REQUEST_NONE + 1;// 预约信息列表
    public static final int REQUEST_SUBMIT_SUBSCRIBE = REQUEST_NONE + 2; // 提交预约

    /**
     * onMessage handles the two selection events, and the overtime id is used both as the dialog
     * id and in registerEvent.
     */
    public static final int EVENT_SELECT_TIME = REQUEST_NONE + 3; // 选中时间
    public static final int EVENT_SELECT_DATE = REQUEST_NONE + 4; // 选中日期
    public static final int EVENT_OVERTIME_CONFIRM = REQUEST_NONE + 5; // 超时返回确定按钮

    /**
     * Each SubscribedTimeAdapter is built with one of these values, and onMessage compares its arg
     * with them to decide which grid keeps the highlighted slot.
     */
    public static final int TIME_SLOT_MORNING = 0; // 上午
    public static final int TIME_SLOT_AFTERNOON = 1; // 下午

    // Logger tag
    private static final String TAG = "";

    // Views
    private RecyclerView dateRecycler; // 日期列表
    private MeasureGridView morningGrid; // 上午列表
    private MeasureGridView afternoonGrid;// 下午列表
    private RecycleImageView teacherImage; // 老师头像
    private ScrollView scrollView;
    private CustomTextView teacherNameText; // 老师名称
    private RelativeLayout adLayout; // 广告位布局，没有数据就隐藏
    private RelativeLayout footLayout; // 底部布局，加载失败时隐藏
    private View errorLayout; // 课程为空加载或者加载失败
    private ImageView errorIcon; // 无数据或者加载失败的图片
    private TextView errorContent1; // 无数据或者加载失败的第一行描述
    private TextView errorContent2; // 无数据或者加载失败的第二行描述
    private CustomTextView titleText; // 老师课程描述
    private LinearLayout moreLayout; // 查看更多布局
    private LinearLayout emptyLayout; // 当前日期前半天和下半天都没有数据
    private SubscribedDateAdapter dateAdapter; // 日期列表适配器
    private SubscribedTimeAdapter morningAdapter; // 上午时间适配器
    private SubscribedTimeAdapter afternoonAdapter; // 下午时间适配器
    private List<SubscribedBean.DateBean> dateList; // 日期列表
    private ViewPager adPager;// 广告banner的ViewPager
    private LinearLayout dotsLayout;
    private BannerAdapter bannerPager;
    private CustomButton submitButton; // 确定按钮
    private View overtimeDialogView; // 对话框

    // Data
    private String textbookId; // 服务器取值的传值
    private SubscribedBean subscribedData; // 数据
    /**
     * Holds a copy of the current user's grade settings, filled once in initData. filteredGrades
     * keeps the same entries minus nulls and those of type "start_en_grade".
     */
    private ArrayList<UserBean.GradesInfo> gradesSetting = new ArrayList<UserBean.GradesInfo>();
    private GradeAdapter gradeAdapter; // 显示年级
    private ArrayList<UserBean.GradesInfo> filteredGrades = new ArrayList<>();
    private UserBean currentUser;
    private List<AdBean> ads = null; // 广告位
    /**
     * These two lists are the ones handed to the time adapters. bindData clears and refills the
     * same instances on every pass rather than creating new ones.
     */
    private ArrayList<SubscribedBean.TimeBean> morningTimes = new ArrayList<SubscribedBean.TimeBean>();
    private ArrayList<SubscribedBean.TimeBean> afternoonTimes = new ArrayList<SubscribedBean.TimeBean>();

    /**
     * submitSubscribe needs both of these. bindData fills in selectedDate with the first server
     * date when none is chosen, and picking a new date sets selectedTime back to null.
     */
    private SubscribedBean.DateBean selectedDate; // 选择的日期
    private SubscribedBean.TimeBean selectedTime; // 选择的时间

    /**
     * Only setSubmitState changes this flag, and the click handler for mBtnOk checks it before
     * submitSubscribe runs.
     */
    private boolean canSubmit; // 是否可以提交
    private DisplayImageOptions imageOptions = null; // 头像option

    /**
     * When true, bindData drops slots whose enable field is 0. Each date pick sets it again from
     * that date's isToday flag.
     */
    private boolean onlyEnabledSlots = true; // 只有显示可用时间段
    /**
     * When true, bindData caps the two grids at five rows in total. The "more" click clears it and
     * a new date pick sets it back.
     */
    private boolean moreEnabled = true; // 是否折叠超出行数的时间段

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across calls, so the views are found, the data is set up and the first
        // request is sent only when the view is first created. Later calls just return the cached
        // view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_subscribed, null);

            Logger2.onEvent(TAG, "");

            setTitleText((Object) "");
            setTitleText("");

            resetBackground();
            // initViews has to run before initData, which installs adapters on the grids, pager
            // and recycler that initViews looked up.
            initViews();
            initData();
        }
        return rootView;
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        dateRecycler = (RecyclerView) findView(R.id.mRecyclerView);
        adPager = (ViewPager) findView(R.id.vp_ad);
        dotsLayout = (LinearLayout) findView(R.id.mLlDots);
        // Keeping two pages on each side alive lets the banner scroll without rebuilding
        // neighbouring items, and the page margin shows a gap between them.
        adPager.setOffscreenPageLimit(2);
        adPager.setPageMargin(DensityUtil.dpToPx(10.0F));
        submitButton = (CustomButton) findView(R.id.mBtnOk);
        morningGrid = (MeasureGridView) findView(R.id.mGvMorning);
        afternoonGrid = (MeasureGridView) findView(R.id.mGvAfternoon);
        teacherImage = (RecycleImageView) findView(R.id.mIvTeacher);
        teacherNameText = (CustomTextView) findView(R.id.mTvTeacherName);
        scrollView = (ScrollView) findView(R.id.mScrollView);
        adLayout = (RelativeLayout) findView(R.id.mRlAD);
        footLayout = (RelativeLayout) findView(R.id.mRlFoot);
        titleText = (CustomTextView) findView(R.id.mTvTitle);
        moreLayout = (LinearLayout) findView(R.id.mLlMore);
        emptyLayout = (LinearLayout) findView(R.id.mLlEmpty);
        errorLayout = findView(R.id.view_error);
        errorIcon = (ImageView) errorLayout.findViewById(R.id.iv_error_bg);
        errorContent1 = (TextView) errorLayout.findViewById(R.id.tv_error_content1);
        errorContent2 = (TextView) errorLayout.findViewById(R.id.tv_error_content2);
        // No case in onClick matches view_error, so a click on the error layout falls through to
        // super.onClick.
        errorLayout.setOnClickListener(this);

    }

    /**
     * 初始化数据
     */
    private void initData() {
        // textbookId comes from the "data" argument. Without arguments it stays null and is still
        // sent as the textbookId parameter of both requests.
        Bundle bundle = getArguments();
        if (bundle != null) {
            textbookId = bundle.getString("data");
        }
        int padding = DensityUtil.dpToPx(300.0F);
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.cour_bg_def, padding, padding,
                padding, padding);
        currentUser = UserSession.getCurrentUser();
        gradeAdapter = new GradeAdapter(this);
        // 获取年级数据
        if (currentUser != null) {
            if (currentUser.hawoGradeSetting != null && currentUser.hawoGradeSetting.size() != 0) {
                gradesSetting.addAll(currentUser.hawoGradeSetting);
            }
            for (int i = 0; i < gradesSetting.size(); i++) {
                UserBean.GradesInfo gradesInfo = gradesSetting.get(i);
                // Null entries and grades of type "start_en_grade" are left out of filteredGrades,
                // while gradeAdapter receives the full, unfiltered list.
                if (gradesInfo != null && !"start_en_grade".equals(gradesInfo.type)) {
                    filteredGrades.add(gradesInfo);
                }
            }
            gradeAdapter.setGrades(gradesSetting);
        }
        dateAdapter = new SubscribedDateAdapter(this);
        morningAdapter = new SubscribedTimeAdapter(this, TIME_SLOT_MORNING);
        afternoonAdapter = new SubscribedTimeAdapter(this, TIME_SLOT_AFTERNOON);
        morningGrid.setAdapter(morningAdapter);
        afternoonGrid.setAdapter(afternoonAdapter);

        // On the first pass bannerPager is still null, so this block only matters if initData runs
        // again on the same instance.
        if (bannerPager != null) {
            stopBannerScroll();
            bannerPager = null;
        }
        // BannerItemProvider reads the ads field, which stays null until bindData sets it, so
        // banner items are only bound once a load has finished.
        bannerPager = new BannerAdapter(this, adPager, new BannerItemProvider(), 0);
        adPager.setAdapter(bannerPager);
        // 日期列表
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        dateRecycler.setLayoutManager(layoutManager);
        dateAdapter = new SubscribedDateAdapter(this);
        dateRecycler.setAdapter(dateAdapter);

        // The request is sent last because bindData, which runs on success, needs every adapter
        // and view above to exist.
        loadSubscribed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left: {
                close(true);
            }
            break;
            case R.id.btn_common_ok:
                // This button belongs to the overtime dialog: confirming it logs the event and
                // reloads the slots, so the user sees fresh availability after a failed submit.
                registerEvent(EVENT_OVERTIME_CONFIRM);
                loadSubscribed();
                break;
            case R.id.gifview_banner:
                onBannerClick();
                break;
            case R.id.mBtnOk:
                // canSubmit only becomes true after a time is picked, so the button shows a prompt
                // until then.
                if (!canSubmit) {
                    showToast("请选择上课时间后再确定");
                    return;
                }
                Logger2.onEvent(TAG, "");
                submitSubscribe();
                break;
            case R.id.mLlMore: // 查看更多，显示全部时间段
                // Turning off folding and calling bindData again rebuilds both grids from
                // subscribedData without the five-row cap.
                moreEnabled = false;
                moreLayout.setVisibility(View.GONE);
                bindData();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * 获取预约信息列表
     */
    private void loadSubscribed() {
        // Both request methods quit when the view is gone or there is no network, and in that case
        // no loading indicator is shown.
        if (rootView == null) {
            return;
        }
        if (!NetUtil.checkNet(rootView.getContext())) {
            showToast(R.string.net_exception);
            return;
        }

        // The loading indicator shown here is hidden in both onHttpOK and onHttpError, whichever
        // way the request ends.
        showLoading(true);
        new HttpRequest().setRequestCode(REQUEST_LOAD_SUBSCRIBED)
                .addParam("textbookId", textbookId).setUrl(ApiUrls.PAGE_COURSE_APPOINT_URL).setCallback(this)
                .send(this);

    }

    /**
     * 提交预约
     */
    private void submitSubscribe() {
        if (rootView == null) {
            return;
        }
        if (!NetUtil.checkNet(rootView.getContext())) {
            showToast(R.string.net_exception);
            return;
        }
        if (selectedDate == null) {
            showToast("请选择预课日期");
            return;
        }
        if (selectedTime == null) {
            showToast("请选择预课时间");
            return;
        }
        showLoading(true);
        // Each time parameter is built as the date's dateL, a space, then the slot's startTime or
        // endTime, so the two values share the same day.
        new HttpRequest().setCallback(this).setRequestCode(REQUEST_SUBMIT_SUBSCRIBE)
                .setUrl(ApiUrls.COURSE_APPOINT_GET_URL).addParam("textbookId", textbookId)
                .addParam("startTime", selectedDate.dateL + " " + selectedTime.startTime)
                .addParam("endTime", selectedDate.dateL + " " + selectedTime.endTime).send(this);
    }

    @Override
    public boolean onHttpOK(String arg0, BaseResponse arg1) {
        hideLoading();
        // The reply is routed by the response's code field, matched against the two request ids.
        switch (arg1.code) {
            case REQUEST_LOAD_SUBSCRIBED: //预约数据显示
                // The payload under the "data" key is parsed into a SubscribedBean, and bindData
                // renders it.
                subscribedData = arg1.getBean(SubscribedBean.class, new String[]{"data"});
                bindData();
                break;
            case REQUEST_SUBMIT_SUBSCRIBE: // 提交预约成功
                // A successful booking closes the fragment, so no further state needs resetting.
                close(true);
                break;
        }
        return false;
    }

    @Override
    public void onHttpError(int requestCode, int errorCode, String errorDesc, Throwable ex) {
        hideLoading();
        switch (requestCode) {
            case REQUEST_LOAD_SUBSCRIBED: // 预约暂无数据或接口调用失败
                // A failed load replaces the whole screen with the error view and uses the
                // server's description when it has one.
                showError(R.drawable.bg_net_error, TextUtils.isEmpty(errorDesc) ? "" : errorDesc,
                        errorCode == 10002 ? "" : "");
                break;
            case REQUEST_SUBMIT_SUBSCRIBE: // 提交超时错误
                // Error code 10800 opens the one-button dialog, whose confirm reloads the slots.
                // Any other submit error only shows a toast.
                if (errorCode == 10800) {
                    showOneButtonDialog(errorDesc);
                } else {
                    showToast(TextUtils.isEmpty(errorDesc) ? "" : errorDesc);
                }
                break;
        }

    }

    /**
     * 绑定数据
     */
    private void bindData() {
        // ads is set first because the banner item callbacks read it when binding pages.
        ads = subscribedData == null ? null : subscribedData.activityList;
        // This undoes the visibility changes that showError makes, so a successful reload after an
        // error shows the content again.
        errorLayout.setVisibility(View.GONE);
        dateRecycler.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
        footLayout.setVisibility(View.VISIBLE);
        morningTimes.clear();
        afternoonTimes.clear();
        titleText.setText(subscribedData == null ? "" : subscribedData.userLevel + " " + subscribedData.title);
        // The banner is started with the ad count and the dots container only when ads exist.
        // Otherwise its whole area is hidden.
        if (ads != null && ads.size() > 0) {
            bannerPager.start(ads.size(), false, dotsLayout);
            adLayout.setVisibility(View.VISIBLE);
        } else {
            adLayout.setVisibility(View.GONE);
        }

        if (subscribedData != null) {
            // Morning slots are filtered on enable when onlyEnabledSlots is set, and every kept
            // slot is shown because the row cap never trims the morning grid.
            int morningSize = subscribedData.morningList == null ? 0
                    : subscribedData.morningList.size();
            for (int i = 0; i < morningSize; i++) {
                SubscribedBean.TimeBean time = subscribedData.morningList.get(i);
                if (onlyEnabledSlots) {
                    if (time.enable != 0) {
                        morningTimes.add(time);
                    }
                } else {
                    morningTimes.add(time);
                }
            }

            int morningLines = 0;
            if (morningTimes.size() == 0) {
                morningLines = 0;
            } else {
                // The grid has four columns, so this rounds up: 9 slots gives 9 / 4 = 2 plus 1 for
                // the remainder, which is 3 rows, while 8 slots gives exactly 2.
                morningLines = morningTimes.size() / 4
                        + (morningTimes.size() % 4 == 0 ? 0 : 1);// 算出morning数据占有的行数
            }

            int afternoonSize = subscribedData.afternoonList == null ? 0
                    : subscribedData.afternoonList.size();

            // This local list is used only to count afternoon rows. The slots actually shown are
            // collected again below into afternoonTimes.
            ArrayList afternoonList = new ArrayList();
            for (int i = 0; i < afternoonSize; i++) {
                SubscribedBean.TimeBean time = subscribedData.afternoonList.get(i);
                if (onlyEnabledSlots) {
                    if (time.enable != 0) {
                        afternoonList.add(time);
                    }
                } else {
                    afternoonList.add(time);

                }
            }

            int afternoonLines = 0;
            if (afternoonList.size() == 0) {
                afternoonLines = 0;
            } else {
                afternoonLines = afternoonList.size() / 4
                        + (afternoonList.size() % 4 == 0 ? 0 : 1);// 算出afternoon数据占有的行数
            }

            // 超过5行时只显示到第5行，其余通过查看更多展开
            if (moreEnabled) {
                // Example: 3 morning rows and 4 afternoon rows make 7, which is more than 5.
                // afternoonSize then becomes min((5 - 3) * 4, size), which is 8, and the "more"
                // link appears.
                if (morningLines + afternoonLines > 5) {
                    // The cap counts raw afternoonList entries before any filtering, so disabled
                    // entries inside that range use up places. When the morning alone has more
                    // than 5 rows, the result is negative and no afternoon slot is added.
                    afternoonSize = Math.min((5 - morningLines) * 4, afternoonSize);
                    moreLayout.setVisibility(View.VISIBLE);
                } else {
                    moreLayout.setVisibility(View.GONE);
                }
            }

            log("morningLine = " + morningLines + "afterLine" + afternoonLines + "size" + afternoonSize);
            // This second pass walks the raw afternoon list up to the possibly capped size and
            // applies the same enable filter, giving the list that is shown.
            for (int i = 0; i < afternoonSize; i++) {
                SubscribedBean.TimeBean time = subscribedData.afternoonList.get(i);
                if (onlyEnabledSlots) {
                    if (time.enable != 0) {
                        afternoonTimes.add(time);
                    }
                } else {
                    afternoonTimes.add(time);
                }
            }

            // The teacher picture is requested at 70 dp square and falls back to the padded
            // placeholder from imageOptions.
            teacherNameText.setText(subscribedData.teacherName);
            String url = ImageLoaderUtil.buildResizedUrl(subscribedData.teaPic, DensityUtil.dpToPx(70.0F),
                    DensityUtil.dpToPx(70.0F));
            teacherImage.init(url, imageOptions);
        }

        //上午数据显示
        if (morningTimes == null || morningTimes.size() == 0) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_morning, View.GONE);
        } else {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_morning, View.VISIBLE);
        }
        morningAdapter.setTimes(morningTimes);

        // 下午数据显示
        if (afternoonTimes == null || afternoonTimes.size() == 0) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_afternoon, View.GONE);
        } else {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_afternoon, View.VISIBLE);
        }
        afternoonAdapter.setTimes(afternoonTimes);

        // 日期的显示
        if (subscribedData != null && subscribedData.dateList != null && subscribedData.dateList.size() != 0) {
            // The first date is used only when nothing is chosen yet, so a reload keeps the user's
            // earlier date choice. dateAdapter's selected position is not changed here.
            if (selectedDate == null) {
                selectedDate = subscribedData.dateList.get(0);
            }
            dateAdapter.setDates(subscribedData.dateList);
        }
        // When neither half-day has slots, the empty notice replaces the scroll view, even though
        // the date row stays visible so another day can be picked.
        if (morningTimes.size() == 0 && afternoonTimes.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 显示错误视图
     */
    private void showError(int errorDrawableId, String errorDesc, String btnDesc) {
        // The error view hides the banner, date row, slot area and footer, and bindData makes them
        // visible again.
        adLayout.setVisibility(View.GONE);
        dateRecycler.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        footLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorIcon.setImageResource(errorDrawableId);
        errorContent1.setText(errorDesc);
        errorContent2.setText(btnDesc);

    }

    @Override
    public void onMessage(int event, int arg, Object obj) {
        switch (event) {
            case EVENT_SELECT_TIME: // 选择时间 TIME_SLOT_MORNING : 上午
                // obj carries the chosen slot as a JSON string and arg names the grid. If parsing
                // fails, selectedTime is left null and the method returns before the adapters or
                // submit state change.
                selectedTime = JsonWrapper.fromJson((String) obj, SubscribedBean.TimeBean.class);
                if (selectedTime == null) {
                    return;
                }
                // Only one grid keeps a highlight: the grid named by arg shows the slot's index
                // and the other one is cleared.
                if (arg == TIME_SLOT_MORNING) {
                    morningAdapter.setSelectedIndex(selectedTime.index);
                    afternoonAdapter.clearSelection();
                } else {
                    afternoonAdapter.setSelectedIndex(selectedTime.index);
                    morningAdapter.clearSelection();
                }
                setSubmitState(true);// 设置提交按钮的状态
                break;
            case EVENT_SELECT_DATE: // 选择日期
                selectedDate = JsonWrapper.fromJson((String) obj, SubscribedBean.DateBean.class);
                if (selectedDate == null) {
                    return;
                }

                // A new date resets the fold, the chosen time, both highlights and the submit
                // button, and then rebuilds the grids for that date.
                moreEnabled = true; // 切换日期后重新折叠时间段
                selectedTime = null;
                afternoonAdapter.clearSelection();
                morningAdapter.clearSelection();
                // 点击某一天的时候将，ok的按钮点击不可用
                setSubmitState(false);// 设置提交按钮的状态
                // Only the date marked isToday == 1 hides disabled slots, while other dates show
                // every slot.
                onlyEnabledSlots = selectedDate.isToday == 1 ? true : false;
                // For date events, arg is the position of the tapped date in the date row.
                dateAdapter.setSelectedPosition(arg);
                bindData();
                break;
            default:
                // Other events go to the base class and then to the banner, which uses them for
                // its delayed messages.
                super.onMessage(event, arg, obj);
                if (bannerPager != null) {
                    bannerPager.onDelayedMessage(event, arg, obj);
                }
                break;
        }
    }

    /**
     * 设置提交按钮状态
     */
    private void setSubmitState(boolean enable) {
        // The flag and the button look change together, so the button appears active exactly when
        // a submit is allowed.
        if (enable) {
            canSubmit = true;
            submitButton.setBackgroundResource(R.drawable.btn_rectangle_blue3);
            submitButton.setTextColor(rootView.getResources().getColor(
                    R.color.selector_greenbtn_white));
        } else {
            canSubmit = false;
            submitButton.setBackgroundResource(R.drawable.btn_rectangle_blue4);
            submitButton.setTextColor(rootView.getResources().getColor(R.color.white));
        }
    }

    /**
     * 停止广告图片自动滚动
     */
    public void stopBannerScroll() {
        // Stopping is skipped until both the pager and its adapter exist.
        if (bannerPager == null || adPager == null) {
            return;
        }

        bannerPager.stop();
    }

    /**
     * 广告点击跳转
     */
    public void onBannerClick() {
        int realPosition = bannerPager.getRealPosition();
        if (ads == null) {
            return;
        }
        log("" + realPosition + "");

        Logger2.onEvent(TAG, "" + realPosition + "");
        AdBean adBean = ads.get(realPosition - 1);
        if (adBean == null) {
            return;
        }

        // jumpType picks which SecondAct page opens. Types 2 and 1 also pass extra data from the
        // ad.
        if (adBean.jumpType == 4) {
            new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 13900)
                    .start();
        } else if (adBean.jumpType == 3) {
            new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 7500).start();
        } else if (adBean.jumpType == 2) {
            // Type 2 passes jumpExtra's postId, or an empty string when jumpExtra is null.
            new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 5200)
                    .put("", adBean.jumpExtra != null ? adBean.jumpExtra.postId : "")
                    .start();
        } else if (adBean.jumpType == 1) {
            // The two values fill separate bits and are joined with OR: needLogin 1 with isShare 1
            // gives 16 | 256 = 272, and needLogin alone gives 16.
            int fullscreen = (adBean.needLogin == 1) ? 16 : 0;
            int shareable = (adBean.isShare == 1) ? 256 : 0;
            new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 5100).put("url",
                    adBean.shareUrl).put("title", adBean.title)
                    .put("shareContent", adBean.shareText)
                    .put("bannerImg", adBean.shareImg)
                    .put("flags", fullscreen | shareable)
                    .put("type", 2).start();
        }

    }

    /**
     * 广告列表
     */
    private class BannerItemProvider implements BannerAdapter.BannerItemCallbacks {

        @Override
        public View createItemView() {
            // Every banner item sends its image click to the fragment, where onClick reaches
            // onBannerClick through the gifview_banner case.
            View view = View.inflate(rootView.getContext(), R.layout.item_banner, null);
            ViewHelper.ViewUtil.setClickListener(view, R.id.gifview_banner, SubscribedFragment.this);
            return view;
        }

        @Override
        public void onItemBound(View convertView, int position, DisplayImageOptions options) {
            RecycleImageView imageView = (RecycleImageView) convertView
                    .findViewById(R.id.gifview_banner);
            // The banner position is used directly as an index into ads, with the display options
            // supplied by BannerAdapter.
            imageView.init(ads.get(position).bannerImg, options);
        }

        @Override
        public void onItemDestroyed(int oldPosition, View convertView) {
            // When an item is destroyed its countdown text is cleared, so a reused view doesn't
            // show an old value.
            TextView tvTime = (TextView) convertView.findViewById(R.id.tv_count_down);
            tvTime.setText("");
        }
    }

    /**
     * 预约提交失败时弹出单按钮对话框，描述为空时显示默认提示
     */
    public void showOneButtonDialog(String overTime) {
        if (rootView == null) {
            return;
        }

        // The dialog view is inflated and titled once and then reused. The click listener and the
        // description are set again on every call.
        if (overtimeDialogView == null) {
            overtimeDialogView = View.inflate(rootView.getContext(), R.layout.dialog_common_one_button, null);
            ViewHelper.ViewUtil.setText(overtimeDialogView, R.id.mTvTitle, "");
        }
        ViewHelper.ViewUtil.setClickListener(overtimeDialogView, R.id.btn_common_ok, this);
        // An empty description falls back to the subscribed_overtime string resource, passed as
        // its id.
        ViewHelper.ViewUtil.setText(overtimeDialogView, R.id.mTvDesc,
                TextUtils.isEmpty(overTime) ? Integer.valueOf(R.string.subscribed_overtime) : (Object) overTime);

        // The dialog is shown under EVENT_OVERTIME_CONFIRM, the same id the confirm button logs
        // before reloading.
        showDialog(SubscribedFragment.EVENT_OVERTIME_CONFIRM, overtimeDialogView, true,
                R.style.NormalDialog);
    }
}
