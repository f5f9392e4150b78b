package com.telnevia.b2s.pay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.net.CommonParams;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.webview.WebViewHelper;
import com.tencent.smtt.sdk.WebView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import app.frame.Logger2;
import app.http.RequestParams;

/**
 * 网页 (page 5100): shows the "url" extra in an X5 WebView under the title bar.
 * <p>
 * Extras: url; title, the title bar's text; flags (below); from, where a payment started
 * (PayManager); shareContent and bannerImg, the share's text and picture; dubId (flag 32);
 * courseId, lessonId and uId (flag 512); showRightTxt, a title-bar button that opens the user's
 * service questions; softInput, the page shrinks for the keyboard; w and h, the web view's size in
 * dp.
 * <p>
 * Flags: 2 the page's own title replaces the title; 16 the common parameters, with the login
 * token, go on the url; 32 the page is the payment page of the dub dubId; 256 a share button;
 * 512 courseId, lessonId and uId go on the url. Callers also set 1, 4 and 64, and pass type and
 * punchClock: nothing in the tree tells what these do, and they change nothing here.
 * <p>
 * The page asks the app through links: /client/apppay pays (PayManager), /client/redirectAppPay
 * opens the question pay page, /client/share_weixin_qrcode shares to WeChat, client/jumpwebview
 * opens another page, /client/invoke?type=1 is answered with which apps are there
 * (checkWeixin, check51Talk); a path with dbback goes back, a page with dbbackroot clears the
 * history. The back key walks back through the page's history before the page closes.
 */
