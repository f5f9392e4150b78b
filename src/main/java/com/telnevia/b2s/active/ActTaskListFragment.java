/*
 * Fragment for the weekly activity task screen: it fetches the student's task data over HTTP each
 * time it resumes and shows it as a header (avatar, weekly activity count, ranking avatars and
 * four treasure boxes on a node progress bar) above a task list. A response for REQ_HOME goes
 * through onHttpOK into homeBean, then showHomeData fills the views and posts a delayed
 * REQ_UPDATE_BOX message so onMessage can call updateTreasureBoxes. Tapping a box or a claimable
 * task goes through requestTaskAction; a box success updates the local box state, and a task
 * success posts REQ_RELOAD, which fetches everything again. The fields homeBean, treasureBoxes,
 * taskList and selectedBox are shared state between the click handlers and the HTTP callbacks. The
 * box, light and node-text view lists are index-aligned, so index i always means the same box.
 */
package com.telnevia.b2s.active;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.activetask.ActDlgBean;
import com.telnevia.b2s.bean.activetask.ActiveHomeBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.game.BgmPlayer;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ToastUtil;
import com.telnevia.b2s.view.CustomNodeProgressBar;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.frame.ClickThrottle;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.DensityUtil;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 描述：活动任务Frag
 */
public class ActTaskListFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener,
        HttpRequest.HttpCallback, ApiCodes {

    // 请求码
    public static final int REQ_BASE = 12100;
    /**
     * Codes are offsets from REQ_BASE; REQ_HOME, REQ_OPEN_BOX and REQ_TASK_ACTION tag HTTP
     * requests, while REQ_RELOAD and REQ_UPDATE_BOX are used as message ids handled in onMessage.
     */
    public static final int REQ_HOME = REQ_BASE + 1; // 主页_请求码
    public static final int REQ_OPEN_BOX = REQ_BASE + 2; // 打开宝箱_请求码
    public static final int REQ_TASK_ACTION = REQ_BASE + 3; // 任务操作_请求码
    public static final int REQ_RELOAD = REQ_BASE + 4; // 重新加载_请求码
    public static final int REQ_UPDATE_BOX = REQ_BASE + 5; // 更新宝箱状态_请求码

    /**
     * onHttpError passes this as the toast text when the server gives no message for a box or task
     * request.
     */
    public static final String EMPTY = ""; // 设置网络异常提示使用

    /**
     * 标识进入时所在的Fragment，以作返回时的处理
     */
    public static final String KEY_ENTRY_FRAG = "kEntryFrag";
    /**
     * openTaskTarget compares entryFrag with this value for task category 11 to decide between
     * closing this page and opening a new one.
     */
    public static final String VALUE_GROW_PK = "grow_pk"; // 成长PK，进入
    public static final String VALUE_BEAR_GUARDIAN = "bear_guardian"; // 小熊托管，进入

    // 资源
    private ListView listView;
    private RelativeLayout rootLayout; // 根布局，网络异常时切换背景
    private View headView; // ListView头部展示视图

    private ImageView photoBgView;
    private RecycleImageView photoView; // 头像视图
    /** 本周活跃数视图 */
    private CustomTextView activeNumText;

    /** 活跃数文案视图 */
    private CustomTextView activeDescText;

    /** 周排名视图 */
    private CustomTextView weekNumText;
    private RelativeLayout rankLayout; // 排行头像布局
    private View layerView; // 视图显示前蒙层

    private CustomNodeProgressBar progressBar;

    private CustomTextView node1Text, node2Text, node3Text, node4Text;


    private ImageView boxView1, boxView2, boxView3, boxView4;
    /**
     * Indexed by box position 0 to 3, in step with boxViews and lightViews, so treasureBoxes must
     * hold at most four entries for updateTreasureBoxes to find an icon for each one.
     */
    private int[] doneIconIds = {R.id.mIvDone1, R.id.mIvDone2, R.id.mIvDone3, R.id.mIvDone4}; // 领完

    private ImageView lightView1, lightView2, lightView3, lightView4;
    /**
     * All three lists are filled in initViews in order 1 to 4, which is what lets the same index
     * address a box, its light and its node label.
     */
    private ArrayList<CustomTextView> nodeTexts = new ArrayList<>();
    private ArrayList<View> boxViews = new ArrayList<>(); // 宝箱视图
    private ArrayList<View> lightViews = new ArrayList<>(); // 宝箱相关的背景光晕

    /** 数据持有 */
    private ActiveHomeBean homeBean;
    private ArrayList<ActiveHomeBean.TreasureBox> treasureBoxes; // 宝箱数据
    private ArrayList<ActiveHomeBean.TaskList> taskList; // 任务数据
    private TaskListAdapter adapter; // 任务ListView适配器
    private Animation rotateAnim; // 宝箱旋转动画
    private BgmPlayer sfxPlayer; // 音效播放

    private RelativeLayout networkErrorView; // 网络异常

    /** 正在开启宝箱 */
    private int selectedBox = -1;

    /** 标识，进入页面的来源 */
    private String entryFrag;

    /**
     * 点击间隔控制
     */
    private ClickThrottle clickGuard = new ClickThrottle();

    /**
     * Indexed by task category; openTaskTarget shows a toast only for categories 2 through 11,
     * since index 0 and 1 are excluded and the array has twelve entries.
     */
    private int[] taskTypeNames = new int[]{
            R.string.act_task_lesson_0,
            R.string.act_task_lesson_1,
            R.string.act_task_lesson_elective,
            R.string.act_task_lesson_required,
            R.string.act_task_task_normal,
            R.string.act_task_task_test,
            R.string.act_task_dubbing,
            R.string.act_task_suip,
            R.string.act_task_picbook,
            R.string.act_task_monthlytest,
            R.string.act_task_newtest,
            R.string.act_task_pk,
    };

    private DisplayImageOptions avatarBitmap;

    /**
     * The view is inflated and initialised only on the first call; later calls return the same
     * rootView, so initData and its event registrations run once for the fragment's life.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_acttask_list, null);
            initViews();

            // 初始化数据，ListView适配器和点击事件
            initData();
        }
        return rootView;
    }

    /**
     * Finds the page views and the header views, gathers the header's boxes, lights and node
     * labels into their lists, and attaches the header and footer to the ListView.
     */
    private void initViews() {
        rootLayout = (RelativeLayout) findView(R.id.mRlroot);
        listView = (ListView) findView(R.id.mLv);
        rankLayout = (RelativeLayout) findView(R.id.mRlRank);
        weekNumText = (CustomTextView) findView(R.id.mTvWeekNum);
        layerView = findView(R.id.mVlayer);

        // 初始化头部视图所有View
        headView = View.inflate(rootView.getContext(), R.layout.item_acttask_head, null);
        photoView = (RecycleImageView) headView.findViewById(R.id.mIvPhoto);
        photoBgView = (ImageView) headView.findViewById(R.id.mIvPhotoBg);
        activeNumText = (CustomTextView) headView.findViewById(R.id.mTvActiveNum);
        activeDescText = (CustomTextView) headView.findViewById(R.id.mTvActiveDesc);
        node1Text = (CustomTextView) headView.findViewById(R.id.mTvNode1);
        node2Text = (CustomTextView) headView.findViewById(R.id.mTvNode2);
        node3Text = (CustomTextView) headView.findViewById(R.id.mTvNode3);
        node4Text = (CustomTextView) headView.findViewById(R.id.mTvNode4);
        lightView1 = (ImageView) headView.findViewById(R.id.mIvLight1);
        lightView2 = (ImageView) headView.findViewById(R.id.mIvLight2);
        lightView3 = (ImageView) headView.findViewById(R.id.mIvLight3);
        lightView4 = (ImageView) headView.findViewById(R.id.mIvLight4);
        boxView1 = (ImageView) headView.findViewById(R.id.mIvBox1);
        boxView2 = (ImageView) headView.findViewById(R.id.mIvBox2);
        boxView3 = (ImageView) headView.findViewById(R.id.mIvBox3);
        boxView4 = (ImageView) headView.findViewById(R.id.mIvBox4);
        progressBar = (CustomNodeProgressBar) headView.findViewById(R.id.mPb);
        // 初始化光晕集合
        lightViews.add(lightView1);
        lightViews.add(lightView2);
        lightViews.add(lightView3);
        lightViews.add(lightView4);
        // 初始化宝箱集合
        boxViews.add(boxView1);
        boxViews.add(boxView2);
        boxViews.add(boxView3);
        boxViews.add(boxView4);
        // 初始化宝箱底部4个节点的文字显示
        nodeTexts.add(node1Text);
        nodeTexts.add(node2Text);
        nodeTexts.add(node3Text);
        nodeTexts.add(node4Text);

        // ListView的底部视图
        View view = View.inflate(rootView.getContext(), R.layout.item_acttask_foot, null);

        // 先添加头部视图，然后添加脚部视图，然后再设置适配器
        listView.addHeaderView(headView);
        // Header and footer are attached here, before initData sets the adapter. The header takes
        // list position 0, so row clicks are resolved with getItemAtPosition, which returns null
        // for the header and footer.
        listView.addFooterView(view);
    }

    /**
     * Reads the entry source from the arguments, registers the events that onMessage handles,
     * builds the adapter and listeners, and sets the 500 ms click interval used by both onClick
     * and onItemClick.
     */
    private void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            entryFrag = bundle.getString(KEY_ENTRY_FRAG); // 来源页面标识
        }

        // Registering 1803 lets onMessage receive it, including the one sent by jumpToTab.
        registerEvent(1803);
        // 重新加载数据
        registerEvent(REQ_RELOAD);
        // 声音控制
        sfxPlayer = BgmPlayer.getInstance();
        // 初始设置头像
        avatarBitmap = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, 300);
        // 列表信息适配器和点击事件
        adapter = new TaskListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        clickGuard.setInterval(500);
    }

    @Override
    public void onResume() {
        super.onResume();
        // sfxPlayer is fetched again here because releaseSfxPlayer nulls it, both in onDestroy and
        // before opening task category 7.
        if (sfxPlayer == null) {
            sfxPlayer = BgmPlayer.getInstance();
        }
        if (sfxPlayer != null) {
            sfxPlayer.playBgm(4);
        }

        // Data is reloaded on every resume, so coming back from a task page shows fresh task and
        // box status.
        loadHomeData();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sfxPlayer != null) {
            // Background music plays only while the fragment is resumed: track 4 starts in
            // onResume and stops here.
            sfxPlayer.stopBgm();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseSfxPlayer();
    }

    private void releaseSfxPlayer() {
        // Releasing and then nulling the field makes the next onResume get a new instance instead
        // of reusing a released one.
        if (sfxPlayer != null) {
            sfxPlayer.releaseBgm();
        }
        sfxPlayer = null;
    }

    /**
     * 加载首页数据
     */
    private void loadHomeData() {
        // Offline, no request is sent: a toast and the type 0 error overlay are shown instead.
        // Otherwise a loading indicator is shown that onHttpOK or onHttpError hides.
        if (!NetUtil.checkNet(getContext())) {
            showToast(Integer.valueOf(R.string.net_connect_exception));
            showNetError(0);
            return;
        }
        showLoading(true);

        new HttpRequest().setRequestCode(REQ_HOME).setUrl(ApiUrls.STUDENT_TASK_LIST_URL).setCallback(this).send(this);
    }

    /**
     * 首页_任务操作（任务、宝箱）
     *
     * @param taskType           宝箱或任务的操作模式
     * @param category           任务类型或宝箱编号（1~4）
     * @param requestCode        来自开启宝箱、任务的请求码
     * @param taskId             任务ID，宝箱不需要，任务需要
     */
    private void requestTaskAction(int taskType, int category, int requestCode, String taskId) {
        // Unlike loadHomeData, an offline tap only shows a toast and leaves the current page
        // content in place.
        if (!NetUtil.checkNet(getContext())) {
            showToast(Integer.valueOf(R.string.net_connect_exception));
            return;
        }
        // The list scrolls back to the header before the request starts.
        listView.smoothScrollToPosition(0);
        showLoading(true);

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setRequestCode(requestCode).setUrl(ApiUrls.STUDENT_TASK_RECEIVE_AWARD_URL)
                .addParam("taskType", taskType).addParam("category", category).setCallback(this);
        // Only task claims, sent with MODE_SECOND, carry a taskId; box openings use MODE_FIRST
        // with category set to the box number 1 to 4.
        if (taskType == ActiveTaskDialog.MODE_SECOND) {
            httpRequest.addParam("taskId", taskId);
        }
        httpRequest.send(this);
    }

    /**
     * 显示主页数据，包括头像，头部文字描述，周排名，宝箱状态，ListView条目内容
     */
    private void showHomeData() {
        // homeBean is null when the response could not be parsed into ActiveHomeBean, and that
        // case shows the type 1 error overlay.
        if (homeBean == null) {
            // 解析失败，提示加载失败
            showNetError(1);
            return;
        }
        // The layer covers the header until updateTreasureBoxes hides it after the delayed
        // REQ_UPDATE_BOX message.
        layerView.setVisibility(View.VISIBLE);
        listView.smoothScrollToPosition(0);

        // 能解析到数据，则标识成功，需要切换背景到绿色
        rootLayout.setBackgroundResource(R.color.green_53dd6a);

        ActiveHomeBean.MyInfo myInfo = homeBean.myInfo;// 用户信息
        ActiveHomeBean.WeekActivitysAward awardBean = homeBean.weekActivitysAward; // 每周活跃奖励
        ActiveHomeBean.Ranking ranking = homeBean.ranking; // 排行对象
        // 任务列表、宝箱信息列表
        treasureBoxes = homeBean.treasureBox;
        taskList = homeBean.taskList;

        if (null != myInfo) {
            // 头像
            UserBean.updateAvatar(myInfo.avatar, photoView, photoBgView);
            activeDescText.setText(myInfo.copy);
            activeNumText.setText("" + myInfo.weekActivitys);

            // The progress bar is given the box list and the weekly activity count only when
            // myInfo is present; openTreasureBox later reads the value back to compare it with box
            // thresholds.
            progressBar.setBoxInfo(treasureBoxes);
            progressBar.setProgressbarValue(myInfo.weekActivitys);
        }

        if (ranking != null) {
            // 排名头像列表
            ArrayList<UserBean.AvatarBean> rankList = ranking.rankList;
            // 周排名数字
            weekNumText.setText(ranking.weekRankNum);

            if (rankList != null && rankList.size() > 0) {
                // 防止重复刷新和添加，先删除
                if (rankLayout.getChildCount() > 0) {
                    rankLayout.removeAllViews();
                }
                // 倒序展示
                RankAvatarHolder holder;
                // Walks the list backwards and passes size-1-i as the slot, so the last entry sits
                // at the right edge and the first is added last, furthest left and drawn on top.
                // With three entries, rankList[2] gets slot 0 (0 dp), rankList[1] slot 1 (30 dp)
                // and rankList[0] slot 2 (60 dp from the right).
                for (int i = rankList.size() - 1; i >= 0; i--) {
                    holder = new RankAvatarHolder();
                    holder.addToRank(rankLayout, rankList.size() - 1 - i);
                    holder.bindAvatar(rankList.get(i));
                }
            }
        }

        // 检查是否有周奖励
        if (awardBean != null) {
            // 修改当前用户头像框
            UserBean.AvatarBean avatarBean = PrefKeys.UserSession.getCurrentUser().avatar;
            if (avatarBean != null) {
                avatarBean.withFrame = awardBean.category;
                UserBean.setAvatar(avatarBean);
            }

            // 显示周奖励弹窗
            ActiveTaskDialog.showDialog(12202, this, JsonWrapper.toJsonString(awardBean));
        }

        // 延迟更新宝箱状态
        sendMessage(REQ_UPDATE_BOX, 0, null, 100);

        // 更新任务列表
        adapter.notifyDataSetChanged();
    }

    /**
     * 更新宝箱状态，隐藏蒙层，并按状态显示领完图标或光晕动画
     */
    private void updateTreasureBoxes() {
        // 首先隐藏，然后再切换显示
        layerView.setVisibility(View.GONE);

        // For each box: status 0 hides the done icon, status 1 centres a rotating light on the box
        // and spins the box, and status 2 shows the done icon and hides the light. Other status
        // values only update the node label.
        if (treasureBoxes != null && treasureBoxes.size() > 0) {
            for (int i = 0; i < treasureBoxes.size(); i++) {
                ActiveHomeBean.TreasureBox treasureBox = treasureBoxes.get(i);
                View boxView = boxViews.get(i);
                // Clearing first means a reload never stacks animations, and boxes no longer
                // claimable stop spinning.
                boxView.clearAnimation();

                if (treasureBox != null) {
                    nodeTexts.get(i).setText("" + treasureBox.activitys);

                    if (treasureBox.status == 0) { // 未达标
                        // 设置领完状态图标不显示
                        ViewUtil.setVisibility(headView, doneIconIds[i], View.INVISIBLE);
                    } else if (treasureBox.status == 1) { // 可领取
                        int[] location = new int[2];
                        boxView.getLocationInWindow(location);
                        View light = lightViews.get(i);
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) light.getLayoutParams();
                        // Centres the light horizontally on the box and vertically on the box's
                        // top edge. For a box at x=200 that is 80 wide and a light 240 wide,
                        // leftMargin is 200-120+40=120, so the light spans 120 to 360 around the
                        // box centre at 240.
                        lp.leftMargin = location[0] - light.getMeasuredWidth() / 2 + boxView.getMeasuredWidth() / 2;
                        lp.topMargin = location[1] - light.getMeasuredHeight() / 2;
                        light.setLayoutParams(lp);
                        light.setVisibility(View.VISIBLE);
                        // 光晕动画
                        AnimUtil.rotate(light, 5000);
                        // 先加载，然后再进行动画
                        if (rotateAnim == null) {
                            rotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rota);
                        }
                        // 宝箱图标动画
                        boxView.startAnimation(rotateAnim);
                    } else if (treasureBox.status == 2) { // 领完
                        // 设置领完状态图标显示
                        ViewUtil.setVisibility(headView, doneIconIds[i], View.VISIBLE);
                        // 隐藏宝箱光晕
                        hideLightView(i);
                    }
                }

            }
        }
    }


    /**
     * 对所有可见的宝箱光晕执行光晕动画
     */
    private void startLightAnimations() {
        // Only lights that are currently VISIBLE get the 5000 ms rotation, which means the ones
        // shown for claimable boxes.
        View view;
        for (int i = 0; i < lightViews.size(); i++) {
            view = lightViews.get(i);
            if (view.getVisibility() == View.VISIBLE) {
                AnimUtil.rotate(view, 5000);
            }
        }
    }

    /**
     * 停止position位置的光晕动画，并且设置隐藏
     *
     * @param position
     */
    private void hideLightView(int position) {
        View light = lightViews.get(position);
        // The animation is cleared before hiding; INVISIBLE keeps the light's layout space.
        light.clearAnimation();
        light.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Clicks that the throttle reports as too fast, under the 500 ms interval set in initData,
        // are ignored before any id is checked.
        if (clickGuard.isFastClick()) return;
        switch (v.getId()) {
            case R.id.mIvBack: // 标题返回键
                Logger2.onEvent("", "");
                close(true);
                break;
            case R.id.mIvMore: // 标题右侧问号
                ActiveTaskDialog.showDialog(12213, this, null);
                break;
            case R.id.mRlNetError: // 网络异常，单击刷新
                // Removes the overlay first and then retries; if the retry fails, showNetError
                // inflates a new overlay.
                hideNetError();
                // 加载数据
                loadHomeData();
                break;
            case R.id.rl_bottom: // 底部点击跳转
                Logger2.onEvent("", "");
                new PageHost.IntentBuilder(this, new ClassHomeFragment()).start();
                break;
            case R.id.rl_photo: // 点击头像，不做处理
                break;
            // The four box containers map to zero-based positions 0 to 3, which openTreasureBox
            // uses to index treasureBoxes.
            case R.id.rl_box1: // 宝箱1
                openTreasureBox(0);
                break;
            case R.id.rl_box2: // 宝箱2
                openTreasureBox(1);
                break;
            case R.id.rl_box3: // 宝箱3
                openTreasureBox(2);
                break;
            case R.id.rl_box4: // 宝箱4
                openTreasureBox(3);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * 单击宝箱用于开启点击的宝箱，选中，在请求完成后，更新
     *
     * @param position
     */
    private void openTreasureBox(int position) {
        Logger2.onEvent("", "");
        // Tapping before any data has loaded only shows a toast.
        if (treasureBoxes == null) {
            showToast("没有宝箱相关数据，无法打开宝箱");
            return;
        }
        selectedBox = position;
        ActiveHomeBean.TreasureBox treasureBox = treasureBoxes.get(position);
        boolean requestServer = true;
        // Status 0 blocks the request only when the bar's value is below the box threshold,
        // showing the threshold and stars instead. With threshold 60 and progress 75 the request
        // is still sent. Status 1, and any unknown status, always sends it.
        if (treasureBox.status == 0) { // 未达标
            if (progressBar.getProgressbarValue() < treasureBox.activitys) {
                showToast("" + treasureBox.activitys + "" + treasureBox.stars + "");
                requestServer = false;
            }
        } else if (treasureBox.status == 1) { // 可领取
            /// do nothing
        } else if (treasureBox.status == 2) { // 领完
            showToast("宝箱奖励已领取");
            requestServer = false;
        }

        if (requestServer) {
            // The server numbers boxes from 1, so position 0 is sent as category 1.
            requestTaskAction(ActiveTaskDialog.MODE_FIRST, position + 1, REQ_OPEN_BOX, null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This shares the throttle with onClick, so a box tap followed quickly by a row tap drops
        // the second one.
        if(clickGuard.isFastClick()) return;
        Object object = parent.getItemAtPosition(position);
        // Header and footer rows have no data object, so clicks on them stop here.
        if (object == null) return;

        if(object instanceof ActiveHomeBean.TaskList){
            // 任务
            ActiveHomeBean.TaskList item = (ActiveHomeBean.TaskList) object;
            if (item == null) {
                showToast("");
                return;
            }

            // Status 0 goes to the task's target page, status 1 claims the reward with the task's
            // id, and status 2 only logs.
            if (item.status == 0) { // 前往完成
                Logger2.onEvent("",item.title+"");
                openTaskTarget(item.category);
                log("前往完成任务 >>>");
            } else if (item.status == 1) { // 领取奖励
                Logger2.onEvent("",item.title+"");
                requestTaskAction(ActiveTaskDialog.MODE_SECOND, item.category, REQ_TASK_ACTION, item.taskId);
            } else if (item.status == 2) { // 已领取
                log("任务奖励已领取 >>>");
            }
        }
    }

    /**
     * 根据任务item的分类，执行相应的跳转动作
     *
     * @param target 任务分类，对应taskTypeNames的下标
     */
    private void openTaskTarget(int target) {
        // Categories 2 to 11 show their name as a toast before navigating; categories 0, 1 and
        // unknown values do nothing.
        if (target < taskTypeNames.length && target > 1) {
            // 飘字提示
            ToastUtil.show(Integer.valueOf(taskTypeNames[target]));
        }

        switch (target) {
            case 2: // 选修课，切换到对应Tab
                // Both course categories close this page and switch the home screen tab: category
                // 2 selects tab 1 and category 3 selects tab 0.
                jumpToTab(1);
                break;
            case 3: // 必修课，切换到对应Tab
                jumpToTab(0);
                break;
            case 4:
                new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 2000).start();
                break;
            case 5:
                Logger2.onEvent("","提升作业前往按钮");
                new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 2000).start();
                break;
            case 6: // 配音
                new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 2000).start();
                break;
            case 7: // 素质测评
                // The sound player is released before leaving, and onResume fetches it again on
                // return.
                releaseSfxPlayer();
                new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 7500).start();
                break;
            case 8: // 绘本
                new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 13900).start();
                break;
            case 9: // 月测试
            case 10: // 新课测试
                // Categories 9 and 10 open the same page.
                new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 6600).start();
                break;
            case 11: // 成长PK
                // 根据来源，关闭当前界面或打开PK页面
                if (VALUE_GROW_PK.equals(entryFrag)) {
                    close(true);
                } else {
                    new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 12500).start();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 关闭当前页面，回到首页并切换到指定Tab
     *
     * @param tabPosition Tab页面下标
     */
    private void jumpToTab(int tabPosition) {
        // Closes this page, then sends event 1803 with value 0 and event 1914 with the tab index.
        // Because this fragment also registered 1803, its own onMessage schedules a follow-up 1803
        // with ret 1, which closes it.
        close(true);

        // 回到首页Tab
        sendEvent(1803, 0, null);

        // 切换到指定Tab
        sendEvent(1914, tabPosition, null);
    }

    @Override
    public void onHttpError(int requestCode, int errorNo, String strMsg, Throwable tr) {
        // Loading is hidden for every failure. A home failure shows the type 1 overlay, box and
        // task failures only toast the server message, and other codes are ignored.
        hideLoading();
        switch (requestCode) {
            case REQ_HOME: // 主页数据异常
                showNetError(1);
                break;
            case REQ_OPEN_BOX: // 开启宝箱
                showToast(TextUtils.isEmpty(strMsg) ? EMPTY : strMsg);
                break;
            case REQ_TASK_ACTION: // 任务领取
                showToast(TextUtils.isEmpty(strMsg) ? EMPTY : strMsg);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        hideLoading();
        // The switch compares response.code with the request codes. Every path returns false,
        // including the early return when the task payload cannot be parsed.
        switch (response.code) {
            case REQ_HOME: // 主页数据
                homeBean = response.getBean(ActiveHomeBean.class, new String[]{"data"});
                showHomeData();
                break;
            case REQ_OPEN_BOX: { // 宝箱请求
                // Plays track 5, marks the selected box as claimed (status 2) locally without
                // reloading, shows the stars dialog, and refreshes the box views so the done icon
                // appears and the light and spin stop.
                sfxPlayer.releaseBgm();
                sfxPlayer.playBgm(5);
                ActiveHomeBean.TreasureBox treasureBox = treasureBoxes.get(selectedBox);
                if (treasureBox != null) {
                    treasureBox.status = 2;
                    // 显示宝箱开启奖励弹窗
                    ActiveTaskDialog.showDialog(12206, this, "" + treasureBox.stars);
                }
                // 更新宝箱状态
                sendMessage(REQ_UPDATE_BOX, 0, null, 100);
                break;
            }
            case REQ_TASK_ACTION: {
                // Plays track 6 and shows the reward dialog: 12214 when the reward includes shield
                // or strength, and 12201 otherwise. The REQ_RELOAD message then fetches the whole
                // page again so task statuses are current. A null payload skips both the dialog
                // and the reload.
                sfxPlayer.releaseBgm();
                sfxPlayer.playBgm(6);
                ActDlgBean actDlgBean = response.getBean(ActDlgBean.class, new String[]{"data"});
                if (actDlgBean == null) return false;
                if (actDlgBean.shield > 0 || actDlgBean.strength > 0) {
                    ActiveTaskDialog.showDialog(12214, this, JsonWrapper.toJsonString(actDlgBean));
                } else {// 显示弹窗，任务完成奖励
                    ActiveTaskDialog.showDialog(12201, this, JsonWrapper.toJsonString(actDlgBean));
                }
                // 刷新当前任务清单
                sendMessage(REQ_RELOAD, 0, null, 100);
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Reuses the overlay if one is already present; otherwise it inflates one and adds it under a
     * 50 dp top margin, which requires rootView to be a RelativeLayout. Types 0 and 1 are the
     * offline and load-failure cases.
     */
    private void showNetError(int type) {
        if (rootView == null) {
            return;
        }

        // 如果未显示，则创建新的界面，并添加显示在界面上
        if (networkErrorView == null) {
            networkErrorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.network_error, null);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.topMargin = DensityUtil.dpToPx(50.0F);
            ((RelativeLayout) rootView).addView(networkErrorView, lp);
        }
        networkErrorView.setVisibility(View.VISIBLE);

        if (type == 0) {
            ViewUtil.setText(networkErrorView, R.id.mTvNetError, "");
            ViewUtil.setText(networkErrorView, R.id.mTvNetError2, "");
        } else if (type == 1) {
            ViewUtil.setText(networkErrorView, R.id.mTvNetError, "");
            ViewUtil.setText(networkErrorView, R.id.mTvNetError2, "");
        }

        // The blue background, the hidden bottom bar and the hidden list last until showHomeData
        // sets the green background and hideNetError restores the views.
        rootLayout.setBackgroundResource(R.color.blue_07a2ee);
        ViewUtil.setVisibility(rootView, R.id.rl_bottom, View.GONE);
        listView.setVisibility(View.GONE);
    }

    /**
     * 隐藏网络异常，恢复底部视图和列表显示
     */
    private void hideNetError() {
        // Does nothing when no overlay exists. Otherwise it passes the overlay to
        // ViewUtil.attachView with null targets and drops the reference, so the next error
        // inflates a fresh one.
        if (networkErrorView == null) return;

        ViewUtil.attachView(networkErrorView, null, null);
        networkErrorView = null;

        ViewUtil.setVisibility(rootView, R.id.rl_bottom, View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * 排行头像展示
     */
    public class RankAvatarHolder {
        private RecycleImageView avatarPhoto; // 头像
        private ImageView avatarPhotoBg; // 头像边框

        public void addToRank(RelativeLayout rankLayout, int position) {
            View view = View.inflate(rootView.getContext(), R.layout.item_activetask_rank, null);
            // 初始化资源
            avatarPhoto = (RecycleImageView) view.findViewById(R.id.mIvRankPhoto);
            avatarPhotoBg = (ImageView) view.findViewById(R.id.mIvRankPhotoBg);

            // 垂直居中，水平居右侧对齐，右侧间距为30dp*position
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-2, -2);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The right margin grows by 30 dp per slot, so slot 2 sits 60 dp in from the right
            // edge; slot 0 touches the edge.
            lp.rightMargin = DensityUtil.dpToPx(30.0F) * position;

            rankLayout.addView(view, lp);
        }

        /**
         * 绑定头像信息
         *
         * @param rankAvatar
         */
        public void bindAvatar(UserBean.AvatarBean rankAvatar) {
            UserBean.updateAvatar(rankAvatar, avatarPhoto, avatarPhotoBg);
        }
    }

    /**
     * Reads the fragment's taskList directly, so it shows whatever the last showHomeData stored. A
     * null or empty list gives 0 rows and null items, and every item id is 0.
     */
    public class TaskListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return taskList == null || taskList.size() == 0 ? 0 : taskList.size();
        }

        @Override
        public Object getItem(int position) {
            return taskList == null || taskList.size() == 0 ? null : taskList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            TaskItemHolder holder;
            // A new row is inflated only when there is no recycled view; bindViews stores the
            // holder as the tag that recycled rows read back.
            if (convertView == null) {
                view = View.inflate(rootView.getContext(), R.layout.item_acttask_list, null);
                holder = new TaskItemHolder();
                holder.bindViews(view);
            } else {
                view = convertView;
                holder = (TaskItemHolder) view.getTag();
            }
            holder.bindItem(position);
            return view;
        }

        /**
         * 任务条目数据显示，对应的ViewHolder模式绑定
         */
        private class TaskItemHolder {
            private CustomTextView subTitleView;
            private CustomTextView titleView;
            private CustomTextView statusView; // 任务状态
            private CustomTextView activeNumView; // 活跃数字
            private CustomTextView strengthView; // 体力数字
            private CustomTextView shieldView; // 护盾数字

            private RelativeLayout rootLayout;
            private RelativeLayout strengthLayout; // 体力布局
            private RelativeLayout shieldLayout; // 护盾布局

            /**
             * 绑定所有View到Holder，并把Holder设置为条目的Tag
             *
             * @param view
             */
            public void bindViews(View view) {
                view.setTag(this);
                subTitleView = (CustomTextView) view.findViewById(R.id.mTvTitle);
                titleView = (CustomTextView) view.findViewById(R.id.mTvDesc);
                statusView = (CustomTextView) view.findViewById(R.id.mTvStatus);
                activeNumView = (CustomTextView) view.findViewById(R.id.mTvActiveNum);
                strengthLayout = (RelativeLayout) view.findViewById(R.id.mRlStrength);
                shieldLayout = (RelativeLayout) view.findViewById(R.id.mRlShield);
                rootLayout = (RelativeLayout) view.findViewById(R.id.mRlRoot);
                strengthView = (CustomTextView) view.findViewById(R.id.mTvStrength);
                shieldView = (CustomTextView) view.findViewById(R.id.mTvShieldNum);
            }

            public void bindItem(int position) {
                // Reads the item by the adapter position, which does not count the header; a null
                // entry leaves the row's views as they were.
                ActiveHomeBean.TaskList item = taskList.get(position);
                if (item == null) return;

                subTitleView.setText(item.subTitle); // 任务title
                titleView.setText(item.title); // 任务desc
                activeNumView.setText(item.activitys); // 任务活跃数
                String statusText = "";
                int statusBackgroundId = R.drawable.btn_rectangle_gray8;
                int statusTextColorId = R.color.white;
                int subTitleStatusId = R.color.gray_999999;
                int REACH_COLOR = R.color.yellow_ff9c29;
                // The defaults (gray background, white text) cover status 2 and unknown values;
                // status 0 uses red2 with yellow text, and status 1 uses red1 with white text.
                if (item.status == 0) { // 前往完成
                    statusText = "";
                    statusBackgroundId = R.drawable.btn_rectangle_red2;
                    statusTextColorId = R.color.yellow_ff9c29;
                } else if (item.status == 1) { // 领取奖励
                    statusText = "";
                    statusBackgroundId = R.drawable.btn_rectangle_red1;
                } else if (item.status == 2) { // 已领取
                    statusText = "";
                }
                // 任务状态切换
                statusView.setTextColor(statusView.getResources().getColor(statusTextColorId));
                statusView.setText(statusText);
                statusView.setBackgroundResource(statusBackgroundId);
                // 分类为2、3、9、10时，标题显示黄色
                if (item.category == 2 || item.category == 3 || item.category == 9 || item.category == 10) {
                    subTitleStatusId = REACH_COLOR;
                }
                subTitleView.setTextColor(subTitleView.getResources().getColor(subTitleStatusId));

                // Each reward block is shown only when its count is above zero.
                strengthLayout.setVisibility(item.strength > 0 ? View.VISIBLE : View.GONE);
                shieldLayout.setVisibility(item.shield > 0 ? View.VISIBLE : View.GONE);
                strengthView.setText("" + item.strength);
                shieldView.setText("" + item.shield);

                // 同时显示体力和护盾时，条目高度改为110dp
                if (item.strength > 0 && item.shield > 0) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
                    lp.height = DensityUtil.dpToPx(110.0F);
                    rootLayout.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * 更新数据类型的消息，一般为逻辑处理
     *
     * @param param
     * @param ret
     * @param obj
     */
    @Override
    public void onMessage(int param, int ret, Object obj) {
        // REQ_UPDATE_BOX refreshes the boxes and REQ_RELOAD refetches the page, both after their
        // 100 ms delays. For 1803, a ret of 0 schedules a second 1803 with ret 1 after 100 ms, and
        // any other ret closes this page. Everything else goes to the base class.
        switch (param) {
            case REQ_UPDATE_BOX:
                updateTreasureBoxes();
                break;
            case REQ_RELOAD:
                loadHomeData();
                break;
            case 1803:
                log("ActTaskListFrag >> HomeFrag.IA_Tab");
                if (ret == 0) {
                    sendMessage(1803, 1, Integer.valueOf(0), 100);
                } else {
                    close(true);
                }
                break;
            default:
                super.onMessage(param, ret, obj);
                break;
        }
    }

}
