/*
 * Shows a growth-tree header (name, level, experience bar, gift-giver avatars and pickable fruits)
 * above a paged ranking, all as rows of one PullRefreshListView fed by a CompositeAdapter whose
 * row order is rebuilt on every bind. Loading is chained: requestTree's success binds the header
 * and then requests ranking page 1, whose success rebuilds the rows. Either failure switches to a
 * full error layout or an inline empty row, depending on the page and on treeLoaded. The fields
 * billboardType, classType and currentPage hold the current query; the tab and popup handlers set
 * them and then reload page 1. A collected fruit arrives as MSG_FRUIT_COLLECTED, floats a "+n"
 * label, flies a fruit image toward the experience text through FruitFlyAnimator and refetches the
 * tree.
 */
package com.telnevia.b2s.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.RankListBean;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.rank.FruitBean;
import com.telnevia.b2s.bean.rank.GrowTree;
import com.telnevia.b2s.bean.rank.MyTreeBean;
import com.telnevia.b2s.rank.share.RankShareAdapter;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.rank.LevelIntroductionFragment;
import com.telnevia.b2s.rank.LevelUpDialog;
import com.telnevia.b2s.rank.RankListAdapter;
import com.telnevia.b2s.util.AdHelper;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ScreenShotUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.FruitView;
import com.telnevia.b2s.view.MeasureGridView;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import app.adapter.CompositeAdapter;
import app.adapter.SingleViewGroup;
import app.frame.ClickThrottle;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.DensityUtil;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.store.ConfigStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：成长树Fragment
 */
public class GrowTreeFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener, ListConstants, HttpRequest.HttpCallback, ApiCodes, PullRefreshListView.PullRefreshListener {

    /**
     * bindTree always inflates exactly this many photo slots. With fewer givers the leading slots
     * stay invisible so the real avatars sit at the right end.
     */
    public static final int GIVE_PHOTO_COUNT = 5;// 赠送照片最大数量
    public static final String CATEGORY_GROWTH = "成长";
    /**
     * Each code below is one more than the one before, so MSG_RANK_LIST is 2101, MSG_TREE_INFO
     * 2102 and so on up to MSG_2108 at 2108; changing MSG_BASE shifts all of them. MSG_RANK_LIST
     * and MSG_TREE_INFO double as HTTP request codes, and the callbacks compare against them.
     */
    public static final int MSG_BASE = 2100;
    public static final int MSG_RANK_LIST = MSG_BASE + 1;
    public static final int MSG_TREE_INFO = MSG_RANK_LIST + 1;
    public static final int MSG_2103 = MSG_TREE_INFO + 1;
    public static final int MSG_FRUIT_COLLECTED = MSG_2103 + 1;
    public static final int MSG_FRUIT_FLY_END = MSG_FRUIT_COLLECTED + 1;

    /**
     * Posted twice per share: the click sends arg 0 after 200 ms, onMessage re-posts it with arg 1
     * after 20 ms, and only the arg 1 delivery captures and shares.
     */
    public static final int MSG_SHARE_TREE = MSG_FRUIT_FLY_END + 1;


    public static final int MSG_SHARE_DONE = MSG_SHARE_TREE + 1;
    public static final int MSG_2108 = MSG_SHARE_DONE + 1;
    // 邀请弹窗
    public static final int MSG_INVITE_DIALOG = 1001;

    // 排行类型
    public static final int TYPE_TOTAL_SCORE = 1;
    /**
     * These values are sent as the billBoardType parameter; note that the class ranking is 2 and
     * the homework ranking is 3, opposite to the declaration order.
     */
    public static final int TYPE_HOMEWORK = 3;
    public static final int TYPE_CLASS = 2;
    // 班级、年级
    public static final int CLASS_TYPE_CLASS = 1;
    public static final int CLASS_TYPE_GRADE = 2;
    /**
     * 成长树图标
     */
    public static final int[] TREE_ICONS = new int[]{R.drawable.icon_tree1, R.drawable.icon_tree1, R.drawable.icon_tree2, R.drawable.icon_tree3, R.drawable.icon_tree4,
            R.drawable.icon_tree5, R.drawable.icon_tree6, R.drawable.icon_tree7, R.drawable.icon_tree8, R.drawable.icon_tree9, R.drawable.icon_tree10, R.drawable
            .icon_tree11, R.drawable.icon_tree12};
    public static final String RANK_REFRESH = "rankRefresh";
    /**
     * initViews stores true under this name as both store name and key.
     */
    public static final String RANK_RED = "rankRed";
    /**
     * Used both as the store name and as the suffix of a per-user key (userId + "oldlevel")
     * holding the last level a level-up dialog was shown for.
     */
    public static final String OLD_LEVEL = "oldlevel";// 上一次的等级
    public static final int FRUIT_COUNT_MAX = 1;
    /**
     * Header
     */
    private TextView totalScoreView, classRankView, homeworkRankView;
    private DisplayImageOptions giftBoxOptions;
    private PullRefreshListView listView;
    /**
     * Four groups are registered, but the rows shown and their order come from the item id list
     * rebuilt in bindRankList and showEmptyError.
     */
    private CompositeAdapter adapter;
    /**
     * rankInviation
     */
    private RankListBean.InviteInfoBean inviteInfo;
    /**
     * 空布局
     */
    private View emptyView;// 空布局
    private RecycleImageView emptyImage;
    private TextView emptyText;
    private SingleViewGroup emptyHolder;
    // 服务器异常布局
    private View errorLayout;
    /**
     * treeheader
     */
    private View treeHeaderView;
    private SingleViewGroup treeHeaderHolder;
    /**
     * Holds the rank row beans; addItem hands back the item id that bindRankList appends to the
     * adapter's id list.
     */
    private RankListAdapter rankItemProvider;// 排行列表item
    /*设置邀请一起上课Holder*/
    private View invitationDialogView;// 邀请一起上课Dialog
    /**
     * rank_inviation头布局
     */
    private SingleViewGroup invitationHolder;                        // 邀请标题栏
    /**
     * 成长树
     */
    private CustomTextView fruitText;// 摘取果子
    private ImageView treeImage, fruitStarImage;
    private RelativeLayout headLayout;// 头布局容器
    /**
     * FruitView objects currently bound into headLayout. bindTree stops and releases them before
     * clearing, onResume resumes their animations, and onDestroy releases them.
     */
    private ArrayList<FruitView> fruitViews = new ArrayList<FruitView>();// 果实
    private AnimationSet fruitAnimationSet;
    /**
     * 用户信息
     */
    private ImageView signInImage, photoBgImage;
    private RecycleImageView userPhoto;
    private TextView userNameText, levelText, expText, classTypeText, giveCountText;
    private ProgressBar expProgressBar;// 进度条
    private LinearLayout photosLayout;// 头像container
    private View personPhotoLayout;
    private RelativeLayout contentLayout;
    private MyTreeBean.ExtEntryBean extEntryBean;
    /**
     * Latest tree response; the share grid data and the level-up dialog payload are both taken
     * from it.
     */
    private MyTreeBean treeData;
    private GrowTree userTree;
    /**
     * 用于分享
     */
    private ScrollView shareScrollView;
    private View shareView;// 分享view,将转化成bitmap
    /**
     * Captured at most once; captureShare skips capturing while this is non-null, so later shares
     * reuse the first image.
     */
    private Bitmap shareBitmap;
    private RankShareAdapter shareAdapter;
    private MeasureGridView shareGrid;
    private ViewStub shareStub;
    /**
     * Set by the first successful tree response and never cleared here. It makes a page-1 ranking
     * failure show the inline empty row (true) instead of the full error layout (false).
     */
    private boolean treeLoaded = false;//tree是否加载完成
    /**
     * Defaults match the initial UI: class ranking (1) and total score ranking (1, whose tab
     * initData selects).
     */
    private int classType = 1;// 班级排行榜 默认
    private int billboardType = 1;// 总分榜
    /*排行方式*/
    private View rankTypeLayout, rankTypeArrow;
    private PopupWindow rankTypePopup;
    private String userId;                                    // 用户id
    /**
     * Written by requestRankList before the response arrives. onHttpOK reads it to clear or append
     * rankList, and onHttpError reads it to pick the error UI or roll it back.
     */
    private int currentPage = 1;// 当前页
    /**
     * Accumulates every loaded page and is cleared only when a page-1 response succeeds, so a
     * failed page-1 reload leaves older rows in this list.
     */
    private List<RankListBean.RankBean> rankList = new ArrayList<RankListBean.RankBean>();
    private String classTypeLabel = "同班";
    private String rankTypeLabel = "总分榜";
    /**
     * Set on each fruit click from that fruit view's size; -1 until the first click.
     */
    private float fruitStarOffsetX = -1;
    private float fruitStarOffsetY = -1;
    private Animation mAllIcon;
    /**
     * onClick checks this before anything else, including super.onClick, so rapid repeat taps are
     * dropped entirely.
     */
    private ClickThrottle clickThrottle = new ClickThrottle();

