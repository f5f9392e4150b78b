/*
 * Shows a paged, pull-to-refresh list of videos of the type given by the arguments' "data" entry,
 * two videos per row, and plays a tapped video in a fullscreen player laid over the root view.
 * onCreateView builds everything once, and initData sends the first request. onRefresh and
 * onLoadMore set pageNo and call loadVideos. onHttpOK then either replaces or extends videoList,
 * and bindVideoList regroups the whole list into pairs for the adapter. Failures swap the list for
 * a retry view that reloads when dismissed, and onPause, onResume and onBackPressed keep the
 * player in step with the page.
 */
package com.telnevia.b2s.course2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.adapter2.BabyShowAdapter;
import com.telnevia.b2s.bean.forum.PostDetailBean;
import com.telnevia.b2s.bean.learn.BabyShowBean;
import com.telnevia.b2s.bean.learn.BabyShowBean.VideoList;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.forum.FullscreenVideoHelper;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.view.PullRefreshListView;
import com.telnevia.b2s.view.PullRefreshListView.PullRefreshListener;

import java.util.ArrayList;

import app.frame.Logger2;

public class BabyShowFragment extends BaseTitleFragment implements ListConstants, HttpCallback, ApiCodes, PullRefreshListener {

    public static final String TAG = "boutiqueClass";

    public static final int REQ_LIST_TOP = 15000;
    public static final int REQ_LIST_MORE = 15001;

    private PullRefreshListView listView;
    private BabyShowAdapter adapter;
    /**
     * Null until initData creates it, so the back and lifecycle handlers check it before use.
     */
    private FullscreenVideoHelper videoPlayer;//视频控件

    private String videoType;
    private BabyShowBean babyShowBean;
    private ArrayList<VideoList> videoList;

    /**
     * Page to request next, starting at 1; when it is 1, onHttpOK replaces videoList instead of
     * appending to it.
     */
    private int pageNo = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across calls, so views, player and first request are set up only on the
        // first call; later calls return the same tree.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.frag_babyshow, null);
            this.setPageName("宝贝秀");
            this.setTitleText("宝贝秀");
            initViews();
            initData();
        }
        return rootView;
    }

    private void initViews() {
        listView = (PullRefreshListView) findView(R.id.mLv);
        listView.setPullRefreshListener(this);
        listView.setCanLoadMore(true);
        listView.setCanRefresh(true);

        adapter = new BabyShowAdapter(this);
        listView.setAdapter(adapter);
    }

    private void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            videoType = bundle.getString("data");
        }

        // 初始化视频控件
        videoPlayer = new FullscreenVideoHelper((ViewGroup) rootView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //加载数据
        loadVideos(true);
    }

    /**
     * f true shows the blocking loading view and is used for the first load and retries; refresh
     * and load-more pass false.
     */
    private void loadVideos(boolean f) {
        if (f) {
            showLoading(true);
        }

        HttpRequest httpRequest = new HttpRequest().setCallback(this);
        // Every page, including page 1 after a refresh, is sent under REQ_LIST_MORE, and both
        // callbacks act only on that code.
        httpRequest.setRequestCode(REQ_LIST_MORE);
        httpRequest.setUrl(ApiUrls.ACTIVITY_VIDEO_LIST_URL).addParam("videoType", videoType).addParam("pageNo", pageNo).send(this);
    }

    @Override
    public void onHttpError(int taskId, int code, String msg, Throwable tr) {
        // Both pull states are stopped whatever the request was, so neither gesture is left
        // pending.
        hideLoading();

        listView.stopRefresh(null);
        listView.stopLoadMore();

        if (taskId == REQ_LIST_MORE) {
            // Shows the server message or a default text; code 10002 gets an empty retry text.
            showOutsideErrorView(listView, R.drawable.bg_net_error, TextUtils.isEmpty(msg) ? "数据加载异常" : msg, code == 10002 ? "" : "点击重试");
        }
    }

    @Override
    public boolean onHttpOK(String msg, BaseResponse r) {
        hideLoading();
        listView.stopRefresh(null);
        listView.stopLoadMore();

        // Only responses whose code equals REQ_LIST_MORE are handled; a missing bean or videoList
        // shows the same error view as a failed request.
        if (r.code == REQ_LIST_MORE) {
            babyShowBean = r.getBean(BabyShowBean.class, "data");
            if (babyShowBean == null || babyShowBean.videoList == null) {
                showOutsideErrorView(listView, R.drawable.bg_net_error, TextUtils.isEmpty(msg) ? "数据加载异常" : msg, r.getCode() == 10002 ? "" : "点击重试");
            } else {
                // Page 1 replaces the list, so a refresh drops earlier pages; later pages append
                // to the list kept from earlier responses.
                if (pageNo == 1) {
                    videoList = babyShowBean.videoList;
                } else {
                    videoList.addAll(babyShowBean.videoList);
                }

                //每两条视频数据用一个数组装起来
                bindVideoList();
            }
        }
        return false;
    }

    private void bindVideoList() {
        listView.setVisibility(View.VISIBLE);
        // More can load while the server's totalPage exceeds the current page, e.g. totalPage 3
        // and pageNo 2 still allow one more.
        listView.setCanLoadMore(babyShowBean.totalPage > pageNo);

        ArrayList<VideoList> list = videoList;
        int size = list == null ? 0 : list.size();

        ArrayList<VideoList[]> rows = new ArrayList<VideoList[]>();
        VideoList[] cell = null;
        // Even indexes start a new two-slot array and odd indexes fill and add it: 5 videos give
        // rows [0,1] and [2,3], with [4] still pending.
        for (int i = 0; i < size; i++) {
            VideoList bean = list.get(i);
            int f = i % 2;
            if (f == 0) {
                cell = new VideoList[2];
            }
            cell[f] = bean;
            if (f == 1) {
                rows.add(cell);
            }
        }

        // 处理不能整除的那种情况
        if (size % 2 != 0) {
            // The last array is added half-filled, so for an odd count the final row's second cell
            // is null.
            rows.add(cell);
        }

        adapter.setRows(rows);
    }

    @Override
    public void hideErrorView() {
        super.hideErrorView();
        // Dismissing the error view retries the current pageNo with the loading view shown.
        loadVideos(true);
    }

    @Override
    public void onRefresh() {
        pageNo = 1;
        loadVideos(false);
    }

    @Override
    public void onLoadMore() {
        // pageNo moves forward before the request, so onHttpOK sees a page above 1 and appends.
        pageNo++;
        loadVideos(false);
    }

    @Override
    public boolean onBackPressed() {
        // The back press is always consumed: if the player dismisses its dialog that is all it
        // does, otherwise the page closes.
        if (videoPlayer != null && videoPlayer.dismissNetDialog()) {
            return true;
        } else {
            close(true);
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // 推出时暂停视频
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 恢复播放
        if (videoPlayer != null && videoPlayer.isShowing()) {
            // Playback resumes only while the player is still showing a video.
            videoPlayer.play();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mIvPic: {
                Object tag = v.getTag();
                // The tapped cover carries its PostDetailBean.Content as its tag; any other tag is
                // ignored.
                if (tag != null && tag instanceof PostDetailBean.Content) {
                    PostDetailBean.Content content = (PostDetailBean.Content) tag;
                    Logger2.onEvent(TAG, "评论列表中视频");
                    videoPlayer.show(content);
                }
            }
            break;
            default: {
                super.onClick(v);
            }
            break;
        }
    }

}
