/*
 * Shows one forum post as a single pull-to-refresh list: a title header, the post's text, image,
 * audio and video blocks, then hot and latest replies, with reply posting, reply deletion,
 * full-screen image preview and video playback layered over the same root view. onCreateView reads
 * the post id and requests the detail. onHttpOK switches on the response code against the ACTION
 * constants: the detail result builds the list once through setupList, binds it in bindPostDetail
 * and then asks for the first reply page. Reply pages pile up in hotReplies and commentReplies,
 * and refreshReplyList rebuilds every adapter id after the first headerCount. Messages from child
 * views (delete, refresh, video recorded, scroll) come in through onMessage and mostly rerun
 * loadReplies from lastData 0.
 */
package com.telnevia.b2s.forum;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.forum.PostBean;
import com.telnevia.b2s.bean.forum.PostDetailBean;
import com.telnevia.b2s.bean.forum.PostReplyBean;
import com.telnevia.b2s.bean.forum.PostReplyListResp;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.fragment.RecordPermissionFragment;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ShareHelper;
import com.telnevia.b2s.util.TimeFormatter;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.utils.ZipUtil;
import app.adapter.AdapterGroup;
import app.adapter.CompositeAdapter;
import app.adapter.DrawableGroup;
import app.adapter.SingleViewGroup;
import app.drawable.ColorBarDrawable;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as the click, HTTP, pull-refresh and photo-tap listener for every view and request it
 * creates, so each callback branches on a view id or a request code.
 */
public class PostDetailFragment extends BaseTitleFragment implements View.OnClickListener, ListConstants, HttpRequest.HttpCallback, ApiCodes, PullRefreshListView.PullRefreshListener, PhotoViewAttacher.OnViewTapListener {

    /**
     * 帖子详情的动作编号的起点
     */
    public static final int ACTION_BASE = 5200;
    /**
     * Not final; besides the page title it is the event-log tag and is handed to the reply
     * adapters and the input view as their tag.
     */
    public static String PAGE_TITLE = "帖子详情页";
    // - - - - - - - - - - - - - - - - - -
    /**
     * 加载帖子详情
     */
    private static final int ACTION_LOAD_DETAIL = ACTION_BASE + 1;
    /**
     * 加载回复列表
     */
    private static final int ACTION_LOAD_REPLIES = ACTION_BASE + 2;
    /**
     * 视频回复模式下刷新回复列表
     */
    public static final int ACTION_VIDEO_RECORD = ACTION_BASE + 3;
    /**
     * 提交回复
     */
    public static final int ACTION_SUBMIT_REPLY = ACTION_BASE + 4;
    /**
     * 删除回复
     */
    public static final int ACTION_DELETE_REPLY = ACTION_BASE + 5;
    /**
     * 录制前检查的结果，通过后打开视频录制
     */
    public static final int ACTION_CHECK_LOGIN = ACTION_BASE + 6;
    /**
     * 刷新回复列表
     */
    public static final int ACTION_REFRESH = 5207;
    /**
     * 回复类型：视频
     */
    private static final int REPLY_TYPE_VIDEO = 1;
    // - - - - - - - - - - - - - - - - - -
    private ArrayList<PostReplyBean> hotReplies = new ArrayList<>();
    /**
     * Non-hot replies. Both lists are cleared only when a first page (lastData 0) arrives, so
     * later pages append to them.
     */
    private ArrayList<PostReplyBean> commentReplies = new ArrayList<>();
    /**
     * Paging cursor sent as "lastData"; 0 asks for the first page and makes onHttpOK drop the old
     * replies, and after each page it takes the server's value.
     */
    private int lastData = 0; // 上次拉取的截止标志
    /**
     * Set from isLast == 1; while true, onLoadMore does not request.
     */
    private boolean isLastPage = false; // 是否是最后一页
    /**
     * File names to zip for one reply submission; cleared at the start of each submitReply.
     */
    private ArrayList<String> uploadFiles = new ArrayList<>();
    /**
     * Size of the id list after bindPostDetail, e.g. header + two text blocks + one image = 4;
     * refreshReplyList keeps ids below this index and rebuilds the rest.
     */
    private int headerCount = 0; // 不属于回复列表的Item数量，包括标题区域和文字图片区域
    /**
     * Any value other than -1 makes the next refreshReplyList jump to the latest-replies section,
     * after which it is reset to -1.
     */
    private int scrollToEnd = -1; // 回复列表刷新后是否跳到最新评论，-1不跳转
    /**
     * Comment id from the last ACTION_DELETE_REPLY message; deleteReply sends it and
     * removeOwnReply matches against it once the delete succeeds.
     */
    private String deleteCommentId = "0";
    /**
     * The reply-page request in flight; loadReplies cancels it before starting another, and a
     * successful reply response sets it back to null.
     */
    private HttpRequest replyRequest = null;
    // - - - - - - - - - - - - - - - - - - -
    private CompositeAdapter adapter;
    /**
     * Header groups are built once in setupList; bindPostDetail refills them each time a detail
     * arrives.
     */
    private SingleViewGroup headerItem;
    private PostDetailTextAdapter textItem;
    private PostDetailImageAdapter imageItem;
    private PostAudioAdapter audioItem;
    private PostDetailVideoAdapter videoItem;
    /**
     * Holds two drawables: id 0 is the 10dp gray bar between sections and id 1 is the thin inset
     * line passed to the reply adapter as its separator.
     */
    private DrawableGroup decorationItem;
    private PostCommentTitleHolder replyItem;
    /**
     * ReplyListAdapter when the post takes video replies, PostReplyAdapter2 otherwise; the choice
     * is made once in setupList.
     */
    private AdapterGroup replyListItem;
    /**
     * Footer shown only when there are more than five hot replies and loadAllMode is false.
     */
    private SingleViewGroup loadMoreItem;
    private CustomTextView loadMoreView;
    // - - - - - - - - - - - - - - - - - - -
    private String postId;
    /**
     * Null until the first detail response; setupList and the tag and sofa clicks read it without
     * a null check, so they rely on that response having arrived.
     */
    private PostDetailBean postDetail;
    private PullRefreshListView listView;
    // 标题栏
    private CustomTextView titleView;
    private CustomTextView tagView;
    private CustomTextView timeView;
    // 回复输入框
    private CommentInputView replyInput;
    /**
     * Provides the display options used by the full-screen preview in showImage.
     */
    private PostImageAdapter imageLoader;
    // 屏幕宽度的一半
    private int halfScreenWidth;
    // 图片预览的视图
    private PhotoView imageViewer;
    /**
     * Set to true by the load-more footer; after that every hot reply is shown instead of the
     * first five.
     */
    private boolean loadAllMode;
    // 视频播放
    private FullscreenVideoHelper videoPlayer;
    private TimeFormatter timeFormatter;
    // - - - - - - - - - - - - - - - - - - -
    private View unusedView;
    private View netErrorView;
    private RelativeLayout footerLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated root is kept across view recreation, so list setup and the first detail
        // request happen once per fragment instance.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.layout_base_listview, container, false);

