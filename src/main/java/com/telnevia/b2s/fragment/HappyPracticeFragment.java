/*
 * Shows the practice home screen: a ListView whose header holds one banner image, filled from a
 * per-user disk cache and then from a network request. loadData shows any cached data, then
 * requestData checks the network and either opens the loading dialog and sends the request or,
 * offline, shows a toast or the error view. onHttpOK compares a signature of the new response
 * string with the last one and caches and re-renders only when they differ, while onHttpError
 * clears that record and shows the error view. Taps on the error views retry, a tap on the banner
 * may open a web page, and reset requests again.
 */
package com.telnevia.b2s.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.adapter.HappyPracticeAdapter;
import com.telnevia.b2s.bean.HappyPracticeBean;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import z.cache.DiskCache;
import z.util.SignUtils;

import java.util.ArrayList;

/**
 * 开心练页面
 */
public class HappyPracticeFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback, ApiCodes {
    // 页面信息
    public static final String TITLE      = "开心练页面";
    public static final int TOP_BANNER_ID = 12900;
    public static final int NUM_6         = 6;
    public static final int NUM_5         = 5;
    public static final int NUM_7         = 7;
    public static final int NUM_8         = 8;
    public static final int NUM_1         = 1;

    /** 视图对象 - 列表视图 */
    private ListView        mLv;
    /** 视图对象 - 异常视图 */
    private View            view_error;
    /** 异常 - 背景图片 */
    private ImageView       iv_error_bg;
    /** 异常 - 标题栏 */
    private TextView        tv_error_content1;
    /** 异常 - 提示信息 */
    private TextView        tv_error_content2;
    /** 顶部的广告图 */
    private RecycleImageView top_banner;

    /** 适配器 - 开心练首页 */
    private HappyPracticeAdapter mAdapter;
    /** 数据 - 开心练首页数据 */
    private HappyPracticeBean    practiceData;
    /** 数据 - 上一次数据记录 */
    private String               lastResponse;
    /** 数据 - [辅助]加载 */
    private DisplayImageOptions                  imageOptions;
    /** 加载器 - 图片加载器 */
    private ImageLoader                  imageLoader = ImageLoader.getInstance();
    /** 点击过滤器 - 特定时间内防止重复点击 */
    private ClickThrottle        clickFilter = new ClickThrottle();
    /** 缓存 - 缓存键 */
    private String               cacheKey;

    /**
     * 初始化加载数据
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Built only once; later calls return the same rootView without loading again.
        if (null == rootView) {
            // 获取视图
            rootView = inflater.inflate(R.layout.frag_happy_practice, null);
            // 图片加载配置
            int cornerVal = DensityUtil.dpToPx(50f);
            // The same value, 50 dp in pixels, is passed for all four sides.
            imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default_framed, cornerVal, cornerVal, cornerVal, cornerVal);
            // 初始化视图
            initViews();
            // 加载开心练数据
            loadData();
        }
        return rootView;
    }

    /**
     * 初始化视图信息
     */
    private void initViews() {
        // 页面信息
        Logger2.onEvent(TITLE, "页面进入");
        // (如果有标题栏)设置 - 顶部bar
        initTitleBar();
        // 获取 - 列表视图-开心练
        mLv = (ListView) findView(R.id.mLv);
        // 绑定 - 顶部banner
        View view_top_banner = View.inflate(rootView.getContext(), R.layout.item_happy_practice_top_banner, null);
        // The banner is a list header, added here before loadData sets the adapter. It scrolls
        // with the rows and is hidden by itself when there is no banner.
        mLv.addHeaderView(view_top_banner);
        // 获取广告视图 - 并设置点击事件
        top_banner = (RecycleImageView) view_top_banner.findViewById(R.id.top_banner);
        // Clicks reach onClick, which reads the banner that showBanner stored in this view's tag.
        top_banner.setOnClickListener(this);

        // 获取 - 错误视图
        view_error = findView(R.id.view_error);
        // 获取 - 错误-背景图片
        iv_error_bg = (ImageView) findView(R.id.iv_error_bg);
        // 获取 - 错误标题与提示
        tv_error_content1 = (TextView) findView(R.id.tv_error_content1); // 错误标题栏
        tv_error_content2 = (TextView) findView(R.id.tv_error_content2); // 错误提示栏
        // 设置点击事件
        iv_error_bg.setOnClickListener(this);
        tv_error_content1.setOnClickListener(this);
        tv_error_content2.setOnClickListener(this);
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // 初始化 - 列表适配器
        mAdapter = new HappyPracticeAdapter(this);
        mLv.setAdapter(mAdapter);
        // 缓存 - 初始化 及 获取键 - 用户+键 - 不同用户有差异化
        cacheKey = PrefKeys.UserSession.getUserId();
        // Per-user cache file: the user id followed by "happyPracticeHome". onHttpOK writes the
        // same name, so the cached screen is always the current user's.
        DiskCache cache = new DiskCache(StoragePaths.getCacheFileDir(), cacheKey + "happyPracticeHome", true);
        // 开启
        cache.open();
        // 获取缓存数据
        practiceData = cache.get("happyPractice", HappyPracticeBean.class);
        // 展示开心练数据
        if (null != practiceData) {
            // Cached data is shown first and kept in practiceData, which requestData checks when
            // offline to choose between a toast and the error view.
            showData(practiceData);
        }
        // 请求数据
        requestData(true);
    }

