/*
 * Shows one dub assignment: a video player header above a list that holds an intro card and either
 * ranking rows or a placeholder when there is no ranking. onCreateView reads the id and type from
 * the arguments, builds the views once and sends the detail request. onHttpOK stores the detail
 * and rank list in fields, and showContent rebuilds the list's item ids from them. A network
 * failure attaches a full-page error view that retries when tapped. Lifecycle callbacks forward
 * pause, resume and release to the player.
 */
package com.telnevia.b2s.dub;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.dub.DubDetail;
import com.telnevia.b2s.bean.dub.RankBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;
import app.adapter.CompositeAdapter;
import app.adapter.SingleViewGroup;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;

import java.util.ArrayList;

/**
 * 配音视频详情页
 */
public class DubVideoFragment extends PageHost implements View.OnClickListener, ListConstants, HttpRequest.HttpCallback, ApiCodes {
    /**
     * Codes are offsets from MSG_BASE; MSG_DUB_DETAIL is both the request code set on each
     * HttpRequest and the value both HTTP callbacks compare against.
     */
    public static final int MSG_BASE = 7300;
    private static final int MSG_DUB_DETAIL = MSG_BASE + 1;
    private static final int MSG_TEXT_LAYOUT = MSG_BASE + 2;
    /**
     * Public, and registered as an event in initViews; onMessage answers it by resending the
     * detail request without the network check or the loading indicator that loadData adds.
     */
    public static final int MSG_LOAD_DETAIL = MSG_BASE + 3;
    private PullRefreshListView listView;
    private CompositeAdapter listAdapter;
    private DubVideoPlayer videoController;
    private DubRankAdapter rankAdapter;
    private SingleViewGroup introHolder;
    private SingleViewGroup rankHolder;
    /**
     * 视频标题
     */
    private CustomTextView titleView;
    /**
     * 视频介绍
     */
    private CustomTextView introView;
    /**
     * 折叠按钮
     */
    private ImageView toggleButton;

