/*
 * Shows a first-launch consent screen and holds the user there until they accept the privacy
 * terms. onCreate checks a stored flag. If the flag is set, it goes straight to SplashActivity.
 * Otherwise it inflates the layout, wires the two buttons, configures the embedded WebView and
 * builds the consent text. Each agreement title in that text is a clickable span that loads a
 * bundled asset page into the WebView and reveals the panel around it. Agreeing stores the flag
 * and moves on to SplashActivity, while declining ends the whole process.
 */
package com.telnevia.b2s.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.AppVersionBean;
import com.telnevia.b2s.core.MainApplication;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.SharedPrefs;

import java.util.ArrayList;

public class PrivacyAgreementAct extends Activity implements View.OnClickListener {

    private static final String TAG = "PrivacyAgreementAct";
    /**
     * Title bar of the web panel; both onReceivedTitle and onPageFinished overwrite it with the
     * page's current title.
     */
    private TextView mTvWbTitle;
    private TextView mTvContent;
    private Button mBtnOut;
    private Button mBtnAgree;
    public WebView mWb;
    public ImageView mIvLoading;
    /**
     * Container of the WebView; it only becomes visible when an agreement span is tapped and is
     * hidden again by the left case in onClick.
     */
    private RelativeLayout mRlWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPrefs.setAppContext(this);
        // Starts false, so if reading the flag throws, the agreement screen is shown rather than
        // skipped.
        boolean isFirstInstall = false;
        try {
            // The same constant goes in both arguments here and in putBoolean in onClick; the
            // read and the write must stay in step, or agreement is never remembered.
            isFirstInstall = SharedPrefs.getBoolean(KEY_FIRST_INSTALL, KEY_FIRST_INSTALL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isFirstInstall) {
            jumpSplashAct();
        } else {
            // The layout must be set before initView, because findViewById needs it, and initView
            // must run before initData, which attaches listeners to those views.
            setContentView(R.layout.act_privacy_agree);
            initView();
            initData();
        }
    }

    public static final String KEY_FIRST_INSTALL = "isFirstInstall";
    public static final int STATE_ON = 1;
    public static final int STATE_OFF = 0;
    /**
     * Created with the activity instance, but it has no effect until setWebConfig attaches it to
     * mWb.
     */
    private WebChromeClient webChromeClient = new WebChromeClient()
    {
        @Override
        public void onRequestFocus(WebView view) {
            super.onRequestFocus(view);
            view.requestFocus();
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Reads the title back from the view instead of using the title argument; the result
            // is the same text that onPageFinished writes later.
            mTvWbTitle.setText(view.getTitle());
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Declines every origin without retaining the choice, so the prompt is answered again
            // on each request.
            callback.invoke(origin, false, false);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    };
    /** 监听  */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldOverrideUrl(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // 页面开始加载
            AnimUtil.startLoading(mIvLoading, null);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            //页面退出刷新  隐藏加载等待
            AnimUtil.stopLoading(mIvLoading, null);
            // The substring test on the full URL matches both markers, because every URL
            // containing "dbbackrootrefresh" also contains "dbbackroot"; clearing history here
            // makes canGoBack false, so a later dbback link has nothing to return to.
            if(url.contains("dbbackrootrefresh") || url.contains("dbbackroot")){
                view.clearHistory();
            }
            mTvWbTitle.setText(view.getTitle());
            String protocol = Uri.parse(url).getPath();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.i(TAG, "onReceivedError >>> ");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling the handler stops the load, so a page whose certificate fails is never
            // shown.
            handler.cancel();
        }
    };

    private void initView() {
        mTvWbTitle = findViewById(R.id.mTvWbTitle);
        mTvContent = findViewById(R.id.mTvContent);
        mBtnOut = findViewById(R.id.mBtnOut);
        mBtnAgree = findViewById(R.id.mBtnAgree);
        mWb = findViewById(R.id.mWb);
        mIvLoading = findViewById(R.id.mIvLoading);
        mRlWeb = findViewById(R.id.mRlWeb);
    }