    /**
     * rootView is cached, so inflation and setup run only on the first call and later calls return
     * the same hierarchy and fields. initViews must run before initData because initData selects
     * totalScoreView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_rank, null);
            setPageName("成长树页面");
            initViews();
            initData();
        }

        return rootView;
    }

    /**
     * 加载布局、绑定事件
     */
    private void initViews() {
        resetBackground();
        Logger2.onEvent(CATEGORY_GROWTH, "进入");
        // 赠送照片
        giftBoxOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_gift_box_green, 300);
        listView = (PullRefreshListView) findView(R.id.lv_rank_list);
        listView.setPullRefreshListener(this);
        // Load-more stays off until a ranking response reports more pages; onHttpOK then sets it
        // from totalPageNum.
        listView.setCanLoadMore(false);// 先取消加载更多
        listView.setOnItemClickListener(this);
        // -----tree header view----
        // rank_inviation，邀请一起上课
        View invitationView = LayoutInflater.from(getActivity())
                .inflate(R.layout.item_rank_invitation_title, listView, false);

        //-- 分享
        shareStub = (ViewStub) findView(R.id.mLl_share);
        // 成长树
        treeHeaderView = LayoutInflater.from(getActivity())
                .inflate(R.layout.item_rank_tree, listView, false);

        headLayout = (RelativeLayout) treeHeaderView.findViewById(R.id.mRlHead);
        totalScoreView = (TextView) treeHeaderView.findViewById(R.id.tv_rank_total);
        signInImage = (ImageView) treeHeaderView.findViewById(R.id.iv_sign_in);
        homeworkRankView = (TextView) treeHeaderView.findViewById(R.id.tv_rank_homework);
        classRankView = (TextView) treeHeaderView.findViewById(R.id.tv_rank_class);
        rankTypeLayout = treeHeaderView.findViewById(R.id.ll_rank_type);
        rankTypeArrow = treeHeaderView.findViewById(R.id.iv_type_arrow);
        classTypeText = (TextView) treeHeaderView.findViewById(R.id.tv_class);
        personPhotoLayout = treeHeaderView.findViewById(R.id.rl_person_photo);
        photosLayout = (LinearLayout) treeHeaderView.findViewById(R.id.ll_photos);

        userPhoto = (RecycleImageView) treeHeaderView.findViewById(R.id.mIvPhoto);
        photoBgImage = (ImageView) treeHeaderView.findViewById(R.id.mIvPhotoBg);
        userNameText = (TextView) treeHeaderView.findViewById(R.id.mTvName);
        levelText = (TextView) treeHeaderView.findViewById(R.id.mTvLevel);
        expProgressBar = (ProgressBar) treeHeaderView.findViewById(R.id.mPb);
        expText = (TextView) treeHeaderView.findViewById(R.id.mTvExp);
        giveCountText = (TextView) treeHeaderView.findViewById(R.id.tv_give_count);
        treeImage = (ImageView) treeHeaderView.findViewById(R.id.iv_tree);
        fruitText = (CustomTextView) treeHeaderView.findViewById(R.id.mTvFruit);
        fruitStarImage = (ImageView) treeHeaderView.findViewById(R.id.mIvFruitStar);
        // -----空布局----
        emptyView = View.inflate(rootView.getContext(), R.layout.achieve_null, null);
        emptyImage = (RecycleImageView) emptyView.findViewById(R.id.riv_error_pic);
        emptyText = (TextView) emptyView.findViewById(R.id.mTvNull);
        // -----服务器异常布局----
        errorLayout = findView(R.id.view_error);
        ViewUtil.setClickListener(errorLayout, R.id.iv_error_bg, this);
        ViewUtil.setClickListener(errorLayout, R.id.tv_error_content1, this);
        ViewUtil.setClickListener(errorLayout, R.id.tv_error_content2, this);