public class WebFragment extends BaseTitleFragment implements PayManager.PayCallback,
        WebViewHelper.PageListener, WebViewHelper.UrlOverrideListener, WebViewHelper.FullscreenListener,
        WebViewHelper.IntentLauncher {

    public static final int FLAG_PAGE_TITLE = 2;
    public static final int FLAG_COMMON_PARAMS = 16;
    public static final int FLAG_DUB_PAYMENT = 32;
    public static final int FLAG_SHARE = 256;
    public static final int FLAG_COURSE_PARAMS = 512;

    protected WebView webView;
    protected int featureFlags;
    /** The title shown: the title extra, or with flag 2 the page's own. */
    protected String pageTitle;

    private WebViewHelper helper;
    private View webLayer;
    private ImageView loadingView;
    private ViewGroup fullscreenLayer;
    /** The page as given (what is shared), and as loaded. */
    private String pageUrl;
    private String loadUrl;
    private String rightText;
    private int payFrom;
    private int oldSoftInputMode = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_web, container, false);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        featureFlags = args.getInt("flags", 0);
        payFrom = args.getInt("from", 0);
        pageUrl = args.getString("url");
        if ((featureFlags & FLAG_DUB_PAYMENT) != 0) {
            pageUrl = ApiUrls.DUB_PAYMENT_URL + "?dubId=" + args.getString("dubId");
        }

        initTitleBar();
        pageTitle = args.getString("title");
        setTitleText(pageTitle);
        if ((featureFlags & FLAG_SHARE) != 0) {
            setRightText("分享");
        } else {
            rightText = args.getString("showRightTxt");
            if (!TextUtils.isEmpty(rightText)) {
                setRightText(rightText);
            }
        }
        if (args.getBoolean("softInput") && getActivity() != null) {
            Window window = getActivity().getWindow();
            oldSoftInputMode = window.getAttributes().softInputMode;
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        webLayer = findView(R.id.fl_web);
        loadingView = (ImageView) findView(R.id.iv_web_loading);
        fullscreenLayer = (ViewGroup) findView(R.id.fl_web_fullscreen);
        initWebView();
        int w = args.getInt("w", 0);
        int h = args.getInt("h", 0);
        FrameLayout.LayoutParams lp = w > 0 && h > 0
                ? new FrameLayout.LayoutParams(DensityUtil.dpToPx(w), DensityUtil.dpToPx(h), Gravity.CENTER)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((ViewGroup) webLayer).addView(webView, lp);

        loadUrl = buildUrl();
        log("url=" + loadUrl);
        if (!TextUtils.isEmpty(loadUrl)) {
            webView.loadUrl(loadUrl);
        }
        return rootView;
    }

    /** Makes the page's WebView, set up by WebViewHelper with this page as its listener. */
    public void initWebView() {
        webView = new WebView(getActivity());
        helper = new WebViewHelper().setPageListener(this).setUrlOverrideListener(this)
                .setFullscreenListener(this).setIntentLauncher(this);
        helper.configureWebView(webView);
    }

    private String buildUrl() {
        if (TextUtils.isEmpty(pageUrl)) {
            return null;
        }
        RequestParams params = new RequestParams();
        if ((featureFlags & FLAG_COURSE_PARAMS) != 0) {
            Bundle args = getArguments();
            params.put("courseId", args.getString("courseId"));
            params.put("lessonId", args.getString("lessonId"));
            params.put("uId", args.getString("uId"));
        }
        if ((featureFlags & FLAG_COMMON_PARAMS) != 0) {
            CommonParams.getInstance().fillCommonParams(params);
        }
        if (params.params.isEmpty()) {
            return pageUrl;
        }
        return pageUrl + (pageUrl.contains("?") ? "&" : "?") + params.toSortedQuery();
    }

    /** Whether the url is on the app's own server, the one that already gets the common parameters. */
    public static boolean isAppHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(ApiUrls.MY_QUESTION_LIST_URL).getHost());
    }

    private RequestParams commonParams() {
        RequestParams params = new RequestParams();
        CommonParams.getInstance().fillCommonParams(params);
        return params;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.right) {
            if ((featureFlags & FLAG_SHARE) != 0) {
                Logger2.share(this, 3).setUrl(pageUrl).setTitle(pageTitle)
                        .setContent(getArguments().getString("shareContent"))
                        .setIcon(getArguments().getString("bannerImg"))
                        .setExtras("分享成功", "取消分享", "分享失败").show();
            } else if (!TextUtils.isEmpty(rightText)) {
                new IntentBuilder(this, new WebFragment()).put("url", ApiUrls.MY_QUESTION_LIST_URL)
                        .put("flags", FLAG_PAGE_TITLE | FLAG_COMMON_PARAMS).start();
            }
            return;
        }
        super.onClick(v);
    }

    @Override
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onBackPressed();
    }

    /** Tapping the error view loads the page again. */
    @Override
    public void hideErrorView() {
        super.hideErrorView();
        webLayer.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(loadUrl)) {
            webView.loadUrl(loadUrl);
        }
    }

    @Override
    public void onPageStarted2(WebView view, String url, Bitmap bitmap) {
        AnimUtil.startLoading(loadingView, null);
    }

    @Override
    public void onPageFinished2(WebView view, String url) {
        AnimUtil.stopLoading(loadingView, null);
        if (url != null && url.contains("dbbackroot")) {
            view.clearHistory();
        }
    }

    @Override
    public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
        log("onReceivedError " + errorCode + " " + description + " " + failingUrl);
        AnimUtil.stopLoading(loadingView, null);
        showErrorView(webLayer, R.drawable.bg_net_error, getString(R.string.common_net_error),
                getString(R.string.common_net_retry));
    }

    @Override
    public void onReceivedTitle2(WebView view, String title) {
        if ((featureFlags & FLAG_PAGE_TITLE) != 0) {
            setTitleText(title);
            pageTitle = title;
        }
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        log("shouldOverrideUrl:" + url);
        Uri uri = Uri.parse(url);
        if (url.startsWith("tel:")) {
            startIntent(new Intent(Intent.ACTION_DIAL, uri));
            return true;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return false;
        }
        String path = uri.getPath();
        if (path != null && path.contains("dbback")) {
            if (view.canGoBack()) {
                view.goBack();
            }
            return true;
        }
        if (url.contains("/client/redirectAppPay")) {
            view.loadUrl(ApiUrls.STU_PAY_URL + commonParams().toSortedQuery());
            return true;
        }
        if (url.contains("/client/apppay")) {
            String extId = uri.getQueryParameter("extId");
            String payType = uri.getQueryParameter("payType");
            String oneExtId = uri.getQueryParameter("oneExtId");
            if (TextUtils.isEmpty(extId) && TextUtils.isEmpty(payType)) {
                return true;
            }
            PayManager.init(getActivity());
            PayManager.setCallback(this);
            PayManager.getInstance().startPay(getActivity(), extId, payType, oneExtId, payFrom);
            return true;
        }
        if (url.contains("/client/share_weixin_qrcode")) {
            Logger2.share(this, 3).setTitle(uri.getQueryParameter("title"))
                    .setContent(uri.getQueryParameter("subhead")).setUrl(uri.getQueryParameter("url"))
                    .setIcon(uri.getQueryParameter("img")).shareTo(SHARE_MEDIA.WEIXIN);
            return true;
        }
        if (url.contains("client/jumpwebview")) {
            IntentBuilder builder = new IntentBuilder(this, new WebFragment()).put("url", uri.getQueryParameter("url"));
            if ("1".equals(uri.getQueryParameter("type"))) {
                builder.put("flags", isAppHost(uri.getQueryParameter("url")) ? FLAG_PAGE_TITLE | FLAG_COMMON_PARAMS : FLAG_PAGE_TITLE);
            }
            builder.start();
            return true;
        }
        if (url.contains("/client/invoke?type=1")) {
            view.loadUrl("javascript:checkWeixin('" + (Logger2.isWeixinInstalled(getActivity()) ? 1 : 0) + "')");
            view.loadUrl("javascript:check51Talk('" + AppUtils.isAppInstalled() + "')");
            return true;
        }
        if (url.endsWith(".apk") || url.contains(".apk?")) {
            startIntent(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        return false;
    }

    @Override
    public void onNotice(String msg) {
        showToast(msg);
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onFailed(String msg) {
    }

    /** Paid: the page shows the paid order; not paid: why, as a toast. */
    @Override
    public void onPayResult(int code, String msg, String data) {
        if (code != PayManager.PAY_OK) {
            showToast(msg);
            return;
        }
        if (webView != null) {
            webView.loadUrl(ApiUrls.PAYMENT_PAYED_URL + "payId=" + data + "&" + commonParams().toSortedQuery());
        }
    }

    @Override
    public void showCustomView(View view) {
        fullscreenLayer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenLayer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideCustomView() {
        fullscreenLayer.removeAllViews();
        fullscreenLayer.setVisibility(View.GONE);
    }

    @Override
    public void startIntentForResult(Intent intent, int requestCode) {
        startForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (helper != null) {
            helper.onActivityResult(getActivity(), requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if (oldSoftInputMode != -1 && getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(oldSoftInputMode);
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