    private void initData() {
        mBtnOut.setOnClickListener(this);
        mBtnAgree.setOnClickListener(this);
        // The WebView clients are attached here, before the spans exist, so any agreement page a
        // span opens already has the loading animation and link handling in place.
        setWebConfig();
        initCompliance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initCompliance() {
        try {
            // Parallel arrays where index i pairs a displayed title with its bundled asset page;
            // both must keep the same length.
            String[] titles = {"《晨星学苑用户协议》", "《晨星学苑未成年个人信息保护政策及监护人须知》", "《晨星学苑个人信息保护政策》"};
            String[] hrefs = {"file:///android_asset/web/无忧课堂用户协议", "file:///android_asset/web/无忧课堂未成年人个人信息保护政策及监护人须知", "file:///android_asset/web/无忧课堂个人信息保护政策"};
            ArrayList<AppVersionBean.Compliance> list = null;
            // TextUtils.isEmpty(null) returns true, so the list is always built from the two
            // arrays in the else branch.
            if(!TextUtils.isEmpty(null)) {
            } else {
                list = new ArrayList<>();
                for (int i = 0; i < titles.length; i++) {
                    AppVersionBean.Compliance compliance = new AppVersionBean.Compliance();
                    compliance.name = titles[i];
                    compliance.shortName = titles[i];
                    compliance.uri = hrefs[i];
                    list.add(compliance);
                }
            }
            if(list == null || list.size() == 0) return;
            StringBuilder builder = new StringBuilder();
            String beforeTitle = "        感谢您信任并使用晨星学苑！我们非常重视您的个人信息和隐私保护。在为您服务之前，请您仔细阅读、充分理解协议中的条款内容后，再点击同意。我们将严格按照经您同意的各项条款使用您的个人信息，以便为您提供更好的服务，感谢您的信任！\r\n";
            builder.append(beforeTitle);
            int size = list.size();
            // Holds start and end offsets in pairs, so span i uses slots 2i and 2i+1.
            int[] desPosition = new int[size * 2];
            ClickableSpan[] spans = new ClickableSpan[size];
            String th = "、";
            for (int i = 0; i < size; i++) {
                AppVersionBean.Compliance compliance = list.get(i);
                if (compliance != null) {
                    int index = i * 2;
                    // Worked example: if the preface is L characters long and the first title has
                    // n characters, span 0 covers [L, L+n). The separator is appended after the
                    // end offset is taken, so it stays unlinked, and span 1 starts at L+n+1.
                    desPosition[index] = builder.toString().length();
                    builder.append(compliance.name);
                    desPosition[index + 1] = builder.toString().length();
                    // Only titles before the last are followed by the separator.
                    if (i < size - 1) {
                        builder.append(th);
                    }
                    final String href = compliance.uri;
                    final String name = compliance.name;
                    ClickableSpan span = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Log.i(TAG, name);
                            // Opens the agreement page in the WebView, then shows its panel over
                            // the consent text.
                            mWb.loadUrl(href);
                            mRlWeb.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            // Fully opaque colour; turning underlines off makes the links differ
                            // from the body text by colour alone.
                            int color = 0xff59BBFF;
                            ds.setColor(color);
                            ds.setUnderlineText(false);
                        }
                    };
                    spans[i] = span;
                }
            }
            String lastTitle = "\r\n" +
                    "        如果您是未满18岁的未成年人、请通知您的监护人共同阅读以上协议并特别关注未成年人信息保护政策，并在使用我的们产品、服务或提交个人信息之前，寻求他们的同意和指导。\r\n" +
                    "        如果您继续使用晨星学苑的产品或服务，请您点击同意后使用，我们将全力保护您的个人信息安全。如果您对以上协议内容有任何疑问，您可以随时与客服联系。\n";
            builder.append(lastTitle);
            // The spans are applied only after the closing paragraph is appended, because a
            // SpannableString's text cannot change once it is built.
            SpannableString ss = new SpannableString(builder.toString());
            for (int i = 0; i < spans.length; i++) {
                int index = i * 2;
                ClickableSpan span = spans[i];
                if (span != null) {
                    // 0x12 is Spanned.SPAN_INCLUSIVE_INCLUSIVE; the offsets come from the loop
                    // above, and any null slot from a null list entry is skipped.
                    ss.setSpan(span, desPosition[index], desPosition[index + 1], 0x12);
                }
            }
            // Without LinkMovementMethod the TextView does not deliver taps to the ClickableSpans.
            mTvContent.setMovementMethod(LinkMovementMethod.getInstance());
            mTvContent.setHintTextColor(Color.TRANSPARENT);
            mTvContent.setText(ss);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                mRlWeb.setVisibility(View.GONE);
                mWb.loadUrl("");
                break;
            case R.id.mBtnOut:
                // Declining terminates the whole process instead of just finishing this activity,
                // so no stored flag is written.
                System.exit(0);
                break;
            case R.id.mBtnAgree:
                try {
                    // Writes the same flag that onCreate reads, so the next launch skips this
                    // screen.
                    SharedPrefs.putBoolean(KEY_FIRST_INSTALL, KEY_FIRST_INSTALL, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                jumpSplashAct();
            default:
                break;
        }
    }

    private void jumpSplashAct() {
        // Used both when the flag is already set at launch and right after the user agrees; the
        // activity finishes so Back does not return to the consent screen.
        Intent intent = new Intent(PrivacyAgreementAct.this, SplashActivity.class);
        startActivity(intent);
        finish();
        // Application components are initialised only on this path, after consent has been given
        // now or on an earlier launch.
        MainApplication.getInstance().initComponent();
    }

    public void setWebConfig(){
        // setAcceptThirdPartyCookies exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptThirdPartyCookies(mWb, true);
        }
        // Each setting has its own try so that a setter throwing on some platform version does not
        // stop the remaining settings or the client registration at the end.
        WebSettings settings = mWb.getSettings();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // 启用JavaScript
            settings.setJavaScriptEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            settings.setAppCacheEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // 1024 * 100 gives a cap of 102400 bytes.
            settings.setAppCacheMaxSize(1024 * 100);// 设置缓存大小
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            settings.setDatabaseEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            settings.setDomStorageEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            //设置自动加载图片
            settings.setLoadsImagesAutomatically(true);
        } catch (Exception e) {
            e.printStackTrace();
        }