    /**
     * 显示开心练数据信息
     *
     * @param practiceData 开心练数据
     */
    private void showData(HappyPracticeBean practiceData) {
        // 过滤无效数据
        if (null == practiceData) { // 如果数据不存在则展示错误
            // showError hides the whole list, including the banner header.
            showError();
            return;
        }
        // 设置异常布局不可见
        view_error.setVisibility(View.GONE);
        // 设置练习列表可见
        mLv.setVisibility(View.VISIBLE);
        // [1]展示banner - [可能数据为空或者没有广告则banner不展示]
        showBanner(practiceData.banner);
        // [2]设置列表数据
        mAdapter.setData(practiceData.list);
    }

    /**
     * 显示广告信息
     *
     * @param banner 广告信息
     */
    private void showBanner(ArrayList<HappyPracticeBean.Banner> banner) {
        // 获取有效广告数量
        int bannerCount = null == banner ? 0 : banner.size();
        // A null or empty banner list hides the banner image. Only the first entry is ever used,
        // and a null first entry leaves the banner as it was.
        if (bannerCount == 0) {
            top_banner.setVisibility(View.GONE);
            return;
        }
        // 获取第一个banner
        HappyPracticeBean.Banner bannerInfo = banner.get(0);
        // 如果存在banner则展示
        if (null != bannerInfo) {
            // 设置banner可见
            top_banner.setVisibility(View.VISIBLE);
            // 将bannerInfo设置到视图的标签中
            top_banner.setTag(R.id.tag_first, bannerInfo);
            // 加载广告图标
            imageLoader.displayImage(bannerInfo.cover, top_banner, imageOptions);
        }
    }

    /**
     * 显示异常信息
     */
    private void showError() {
        // 设置异常布局可见
        view_error.setVisibility(View.VISIBLE);
        // 设置练习列表不可见
        mLv.setVisibility(View.GONE);
        // 设置错误显示样式
        tv_error_content1.setText("数据加载失败");
        // Only the two texts change; the image keeps whatever the layout gives it.
        tv_error_content2.setText("点击重试");
    }

    /**
     * 请求开心练数据
     *
     * @param isShowDialog 是否展示[等待]对话框
     */
    private void requestData(boolean isShowDialog) {
        // 网络检测 - [视图存在且网络不可用]
        if (null != rootView && !NetUtil.checkNet(rootView.getContext())) {
            // Offline, the request is skipped and no loading dialog opens. If data is already
            // held, the screen keeps it and only shows a toast; otherwise showData(null) shows the
            // error view. When rootView is null the check is skipped and the request is sent.
            if (null != practiceData) { // 如果数据存在则提示
                showToast(R.string.net_connect_exception);
            } else { // 否则该页面显示错误
                showData(null);
            }
            return;
        }
        // 是否展示等待对话框
        if (isShowDialog) {
            showLoading(true);
        }
        // 请求数据
        HttpRequest request = new HttpRequest().setCallback(this);
        request.setUrl(ApiUrls.HAPPY_PRACTICE_INDEX_URL);
        // Results come back to onHttpOK or onHttpError, and both hide the dialog.
        request.send((Object) this);
    }

