/*
 * Shows a teacher's assignment screen from the task id, type and course time passed in the
 * fragment arguments. A copy cached on disk under the task id and signed-in user id is shown
 * first, then fresh data is requested, cached and rebound on success. Bound data fills a list of
 * task items, whose clicks open a different page per item type, and a FlowLayout of class chips
 * that a delayed REQ_ADJUST_LAYOUT message may later pad to center. Publishing posts the class ids
 * and the note from the hint box, and a successful reply keeps a URL for a Weixin share dialog. A
 * text watcher caps the note length, and a network-error overlay hides the scroll view and button
 * bar while loading fails.
 */
package com.telnevia.b2s.teacher;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.MakeTaskBean;
import com.telnevia.b2s.bean.task.MakeTaskBean.ClassInfo;
import com.telnevia.b2s.bean.task.MakeTaskBean.Item;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.course.CourseManagerFragment;
import com.telnevia.b2s.dub.DubPracticeFragment;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.task.ReadingFragment;
import com.telnevia.b2s.task.TaskInfoFragment;
import com.telnevia.b2s.task.WxTaskFragment;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.view.CustomEditText;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.FlowLayout;
import com.telnevia.b2s.view.MeasureListView;
import com.gardenor.afast.utils.NetUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;

import z.cache.DiskCache;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;
import app.frame.ViewHelper.ViewUtil;

/**
 * 老师布置作业列表.
 */