        try {
            //设置适应手机屏幕大小
            settings.setUseWideViewPort(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            settings.setLoadWithOverviewMode(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            settings.setSaveFormData(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // 不保存密码
            settings.setSavePassword(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //放大
        try {
            settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // 设置可以支持缩放
            settings.setSupportZoom(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // 设置插件加载
            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            //不支持多窗口
            settings.setSupportMultipleWindows(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            //设置定位的数据库路径
            String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
            settings.setGeolocationDatabasePath(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // 启用地理定位
            settings.setGeolocationEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            //开启DomStorage缓存
            settings.setDomStorageEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mWb.setDrawingCacheEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The clients are attached last, after all settings have been applied.
            mWb.setWebViewClient(webViewClient);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mWb.setWebChromeClient(webChromeClient);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning true tells the WebView the URL was handled here, and returning false lets the
     * WebView load it itself.
     */
    protected boolean shouldOverrideUrl(WebView view, String url) {
        Log.i(TAG, "shouldOverrideUrl:"+ url);
        Uri uri = Uri.parse(url);
        // 如果页面里面点击的连接中的协议是http或者https表示加载的是一个网页
        if (uri!=null) {

            // Only http and https links are examined; any other scheme also returns false and is
            // left to the WebView.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                String protocol = uri.getPath();
                // The second test covers the first, since a path containing "dbbackrefresh" also
                // contains "dbback". A matching link steps back one page when history allows it,
                // and is consumed either way, so it never loads.
                if(protocol.contains("dbbackrefresh") || protocol.contains("dbback")){
                    //返回上一页
                    if(view.canGoBack()){view.goBack();}
                    return true;
                }
                // Ordinary web links load in this same WebView.
                return false;
            }
        }
        return false;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