            Logger2.onEvent(PAGE_TITLE, "进入");

            // 标题栏
            setTitle("帖子详情");

            // 帖子列表/本地音频异步加载
            listView = (PullRefreshListView) findView(R.id.mLv);
            // Makes dataHelper available before setupList passes it to the audio adapter and reply
            // input and before the video click calls stop on it.
            ensureDataHelper();

            // 视频播放视图
            videoPlayer = new FullscreenVideoHelper((ViewGroup) rootView, new RelativeLayout.LayoutParams(-1, -1));

            // - - - - - - - - - - - - - - - - - - - - - - -

            timeFormatter = new TimeFormatter();

            // Without arguments there is no post id and no request, so the list stays empty.
            Bundle arguments = getArguments();
            if (arguments != null) {
                postId = arguments.getString("id");

                // The right title icon is share; its click is handled under R.id.right in onClick.
                setRightIcon(R.drawable.icon_share_black);

                // 加载帖子详情
                loadPostDetail();
            }

        }
        return rootView;
    }

    /**
     * 设置帖子列表
     */
    private void setupList() {

        // 系统事件
        registerEvent(ACTION_DELETE_REPLY);
        // Delete and refresh messages from the reply views reach onMessage. Registration happens
        // here because setupList runs only once, from bindPostDetail while adapter is still null.
        registerEvent(ACTION_REFRESH);

        // 底部辅助视图
        footerLayout = new RelativeLayout(getActivity());
        // The footer layout is added before setAdapter at the end of this method.
        listView.addFooterView(footerLayout);

        // 头部标题
        View topView = LayoutInflater.from(listView.getContext()).inflate(R.layout.layout_post_detail_head, listView, false);
        headerItem = new SingleViewGroup(topView);
        titleView = (CustomTextView) topView.findViewById(R.id.tv_title);

        // 标签
        tagView = (CustomTextView) topView.findViewById(R.id.tv_tag);
        tagView.setOnClickListener(this);

        // 时间
        timeView = (CustomTextView) topView.findViewById(R.id.tv_time);

        // 帖子列表
        RelativeLayout.LayoutParams listLp = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        // Leaves 50dp under the list for the bottom bar; the non-video branch sets it back to 0
        // because the reply input is added as its own view.
        listLp.bottomMargin = DensityUtil.dpToPx(50);
        listView.setLayoutParams(listLp);
        listView.setDivider(null);

        //// 帖子内容
        // 图片加载
        imageLoader = new PostImageAdapter(this);
        // 文本部分
        textItem = new PostDetailTextAdapter();
        // 图片部分
        imageItem = new PostDetailImageAdapter(this);
        // 语音播放
        audioItem = new PostAudioAdapter(dataHelper, this); // 异步加载实例
        // 视频播放
        videoItem = new PostDetailVideoAdapter(this);
        // 分割条装饰视图
        int topicColor = 0xFFF2F2F2, lineColor = 0xFFEBEBEB;
        // The drawable order fixes the ids: the first added is id 0 and the second id 1, which
        // refreshReplyList relies on.
        decorationItem = new DrawableGroup();
        decorationItem.addDrawable(new ColorBarDrawable().setColorAndHeight(topicColor, DensityUtil.dpToPx(10))); // 灰色条
        decorationItem.addDrawable(new ColorBarDrawable.EdgeDrawable().setSides(Color.WHITE, DensityUtil.dpToPx(15), DensityUtil.dpToPx(15)).setColorAndHeight(lineColor, DensityUtil.dpToPx(0.5f))); // 线

        // 评论列表标题
        replyItem = new PostCommentTitleHolder(this);

        // 帖子列表适配器
        halfScreenWidth = DensityUtil.screenWidth / 2;
        // initScrollListeners prepares the scrollListeners object that is set on the list near the
        // end of this method.
        adapter = new CompositeAdapter().initScrollListeners();

        // A video-reply post gets a fixed record bar and the video reply adapter; any other post
        // gets the text/audio/image reply adapter and an input box.
        if (postDetail.replyType == REPLY_TYPE_VIDEO) {

            replyListItem = new ReplyListAdapter(this, PAGE_TITLE);

            View container = rootView;

            // The record bar is 45dp high with 16dp side margins and sits at the bottom of the
            // root over the 50dp list margin; its clicks come back to onClick.
            View view = View.inflate(container.getContext(), R.layout.item_video_record, null);
            view.setOnClickListener(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(45));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.setMargins(DensityUtil.dpToPx(16), 0, DensityUtil.dpToPx(16), 1 + DensityUtil.dpToPx(2));
            ViewHelper.ViewUtil.attachView(view, (ViewGroup) container, layoutParams);

            // Lets onMessage reload replies and jump to the newest after a video reply is
            // recorded.
            registerEvent(ACTION_VIDEO_RECORD);
        } else {

            // Called again so dataHelper exists for the reply adapter and input even if
            // onCreateView did not set it up.
            ensureDataHelper();

            // 评论列表
            replyListItem = new PostReplyAdapter2(this, dataHelper).setLogTag(PAGE_TITLE);

            // 回复输入框
            replyInput = new CommentInputView(this, dataHelper).setStatTag(PAGE_TITLE).setTeacherMsg("老师暂不能提交作品");
            ((RelativeLayout) rootView).addView(replyInput);
            // This placeholder group is added before the decoration group, and with it the group
            // order of everything below.
            adapter.addGroup(((PostReplyAdapter2) replyListItem).placeholder);

            // 页面容器
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            // Clears the 50dp margin set above, letting the list reach the bottom of the root.
            lp2.bottomMargin = 0;
            listView.setLayoutParams(lp2);
        }

        // 加载更多的Footer
        loadMoreView = new CustomTextView(listView.getContext());
        loadMoreView.setText("加载更多");
        loadMoreView.setTextColor(0xFFB4B4B4);
        loadMoreView.setBackgroundColor(Color.WHITE);
        loadMoreView.setGravity(Gravity.CENTER);
        loadMoreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the height is then overwritten with a fixed
        // 40dp.
        AbsListView.LayoutParams plp = new AbsListView.LayoutParams(-1, -2);
        plp.height = DensityUtil.dpToPx(40);
        loadMoreView.setLayoutParams(plp);
        loadMoreView.setOnClickListener(this);
        // The footer's click is matched by object identity in onClick's default branch, because
        // the view has no id.
        loadMoreItem = new SingleViewGroup(loadMoreView);

        // - - - - - 注意：以下列表的组中添加顺序决定排列顺序 - - - - - - -

        // 0 装饰项
        adapter.addGroup(decorationItem); // 边界
        // 1 Header
        adapter.addGroup(headerItem); // Header
        // Content groups come in the same order as the switch in bindPostDetail, which adds an id
        // to the matching group per content type.
        adapter.addGroup(textItem); // 文本内容
        adapter.addGroup(imageItem); // 图片内容
        adapter.addGroup(audioItem); // 音频播放
        // The audio placeholder group sits right after the audio adapter it belongs to.
        adapter.addGroup(audioItem.placeholder); // 音频播放
        adapter.addGroup(videoItem); // 视频播放
        // 评论内容
        adapter.addGroup(replyItem.hotHolder); // 热门评论标题
        adapter.addGroup(replyItem.newHolder); // 最新评论标题
        adapter.addGroup(replyListItem); // 评论列表
        adapter.addGroup(loadMoreItem); // 加载更多的Footer
        // 注册列表滚动监听
        listView.setOnScrollListener(adapter.scrollListeners);
        // 下拉刷新和滚动到底加载
        listView.setPullRefreshListener(this);
        // The adapter is set last, after every group is registered.
        listView.setAdapter(adapter);
    }

    /**
     * 加载帖子详情
     */
    private void loadPostDetail() {

        // With no network, a first load (no adapter or no ids yet) shows the full-screen retry
        // view, while a later refresh only shows a toast and keeps the current content.
        if (!NetUtil.checkNet(getContext())) {

            if (adapter == null || adapter.getItemIds().size() == 0) {
                showNetError(true);
            } else {
                showToast(R.string.net_connect_exception);
            }

            return;
        }

        // 获取帖子详情
        HttpRequest request = new HttpRequest();
        request.setUrl(ApiUrls.POST_DETAIL_URL);
        request.setRequestCode(ACTION_LOAD_DETAIL).setCallback(this).addParam("postId", postId);
        // The response comes back to onHttpOK or onHttpError under ACTION_LOAD_DETAIL.
        request.send(this);

        // Hidden again by hideLoading at the top of both HTTP callbacks.
        showLoading(true);
    }

    /**
     * 加载回复列表
     */
    private void loadReplies() {

        // No full-screen error here; the list already shows the post.
        if (!NetUtil.checkNet(getContext())) {
            showToast(R.string.net_connect_exception);
            return;
        }

        // 加载之前取消上一次的请求
        if (replyRequest != null) {
            // Cancels the previous page request so only the newest one is left running when a
            // reset and a scroll load overlap.
            replyRequest.cancel(true);
        }

        // 创建请求实例
        replyRequest = new HttpRequest();

        // 获取帖子评论
        replyRequest.setRequestCode(ACTION_LOAD_REPLIES)
                .setUrl(ApiUrls.POST_COMMENT_LIST_URL)
                .addParam("lastData", lastData)
                .addParam("postId", postId)
                .setCallback(this)
                .send(this);
    }

    // 绑定帖子详情
    private void bindPostDetail() {

        // The first successful detail builds the list; later refreshes reuse it.
        if (adapter == null) {
            setupList();
        }

        // 首先加载帖子详情
        titleView.setText(postDetail.title);

        // 标签
        if (postDetail.tags != null && postDetail.tags.size() > 0) {
            // Only the first tag is shown, wrapped as "#name#"; a tag without a name leaves the
            // tag view text unchanged.
            PostBean.Tag tag = postDetail.tags.get(0);
            if (tag != null && !TextUtils.isEmpty(tag.name)) {
                tagView.setText("#" + tag.name + "#");
            }
        }

        // 时间
        timeFormatter.setSmartDateText(timeView, postDetail.updateTime);

        // The adapter's own id list is refilled in display order; clearItems empties it before the
        // header id is added first.
        adapter.clearItems();
        ArrayList<Long> ids = adapter.getItemIds();

        // 帖子首部项目
        ids.add(headerItem.getItemId(0));

        // 遍历内容项
        for (PostDetailBean.Content item : postDetail.content != null ? postDetail.content : new ArrayList<PostDetailBean.Content>()) {

            if (item == null) {
                continue;
            }

            // Matches the content type string; types other than the four listed are skipped and
            // add no row.
            switch (item.type) {

                case "text":
                    ids.add(textItem.addItem(item));
                    break;

                case "image":
                    ids.add(imageItem.addItem(item));
                    break;

                case "audio":
                    ids.add(audioItem.addItem(item));
                    break;

                case "video":
                    ids.add(videoItem.addItem(item));
                    break;

            }
        }

        // Everything up to here is the post itself; refreshReplyList and clearReplies cut the list
        // back to this point.
        headerCount = ids.size();

        // 刷新语音条
        audioItem.updateSelection();
        // 显示帖子信息
        adapter.notifyDataSetChanged();
    }

    // 刷新帖子评论，直接操作adapter的id列表，所以小心操作adapter
    private void refreshReplyList() {

        // Edits the adapter's id list in place, so notifyDataSetChanged at the end must follow.
        ArrayList<Long> ids = adapter.getItemIds();

        int itemCount = ids.size();
        // Removes from the end down to index headerCount, e.g. 10 ids with headerCount 4 removes
        // indices 9 to 4 and keeps 0 to 3.
        for (int i = itemCount - 1; i > headerCount - 1; i--) {
            ids.remove(i);
        }

        // 热门评论
        if (hotReplies.size() > 0) {

            // 本部分分隔条
            ids.add(decorationItem.getItemId(0));
            // Each section is gray bar, title, thin line, then replies.
            replyItem.addTitle(ids, 1);
            ids.add(decorationItem.getItemId(1));

            // 默认添加五条
            if (!loadAllMode) {

                // With more than five hot replies and loadAllMode off, only replies 0 to 4 are
                // added and the load-more footer follows, e.g. 8 hot replies show 5 rows plus the
                // footer.
                if (hotReplies.size() > 5) {
                    // 添加热门题目和列表
                    replyListItem.addItemRange(ids, hotReplies, decorationItem.getItemId(1), false, 0, 5);
                    ids.add(loadMoreItem.getItemId(0));
                } else {
                    // Five or fewer hot replies are all shown and need no footer.
                    replyListItem.addItems(ids, hotReplies, decorationItem.getItemId(1), true);
                }

            } else {
                // 添加热门题目和列表
                replyListItem.addItems(ids, hotReplies, decorationItem.getItemId(1), true);
            }
        }


        // 回复位置
        int commentCount = ids.size();

        // commentCount, taken above, is the index where the latest section's gray bar goes, or the
        // list end if there are no latest replies.
        if (commentReplies.size() > 0) {
            // 本部分分隔条
            ids.add(decorationItem.getItemId(0));
            replyItem.addTitle(ids, 2);
            ids.add(decorationItem.getItemId(1));

            // 添加全部新评论
            replyListItem.addItems(ids, commentReplies, decorationItem.getItemId(1), true); // 分隔条
        }

        // 刷新音频
        if (replyListItem instanceof PostReplyAdapter2) {
            ((PostReplyAdapter2) replyListItem).updateSelection();
        }

        // 跳到最新评论
        if (scrollToEnd != -1) {
            // Jumps to one past that gray bar, the start of the latest-replies section.
            listView.setSelection(commentCount + 1);
        }
        // Reset here so only the refresh that asked for it scrolls.
        scrollToEnd = -1;

        // 没有任何评论
        boolean emptySuccess = hotReplies.size() == 0 && commentReplies.size() == 0;

        // 空项目提示视图
        if (emptySuccess) {
            // With no replies at all, a single gray bar is added after the post.
            ids.add(decorationItem.getItemId(0));
        }

        // 列表加载完毕
        onListLoaded(emptySuccess);
        // 刷新列表
        adapter.notifyDataSetChanged();

    }

    /**
     * 显示网络错误
     */
    private void showNetError(boolean visible) {

        // Called with true when a first detail load has no network; the retry click calls it with
        // false before loading again.
        if (visible) {

            // Ends any refresh or load-more animation so it does not keep running under the error
            // view.
            listView.stopLoadMore();
            listView.stopRefresh(null);

            // Inflated once and reused; its retry area is wired to onClick under R.id.mRlNetError.
            if (netErrorView == null) {
                netErrorView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.network_error, null);
                ViewHelper.ViewUtil.setClickListener(netErrorView, R.id.mRlNetError, this);
                CustomTextView tip1 = (CustomTextView) netErrorView.findViewById(R.id.mTvNetError);
                CustomTextView tip2 = (CustomTextView) netErrorView.findViewById(R.id.mTvNetError2);
                tip1.setTextColor(0xFF999999);
                tip2.setTextColor(0xFF999999);
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
            // Full-size params place the error view over the whole root.
            ViewHelper.ViewUtil.attachView(netErrorView, (ViewGroup) rootView, lp);
        } else {
            ViewHelper.ViewUtil.attachView(netErrorView, null, null);
        }

    }

    @Override
    public void onRefresh() {
        // Pull-down reloads the detail, which in turn resets and reloads the replies.
        loadPostDetail();
    }

    @Override
    public void onLoadMore() {
        // Scrolling to the bottom fetches the next page only while the server has not reported the
        // last page.
        if (!isLastPage) {
            loadReplies();
        }
    }

    @Override
    public void onHttpError(int action, int code, String des, Throwable t) {

        // Loading and both list indicators stop on every failure, whatever request failed.
        hideLoading();

        listView.stopRefresh(null);
        listView.stopLoadMore();

        // Only submit and delete failures show a toast; a failed detail or reply load only stops
        // the indicators.
        switch (action) {

            // Shows the server's message when one is given, else a generic failure text.
            case ACTION_SUBMIT_REPLY:
                showToast(TextUtils.isEmpty(des) ? "发表失败" : des);
                break;

            case ACTION_DELETE_REPLY:
                showToast("网络错误，请稍候重试");
                break;

        }

    }

    @Override
    public boolean onHttpOK(String url, BaseResponse res) {

        // Indicators stop before the result is handled, for every request.
        hideLoading();

        listView.stopRefresh(null);
        listView.stopLoadMore();

        // The response code is matched against the request's ACTION constants to pick the handler.
        switch (res.code) {

            case ACTION_LOAD_DETAIL:

                // A missing data body leaves the screen as it was and requests no replies.
                PostDetailBean data = res.getBean(PostDetailBean.class, "data");
                if (data == null) {
                    break;
                }

                if (data.content != null && data.content.size() != 0) {
                    // Walks backwards so removing an entry does not shift the entries still to be
                    // checked.
                    for (int i = data.content.size() - 1; i >= 0; i--) {
                        PostDetailBean.Content content = data.content.get(i);

                        // 去除只有换行符的文本
                        if (content != null && "text".equals(content.type) && "\n".equals(content.value)) {
                            data.content.remove(content);
                        }
                    }
                }

                postDetail = data;
                // postDetail must be set before bindPostDetail, since setupList reads its
                // replyType.
                bindPostDetail();

                // 加载评论
                lastData = 0;
                // Every detail load is followed by a reload of replies from the first page.
                loadReplies();

                break;

            case ACTION_LOAD_REPLIES:
                // The page finished, so there is nothing left for loadReplies to cancel.
                replyRequest = null;
                PostReplyListResp listReq = res.getBean(PostReplyListResp.class, "data");
                if (listReq == null) {
                    break;
                }

                // lastData is still the value sent with this request, so 0 means this is the first
                // page and the old replies are dropped before appending.
                if (lastData == 0) { // 是否是第一页
                    clearReplies();
                    hotReplies.clear();
                    commentReplies.clear();
                }

                // 添加热门回复
                if (listReq.hotList != null) {
                    // Pages append, so each later page adds its hot and latest replies after those
                    // already held.
                    hotReplies.addAll(listReq.hotList);
                }

                // 添加非热门回复
                if (listReq.commentList != null) {
                    commentReplies.addAll(listReq.commentList);
                }

                // 绑定列表
                refreshReplyList();

                // 下一次加载的开始位置
                lastData = listReq.lastData;

                // The cursor and last-page flag are updated only after the list is rebuilt with
                // this page.
                isLastPage = listReq.isLast == 1;

                // 滚轮到底停止加载
                listView.setCanLoadMore(!isLastPage);

                break;

            // Clears the input box, then reloads replies from the first page and scrolls to the
            // latest section.
            case ACTION_SUBMIT_REPLY:
                if (replyInput != null) {
                    replyInput.resetComment();
                }
                // 提交成功，直接刷新回复列表
                setTitleText("发表作品（音频，文字）成功 >>>");
                lastData = 0;
                scrollToEnd = 0;
                loadReplies();
                break;

            // The deleted reply is removed from both local lists and the list is rebuilt without
            // asking the server again.
            case ACTION_DELETE_REPLY:

                removeOwnReply(hotReplies);
                removeOwnReply(commentReplies);

                clearReplies();
                // After deletion the list jumps to the latest-replies section.
                scrollToEnd = 0;
                refreshReplyList();
                showToast("删除成功");
                break;

        }

        return false;
    }

    @Override
    public void onClick(View v) {

        Object tag;

        // The same listener serves the header, content blocks, reply rows, title bar, retry view,
        // load-more footer and record bar, so branches are keyed by view id.
        switch (v.getId()) {

            case R.id.left:
                onBackPressed();
                break;

            // Content blocks carry three tags: an optional extra under tag_extra, a string under
            // tag_string and an image URL as the plain tag.
            case R.id.generated_view:

                PostDetailBean.Content.Extra extra = (PostDetailBean.Content.Extra) v.getTag(R.id.tag_extra);
                String vTag = (String) v.getTag(R.id.tag_string);
                String url = (String) v.getTag();

                // If an extra is present, type 1 and type 2 open pages, any other type falls back
                // to the image preview, and the method returns without the plain-URL path below.
                if (extra != null) {
                    setTitleText("type >>> " + extra.type + " h5Url\n>>" + extra.h5Url);
                    if (extra.type == 1) {
                        new PageHost.IntentBuilder(getContext(), SecondAct.class, 7500).start();
                    } else if (extra.type == 2) {
                        // 打开链接
                        new PageHost.IntentBuilder(getContext(), SecondAct.class, 5100)
                                .put("flags", 18)
                                .put("url", extra.h5Url)
                                .start();
                    } else {
                        if (!TextUtils.isEmpty(url)) {
                            showImage(url);
                        }
                    }
                    return;
                }

                // Without an extra, a non-empty URL opens the full-screen preview and an empty one
                // does nothing.
                if (!TextUtils.isEmpty(url)) {
                    showImage(url);
                }

                break;

            case R.id.tv_tag:
                // 标签点击
                Logger2.onEvent(PAGE_TITLE, "标签");

                // The tag opens its page only when UserBean.isOutSideSystem() is false and the
                // first tag has both a name and an id.
                if (!UserBean.isOutSideSystem() && postDetail.tags != null && postDetail.tags.size() > 0) {
                    PostBean.Tag tagObj = postDetail.tags.get(0);
                    if (tagObj != null && !TextUtils.isEmpty(tagObj.name) && !TextUtils.isEmpty(tagObj.id)) {
                        // 标签
                        new PageHost.IntentBuilder(getContext(), SecondAct.class, 5400)
                                .put("type", 2).put("id", tagObj.id)
                                .start();
                    }
                }

                break;

            // Removes the error view before retrying so a second failure attaches it again
            // cleanly.
            case R.id.mRlNetError:
                // 重试
                showNetError(false);
                loadPostDetail();
                break;

            case R.id.mLlEnter:
                // 我要参加
                Logger2.onEvent(PAGE_TITLE, "我要参加");

                // Teachers get a toast; everyone else goes on to submitWork.
                if (UserBean.isTeacher()) {
                    showToast("老师暂不能提交作品");
                } else {
                    submitWork();
                }

                break;

            case R.id.mLlCom:
                if (UserBean.isTeacher()) {
                    showToast("老师暂不能回复");
                    return;
                }

                Logger2.onEvent(PAGE_TITLE, "评论 item 按钮");
                // The reply row's tag is its PostReplyBean, whose comment id is passed to the
                // comment detail page.
                tag = v.getTag();
                if (tag != null) {
                    new PageHost.IntentBuilder(this, new CommentInfoFragment())
                            .put("", ((PostReplyBean) tag).commentId)
                            .put("type", true)
                            .start();
                }
                break;

            case R.id.mIvPic:
                Logger2.onEvent(PAGE_TITLE, "图片放大");
                showImage((String) v.getTag());
                break;

            // 帖子或评论中的视频
            case R.id.riv_cover:
                // The cover's tag is what the player shows: a PostDetailBean.Content for a post
                // video or a PostReplyBean for a reply video.
                tag = v.getTag();
                if (tag == null) {
                    return;
                }
                if (tag instanceof PostDetailBean.Content) {
                    // 帖子中视频
                    Logger2.onEvent(PAGE_TITLE, "帖子中视频");
                } else if (tag instanceof PostReplyBean) {
                    // 评论列表中视频
                    Logger2.onEvent(PAGE_TITLE, "评论列表中视频");
                }
                // Audio from dataHelper is stopped before the video starts.
                dataHelper.stop();
                videoPlayer.show(tag);
                break;

            case R.id.right:


                // The share click is logged before the null check, so it is counted even when no
                // detail has loaded.
                String titleTag = UserBean.isOutSideSystem() ? "One_sentence_a_day_share_O" : "One_sentence_a_day_share";
                Logger2.onEvent(titleTag, "分享");

                if (postDetail == null) {
                    return;
                }

                // The first tag becomes a prefix, e.g. tag "Math" and title "Quiz" give
                // "【Math】Quiz"; with no tag the title stands alone.
                String topicTag = "";
                if (postDetail.tags != null && postDetail.tags.size() > 0) {
                    PostBean.Tag tagObj = postDetail.tags.get(0);
                    if (tagObj != null) {
                        topicTag = "【" + tagObj.name + "】";
                    }
                }
                String shareTitle = topicTag + postDetail.title;
                // The shared link carries the post id.
                String shareUrl = "http://s.forum.example/wapnew/Forum/sharePostDetail?id=" + postDetail.id;
                // 分享
                ShareHelper.share(this, postDetail.shareLink, shareTitle, shareUrl);

                break;

            case R.id.mRlSofa:

                // On a video-reply post this starts the work submission; otherwise it acts like a
                // tap on the reply input's cover view.
                if (postDetail.replyType == REPLY_TYPE_VIDEO) {
                    submitWork();
                } else {
                    onInputAction(null);
                }

                break;

            default:

                // The load-more footer has no id, so it is matched by reference; it turns on
                // loadAllMode and rebuilds from the held replies without a request.
                if (v == loadMoreView) {
                    // 加载更多，显示所有评论
                    loadAllMode = true;
                    // 重新加载评论列表
                    refreshReplyList();
                } else {
                    // Any other view is passed to the reply input first and then to the base
                    // class.
                    onInputAction(v);
                    super.onClick(v);
                }

                break;
        }

    }

    // 交给评论输入框处理点击
    private void onInputAction(View v) {
        // Does nothing on a video-reply post, where there is no input box.
        if (replyInput != null) {
            if (v == null) {
                // A null view stands for the input's cover view, the same as tapping it.
                v = replyInput.coverView;
            }
            replyInput.onClick(v);
        }
    }

    /**
     * 提交作品
     */
    private void submitWork() {
        sendEvent(2701, -2147478442, null);
    }

    /**
     * 显示图片
     */
    private void showImage(String url) {
        // 添加图片预览视图
        imageViewer = new PhotoView(getActivity());

        // The preview uses the image options from imageLoader.
        ImageLoaderUtil.displayUrl(url, imageViewer, imageLoader.imageOptions);
        // A tap on the image closes the preview through onViewTap.
        imageViewer.setOnViewTapListener(this);

        // Clickable with a black background so touches and the list stay hidden behind the
        // preview.
        imageViewer.setClickable(true);
        imageViewer.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams layoutParmas = new RelativeLayout.LayoutParams(-1, -1);
        ((RelativeLayout) rootView).addView(imageViewer, layoutParmas);
    }

    @Override
    public void onDestroy() {

        // A visible input box is cleared on destroy.
        if (replyInput != null && replyInput.getVisibility() == View.VISIBLE) {
            replyInput.clearComment();
        }

        // 退出时停止视频播放
        if (videoPlayer != null) {
            // Releases the player when the fragment is destroyed.
            videoPlayer.release();
        }

        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {

        // 视频播放器先处理返回
        if (videoPlayer != null && videoPlayer.dismissNetDialog()) {
            return true;
        }

        if (imageViewer != null) {
            closeImageViewer();
            return true;
        }

        // With nothing open over the list, back closes this page.
        close(true);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // 处理视频播放
        if (videoPlayer != null) {
            // Pausing the fragment pauses any video.
            videoPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 处理视频播放
        if (videoPlayer != null && videoPlayer.isShowing()) {
            // Resumes playback only if the player is still on screen.
            videoPlayer.play();
        }
    }

    @Override
    public void onMessage(int action, int code, Object exts) {

        // Messages from child views and other pages arrive here and are matched by action number.
        switch (action) {
            case ACTION_VIDEO_RECORD:
                // 刷新帖子评论并跳到最新评论
                scrollToEnd = 0;
                lastData = 0;
                loadReplies();
                break;

            case ACTION_CHECK_LOGIN:

                // Opens video recording for this post only when the check result in code says
                // permission is granted.
                if (RecordPermissionFragment.isGranted(code)) {
                    new PageHost.IntentBuilder(this, new VideoRecordFragment()).put("id", postId).start();
                }

                break;

            case 5302:
                // Message 5302 starts a reply submission from the input box.
                submitReply();
                break;

            case ACTION_DELETE_REPLY:
                // The payload must be the comment id as a String; any other payload is ignored.
                if (exts instanceof String) {
                    deleteCommentId = (String) exts;
                    deleteReply();
                }
                break;

            case ACTION_REFRESH:
                // 刷新帖子评论
                lastData = 0;
                // Reloads replies from the first page without moving the scroll position.
                loadReplies();
                break;

            case 5306:
                // Scrolls the list by code pixels, at once for 5306 and over 250 ms for 5307.
                listView.smoothScrollBy(code, 0);
                break;

            case 5307:
                listView.smoothScrollBy(code, 250);
                break;

            default:
                // Unmatched messages go to the reply input, if there is one, and then to the base
                // class.
                if (replyInput != null) {
                    // 处理评论相关请求
                    replyInput.handleEvent(action, code, exts);
                }
                super.onMessage(action, code, exts);
                break;
        }

    }

    /**
     * 发表回复
     */
    private void submitReply() {

        // Only the non-video mode has an input box; otherwise nothing is sent.
        if (replyInput == null) {
            return;
        }

        if (!NetUtil.checkNet(getActivity())) {
            showToast(R.string.net_exception2);
            return;
        }

        showLoading(true);

        // Clears names left from a previous submission before collecting this one's files.
        uploadFiles.clear();

        HttpRequest req = new HttpRequest();
        req.setUrl(ApiUrls.POST_FORUM_URL).setCallback(this);
        // revDetail is an empty string when the input has no edit text.
        req.setRequestCode(ACTION_SUBMIT_REPLY).addParam("postId", postId)
                .addParam("revDetail", replyInput.commentEdit == null ? "" : replyInput.commentEdit.getText().toString());

        File recordFile = null;
        // Audio is attached only when the recording has nonzero length, a file and hasRecord is
        // set; its length in seconds goes with it.
        if (replyInput.recordSeconds != 0 && replyInput.audioFile != null && replyInput.hasRecord) {
            recordFile = replyInput.audioFile;
            req.addParam("revTimeLength", replyInput.recordSeconds);
        }
        File audioFile = recordFile;

        File picFile = null;

        // With inJustDecodeBounds the decode reads only the size, which is sent as imageHeight and
        // imageWidth.
        if (replyInput.hasPic) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Returns null, sizes are in the options variable
            picFile = replyInput.photoPicker.imageFile;
            // hasPic is taken to mean the photo picker holds an image file.
            BitmapFactory.decodeFile(picFile.getAbsolutePath(), options);

            req.addParam("imageHeight", options.outHeight);
            req.addParam("imageWidth", options.outWidth);

            setTitleText("imageHeight >>> " + options.outHeight + "  imageWidth >>> " + options.outWidth);
        }

        // 图片语音打包
        try {
            File tempDir = StoragePaths.getTempImageDir();
            // The zip always goes to post.zip in the temp image dir, and the files are listed by
            // name only with that dir as the base.
            File zipFile = new File(tempDir, "post.zip");

            if (picFile != null) {
                uploadFiles.add(picFile.getName());
            }

            if (audioFile != null) {
                uploadFiles.add(audioFile.getName());
            }

            // With neither image nor audio no zip is built and no resource param is sent, so the
            // reply is text only.
            if (uploadFiles.size() > 0) {
                ZipUtil.zip(zipFile, tempDir, uploadFiles.toArray(new String[uploadFiles.size()]));
                req.addParam("resource", zipFile);
            }

        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
            showToast("发表失败");
            return;
        }

        // 时间戳
        req.addParam("_timestamp", SyncManager.formatSeconds(System.currentTimeMillis()));
        req.send(this);
    }

    private void deleteReply() {
        if (!NetUtil.checkNet(getActivity())) {
            showToast(R.string.net_exception2);
            return;
        }

        HttpRequest req = new HttpRequest();
        req.setCallback(this);
        // The comment id taken from the message is sent under the "postId" param name.
        req.setRequestCode(ACTION_DELETE_REPLY).setUrl(ApiUrls.DEL_POST_URL).addParam("postId", deleteCommentId);
        req.send(this);
    }

    // 图片选择结果交给评论输入框
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picker results are forwarded only when the input box exists.
        if (replyInput != null) {
            replyInput.onPhotoResult(requestCode, resultCode, data);
        }
    }

    private void clearReplies() {
        // Empties the reply adapter's own items before trimming the shared id list.
        replyListItem.clearItems(true);

        // 去除所有的回复条目
        ArrayList<Long> ids = adapter.getItemIds();
        // Keeps headerCount + 1 ids, one more than refreshReplyList keeps, e.g. headerCount 4
        // leaves indices 0 to 4.
        while (ids.size() > headerCount + 1) {
            ids.remove(headerCount + 1);
        }
    }

    /**
     * 删除评论
     */
    public void removeOwnReply(ArrayList<PostReplyBean> replies) {
        // Null or empty lists are skipped.
        if (replies == null || replies.size() == 0) {
            return;
        }

        int deletePos = -1;
        // Stops at the first reply whose comment id matches, so only one entry per list is
        // removed.
        for (int i = 0; i < replies.size(); i++) {
            PostReplyBean bean = replies.get(i);
            if (bean.commentId.equals(deleteCommentId)) {
                deletePos = i;
                break;
            }
        }

        if (deletePos != -1) {
            replies.remove(deletePos);
        }

    }

    /**
     * Any tap on the preview image closes it.
     */
    @Override
    public void onViewTap(View view, float x, float y) {
        // 图片点击事件
        closeImageViewer();
    }

    private void closeImageViewer() {
        // Safe to call when no preview is open; clearing the field lets onBackPressed fall through
        // to closing the page.
        if (imageViewer != null) {
            ((RelativeLayout) rootView).removeView(imageViewer);
            imageViewer = null;
        }
    }

    private void onListLoaded(boolean noData) {
    }

}
