/*
 * Builds the class home screen: a header with class details and a class/school tab switch, a
 * ranking list, and a bottom bar with the viewer's own rank. The header request goes first, and
 * only its successful response sends the class ranking request; tab clicks and retries send later
 * ones. Responses come back through onHttpOK and onHttpError and are told apart by request code.
 * The list is one CompositeAdapter that shows the rows whose ids are added to its id list before
 * notifyDataSetChanged. listType holds the tab last requested and decides how each bind method
 * lays out the data.
 */
package com.telnevia.b2s.active;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.activetask.ActRankHeadBean;
import com.telnevia.b2s.bean.activetask.ActRankListBean;
import com.telnevia.b2s.bean.activetask.ActRankListBean.ActiveRankBean;
import com.telnevia.b2s.bean.activetask.ActRankListBean.MyInfo;
import com.telnevia.b2s.account.ClassChangeFragment;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.game.BgmPlayer;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.adapter.CompositeAdapter;
import app.adapter.SingleViewGroup;
import app.frame.ClickThrottle;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.store.ConfigStore.PrefsStore;

/**
 * 班级主页
 */
public class ClassHomeFragment extends BaseTitleFragment implements HttpRequest.HttpCallback,
        ApiCodes {

    public static final String PAGE_NAME = "班级首页";

    public static final int REQ_CODE_BASE = 12300;
    /**
     * Header and list requests use codes 12301 and 12302, derived from the shared base; responses
     * are dispatched on these values, so they must stay distinct.
     */
    public static final int REQ_RANK_HEAD = REQ_CODE_BASE + 1;
    public static final int REQ_RANK_LIST = REQ_CODE_BASE + 2;
    /**
     * Used both as a registered event type and in onMessage, where a String payload replaces the
     * nickname shown in the header.
     */
    public static final int REQ_INFO_URL_CLASS_BACK_NICKNAME = 12312;
    /**
     * Values of listType: 1 selects the class ranking and 2 the school ranking; every bind method
     * branches on TAB_CLASS and treats any other value as the school tab.
     */
    public static final int TAB_CLASS = 1;
    public static final int TAB_SCHOOL = 2;
    // 相框，金银铜
    public static final int[] PHOTO_FRAME_ICONS = new int[] {
            R.drawable.photoframe_big_gold, R.drawable.ic_photoframe_middle_silver,
            R.drawable.ic_photoframe_middle_copper
    };
    // 排名图标，金银铜
    public static final int[] RANK_ICONS = new int[] {
            R.drawable.icon_classranking_big_gold, R.drawable.icon_classranking_silver,
            R.drawable.icon_classranking_copper
    };
    /**
     * These three arrays are indexed by top-three slot 0 to 2 in bindTopThree, so each needs at
     * least three entries, one per view in topThreeViews.
     */
    public static final int[] SCHOOL_RANK_ICONS = new int[] {
            R.drawable.school_rank1, R.drawable.school_rank2, R.drawable.school_rank3
    };
    // 顶部部分
    private TextView titleText;
    private TextView nicknameText; // 昵称
    private TextView schoolNameText; // 学校名称
    private TextView studentNumText; // 学生人数
    private TextView activeNumText; // 活跃次数
    private RecycleImageView classPhotoView; // 班级相片
    private TextView classTabText; // 班级Tab
    private TextView schoolTabText; // 学校Tab
    // Header、空和不足3个
    private View headerView;
    /**
     * Each SingleViewGroup wraps one fixed view as its own group in rankAdapter, so showing or
     * hiding it means adding or leaving out its single item id.
     */
    private SingleViewGroup headerHolder;
    private View emptyView;
    private SingleViewGroup emptyHolder;
    private View emptyClickArea;
    private RecycleImageView emptyImage;
    private TextView emptyText;
    private View fewRankView; // 数量不足3的时候显示
    private SingleViewGroup fewRankHolder;
    // 底部部分
    private View bottomBar; // 底部部分
    private TextView bottomRankText; // 底部排名
    private View bottomPhotoLayout; // 底部头像布局
    private RecycleImageView bottomPhotoView; // 底部头像
    private ImageView bottomFrameIcon; // 底部相框
    private TextView bottomClassText; // 班级简称
    private TextView bottomSchoolText; // 学校简称
    private TextView bottomActiveText; // 底部活跃度
    private TextView noRankText; // 暂无排名

    // 列表
    private ListView rankListView;
    private CompositeAdapter rankAdapter;
    /**
     * Supplies the ranking rows from fourth place onward; the first three are drawn in the header
     * instead.
     */
    private ActiveRankAdapter rankItemProvider;

    // 网络出错
    private View netErrorView;

    private ActRankHeadBean rankHeadBean;
    /**
     * Kept after each successful list response so the rule button can pass it to the dialog; it
     * stays null until a list has loaded.
     */
    private ActRankListBean rankListBean;

    private View[] topThreeViews = new View[3]; // 最前面的三个
    /**
     * Obtained in loadData, so it is null until the first onCreateView; onResume and onPause check
     * for null before using it.
     */
    private BgmPlayer pageTimer;

    // 列表类型是 班级 还是 学校
    private int listType = TAB_CLASS;

    /**
     * Every click first passes through this throttle, and clicks it reports as too fast are
     * dropped.
     */
    private ClickThrottle clickGuard = new ClickThrottle();
    private DisplayImageOptions classPlaceholder; // 班级头像默认
    private DisplayImageOptions avatarPlaceholder; // 学生头像默认
    /**
     * Set once the award dialog has been shown, so reloading the list on tab switches does not
     * show it again for this fragment instance.
     */
    private boolean awardDialogShown = false;

    public ClassHomeFragment() {
        // The student avatar options are built here, while the class photo options are built in
        // initViews.
        avatarPlaceholder = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, 300);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // rootView is kept across calls, so views are inflated, wired and loaded only the first
        // time; later calls return the same view without refetching.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_active_rank, null);
            initViews();
            loadData();
        }
        return rootView;
    }

    private void initViews() {
        // Logs page entry once per fragment, since initViews runs only when rootView is first
        // created.
        Logger2.onEvent(PAGE_NAME, "页面进入");

        classPlaceholder = ImageLoaderUtil.simpleOptions(R.drawable.class_photo_normal);

        netErrorView = findView(R.id.mRlNetError);

        rankListView = (ListView) findView(R.id.lv_activity_rank);
        // The header is inflated separately and added as a list row through headerHolder, so its
        // children are found on headerView rather than with findView.
        headerView = View.inflate(rootView.getContext(), R.layout.header_active_rank, null);
        // 顶部View
        classPhotoView = (RecycleImageView) headerView.findViewById(R.id.riv_class_photo);
        schoolNameText = (TextView) headerView.findViewById(R.id.tv_school_name);
        studentNumText = (TextView) headerView.findViewById(R.id.tv_stu_num);
        activeNumText = (TextView) headerView.findViewById(R.id.tv_active_num);
        nicknameText = (TextView) headerView.findViewById(R.id.tv_nickname);
        classTabText = (TextView) headerView.findViewById(R.id.tv_type_class);
        schoolTabText = (TextView) headerView.findViewById(R.id.tv_type_school);
        titleText=(TextView) headerView.findViewById(R.id.tv_title);
        topThreeLayout = headerView.findViewById(R.id.rl_top3);

        // 不足3个
        fewRankView = View.inflate(rootView.getContext(), R.layout.layout_active_rank_few, null);
        // 显示空
        emptyView = View.inflate(rootView.getContext(), R.layout.layout_active_empty, null);
        emptyClickArea = emptyView.findViewById(R.id.rl_empty);
        emptyImage = (RecycleImageView) emptyView.findViewById(R.id.riv_error_pic);
        emptyText = (TextView) emptyView.findViewById(R.id.tv_error_cont);

        // 底部View
        bottomBar = findView(R.id.rl_bottom);
        // Bottom bar views come from the root layout via findView, not from the list header.
        bottomRankText = (TextView) findView(R.id.tv_bottom_rank_num);
        noRankText = (TextView) findView(R.id.tv_no_rank);
        bottomPhotoLayout = findView(R.id.rl_bottom_photo);
        bottomPhotoView = (RecycleImageView) findView(R.id.iv_bottom_photo);
        bottomFrameIcon = (ImageView) findView(R.id.iv_bottom_frame);
        bottomClassText = (TextView) findView(R.id.tv_bottom_class);
        bottomSchoolText = (TextView) findView(R.id.tv_bottom_school);
        bottomActiveText = (TextView) findView(R.id.tv_bottom_active);
        // 初始化
        topThreeViews[0] = headerView.findViewById(R.id.view_top1);
        topThreeViews[1] = headerView.findViewById(R.id.view_top2);
        topThreeViews[2] = headerView.findViewById(R.id.view_top3);

        // The class tab starts selected to match the initial TAB_CLASS value of listType.
        classTabText.setSelected(true);

        rankAdapter = new CompositeAdapter();
        headerHolder = new SingleViewGroup(headerView);
        emptyHolder = new SingleViewGroup(emptyView);
        fewRankHolder = new SingleViewGroup(fewRankView);

        rankItemProvider = new ActiveRankAdapter(this);

        // Groups are registered as header, ranking rows, few-items footer and empty view; which of
        // them appear is decided later by the item ids each bind or error path writes.
        rankAdapter.addGroup(headerHolder);
        rankAdapter.addGroup(rankItemProvider);

        rankAdapter.addGroup(fewRankHolder);
        rankAdapter.addGroup(emptyHolder);

        rankListView.setAdapter(rankAdapter);
    }

    private void loadData() {
        // Registers event 12212 and the nickname event so onMessage receives them.
        registerEvent(12212);
        registerEvent(REQ_INFO_URL_CLASS_BACK_NICKNAME);

        pageTimer = BgmPlayer.getInstance();
        // Starts the load chain; the ranking list is requested only after the header response
        // arrives.
        requestRankHead();

    }

    private View topThreeLayout;

    private void requestRankHead() {
        // Without a network connection the request is skipped and the retry view replaces the
        // list; tapping mTvNetError calls this method again.
        if(!NetUtil.checkNet(rootView.getContext())) {
            netErrorView.setVisibility(View.VISIBLE);
            rankListView.setVisibility(View.GONE);
            return;
        }
        // 请求头部
        showLoading(true);
        // The loading indicator shown above stays on through the class ranking request that a
        // successful header response sends, and is hidden when the list response or an error
        // arrives.
        HttpRequest requester = new HttpRequest();
        requester.setRequestCode(REQ_RANK_HEAD);
        requester.setUrl(ApiUrls.STUDENT_TASK_CLASS_INFO_URL).setCallback(this).send(this);
    }

    private void requestClassRank() {
        // listType is set before the response arrives, so the bind methods lay out the result as
        // the tab last requested; this method does not show loading itself, its callers do.
        listType = TAB_CLASS;
        HttpRequest request = new HttpRequest();
        request.setCallback(this);
        request.setRequestCode(REQ_RANK_LIST);
        request.setUrl(ApiUrls.STUDENT_TASK_CLASS_RANKING_URL).send(this);//班级排名
    }

    private void requestSchoolRank() {
        // Same as requestClassRank but for the school ranking URL, and it shows the loading
        // indicator itself.
        listType = TAB_SCHOOL;
        showLoading(true);
        HttpRequest request = new HttpRequest();
        request.setCallback(this);
        request.setRequestCode(REQ_RANK_LIST);
        request.setUrl(ApiUrls.STUDENT_TASK_CITY_RANKING_URL).send(this);//学校排名
    }



    @Override
    public void onMessage(int type, int arg0, Object data) {
        // Event 12212 releases the current background audio and then plays with argument 5.
        if (type == 12212) {
            pageTimer.releaseBgm();
            pageTimer.playBgm(5);
        } else if (type == REQ_INFO_URL_CLASS_BACK_NICKNAME) {
            // Only a String payload updates the nickname; other payloads are ignored.
            if (null != data && data instanceof String) {
                String nickname = (String) data;
                nicknameText.setText(nickname);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Fast repeated taps are dropped before any handling, including the back and tab buttons.
        if (clickGuard.isFastClick()) return;
        switch (v.getId()) {
            case R.id.rl_active_num:// 班级总活跃
                Logger2.onEvent(PAGE_NAME, "班级总活跃入口");
                // 隐藏红点
                ViewUtil.setVisibility(headerView, R.id.iv_red_dot, View.INVISIBLE);
                // The red dot is hidden before the activity record page opens, so it stays hidden
                // on return until a header response is bound again.
                new IntentBuilder(this, new ActiveRecordFragment()).start();
                break;
            case R.id.tv_type_class:// 班级排名
                Logger2.onEvent(PAGE_NAME, "班级榜Tab");
                // Tab selection states change right away, before the new ranking has loaded.
                classTabText.setSelected(true);
                schoolTabText.setSelected(false);
                showLoading(true);
                requestClassRank();
                break;

            case R.id.tv_type_school:// 学校排名
                Logger2.onEvent(PAGE_NAME, "学校榜Tab");
                classTabText.setSelected(false);
                schoolTabText.setSelected(true);
                showLoading(true);
                requestSchoolRank();
                break;

            case R.id.tv_do_task:// 頭部做任務事件
                Logger2.onEvent(PAGE_NAME, "做任务按钮");
                // Closes this page with true, while the back buttons close it with false.
                close(true);
                break;
            case R.id.tv_rule:// 规则
                Logger2.onEvent(PAGE_NAME, "规则按钮");
                // The rule dialog needs a loaded ranking; before the first list response the tap
                // does nothing.
                if (rankListBean != null) {
                    ActiveTaskDialog.showDialog(12207, this, JsonWrapper.toJsonString(rankListBean));
                }
                break;
            case R.id.rl_empty: // 为空时的事件处理
                showLoading(true);
                // Retries whichever ranking was requested last, as recorded in listType.
                if (listType == TAB_CLASS) {
                    requestClassRank();
                } else {
                    requestSchoolRank();
                }
                break;
            case R.id.mTvNetError: {// 网络出错时点击重试
                requestRankHead();
            }
                break;
            case R.id.iv_error_left:
            case R.id.tv_left: {
                Logger2.onEvent(PAGE_NAME, "返回");
                close(false);
            }
                break;
            case R.id.tv_right:// 班级更换
                Logger2.onEvent(PAGE_NAME, "换班按钮");
                new IntentBuilder(this, new ClassChangeFragment()).start();
                break;
            default:
                // Ids not handled here go to the base fragment's click handling.
                super.onClick(v);
                break;
        }
    }


    // 绑定头部
    private void bindRankHead(ActRankHeadBean rankHeadBean) {
        // A null header leaves every header view as it was.
        if (rankHeadBean == null) return;

        // 红点
        int lastDay = PrefsStore.getInt("ActiveRedDot", "date");
        // The red dot shows only when todayDynamic is 1 and the stored day differs from today;
        // storing today then keeps it hidden on later loads that day. For example, a stored day
        // equal to the current day gives INVISIBLE even with todayDynamic 1.
        if (rankHeadBean.todayDynamic == 1 && lastDay != SyncManager.currentDay()) {
            ViewUtil.setVisibility(headerView, R.id.iv_red_dot, View.VISIBLE);
            PrefsStore.putInt("ActiveRedDot", "date", SyncManager.currentDay());
        } else {
            ViewUtil.setVisibility(headerView, R.id.iv_red_dot, View.INVISIBLE);
        }
        titleText.setText(rankHeadBean.className);
        activeNumText.setText(rankHeadBean.activitys);

        // 显示学校
        int schoolNameLength = rankHeadBean.schoolName.length();
        // Names of 8 or 9 characters are shrunk to text size 12 to fit; any other length is capped
        // at 7 ems with a trailing ellipsis, so a 12-character name is limited to 7 ems and ends
        // in an ellipsis if it overflows.
        if (schoolNameLength > 7 && schoolNameLength < 10) {
            schoolNameText.setTextSize(12);
        } else {
            schoolNameText.setMaxEms(7);
            schoolNameText.setEllipsize(TextUtils.TruncateAt.END);
        }
        schoolNameText.setText(rankHeadBean.schoolName);

        // The student count gets the 人 suffix, e.g. 45 becomes 45人.
        studentNumText.setText(rankHeadBean.studentNum + "人");

        // 显示班级头像
        classPhotoView.init(rankHeadBean.classAvatar, classPlaceholder);

        // 显示班级名称
        String nickname = TextUtils.isEmpty(rankHeadBean.nickName) ? //
                rankHeadBean.className : rankHeadBean.nickName;
        // Falls back to the class name when no nickname is set; a later nickname event overrides
        // this text.
        nicknameText.setText(nickname);
    }

    // 绑定个人情况

    private void bindMyInfo(MyInfo myInfo) {
        // Called from bindRankList with the info that matches listType; null hides the whole
        // bottom bar.
        if (myInfo == null) {
            // 无信息时隐藏底部
            bottomBar.setVisibility(View.GONE);
            return;
        }
        bottomBar.setVisibility(View.VISIBLE);


        // Appending an empty string turns the numeric rank into text; the rank text is set here
        // even when the school branch below hides it.
        bottomRankText.setText(myInfo.rank + "");
        bottomActiveText.setText(myInfo.awardNum);

        // The class tab shows the viewer's rank, avatar, frame and user name and hides the school
        // line.
        if (listType == TAB_CLASS) {
            // 班级榜时显示
            bottomRankText.setVisibility(View.VISIBLE);
            bottomPhotoLayout.setVisibility(View.VISIBLE);
            noRankText.setVisibility(View.GONE);


            String avatar = myInfo.avatar == null ? "" : myInfo.avatar.path;
            bottomPhotoView.init(avatar, avatarPlaceholder);
            //头像框
            UserBean.updateAvatarBg(myInfo.avatar, bottomFrameIcon);

            bottomClassText.setText(myInfo.userName);

            bottomSchoolText.setVisibility(View.GONE);
        } else {
            // 学校榜时显示
            bottomRankText.setVisibility(myInfo.rank == 0 ? View.GONE : View.VISIBLE);
            // A rank of 0 hides the number and shows the 暂无排名 text instead; any other rank shows
            // the number.
            noRankText.setVisibility(myInfo.rank == 0 ? View.VISIBLE : View.GONE);// 暂无排名

            bottomPhotoLayout.setVisibility(View.GONE);

            bottomSchoolText.setVisibility(View.VISIBLE);

            // The school tab shows the class and school names instead of the avatar.
            bottomClassText.setText(myInfo.className);
            bottomSchoolText.setText(myInfo.schoolName);
        }
    }

    // 绑定排名列表
    private void bindRankList(ActRankListBean rankListBean) {
        // The adapter is emptied and the header id is added first, so the header stays the top row
        // in every outcome below.
        rankAdapter.clearItems();
        ArrayList<Long> ids = rankAdapter.getItemIds();
        ids.add(headerHolder.getItemId(0));

        // A null bean means the parse failed. This state and a failed list request make the empty
        // area clickable to retry.
        if (rankListBean == null) {
            // The top three are hidden and the empty view becomes a tap-to-retry message; its id
            // is the only one after the header.
            bindTopThree(null);
            // 错误
            emptyImage.setImageResource(R.drawable.icon_empty);
            emptyText.setText("数据加载失败\n点击重试");
            emptyClickArea.setOnClickListener(this);
            emptyClickArea.setClickable(true);
            ids.add(emptyHolder.getItemId(0));
            rankAdapter.notifyDataSetChanged();
            return;
        }
        // The class tab reads myInfo and the school tab reads myClassInfo for the bottom bar.
        MyInfo myInfo = listType == TAB_CLASS ? rankListBean.myInfo : rankListBean.myClassInfo;
        bindMyInfo(myInfo);
        // 处理排名列表
        int size = rankListBean.list == null ? 0 : rankListBean.list.size();
        // An empty or null list shows a non-clickable empty message, so there is nothing to retry.
        if (size == 0) {
            // 尚无数据
            emptyImage.setImageResource(R.drawable.icon_empty);
            emptyText.setText("暂时没有数据");
            bindTopThree(null);

            emptyClickArea.setClickable(false);
            ids.add(emptyHolder.getItemId(0));
            rankAdapter.notifyDataSetChanged();
            return;
        }
        // Entries are split by position: indexes 0 to 2 go to the header's top three and the rest
        // become adapter rows, in server order. For 5 entries, two rows are added.
        ArrayList<ActiveRankBean> topThree = new ArrayList<>();
        ActiveRankBean one = null;
        for (int i = 0; i < size; i++) {
            one = rankListBean.list.get(i);
            if (i < 3) {
                topThree.add(one);
            } else {
                ids.add(rankItemProvider.addItem(one));
            }
        }

        bindTopThree(topThree);

        // More than 3 entries means rows exist and the list mode is set; with 1 to 3 entries there
        // are no rows and the few-items footer is shown instead.
        if (size > 3) {
            rankItemProvider.setListMode(listType);
        } else {
            ids.add(fewRankHolder.getItemId(0));
        }

        // A single notify after all ids are written lets the list redraw from the final id order.
        rankAdapter.notifyDataSetChanged();
    }

    private void bindTopThree(ArrayList<ActiveRankBean> topThree) {
        // Null or empty input hides the whole top-three block.
        int size = topThree == null ? 0 : topThree.size();
        if (size == 0) {
            // 隐藏
            topThreeLayout.setVisibility(View.GONE);
            return;
        }
        topThreeLayout.setVisibility(View.VISIBLE);
        View view = null;
        RecycleImageView classPhoto, schoolPhoto;
        View classPhotoLayout, schoolPhotoLayout;
        ImageView classFrameIcon, schoolFrameIcon;
        TextView nameText; // 班级名/姓名
        TextView schoolText, activeNum;
        ActiveRankBean bean = null;
        String avatarPath;
        // Every slot is visited, and slots past the list size are hidden; with 2 entries, for
        // example, the third view is gone.
        for (int i = 0; i < topThreeViews.length; i++) {
            bean = i < size ? topThree.get(i) : null;
            view = topThreeViews[i];
            if (bean == null) {
                view.setVisibility(View.GONE);
                continue;
            }
            view.setVisibility(View.VISIBLE);
            // Child views are looked up per slot on every bind, since each slot view has the same
            // child ids.
            classPhoto = (RecycleImageView) view.findViewById(R.id.iv_class_photo);
            schoolPhoto = (RecycleImageView) view.findViewById(R.id.iv_school_photo);
            classPhotoLayout = view.findViewById(R.id.rl_class_photo);
            schoolPhotoLayout = view.findViewById(R.id.rl_school_photo);
            classFrameIcon = (ImageView) view.findViewById(R.id.iv_class_frame);
            schoolFrameIcon = (ImageView) view.findViewById(R.id.iv_school_frame);

            nameText = (TextView) view.findViewById(R.id.tv_name_top);
            schoolText = (TextView) view.findViewById(R.id.tv_school_top);
            activeNum = (TextView) view.findViewById(R.id.tv_active_num);

            // A missing avatar gives an empty path rather than null.
            avatarPath = bean.avatar == null ? "" : bean.avatar.path;
            // The class tab shows the student's avatar with a rank icon from RANK_ICONS; the
            // school tab shows a fixed image from SCHOOL_RANK_ICONS, the school name and a frame
            // from PHOTO_FRAME_ICONS, all picked by slot index.
            if (listType == TAB_CLASS) {
                // 班级榜时显示
                classPhotoLayout.setVisibility(View.VISIBLE);
                schoolPhotoLayout.setVisibility(View.GONE);

                classFrameIcon.setVisibility(View.VISIBLE);

                schoolText.setVisibility(View.GONE);

                nameText.setText(bean.userName);
                classPhoto.init(avatarPath, avatarPlaceholder);
                classFrameIcon.setImageResource(RANK_ICONS[i]);
            } else {
                // 学校榜时显示
                classPhotoLayout.setVisibility(View.GONE);
                schoolPhotoLayout.setVisibility(View.VISIBLE);
                schoolFrameIcon.setVisibility(View.VISIBLE);

                schoolText.setVisibility(View.VISIBLE);
                schoolText.setText(bean.schoolName);
                Log.i("xqz", ">>>>> " + SCHOOL_RANK_ICONS[i]);
                schoolPhoto.init(SCHOOL_RANK_ICONS[i], avatarPlaceholder);
                nameText.setText(bean.className);

                schoolFrameIcon.setImageResource(PHOTO_FRAME_ICONS[i]);
            }

            // rankType 0 clears the side drawable, 1 shows the up arrow and any other value shows
            // the down arrow.
            if (bean.rankType == 0) {
                activeNum.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                activeNum.setCompoundDrawablesWithIntrinsicBounds(
                        bean.rankType == 1 ? R.drawable.icon_ranking_up
                                : R.drawable.icon_ranking_down, 0, 0, 0);
            }

            activeNum.setText(bean.awardNum);
        }
    }

    @Override
    public void onHttpError(int requestType, int method, String message, Throwable error) {
        // Loading is hidden for both request types before the failure is shown.
        hideLoading();

        switch (requestType) {
            // A failed header request replaces the list with the network error view, whose retry
            // restarts the whole chain from the header.
            case REQ_RANK_HEAD://加载头部失败
                netErrorView.setVisibility(View.VISIBLE);
                rankListView.setVisibility(View.GONE);
                break;
            case REQ_RANK_LIST:
                topThreeLayout.setVisibility(View.GONE);//隐藏前3个排名
                // Same layout as the null case in bindRankList, but ids are built from the group
                // indexes directly with index 0; the empty view becomes tap-to-retry.
                rankAdapter.clearItems();

                ArrayList<Long> ids = rankAdapter.getItemIds();
                ids.add(CompositeAdapter.makeItemId(headerHolder.groupIndex, 0));
                // 错误
                emptyImage.setImageResource(R.drawable.icon_empty);
                emptyText.setText("数据加载失败，点击重试");
                emptyClickArea.setOnClickListener(this);
                emptyClickArea.setClickable(true);
                ids.add(CompositeAdapter.makeItemId(emptyHolder.groupIndex, 0));

                rankAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse data) {
        // Any successful response hides the network error view, including a header response whose
        // bean then fails to parse and shows it again.
        netErrorView.setVisibility(View.GONE);

        // Branches on the response's code field compared against the request codes.
        switch (data.code) {
            case REQ_RANK_HEAD: // 头部
                rankHeadBean = data.getBean(ActRankHeadBean.class, new String[] {"data"});
                if (rankHeadBean != null) {
                    bindRankHead(rankHeadBean);

                    // The class ranking is requested only once the header is bound; the loading
                    // indicator from requestRankHead stays up until the list response.
                    requestClassRank();
                } else {
                    // A header that fails to parse is treated like a network failure.
                    hideLoading();
                    netErrorView.setVisibility(View.VISIBLE);
                    rankListView.setVisibility(View.GONE);
                }
                break;
            case REQ_RANK_LIST: // 列表
                hideLoading();
                // The list is made visible again in case a header failure had hidden it.
                rankListView.setVisibility(View.VISIBLE);

                rankListBean = data.getBean(ActRankListBean.class, new String[] {"data"});
                bindRankList(rankListBean);

                // 自动显示弹出的内容
                if (rankHeadBean != null && rankHeadBean.awardDialog != null && !awardDialogShown) {
                    // The flag is set before showing, so the award dialog from the header appears
                    // at most once, on the first list response after a header that holds one.
                    awardDialogShown = true;
                    ActiveTaskDialog.showDialog(12208, this,
                            JsonWrapper.toJsonString(rankHeadBean.awardDialog));
                }
                break;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // pageTimer is null if onResume runs before loadData; otherwise playback starts with
        // argument 4 each time the page resumes.
        if (pageTimer != null) {// 开启定时器
            pageTimer.playBgm(4);
        }
    }

    @Override
    public void onPause() {
        // 关闭timer
        super.onPause();
        // Stops playback whenever the page is paused.
        if (pageTimer != null) {
            pageTimer.stopBgm();
        }
    }

}
