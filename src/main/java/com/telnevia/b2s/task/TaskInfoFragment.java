/*
 * Shows one homework task: its names, cover, star progress, and buttons to download, practise or
 * test. initData reads the arguments, shows any TaskBean already in TaskCache, and checks whether
 * the task package is on disk before asking the server for fresh details. A successful response
 * writes the share link to a disk cache and passes through applyTaskBean. That method runs inside
 * a Session batch and saves the task and its sentences, with server star counts, to local storage.
 * The download button runs a ZipDownloadTask, whose completion checks the files again and applies
 * the bean. onMessage reloads stars on the refresh event and starts a download on event 19001.
 */
package com.telnevia.b2s.task;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import z.store.ConfigStore;
import z.data.Session;
import app.frame.ClickThrottle;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.cache.DiskCache;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.ShareLink;
import com.telnevia.b2s.bean.task.SentenceBean;
import com.telnevia.b2s.bean.task.TaskBeans;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.config.AppConfig;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.DicFileHelper;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.SentenceDao;
import com.telnevia.b2s.home.store.TaskCache;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.PollingProgressTask.ProgressBarTask;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 作业详情页
 */
public class TaskInfoFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback, ApiCodes {
    /**
     * Argument keys read in initData; KEY_COMPLETED_NUM is also the preference key written in
     * onHttpOK.
     */
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_ENTER_TYPE = "enterType";
    public static final String KEY_STUDENT_ID = "studentId";
    public static final String KEY_COMPLETED_NUM = "completedNum";
    public static final int EVENT_START = 4300;
    private static final int EVENT_RESERVED = 4301;
    /**
     * Registered in initData; onMessage handles it by reloading the task from TaskCache.
     */
    public static final int EVENT_REFRESH_TASK = 4302;
    /**
     * Compared with the "type" argument in onMessage, not registered as an event.
     */
    public static final int EVENT_TYPE_PRACTICE = 4303;
    private ProgressBar starProgress; // 星星进度
    private ProgressBar downloadProgress; // 下载关卡进度
    private RecycleImageView coverImage;
    private TextView progressText; // 进度文本
    private TaskBeans.TaskBean taskBean;
    private String taskId;
    /**
     * Non-null only while a download runs, so startDownload can refuse a second one; onFailed and
     * onComplete set it back to null.
     */
    private ProgressBarTask downloadTask = null; // 下载专用
    private ClickThrottle clickFilter = new ClickThrottle();
    private CustomButton executeButton;

    /**
     * Static, so every instance shares it. When neither condition in initData matches, it keeps
     * the value an earlier instance set.
     */
    private static String pageName = "";
    public String downloadUrl = null;
    /**
     * Set by the refresh event and consumed in onResume, so the star bar is re-applied when the
     * page returns to the front.
     */
    private boolean starsChanged = false; // 星星是否改变
    private int category = 1; // 课程类型：1为课前预习
    private int type;

    /**
     * True when the server's bean had zero stars; onMessage then sends event 1814 once stars rise
     * above zero.
     */
    private boolean isFirstTime = false; // 获取详情时是否还没有星星

    private int enterType = 0;
    /**
     * Overwritten by every checkDownloaded call; other methods read it right after such a call.
     */
    public boolean downloaded = false;
    private String studentId;