public class MakeTaskFragment extends BaseTitleFragment implements TextWatcher, AdapterView.OnItemClickListener, ListConstants,
        HttpRequest.HttpCallback, ApiCodes {
    
    /**
     * Every code below is REQ_BASE plus an offset, 7901 to 7904; they key the HTTP callbacks, the
     * share dialog and the delayed layout message alike.
     */
    public static final int REQ_BASE = 7900;
    /** 加载作业数据*/
    public static final int REQ_LOAD_TASK = REQ_BASE + 1;
    /** 发布作业*/
    public static final int REQ_PUBLISH_TASK = REQ_BASE + 2;
    
    /** 分享Dialog*/
    public static final int REQ_SHARE_DIALOG = REQ_BASE + 3;
    /** 调整布局*/
    public static final int REQ_ADJUST_LAYOUT = REQ_BASE + 4;
    
    /** 日志事件名*/
    private static final String TASK_TITLE = "老师布置作业";
    
    /** 输入文本框可输入的最大字数 */
    private static final int MAX_TEXT_LENGTH = 30;

    /**
     * Note box; its text is sent as the "info" parameter when publishing and is limited by the
     * TextWatcher methods below.
     */
    private CustomEditText etHint;

    private GridView gridView;

    private MeasureListView listView;

    private FlowLayout answerFlowLayout;
    
    /**
     * Latest task data, from the disk cache or the last load reply; while it is null, loadTaskData
     * shows the loading spinner.
     */
    private MakeTaskBean taskBean;
    
    /**当前页传入的Task选项Id */
    private String taskId;
    /**当前页传入的Task选项类型 */
    private int taskType;
    /**当前页传入的上一页面的课程时间 */
    private String courseTime;
    
    /**老师为该任务指定的班级列表*/
    private ClassInfo[] classList;
    /**任务本身选项易Item列表*/
    private Item[] itemList;
    
    /**
     * Reads itemList directly, so after bindTaskData reassigns that field a notifyDataSetChanged
     * call is enough to refresh the rows.
     */
    private TaskItemAdapter adapter = null;
    
    /**
     * Share dialog content, inflated on the first successful publish and reused by later dialogs.
     */
    private View wxDialogView;
    
    /**
     * URL from the publish reply's data.url; null until a publish succeeds, and shared by
     * shareToWeixin.
     */
    private String shareUrl;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives view recreation, so views are found and data loaded only on the first
        // call; later calls return the same tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_maketask_info, null);
            setPageName("老师查看作业列表");
            setTitle("布置练习");
            initViews();
            initData();
        }
        
        return rootView;
    }
    
    private void initViews() {
        etHint = (CustomEditText) findView(R.id.mEtHint);
        gridView = (GridView) findView(R.id.mGv);
        // scrollView is declared further down but must be found here, since showNetError and
        // hideNetError toggle its visibility.
        scrollView = (ScrollView) findView(R.id.mScroll);
        listView = (MeasureListView) findView(R.id.mLv);
        answerFlowLayout = (FlowLayout) findView(R.id.mFlowAnswer);
    }
    
    private void initData() {
        Logger2.onEvent(TASK_TITLE, "进入");
        Bundle b = getArguments();
        // Without arguments nothing is read or requested, and taskId stays null.
        if (b == null || rootView == null) {
            return;
        }
        taskId = b.getString("id");
        taskType = b.getInt("type");
        courseTime = b.getString("data");
        
        // The cache file name joins task id and user id, so each teacher and task gets its own
        // file; the entry inside is keyed by taskId. Reading it before loading lets old data show
        // at once and keeps the spinner hidden.
        DiskCache bitmapCache = new DiskCache(StoragePaths.getCacheFileDir(), taskId + PrefKeys.UserSession.getUserId(), true);
        bitmapCache.open();
        taskBean = bitmapCache.get(taskId, MakeTaskBean.class);
        adapter = new TaskItemAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        etHint.addTextChangedListener(this);
        
        // The request is sent before the cached data is bound; its reply comes back through
        // onHttpOK, which rebinds.
        loadTaskData();
        bindTaskData();
    }
    
    private void bindTaskData() {
        if (taskBean == null) {
            return;
        }
        
        classList = taskBean.classList;
        itemList = taskBean.list;
        adapter.notifyDataSetChanged();
        
        // With no classes the chip area is left as it was, but the layout message is still posted
        // with a delay argument of 100.
        if (classList == null || classList.length <= 0) {
            sendMessage(REQ_ADJUST_LAYOUT, 0, null, 100);
            return;
        }
        // A rebind after a refresh would otherwise append a second set of chips.
        if (answerFlowLayout.getChildCount() > 0) {
            answerFlowLayout.removeAllViews();
        }
        
        MarginLayoutParams margin = new MarginLayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // One params object with a 10dp right margin is shared by every chip.
        margin.rightMargin = DensityUtil.dpToPx(10);
        for (int i = 0; i < classList.length; i++) {
            addClassView(answerFlowLayout, margin, classList[i]);
        }
        
        sendMessage(REQ_ADJUST_LAYOUT, 0, null, 100);
    }
    
    /**
     * Adds one chip showing the class name and student count, e.g. classStuNum 42 gives "42人"; a
     * null bean adds nothing.
     */
    private void addClassView(FlowLayout rootView, MarginLayoutParams margin, ClassInfo bean) {
        if (rootView == null) {
            return;
        }
        
        View view = View.inflate(rootView.getContext(), R.layout.item_maketak_class, null);
        CustomTextView tvName = (CustomTextView) view.findViewById(R.id.mTvClass);
        CustomTextView tvNum = (CustomTextView) view.findViewById(R.id.mTvNum);
        
        if (bean == null) {
            return;
        }
        
        tvName.setText(bean.className);
        tvNum.setText(bean.classStuNum + "人");
        rootView.addView(view, margin);
    }
    
    @Override
    public void onClick(View v) {
        // mBtnBuy and mIvDlgClose live in the share dialog view, wired in showShareDialog;
        // mRlNetError is in the error overlay.
        switch (v.getId()) {
            case R.id.mBtnMake: // 立即布置
                publishTask();
                break;
            case R.id.mBtnBuy: // 显示微信分享
                shareToWeixin();
                break;
            case R.id.mIvDlgClose: // 隐藏分享展示层
                dismissDialog(REQ_SHARE_DIALOG);
                setCancelable(true);
                break;
            case R.id.mRlNetError: // 点击重新加载
                hideNetError();
                loadTaskData();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    // ---------------------------
    // 加载老师布置的作业数据
    // ---------------------------
    
    public void loadTaskData() {
        // Without a connection the error overlay covers the content even when cached data is
        // already bound.
        if (!NetUtil.checkNet(rootView.getContext())) {
            showToast(R.string.net_connect_exception);
            showNetError(0);
            return;
        }
        
        // The spinner appears only when nothing cached is on screen; with cached data the refresh
        // runs silently.
        if (taskBean == null) {
            showLoading(true);
        }
        
        HttpRequest http = new HttpRequest().setCallback(this).setRequestCode(REQ_LOAD_TASK);
        http.setUrl(ApiUrls.TEACHER_ASSIGN_HOMEWORK_URL).addParam("taskId", taskId)
            .addParam("taskType", taskType).addParam("courseTime", courseTime);
        http.send(this);
    }
    
    /**
     * 布置作业
     */
    private void publishTask() {
        Logger2.onEvent(TASK_TITLE, "立即布置");
        if (!NetUtil.checkNet(rootView.getContext())) {
            showToast(R.string.net_connect_exception);
            return;
        }
        
        showLoading(true);
        HttpRequest http = new HttpRequest().setCallback(this).setRequestCode(REQ_PUBLISH_TASK);
        http.addParam("", buildClassIds());
        http.setUrl(ApiUrls.TEACHER_DO_ASSIGN_URL).addParam("taskId", taskId)
            .addParam("info", etHint.getText().toString());
        
        http.send(this);
    }
    
    /**
     * 拼接班级ID
     */
    public String buildClassIds() {
        // Returns null with no classes; otherwise ids joined by commas with no trailing comma,
        // e.g. ids 11, 12 and 13 give "11,12,13".
        if (classList == null || classList.length == 0) {
            return null;
        }
        
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < classList.length; i++) {
            if (i == (classList.length - 1)) {
                builder.append(classList[i].classId);
            } else {
                builder.append(classList[i].classId + ",");
            }
        }
        
        return builder.toString();
    }
    
    /** 网络错误视图*/
    private RelativeLayout networkErrorView;
    private ScrollView scrollView;
    /**
     * reloadType 0 shows the connection-failure text and 1 the no-practice text with a
     * tap-to-reload hint; other values keep the overlay's current text. The overlay is added to
     * rootView cast to RelativeLayout, so the root layout must be one.
     */
    private void showNetError(int reloadType) {
        if (rootView == null) {
            return;
        }
        
        if (networkErrorView == null) {
            networkErrorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.network_error, null);
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((RelativeLayout) rootView).addView(networkErrorView, layoutParam);
        }
        networkErrorView.setVisibility(View.VISIBLE);
        if (reloadType == 0) {
            // 网络请求失败
            ViewUtil.setText(networkErrorView, R.id.mTvNetError, "网络连接失败");
            ViewUtil.setText(networkErrorView, R.id.mTvNetError2, "请查看网络设置");
        } else if (reloadType == 1) {
            // 没有用有作业
            ViewUtil.setText(networkErrorView, R.id.mTvNetError, "还没有练习哦");
            ViewUtil.setText(networkErrorView, R.id.mTvNetError2, "点击重新加载");
        } 
        ViewUtil.setVisibility(rootView, R.id.mRlBtn, View.GONE);
        scrollView.setVisibility(View.GONE);
    }
    
    private void hideNetError() {
        if (networkErrorView == null) {
            return;
        }
        // The reference is cleared, so the next showNetError inflates and adds a fresh overlay.
        ViewUtil.attachView(networkErrorView, null, null);
        networkErrorView = null;
        ViewUtil.setVisibility(rootView, R.id.mRlBtn, View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onHttpError(int reqCode, int code, String msg, Throwable error) {
        // Chosen by reqCode: a failed load shows the no-practice overlay, whose tap reloads, plus
        // the server message or a default toast; a failed publish only toasts.
        hideLoading();
        switch (reqCode) {
            case REQ_LOAD_TASK:
                // "没有数据"显示重新加载"
                showNetError(1);
                msg = TextUtils.isEmpty(msg) ? "获取数据失败" : msg;
                showToast(msg);
                break;
                
            case REQ_PUBLISH_TASK:
                msg = TextUtils.isEmpty(msg) ? "布置练习失败" : msg;
                showToast(msg);
                break;
                
            default: 
                break;
        }
    }
    
    @Override
    public boolean onHttpOK(String tag, BaseResponse response) {
        hideLoading();
        // The branch is chosen by comparing response.code with the request codes; false is
        // returned on every path.
        switch (response.code) {
            case REQ_LOAD_TASK:
                // taskBean is overwritten before the check, so a reply without "data" also drops
                // the data held before.
                taskBean = response.getBean(MakeTaskBean.class, "data");
                if (taskBean == null) {
                    showNetError(1);
                    return false;
                }
                
                // Fresh data is written under the same file and key initData reads, so the next
                // visit shows it at once.
                DiskCache bitmapCache = new DiskCache(StoragePaths.getCacheFileDir(), taskId + PrefKeys.UserSession.getUserId(), true);
                bitmapCache.open();
                bitmapCache.put(taskId, taskBean);
                bitmapCache.close();
                
                hideNetError();
                bindTaskData();
                break;
            case REQ_PUBLISH_TASK:
                // After storing the URL and opening the dialog, event 7801 is sent for other pages
                // to react to the publish.
                shareUrl = response.getString("data", "url");
                showShareDialog();
                sendEvent(7801, 0, null);
                break;
                
            default:
                break;
        }
        return false;
    }
    
    /**
     * 弹出分享网页链接到微信给朋友.
     */
    private void showShareDialog() {
        Logger2.onEvent("微信通知做作业", "弹出分享");
        // Text, listeners and the Weixin check run only when the view is first inflated; without
        // Weixin the share button is hidden and mTvWx shown instead.
        if (wxDialogView == null) {
            wxDialogView = View.inflate(rootView.getContext(), R.layout.dialog_task_wx, null);
            ViewUtil.setClickListener(wxDialogView, R.id.mBtnBuy, this);
            ViewUtil.setClickListener(wxDialogView, R.id.mIvDlgClose, this);
            ViewUtil.setText(wxDialogView, R.id.mTvTitle, "布置成功");
            ViewUtil.setText(wxDialogView, R.id.mTvContent, "记得通知学生来上课做练习～");
            ViewUtil.setText(wxDialogView, R.id.mBtnBuy, "去微信通知");
            
            if (!Logger2.isWeixinInstalled(rootView.getContext())) {
                ViewUtil.setVisibility(wxDialogView, R.id.mBtnBuy, View.GONE);
                ViewUtil.setVisibility(wxDialogView, R.id.mTvWx, View.VISIBLE);
            }
        }
        
        showDialog(REQ_SHARE_DIALOG, wxDialogView, true, R.style.NormalDialog);
    }
    
    /**
     * 展示分享页面
     */
    private void shareToWeixin() {
        Logger2.onEvent("微信通知做作业", "微信分享");
        // Shares shareUrl with a fixed title and content; the button reaching here sits only in
        // the dialog shown after a successful publish.
        Logger2.share(MakeTaskFragment.this, 3)
            .setUrl(shareUrl).setContent("老师给你布置了练习，快去看看吧")
            .setTitle("老师给你布置了练习，快去看看吧")
            .shareTo(SHARE_MEDIA.WEIXIN);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Comes from the adapter's getItem, so pos indexes itemList directly.
        Object obj = parent.getItemAtPosition(pos);
        if (obj instanceof Item) {
            Item bean = (Item) obj;
            if (bean == null) {
                return;
            }
            
            String currentStuId = PrefKeys.UserSession.getUserId();
            // infoType picks the page: 1 course manager with course fields, 2 task info, 3 dub
            // practice by dubId, 4 reading with category as type, 5 task info with category forced
            // to 2, 6 WxTaskFragment with type 1. Any other value opens nothing. The signed-in
            // user id goes out as studentId where used.
            switch (bean.infoType) {
            case 1:// 点击的是课程
                new PageHost.IntentBuilder(this, new CourseManagerFragment())
                        .put("courId", bean.courseId)
                        .put("studentId", currentStuId)
                        .put("courType", bean.courseType)
                        .put("textBookId", bean.textbookId).put("startTime", bean.startTime + "").start();
                break;
            case 2:// 点击的是作业
                new PageHost.IntentBuilder(this, new TaskInfoFragment())
                        .put("", bean.id)
                        .put("studentId", currentStuId)
                        .put("category", bean.category).start();
                break;
            case 3:
                new PageHost.IntentBuilder(this, new DubPracticeFragment())
                        .put("id", bean.dubId).start();
                break;
            case 4:// 点击的是测评（考试）
                new PageHost.IntentBuilder(this, new ReadingFragment())
                        .put("id", bean.id).put("type", bean.category).start();
                break;
            case 5:
                new PageHost.IntentBuilder(this, new TaskInfoFragment())
                        .put("", bean.id)
                        .put("studentId", currentStuId)
                        .put("category", 2).start();
                break;
            case 6:
                new PageHost.IntentBuilder(this, new WxTaskFragment())
                        .put("id", bean.id)
                        .put("studentId", currentStuId)
                        .put("type", 1).start();
                break;
            }
        }
    }

    private class TaskItemAdapter extends BaseAdapter {
        
        @Override
        public Object getItem(int pos) {
            return getItemAt(pos);
        }

        @Override
        public int getCount() {
            // Zero rows until bindTaskData sets itemList.
            return itemList == null ? 0 : itemList.length;
        }
        
        public Item getItemAt(int pos) {
            // No bounds check; the list asks only for positions below getCount.
            return itemList == null ? null : itemList[pos];
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row inflates its views once and keeps them in a ViewHolder tag; recycled rows
            // reuse that holder.
            if (convertView == null) {
                convertView = View.inflate(rootView.getContext(),
                                R.layout.item_makeinfo_type, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.bindViews(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // 数据
            holder.bindData(position);
            return convertView;
        }

        class ViewHolder {
            
            /** 作业类型 **/
            private CustomTextView titleView;
            /** 上课时间 **/
            private CustomTextView subTitleView;
            private View dividerView;
            
            private void bindViews(View root) {
                titleView = (CustomTextView) root.findViewById(R.id.mTvTitle);
                subTitleView = (CustomTextView) root.findViewById(R.id.mTvSubTitle);
                dividerView = root.findViewById(R.id.mView);
            }
            
            /**
             * Guards against a missing list, a position past its end or a null entry, leaving the
             * row as it was.
             */
            private void bindData(int pos) {
                if (itemList == null) {
                    return;
                }
                
                if (pos > (itemList.length - 1)) {
                    return;
                }
                
                Item item = itemList[pos];
                if (item == null) {
                    return;
                }
                
                titleView.setText(item.title);
                ViewGroup.LayoutParams params = dividerView.getLayoutParams();
                
                // Times are in seconds and multiplied by 1000 to get milliseconds, e.g. startTime
                // 3600 gives 3,600,000. Course and exam rows show a subtitle and a 65dp divider
                // view; other rows hide it and use 50dp.
                if (item.infoType == 1) {// 课程
                    long startT = item.startTime * 1000L;
                    long endT = item.endTime * 1000L;
                    String day = AppUtils.formatRelativeDate(startT);
                    String startTime = AppUtils.formatTime(startT);
                    String endTime = AppUtils.formatTime(endT);
                    subTitleView.setText(day + " " + startTime + " - " + endTime);
                    subTitleView.setVisibility(View.VISIBLE);
                    params.height = ViewHelper.DensityUtil.dpToPx(65);
                } else if (item.infoType == 4) {// 测评
                    String examDay = AppUtils.formatRelativeDate(item.examDate * 1000L);
                    subTitleView.setText("测评时间: " + examDay);
                    subTitleView.setVisibility(View.VISIBLE);
                    params.height = ViewHelper.DensityUtil.dpToPx(65);
                } else {
                    params.height = ViewHelper.DensityUtil.dpToPx(50);
                    subTitleView.setVisibility(View.GONE);
                }
                // Every branch sets the height, so a recycled row never keeps the height of its
                // previous item.
                dividerView.setLayoutParams(params);
            }
        }
    }
    
    /** 最后一次文本框里面的文本 */
    private CharSequence lastText;
    /** 光标开始位置 */
    private int selectionStart;
    /** 光标结束位置 */
    private int selectionEnd;
    
    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        // Keeps the text as it stood before each edit for the length check in afterTextChanged.
        lastText = text;
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        try {
            selectionStart = etHint.getSelectionStart();
            selectionEnd = etHint.getSelectionEnd();
            // 如果输入文字大于规定长度进行处理
            if (lastText.length() > MAX_TEXT_LENGTH) {
                showToast("请将内容控制在" + MAX_TEXT_LENGTH + "个字内");
                editable.delete(selectionStart - 1, selectionEnd);
                etHint.setText(editable);
                etHint.setSelection(etHint.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(int code, int arg1, Object obj) {
        // Only REQ_ADJUST_LAYOUT, posted by bindTaskData, is handled here; other codes go to the
        // base class.
        switch (code) {
        case REQ_ADJUST_LAYOUT:
            adjustLayout(answerFlowLayout);
            break;
            
        default:
            super.onMessage(code, arg1, obj);
            break;
        }
    }
    
    /**
     * 调整FlowLayout所在的整体的显示(居中)
     */
    private void adjustLayout(FlowLayout layout) {
        if (layout == null) {
            return;
        }
        
        // 至少有五个班级的情况下才进行居中处理
        if (layout.getChildCount() < 5) {
            return;
        }
        
        if (DensityUtil.screenWidth < layout.lastLineWidth) {
            return;
        }
        
        if (layout.lastLineWidth == 0) {
            return;
        }
        
        int lineWidth = DensityUtil.screenWidth - answerFlowLayout.lastLineWidth;
        int margin = lineWidth / 2;
        if (margin <= 0) {
            return;
        }
        
        int tp = DensityUtil.dpToPx(15);
        layout.setPadding(layout.lastRightMargin + margin, tp, margin, tp);
        log("mFlowAnswer >>>" + layout.lastLineWidth);
    }
    
}
