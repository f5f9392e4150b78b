/*
 * Shows one user's dubbing work: a video player at the top, then a list with a header (avatar,
 * nickname, likes, date and play count), a comment-count title and paged comments, plus a comment
 * input bar over the keyboard. onCreateView reads the arguments, init builds the views and the
 * composite adapter, and requestComments asks for the detail and one page of comments in a single
 * request. onHttpOK stores dubDetail, appends comments and calls showDetail, which rebuilds the
 * list's item-id order. Likes, comment posts and share stats are separate requests, told apart by
 * request code. comments, lastData and isLastPage carry paging state, and postButton's tag holds
 * the reply target between showInput and posting.
 */
package com.telnevia.b2s.dub;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.bean.ShareLink;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.dub.DubCommentBean;
import com.telnevia.b2s.bean.dub.DubCommentResp;
import com.telnevia.b2s.bean.dub.UserDubDetail;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ShareHelper;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.PullRefreshListView;
import com.telnevia.b2s.view.ResizeLayout;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import app.adapter.CompositeAdapter;
import app.adapter.DrawableGroup;
import app.adapter.SingleViewGroup;
import app.drawable.ColorBarDrawable;
import app.frame.ClickThrottle;
import com.telnevia.b2s.util.KeyboardUtil;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * 个人配音作品详情
 */
