/*
 * Shows the user's exercise history as a paged pull-to-refresh list. The list is first filled from
 * a per-user disk cache and then refreshed from the server. onRefresh and onLoadMore set loadType
 * and currentPage before calling requestTasks. onHttpOK and onHttpError read that state to replace
 * or append the list, or to undo the page step. taskList is the in-memory copy that each
 * successful load and each 4302 update message writes back to the cache under "historyList". When
 * a debug config switch is on, generated test items are shown instead and initData skips the cache
 * and network loads; item taps route by category to detail pages or a VIP purchase dialog.
 */
package com.telnevia.b2s.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.exercisebook.TaskListAdapter;
import com.telnevia.b2s.bean.task.TaskBeans;
import com.telnevia.b2s.bean.task.TaskBeans.TaskBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.home.store.TaskCache;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;
import z.cache.DiskCache;
import z.store.ConfigStore.ConfigKey;
import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper.ViewUtil;

import java.util.ArrayList;

/**
 * The fragment is its own HTTP callback, list item listener and pull-refresh listener, so every
 * response, tap and gesture lands in the methods below.
 */
public class TaskFragment extends BaseTitleFragment implements OnItemClickListener, ListConstants, HttpRequest.HttpCallback, ApiCodes, PullRefreshListView.PullRefreshListener {
    public final static int REQUEST_BASE = 2000;
    /**
     * REQUEST_TASK_LIST is 2001 and REQUEST_VIP_DIALOG is 2002; the first tags the history request
     * checked in both HTTP callbacks, the second names the VIP dialog for show and dismiss.
     */
    public final static int REQUEST_TASK_LIST = REQUEST_BASE + 1;
    public final static int REQUEST_VIP_DIALOG = REQUEST_BASE + 2;

    private PullRefreshListView listView;
    private TaskListAdapter adapter;
    /**
     * Groups from all pages loaded so far; this is what gets cached, and what the empty and
     * offline checks look at.
     */
    private ArrayList<TaskBeans> taskList;
    private String userCacheKey;

    /**
     * Page number sent to the server; onLoadMore increments it before requesting and the failure
     * paths decrement it, so a failed move from page 3 to 4 returns it to 3.
     */
    private int currentPage = 1;
    private int loadType = 0;// 0:刷新， 1：加载更多

    private View wxDialogView;