    private View errorView;
    /**
     * 配音id
     */
    private String dubId;
    /**
     * Null until the first successful response; loadData relies on this to show the error page
     * offline only when nothing has loaded yet.
     */
    private DubDetail dubDetail;
    /**
     * A null or empty list shows the placeholder row instead of ranking rows.
     */
    private ArrayList<RankBean> rankList;
    /**
     * Analytics label passed to Logger2, the player and the rank adapter; it becomes the teacher
     * label when pageType is 1.
     */
    private String pageName = "统计_配音作业首页";
    /**
     * 配音作业类型，1 为老师原配音作业
     */
    private int pageType = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept between view recreations, so views, data and the entry event are set up
        // only the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_dub_video, container, false);
            rootView.findViewById(R.id.RlTitle).setVisibility(View.GONE);
            Bundle bundle = getArguments();
            // Without arguments no views are initialised and no request is sent, so only the
            // inflated layout is returned.
            if (bundle != null) {
                dubId = bundle.getString("id");
                pageType = bundle.getInt("type", 0);
                initViews();
                loadData();
            }
            if (pageType == 1) {
                pageName = "统计_老师原配音作业";
            }
            Logger2.onEvent(pageName, "页面进入");
        }
        return rootView;
    }

    /**
     * The adapter gets three groups: rank rows, intro card and empty-rank placeholder. showContent
     * chooses which rows appear by adding their ids to listAdapter.getItemIds().
     */
    private void initViews() {
        registerEvent(MSG_LOAD_DETAIL);
        listView = (PullRefreshListView) findView(R.id.mLv);
        listView.setDivider(null);
        listAdapter = new CompositeAdapter();
        // autoPlay false is later handed to the player's setVideoSoundOn calls.
        videoController = new DubVideoPlayer(this, findView(R.id.rl_dub_video)).setPageName(pageName).setAutoPlay(false);
        rankAdapter = new DubRankAdapter(this, pageName);
        // The rank adapter's mode follows the page type, so teacher pages can render rows
        // differently.
        rankAdapter.setMode(pageType);
        //视频简介
        View intro = LayoutInflater.from(listView.getContext()).inflate(R.layout.layout_dub_rank_intro, listView, false);
        titleView = (CustomTextView) intro.findViewById(R.id.tv_title);
        introView = (CustomTextView) intro.findViewById(R.id.tv_intro);
        toggleButton = (ImageView) intro.findViewById(R.id.iv_toggle);
        toggleButton.setOnClickListener(this);
        introView.setOnClickListener(this);
        ViewUtil.setClickListener(intro, R.id.tv_start, this);
        introHolder = new SingleViewGroup(intro);
        //排行榜
        View rankRoot = LayoutInflater.from(rootView.getContext()).inflate(R.layout.item_rank, listView, false);
        // A 20dp top gap separates the placeholder from the intro card.
        rankRoot.setPadding(0, DensityUtil.dpToPx(20f), 0, 0);
        rankHolder = new SingleViewGroup(rankRoot);
        listAdapter.addGroup(rankAdapter);
        listAdapter.addGroup(introHolder);
        listAdapter.addGroup(rankHolder);
        listView.setAdapter(listAdapter);
        // The list and the video area stay invisible until showContent runs after a response.
        listView.setVisibility(View.INVISIBLE);
        ViewUtil.setVisibility(rootView, R.id.rl_dub_video, View.INVISIBLE);
        // A teacher's own dub has no start button, so onClick's tv_start branch is unreachable
        // here.
        if (pageType == 1) {
            //老师原配音作业
            ViewUtil.setVisibility(intro, R.id.tv_start, View.GONE);
        }
    }

    /**
     * With a network the error page is hidden, the request sent and loading shown; offline, the
     * error page and a toast appear only if no detail has loaded, so earlier content stays
     * visible.
     */
    private void loadData() {
        if (NetUtil.checkNet(rootView.getContext())) {
            showNetError(false);
            new HttpRequest().setRequestCode(MSG_DUB_DETAIL).setCallback(this)
                    .setUrl(ApiUrls.DUB_HOMEPAGE_URL)
                    .addParam("dubId", dubId)
                    .send(this);
            showLoading(true);
        } else if (dubDetail == null) {
            showNetError(true);
            showToast(R.string.net_connect_exception);
        }
    }

    private void showContent() {
        listView.setVisibility(View.VISIBLE);
        ViewUtil.setVisibility(rootView, R.id.rl_dub_video, View.VISIBLE);
        // Items are cleared first so repeated responses rebuild the list rather than appending
        // duplicate rows.
        listAdapter.clearItems();
        ArrayList<Long> list = listAdapter.getItemIds();
        if (dubDetail != null) {
            //配音介绍
            if (videoController.hasNoUrl()) {
                videoController.bindData(dubDetail);
            }
            list.add(introHolder.getItemId(0));
            ViewUtil.setText(rootView, R.id.tv_dub_title, dubDetail.title);
            titleView.setText(dubDetail.title);
            introView.setText(dubDetail.content);
            // Posted rather than handled now, so introView's line count is read after the new text
            // has been laid out.
            sendMessage(MSG_TEXT_LAYOUT, 0, null, 100);
            // hasUserDub equal to 1 switches the button to viewing the user's own dub, matching
            // the branch in onClick.
            ViewUtil.setText(introHolder.view, R.id.tv_start, dubDetail.hasUserDub == 1 ? "查看我的配音" : "开始配音");
        }
        // No rankings: the placeholder row and a white background; otherwise the rank rows are
        // added and the background resource is cleared.
        if (rankList == null || rankList.size() == 0) {
            list.add(rankHolder.getItemId(0));
            listView.setBackgroundColor(Color.WHITE);
        } else {
            rankAdapter.addItems(list, rankList, null);
            listView.setBackgroundResource(0);
        }
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        hideLoading();
        if (response.code == MSG_DUB_DETAIL) {
            dubDetail = response.getBean(DubDetail.class, new String[]{"data", "detail"});
            rankList = response.getList(RankBean.class, "data", "rank");
            showContent();
        }
        return false;
    }

    @Override
    public void onHttpError(int requestCode, int errorCode, String msg, Throwable err) {
        hideLoading();
        // Only failures of the detail request show the error page.
        if (requestCode == MSG_DUB_DETAIL) {
            showNetError(true);
        }
    }

    /**
     * 显示、关闭网络异常页面
     */
    private void showNetError(boolean show) {
        // The error view is inflated lazily and reused while shown; hiding detaches it and drops
        // the reference, so the next show inflates a new one with its close button and retry
        // listener.
        if (show) {
            if (errorView == null) {
                errorView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.network_error, null);
                errorView.setPadding(0, 0, 0, 0);
                View close = errorView.findViewById(R.id.iv_close);
                int dp15 = DensityUtil.dpToPx(15f);
                close.setPadding(dp15, dp15, dp15, dp15);
                close.setVisibility(View.VISIBLE);
                close.setOnClickListener(this);
                errorView.setBackgroundColor(0xff07a2ee);
                ViewUtil.setClickListener(errorView, R.id.mRlNetError, this);
            }
            RelativeLayout.LayoutParams lp_error = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Placed below the title bar and filling the rest of the root layout.
            lp_error.addRule(RelativeLayout.BELOW, R.id.RlTitle);
            ViewUtil.attachView(errorView, (ViewGroup) rootView, lp_error);
        } else {
            ViewUtil.attachView(errorView, null, null);
            errorView = null;
        }
    }

    @Override
    public void onClick(View v) {
        // iv_close also reaches here from the player, which registers this page as that button's
        // listener.
        switch (v.getId()) {
            case R.id.iv_close:
                //返回按钮
                Logger2.onEvent(pageName, "返回按钮");
                close(true);
                break;

            case R.id.iv_toggle:
            case R.id.tv_intro:
                //折叠点击事件
                Logger2.onEvent(pageName, "简介点击");
                // Each tap flips the selected state; selected shows up to 10 lines and unselected
                // collapses back to 2.
                boolean isSelected = !toggleButton.isSelected();
                toggleButton.setSelected(isSelected);
                if (isSelected) {
                    introView.setMaxLines(10);
                } else {
                    introView.setMaxLines(2);
                }
                break;

            // Tapping the error page removes it and runs loadData, which re-checks the network.
            case R.id.mRlNetError:
                showNetError(false);
                loadData();
                break;

            // Users who already dubbed open their own dub with the current user's uid and real
            // name; others open the practice page with the id, video size and title.
            case R.id.tv_start:
                Logger2.onEvent(pageName, "开启配音按钮");
                //开始配音
                if (dubDetail.hasUserDub == 1) {
                    //已经配音，查看自己的配音
                    UserBean userBean = PrefKeys.UserSession.getCurrentUser();
                    DubDetailFragment.launch(this, dubId, userBean.uid, userBean.realName, null);
                } else {
                    //未配音，进入配音页
                    new IntentBuilder(this, new DubPracticeFragment())
                            .put("id", dubId)
                            .put("vh", dubDetail.videoHeight)
                            .put("vw", dubDetail.videoWidth)
                            .put("DubTite", dubDetail.title)
                            .start();
                }
                break;

            default:
                // Unhandled ids fall through to PageHost's own click handling.
                super.onClick(v);
                break;
        }
    }

    /**
     * The player is released when the page is destroyed; its controller is unusable afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoController != null) {
            videoController.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoController != null) {
            videoController.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoController != null) {
            videoController.resume();
        }
    }

    @Override
    public void onMessage(int what, int arg1, Object arg2) {
        switch (what) {
            case MSG_TEXT_LAYOUT:
                int count = introView.getLineCount();
                if (count <= 2) {
                    toggleButton.setVisibility(View.INVISIBLE);
                } else {
                    toggleButton.setVisibility(View.VISIBLE);
                    introView.setMaxLines(2);
                    toggleButton.setSelected(false);
                }
                break;

            // Same request as loadData, but with no network check and no loading indicator.
            case MSG_LOAD_DETAIL:
                new HttpRequest().setRequestCode(MSG_DUB_DETAIL).setCallback(this)
                        .setUrl(ApiUrls.DUB_HOMEPAGE_URL)
                        .addParam("dubId", dubId)
                        .send(this);
                break;

            default:
                super.onMessage(what, arg1, arg2);
                break;
        }
    }
}
