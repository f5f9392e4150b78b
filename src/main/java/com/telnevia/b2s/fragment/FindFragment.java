/*
 * Builds the discovery page: a pull-to-refresh list backed by a multi-group adapter that is filled
 * from one discovery request. onCreateView builds the views and loads only the first time; reset,
 * pull-to-refresh and taps on the error view reload. A successful response clears the rows and
 * bindList rebuilds them in response order, while network or empty results swap the list for a
 * full-screen error. The floating title bar is toggled by a scroll listener so it stays hidden
 * while the top spacer row is visible.
 */
package com.telnevia.b2s.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.adapter2.DailyRecyclerAdapter;
import com.telnevia.b2s.bean.home.LearnHomeList;
import com.telnevia.b2s.bean.learn.FindListBean;
import com.telnevia.b2s.bean.teacher.AdBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.course2.BannerAdapter;
import com.telnevia.b2s.course2.BoutiqueAdapter;
import com.telnevia.b2s.course2.DubbingAdapter;
import com.telnevia.b2s.course2.LearnHomeAdapter;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;
import app.adapter.CompositeAdapter;
import app.adapter.SingleViewGroup;
import app.frame.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class FindFragment extends BaseTitleFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ListConstants, HttpRequest.HttpCallback, ApiCodes, PullRefreshListView.PullRefreshListener {

    /**
     * 标识当前是什么页面
     */
    public static String PAGE_TAG = "Find_O";

    /**
     * Request codes for this page; only REQUEST_FIND_LIST is sent here and checked in the
     * callbacks.
     */
    public static final int REQUEST_LEARN_HOME = 14800;
    public static final int REQUEST_FIND_LIST = REQUEST_LEARN_HOME + 1;
    public static final int REQUEST_FIND_TITLE = REQUEST_LEARN_HOME + 2;

    private View errorLayout;

    private PullRefreshListView listView;
    /**
     * Last parsed response; bindList reads its followStudyList, and courseList is copied from it
     * before each bind.
     */
    private FindListBean findList;

    private ImageView errorBgImage;
    private TextView errorTitle;
    private TextView errorSubtitle;
    private String emptyHint;

    private CompositeAdapter multiTypeAdapter;
    private CustomTextView findTitle;
    private CustomTextView dailyTitle;
    private RecyclerView dailyRecycler;
    private LinearLayout titleLayout;
    private List<LearnHomeList.LearnHomeBean> courseList = null;
    private View lessonErrorView;

    /**
     * Single-view groups for the top spacer, the no-data row and the daily-reading row; each holds
     * one fixed view reused on every bind.
     */
    SingleViewGroup spaceHolder, adHolder, titleHolder;
    BannerAdapter adItem;
    BoutiqueAdapter lessonItem;
    LearnHomeAdapter lessonFeedItem;
    DubbingAdapter bannerItem;
    private DailyRecyclerAdapter dailyAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built and loaded once; later calls return the same rootView without
        // reloading.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_learn_outside, null);
            setTitle("");
            initViews();
            loadData();
        }
        return rootView;
    }

    private void initViews() {
        titleLayout = (LinearLayout) findView(R.id.LlTitle);
        findTitle = (CustomTextView) findView(R.id.mTvFind);

        errorLayout = findView(R.id.view_error);
        errorBgImage = (ImageView) errorLayout.findViewById(R.id.iv_error_bg);
        errorTitle = (TextView) errorLayout.findViewById(R.id.tv_error_content1);
        errorSubtitle = (TextView) errorLayout.findViewById(R.id.tv_error_content2);
        errorLayout.setOnClickListener(this);


        lessonErrorView = View.inflate(rootView.getContext(), R.layout.layout_lesson_error, null);

        listView = (PullRefreshListView) findView(R.id.mLvFind);
        listView.setPullRefreshListener(this);
        // Only pull-down refresh is enabled; onLoadMore is left empty.
        listView.setCanLoadMore(false);
        listView.setCanRefresh(true);
        // Hides titleLayout while the first row is on screen and shows it after scrolling past it.
        listView.setOnScrollListener(new ScrollOffsetListener(this, titleLayout));

        // Blank first row whose title is cleared; it keeps content below the floating title bar.
        View space = View.inflate(rootView.getContext(), R.layout.item_add_title_space, null);
        ViewHelper.ViewUtil.setText(space, R.id.mTvTitleLeft, "");

        // 每日朗读
        View title = View.inflate(rootView.getContext(), R.layout.item_lesson_daily, null);
        dailyRecycler = (RecyclerView) title.findViewById(R.id.mRecyclerView);
        dailyTitle = (CustomTextView) title.findViewById(R.id.mTvDailyTitle);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        dailyRecycler.setLayoutManager(linearLayoutManager);
        dailyAdapter = new DailyRecyclerAdapter();
        dailyRecycler.setAdapter(dailyAdapter);

        multiTypeAdapter = new CompositeAdapter();

        spaceHolder = new SingleViewGroup(space);

        adItem = new BannerAdapter(this);
        adItem.setChannelType(1);
        lessonItem = new BoutiqueAdapter(this);
        bannerItem = new DubbingAdapter(this);
        lessonFeedItem = new LearnHomeAdapter(this);
        titleHolder = new SingleViewGroup(title);
        adHolder = new SingleViewGroup(lessonErrorView);

        // Groups are registered once here; bindList then appends row ids, built from each group's
        // groupIndex, to the adapter's id list.
        multiTypeAdapter.addGroup(spaceHolder); // 留白

        multiTypeAdapter.addGroup(adItem); // bannerAdapter
        multiTypeAdapter.addGroup(bannerItem);
        multiTypeAdapter.addGroup(lessonItem);
        multiTypeAdapter.addGroup(lessonFeedItem);
        multiTypeAdapter.addGroup(titleHolder); // 每日朗读
        multiTypeAdapter.addGroup(adHolder); // 无数据

        listView.setAdapter(multiTypeAdapter);

        // Taps on the no-data row reach onClick, which reloads only for the R.id.view_error
        // target.
        ViewHelper.ViewUtil.setClickListener(lessonErrorView, R.id.iv_error_bg, this);
        ViewHelper.ViewUtil.setClickListener(lessonErrorView, R.id.view_error, this);
    }

    private void loadData() {
        registerEvent(REQUEST_FIND_TITLE);
        registerEvent(20001);
        // The first load shows the loading indicator; pull-to-refresh passes false instead.
        loadFindList(true);
    }

    @Override
    public void reset() {
        super.reset();
        loadFindList(true);
    }

    private void loadFindList(boolean showLoading) {
        // Offline, refreshing stops at once; an empty list gets the full-screen network error,
        // while a filled list keeps its rows and only shows a toast.
        if (!NetUtil.checkNet(rootView.getContext())) {
            listView.stopRefresh(null);
            if (multiTypeAdapter.getItemIds().size() == 0) {
                showError(R.drawable.bg_net_error, "网络异常，请检查你的网络状况", "");
            } else {
                showToast("网络异常，请检查你的网络状况");
            }
            return;
        }

        if (showLoading) {
            showLoading(true);
        }
        new HttpRequest().setCallback(this).setRequestCode(REQUEST_FIND_LIST).setUrl(ApiUrls.PAGE_DISCOVERY_URL)
                .send(this);
    }

    @Override
    public void onHttpError(int requestCode, int errorType, String errorMessage, Throwable e) {
        hideLoading();
        if (requestCode == REQUEST_FIND_LIST) {
            listView.stopRefresh(null);
            // Errors replace the list with the error layout using the server's message, or empty
            // text when there is none.
            showError(R.drawable.bg_net_error, TextUtils.isEmpty(errorMessage) ? "" : errorMessage, (errorType == 10002) ? "" : "");
        }
    }

    /**
     * Shows the title bar because the list that would carry the spacer is hidden.
     */
    private void showError(int resId, String text, String hint) {
        titleLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorBgImage.setImageResource(resId);
        errorTitle.setText(text);
        errorSubtitle.setText(hint);
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        hideLoading();
        // Only a response whose code equals REQUEST_FIND_LIST is bound.
        if (response.code == REQUEST_FIND_LIST) {
            findList = response.getBean(FindListBean.class, "data");
            // Rows are cleared before checking the response, so stale content never survives a
            // reload.
            multiTypeAdapter.clearItems();
            listView.stopRefresh(null);

            // The page is empty only when both lists are missing or empty; two follow-study
            // entries and no courses still show the list.
            if (findList == null || ((findList.courseList == null || findList.courseList.size() == 0) && (findList.followStudyList == null || findList.followStudyList.size() == 0))) {
                showError(R.drawable.bg_net_error, "", (response.getCode() == 10002) ? "" : "");
            } else {
                courseList = findList.courseList;
                // The list starts at the top, so the title bar is hidden until the scroll listener
                // shows it.
                titleLayout.setVisibility(View.INVISIBLE);
                errorLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                bindList();
            }
        }

        return false;
    }

    private void bindList() {
        ArrayList<Long> items = multiTypeAdapter.getItemIds();

        // The spacer row is always first, followed by every followStudyList entry as a banner row,
        // then the course rows.
        items.add(CompositeAdapter.makeItemId(spaceHolder.groupIndex, 0)); // 留白item加入

        int adCount = findList.followStudyList == null ? 0 : findList.followStudyList.size();

        for (int i = 0; i < adCount; i++) { // followStudyList 添加
            AdBean bean = findList.followStudyList.get(i);
            items.add(adItem.addItem(bean));
        }

        int DiscoverCount = courseList == null ? 0 : courseList.size();
        for (int i = 0; i < DiscoverCount; i++) { // courselist 添加
            LearnHomeList.LearnHomeBean item = courseList.get(i);
            if (item.type == 5) { // 精品课程
                items.add(lessonItem.addItem(item));
            } else if (item.type == 7) { // 趣配音
                items.add(bannerItem.addItem(item));
            } else {
                // Every type 8 entry maps to the same daily row and overwrites its title and list,
                // so two such entries add the row twice and show only the last entry's data.
                if (item.type == 8) { // 每日朗读
                    items.add(titleHolder.getItemId(0));
                    dailyTitle.setText(item.title);
                    dailyAdapter.setDailyList(item.subList);
                } else { // 其他feed流
                    items.add(lessonFeedItem.addItem(item));
                }
            }
        }

        multiTypeAdapter.notifyDataSetChanged();
        // emptyHint is never assigned in this class, so the hint falls back to empty text.
        String hint = TextUtils.isEmpty(emptyHint) ? "" : emptyHint;
        if (items.size() <= 0) {
            showError(R.drawable.icon_empty, hint, "");

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onClick(View v) {
        if (rootView == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.view_error) {
            reset();
        }

    }

    @Override
    public void onMessage(int action, int resultCode, Object data) {
    }

    @Override
    public void onRefresh() {
        loadFindList(false);
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Static flag on DubbingAdapter shared by all instances: 0 while this page is resumed, 1
        // after it pauses.
        DubbingAdapter.clickGuard = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        DubbingAdapter.clickGuard = 1;
    }
}
