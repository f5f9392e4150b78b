/*
 * Shows one forum comment as a detail page. The comment sits at the head of a pull-refresh list,
 * with its replies below it, an input bar for commenting or replying, and popup menus for reply,
 * report and delete. loadComments requests the comment together with a page of replies. onHttpOK
 * stores the head comment, updates comments, builds the composite adapter once through
 * loadHeaderComment and setupAdapter, and hands the page to onCommentsLoaded, which adds rows,
 * toggles the sofa placeholder, ends paging and scrolls. Taps and long-presses record
 * currentCommentId and selectedComment, which the menu, report and delete actions read later.
 * After a successful reply or delete, reloadPending makes the next onCommentsLoaded rebuild the
 * header rows before it adds replies.
 */
package com.telnevia.b2s.forum;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.bean.ShareLink;
import com.telnevia.b2s.bean.forum.CommentInfoBean;
import com.telnevia.b2s.bean.forum.PostReplyBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.ListenReceiver;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.PullRefreshListView;
import com.telnevia.b2s.view.PullRefreshListView.PullRefreshListener;
import com.gardenor.afast.utils.NetUtil;

import java.util.ArrayList;

import app.adapter.CompositeAdapter;
import app.frame.Logger2;
import app.frame.ViewHelper.ViewUtil;
import app.player.MediaViewController;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener;

/**
 * Registers itself as the click, list, HTTP, paging and photo-tap listener, so those callbacks all
 * share this fragment's fields.
 */
