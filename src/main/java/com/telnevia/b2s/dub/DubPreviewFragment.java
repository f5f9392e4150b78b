/*
 * Shows the result page after a dub practice. It reads the dub id, sentence data and score from
 * the arguments, loads cached dub details, and plays the merged audio file through a
 * DubVideoPlayer. Tapping submit uploads that same audio with the score. The upload callbacks
 * first drive a progress overlay, then swap the submit button for share channels picked from the
 * server's share link. Share taps fill in defaults, hand off to ShareHelper and report the first
 * share. After a successful upload, back and close lead to SecondAct instead of only closing.
 */
package com.telnevia.b2s.dub;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.ShareLink;
import com.telnevia.b2s.bean.dub.DubDetailBean;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ShareHelper;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;

import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;
import app.player.PlayerConstants;
import z.cache.DiskCache;

import java.io.File;

public class DubPreviewFragment extends BaseTitleFragment implements ListConstants,
        HttpRequest.HttpCallback, HttpRequest.HttpProgressListener, ApiCodes, PlayerConstants.PlaybackListener {

    private static final String STAT_PAGE_ID = "统计_配音作品预览页";

    /**
     * Request codes. The upload code is the one matched in onHttpOK, onProgress and onHttpError,
     * and the share-score code is posted as an event after a successful upload.
     */
    public static final int REQUEST_DUB_INFO = 7000;
    public static final int REQUEST_UPLOAD_DUB = 7001;
    public static final int REQUEST_SHARE_CALLBACK = 7002;
    public static final int REQUEST_SHARE_SCORE = 7003;

    public static final String SCORE_KEY = "score";

    /**
     * Dub id from the fragment arguments; it keys the cache directory, the disk cache entry, the
     * upload and the id handed to SecondAct.
     */
    private String dubIdArg;
    private String coverUrl;
    private String sentenceData;
    /**
     * Practice score from the arguments, 0 when absent; it picks the hint text and is sent with
     * the upload.
     */
    private int score = 0;
    private ImageView lightImage;
    private CustomButton finishButton;
    private String mediaUrl;
    private File dubDir;
    private File mergedAudio;
    private RelativeLayout uploadLayout;
    private CustomTextView progressText;
    private ProgressBar progressBar;
    /**
     * Set only by a successful upload; it makes back and close open SecondAct instead of just
     * closing this page.
     */
    private boolean uploadDone = false;
    private String shareUrl;
    /**
     * Counts reported shares so that only the first share is reported to the server.
     */
    private int shareCount = 0;
    private String paymentId;
    /**
     * Id read from the upload response and used to report shares, separate from dubIdArg.
     */
    private String dubId;
    private ShareLink shareLink;
    private DubVideoPlayer dubPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so views and data are set up only on the first call, and
        // later calls return the same view with its state.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_dup_push, container, false);
            initViews();
            initData();
        }
        return rootView;
    }

    private void initViews() {
        lightImage = (ImageView) findView(R.id.mIvLight);
        //noinspection ConstantConditions
        finishButton = (CustomButton) findView(R.id.mBtnFinish);
        progressBar = (ProgressBar) findView(R.id.mPbUpdate);
        uploadLayout = (RelativeLayout) findView(R.id.mRlUpdate);
        progressText = (CustomTextView) findView(R.id.mTvPro);
    }

    private void initData() {
        Logger2.onEvent(STAT_PAGE_ID, "页面进入");

        final Bundle arg = getArguments();
        // Without arguments the page closes at once and dubPlayer stays null, which is why the
        // lifecycle methods below check it.
        if (arg == null) {
            close(true);
            return;
        }

        dubIdArg = arg.getString("id");
        sentenceData = arg.getString("data");
        score = arg.getInt(SCORE_KEY, 0);

        dubDir = StoragePaths.getTaskCacheFile(dubIdArg);

        // The details come from a disk cache in the dub's own cache directory, keyed by the same
        // id. When nothing is cached the cover stays null and the player is given a null bean.
        DubDetailBean detailBean = null;
        DiskCache cache = new DiskCache(dubDir, "DubData", true);
        cache.open();
        detailBean = cache.get(dubIdArg, DubDetailBean.class);
        if (detailBean != null) {
            coverUrl = detailBean.videoCover;
        }

        // Scores of 80 and above get the first hint, e.g. 80 picks it and 79 gets the second.
        String hint = (score >= 80 ? "高分完成配音练习" : "成功完成配音练习");
        ViewUtil.setText(rootView, R.id.mTvHint, hint);
        ViewUtil.setText(rootView, R.id.mTvScore, score + "");
        AnimUtil.rotate(lightImage, 7500);

        // The merged track in the dub directory is both what the player plays here and what
        // submitDub uploads.
        mergedAudio = new File(dubDir, "merge.aac");
        //noinspection ConstantConditions
        dubPlayer = new DubVideoPlayer(this, findView(R.id.rl_dub_video));
        dubPlayer.setPageName(STAT_PAGE_ID);
        dubPlayer.bindDetail(detailBean);
        dubPlayer.playFile(mergedAudio);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_push:
                Logger2.onEvent(STAT_PAGE_ID, "提交");
                submitDub();
                break;
            case R.id.mBtnFinish:
                Logger2.onEvent(STAT_PAGE_ID, "完成");
                openSecondAct();
                break;
            case R.id.iv_close:
            case R.id.left:
                // Once the upload has succeeded, closing leads to the next page; before that it
                // only closes this page.
                if (uploadDone) {
                    openSecondAct();
                } else {
                    close(true);
                }
                break;
            case R.id.mLlWX:
                Logger2.onEvent(STAT_PAGE_ID, "微信分享");
                share(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.mLlWxQ: {
                Logger2.onEvent(STAT_PAGE_ID, "朋友圈分享");
                share(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            }
            case R.id.mLlQQ: {
                Logger2.onEvent(STAT_PAGE_ID, "QQ分享");
                share(SHARE_MEDIA.QQ);
                break;
            }
            default:
                super.onClick(v);
                break;
        }
    }

    private void openSecondAct() {
        // The dub pages (and their players) are closed, and their emptied window with them, before
        // the next page starts.
        closeAllPages();
        getActivity().finish();
        // The next page receives the id from the arguments, not the id returned by the upload.
        new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class,
                7300).put("id", dubIdArg).start();
    }

    private void share(SHARE_MEDIA type) {
        if (shareLink == null) {
            shareLink = new ShareLink();
        }
        // A title and url supplied by the server are kept, and only empty ones are filled; the url
        // falls back to shareUrl from the upload response.
        if (TextUtils.isEmpty(shareLink.title)) {
            shareLink.title = "我当了一次小小配音演员，进来送朵小花鼓励一下吧！";
        }
        if (TextUtils.isEmpty(shareLink.url)) {
            shareLink.url = shareUrl;
        }
        ShareHelper.shareToMedia(this, shareLink, type);
        // The report is sent right after handing off to ShareHelper, without waiting for any share
        // result.
        reportShare();
    }

    private void submitDub() {
        // With no network the upload overlay is never shown and nothing is sent.
        if (!NetUtil.checkNet(rootView.getContext())) {
            showToast(R.string.net_connect_exception);
            return;
        }
        // The overlay stays up while onProgress updates it, and is hidden again by onHttpError or
        // showShareChannels.
        uploadLayout.setVisibility(View.VISIBLE);
        HttpRequest request = new HttpRequest().setCallback(this);
        // The merged audio file goes in as a parameter next to the score, the sentence data from
        // the arguments and a timestamp in seconds from SyncManager.
        request.setUrl(ApiUrls.DUB_UPLOAD_URL).setRequestCode(REQUEST_UPLOAD_DUB)
                .addParam("dubId", dubIdArg)
                .addParam(SCORE_KEY, score)
                .addParam("sentenceScore", sentenceData)
                .addParam("_timestamp", SyncManager.nowSeconds())
                .addParam("audio", mergedAudio);

        request.send(this);
    }

    /**
     * 上报分享回调消息
     */
    private void reportShare() {
        // The network check runs before the count check, so the offline toast appears on every
        // share, not only the first.
        if (!NetUtil.checkNet(rootView.getContext())) {
            showToast(R.string.net_connect_exception);
            return;
        }

        // Only the first share is reported: shareCount goes from 0 to 1 here, so any later share
        // skips this block.
        if (shareCount == 0) {
            log("收到分享成功的回调消息 >>> ");
            new HttpRequest()
                    .setRequestCode(REQUEST_SHARE_CALLBACK)
                    .setCallback(this)
                    .addParam("dubId", dubId)
                    .setUrl(ApiUrls.DUB_SHARE_URL)
                    .send(this);
            shareCount++;
        }
    }

    @Override
    public void onHttpError(int requestId, int code, String desc, Throwable error) {
        // Only upload failures are handled. The server's message is shown when present, otherwise
        // a default, and hiding the overlay leaves the submit button available for another try.
        if (requestId == REQUEST_UPLOAD_DUB) {
            desc = TextUtils.isEmpty(desc) ? "上传未成功，请重试" : desc;
            showToast(desc);
            uploadLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        // Only a response whose code equals the upload request code is handled; any other response
        // falls through.
        if (response.code == REQUEST_UPLOAD_DUB) {
            showToast("提交成功");
            uploadDone = true;
            // The share url, payment id, dub id and share link are all read from the response's
            // data object, and dubId is what reportShare later sends.
            shareUrl = response.getString("data", "shareUrl");
            paymentId = response.getString("data", "paymentId");
            dubId = response.getString("data", "dubId");
            shareLink = response.getBean(ShareLink.class, "data", "shareLink");
            // Both events are posted before the page switches to the share channels.
            sendEvent(REQUEST_SHARE_SCORE, 0, null);
            sendEvent(1814, 0, "获得一个“练习”果实");
            showShareChannels();
        }
        return false;
    }

    @Override
    public void onProgress(int requestId, long current, long total) {
        if (requestId == REQUEST_UPLOAD_DUB) {
            // The percentage is computed in long arithmetic and then cast, e.g. 512 of 2048 gives
            // 51200 / 2048 = 25.
            int progress = (int) (current * 100 / total);
            progressText.setText(progress + "%");
            progressBar.setProgress(progress);
        }
    }

    private void showShareChannels() {
        // Hides the upload overlay and hint, makes the submit button invisible and reveals the
        // share area.
        uploadLayout.setVisibility(View.GONE);
        ViewUtil.setVisibility(rootView, R.id.mTvUploadHint, View.GONE);
        ViewUtil.setVisibility(rootView, R.id.btn_push, View.INVISIBLE);
        ViewUtil.setVisibility(rootView, R.id.ll_share_hint, View.VISIBLE);
        ViewUtil.setVisibility(rootView, R.id.ll_share, View.VISIBLE);

        if (shareLink == null) {
            shareLink = new ShareLink();
        }
        // An empty channel list means all three channels. Each channel is shown when its digit
        // occurs anywhere in the string, e.g. "1,3" shows the first and third entries and hides
        // the second.
        if (TextUtils.isEmpty(shareLink.channel)) {
            shareLink.channel = "1,2,3"; // 默认展示全部渠道
        }
        if (shareLink != null) {
            String channel = shareLink.channel;
            if (channel.contains("1")) {
                ViewUtil.setVisibility(rootView, R.id.mLlWX, View.VISIBLE);
            } else {
                ViewUtil.setVisibility(rootView, R.id.mLlWX, View.GONE);
            }
            if (channel.contains("2")) {
                ViewUtil.setVisibility(rootView, R.id.mLlWxQ, View.VISIBLE);
            } else {
                ViewUtil.setVisibility(rootView, R.id.mLlWxQ, View.GONE);
            }
            if (channel.contains("3")) {
                ViewUtil.setVisibility(rootView, R.id.mLlQQ, View.VISIBLE);
            } else {
                ViewUtil.setVisibility(rootView, R.id.mLlQQ, View.GONE);
            }
        }
    }

    @Override
    public void onMessage(int requestCode, int resultCode, Object obj) {
        switch (requestCode) {
            // Result 0 is treated as cancelled, -1 as failed and every other value as success;
            // other request codes go to the base class.
            case 103: {
                if (resultCode == 0) {
                    showToast("取消分享");
                } else if (resultCode == -1) {
                    showToast("分享失败");
                } else {
                    AppUtils.showToast("分享成功");
                }
            }
            break;
            default:
                super.onMessage(requestCode, resultCode, obj);
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // After upload, back also leads to SecondAct and the event is consumed; before that the
        // base class decides.
        if (uploadDone) {
            openSecondAct();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        // The player resumes after the base resume, pauses before the base pause and is released
        // before the base destroy.
        super.onResume();
        if (dubPlayer != null) {
            dubPlayer.resume();
        }
    }

    @Override
    public void onPause() {
        if (dubPlayer != null) {
            dubPlayer.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (dubPlayer != null) {
            dubPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onProgressChanged2(String id, int current, int buffer, int total) {
        // Playback progress is only logged, and both playback callbacks return false.
        log("id=" + id + ", cur=" + current + ", buffer=" + buffer + ", total=" + total);
        return false;
    }

    @Override
    public boolean onStateChanged(String id, int state) {
        return false;
    }
}
