/*
 * Shows a holiday game result. onCreateView inflates the page once, initData reads a
 * GameSuccessBean from the arguments, and showResult switches the page between failure (cardIndex
 * 0) and success before scheduling the matching sound. The SoundPool sound id comes back through
 * onMessage in a message delayed by 200 ms. Buttons close the page or send event 6804, and on
 * destroy a successful result is passed on as event 7403.
 */
package com.telnevia.b2s.game;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.bean.game.GameSuccessBean;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ScreenShotUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import app.frame.Logger2;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 假期游戏结果页
 */
public class HolidayGameResultFragment extends BaseTitleFragment implements ListConstants, HttpCallback {

    /**
     * Codes shared by HTTP calls and handler messages; REQUEST_PLAY_SOUND is the message that
     * carries a SoundPool sound id in arg1.
     */
    public static final int REQUEST_RESULT = 9700;
    public static final int REQUEST_SUBMIT = 9701;
    public static final int REQUEST_PLAY_SOUND = 9702;

    private static final String EMPTY_STRING = "";

    private GameSuccessBean gameResult;
    private CustomTextView scoreView;
    private RelativeLayout scoreLayout;
    private RecycleImageView bgView;
    private DisplayImageOptions failBgDrawable, successBgDrawable;
    private BgmPlayer musicPlayer;
    private SoundPool soundPool;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives view recreation, so views and data are set up only the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_holiday_game_result, container, false);
            setTitleText("");
            initViews();
            initData();
        }
        return rootView;
    }

    private void initViews() {
        Logger2.onEvent("", "");
        scoreView = (CustomTextView) findView(R.id.mTvAScore);
        scoreLayout = (RelativeLayout) findView(R.id.mRlAScore);
        bgView = (RecycleImageView) findView(R.id.mVBg);
    }

    private void initData() {
        Bundle bundle = getArguments();
        // Without arguments, neither the sound pool nor the result is set, so nothing is shown.
        if (bundle == null) {
            return;
        }

        // Allows up to 4 sounds at once on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);

        musicPlayer = BgmPlayer.getInstance();

        gameResult = (GameSuccessBean) bundle.getSerializable("");

        // 图片加载
        failBgDrawable = ImageLoaderUtil.displayOptions(R.drawable.bg_holiday_game_fail, DensityUtil.dpToPx(5));
        successBgDrawable = ImageLoaderUtil.displayOptions(R.drawable.bg_holiday_game_succeed, DensityUtil.dpToPx(5));

        showResult();
    }

    private void showResult() {
        if (gameResult == null) {
            return;
        }

        scoreView.setText(gameResult.score);

        int soundResId;
        // Failure marks the score view selected, grays the score box and swaps which tips and
        // buttons are visible.
        if (gameResult.cardIndex == 0) { // 失败
            scoreView.setSelected(true);
            soundResId = R.raw.holidaygame_fail;
            scoreLayout.setBackgroundResource(R.drawable.bg_rectangle_gray12);
            bgView.init(R.drawable.bg_holiday_game_fail, failBgDrawable);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mLlTips, View.GONE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mTvCom, View.GONE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mTvAgain, View.VISIBLE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mTxt2, View.VISIBLE);

        } else {
            soundResId = R.raw.holidaygame_success;
            bgView.init(R.drawable.bg_holiday_game_succeed, successBgDrawable);
        }

        // 加载完成后延迟播放音效
        sendMessage(REQUEST_PLAY_SOUND, soundPool.load(rootView.getContext(), soundResId, 1), null, 200);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTvCom:
                Logger2.onEvent("", "");
                this.close(true);
                break;
            case R.id.mTvAgain:
                Logger2.onEvent("", "");
                sendEvent(6804, 1, null);
                this.close(false);// 关闭结算页
                break;
            case R.id.left:// 返回点击
                Logger2.onEvent("", "");
                if (gameResult.cardIndex == 0) {
                    this.close(true);
                }
                this.close(true);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * 分享图片
     */
    private void shareScreenshot(SHARE_MEDIA target) {
        // 合成分享图片
        Bitmap screenshot = ScreenShotUtil.capture(scoreLayout);

        // Shares only a bitmap of the score layout; title, content and extras are left null.
        Logger2.share(this, 3).setImage(screenshot)
                .setTitle(null).setContent((String) null)
                .setExtras(null, null, null).shareTo(target);
    }

    @Override
    public void onMessage(int what, int arg1, Object obj) {
        // Message 103 reports an outcome in arg1: 0 and -1 each only show a toast, and any other
        // value shows a toast and then submits the result.
        switch (what) {
            case 103:
                if (arg1 == 0) {
                    showToast("");
                } else if (arg1 == -1) {
                    showToast("");
                } else {
                    AppUtils.showToast("");
                    submitResult();
                }
                break;
            case REQUEST_PLAY_SOUND:
                // arg1 is the id scheduled in showResult; the sound plays once at normal rate.
                soundPool.play(arg1, 100, 100, 1, 0, 1f);
                break;
            default:
                super.onMessage(what, arg1, obj);
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // On failure the back key is consumed after the page closes; on success the base handling
        // applies.
        if (gameResult.cardIndex == 0) {
            close(true);
            close(true);
            return true;
        }
        return super.onBackPressed();
    }

    private void submitResult() {
        // When offline only a toast is shown; otherwise the page posts to the share endpoint with
        // REQUEST_SUBMIT and itself as callback.
        if (!NetUtil.checkNet(rootView.getContext())) {
            showToast(R.string.net_connect_exception);
            return;
        }

        new HttpRequest().setRequestCode(REQUEST_SUBMIT)
                .setCallback(this)
                .setUrl(ApiUrls.GAME_SUPER_SHARE_URL)
                .send(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a successful result (cardIndex not 0) is sent on as event 7403 with the bean as
        // payload; a missing or failed result sends nothing.
        if (gameResult == null) {
            return;
        }
        if (gameResult.cardIndex != 0) {
            sendEvent(7403, 0, gameResult);
        }
    }

    /**
     * Both HTTP outcomes only reset the title, and the response body is not read.
     */
    @Override
    public void onHttpError(int type, int code, String msg, Throwable error) {
        setTitleText("");
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse re) {
        setTitleText("");
        return false;
    }
}
