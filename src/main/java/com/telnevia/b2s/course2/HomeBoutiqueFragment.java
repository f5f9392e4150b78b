/*
 * Shows the featured-course page: one list whose first group is a single banner header and whose
 * second group holds the course rows, both filled from one response. onCreateView builds them
 * once, and loadData sends the request. onHttpOK clears the list and stores bannerList and
 * courseList. fillList then adds a header row only when there are banners and appends the courses
 * after it. The banner adapter calls back here to create, bind and release its pages, and a banner
 * tap goes through onClick to onBannerClick, which opens a page chosen by the ad's jumpType.
 */
package com.telnevia.b2s.course2;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.home.LearnHomeList;
import com.telnevia.b2s.bean.teacher.AdBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.view.BannerAdapter;
import com.telnevia.b2s.view.BannerAdapter.BannerItemCallbacks;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;
import java.util.List;

import app.adapter.CompositeAdapter;
import app.adapter.SingleViewGroup;
import app.frame.PageHost;
import app.frame.ViewHelper;
import app.frame.Logger2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 精选课程
 */
public class HomeBoutiqueFragment extends BaseTitleFragment implements ListConstants, HttpCallback, BannerItemCallbacks {

    public static final String TAG = "boutiqueClass";

    public static final int REQ_ADS = 13800;
    public static final int REQ_COURSES = 13801;

    private ListView listView;
    private CompositeAdapter concatAdapter;

    private LearnCourseAdapter courseAdapter;
    /**
     * Wraps the inflated banner view as a one-item group, so the banner scrolls with the list as
     * its first row.
     */
    private SingleViewGroup adAdapter;//头部，广告栏

    public BannerAdapter adBanner;
    public ViewPager adPager;
    public LinearLayout dotsLayout;