        // 攻略
        ViewUtil.setClickListener(treeHeaderView, R.id.iv_strategy, this);
        ViewUtil.setClickListener(treeHeaderView, R.id.iv_share, this);
        ViewUtil.setClickListener(treeHeaderView, R.id.rl_level_root, this);
        ViewUtil.setClickListener(treeHeaderView, R.id.iv_sign_in, this);

        emptyText.setOnClickListener(this);
        giveCountText.setOnClickListener(this);

        rankTypeLayout.setOnClickListener(this);
        totalScoreView.setOnClickListener(this);
        homeworkRankView.setOnClickListener(this);
        classRankView.setOnClickListener(this);

        // Each group gets a groupIndex, and CompositeAdapter.makeItemId(groupIndex, 0) refers to
        // the single row of a SingleViewGroup.
        adapter = new CompositeAdapter();
        rankItemProvider = new RankListAdapter(this);
        rankItemProvider.setItemClickListener(this);
        invitationHolder = new SingleViewGroup(invitationView);
        treeHeaderHolder = new SingleViewGroup(treeHeaderView);
        emptyHolder = new SingleViewGroup(emptyView);

        adapter.addGroup(emptyHolder);
        adapter.addGroup(rankItemProvider);
        adapter.addGroup(invitationHolder);
        adapter.addGroup(treeHeaderHolder);

        listView.setAdapter(adapter);