public class CommentInfoFragment extends BaseTitleFragment implements OnItemClickListener,
        OnItemLongClickListener, ListConstants, HttpCallback, ApiCodes, PullRefreshListener,
        OnViewTapListener {

    public static final String TAG = "";

    /**
     * loadComments sends the detail-and-replies request with the literal code 5302, not with these
     * names, and both HTTP callbacks handle that value as the page-load result.
     */
    public static final int REQ_COMMENT_DETAIL = 5300;
    public static final int REQ_COMMENT_LIST = 5301;
    public static final int REQ_DELETE_COMMENT = 5302;
    /** 【举报帖子】 **/
    public static final int REQ_REPORT_COMMENT = 5303;
    /** 【回复帖子】 **/
    public static final int REQ_SUBMIT_REPLY = 5304;
    /** 【删除回复评论】 **/
    public static final int REQ_DELETE_REPLY = 5305;
    public static final int REQ_SCROLL_TO_TOP = 5306;

    /** 帖子详情中当前帖子ID **/
    private String currentCommentId;
    /** 帖子ID **/
    private String commentId;

    private RelativeLayout networkErrorView;
    private PullRefreshListView commentListView;
    /** Main list adapter with all items see {@link CompositeAdapter} for details. **/
    private CompositeAdapter adapter;
    private PostImageAdapter imageLoader;
    private MediaViewController.ViewOptions requestTag = new MediaViewController.ViewOptions();

    private CommentListAdapter headerAdapter;
    private PostReplyAdapter2 recordAdapter;
    private ReplyListAdapter textAdapter;
    private CommentInputView inputBar;
    private LoadMoreFooter loadMoreFooter;
    /** 对评论操作的PopupWindow **/
    private PopupWindow popupWindow;

    private View deleteMenuView;
    private RelativeLayout sofaFooterLayout;
    private View sofaView;
    private PhotoView imageViewer;
    private FullscreenVideoHelper videoHolder;

    private int halfScreenHeight;
    /** 发贴时、刷新帖子最新评论 /回复 后重新加载帖子评论标志位 **/
    private boolean reloadPending = false;
    /**
     * Optional user id from the "data" argument; when it is non-empty, every page request sends it
     * as filterUserId.
     */
    private String mFilterUserId;
    /**
     * Reply block of the latest detail response; onLoadMore reads its lastData as the cursor for
     * the next page.
     */
    private CommentInfoBean.CommentList commentList;
    /**
     * Row last tapped or long-pressed; the reply button and removeSelfComment act on it.
     */
    private PostReplyBean selectedComment;
    /**
     * Set from the "type" argument; when true, the first onCommentsLoaded opens the input bar once
     * and then clears the flag.
     */
    private boolean openReplyOnLoad;
    /**
     * Number of leading adapter ids that clearHeaderItems keeps.
     */
    private int pageStartIndex = 1;
    private ShareLink shareLink;
    private int unusedCount = 0;

    /** 第一次进入对应的Index **/
    private int scrollToPosition = 0;
    /** 详情里的帖子 **/
    private PostReplyBean detail;
    /** 帖子下组装的评论列表 **/
    private ArrayList<PostReplyBean> comments = new ArrayList<PostReplyBean>();
    /** 列表头部显示的帖子 **/
    private ArrayList<PostReplyBean> headerComments = new ArrayList<PostReplyBean>();

    /**
     * Pages applied since the last reset. loadComments zeroes it when lastData is 0, and onHttpOK
     * increments it after each applied page. It decides whether a response replaces or extends
     * comments, and whether a short page ends paging.
     */
    private int currentPage = 0;

    public static final String KEY_INDEX = "index";

    /**
     * Inflates and initializes only when rootView is null; later calls return the cached view, so
     * the views, listeners and first request are set up once per rootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_post_comment_info, container, false);
            Logger2.onEvent("", "");
            setPageName("");
            initViews();
            initData();
        }
        return rootView;
    }

    /**
     * Colors the title bar and binds the list, and runs ensureDataHelper before the input bar,
     * record adapter or playback read dataHelper.
     */
    private void initViews() {
        findView(R.id.RlTitle).setBackgroundColor(0xFF25B7FF);
        commentListView = (PullRefreshListView) findView(R.id.mLvAns);
        ensureDataHelper();
    }

    private void initData() {
        setTitles(null, "", null);
        setRightIcon(R.drawable.ic_3dot);
        initTitleBar();
        halfScreenHeight = screen.screenHeight / 2;

        // Arguments carry the comment id, an optional filter user id, the open-reply flag and the
        // starting index, which is -1 when absent; without arguments no request is sent.
        Bundle arguments = getArguments();
        if (arguments != null) {
            commentId = arguments.getString("");
            mFilterUserId = arguments.getString("data");
            openReplyOnLoad = arguments.getBoolean("type");
            scrollToPosition = arguments.getInt(KEY_INDEX, -1);

            // 请求帖子数据
            loadComments(true, 0);
        }
        imageLoader = new PostImageAdapter(this);
        // + 初始视图
        sofaFooterLayout = new RelativeLayout(getActivity());
        // Empty footer that later hosts the sofa placeholder shown while there are no replies.
        commentListView.addFooterView(sofaFooterLayout);
        showInputBar();
        // + 初始化视图
        commentListView.setPullRefreshListener(this);
        // Paging by scrolling is enabled and pull-to-refresh is disabled; onLoadMore drives the
        // later pages.
        commentListView.setCanLoadMore(true);
        commentListView.setCanRefresh(false);
        commentListView.setOnItemClickListener(this);
        commentListView.setOnItemLongClickListener(this);
    }

    /*********************************************************
     * UI Functionality << Begin
     *********************************************************/
    @Override
    public void onClick(View v) {
        // Ids not matched below go to the input bar and then to the base class. Actions on a
        // chosen comment read currentCommentId and selectedComment, which the list callbacks or
        // the title menu set.
        switch (v.getId()) {
            case R.id.mLlCom: // 评论回复评论
                // Position 1 tells onMessage to comment on the head comment rather than reply to
                // the tagged comment.
                sendMessage(5301, 1, (PostReplyBean) v.getTag(), 0);
                break;
            case R.id.mRlSofa: // 沙发
            case R.id.mRlCom: // 评论
                Logger2.onEvent("", "");
                if (inputBar == null) {
                    return;
                }
                // Clearing the reply target and setting type 5302 makes the next submit a plain
                // comment on the head comment, with no reviewedUid.
                inputBar.setCommentInfo(null);
                showInputBar();
                inputBar.setReCommentType(5302);
                break;
            case R.id.left:
                onBackPressed();
                break;
            case R.id.right: // 三个点
                Logger2.onEvent("", "右上角三个点");
                // Pointing currentCommentId at the head comment makes the menu's delete and report
                // act on it; no menu appears until the detail has loaded.
                currentCommentId = commentId;
                if (detail == null) {
                    return;
                }
                showCommentMenu(detail.reviewUid, R.layout.pop_topic_menu);
                break;
            case R.id.mTvReport: // 举报
                if (currentCommentId.equals(commentId)) {
                    Logger2.onEvent("", "");
                } else {
                    Logger2.onEvent("", "");
                }
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                // Passing no uid skips the visibility rules, so the report layout shows as
                // inflated; its reason rows call reportComment with 1 to 5.
                showCommentMenu(null, R.layout.pop_topic_report_menu);
                break;
            case R.id.mTvReport1:
                reportComment(1);
                break;
            case R.id.mTvReport4:
                reportComment(4);
                break;
            case R.id.mTvReport3:
                reportComment(3);
                break;
            case R.id.mTvReport5:
                reportComment(5);
                break;
            case R.id.mTvReport2:
                reportComment(2);
                break;
            case R.id.mIvPic: // 图片预览
                Logger2.onEvent("", "");
                showImage((String) v.getTag());
                break;
            case R.id.mIvPhoto:
                Logger2.onEvent("", "");
                break;
            case R.id.mTvdelete:
                dataHelper.stop();

                // The head comment goes through the confirmation dialog, and only for its author.
                // Any other selected comment is deleted at once by currentCommentId.
                if (!TextUtils.isEmpty(currentCommentId) && currentCommentId.equals(commentId)) { // 删除评论
                    Logger2.onEvent("", "");
                    if (UserSession.getUserId().equals(detail.reviewUid)) {
                        showDeleteMenu(true);
                    }
                } else { // 删除回复
                    Logger2.onEvent("", "");
                    deleteComment();
                }
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                break;
            case R.id.mTvDlgLeft:
                // Confirming deletion of the head comment posts event 5205 with its id, hides the
                // dialog and closes the page.
                sendEvent(5205, 0, commentId);
                showDeleteMenu(false);
                close(true);
                break;
            case R.id.mTvDlgRight:
                showDeleteMenu(false);
                break;
            case R.id.mRlNetError:
                // Retry after an error: removes the error view and loads the first page again with
                // the loading indicator.
                hideNetError();
                loadComments(true, 0);
                break;
            case R.id.mTvReply: // 评论，回复
                Logger2.onEvent("", "帖子回复按钮");
                if (selectedComment == null) {
                    return;
                }
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                // Position 0 makes onMessage set reply type 5303. Under that type, submitReply
                // adds reviewedUid from the input bar's reply target.
                sendMessage(5301, 0, selectedComment, 0);
                break;
            case R.id.mBtnCancel:
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                if (inputBar != null && inputBar.delDialogView != null) {
                    registerEvent(5308);
                }

                break;
            case R.id.riv_cover: // 视频封面
                Logger2.onEvent("", "");
                Object coverData = v.getTag();
                if (coverData != null) {
                    // dataHelper is paused before videoHolder shows the data tagged on the tapped
                    // cover.
                    dataHelper.pause();
                    videoHolder.show(coverData);
                }
                
                break;
            case R.id.mRlRecord: { // 语音
                Logger2.onEvent("", "");
                if (detail == null) {
                    return;
                }
                
                ListenReceiver.setMode(getActivity(), 0);
                dataHelper.playWithType(detail.revVoice, 0, requestTag, 2);
                
                break;
            }
            case R.id.mIvItemshare:
                break;
            default:
                forwardToInputBar(v);
                super.onClick(v);
                break;
        }
    }

    private void forwardToInputBar(View v) {
        if (inputBar != null) {
            inputBar.onClick(v);
        }
    }

    /** 加载第一个帖子评论布局 **/
    public void loadHeaderComment() {
        if (detail == null) {
            return;
        }

        setupAdapter(detail.revType);
    }

    /**
     * Builds the list adapter once and picks the head row's adapter from the head comment's type.
     * Type 1 uses a read-only ReplyListAdapter plus a full-screen video helper over rootView; any
     * other type uses PostReplyAdapter2 and its placeholder group. The head group is added before
     * the reply group, so the head comment appears above the replies.
     */
    private void setupAdapter(int type) {
        if (adapter != null) {
            return;
        }
        
        headerAdapter = new CommentListAdapter(this);
        adapter = new CompositeAdapter();
        
        if (type == 1) {
            videoHolder = new FullscreenVideoHelper((ViewGroup) rootView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            textAdapter = new ReplyListAdapter(this, "");
            textAdapter.setShareLink(shareLink);
            textAdapter.setReadOnly(true);
            adapter.addGroup(textAdapter);
        } else {
            recordAdapter = new PostReplyAdapter2(this, dataHelper);
            recordAdapter.setShowShare(true);
            recordAdapter.setShareLink(shareLink);
            adapter.addGroup(recordAdapter);
            adapter.addGroup(recordAdapter.placeholder);
        }

        adapter.addGroup(headerAdapter);
        adapter.addGroup(headerAdapter.placeholder);

        // bind the LoadMoreFooter with the adapter and the adapter with the list.
        loadMoreFooter = new LoadMoreFooter();
        loadMoreFooter.attach(commentListView, R.layout.item_next_page_loading);
        commentListView.setAdapter(adapter);

        // add header
        ArrayList<Long> ids = adapter.getItemIds();
        // headerComments holds at most one bean, because onHttpOK adds the detail only while the
        // list is empty; each added row's id is appended to the adapter's id list.
        for (PostReplyBean b : headerComments) {
            if (b == null) {
                continue;
            }
            ids.add(detail.revType == 1 ? textAdapter.addItem(b) : recordAdapter.addItem(b));
        }
    }

    /**
     * Applies one page of replies to the list. Example: a first load of 20 replies with
     * currentPage 0 adds 20 rows and hides the sofa. A third-page load (currentPage 2) of 10
     * replies adds them and turns paging off. An empty page turns paging off at once and sets the
     * footer to state 2 if earlier replies exist.
     */
    private void onCommentsLoaded(ArrayList<PostReplyBean> comments) {
        // 加载更多帖子评论，回复的id
        ArrayList<Long> ids = adapter.getItemIds();

        // 刷新第一个评论,回复数据
        if (reloadPending) {
            // After a reply or delete, the adapter is emptied and the head row is added again, so
            // the header is rebuilt ahead of the new reply rows.
            adapter.clearItems();
            
            for (PostReplyBean b : headerComments) {
                if (b == null) {
                    continue;
                }

                ids.add(detail.revType == 1 ? textAdapter.addItem(b) : recordAdapter.addItem(b));
            }
        }
        
        // Sofa visibility follows the accumulated field this.comments, not the page passed in, so
        // an empty later page keeps the sofa hidden.
        if (this.comments.size() == 0) {
            showSofaView();
            loadMoreFooter.setState(0);
        } else {
            hideSofaView();
        }
        log("" + this.comments.size() + "" + comments.size() + ", mCurPage=" + currentPage);

        // main list 第一个回复除外
        if (comments != null && comments.size() > 0) {
            for (PostReplyBean b : comments) {
                if (b == null) {
                    continue;
                }
                ids.add(headerAdapter.addItem(b));
            }
            // currentPage still holds the value from before the increment here. A page shorter
            // than 19 rows therefore ends paging only from the third page on; a short second page
            // does not end it.
            if (comments.size() < 19 && currentPage > 1) {
                commentListView.setCanLoadMore(false);
            }

        } else {
            commentListView.setCanLoadMore(false);
            if (this.comments.size() > 0) {
                loadMoreFooter.setState(2);
            }
        }
        adapter.notifyDataSetChanged();

        // The stored index is shifted by 2 before scrolling; smoothScrollToPositionFromTop needs
        // API 11, so older devices jump to the row instead.
        if (scrollToPosition > -1) {
            if (Build.VERSION.SDK_INT < 11) {
                commentListView.setSelectionFromTop(scrollToPosition + 2, 0);
            } else {
                commentListView.smoothScrollToPositionFromTop(scrollToPosition + 2, 0, 500);
            }
        }

        // Resetting to -1 limits the scroll to the page it was set for; onLoadMore also clears it
        // before each further page.
        scrollToPosition = -1;

        // Opens the input bar for a new comment on the head comment (position 1, no target),
        // passing 100 as the last argument, and then clears the flag so this happens once.
        if (openReplyOnLoad) {
            sendMessage(5301, 1, null, 100);
            openReplyOnLoad = false;
        }
    }
    
    /** 请求服务器加载帖子数据 or {@code reset} 值为 true 时显示加载中 **/
    public void loadComments(boolean reset, int lastData) {
        if (rootView == null) {
            return;
        }
        if (!NetUtil.checkNet(rootView.getContext())) {
            showToast(R.string.net_connect_exception);
            if (comments.size() == 0) {
                showNetError(0);
            }
            commentListView.stopRefresh(null);
            return;
        }
        if (lastData == 0) {
            currentPage = 0;
        }
        if (reset) {
            showLoading(true);
        }
        // Sent with code 5302, which both HTTP callbacks treat as the detail-and-replies load.
        HttpRequest request = new HttpRequest().setCallback(this).setRequestCode(5302);
        request.setUrl(ApiUrls.COMMENT_DETAIL_URL).addParam("commentId", commentId).addParam("lastData", lastData);
        if (!TextUtils.isEmpty(mFilterUserId)) {
            request.addParam("filterUserId", mFilterUserId);
        }
        request.send(this);
    }

    /**
     * Sends the chosen reason for currentCommentId; the menu is dismissed first, even when the
     * network check then fails.
     */
    private void reportComment(int reason) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        if (!NetUtil.checkNet(getActivity())) {
            showToast(getResources().getString(R.string.net_exception2));
            return;
        }
        new HttpRequest()
                .setUrl(ApiUrls.FORUM_REPORT_COMMENT_URL).setCallback(this).setRequestCode(REQ_REPORT_COMMENT)
                .addParam("reason", reason).addParam("commentId", currentCommentId)
                .send(this);
    }

    /**
     * Posts the input text as a comment under the head comment's id. Type 5303 with a reply target
     * adds reviewedUid; type 5302 omits it. Loading is hidden by onHttpError, or by the detail
     * response of the reload that follows a success.
     */
    private void submitReply(int type) {
        if (inputBar == null || detail == null) {
            return;
        }
        if (!NetUtil.checkNet(getActivity())) {
            showToast(R.string.net_exception2);
            return;
        }

        showLoading(true);

        // 回复评论
        HttpRequest request = new HttpRequest()
                .setUrl(ApiUrls.FORUM_POST_COMMENT_URL).setCallback(this);
        request.setRequestCode(REQ_SUBMIT_REPLY)
                .addParam("commentId", detail.commentId)
                .addParam("revDetail", inputBar.commentEdit == null ? "" : inputBar.commentEdit.getText().toString());
        
        if (type == 5303 && inputBar.replyTarget != null) {
            request.addParam("reviewedUid", inputBar.replyTarget.reviewUid);
        }
        request.addParam("_timestamp", SyncManager.formatSeconds(System.currentTimeMillis()));
        request.send(this);

    }

    /**
     * Deletes the comment held in currentCommentId; onHttpOK and onHttpError handle the result
     * under REQ_DELETE_REPLY.
     */
    private void deleteComment() {
        if (!NetUtil.checkNet(getActivity())) {
            showToast(R.string.net_exception2);
            return;
        }
        new HttpRequest()
                .setCallback(this).setRequestCode(REQ_DELETE_REPLY).setUrl(ApiUrls.DEL_POST_COMMENT_URL)
                .addParam("commentId", currentCommentId)
                .send(this);
    }

    /*********************************************************
     * UI Functionality << End
     *********************************************************/

    /*********************************************************
     * Business << Begin
     *********************************************************/
    @Override
    public void onHttpError(int type, int code, String errorMsg, Throwable e) {
        // Hides loading for every failure, then reacts by request type. A failed page load shows
        // the error view only when no replies have been loaded, so a failed next page leaves the
        // list as it is.
        hideLoading();
        switch (type) {
            case 5301:
                showToast(TextUtils.isEmpty(errorMsg) ? "" : errorMsg);
                break;
            case 5302: {
                if (comments.size() == 0) {
                    showNetError(1);
                }
                break;
            }
            case REQ_SUBMIT_REPLY:
                if (inputBar != null) {
                    // A failed submit restores the default hint but does not call resetComment,
                    // unlike the success path.
                    inputBar.setEditHint("我要评论……");
                }
                showToast(TextUtils.isEmpty(errorMsg) ? "" : errorMsg);
                break;
            case REQ_DELETE_REPLY:
                showToast(TextUtils.isEmpty(errorMsg) ? "" : errorMsg);
                break;
            default:
                log("一次网络请求没有处理 >>>");
                break;
        }
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        // Branches on the response's code field; every branch, handled or not, returns true.
        switch (response.code) {
            case 5302: {
                hideLoading();
                commentListView.stopRefresh(null);
                commentListView.setVisibility(View.VISIBLE);

                // The payload is read from the "data" node of the response.
                CommentInfoBean data = response.getBean(CommentInfoBean.class, new String[]{"data"});
                if (data != null) {
                    shareLink = data.shareLink;
                    // A detail without a commentId is ignored and any earlier detail is kept.
                    // headerComments takes only the first detail, so later responses do not
                    // replace the header bean.
                    if (data.detail != null && !TextUtils.isEmpty(data.detail.commentId)) {
                        detail = data.detail;
                        if (headerComments.size() == 0) {
                            headerComments.add(detail);
                        }
                    }

                    if (data.commentList != null) {
                        // On a reset load (currentPage 0) the old replies are cleared first, so
                        // the list is replaced; on later pages the new rows are appended.
                        commentList = data.commentList;
                        // 加载更多评论(跳过第一次加载),数据叠加
                        if (comments.size() > 0 && currentPage == 0) {
                            // 重置评论列表,请求服务器加载评论,移除原来的
                            comments.clear();
                        }
                        comments.addAll(data.commentList.list);
                    }
                    // Any page after the first clears reloadPending, so the header rebuild runs
                    // only for the reload that follows a reply or delete.
                    if (currentPage > 0) {
                        reloadPending = false;
                    }
                    // 加载第一个评论
                    loadHeaderComment();
                    // No adapter means no detail has arrived; the error view takes the place of
                    // the list and currentPage is not advanced.
                    if (adapter == null) { // 没有评论详情,列表无法显示
                        showNetError(1);
                        break;
                    }

                    // 【重点】、组装除第一个评论外的其他评论
                    onCommentsLoaded(data.commentList != null ? data.commentList.list : new ArrayList<PostReplyBean>());
                    currentPage++;
                }
            }
                break;

            case REQ_REPORT_COMMENT: { // 【举报帖子】
                showToast("");
                hideLoading();
            }
                break;
            case REQ_SUBMIT_REPLY: { // 刷新某个评论
                if (inputBar != null) {
                    inputBar.resetComment();
                    inputBar.setEditHint("我要评论……");
                }
                // These settings make the reload rebuild the header and then scroll to index 0,
                // which is list position 2 after the offset.
                reloadPending = true;
                scrollToPosition = 0;

                // 重新请求服务器,加载数据
                loadComments(false, 0);
                // Event 5207 is posted after both a successful reply and a successful delete.
                sendEvent(5207, 0, null);
            }
                break;
            case REQ_DELETE_REPLY: { // 【删除普通等回复】。
                // The deletion is applied locally without a reload. Header rows are cleared, the
                // selected reply is dropped from comments, and the whole remaining list is
                // replayed through onCommentsLoaded with reloadPending set and no scroll.
                hideLoading();
                // 删除前先清空全部的评论
                clearHeaderItems();
                removeSelfComment(comments);
                reloadPending = true;
                scrollToPosition = -1;

                onCommentsLoaded(comments);
                showToast("");
                sendEvent(5207, 0, null);
            }
                break;
            default:
                log("一次网络请求没有处理 >>>");
                break;
        }

        return true;
    }

    /**
     * Empties the reply adapter and trims the id list to its first pageStartIndex entries; with
     * pageStartIndex 1, ids [a, b, c, d] become [a].
     */
    private void clearHeaderItems() {
        // 清除本地已加载的评论布局
        headerAdapter.clearItems(true);
        // 清除此时的评论Ids
        ArrayList<Long> ids = adapter.getItemIds();
        while (ids.size() > pageStartIndex) {
            ids.remove(pageStartIndex);
        }
    }

    /** 删除评论 **/
    public void removeSelfComment(ArrayList<PostReplyBean> comments) {
        // Matches by commentId against selectedComment, so a row must have been selected. Only the
        // first match is removed, and with no match the list is left unchanged.
        if (comments == null || comments.size() == 0) {
            return;
        }
        int dirtyIndex = -1;
        // 查找当前的position
        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).commentId.equals(selectedComment.commentId)) {
                dirtyIndex = i;
                break;
            }
        }
        // 序列中删除
        if (dirtyIndex != -1) {
            comments.remove(dirtyIndex);
        }
    }

    /**
     * For the comment menu, delete shows when the user wrote the head comment or this item, and
     * report shows whenever the user did not write this item. A null cmtUid leaves the layout as
     * inflated.
     */
    private void showCommentMenu(String cmtUid, int contentView) {
        View menuView = View.inflate(getActivity(), contentView, null);

        if (cmtUid != null) {
            // 删除评论
            CustomTextView mTvDelete = (CustomTextView) menuView.findViewById(R.id.mTvdelete);
            // 回复评论
            CustomTextView mTvReply = (CustomTextView) menuView.findViewById(R.id.mTvReply);
            // 举报评论
            CustomTextView mTvReport = (CustomTextView) menuView.findViewById(R.id.mTvReport);
            if (TextUtils.equals(detail.reviewUid, UserSession.getUserId())) {
                if (TextUtils.equals(cmtUid, UserSession.getUserId())) {
                    mTvDelete.setVisibility(View.VISIBLE); // 删除
                    mTvReport.setVisibility(View.GONE); // 举报
                } else {
                    mTvDelete.setVisibility(View.VISIBLE); // 删除
                    mTvReport.setVisibility(View.VISIBLE); // 举报
                }
            } else {
                if (TextUtils.equals(cmtUid, UserSession.getUserId())) {
                    mTvDelete.setVisibility(View.VISIBLE); // 删除
                    mTvReport.setVisibility(View.GONE); // 举报
                } else {
                    mTvDelete.setVisibility(View.GONE); // 删除
                    mTvReport.setVisibility(View.VISIBLE); // 举报
                }
            }

        }

        // 显示在页面
        showPopup(menuView);
    }

    /** 显示弹窗 ***/
    private void showPopup(View contentView) {
        // The single PopupWindow is created on first use and reused with new content each time. It
        // fills the screen at the list's bottom, and tapping the content's background dismisses
        // it.
        contentView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_yiyue));
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });

        if (popupWindow == null) {
            popupWindow = new PopupWindow(getActivity());
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
        }
    
        popupWindow.setContentView(contentView);
        popupWindow.showAtLocation(commentListView, Gravity.BOTTOM, 0, 0);
        // 刷新状态
        popupWindow.update();
    }

    @Override
    public void onMessage(int code, int position, Object obj) {
        // 5301 opens the input bar for a target, 5302 and 5303 submit, and 5306 and 5307 scroll by
        // the position value in pixels over 0 or 250 ms. Other codes go to the input bar and then
        // to the base class.
        switch (code) {
            case 5301: // 回复评论
                PostReplyBean comBean = (PostReplyBean) obj;
                showInputBar();
                if (inputBar == null) {
                    return;
                }
                inputBar.setBgVisible(true);
                inputBar.setCommentInfo(comBean);
                // Position 1 means a comment on the head comment (type 5302, default hint); any
                // other position means a reply (type 5303).
                if (position == 1) {
                    inputBar.setReCommentType(5302);
                    inputBar.setEditHint("我要评论……");
                } else {
                    inputBar.setReCommentType(5303);
                }
                break;
            case 5302: // 发表评论
                submitReply(5302);
                break;
            case 5303: // 回复评论
                submitReply(5303);
                break;
            case 5306:
            	commentListView.smoothScrollBy(position, 0);
            	break;
            case 5307:
            	commentListView.smoothScrollBy(position, 250);
            	break;
            default:
                if (inputBar != null) {
                    inputBar.handleEvent(code, position, obj);
                }
                super.onMessage(code, position, obj);
                break;
        }
    }

    /** 初始化 "输入评论栏"视图 **/
    private void showInputBar() {
        // The input bar is created and added to rootView only once; later calls only reset its
        // hint.
        if (inputBar == null) {
            inputBar = new CommentInputView(this, dataHelper);
            inputBar.setStatTag("").setTeacherMsg("老师暂不能回复");
            inputBar.setRecPicBtn(false);
            inputBar.setHint("");

            // 回复框绑定布局,加入页面
            ((RelativeLayout) rootView).addView(inputBar);
        }
        inputBar.setEditHint("");
    }

    /** 显示沙发 **/
    private void showSofaView() {
        // hideSofaView drops the view, so each show after a hide inflates a new one.
        if (sofaView == null) {
            sofaView = View.inflate(getActivity(), R.layout.item_sofa, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            sofaView.setLayoutParams(params);
            sofaView.setBackgroundResource(R.color.gray_f8f8f8);
        }
        
        // Attached to the list footer at a fixed height of 300dp.
        int space = screen.dpToPx(300.0F);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, space);
        ViewUtil.attachView(sofaView, sofaFooterLayout, layoutParams);
    }

    private void hideSofaView() {
        if (sofaView == null) {
            return;
        }

        ViewUtil.attachView(sofaView, null, null);
        sofaView = null;
    }

    /** 查看大图 **/
    private void showImage(String imgUrl) {
        // Each call overlays a new full-screen PhotoView on rootView; tapping it or pressing back
        // removes it through hideImage.
        imageViewer = new PhotoView(getActivity());
        ImageLoaderUtil.displayUrl(imgUrl, imageViewer, imageLoader.imageOptions);

        imageViewer.setOnViewTapListener(this);
        imageViewer.setClickable(true);
        imageViewer.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ((RelativeLayout) rootView).addView(imageViewer, params);
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        hideImage();
    }

    private void hideImage() {
        if (imageViewer != null) {
            ((RelativeLayout) rootView).removeView(imageViewer);
            imageViewer = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        // An open image viewer takes the back press first; otherwise the page closes. Returns true
        // in both cases.
        if (imageViewer != null) {
            hideImage();
            return true;
        }
        close(true);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 1 is ignored, and only PostReplyBean rows become the selection and open the
        // reply bar.
        if (position == 1) return;

        Object o = parent.getItemAtPosition(position);
        if (o == null || !(o instanceof PostReplyBean)) return;
        PostReplyBean comBean = (PostReplyBean) o;
        if (comBean == null) {
            log("onItemClick comBean >> null");
            return;
        }
        Logger2.onEvent("", "");
        currentCommentId = comBean.commentId;
        selectedComment = comBean;

        sendMessage(5301, 0, selectedComment, 0);
    }

    /*********************************************************
     * Business << End
     *********************************************************/
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the same row rules as onItemClick. After setting the selection it shows the comment
        // menu and returns false, leaving the long-press unconsumed.
        if (position == 1) return false;

        Object o = parent.getItemAtPosition(position);
        if (o == null || !(o instanceof PostReplyBean)) return false;

        PostReplyBean comBean = (PostReplyBean) o;

        if (comBean == null) {
            log("onItemClick comBean >> null");
            return false;
        }
        currentCommentId = comBean.commentId;
        selectedComment = comBean;

        showCommentMenu(comBean.reviewUid, R.layout.pop_topic_menu);
        return false;
    }

    /** 显示【删除评论】菜单 **/
    private void showDeleteMenu(boolean show) {
        if (rootView == null) return;

        // The dialog view is inflated once and then only attached to or detached from rootView.
        if (deleteMenuView == null) {
            deleteMenuView = View.inflate(rootView.getContext(), R.layout.dlg_myselfe_post, null);
        }
        
        if (!show) {
            ViewUtil.attachView(deleteMenuView, null, null);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ViewUtil.attachView(deleteMenuView, (ViewGroup) rootView, params);
        }
    }

    @Override
    public void onDestroy() {
        // videoHolder is created only for type-1 head comments, so it is released only when it
        // exists.
        if (videoHolder != null) {
            videoHolder.release();
        }
        super.onDestroy();
    }

    /** 显示网络错误视图 **/
    private void showNetError(int type) {
        // Inflates and adds the error view once, and hides the list while the view shows; the next
        // detail response makes the list visible again. Type 0 is used when there is no network,
        // and type 1 when a load fails or returns no detail.
        if (rootView == null) return;

        if (networkErrorView == null) {
            networkErrorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.network_error, null);

            TextView info2 = (TextView) networkErrorView.findViewById(R.id.mTvNetError2);
            TextView info1 = (TextView) networkErrorView.findViewById(R.id.mTvNetError);

            info1.setTextColor(info1.getResources().getColor(R.color.gray_999999));
            info2.setTextColor(info2.getResources().getColor(R.color.gray_999999));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ((RelativeLayout) rootView).addView(networkErrorView, params);
        }
        
        networkErrorView.setVisibility(View.VISIBLE);
        
        if (type == 0) {
            ViewUtil.setText(networkErrorView, R.id.mTvNetError, "");
            ViewUtil.setText(networkErrorView, R.id.mTvNetError2, "");
        } else if (type == 1) {
            ViewUtil.setText(networkErrorView, R.id.mTvNetError, "");
            ViewUtil.setText(networkErrorView, R.id.mTvNetError2, "");
        }
        ViewUtil.setVisibility(rootView, R.id.mLvAns, View.GONE);
    }

    private void hideNetError() {
        if (networkErrorView == null) return;
        // Detaching and dropping the view means the next showNetError builds it again.
        ViewUtil.attachView(networkErrorView, null, null);
        networkErrorView = null;
    }

    /**
     * Pull-to-refresh is disabled in initData, and this callback does nothing.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        // Continues from the previous response's lastData cursor without the loading indicator.
        // With no cursor yet it requests from the start, which resets currentPage.
        scrollToPosition = -1;
        loadComments(false, (commentList == null ? 0 : commentList.lastData));
    }
}