    /**
     * Replaced on each successful response; the banner callbacks and onBannerClick index into it.
     */
    private List<AdBean> adList = null;
    private List<LearnHomeList.LearnHomeBean> courseList = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.frag_home_boutique_class, null);
            this.setPageName("精选课程");
            this.setTitleText("精选课程");
            initViews();
            initBanner();
        }
        return rootView;
    }

    private void initViews() {
        listView = (ListView) findView(R.id.mLv);

        // The banner header is inflated on its own and handed to adAdapter instead of being part
        // of the page layout.
        View viewAd = View.inflate(rootView.getContext(), R.layout.item_course_ad, null);
        adPager = (ViewPager) viewAd.findViewById(R.id.vp_ad);//viewpage
        dotsLayout = (LinearLayout) viewAd.findViewById(R.id.mLlDots);//点，线性布局
        adAdapter = new SingleViewGroup(viewAd);

        concatAdapter = new CompositeAdapter();
        courseAdapter = new LearnCourseAdapter(this);
        // The order of addGroup sets row order: the banner group comes before the courses.
        concatAdapter.addGroup(adAdapter);
        concatAdapter.addGroup(courseAdapter);
        listView.setAdapter(concatAdapter);
    }

    private void initBanner() {
        // This fragment serves as both page host and item callbacks for the banner.
        adBanner = new BannerAdapter(this, adPager, this);
        adPager.setAdapter(adBanner);


        //获取广告和课程
        loadData();
    }

    /**
     * 获取广告和课程列表
     */
    private void loadData() {
        //loading
        showLoading(true);

        HttpRequest httpRequest = new HttpRequest().setCallback(this);
        // One request returns banners and courses together under REQ_COURSES; the callbacks ignore
        // any other code.
        httpRequest.setRequestCode(REQ_COURSES);
        httpRequest.setUrl(ApiUrls.CAREFULLY_CHOSEN_COURSE_URL).send(this);
    }

    @Override
    public void onHttpError(int taskId, int code, String msg, Throwable tr) {
        hideLoading();

        if (taskId == REQ_COURSES) {
            // Code 10002 leaves the retry text empty; otherwise the base error view offers a
            // retry.
            showErrorView(listView, R.drawable.bg_net_error, TextUtils.isEmpty(msg) ? "数据加载异常" : msg, code == 10002 ? "" : "点击重试");
        }
    }

    @Override
    public boolean onHttpOK(String msg, BaseResponse r) {
        hideLoading();
        if (r.code == REQ_COURSES) {
            LearnHomeList response = r.getBean(LearnHomeList.class, "data");
            // A missing data bean is treated as an error, and the rows already shown are not
            // cleared.
            if (response == null) {
                showErrorView(listView, R.drawable.bg_net_error, TextUtils.isEmpty(msg) ? "数据加载异常" : msg, r.getCode() == 10002 ? "" : "点击重试");
                return false;
            }

            //清空原列表
            concatAdapter.clearItems();

            // Both lists may be null; fillList then treats them as empty.
            adList = response.bannerList;
            courseList = response.courseList;

            //显示列表
            listView.setVisibility(View.VISIBLE);

            //绑定数据
            fillList(msg);
        }
        return false;
    }

    @Override
    public View createItemView() {
        // Each banner page gets its own view, and a click on its image goes to this fragment's
        // onClick.
        View view = View.inflate(rootView.getContext(), R.layout.item_banner, null);
        ViewHelper.ViewUtil.setClickListener(view, R.id.gifview_banner, this);
        return view;
    }

    @Override
    public void onItemBound(View itemView, int index, DisplayImageOptions imageOptions) {
        // 图片
        RecycleImageView blurView = (RecycleImageView) itemView.findViewById(R.id.gifview_banner);
        // Loads the ad at index into the page's image with the options the banner passes in.
        blurView.init(adList.get(index).bannerImg, imageOptions);
    }

    @Override
    public void onItemDestroyed(int index, View itemView) {
        // Clears the countdown text of a page when the banner destroys it.
        TextView countDownView = (TextView) itemView.findViewById(R.id.tv_count_down);
        countDownView.setText("");
    }

    private void fillList(String msg) {
        ArrayList<Long> itemIds = this.concatAdapter.getItemIds();

        //广告
        int adCount = 0;
        // The header row is added only when there is at least one banner, and the banner is
        // started with their count and the dots container.
        if (adList != null && adList.size() > 0) {
            adCount++;
            itemIds.add(this.adAdapter.getItemId(0));
            this.adBanner.start(adList.size(), false, this.dotsLayout);
        }

        // 绑定课程列表
        List<LearnHomeList.LearnHomeBean> ids = this.courseList;
        int size2 = ids == null ? 0 : ids.size();
        // Course ids follow the header id, so courses appear below the banner.
        for (int i = 0; i < size2; i++) {
            LearnHomeList.LearnHomeBean item = ids.get(i);
            long itemId = this.courseAdapter.addItem(item);
            itemIds.add(itemId);
        }

        this.concatAdapter.notifyDataSetChanged();

        // The first argument of onHttpOK is used as the empty text, with a default when it is
        // blank.
        if (TextUtils.isEmpty(msg)) {
            msg = "课程列表为空";
        }
        if (itemIds.size() == 0) {
            showErrorView(listView, R.drawable.icon_empty, msg, "");
        } else if (itemIds.size() == 1 && adCount != 0) {
            showErrorView(listView, R.drawable.icon_empty, msg, "");

            // 显示列表
            listView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void hideErrorView() {
        super.hideErrorView();
        // Closing the error view reloads everything with the loading view shown.
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gifview_banner:
                this.onBannerClick();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onMessage(int what, int arg1, Object obj) {
        super.onMessage(what, arg1, obj);
        // Every message is also passed to the banner after the base handling, so the banner's
        // delayed messages reach it.
        adBanner.onDelayedMessage(what, arg1, obj);
    }

    /**
     * 广告点击
     */
    public void onBannerClick() {
        // The position is used as one-based: index 1 selects adList.get(0), and the same number is
        // logged.
        int index = adBanner.getRealPosition();
        if (adList == null) {
            return;
        }
        trackEvent("第" + index + "张广告图");
        Logger2.onEvent(TAG, "第" + index + "张广告图");

        // A null entry stops here, after the event has already been tracked.
        AdBean bean = adList.get(index - 1);
        if (bean == null) {
            return;
        }

        // Jump types 1 to 4 each open SecondAct with a different page code; any other value does
        // nothing.
        if (bean.jumpType == 4) {
            new PageHost.IntentBuilder(this.rootView.getContext(), SecondAct.class, 13900).start();
        } else if (bean.jumpType == 3) {
            new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 7500).start();
        } else if (bean.jumpType == 2) {
            // A missing jumpExtra sends an empty id.
            new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 5200).put("id",
                    bean.jumpExtra != null ? bean.jumpExtra.postId : "").start();
        } else if (bean.jumpType == 1) {
            // needLogin and isShare become bit flags 16 and 256, combined with OR; both set give
            // 272.
            int login = bean.needLogin == 1 ? 16 : 0;
            int share = bean.isShare == 1 ? 256 : 0;

            new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 5100).put("url", bean.shareUrl)
                    .put("title", bean.title).put("shareContent", bean.shareText).put("bannerImg", bean.shareImg).put("flags", login | share)
                    .put("type", 2).start();
        }
    }

}