        ConfigStore.PrefsStore.putBoolean(RANK_RED, RANK_RED, true);

    }

    /**
     * Subscribes this fragment to events 2205, 9211, 8801, MSG_FRUIT_COLLECTED and 1803, which
     * onMessage handles. No request is sent here; the loading indicator is shown and onResume
     * sends the first requestTree.
     */
    private void initData() {
        registerEvent(2205);
        registerEvent(9211);
        registerEvent(8801);
        registerEvent(MSG_FRUIT_COLLECTED);
        registerEvent(1803);
        totalScoreView.setSelected(true);
        userId = PrefKeys.UserSession.getUserId();
        showPageLoading(true);
    }

    /**
     * 请求成长树信息
     */
    private void requestTree() {
        // The response reaches onHttpOK or onHttpError with MSG_TREE_INFO; on success the ranking
        // is reloaded from page 1.
        HttpRequest r = new HttpRequest().setCallback(this);
        r.setRequestCode(MSG_TREE_INFO);
        r.setUrl(ApiUrls.GROW_TREE_MINE_URL).send(this);
    }

    /**
     * 请求排行榜列表
     */
    private void requestRankList(int page) {
        // 记录page
        currentPage = page;
        HttpRequest r = new HttpRequest().setCallback(this);
        r.setRequestCode(MSG_RANK_LIST);
        // Parameters come from the userId, billboardType and classType fields, so callers must set
        // those fields before calling this.
        r.addParam("uid", userId)
                .addParam("billBoardType", billboardType)
                .addParam("classType", classType)
                .addParam("page", page);
        r.setUrl(ApiUrls.BILLBOARD_INFO_URL).send(this);
    }

    /**
     * The flag value starts at 2 and gains bit 16 when the entry's withSysParams is 1, giving 18
     * in that case. SecondAct is opened with code 5100 and the entry path as url. Needs
     * extEntryBean, which bindTree sets from a tree response.
     */
    private void openSignIn() {
        signInImage.clearAnimation();
        int t = 2;
        if (extEntryBean.withSysParams == 1) {
            t |= 16;
        }
        new PageHost.IntentBuilder(getContext(), SecondAct.class, 5100).put("flags", t).put("url", extEntryBean.path).start();
    }

    /**
     * Dispatches every click wired in this fragment by view id, after the throttle check and
     * super.onClick.
     */
    @Override
    public void onClick(View v) {
        if (clickThrottle.isFastClick()) return;

        super.onClick(v);

        switch (v.getId()) {
            // Fruit rows carry their FruitView as the tag. Clicking picks the fruit, then moves
            // fruitText and fruitStarImage to that spot so the "+n" label and the flying fruit
            // later start from it.
            case R.id.mLlRoot:
                Object tag = v.getTag();
                if (tag instanceof FruitView) {
                    FruitView fruitView = (FruitView) tag;
                    fruitView.onClick();// 摘采果子
                    setTitleText("v.getX()=" + v.getX() + "v.getY()=" + v.getY());
                    // The X offset centres the label over the fruit view, and the Y offset puts it
                    // a third of the way down. Both are int divisions: a 121 px wide view and a 40
                    // px label give 60 - 20 = 40, and a 90 px height gives 30.
                    fruitStarOffsetX = v.getMeasuredWidth() / 2 - fruitText.getMeasuredWidth() / 2;
                    fruitStarOffsetY = v.getMeasuredHeight() / 3;
                    if (fruitText == null) {
                        return;
                    }
                    fruitText.setX(v.getX() + fruitStarOffsetX);
                    fruitText.setY(v.getY() + fruitStarOffsetY);
                    fruitStarImage.setX(v.getX() + fruitStarOffsetX);
                    fruitStarImage.setY(v.getY() + fruitStarOffsetY);
                }
                break;

            case R.id.mIvBack:
                Logger2.onEvent(CATEGORY_GROWTH, "返回");
                close(true);
                break;
            // Opens the level introduction page, passing the user id under an empty-string key.
            case R.id.rl_level_root:
                Logger2.onEvent(CATEGORY_GROWTH, "“等级成就入口");
                new PageHost.IntentBuilder(this, new LevelIntroductionFragment()).put("", PrefKeys.UserSession.getUserId()).start();
                break;
            case R.id.iv_sign_in:// 签到
                openSignIn();
                break;
            case R.id.ll_rank_type:
                showRankTypePopup();
                break;
            // The popup's grade item selects class type 2 and its class item selects 1.
            case R.id.pop_tv_rank_grade:
                switchClassType(2);
                break;
            case R.id.pop_tv_rank_class:
                switchClassType(1);
                break;
            case R.id.tv_rank_total:// 总积分
                Logger2.onEvent(CATEGORY_GROWTH, "总分榜");
                switchRankType(TYPE_TOTAL_SCORE);
                break;
            case R.id.tv_rank_homework:// 作业
                Logger2.onEvent(CATEGORY_GROWTH, "作业榜");
                switchRankType(TYPE_HOMEWORK);
                break;
            case R.id.tv_rank_class:// 上课
                Logger2.onEvent(CATEGORY_GROWTH, "上课榜");
                switchRankType(TYPE_CLASS);
                break;
            case R.id.iv_strategy:
                Logger2.onEvent(CATEGORY_GROWTH, "锦囊");
                SecondAct.gotoFrag(rootView.getContext(), 9300);
                break;
            // prepareShareView builds or refreshes the share layout first, then the delayed
            // two-step MSG_SHARE_TREE gives it time before captureShare reads it.
            case R.id.iv_share:
                Logger2.onEvent(CATEGORY_GROWTH, "成长树分享");
                prepareShareView();
                sendMessage(MSG_SHARE_TREE, 0, null, 200);
                break;
            // Opens SecondAct code 8800 with the user's own id and data 1; avatar and rank-row
            // clicks use another uid with data 0.
            case R.id.tv_give_count:
                // 全部动态
                Logger2.onEvent(CATEGORY_GROWTH, "动态-全部动态");
                new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 8800)
                        .put("id", PrefKeys.UserSession.getUserId())
                        .put("data", 1)
                        .start();
                break;
            case R.id.mIvPhoto:// 用户头像动态
                Logger2.onEvent(CATEGORY_GROWTH, "动态-用户头像");
                // The tag is the GiveBean that bindTree set on the avatar.
                tag = v.getTag();
                if (tag instanceof MyTreeBean.GiveBean) {
                    MyTreeBean.GiveBean data = (MyTreeBean.GiveBean) tag;
                    new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 8800)
                            .put("id", data.uid)
                            .put("data", 0)
                            .start();
                }
                break;
            // Server-error retries restart from the tree, because tree success is what requests
            // the ranking.
            case R.id.tv_error_content1:
            case R.id.tv_error_content2:
            case R.id.iv_error_bg:// 服务器错误
                showPageLoading(true);
                requestTree();
                break;
            case R.id.mTvNetError:// 网络错误
                showPageLoading(true);
                requestTree();
                break;
            // The empty row appears only once the tree header is bound, so retrying just page 1 of
            // the ranking is enough.
            case R.id.mTvNull:// 空布局
                showPageLoading(true);
                requestRankList(1);
                break;
            case R.id.iv_invitation_dialog_qq:// QQ好友
                shareInvite(inviteInfo, SHARE_MEDIA.QQ);
                break;
            case R.id.iv_invitation_dialog_wechat:// 微信好友
                shareInvite(inviteInfo, SHARE_MEDIA.WEIXIN);
                break;
            case R.id.iv_invitation_dialog_close:// 关闭Dialog
                dismissDialog(MSG_INVITE_DIALOG);
                break;
            default:
                break;
        }

    }

    /**
     * The popup is built only when the field is null, and onDismiss sets it back to null, so each
     * opening rebuilds it and dims the window to 0.5 again. A transparent background drawable with
     * outside-touchable and focusable lets an outside tap dismiss it, which triggers onDismiss. It
     * opens 6 dp left and 3 dp below the type layout, and the arrow turns 0 to 180 degrees.
     */
    private void showRankTypePopup() {
        int[] location = new int[2];
        rankTypeLayout.getLocationOnScreen(location);
        if (rankTypePopup == null) {
            View content = View.inflate(listView.getContext(), R.layout.pop_rank_type, null);
            ViewUtil.setClickListener(content, R.id.pop_tv_rank_class, this);
            ViewUtil.setClickListener(content, R.id.pop_tv_rank_grade, this);
            rankTypePopup = new PopupWindow(content, DensityUtil.dpToPx(70), DensityUtil.dpToPx(90));
            rankTypePopup.setOnDismissListener(this);
            setWindowAlpha(0.5f);
            rankTypePopup.setBackgroundDrawable(new ColorDrawable(0));
            rankTypePopup.setOutsideTouchable(true);
            rankTypePopup.setFocusable(true);
        }

        rankTypePopup.showAsDropDown(rankTypeLayout, -DensityUtil.dpToPx(6), DensityUtil.dpToPx(3));
        rotateArrow(0, 180);
    }

    /**
     * Dims or restores the whole activity window; returns without change when the fragment has no
     * activity, window or attributes.
     */
    public void setWindowAlpha(float alpha) {
        FragmentActivity fa = getActivity();
        if (fa == null) {
            return;
        }

        Window win = fa.getWindow();
        if (win == null) {
            return;
        }

        WindowManager.LayoutParams lp = win.getAttributes();
        if (lp == null) {
            return;
        }

        lp.alpha = alpha;
        win.setAttributes(lp);
    }

    /**
     * Rotates about the arrow's own centre over 200 ms. fillAfter keeps the end angle, so 0 to 180
     * leaves the arrow flipped until onDismiss turns it 180 to 360.
     */
    private void rotateArrow(float from, float to) {
        if (rankTypeArrow == null) return;
        RotateAnimation rotate = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setFillAfter(true);
        rotate.setDuration(200);
        rankTypeArrow.startAnimation(rotate);
    }

    /**
     * 分享朋友邀请(QQ、微信)
     */
    private void shareInvite(RankListBean.InviteInfoBean inviteInfo, SHARE_MEDIA shareMedia) {
        Logger2.onEvent(CATEGORY_GROWTH, "邀请一起上课");
        if (inviteInfo == null) {
            return;
        }
        Logger2.share(GrowTreeFragment.this, 3)
                .setUrl(inviteInfo.url).setExtras("邀请成功", "取消邀请", "邀请失败")
                .setTitle(inviteInfo.title).setContent(inviteInfo.subtitle).shareTo(shareMedia);
    }

    /**
     * Code 1803 closes the page and broadcasts MSG_SHARE_DONE, and codes 2205, 9211 and 8801
     * refetch the tree.
     */
    @Override
    public void onMessage(int what, int arg, Object obj) {
        switch (what) {
            case 1803:
                close(true);
                sendEvent(MSG_SHARE_DONE, 0, null);
                break;
            case 9211:
            case 8801:
            case 2205:
                requestTree();
                break;
            case MSG_SHARE_TREE:// 分享开始，延时content bitmap加载
                // First delivery (arg 0) only re-posts itself with arg 1 after 20 ms; the second
                // delivery captures the bitmap and opens the share sheet with it.
                if (arg == 0) {
                    sendMessage(MSG_SHARE_TREE, 1, null, 20);
                } else {
                    captureShare();
                    Logger2.share(this, 2).setImage(shareBitmap)
                            .setExtras("分享成功", "取消分享", "分享失败").show();
                }
                break;
            case MSG_FRUIT_COLLECTED:
                // obj must be a String holding the collected amount; "3" shows "+3" before the
                // label floats up.
                String fruit = (String) obj;
                fruitText.setText("+" + fruit);
                AnimUtil.floatUp(fruitText);

                // 开始展开果子
                showCollectedFruit();
                // Refetching the tree also resets the ranking to page 1 through onHttpOK.
                requestTree();
                break;
        }
    }

    /**
     * A new animator per collection flies from fruitStarImage, which onClick moved onto the picked
     * fruit, to expText.
     */
    private void showCollectedFruit() {
        FruitFlyAnimator mFruitFlyAnimator = new FruitFlyAnimator();
        mFruitFlyAnimator.setup(this, expText);
        mFruitFlyAnimator.fly(fruitStarImage);
    }

    /**
     * 班级类型
     */
    private void switchClassType(int which) {
        if (rankTypePopup != null && rankTypePopup.isShowing()) {
            rankTypePopup.dismiss();
        }
        Logger2.onEvent(CATEGORY_GROWTH, which == 1 ? "班级榜" : "年级榜");
        classTypeLabel = which == 1 ? "班级" : "年级";
        classTypeText.setText(classTypeLabel);
        classType = which;
        showPageLoading(true);
        requestRankList(1);
    }

    /**
     * 操作类型
     */
    private void switchRankType(int which) {
        clearTypeSelection();
        billboardType = which;

        // The rank markers are looked up from rootView and use INVISIBLE rather than GONE, so
        // their space is kept.
        ViewUtil.setVisibility(rootView, R.id.iv_totalScore_rank, which == TYPE_TOTAL_SCORE ? View.VISIBLE : View.INVISIBLE);
        ViewUtil.setVisibility(rootView, R.id.iv_homework_rank, which == TYPE_HOMEWORK ? View.VISIBLE : View.INVISIBLE);
        ViewUtil.setVisibility(rootView, R.id.iv_classnum_rank, which == TYPE_CLASS ? View.VISIBLE : View.INVISIBLE);
        if (which == TYPE_TOTAL_SCORE) {
            rankTypeLabel = "总分榜";
            totalScoreView.setSelected(true);
        } else if (which == TYPE_CLASS) {
            rankTypeLabel = "上课榜";
            classRankView.setSelected(true);
        } else if (which == TYPE_HOMEWORK) {
            rankTypeLabel = "练习榜";
            homeworkRankView.setSelected(true);
        }
        Logger2.onEvent(CATEGORY_GROWTH, classTypeLabel + rankTypeLabel);

        showPageLoading(true);
        requestRankList(1);
    }

    /**
     * 清除类型选择(总分榜、班级排行、班级与作业)
     */
    private void clearTypeSelection() {
        totalScoreView.setSelected(false);
        homeworkRankView.setSelected(false);
        classRankView.setSelected(false);
    }

    /**
     * flag is the request code. A tree failure shows the full error layout. A ranking failure
     * stops refresh and load-more first, then on page 1 chooses between the inline empty row and
     * the full error.
     */
    @Override
    public void onHttpError(int flag, int rspCode, String msg,
                            Throwable error) {
        hideLoading();
        if (flag == MSG_TREE_INFO) {
            showError("数据加载失败", "点击重试");
        }
        if (flag == MSG_RANK_LIST) {
            // 中断刷新事件
            listView.stopRefresh(null);
            listView.stopLoadMore();
            if (currentPage == 1) {
                if (treeLoaded) {
                    showEmptyError();
                } else {
                    showError("数据加载失败", "点击重试");
                }
            } else {
                showToast("网络连接失败，请重试");
                // Rolls the page back so the next load-more asks for the same page: failing on
                // page 3 leaves currentPage 2, and onLoadMore then requests 3 again.
                currentPage--;
            }
        }
    }

    /**
     * Keeps the list and tree header visible and shows only the header row followed by the empty
     * row, worded as a load failure.
     */
    private void showEmptyError() {
        // 取消加载更多
        listView.setCanLoadMore(false);
        // 数据重排
        adapter.clearItems();
        ArrayList<Long> itemIds = adapter.getItemIds();
        // head
        itemIds.add(CompositeAdapter.makeItemId(treeHeaderHolder.groupIndex, 0));
        // 空数据
        emptyImage.setImageResource(R.drawable.icon_empty);
        emptyText.setText("数据加载失败，点击重试");
        itemIds.add(CompositeAdapter.makeItemId(emptyHolder.groupIndex, 0));
        // 刷新
        adapter.notifyDataSetChanged();
    }

    /**
     * Hides the whole list, tree header included, and fills the two error texts, which are also
     * the retry buttons.
     */
    private void showError(String string, String string2) {
        listView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        ViewUtil.setText(errorLayout, R.id.tv_error_content1, string);
        ViewUtil.setText(errorLayout, R.id.tv_error_content2, string2);
    }

    private void showList() {
        listView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * r.code carries the request code. A tree response is parsed from "data", marked loaded and
     * bound, then page 1 of the ranking is requested, so every tree refresh also resets the
     * ranking. This method always returns false.
     */
    @Override
    public boolean onHttpOK(String url, BaseResponse r) {
        if (r.code == MSG_TREE_INFO) {// 成长树信息
            MyTreeBean myTree = r.getBean(MyTreeBean.class, "data");
            treeLoaded = true;
            bindTree(myTree);
            requestRankList(1);
        }

        if (r.code == MSG_RANK_LIST) {// 排行榜单
            hideLoading();
            showList();
            // 恢复刷新事件
            listView.stopRefresh(null);
            listView.stopLoadMore();
            // The paging info comes from "data" and the rows from data.rankingList; an empty or
            // missing list adds nothing but still rebinds.
            RankListBean data = r.getBean(RankListBean.class, "data");
            ArrayList<RankListBean.RankBean> rankBeans = r.getList(RankListBean.RankBean.class, "data", "rankingList");
            // 第一页时清除旧数据
            if (currentPage == 1) {
                rankList.clear();
            }
            // 添加排行的数据
            if ((rankBeans == null ? 0 : rankBeans.size()) > 0) {
                rankList.addAll(rankBeans);
            }

            // 是否还有下一页
            boolean hasMore = currentPage < data.totalPageNum;
            listView.setCanLoadMore(hasMore);
            bindRankList(data);
        }

        return false;
    }

    /**
     * 获取树的图标
     */
    public static int getTreeIcon(int level) {

        if (level > 60) {
            return TREE_ICONS[12];
        } else if (level % 5 == 0) {
            return TREE_ICONS[level / 5];
        } else {
            return TREE_ICONS[level / 5 + 1];
        }
    }

    /**
     * Hides the sign-in image whatever entry data is passed.
     */
    private void hideSignInIcon(MyTreeBean.ExtEntryBean signIn) {
        // 隐藏签到
        signInImage.setVisibility(View.GONE);
    }

    /**
     * 绑定成长树
     */
    private void bindTree(MyTreeBean myTree) {

        if (myTree == null) {
            return;
        }

        // 记录最近用于更新的一份数据
        this.treeData = myTree;
        userTree = myTree.userTree;

        // 结果的解析
        userNameText.setText(userTree.realName);
        levelText.setText(userTree.level + "级");
        // The bar's max is nextEmpiricValue and its progress is starNum; 30 of 120 fills a
        // quarter.
        setExpProgress(expProgressBar, userTree.nextEmpiricValue, userTree.starNum);

        // 签到信息展示
        extEntryBean = myTree.extEntry;
        hideSignInIcon(extEntryBean);

        // 头像
        UserBean.AvatarBean avatar = userTree.avatar;
        UserBean.updateAvatar(avatar, userPhoto, photoBgImage);
        // Avatars without a frame get the plain circle background after updateAvatar, replacing
        // whatever it set.
        if (avatar != null && avatar.withFrame == 0) {
            photoBgImage.setImageResource(R.drawable.bg_circle_photo);
        }
        expText.setText(userTree.starNum + "/" + userTree.nextEmpiricValue);
        giveCountText.setText(myTree.giveNum + "人赠送");

        if (userTree != null && shouldShowLevelUp(userTree.level)) {
            showLevelUpDialog(userTree.level);
        }

        int icon = getTreeIcon(userTree.level);
        treeImage.setImageResource(icon);
        // 赠送动态信息
        ArrayList<MyTreeBean.GiveBean> giveList = myTree.giveList;
        int giveCount = giveList == null ? 0 : giveList.size();
        // 如果没有赠送动态
        if (giveCount == 0) {
            personPhotoLayout.setVisibility(View.GONE);
        } else {
            personPhotoLayout.setVisibility(View.VISIBLE);
        }
        photosLayout.removeAllViews();
        for (int i = 0; i < GIVE_PHOTO_COUNT; i++) {
            View photoView = getActivity().getLayoutInflater().inflate(R.layout.item_give_photo, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.width = 0;
            lp.weight = 1;
            RecycleImageView photo = (RecycleImageView) photoView.findViewById(R.id.mIvPhoto);
            ImageView photoBg = (ImageView) photoView.findViewById(R.id.mIvPhotoBg);
            photoView.setLayoutParams(lp);
            photoView.setVisibility(View.INVISIBLE);

            MyTreeBean.GiveBean giveBean = null;
            // 动态足够5个，则不必设置占位空白头像
            if (giveCount >= GIVE_PHOTO_COUNT) {
                giveBean = giveList.get(i);
                // 动态不足5个，需用空白占位，优先显示
            } else if (giveCount < GIVE_PHOTO_COUNT) {
                int gap = (GIVE_PHOTO_COUNT - giveCount);
                if (i >= gap) {
                    giveBean = giveList.get(i - gap);
                }
            }

            if (giveBean != null) {
                photoView.setVisibility(View.VISIBLE);
                // 展示头像
                int avatarSize = 41;
                // The resized 41 by 41 URL is written back into the bean before updateAvatar reads
                // it.
                String photoPath = ImageLoaderUtil.buildResizedUrl(giveBean.avatar.path, avatarSize, avatarSize);
                giveBean.avatar.path = photoPath;// 重新赋值
                UserBean.updateAvatar(giveBean.avatar, photo, photoBg);
                if (giveBean.avatar.withFrame == 0) {
                    photoBg.setImageResource(R.drawable.bg_circle_f2f2f2);
                }

                photo.setOnClickListener(this);
                photo.setTag(giveBean);
            }
            photosLayout.addView(photoView);
        }

        // Existing fruits are stopped, released and removed before new ones are added, so the
        // fruit count matches the latest response.
        if (headLayout != null && headLayout.getChildCount() > 0) {
            setTitleText("mRlHead.getChildCount() = " + headLayout.getChildCount());
            for (int i = 0; i < fruitViews.size(); i++) {
                FruitView itemView = fruitViews.get(i);
                if (itemView != null) {
                    itemView.stopAnimations();
                    itemView.release();
                    setTitleText("mRlHead.getChildCount() del = " + i);
                }
            }
            headLayout.removeAllViews();
        }

        if (fruitViews != null && fruitViews.size() > 0) {
            fruitViews.clear();
        }

        // 添加果子
        ArrayList<FruitBean> fruits = treeData.fruits;

        // Fruits are bound only when a current user exists, and its uid goes to each FruitView. At
        // most 9 are shown on screens wider than 480 px and 6 otherwise; 12 fruits on a wide
        // screen show 9, and 4 fruits show 4.
        if (fruits != null && fruits.size() > 0) {
            UserBean user = PrefKeys.UserSession.getCurrentUser();
            if (user == null) {
                setTitleText("user = null");
                return;
            }
            int maxCount = 6;
            if (DensityUtil.screenWidth > 480) {
                setTitleText("是大屏幕手机 >>> ");
                maxCount = fruits.size() > 9 ? 9 : fruits.size();
            } else {
                setTitleText("是小屏幕手机 >>> ");
                maxCount = fruits.size() > 6 ? 6 : fruits.size();
            }

            for (int i = 0; i < maxCount; i++) {
                FruitBean fruitBean = fruits.get(i);
                FruitView fruitView = new FruitView(this, user.uid);
                fruitViews.add(fruitView);
                fruitView.bind(fruitBean, headLayout);
            }
        }

    }

    /**
     * The first call with a loaded tree inflates the stub once and fills avatar, tree icon, level
     * and beat-percent texts (highlighted in 0xFFF6FF00), ad and grid adapter. Every call
     * refreshes the grid's share data from the latest treeData. Before the tree loads nothing is
     * inflated and shareScrollView stays null.
     */
    private void prepareShareView() {
        // 初始化
        if (shareView == null && userTree != null) {
            shareView = shareStub.inflate();

            shareScrollView = (ScrollView) shareView.findViewById(R.id.mScrollView);
            RecycleImageView photo = (RecycleImageView) shareView.findViewById(R.id.mIvPhoto);
            ImageView photoBg = (ImageView) shareView.findViewById(R.id.mIvPhotoBg);
            RecycleImageView bg = (RecycleImageView) shareView.findViewById(R.id.mIvBg);
            shareGrid = (MeasureGridView) shareView.findViewById(R.id.mLvShare);
            RecycleImageView ad = (RecycleImageView) shareView.findViewById(R.id.mIvAD);
            UserBean.updateAvatar(userTree.avatar, photo, photoBg);
            RecycleImageView tree = (RecycleImageView) shareView.findViewById(R.id.mIvTree);
            tree.init(getTreeIcon(userTree.level));
            bg.init(R.drawable.bg_dlg_level_up, ImageLoaderUtil.displayOptions(R.drawable.bg_dlg_level_up, DensityUtil.dpToPx(5)));

            SpannableStringBuilder level = new SpannableStringBuilder("我的成长树已经长到");
            AppUtils.appendColor(level, userTree.level + "级", 0xFFF6FF00);
            level.append("啦！");
            ViewUtil.setText(shareView, R.id.mTvLevelShare, level);
            ViewUtil.setText(shareView, R.id.mTvNameShare, userTree.realName);
            SpannableStringBuilder percent = new SpannableStringBuilder("击败了");
            AppUtils.appendColor(percent, userTree.beatPercent, 0xFFF6FF00);
            percent.append("的同学!");
            ViewUtil.setText(shareView, R.id.mTvPercentShare, percent);

            // 设置广告
            AdHelper.loadShareAd(ad, shareView, R.id.mIvAdDefault);

            if (shareAdapter == null) {
                shareAdapter = new RankShareAdapter();
                shareGrid.setAdapter(shareAdapter);
            }
        }

        if (treeData != null && shareAdapter != null) {
            shareAdapter.setShareData(treeData.shareData);
        }
    }

    /**
     * The second argument becomes the bar's max and the third its progress.
     */
    private void setExpProgress(ProgressBar mPb, int level, int star) {
        mPb.setMax(level);
        mPb.setProgress(star);
    }

    /**
     * 截图
     */
    private void captureShare() {
        if (shareBitmap == null) {
            shareBitmap = ScreenShotUtil.capture(shareScrollView);
            ViewUtil.attachView(shareView, null, null);
        }
    }

    /**
     * 绑定排行榜单
     */
    private void bindRankList(RankListBean data) {

        this.inviteInfo = data.inviteInfo;

        listView.setVisibility(View.VISIBLE);
        // 数据重排
        adapter.clearItems();
        ArrayList<Long> itemIds = adapter.getItemIds();
        // head
        itemIds.add(CompositeAdapter.makeItemId(treeHeaderHolder.groupIndex, 0));
        // 设置数据
        int rankSize = (rankList == null) ? 0 : rankList.size();

        // 空数据
        if (rankSize == 0) {
            emptyImage.setImageResource(R.drawable.icon_empty);
            emptyText.setText("暂时没有数据");
            itemIds.add(CompositeAdapter.makeItemId(emptyHolder.groupIndex, 0));
        }
        int invitation = 0;
        for (int i = 0; i < rankSize; i++) {
            RankListBean.RankBean rankListBean = rankList.get(i);
            if (rankListBean == null) {
                continue;
            }
            // 比较邀请的值发生改变时，加入头布局,只是第一次加入
            if (invitation == 0 && rankListBean.invitation != invitation) {
                itemIds.add(CompositeAdapter.makeItemId(invitationHolder.groupIndex, 0));
            }
            itemIds.add(rankItemProvider.addItem(rankListBean));
            invitation = rankListBean.invitation;
        }
        // Rows are told the active ranking type before the adapter refreshes.
        rankItemProvider.setRankType(billboardType);
        adapter.notifyDataSetChanged();
    }

    /**
     * Restarts from the tree request, which reloads ranking page 1 on success.
     */
    @Override
    public void reset() {
        super.reset();
        showPageLoading(true);
        requestTree();
    }

    /**
     * Pre-increments, so after page 1 this requests 2; a failure rolls the counter back in
     * onHttpError.
     */
    @Override
    public void onLoadMore() {
        requestRankList(++currentPage);
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Resumes fruit animations and refetches the tree on every resume, which is also how the first
     * load starts.
     */
    @Override
    public void onResume() {
        super.onResume();
        for (int i = 0; i < fruitViews.size(); i++) {
            FruitView itemView = fruitViews.get(i);
            if (itemView != null) {
                itemView.resumeAnimations();
            }
        }

        requestTree();

    }

    /**
     * 显示“邀请一起上课”弹窗
     */
    public void showInviteDialog() {
        if (rootView == null) {
            return;
        }
        invitationDialogView = View.inflate(getActivity(), R.layout.dialog_rank_invitation, null);
        ViewUtil.setClickListener(invitationDialogView, R.id.iv_invitation_dialog_qq, this);
        ViewUtil.setClickListener(invitationDialogView, R.id.iv_invitation_dialog_wechat, this);
        ViewUtil.setClickListener(invitationDialogView, R.id.iv_invitation_dialog_close, this);
        showDialog(MSG_INVITE_DIALOG, invitationDialogView, true, R.style.NormalDialog);

    }

    /**
     * 排行榜列表点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Object adapter = parent.getItemAtPosition(position);
        if (adapter instanceof RankListBean.RankBean) {
            RankListBean.RankBean data = (RankListBean.RankBean) adapter;
            if (data.invitation == 1) {
                showInviteDialog();
                return;
            }
            // 点击的是自己则不跳转
            if (TextUtils.equals(data.uid, PrefKeys.UserSession.getUserId())) {
                return;
            }
            new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 8800)
                    .put("id", data.uid)
                    .put("data", 0)
                    .start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        setTitleText("rankFrag 暂停");
    }

    /**
     * 弹出框消失回调
     */

    @Override
    public void onDismiss() {
        rotateArrow(180, 360);
        rankTypePopup = null;
        setWindowAlpha(1);
    }

    /**
     * Level 1 never shows the dialog. Other levels show it only above the level stored for this
     * user: stored 4 and level 5 gives true, stored 5 and level 5 gives false.
     */
    public boolean shouldShowLevelUp(int level) {
        // 1级，不予显示；初始值为1级，不予显示
        if (level == 1) return false;

        int old = ConfigStore.PrefsStore.getInt(OLD_LEVEL, PrefKeys.UserSession.getUserId() + OLD_LEVEL);
        // 没有超过旧级别，不予显示
        return level > old;
    }

    /**
     * Needs treeData, which bindTree sets before calling this. Passes the whole tree as JSON, then
     * stores the level so the same level does not trigger the dialog again.
     */
    public void showLevelUpDialog(int level) {

        if (treeData == null) return;

        new PageHost.IntentBuilder(this, new LevelUpDialog())
                .put("data", JsonWrapper.toJsonString(treeData)).start();

        // 记录当前等级
        ConfigStore.PrefsStore.putInt(OLD_LEVEL, PrefKeys.UserSession.getUserId() + OLD_LEVEL, level);

    }

    /**
     * Releases each bound fruit view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fruitViews != null) {
            for (int i = 0; i < fruitViews.size(); i++) {
                FruitView view = fruitViews.get(i);
                if (view != null) view.release();
            }
        }
    }

    /**
     * Flies a copy of the fruit icon from a start view to a target inside a transparent overlay
     * added to the fragment's root view. setup must run before fly, because prepareAnim and
     * attachClone need the context, target and host.
     */
    public class FruitFlyAnimator implements Animator.AnimatorListener {

        private int[] endLocation;
        private RecycleImageView mFlyView;
        /**
         * Full-size transparent overlay holding the flying image; it is added to the root at
         * takeoff and handed back to ViewUtil.attachView with a null parent when the flight ends.
         */
        private ViewGroup mClone;
        private Context mContext;
        private View mTarget;
        private PageHost mFrg;
        private AnimatorSet mAnimSet;
        private AnimationSet mAnim;

        public void setup(PageHost frg, View target) {
            mContext = frg.getActivity();
            mTarget = target;
            mFrg = frg;
        }

        /**
         * Creates the image and overlay, builds the animation, and starts it only when both the
         * image and the set exist.
         */
        public void fly(View view) {
            createFlyView();
            prepareAnim(view, mTarget);

            if (mFlyView != null && mAnimSet != null) {
                mAnimSet.start();
            }
        }

        private void cancelAnim() {
            if (mAnim != null) {
                mAnim.cancel();
            }
        }

        /**
         * 采摘果子的坐标
         */
        private void prepareAnim(View view, View target) {
            if (view == null || target == null) {
                // 飞果完毕
                mFrg.sendMessage(MSG_FRUIT_FLY_END, 0, 0, 0);
                return;
            }
            int[] start = new int[2];
            view.getLocationInWindow(start);

            // 结束位置
            endLocation = new int[2];
            target.getLocationInWindow(endLocation);                                // 远端控件窗口位置X,Y
            int dx = endLocation[0] - start[0];
            int dy = endLocation[1] - start[1];

            // 克隆果树图像
            attachClone(start, mFlyView);

            // 开始飞吧
            ObjectAnimator scaleAnimatorX = ObjectAnimator.ofFloat(mFlyView, "scaleX", 1, 0.4f);
            ObjectAnimator scaleAnimatorY = ObjectAnimator.ofFloat(mFlyView, "scaleY", 1, 0.4f);
            ObjectAnimator transX = ObjectAnimator.ofFloat(mFlyView, "translationX", 0, dx);
            ObjectAnimator translationY = ObjectAnimator.ofFloat(mFlyView, "translationY", 0, dy - target.getMeasuredHeight());
            ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(mFlyView, "rotation", 0, 360f);
            rotateAnimator.setRepeatCount(0);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(mFlyView, "alpha", 0);
            alphaAnimator.setDuration(100);

            mAnimSet = new AnimatorSet();
            mAnimSet.setDuration(800);
            mAnimSet.addListener(this);
            mAnimSet.setInterpolator(new LinearInterpolator());
            // The chained with() calls make scale, translation and rotation all start together.
            mAnimSet.play(scaleAnimatorX).with(scaleAnimatorY);
            mAnimSet.play(scaleAnimatorY).with(transX);
            mAnimSet.play(transX).with(translationY);
            mAnimSet.play(translationY).with(rotateAnimator);
            // The fade to alpha 0 starts after the move, so the fruit disappears at its
            // destination.
            mAnimSet.play(alphaAnimator).after(translationY);

        }

        /**
         * 克隆到模拟层中
         */
        private void createFlyView() {
            if (mFlyView != null) return;
            if (mContext == null) return;
            mFlyView = new RecycleImageView(mContext);
            mFlyView.setImageResource(R.drawable.ic_rank_fruit);

            mClone = new LinearLayout(mContext);
            RelativeLayout.LayoutParams relative = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mClone.setLayoutParams(relative);
            mClone.setBackgroundResource(android.R.color.transparent);
        }

        /**
         * 克隆果子在浮层上飞
         */
        private void attachClone(int[] cur, View clone) {
            if (mClone == null || mContext == null || mFrg == null) return;

            ViewGroup content = (ViewGroup) mFrg.rootView;
            if (cur == null || content == null) {
                ViewUtil.attachView(clone, null, null);
                mFlyView.setVisibility(View.GONE);
                ViewUtil.attachView(mClone, null, null);
                return;
            }

            LinearLayout.LayoutParams flyLp = new LinearLayout.LayoutParams(DensityUtil.dpToPx(34), DensityUtil.dpToPx(33));
            flyLp.leftMargin = cur[0];
            flyLp.topMargin = cur[1];

            // cur is reused to receive the root's window position after its start values were
            // copied into the margins.
            content.getLocationInWindow(cur);                            // 窗口坐标
            flyLp.leftMargin -= cur[0];
            flyLp.topMargin -= cur[1];
            ViewUtil.attachView(clone, mClone, flyLp);
            clone.setVisibility(View.VISIBLE);

            ViewUtil.attachView(mClone, content, null);
        }

        /**
         * The image is shown only when the flight begins.
         */
        @Override
        public void onAnimationStart(Animator animator) {
            mFlyView.setVisibility(View.VISIBLE);
        }

        /**
         * Reports MSG_FRUIT_FLY_END with the animator as payload, then hides the image and hands
         * the overlay to attachView with a null parent.
         */
        @Override
        public void onAnimationEnd(Animator animator) {
            mFrg.sendMessage(MSG_FRUIT_FLY_END, 0, animator, 0);
            if (mAnimSet != null) {
                mAnimSet.cancel();
            }
            mFlyView.setVisibility(View.INVISIBLE);
            ViewUtil.attachView(mClone, null, null);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    }

}
