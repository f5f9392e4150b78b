/*
 * Downloads one game's resource package and shows progress as a bar with a fox that moves along
 * with it. The game item comes from JSON in the "data" argument. A polling task reports progress,
 * failure and completion back through the inner callback class. Negative progress values show hint
 * text, and tapping the hint restarts the download. On completion the package update time is saved
 * and the page is replaced by the game's guide or info page.
 */
package com.telnevia.b2s.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.game.GameItemBean;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.DicFileHelper;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.view.PollingProgressTask;

import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.ViewHelper;
import z.store.ConfigStore;

/**
 * 游戏下载页面
 */
public class DownloadFragment extends BaseTitleFragment implements ListConstants {
    public static final String PIECE_DIR = "suipian";
    public static final String BACKGROUND_DIR = "background";

    public static final String EXT_PNG = ".png";
    public static final String EXT_JPG = ".jpg";
    public static final String SUFFIX_NONE = "";

    private RelativeLayout pdfLayout;
    /**
     * 进度条背景容器
     */
    private View progressBg;
    /**
     * 控制小狐狸跟随进度条向前移动
     */
    private View foxProgressLayout;
    private ProgressBar progressBar;
    private TextView downValueText;
    private TextView hintTitleText;
    private TextView hintContentText;
    private ImageView foxImage;
    private GameItemBean gameItem;

    /**
     * Pixels per percent of the progress background. It is measured after layout and used to size
     * the bar and move the fox.
     */
    private double unitWidth;

    /**
     * Last value passed to updateDownloadState. It is either a percent or a negative status code
     * such as -5 for failure.
     */
    public int downloadState = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_download, null);
            setPageName("假期游戏下载页面_保卫大熊猫");
            initViews();
            loadGameData();
        }

        return rootView;
    }

    private void initViews() {
        pdfLayout = (RelativeLayout)findView(R.id.rl_pdf);
        progressBar = (ProgressBar)findView(R.id.pb_current_value);
        downValueText = (TextView)findView(R.id.tv_down_value);
        hintTitleText = (TextView)findView(R.id.mTvDownHint);
        hintContentText = (TextView)findView(R.id.mTvDownCon);
        foxProgressLayout = findView(R.id.ll_fox_pb);
        progressBg = findView(R.id.rl_pb_bg);
        foxImage = (ImageView)findView(R.id.mIvFox);
        AnimUtil.startFrameAnim(foxImage);

        ViewHelper.ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.GONE);

        // Posting with no delay runs the code after the first layout pass, when progressBg has a
        // measured width. Measured right away, the width would be 0. For example, a width of 600
        // gives unitWidth 6.
        downValueText.postDelayed(new Runnable() {
            @Override
            public void run() {
                int width = progressBg.getMeasuredWidth();
                unitWidth = width / 100.0;
                foxProgressLayout.scrollTo(0, 0);
            }
        }, 0);
    }

    private void loadGameData() {
        Bundle args = getArguments();
        // With no arguments the JSON is empty. If parsing yields no item, no download starts.
        String json = args != null ? args.getString("data") : "";
        gameItem = JsonWrapper.fromJson(json, GameItemBean.class);
        if (gameItem == null)
            return;

        startDownload(gameItem);
    }

    private void startDownload(GameItemBean gameItem) {
        if (gameItem == null)
            return;

        // The download helper returns the package's file path. The polling task watches that path
        // and reports progress into progressBar through DownloadCallback.
        String filePath = DicFileHelper.downloadGamePackage(gameItem.gameId, gameItem.packageUrl, gameItem.packageUpdateTime);

        PollingProgressTask.ProgressBarTask task = new DownloadCallback();
        task.startWith(filePath, progressBar);
        task.scheduleCheck(0);
    }

    /**
     * Codes at or below 0 are status values: -5 shows the retry hint and hides pdfLayout, -4 shows
     * the hint only, -3 shows the mobile-data warning, and -2 to 0 change nothing. Values 1 to 99
     * move the bar and the fox.
     */
    public void updateDownloadState(int percent) {
        downloadState = percent;
        if (percent == -5) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);
            hintTitleText.setText("下载失败，点击尝试重新下载");
            trackEvent("UI PDF 下载失败，点击尝试重新下载");
            if(pdfLayout != null) pdfLayout.setVisibility(View.GONE);
        } else if (percent == -4) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);
        } else if (percent == -3) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);
            hintTitleText.setText("您当前未使用wifi网络，下载绘本将产生网络流量");
            hintContentText.setText("继续下载");
            trackEvent("UI PDF 您当前未使用wifi网络，下载绘本将产生网络流量");
        } else if (percent == -2) {
        } else if (percent == -1) {
        } else if (percent == 0) {
        } else if (percent > 0 && percent < 100) {
            if (foxProgressLayout == null) {
                return;
            }

            // After a failure pdfLayout is hidden, so progress updates are ignored until the hint
            // click makes it visible again.
            if(pdfLayout.getVisibility() != View.VISIBLE){
                return;
            }

            downValueText.setText(percent + "%");

            // With unitWidth 6 and 40 percent, the bar becomes 240 pixels wide. Scrolling the fox
            // container to -240 shifts its content 240 pixels to the right, keeping the fox at the
            // bar's end.
            ViewGroup.LayoutParams params = progressBar.getLayoutParams();
            params.width = (int)(unitWidth * percent);
            progressBar.setLayoutParams(params);

            foxProgressLayout.scrollTo((int)(-unitWidth * percent), 0);
        }
    }

    /**
     * This page closes before the next one opens. A game with completedNum 0 goes to the guide
     * page with its background and phone story. A missing phoneStory is passed as empty strings.
     * Other games go to the info page with type 1.
     */
    private void showResultDialog() {
        close(false);
        if (gameItem.completedNum == 0) {
            new PageHost.IntentBuilder(this, new GameGuideFragment()).put("id", gameItem.gameId).put("hintFirst",
                    true).put("bgStore", gameItem.backgroundStory).put("title",
                    gameItem.phoneStory == null ? "" : gameItem.phoneStory.title).put("content",
                    gameItem.phoneStory == null ? "" : gameItem.phoneStory.content).start();
        } else {
            new PageHost.IntentBuilder(this, new GameInfoFragment()).put("id", gameItem.gameId).put("type", 1).start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Retrying restores pdfLayout so progress is drawn again, hides the hint and starts a
            // new download for the same item.
            case R.id.mLlDownHint:// 点击继续下载
                trackEvent("点击尝试继续下载");
                if(pdfLayout != null) pdfLayout.setVisibility(View.VISIBLE);
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.GONE);
                startDownload(gameItem);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private class DownloadCallback extends PollingProgressTask.ProgressBarTask {
        @Override
        protected boolean updateProgress(int percent) {
            // setProgress is called only when the value changes. Every value, including negative
            // status codes, is still passed to updateDownloadState.
            if (progressBar.getProgress() != percent) progressBar.setProgress(percent);
            updateDownloadState(percent);
            return false;
        }

        @Override
        protected void onFailed() {
            trackEvent("下载失败");
            // The failure code is stored before the state update, so downloadState and the UI both
            // show -5.
            downloadState = -5;
            updateDownloadState(downloadState);
            showToast(R.string.download_net_err);
        }

        @Override
        protected void onComplete() {
            trackEvent("下载完成");
            // 存储资源包的更新时间
            ConfigStore.PrefsStore.putString("gameUpdateTime", gameItem.gameId + "gameUpdateTime",gameItem.packageUpdateTime);
            showResultDialog();
        }
    }
}