public class DubDetailFragment extends PageHost implements TextWatcher,
		View.OnClickListener, ListConstants, HttpRequest.HttpCallback, ApiCodes,
		PullRefreshListView.PullRefreshListener, ResizeLayout.OnKeyBoardChangeListener {
	
	/**
	 * Argument keys read in onCreateView; launch fills the two user keys, while ARG_TASK_ID is
	 * only read here and, when present, sent with the comment request.
	 */
	public static final String ARG_VIEW_USER_ID = "viewUserId";
	public static final String ARG_VIEW_USER_NAME = "viewUserName";
	
	public static final String ARG_TASK_ID = "taskId";
	
	/**
	 * 学生ID
	 */
	protected String viewUserId;
	/**
	 * 学生姓名
	 */
	private String viewUserName;

	/**
	 * Codes are offsets from 7200: comments 7201, like 7202, post 7203, share 7204, refresh 7211,
	 * and MSG_SHOW_INPUT 7212 follows right after the refresh code.
	 */
	public static final int REQ_DUB_BASE = 7200;
	/**
	 * 刷新
	 */
	public static final int REQ_REFRESH = REQ_DUB_BASE + 11;
	/**
	 * 请求评论列表
	 */
	protected static final int REQ_LOAD_COMMENTS = REQ_DUB_BASE + 1;
	/**
	 * 点赞状态
	 */
	protected static final int REQ_LIKE = REQ_LOAD_COMMENTS + 1;
	/**
	 * 评论发表
	 */
	private static final int REQ_COMMENT_POST = REQ_LIKE + 1;
	
	/**
	 * 分享
	 */
	private static final int REQ_SHARE = REQ_COMMENT_POST + 1;

	/**
	 * 显示底部栏
	 */
	private static final int MSG_SHOW_INPUT = 7212;
	
	/**
	 * 任务ID
	 */
	protected String taskId;

	/**
	 * 详细信息
	 */
	protected UserDubDetail dubDetail;
	/**
	 * 老师信息
	 */
	protected UserDubDetail.Teacher teacher;

	/**
	 * 评论内容
	 */
	protected ArrayList<DubCommentBean> comments = new ArrayList<DubCommentBean>();

	/**
	 * 快速点击
	 */
	protected ClickThrottle clickGuard = new ClickThrottle();

	/**
	 * 评论数标题
	 */
	private CustomTextView commentCountView;
	/**
	 * 评论列表
	 */
	protected PullRefreshListView listView;
	/**
	 * Avatar display options, built once in init with a placeholder drawable and a 20dp value.
	 */
	private DisplayImageOptions avatarOptions;
	/**
	 * 日期格式化用
	 */
	private Calendar calendar;
	/**
	 * Groups are added as spacer, header, title, comments, sofa, but the shown order comes from
	 * the id list that showDetail builds on each update.
	 */
	private CompositeAdapter adapter;
	private DrawableGroup spacerItem;
	private SingleViewGroup headerItem;
	private SingleViewGroup sofaItem;
	/**
	 * 视频播放器
	 */
	private DubVideoPlayer videoHelper;
	/**
	 * 评论列表适配器
	 */
	protected DubCommentAdapter commentAdapter;
	/**
	 * Inflated in init and held by headerItem, so the same header view is reused on every refresh.
	 */
	protected View headerView;
	private RecycleImageView avatarView;
	private ImageView avatarBgView;
	private CustomTextView nicknameView;
	private ImageView likeIcon;
	private CustomTextView likeNumView;
	private CustomTextView infoView;
	/**
	 * Created on the first showNetError(true) and then reused, both for network errors and for the
	 * "no dub yet" empty state.
	 */
	private View networkErrorView;
	private SingleViewGroup titleItem;
	/**
	 * Page name passed to every Logger2 event, to the video player and to the comment adapter.
	 */
	protected String statTag = "统计_个人配音作品页";
	/**
	 * 键盘顶部布局
	 */
	private View inputLayout;
	/**
	 * 输入框
	 */
	private EditText commentEdit;
	/**
	 * 发送按钮
	 */
	private View postButton;
	/**
	 * 配音ID
	 */
	protected String dubId;
	/**
	 * 过滤评论的用户ID
	 */
	protected String filterUserId;
	/**
	 * 页码
	 */
	protected int lastData;
	/**
	 * 是否最后一页
	 */
	protected boolean isLastPage;
	/**
	 * 网络错误提示文字
	 */
	private CustomTextView netErrorTextView;
	/**
	 * 分享数据
	 */
	protected ShareLink shareLink;
	/**
	 * 透明遮罩
	 */
	private View transparentMask;
	/**
	 * Bottom action bar; hidden while the input layout is open and shown again through
	 * MSG_SHOW_INPUT or when the keyboard closes.
	 */
	private View bottomBar;
	
	/**
	 * Opens a new detail page: id becomes dubId and pud is stored under "data", later read as
	 * filterUserId. The comment-avatar click reuses this with the commenter's id and nickname and
	 * a null filter.
	 */
	public static void launch(PageHost page, String id, String vuid, String vun, String pud) {
		new PageHost.IntentBuilder(page, new DubDetailFragment()).put("id", id)
			.put(ARG_VIEW_USER_ID, vuid)
			.put(ARG_VIEW_USER_NAME, vun)
			.put("data", pud)
			.start();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is kept across calls, so setup and the first request run only on the first
		// inflate, and only when arguments exist.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_dub_detail, container, false);
			bottomBar = rootView.findViewById(R.id.ll_bottom);
			Bundle args = getArguments();
			if (args != null) {
				dubId = args.getString("id");
				filterUserId = args.getString("data");
				viewUserId = args.getString(ARG_VIEW_USER_ID);
				viewUserName = args.getString(ARG_VIEW_USER_NAME);
				taskId = args.getString(ARG_TASK_ID);
				init();
				requestComments();
			}
			
			Logger2.onEvent(statTag,"页面进入");
		}
		return rootView;
	}

	/**
	 * Must run before any request, since the response handlers use listView, the adapters and the
	 * header views created here.
	 */
	protected void init() {
		if (getActivity() != null) {
			// With ADJUST_RESIZE the window shrinks for the keyboard, letting ResizeLayout report
			// keyboard changes to onKeyBoardChanged.
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		// Video and bottom sections stay invisible until showDetail reveals them when data first
		// arrives.
		ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_dub_video, View.INVISIBLE);
		ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_bottom, View.INVISIBLE);

		// 监听刷新消息
		registerEvent(REQ_REFRESH);
		calendar = Calendar.getInstance();

		listView = (PullRefreshListView) findView(R.id.lv);
		// ResizeLayout reports keyboard show and hide to onKeyBoardChanged, which depends on the
		// ADJUST_RESIZE mode set above.
		resizeLayout = (ResizeLayout) findView(R.id.resizeLayout);
		resizeLayout.setOnKeyBoardChangeListener(this);
		// 隐藏分割线
		listView.setDivider(null);
		// 下拉回调
		listView.setPullRefreshListener(this);
		// 合并适配器
		adapter = new CompositeAdapter();

		// 间隔布局
		spacerItem = new DrawableGroup();
		// spacerItem holds two drawables: showDetail uses item 0 as the gap after the header, and
		// passes item 1's id to the comment adapter as the separator.
		spacerItem.addDrawable(new ColorBarDrawable().setColorAndHeight(
				0xFFf2f2f2, DensityUtil.dpToPx(10.0F)));
		spacerItem.addDrawable(new ColorBarDrawable.EdgeDrawable().setSides(0xFFffffff,
				DensityUtil.dpToPx(15.0F), 0).setColorAndHeight(0xFFebebeb, DensityUtil.dpToPx(0.5f)));

		// 顶部视频布局
		videoHelper = new DubVideoPlayer(this, findView(R.id.rl_dub_video))
				.setPageName(statTag);

		// 顶部用户头像信息布局
		headerView = LayoutInflater.from(rootView.getContext()).inflate(
				R.layout.layout_deb_detail_user_info, listView, false);
		// 头像
		avatarView = (RecycleImageView) headerView.findViewById(R.id.mIvPhoto);
		// 头像背景
		avatarBgView = (ImageView) headerView.findViewById(R.id.mIvPhotoBg);
		// 昵称
		nicknameView = (CustomTextView) headerView
				.findViewById(R.id.tv_nickname);
		// 日期和播放次数
		infoView = (CustomTextView) headerView.findViewById(R.id.tv_info);
		// 点赞次数
		likeNumView = (CustomTextView) headerView
				.findViewById(R.id.tv_like_num);
		// 点赞Icon
		likeIcon = (ImageView) headerView.findViewById(R.id.iv_like);
		// Wraps the single header view as one adapter item, so showDetail can place it by id.
		headerItem = new SingleViewGroup(headerView);

		// 头像加载配置
		avatarOptions = ImageLoaderUtil.displayOptions(
				R.drawable.icon_bear_photo, DensityUtil.dpToPx(20.0F));

		// 点赞
		likeButton = headerView.findViewById(R.id.ll_like);
		// A like tap lands in onClick's ll_like case, which sends the like toggle.
		likeButton.setOnClickListener(this);
		

		inputLayout = rootView.findViewById(R.id.fl_input); // 输入布局
		transparentMask = rootView.findViewById(R.id.view_transparent); // 透明布局
		inputLayout.setOnClickListener(this);
		commentEdit = (EditText) rootView.findViewById(R.id.et_comment);
		// This fragment is the text watcher; afterTextChanged keeps postButton's selected state in
		// step with whether the box has text.
		commentEdit.addTextChangedListener(this);
		postButton = rootView.findViewById(R.id.btn_post);
		postButton.setOnClickListener(this);
		// 评论列表标题布局
		commentCountView = new CustomTextView(listView.getContext());
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				DensityUtil.dpToPx(45.0F));
		commentCountView.setLayoutParams(lp);
		commentCountView.setPadding(DensityUtil.dpToPx(15.0F), 0, 0, 0);
		commentCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		commentCountView.setTextColor(0xff999999);
		commentCountView.setBackgroundColor(0xffffffff);
		commentCountView.setGravity(Gravity.CENTER_VERTICAL);
		titleItem = new SingleViewGroup(commentCountView);
		// 评论内容
		this.commentAdapter = new DubCommentAdapter(this, calendar, statTag);

		// 沙发布局
		RelativeLayout sofaLayout = (RelativeLayout) LayoutInflater.from(
				rootView.getContext()).inflate(R.layout.item_sofa, listView, false);
		// Placeholder shown only when there are no comments; its click is handled in onClick.
		ViewHelper.ViewUtil.setText(sofaLayout, R.id.mTvSofa, "暂无评论，点击抢沙发！");
		sofaLayout.setPadding(0, DensityUtil.dpToPx(15.0F), 0, 0);
		sofaLayout.setBackgroundColor(0xffffffff);
		sofaLayout.setOnClickListener(this);
		sofaItem = new SingleViewGroup(sofaLayout);
		adapter.addGroup(spacerItem);
		adapter.addGroup(headerItem);
		adapter.addGroup(titleItem);
		adapter.addGroup(commentAdapter);
		adapter.addGroup(sofaItem);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Set in beforeTextChanged and read in afterTextChanged for the 150-character warning.
	 */
	private CharSequence lastInputText;
	
	

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		lastInputText = s;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Only warns; the hard 150-character limit is checked again when posting.
		if (lastInputText.length() > 150) {// 最多输入150
			showToast("最多可以输入150个字哦");
		}
		boolean hasText = !TextUtils.isEmpty(s);
		boolean selected = postButton.isSelected();
		// The selection flips only when text presence changes: typing the first character selects
		// the button, and deleting the last one clears it.
		if (hasText != selected) {
			postButton.setSelected(!selected);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	/**
	 * Makes showDetail reveal the video and bottom sections only once.
	 */
	private boolean layoutShown;
	
	private int pendingCount;
	@Override
	public void onMessage(int what, int arg1, Object arg2) {
		switch (what) {
		case REQ_REFRESH:
			doRefresh();
			return;
		case MSG_SHOW_INPUT:
			bottomBar.setVisibility(View.VISIBLE);
			return;
		// arg1 0 means cancelled and -1 means failed; any other value counts as success and sends
		// a share-stat request, whose reply shows "分享成功" in onHttpOK.
		case 103: // 分享结果
			if (arg1 == 0) {
				showToast("取消分享");
				return;
			}
			if (arg1 == -1) {
				showToast("分享失败");
				return;
			}
			// 分享配音,用户统计
			HttpRequest req = new HttpRequest();
			req.setRequestCode(REQ_SHARE)
			.setUrl(ApiUrls.DUB_SHARE_URL)
			.setCallback(this)
			.addParam("dubId", dubId)
			.send(this)
			;
			return;
		default:
			break;
		}
		super.onMessage(what, arg1, arg2);
	}
	/**
	 * Resets paging to the first page and clears comments, so the first-page response starts from
	 * an empty list.
	 */
	private void doRefresh() {
		lastData = 0;
		isLastPage = false;
		requestComments();
		comments.clear();
	}
	protected void requestComments() {
		// With no network: before any detail has loaded, the full-page error is shown; after that,
		// only the list's refresh and load-more spinners are stopped.
		if (!NetUtil.checkNet(getContext())) {// 无网络
			if (dubDetail == null) {
				showNetError(true);
			} else {
				listView.stopRefresh(null);
				listView.stopLoadMore();
			}
			return;
		}
		if (lastData != 0) {
			Logger2.onEvent(statTag,"评论列表分页加载");
		}
		// Once the server has marked the last page, further load-more calls send nothing.
		if (isLastPage) {
			return;
		}
		// One request returns the detail, the teacher, a page of comments and the share link;
		// lastData is the server's paging cursor, 0 for the first page.
		HttpRequest req = new HttpRequest().setUrl(ApiUrls.USER_DUB_INFO_URL)
				.setRequestCode(REQ_LOAD_COMMENTS).setCallback(this).addParam("dubId", dubId)
				.addParam("lastData", lastData);
		showLoading(comments.size() == 0);// 列表为空时显示加载
		if (!TextUtils.isEmpty(filterUserId)) {
			req.addParam("filterUserId", filterUserId);
		}
		if (!TextUtils.isEmpty(viewUserId)) {
			req.addParam("viewUserId", viewUserId);
		}
		if(!TextUtils.isEmpty(taskId)){
			req.addParam("taskId", taskId);
		}
		req.send(this);
	}

	@Override
	public void onRefresh() {// 刷新
		doRefresh();
	}

	@Override
	public void onLoadMore() {// 评论加载更多
		requestComments();
	}

	/**
	 * Rebuilds the whole item-id list on every call, so refreshes and later pages reuse the same
	 * code.
	 */
	private void showDetail(boolean isFirstPage) {
		if (!layoutShown) {
			layoutShown = true;
			ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_dub_video, View.VISIBLE);
			ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_bottom, View.VISIBLE);
		}

		adapter.clearItems();

		// ids is the adapter's own list; the order items are appended here is the order they
		// appear.
		ArrayList<Long> ids = adapter.getItemIds();
		boolean noComments = comments.size() == 0;
		long spac2Id = spacerItem.getItemId(1);
		// 视频布局绑定配音详情
		if (videoHelper.hasNoUrl()) {
			videoHelper.bindData(dubDetail);
		}
		ids.add(headerItem.getItemId(0));
		ids.add(spacerItem.getItemId(0));
		ids.add(titleItem.getItemId(0));
		ids.add(spac2Id);

		// With comments, their items follow the separator id and the list background is cleared;
		// with none, the sofa item is shown on a white background.
		if (!noComments) {
			// 绑定评论数据
			commentAdapter.addItems(ids, comments, spac2Id, true);
			commentAdapter.setDubDetail(dubDetail);
			listView.setBackgroundResource(0);
		} else { // 沙发布局
			ids.add(sofaItem.getItemId(0));
			listView.setBackgroundColor(0xffffffff);
		}

		// 标题
		ViewHelper.ViewUtil.setText(rootView, R.id.tv_dub_title, dubDetail.title);
		// isFirstPage is computed before lastData is updated, so the header and count are redrawn
		// only for the first page.
		if (isFirstPage) {
			updateHeader(); // 更新顶部布局
			commentCountView.setText("评论（" + dubDetail.commentsNum + "）");
		}
		adapter.notifyDataSetChanged();

		// scrollToTop is set after a successful post, so the refreshed list scrolls back to the
		// header.
		if (scrollToTop) {
			scrollToTop = false;
			listView.smoothScrollToPosition(0);
		}
	}

	/**
	 * 更改顶部布局信息
	 */
	protected void updateHeader() {
		// 头像
		UserBean.updateAvatar(dubDetail.avatar, avatarView,
				avatarBgView, avatarOptions);
		// 昵称
		nicknameView.setText(dubDetail.nickname);
		// 点赞状态
		likeIcon.setImageResource(dubDetail.likeStatus == 1 ? R.drawable.icon_praise_press
				: R.drawable.icon_praise_normal);
		likeNumView.setVisibility(dubDetail.likeNumber == 0 ? View.GONE
				: View.VISIBLE);
		likeNumView.setText(String.valueOf(dubDetail.likeNumber));
		likeNumView.setTextColor(dubDetail.likeStatus == 1 ? 0xff94dbff
				: 0xffc9c9c9);
		// 信息：日期+播放量
		calendar.setTimeInMillis(dubDetail.publishedTime);
		// Calendar.MONTH is zero-based, hence +1: a MONTH of 0 prints as 01.
		String info = String.format(Locale.getDefault(),
				"%04d-%02d-%02d %02d:%02d %d播放",
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), dubDetail.playTimes);
		infoView.setText(info);
	}

	@Override
	public void onHttpError(int req, int sc, String result, Throwable error) {
		hideLoading();
		switch (req) {
		case REQ_LOAD_COMMENTS:
			if (dubDetail == null) {
				showNetError(true);
			} else {
				listView.stopRefresh(null);
				listView.stopLoadMore();
			}
			break;
		case REQ_LIKE:
			showToast("网络错误，请稍后重试");
			break;
		case REQ_COMMENT_POST:
			// A failed post shows the result text passed in, not a fixed message.
			showToast(result);
			break;
		default:
			break;
		}
	}

	/**
	 * The true branch reapplies the blue error style each time, because the empty-dub case in
	 * onHttpOK restyles the same view gray.
	 */
	protected void showNetError(boolean showError) {
		if (showError) {
			if (networkErrorView == null) {
				networkErrorView = LayoutInflater.from(rootView.getContext())
						.inflate(R.layout.network_error, null);
				netErrorTextView = (CustomTextView) networkErrorView
						.findViewById(R.id.mTvNetError);
				networkErrorView.setPadding(0,0,0,0);
				View closeView = networkErrorView.findViewById(R.id.iv_close);
				int pdd = DensityUtil
						.dpToPx(15.0F);
				closeView.setPadding(pdd, pdd, pdd, pdd);
				closeView.setVisibility(View.VISIBLE);
				closeView.setOnClickListener(this);
				// The close icon leaves the page, and a tap on the error area retries through
				// onClick.
				ViewHelper.ViewUtil.setClickListener(networkErrorView, R.id.mRlNetError, this);
				bottomBar.setVisibility(View.INVISIBLE);
			}
			netErrorTextView.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.bg_net_error, 0, 0);
			ViewHelper.ViewUtil.setTextColor(netErrorTextView, R.color.white);
			networkErrorView.setBackgroundColor(0xff07a2ee);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			ViewHelper.ViewUtil.attachView(networkErrorView, (ViewGroup) rootView, lp);

		} else {
			// The false branch passes no parent to attachView to take the error view off the page.
			ViewHelper.ViewUtil.attachView(networkErrorView, null, null);
		}
	}

	@Override
	public boolean onHttpOK(String url, BaseResponse resp) {
		hideLoading();
		switch (resp.code) {
		case REQ_LOAD_COMMENTS:
			listView.stopRefresh(null);
			dubDetail = resp.getBean(UserDubDetail.class, new String[]{"data", "detail"});
			teacher = resp.getBean(UserDubDetail.Teacher.class, new String[]{"data", "teacher"});
			// An empty dubId means this user has no dub yet: the error view is restyled as a gray
			// empty state naming viewUserName, its retry click is removed, and comments and
			// shareLink are skipped.
			if(TextUtils.isEmpty(dubDetail.dubId)){
				showNetError(true);
				networkErrorView.setBackgroundColor(0xffe6e6e6);
				netErrorTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_empty, 0, 0);
				ViewHelper.ViewUtil.setVisibility(networkErrorView, R.id.mTvNetError2, View.INVISIBLE);
				ViewHelper.ViewUtil.setVisibility(networkErrorView, R.id.iv_close, View.VISIBLE);
				ViewHelper.ViewUtil.setTextColor(netErrorTextView, R.color.gray_b3b3b3);
				netErrorTextView.setText(viewUserName+"同学还木有完成配音哦~");
				ViewHelper.ViewUtil.setClickListener(networkErrorView, R.id.mRlNetError, null);
				return false;
			}
			DubCommentResp cpr = resp.getBean(DubCommentResp.class, new String[]{"data",
					"commentList"});
			// Comments are appended and shown only when the page has a list; the cursor and
			// last-page flag are still updated, and isLast 1 turns off load-more.
			if (cpr != null) {
				if (cpr.list != null) {
					comments.addAll(cpr.list);
					showDetail(lastData == 0);
				}
				lastData = cpr.lastData;
				isLastPage = cpr.isLast == 1;
				listView.setCanLoadMore(!isLastPage);
			}
			shareLink = resp.getBean(ShareLink.class, new String[]{"data", "shareLink"});
			break;
		case REQ_LIKE:
			sendEvent(7303, 0, null);
			// If the reply lacks likeStatus, the current status is flipped (1 becomes 0, anything
			// else 1); a missing likeNumber keeps the current count.
			int status = resp.getInt(dubDetail.likeStatus == 1 ? 0 : 1, new String[]{"data",
					"likeStatus"});
			int likeNumber = resp.getInt(dubDetail.likeNumber, new String[]{"data",
					"likeNumber"});
			dubDetail.likeStatus = status;
			dubDetail.likeNumber = likeNumber;
			likeNumView.setVisibility(dubDetail.likeNumber == 0 ? View.GONE
					: View.VISIBLE);
			likeIcon.setImageResource(status == 1 ? R.drawable.icon_praise_press
					: R.drawable.icon_praise_normal);
			likeNumView.setText(String.valueOf(likeNumber));
			likeNumView
					.setTextColor(status == 1 ? 0xff94dbff : 0xffc9c9c9);
			break;
		case REQ_SHARE:
			AppUtils.showToast("分享成功");
			break;
		// After posting: clear the box, close the input and keyboard, show the bottom bar 500ms
		// later, drop the reply target, then reload from the first page and scroll to the top.
		case REQ_COMMENT_POST:
			AppUtils.showToast("评论成功");
			commentEdit.setText("");
			scrollToTop = true;
			inputLayout.setVisibility(View.GONE);
			transparentMask.setVisibility(View.GONE);
			KeyboardUtil.toggle(false, inputLayout);
			sendMessage(MSG_SHOW_INPUT, 0, null, 500);
			postButton.setTag(null);
			doRefresh();
			break;
		default:
			break;
		}
		return false;
	}
	private boolean scrollToTop;
	private View likeButton;
	private ResizeLayout resizeLayout;
	
	
	
	@Override
	public void onClick(View v) {
		// Quick repeated taps are dropped for every view handled here.
		if (clickGuard.isFastClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.iv_close:
			Logger2.onEvent(statTag,"返回按钮");
			close(true);
			break;
		case R.id.mRlNetError:
			showNetError(false);
			bottomBar.setVisibility(View.VISIBLE);
			doRefresh();
			break;
		case R.id.ll_like:// 点赞
			Logger2.onEvent(statTag,"点赞按钮");
			// Sends the detail's commentId as dubId, with like -1 to unlike when already liked and
			// 1 otherwise; the reply updates the header in onHttpOK.
			new HttpRequest().setUrl(ApiUrls.SET_DUB_LIKE_URL).setRequestCode(REQ_LIKE)
					.addParam("dubId", dubDetail.commentId)
					.addParam("like", dubDetail.likeStatus == 1 ? -1 : 1)
					.setCallback(this)
					.send(this);
			break;
		case R.id.mIvPhoto:// 评论头像，点击该头像支持跳对方的配音页
			// A comment avatar carries its comment bean as tag; tapping it opens the commenter's
			// own detail page.
			DubCommentBean cb = (DubCommentBean) v.getTag();
			if (cb == null) {
				log("comment >>> null");
				return ;
			}
			launch(this, dubId, cb.reviewUid, cb.reviewNick, null);
			break;
		case R.id.fl_share:// 分享
			Logger2.onEvent(statTag,"分享按钮");
			// The share title uses the dub owner's nickname; the result comes back to onMessage as
			// code 103.
			String title = "我正在围观" + dubDetail.nickname
					+ "同学的配音作品，进来送朵小花鼓励一下吧！";
			String url = dubDetail.shareUrl;
			// 分享
			ShareHelper.share(this, shareLink, title, url);
			break;
		case R.id.fl_comment:
		case R.id.mRlSofa:
			Logger2.onEvent(statTag,"评论按钮点击");
			// A plain comment clears the reply target by passing null.
			commentEdit.setHint("我要评论...");
			showInput((String)null);
			break;
		case R.id.btn_post:// 发布评论
			// Posting trims the text and checks emptiness, network and the 150-character limit
			// before sending.
			String comment = commentEdit.getText().toString().trim();
			if (TextUtils.isEmpty(comment)) {
				showToast("请输入内容");
			} else {
				// 检测网络
				if (!NetUtil.checkNet(getActivity())) {
					showToast("无网络连接");
					return;
				} 
				// 长度限制
				if (comment.length()>150) {
					showToast("最多可以输入150个字哦");
					return;
				}
				HttpRequest req = new HttpRequest();
				// The tag set by showInput holds the user being replied to; an empty or null tag
				// sends no reviewedUid.
				String reUserId = (String) postButton.getTag();
				if (!TextUtils.isEmpty(reUserId)) {
					req.addParam("reviewedUid", reUserId);
				}
				req.setUrl(ApiUrls.DUB_POST_COMMENT_URL)
					.setCallback(this)
					.setRequestCode(REQ_COMMENT_POST)
					.addParam("dubId", dubDetail.commentId)
					.addParam("revDetail",comment)
					.addParam("_timestamp", (double) (System.currentTimeMillis() / 1000L))
					.send(this)
					;
			}
			break;
		case R.id.tv_go_dub:
			Logger2.onEvent(statTag,"我要配音按钮点击");
			// Opens the practice page with the video size and title, so it needs loaded detail
			// data.
			if (dubDetail == null) { // 数据为空，不允许
				return;
			}
			PageHost.IntentBuilder builder = 
				new PageHost.IntentBuilder(this, new DubPracticeFragment())
					.put("id", dubId)
					.put("vh", dubDetail.videoHeight)
					.put("vw", dubDetail.videoWidth)
					.put("DubTite", dubDetail.title);
			builder.start();
			break;
		case R.id.view_transparent:
			// Tapping the mask closes the keyboard and input; the bottom bar returns 300ms later
			// through MSG_SHOW_INPUT.
			KeyboardUtil.toggle(false, commentEdit);// 收键盘
			sendMessage(MSG_SHOW_INPUT, 0, null, 300);
			inputLayout.setVisibility(View.GONE);
			transparentMask.setVisibility(View.GONE);
			break;
		case R.id.rl_comment_root:
			Logger2.onEvent(statTag,"评论item点击");
			// A comment row stores its bean under tag_string; replying sets an "@nickname" hint
			// and makes that user the reply target.
			DubCommentBean commentBean = (DubCommentBean) v.getTag(R.id.tag_string);
			if (commentBean == null) {
				return;
			}
			commentEdit.setHint("@" + commentBean.reviewNick + " ");
			showInput(commentBean.reviewUid);
			break;
		default:
			super.onClick(v);
			break;
		}

	}
	/**
	 * 弹出评论框键盘
	 * @param replayId 回复的用户ID
	 */
	private void showInput(String replayId) {
		// Hides the bottom bar, shows the input and mask, keeps the reply target on postButton's
		// tag for the btn_post case, then opens the keyboard.
		bottomBar.setVisibility(View.GONE);
		inputLayout.setVisibility(View.VISIBLE);
		transparentMask.setVisibility(View.VISIBLE);
		postButton.setTag(replayId);
		KeyboardUtil.toggle(true, commentEdit);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// videoHelper is null when init never ran, for example when there were no arguments, hence
		// the checks in these lifecycle methods.
		if (videoHelper != null) {
			videoHelper.release();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (videoHelper != null) {
			videoHelper.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (videoHelper != null) {
			videoHelper.resume();
		}
	}

	@Override
	public void onKeyBoardChanged(int type) {
		// Once the keyboard closes, the input and mask are hidden and the bottom bar returns, even
		// without a tap on the mask.
		if (type == -2) { // 键盘收起
			inputLayout.setVisibility(View.GONE);
			transparentMask.setVisibility(View.GONE);
			bottomBar.setVisibility(View.VISIBLE);
		}
		
	}
	
	
}