    /**
     * 请求开心练首页返回结果
     *
     * @param response   请求返回结果
     */
    @Override
    public boolean onHttpOK(String requestUrl, BaseResponse response) {
        // 取消对话框
        hideLoading();
        // 首先判断数据是否有改变
        if (isChanged(lastResponse, response.toString()) == false) {
            // An unchanged response returns at once, so the cache is not rewritten and the list
            // and banner are not set again.
            return true;
        }
        // 设置上次返回结果
        lastResponse = response.toString();
        // 获取开心练数据 - 初始化数据
        practiceData = response.getBean(HappyPracticeBean.class, "data");// [data节点]
        // 数据存在则发起显示数据操作
        if (null != practiceData) {
            // [1]首先写入缓存
            DiskCache cache = new DiskCache(StoragePaths.getCacheFileDir(), cacheKey + "happyPracticeHome", true);
            // The data is cached under the same per-user name that loadData reads, then shown. A
            // response without a data object still replaces lastResponse, so the screen keeps its
            // earlier contents and the same answer next time counts as unchanged.
            cache.open();
            cache.put("happyPractice", practiceData);
            cache.save();
            // [2]其次展示到界面
            showData(practiceData);
        }
        return true;
    }

    /**
     * 判断两次返回的数据是否有差异
     *
     * @param oldResponse 前一次返回的数据
     * @param newResponse 本次加载的数据
     * @return true:有差异; false:无差异
     */
    private boolean isChanged(String oldResponse, String newResponse) {
        // 获取签名
        String oldSign = SignUtils.sign(oldResponse);
        // Both strings are turned into signatures, and the signatures are compared rather than the
        // strings. Example: a null signature before and a non-null one now counts as a change; two
        // equal signatures do not.
        String newSign = SignUtils.sign(newResponse);
        // 如果两次都为空
        if (oldSign == null && newSign == null) {
            // Two null signatures count as no change.
            return false;
        }
        // 如果上次不为空, 本次为空
        if (oldSign != null && newSign == null) {
            return true;
        }
        // 如果上次为空, 本次不为空
        if (oldSign == null && newSign != null) {
            return true;
        }
        // 正常情况[如果上次和这次都不为空，则需要判断是否相等]
        return !oldSign.equals(newSign);
    }

    /**
     * 请求开心练数据异常信息
     */
    @Override
    public void onHttpError(int reqCode, int errCode, String error, Throwable e) {
        // 取消等待对话框
        hideLoading();
        // The error view hides the list, so the next answer is shown even if it is the same.
        lastResponse = null;
        // 展示错误
        showError();
    }

    /**
     * 控件事件处理
     */
    @Override
    public void onClick(View v) {
        // 过滤重复点击操作
        if (clickFilter.isFastClick()) {
            return;
        }
        // 处理点击事件
        switch (v.getId()) {
        // Retry hides nothing by itself. A successful reply hides the error view through showData;
        // a failed one shows it again.
        case R.id.iv_error_bg: // 错误时 - 图片样式
        case R.id.tv_error_content1: // 错误标题
        case R.id.tv_error_content2: // 错误提示信息
            // 错误重试 - 不管有没有成功
            if (NetUtil.checkNet(rootView.getContext())) {
                requestData(true);
            } else {
                // 设置网络信息
                showToast("数据加载失败，请检查您的网络连接！");
            }
            break;
        case R.id.top_banner: // 顶部广告事件
            // 获取设置在视图的标签 - 标签命名空间
            Object tag = v.getTag(R.id.tag_first); // 广告信息 - 开心练
            if (tag instanceof HappyPracticeBean.Banner) {
                // 广告信息
                HappyPracticeBean.Banner banner = (HappyPracticeBean.Banner) tag;
                // Only category 1 opens a page, a WebFragment given the banner's title and url
                // plus flags 16; other categories do nothing.
                if (banner.category == 1) { // 分类
                    // 广告对应活动
                    new PageHost.IntentBuilder(this, new WebFragment()).put("title", banner.title)
                            .put("url", banner.url).put("flags", 16).start();
                }
            }
            break;
        default:
            // Ids not handled here go to the base class handler.
            super.onClick(v);
        }
    }

    /**
     * 数据刷新
     */
    @Override
    public void reset() {
        super.reset();
        // A reset always reloads with the waiting dialog. An unchanged response still leaves the
        // screen untouched, unless the error view has been shown since.
        requestData(true);
    }
}
