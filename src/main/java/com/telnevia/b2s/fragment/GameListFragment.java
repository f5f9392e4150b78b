/*
 * Shows the user's game list as game rows followed by one fixed footer row, first from a per-user
 * disk cache and then from a network request whose answer replaces both the cache and the rows.
 * loadData runs once, when the root view is first built. It reads the cache, then shows it, shows
 * the error view (offline with nothing cached), or shows it and requests fresh data. Each request
 * ends in onHttpOK or onHttpError, which lead to showGames or showError to switch between the list
 * and the error view. A two-step guide overlay covers the list until it is dismissed and a
 * preference records that, while music from a shared player follows resume, pause and destroy.
 */
package com.telnevia.b2s.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.game.GameItemBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.game.BgmPlayer;
import com.telnevia.b2s.game.GameListAdapter;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomProgressBar;
import com.gardenor.afast.utils.NetUtil;

import app.adapter.CompositeAdapter;
import app.adapter.SingleViewGroup;
import z.store.ConfigStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.ClickThrottle;
import z.cache.DiskCache;

import java.util.ArrayList;

public class GameListFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback, ApiCodes {
    public static final int LOAD_TIMEOUT = 7500;
    // 视图对象 - [游戏列表]
    private ListView                gameList;                                                               // 游戏列表
    // 视图对象 - [引导界面]
    private RelativeLayout          guideLayout;                                                            // 引导界面布局
    private ImageView               guideStep1;                                                             // 引导界面的引导动画图片
    private ImageView               guideStep2;                                                             // 引导界面的背后图片
    private TextView                guideStartButton;                                                       // 引导界面的点击使用按钮
    private CustomProgressBar       guideProgress;                                                          // 引导界面的动画进度
    // 视图对象 - [错误视图]
    private View                    errorLayout;                                                            // 错误显示样式
    private TextView                errorTitle;                                                             // 错误标题
    private TextView                errorHint;                                                              // 错误提示
    private ImageView               errorBgImage;                                                           // 错误背景
    // 视图对象 - [列表相关]
    private View                    footView;                                                               // 尾部视图
    private View                    footBg;                                                                 // 尾部图片 - [用于事件触发]
    // 数据对象 - [网络或加载相关]
    private DisplayImageOptions                     imageOptions;                                                           // 加载配置
    /**
     * User id read in loadData. The cache file name is this id followed by "gameList", and
     * onHttpOK writes to the same name, so each user reads back only the list saved under their
     * own id.
     */
    private String                  gameListKey;                                                            // 游戏列表类缓存唯一标识
    // 加载器对象
    private BgmPlayer               timer;                                                                  // 播放器
    private CompositeAdapter        adapter;                                                                // 列表适配器
    private SingleViewGroup         footAdapter;                                                            // 添至列表的底部适配器
    private GameListAdapter         presenter;                                                              // 列表样式生成器
    private ClickThrottle           clickFilter = new ClickThrottle();                                      // 点击过滤器
    // 辅助数据 - [用于记录特定状态的数据]
    private int                     guideStep   = 1;                                                        // 游戏引导界面[展示中的步骤 - 默认为 1]

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and loaded only once. Later calls return the same rootView, so the
        // cache is not read again and no new request starts from here.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_game_list, null);
            imageOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_workbook_def, 300);
            setPageName("奇幻大冒险_游戏列表页");
            initViews();
            loadData();
        }
        return rootView;
    }

    /**
     * 初始化视图资源信息
     */
    private void initViews() {
        // 添加事件监听
        registerEvent(7403);
        // 标题栏
        setTitleText("奇幻大冒险");
        // 获取游戏列表控件
        gameList = (ListView) findView(R.id.lv_game);
        // 找到引导相关的控件 - [引导区域]
        guideLayout = (RelativeLayout) findView(R.id.mRlGuide);
        guideProgress = (CustomProgressBar) findView(R.id.pb_guide);
        guideStartButton = (TextView) findView(R.id.tv_guide_start);
        guideStep1 = (ImageView) findView(R.id.iv_step1);
        guideStep2 = (ImageView) findView(R.id.iv_step2);
        // 绑定错误视图
        errorLayout = findView(R.id.layout_error);
        // The three error views are looked up inside errorLayout rather than the whole root view.
        errorBgImage = (ImageView) errorLayout.findViewById(R.id.iv_error_bg);
        errorTitle = (TextView) errorLayout.findViewById(R.id.tv_error_content1);
        errorHint = (TextView) errorLayout.findViewById(R.id.tv_error_content2);
        // 设置错误事件监听
        errorBgImage.setOnClickListener(this);
        errorTitle.setOnClickListener(this);
        errorHint.setOnClickListener(this);
        // 初始化适配器
        adapter = new CompositeAdapter();
        presenter = new GameListAdapter(this);
        // 设置尾部视图
        footView = View.inflate(getActivity(), R.layout.foot_game_list, null);
        // Only the footer's background is clickable; a tap on it leads to the coming-soon toast in
        // onClick.
        footBg = footView.findViewById(R.id.riv_foot_bg);
        footBg.setOnClickListener(this);
        // 添加至适配器
        footAdapter = new SingleViewGroup(footView);
        // Group order fixes row order: the presenter's game rows come first, then the single
        // footer view, so the footer is always last.
        adapter.addGroup(presenter);
        adapter.addGroup(footAdapter);
        // 为列表设置适配器
        gameList.setAdapter(adapter);
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // 获取传入的参数
        Bundle mFableBundle = getArguments();
        // A non-empty "data" argument replaces the default title set in initViews.
        if (mFableBundle != null) {
            String fableTitle = mFableBundle.getString("data");
            if (TextUtils.isEmpty(fableTitle) == false)
                setTitleText(fableTitle);
        }
        // 添加事件监听
        registerEvent(19001);
        // Shared player; onResume, onPause and onDestroy start, stop and release its music.
        timer = BgmPlayer.getInstance();

        // 获取缓存信息
        // [1]初始化缓存数据容器
        gameListKey = PrefKeys.UserSession.getUserId();
        DiskCache diskCache = new DiskCache(StoragePaths.getGameDir(), gameListKey + "gameList", true);
        // The branch below picks the first screen. Offline with a cached list, it shows the list
        // with a toast; offline with no list, it shows the error view. Online, it shows any cached
        // list at once (showGames ignores null) and then requests with the loading dialog.
        diskCache.open();
        // [2]取出缓存中的数据
        ArrayList<GameItemBean> gameList = diskCache.getList("gameList", GameItemBean.class);
        // 判断网络是否可用
        if (!NetUtil.checkNet(rootView.getContext())) {
            // 判断缓存是否为空
            if (null != gameList) {
                // 提示
                showToast(R.string.net_connect_exception);
                // 展示游戏列表
                showGames(gameList);
            } else {
                // 展示错误信息
                showError();
            }
        } else {
            // 展示游戏列表 - 首先展示缓存
            showGames(gameList);
            // 请求数据 - [刚进入时才有需要展示加载中]
            requestGames(true);
        }
    }

    /**
     * 游戏数据请求操作
     * 
     * @param isShowDialog 是否显示加载等待中的对话框
     */
    private void requestGames(boolean isShowDialog) {
        // 是否展示等待对话框
        if (isShowDialog) {
            showLoading(true);
        }
        // 请求数据
        HttpRequest request = new HttpRequest().setCallback(this);
        request.setUrl(ApiUrls.GAME_LIST_URL);
        // The reply arrives in onHttpOK or onHttpError on this fragment, and both hide the dialog
        // shown above.
        request.send((Object) this);
    }

    /**
     * 显示错误的数据加载信息
     */
    private void showError() {
        // 隐藏列表
        gameList.setVisibility(View.GONE);
        // 设置展示错误视图布局
        errorLayout.setVisibility(View.VISIBLE);
        // Only the list is hidden, not the guide overlay. A tap on any of these three views
        // retries through onClick.
        errorBgImage.setImageResource(R.drawable.bg_net_error);
        errorTitle.setText("数据加载失败");
        errorHint.setText("点击重试");
    }

    // ==================【事件处理】==================
    /**
     * 控件事件处理
     */
    @Override
    public void onClick(View v) {
        // 过滤重复点击操作
        if (clickFilter.isFastClick()) {
            // When the throttle reports a fast click, the tap is dropped before any case below
            // runs.
            return;
        }
        // 处理点击事件
        switch (v.getId()) {
        // All three error views retry the same way. The error view is hidden only when the network
        // check passes; otherwise it stays and a toast explains why.
        case R.id.iv_error_bg:       // 错误-背景图标
        case R.id.tv_error_content1: // 错误-数据加载失败
        case R.id.tv_error_content2: // 错误 - [点击重试内容]
            // 错误重试 - 不管有没有成功
            if (NetUtil.checkNet(rootView.getContext())) {
                // 设置网络错误布局不可见
                errorLayout.setVisibility(View.GONE);
                // 请求数据 - [展示对话框]
                requestGames(true);
            } else {
                // 设置网络信息
                showToast("数据加载失败，请检查您的网络连接！");
            }
            break;
        case R.id.riv_foot_bg: // 神秘冒险即将开放
            showToast("神秘冒险即将开放");
            break;
        case R.id.mRlGuide: // 引导界面点击事件
            // The first tap moves the guide to step 2. A tap on step 2 hides it and stores the
            // flag that showGames checks, so the guide stays hidden while that preference is set.
            if (guideStep == 1) {
                // 显示游戏引导界面[步骤 - 2]
                showGuide(2);
            } else {
                // 隐藏引导界面
                guideLayout.setVisibility(View.GONE);
                // 存储展示过该界面
                ConfigStore.PrefsStore.putBoolean("gameListGuide", "isShow", true);
            }
            break;
        default:
            // Ids not handled here go to the base class handler.
            super.onClick(v);
        }
    }

    /**
     * 更新事件
     */
    @Override
    public void onMessage(int eventID, int param1, Object param2) {
        switch (eventID) {
        // Event 7403 re-fetches without the loading dialog. Event 19001 has the presenter open the
        // chosen game, or download it first, with no list request.
        case 7403: // 重新请求数据
            requestGames(false);
            break;
        case 19001: // 通知游戏列表状态更新
            presenter.openOrDownloadGame();
            break;
        default:
            break;
        }
    }

    /**
     * 网络请求异常 - 异常返回信息
     */
    @Override
    public void onHttpError(int reqCode, int errCode, String error, Throwable e) {
        // 取消对话框
        hideLoading();
        // 显示错误信息
        showError();
    }

    /**
     * 从服务器端返回对应数据
     */
    @Override
    public boolean onHttpOK(String requestUrl, BaseResponse response) {
        // Any rows shown from the cache are replaced by the parsed data.list array, and any error
        // view left by a failed attempt is hidden.
        hideLoading();
        // 获取游戏列表
        ArrayList<GameItemBean> gameList = response.getList(GameItemBean.class, "data", "list");
        // [1]初始化缓存数据容器
        DiskCache diskCache = new DiskCache(StoragePaths.getGameDir(), gameListKey + "gameList", true);
        // The parsed list goes under the same per-user name that loadData reads and is saved to
        // disk before display, so it becomes the cached list on the next visit.
        diskCache.open();
        // [2]设置相应的缓存数据
        diskCache.put("gameList", gameList);
        // [3]数据写入磁盘
        diskCache.save();
        // 设置数据显示
        this.gameList.setVisibility(View.VISIBLE);
        // 设置网络错误布局不可见
        errorLayout.setVisibility(View.GONE);
        // 展示游戏列表
        showGames(gameList);
        return true;
    }

    /**
     * 展示游戏列表
     */
    private void showGames(ArrayList<GameItemBean> gameList) {
        // 过滤无效数据
        if (null == gameList) {
            // A null list leaves every view as it was, which is how the online path in loadData
            // passes over an empty cache.
            return;
        }
        // 设置显示列表
        this.gameList.setVisibility(View.VISIBLE);
        // 展示引导
        if (ConfigStore.PrefsStore.getBoolean("gameListGuide", "isShow")) {
            // Once the stored flag is true the guide stays hidden; otherwise it is shown at the
            // step held in guideStep.
            guideLayout.setVisibility(View.GONE);
        } else {
            showGuide(guideStep);
        }
        // 清空列表数据
        adapter.clearItems();
        // 生成ids序列
        ArrayList<Long> ids = adapter.getItemIds();
        // 添加至域
        if (gameList.size() > 0) {
            // An empty list adds no game rows, yet the footer id below is still appended, so the
            // footer alone is shown.
            GameItemBean first = gameList.get(0);
            presenter.addItems(ids, gameList, null);
        }
        // 添加尾部
        ids.add(footAdapter.getItemId(0));
        // 更新列表
        adapter.notifyDataSetChanged();
    }

    /**
     * 显示游戏引导
     */
    private void showGuide(int step) {
        // The step is stored before the views change, so onClick and later showGames calls see it.
        // A step other than 1 or 2 only makes the layout visible.
        guideStep = step;
        guideLayout.setVisibility(View.VISIBLE);
        if (step == 1) {
            // 显示引导动画-步骤一
            guideStep1.setVisibility(View.VISIBLE);
            guideProgress.setVisibility(View.VISIBLE);
            // Step 1 shows its progress bar fixed at 50.
            guideProgress.setProgressbarValue(50);
            guideStep2.setVisibility(View.GONE);
            guideStartButton.setVisibility(View.GONE);
        } else if (step == 2) {
            // 显示引导动画-步骤二
            guideStep1.setVisibility(View.GONE);
            guideProgress.setVisibility(View.GONE);
            guideStep2.setVisibility(View.VISIBLE);
            guideStartButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 生命周期处理
     */
    @Override
    public void onResume() {
        super.onResume();
        // 接着播放音乐
        if (null != timer) {
            // Music starts again on every resume once loadData has fetched the player.
            timer.playGameBgm();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 停止播放音乐
        if (null != timer) {
            // Music stops whenever the fragment pauses and starts again in onResume.
            timer.stopBgm();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 释放游戏的音频资源
        if (null != timer) {
            // The player's audio is released when the fragment is destroyed; a later instance gets
            // the player again through getInstance in loadData.
            timer.releaseBgm();
        }
    }
}