    private RelativeLayout networkErrorView;
    public ShareLink shareLink;
    private DisplayImageOptions coverImageOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built and initialised only once per fragment instance; later calls reuse
        // rootView and skip initData.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_task_info, null);
            setTitle("作业-作业详情");
            setTitleText((Object) "");
            initViews();
            initTitleBar();
            initData();
        }

        return rootView;
    }

    private void initViews() {
        starProgress = findView(R.id.mPbStar);
        downloadProgress = findView(R.id.mPbDown); // 下载关卡进度
        coverImage = findView(R.id.mIvPic);
        progressText = findView(R.id.mTvPro);
        executeButton = findView(R.id.mBtnExe);
    }

    private void initData() {
        Bundle bundle = getArguments();
        // Without arguments the page registers no events and sends no request.
        if (bundle == null) {
            return;
        }
        // Both events must be registered for onMessage to receive them.
        registerEvent(EVENT_REFRESH_TASK);
        registerEvent(19001);
        final int padding = DensityUtil.dpToPx(5.0F);
        coverImageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default, padding, padding, 0, 0);

        taskId = bundle.getString("");

        type = bundle.getInt("type", -1);
        category = bundle.getInt(KEY_CATEGORY, 1);
        enterType = bundle.getInt(KEY_ENTER_TYPE, 0);
        studentId = bundle.getString(KEY_STUDENT_ID);

        if (category == 1) {
            pageName = "课前预习详情";
        }
        if (!TextUtils.isEmpty(studentId)) {
            pageName = "老师随堂提升作业";
        }

        // A cached bean lets the page render before the network answers; with none, updateViews
        // returns early and requestData shows the page loader.
        if (taskBean == null) {
            taskBean = TaskCache.getTask(taskId);
        }
        updateViews();
        //首次初始化先检查本地是否下载
        checkDownloaded();
        if (downloaded) updateDownloadUi(true);

        requestData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared only once the bar and bean exist, so an early resume leaves it set
        // for the next one.
        if (starsChanged) {
            if (starProgress != null && taskBean != null) {
                starProgress.setProgress(taskBean.myStar);
                starsChanged = false;
            }
        }

    }

    /**
     * 设置View属性
     */
    private void updateViews() {
        // Both are needed, because the view lookups go through rootView and every value comes from
        // taskBean.
        if (taskBean == null || rootView == null) {
            return;
        }
        int maxStar = taskBean.totalStar;
        int curStar = taskBean.myStar;

        ViewUtil.setVisibility(rootView, R.id.ll_info, View.VISIBLE);

        ViewUtil.setText(rootView, R.id.mTvCn, taskBean.cnName);
        ViewUtil.setText(rootView, R.id.mTvEn, taskBean.enName);

        if (taskBean.category == 2) {
            ViewUtil.setText(rootView, R.id.mBtnExe, "");
            ViewUtil.setText(rootView, R.id.mBtnTest, "");
        }
        ViewUtil.setText(rootView, R.id.mTvCur, curStar + "" + maxStar);
        // The max is set first so the new progress is not clamped to the old maximum.
        starProgress.setMax(maxStar);
        starProgress.setProgress(curStar);
        coverImage.init(taskBean.cover, coverImageOptions);
    }

    @Override
    public void onClick(View v) {
        // One throttle covers every button, including back.
        if (clickFilter.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.left:
                Logger2.onEvent(pageName, "");
                close(true);
                break;

            case R.id.mBtnDown:
                // A true result from the permission check ends the click without starting the
                // download.
                if (PermissionUtil.checkFragmentPermissions(this, new int[]{18940})) {
                    return;
                }
                startDownload();
                break;
            case R.id.mBtnExe:
                startExercise();
                break;
            case R.id.mBtnTest:
                startTest();
                break;

            // Retry removes the error overlay first, so a second failure inflates a fresh one.
            case R.id.mRlNetError:
                hideNetworkError();
                requestData();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**************************
     * 下载
     */

    private void startDownload() {
        Logger2.onEvent(pageName, "");

        // 先检查文件存在
        if (checkDownloaded()) {
            log("已经下载,直接进入相应关卡");
            updateDownloadUi(true);
        } else {
            // The network is checked only when files are missing, so a downloaded task opens
            // offline.
            if (!NetUtil.checkNet(getActivity())) {
                showToast("下载失败，请检查您的网络");
                return;
            }
            if (downloadTask == null) {
                log("没有下载,进行下载");
                downloadZip();
            } else {
                showToast("已有任务在下载,请等待");
            }
        }
    }

    private void startTest() {
        Logger2.onEvent(pageName, category == 1 ? "" : "");
        // Category 1 opens the test directly. Other categories need a star sum above zero from
        // SentenceDao and a downloaded package; with stars but no package, checkDownloaded only
        // brings back the download controls.
        if (category == 1) {
            new IntentBuilder(this, new TaskTestFragment()).put("", taskId).start();
        } else {
            int myStar = SentenceDao.sumStarsByTask(taskId);
            log("练习获得的总星星数 >>> " + myStar);
            if (myStar > 0) {
                if (checkDownloaded()) {
                    new IntentBuilder(this, new TaskTestFragment()).put("", taskId).start();
                }
            } else {
                showToast("先去预习再来做练习吧~");
            }
        }
    }


    private void startExercise() {
        Logger2.onEvent(pageName, category == 1 ? "" : "");
        // Nothing opens unless the package is on disk. enterType 1 picks TeacherTaskFragment, any
        // other value StudentTaskFragment.
        if (checkDownloaded()) {
            if (enterType == 1) { // 点击随堂练习
                new IntentBuilder(this, new TeacherTaskFragment()).put("", taskId).start();
            } else {
                new IntentBuilder(this, new StudentTaskFragment()).put("", taskId).start();
            }
        }
    }

    /**************************
     * 网络
     */

    public void requestData() {

        // Offline with a bean already shown gives only a toast; with nothing shown, the full error
        // view opens in state 0.
        if (!NetUtil.checkNet(rootView.getContext())) {
            if (taskBean != null) {
                showToast(R.string.net_connect_exception);
            } else {
                showErrorView(0);
            }
            return;
        }

        // The page loader appears only when there is nothing to show yet.
        if (taskBean == null) {
            showPageLoading(true);
        }

        HttpRequest request = new HttpRequest().setCallback(this);

        request.setUrl(ApiUrls.HOMEWORK_DETAIL_URL).addParam("", taskId);
        // The student id goes into the request only when present, matching the pageName choice in
        // initData.
        if (!TextUtils.isEmpty(studentId)) {
            request.addParam("", studentId);
        }
        request.send(this);

    }

    @Override
    public boolean onHttpOK(String url, BaseResponse res) {
        hideLoading();
        // The "data" field of the response is parsed into a TaskBean; a null result leaves the
        // cached bean on screen.
        TaskBeans.TaskBean bean = res.getBean(TaskBeans.TaskBean.class, "data");

        if (bean != null) {
            ViewUtil.setVisibility(rootView, R.id.ll_info, View.VISIBLE);
            // 缓存到当前task关联的目录
            String shareLinkCachePath = new File(StoragePaths.getTaskFilePath(bean.id), "share").getAbsolutePath();
            DiskCache shareLinkCache = new DiskCache(shareLinkCachePath);
            shareLinkCache.open();
            shareLinkCache.put("share", (Object) JsonWrapper.toJsonString(bean.shareLink));
            shareLinkCache.save();
            // applyTaskBean replaces this.taskBean with the fetched bean and saves it, along with
            // the package's sentences when the package is present.
            applyTaskBean(bean);
            ConfigStore.PrefsStore.putInt("completedNum", KEY_COMPLETED_NUM, bean.completedNum);

            if (bean.lastUpdateTime > taskBean.lastUpdateTime) {
                updateDownloadUi(false);
            }
            taskBean = bean;
            // isFirstTime becomes true when the fetched bean has zero stars, e.g. myStar 0.
            isFirstTime = taskBean == null ? false : taskBean.myStar == 0;
            updateViews();
        }
        // The error view appears only when neither a cached nor a fetched bean exists; both paths
        // return false.
        if (taskBean == null) {
            showErrorView(1);
            return false;
        }
        return false;
    }

    @Override
    public void onHttpError(int requestCode, int errCode, String msg, Throwable error) {
        // On failure a cached bean stays on screen; only an empty page gets the error view.
        hideLoading();
        if (taskBean == null) {
            showErrorView(1);
        }
    }

    /**
     * The overlay is inflated once and added full-size to rootView, which must be a RelativeLayout
     * for the cast. requestData passes state 0 when offline; the HTTP callbacks pass 1.
     */
    private void showErrorView(int state) {
        if (rootView == null)
            return; // 页面未初始化
        if (networkErrorView == null) {
            networkErrorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.network_error, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            ((RelativeLayout) rootView).addView(networkErrorView, params);
        }
        networkErrorView.setVisibility(View.VISIBLE);
        if (state == 0) {
            ViewUtil.setText(networkErrorView, R.id.mTvNetError, "");
            ViewUtil.setText(networkErrorView, R.id.mTvNetError2, "");
        } else if (state == 1) {
            ViewUtil.setText(networkErrorView, R.id.mTvNetError, "");
            ViewUtil.setText(networkErrorView, R.id.mTvNetError2, "");
        }
        // The task info is hidden while the overlay is visible.
        ViewUtil.setVisibility(rootView, R.id.ll_info, View.GONE);

    }

    private void hideNetworkError() {
        if (networkErrorView == null) {
            return;
        }
        ViewUtil.attachView(networkErrorView, null, null);
        // Clearing the field makes the next showErrorView inflate and add a new overlay.
        networkErrorView = null;
    }

    /**************************
     * 文件
     */

    public boolean checkDownloaded() {
        // Without a bean it returns false and changes no UI.
        if (taskBean == null) {
            return false;
        }
        String tId = taskBean.id;
        int lastUpdateTime = taskBean.lastUpdateTime;

        // Presence depends only on StoragePaths.isTaskValid for the task id.
        downloaded = StoragePaths.isTaskValid(tId);

        if (!downloaded) {
            setTitleText("");
            updateDownloadUi(false);
        }
        return downloaded;
    }

    // 下载
    public void downloadZip() {
        if (taskBean == null) {
            return;
        }
        // The package URL and lastUpdateTime go to DicFileHelper, which returns the URL the task
        // downloads from.
        downloadUrl = DicFileHelper.downloadTaskPackage(taskBean.id, taskBean.packageUrl, String.valueOf(taskBean.lastUpdateTime));
        ProgressBarTask task = new ZipDownloadTask();
        // The field is set before start so startDownload's guard sees the running task at once.
        downloadTask = task;
        task.start(downloadUrl);
        // The download button is hidden while the task runs, so it cannot be pressed again.
        ViewUtil.setVisibility(rootView, R.id.mBtnDown, View.GONE);
        task.scheduleCheck(0);
    }

    /**
     * Shows progress in the download bar and text, and clears downloadTask when it ends in either
     * way.
     */
    private class ZipDownloadTask extends ProgressBarTask {

        @SuppressLint("SetTextI18n")
        @Override
        protected boolean updateProgress(int progress) {

            // Views update only when the value changes; for example, 42 shows "42%".
            if (downloadProgress.getProgress() != progress) {
                downloadProgress.setProgress(progress);
                progressText.setText(progress + "%");
            }

            return false;

        }

        @Override
        protected void onFailed() {
            setTitleText("");
            downloadTask = null;
            showToast(R.string.download_net_err);
            updateDownloadUi(false);
        }

        @Override
        protected void onComplete() {

            // Completion alone is not trusted: the files are checked again, and only valid ones
            // lead to the exercise buttons and the database import.
            if (checkDownloaded()) {
                setTitleText("");
                downloadTask = null;
                updateDownloadUi(true);

                // 下载之后，批量更新数据库中的句子星级和作业信息
                applyTaskBean(taskBean);

            } else {
                downloadTask = null;
                updateDownloadUi(false);
                // Files that fail the check after a finished download are logged as a mismatch.
                reportMismatch();
            }
        }
    }

    /**
     * Mp3 和数据库匹配错误
     */
    private void reportMismatch() {

        Logger2.error(taskBean.id + "::Lesson's mp3 zip and db mismatched");

        // The log entry is always written; the toast appears only in debug builds.
        if (AppConfig.DEBUG) {
            showToast("关卡资源不正确,欢迎您反馈给我们!");
        }

    }

    /**
     * done true hides the download area and button and shows the exercise and test buttons. false
     * shows the download controls and makes the exercise and test buttons INVISIBLE, so they keep
     * their layout space.
     */
    private void updateDownloadUi(boolean done) {

        ViewUtil.setVisibility(rootView, R.id.mRlDown, done ? View.GONE : View.VISIBLE); // 直接进入关卡
        ViewUtil.setVisibility(rootView, R.id.mBtnDown, done ? View.GONE : View.VISIBLE);
        ViewUtil.setVisibility(rootView, R.id.mBtnExe, done ? View.VISIBLE : View.INVISIBLE); // 开始练习
        ViewUtil.setVisibility(rootView, R.id.mBtnTest, done ? View.VISIBLE : View.INVISIBLE); // 练习测试

        // For enterType 1 the exercise button is centred vertically and the test button removed,
        // whatever the value of done.
        if (enterType == 1) { // 隐藏转化率测试关卡
            CustomButton exBtn = findView(R.id.mBtnExe);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) exBtn.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_VERTICAL); // 随堂练习页面
            exBtn.setLayoutParams(lp);
            ViewUtil.setVisibility(rootView, R.id.mBtnTest, View.GONE);
        }
    }

    /**
     * Every return path saves the bean to TaskCache and ends the Session batch, so the batch
     * always closes. Sentences are written only when the package is present and
     * StoragePaths.cachedJson is non-empty.
     */
    private void applyTaskBean(final TaskBeans.TaskBean taskBean) {
        // 批量更新,先更新数据库，然后更新单个星级
        Session.beginBatch();
        this.taskBean = taskBean;
        // Stamps the time the task was last fetched before it is cached.
        this.taskBean.lastGetTime = SyncManager.nowSeconds();
        // 检查下载
        checkDownloaded();
        // 如果已下载，需要刷新句子数据
        if (downloaded) {
            if (!TextUtils.isEmpty(StoragePaths.cachedJson)) { // 去zip中加载词条的json
                ArrayList<SentenceBean> sentenceBeans = JsonWrapper.parseList(StoragePaths.cachedJson, SentenceBean.class);
                if (sentenceBeans == null) {
                    log("缺少Zip中的json文件 >>");
                    TaskCache.save(taskBean);
                    Session.endBatch();
                    return;
                }
                ArrayList<TaskBeans.StarDetail> starDetail = this.taskBean.starDetail;

                if (starDetail == null) {
                    log("缺少作业星星接口返回的星星详情json >>");
                    TaskCache.save(taskBean);
                    Session.endBatch();
                    return;
                }

                // 组装星级详情
                HashMap<String, Integer> stars = new HashMap<String, Integer>();
                for (int i = 0; i < starDetail.size(); i++) {
                    TaskBeans.StarDetail detail = starDetail.get(i);
                    // Null entries in the server list are skipped.
                    if (detail == null) {
                        continue;
                    }
                    stars.put(detail.id, detail.star);
                }

                // 存入DB
                for (SentenceBean sentenceBean : sentenceBeans) {
                    // Sentences are tied to the fragment's taskId argument, the key that
                    // SentenceDao.sumStarsByTask is later queried with.
                    sentenceBean.taskId = TaskInfoFragment.this.taskId;
                    Integer star = stars.get(sentenceBean.id);
                    if (star != null) {
                        sentenceBean.star = star;
                    }
                    SentenceDao.save(sentenceBean);
                }
            }
        }
        TaskCache.save(taskBean);
        Session.endBatch();
    }

    @Override
    public void onMessage(int what, int arg1, Object obj) {
        switch (what) {
            case EVENT_REFRESH_TASK: {
                // Stars are reloaded from TaskCache, not the network; a missing task returns at
                // once and skips super.onMessage.
                taskBean = TaskCache.getTask(taskId);
                if (taskBean == null) {
                    return;
                }

                log("" + taskBean.myStar);
                if (starProgress != null) {
                    starProgress.setProgress(taskBean.myStar);
                }

                if (taskBean != null) {
                    ViewUtil.setText(rootView, R.id.mTvCur, taskBean.myStar + "" + taskBean.totalStar);
                }

                // Lets onResume set the star bar again when the page comes back.
                starsChanged = true;

                // Only pages opened with type EVENT_TYPE_PRACTICE send event 1806 with arg 1.
                if (type == EVENT_TYPE_PRACTICE) {
                    sendEvent(1806, 1, null);
                }
                if (isFirstTime && (taskBean.myStar > 0)) {
                    sendEvent(1814, 0, "获得一个“练习”果实");
                }
            }
            // Handled events return here, so only unhandled ones reach super.onMessage.
            return;
            case 19001:
                startDownload();
                return;
            default:
                break;
        }

        super.onMessage(what, arg1, obj);

    }

}