    private final static String STAT_CATEGORY = "作业";
    private RelativeLayout networkErrorView, emptyView;
    /**
     * currentPageNum and totalPageNum are read from each list response and decide whether loading
     * more stays enabled.
     */
    private int currentPageNum = 0;// 当前第几页
    private int totalPageNum = 0;// 总共几页

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives view recreation, so inflation and setup run only on the first call and
        // later calls return the same tree with its adapter and listeners.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_task, null);
            findView(R.id.RlTitle).setBackgroundColor(0xFF5DC6F4);
            setPageName("练习页面");
            initViews();
            initTitleBar();
            initData();
        }
        return rootView;
    }

    /**
     * 初始化 views
     */
    private void initViews() {
        // 设置标题
        setTitleText("练习本");

        listView = (PullRefreshListView) findView(R.id.mLv);
        listView.setCanRefresh(true);
    }

    /**
     * The debug switch is re-checked on every resume, so turning it on while the page is hidden
     * swaps in test items; when it is off nothing changes here.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 加载测试数据
        loadDebugData();
    };

    /**
     * 初始化数据
     */
    private void initData() {
        // 注册事件
        registerEvent(4302);

        // The adapter must exist before loadDebugData runs, because the debug path pushes items
        // straight into it.
        adapter = new TaskListAdapter();
        listView.setAdapter(adapter);

        // 1.从缓存中加载
        userCacheKey = PrefKeys.UserSession.getUserId();
        // The cache name is the user id plus "task", giving each account its own history; onHttpOK
        // and onMessage rebuild the same name.
        DiskCache cache = new DiskCache(StoragePaths.getCacheFileDir(), userCacheKey + "task", true);
        cache.open();
        // loadDebugData returns true only when the debug switch is off, so the cache read and
        // network request happen only in normal mode.
        if (loadDebugData()) {
            taskList = cache.getList("historyList", TaskBeans.class);
            // Cached groups appear at once; the request that follows shows the full-page loader
            // only when the cached list is null or empty.
            adapter.setTasks(taskList, true);
            // 2.从网络中加载
            requestTasks(taskList != null && taskList.size() != 0 ? false : true);
        }

        // 设置事件
        listView.setPullRefreshListener(this);
        // Listeners are attached in both modes, so pulling and tapping also work on test items.
        listView.setOnItemClickListener(this);
    }

    /**
     * 调试开关打开时显示测试数据并返回 false，否则返回 true
     */
    public boolean loadDebugData() {
        ConfigKey debug = new ConfigKey("debug");
        if (debug.getBoolean("isOpenTask")) {
            int testBegin = debug.getInt("taskStar", 0);
            int testEnd = debug.getInt("taskEnd", 0);

            ArrayList<TaskBean> taskItems = new ArrayList<>();
            ArrayList<TaskBeans> taskGroups = new ArrayList<>();
            TaskBeans beans = new TaskBeans();
            // Builds one group with items numbered taskStar through taskEnd inclusive, each number
            // used as id and Chinese name; taskStar 3 and taskEnd 5 give ids "3", "4", "5", and
            // taskEnd below taskStar gives an empty group.
            for (int j = testBegin; j <= testEnd; j++) {
                TaskBean taskBean = new TaskBean();
                taskBean.id = "" + j;
                taskBean.cnName = j + "";
                taskBean.enName = "";
                taskItems.add(taskBean);
            }
            beans.items = taskItems;
            taskGroups.add(beans);
            // Replaces the adapter content directly; taskList is left untouched, so test items
            // never reach the cache.
            adapter.setTasks(taskGroups, true);

            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取练习
     *
     * @param needProgress
     *            是否需要显示加载提示
     */
    private void requestTasks(boolean needProgress) {
        // Without a view there is nothing to update, so the call is dropped.
        if (rootView == null)
            return;
        if (!NetUtil.checkNet(rootView.getContext())) {
            listView.stopLoadMore();
            // Undoes the increment made by onLoadMore so the next attempt asks for the same page
            // again.
            if (loadType == 1) {
                currentPage--;
            }

            // With data already on screen a toast is enough; otherwise the full-page error view
            // appears, whose tap retries with a progress indicator.
            if (taskList != null && taskList.size() > 0) {
                // 网络无法连接
                showToast(R.string.net_connect_exception);
            } else {
                showNetError();
            }
        } else {

            if (needProgress) {
                showPageLoading(true);
            }
            HttpRequest request = new HttpRequest().setCallback(this);
            // Only the page number is sent; the result comes back to onHttpOK or onHttpError
            // tagged with this request code.
            request.setUrl(ApiUrls.HOMEWORK_HISTORY_URL).setRequestCode(REQUEST_TASK_LIST).addParam("page", currentPage);
            request.send(this);
        }

    }

    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        // Loading indicators and both pull gestures are stopped before the code check, so they end
        // for any response.
        hideLoading();
        listView.stopRefresh(null);
        listView.stopLoadMore();
        if (response.code == REQUEST_TASK_LIST) {

            ArrayList<TaskBeans> lists = response.getList(TaskBeans.class, "data", "list");
            totalPageNum = response.getInt(0, "data", "totalPageNum");
            currentPageNum = response.getInt(0, "data", "currentPageNum");
            // On refresh (loadType 0) the adapter and taskList are replaced by this page; on load
            // more the page is appended to both.
            adapter.setTasks(lists, loadType == 0);
            if (loadType == 0) {
                taskList = lists;
            } else {
                taskList.addAll(lists);
            }

            // 缓存数据
            DiskCache cache = new DiskCache(StoragePaths.getCacheFileDir(), userCacheKey + "task", true);
            // The whole accumulated list, not just this page, is cached, so the next start shows
            // every page loaded so far.
            cache.open();
            cache.put("historyList", taskList);
            cache.save();
            // An empty result shows the "no records" state; otherwise the list is made visible
            // again and any state view removed, since showEmptyState and showNetError hide the
            // list.
            if (taskList == null || taskList.size() == 0) {
                // 显示缺省内容
                showEmptyState(2);
            } else {
                if (listView != null) {
                    listView.setVisibility(View.VISIBLE);
                }
                hideStateViews();
            }

            // Page 2 of 5 keeps loading more enabled; page 5 of 5 turns it off.
            listView.setCanLoadMore(currentPageNum < totalPageNum);
        }

        // Returning to refresh mode means a later response without a preceding onLoadMore replaces
        // the list.
        loadType = 0;

        return false;
    }

    @Override
    public void onHttpError(int requestId, int code, String msg, Throwable e) {
        hideLoading();

        listView.stopRefresh(null);
        listView.stopLoadMore();
        if (requestId == REQUEST_TASK_LIST) {
            // A failed load-more gives back its page number, so a retry requests the same page.
            if (loadType == 1) {
                currentPage--;
            }
            // 请求失败
            if (taskList == null || taskList.size() == 0) {

                showEmptyState(2);
            } else {
                msg = TextUtils.isEmpty(msg) ? "获取练习历史失败" : msg;
                showToast(msg);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            // Both state views use mRlNetError as their tap area, so tapping either removes it and
            // reloads with a progress indicator.
            case R.id.mRlNetError:
                hideStateViews();
                requestTasks(true);
                break;
            // There is no break here: after the payment web page opens with title, url, flags 19
            // and from 21, execution continues into the close case and the VIP dialog is dismissed
            // too.
            case R.id.mBtnBuy:
                // 购买VIP，之后同样关闭对话框
                new IntentBuilder(TaskFragment.this, new WebFragment()).put("title", "VIP特权").put("url", ApiUrls.PAYMENT_URL).put("flags", 19).put("from", 21).start();
            case R.id.mIvDlgClose:
                // 关闭对话框
                dismissDialog(REQUEST_VIP_DIALOG);
                break;
            default:
                super.onClick(view);
                break;
        }
    }

	/**
	 * 隐藏缺省页面（空状态和网络异常等）
	 */
	private void hideStateViews() {
		// Each state view is passed to ViewUtil.attachView with null arguments and its field
		// cleared, so the next show call inflates and adds a fresh one.
		if (networkErrorView != null) {
			ViewUtil.attachView(networkErrorView, null, null);
			networkErrorView = null;
		}
		if (emptyView != null) {
			ViewUtil.attachView(emptyView, null, null);
			emptyView = null;
		}
	}

    /**
     * 显示空状态页面，其它内容会被隐藏
     */
    private void showEmptyState(int lessonFlag) {
        if (rootView == null)
            return;

        // The view and its text are created only once; while it stays in place, a later call with
        // a different lessonFlag keeps the old text. Flag 1 gives the "none this week" text, flag
        // 2 the "no records" text, and other values set no text.
        if (emptyView == null) {
            emptyView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.null_error, null);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ((RelativeLayout) rootView).addView(emptyView, layoutParams2);
            emptyView.findViewById(R.id.mRlNetError).setOnClickListener(this);

            if (lessonFlag == 1) {
                ViewUtil.setText(emptyView, R.id.mTvNetError, "本周暂无练习");
            } else if (lessonFlag == 2) {
                ViewUtil.setText(emptyView, R.id.mTvNetError, "暂无练习记录");
            }
        }

        // 显示emptyView
        if (networkErrorView != null) {
            // Only one of the empty view, error view and list is left visible.
            networkErrorView.setVisibility(View.GONE);
        }
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    private void showNetError() {
        if (rootView == null)
            return;

        // Created once like the empty view, with fixed "loading failed" and "tap to reload" texts.
        if (networkErrorView == null) {
            networkErrorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.network_error, null);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ((RelativeLayout) rootView).addView(networkErrorView, layoutParams2);
            networkErrorView.findViewById(R.id.mRlNetError).setOnClickListener(this);

            ViewUtil.setText(networkErrorView, R.id.mTvNetError, "加载数据失败");
            ViewUtil.setText(networkErrorView, R.id.mTvNetError2, "点击重新加载");
        }

        // 显示网络错误页面
        if (emptyView != null)
            emptyView.setVisibility(View.GONE);
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        networkErrorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object itemAtPosition = parent.getItemAtPosition(position);
        // Objects that are not TaskBean, and items with an empty id, are ignored.
        if (itemAtPosition instanceof TaskBeans.TaskBean) {
            TaskBeans.TaskBean bean = (TaskBeans.TaskBean) itemAtPosition;
            int category = bean.category;
            if (TextUtils.isEmpty(bean.id))
                return;

            if (category == 3) {
                // 微信作业
                Logger2.onEvent(STAT_CATEGORY, "微信作业");

                // Category 3 opens page 5000 if the user has bought VIP or the item's payStatus is
                // anything but 1; only users without VIP tapping payStatus 1 items see the dialog.
                if (PrefKeys.UserSession.isBought() || bean.payStatus != 1) {
                    new IntentBuilder(rootView.getContext(), SecondAct.class, 5000).put("", bean.id).start();
                } else {
                    // 弹窗，引导购买VIP
                    if (wxDialogView == null) {
                        wxDialogView = View.inflate(rootView.getContext(), R.layout.dialog_task_wx, null);
                        ViewUtil.setClickListener(wxDialogView, R.id.mBtnBuy, this);
                        ViewUtil.setClickListener(wxDialogView, R.id.mIvDlgClose, this);
                    }
                    showDialog(REQUEST_VIP_DIALOG, wxDialogView, true, R.style.NormalDialog);
                }
            } else if (category == 4) {
                // 去配音
                Logger2.onEvent(STAT_CATEGORY, "去配音");
                // Category 4 passes the id under the key "id", while the other routes pass it
                // under an empty key.
                new IntentBuilder(rootView.getContext(), SecondAct.class, 7300).put("id", bean.id).start();
            } else {
                // 随堂或提升作业
                if (category == 1) {
                    // Categories 1 and 2 log separate events; any other category opens the same
                    // detail page without an event.
                    Logger2.onEvent(STAT_CATEGORY, "随堂作业");
                } else if (bean.category == 2) {
                    Logger2.onEvent(STAT_CATEGORY, "提升作业");
                }
                // 点击跳入练习详情页
                new IntentBuilder(rootView.getContext(), SecondAct.class, 4300).put("", bean.id).start();
            }

        }
    }

    @Override
    public void onMessage(int cmd, int result, Object obj) {
        // 4302 is the event registered in initData, and its payload is cast to the task id String.
        if (cmd == 4302) {
            // 更新作业
            String id = (String) obj;
            // The new star count and completion status come from TaskCache; when it has nothing
            // for the id, the message is ignored.
            TaskBean update = TaskCache.getTask(id);
            if (update != null) {
                log("TaskFrag 更新金币数 >> " + update.myStar + "  lessonID >> " + id);

                if (taskList == null)
                    return;

                // Every group is scanned and every item with a matching id updated, so duplicates
                // across groups all change; the set calls store back the same objects.
                for (int i = 0; i < taskList.size(); i++) {
                    TaskBeans group = taskList.get(i);
                    ArrayList<TaskBean> items = group.items;
                    for (int j = 0; j < items.size(); j++) {
                        TaskBean item = items.get(j);
                        if (id.equals(item.id)) {
                            item.myStar = update.myStar;
                            item.doneStatus = update.doneStatus;
                            items.set(j, item);
                        }
                    }

                    taskList.set(i, group);
                }

                // The adapter is refreshed with the whole list in replace mode, and the merged
                // list is written to the same per-user cache unless it is empty.
                adapter.setTasks(taskList, true);

                if (taskList == null || taskList.size() == 0)
                    return;

                // 缓存数据
                DiskCache cache = new DiskCache(StoragePaths.getCacheFileDir(), userCacheKey + "task", true);
                cache.open();
                cache.put("historyList", taskList);
                cache.save();
            }
        } else {
            super.onMessage(cmd, result, obj);
        }
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // A refresh restarts at page 1, without the full-page loader.
        loadType = 0;
        currentPage = 1;
        requestTasks(false);
    }

    /**
     * 上拉加载更多
     */
    @Override
    public void onLoadMore() {
        // From page 2 this requests page 3; if it fails, the failure paths bring currentPage back
        // to 2.
        loadType = 1;
        currentPage++;
        requestTasks(false);
    }
}
