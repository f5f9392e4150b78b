/*
 * Shows the user's total of red flags or stars, chosen by the "type" argument, and lets the user
 * share it, ask for a flag or read details. When online, loadData reads the type and sends one of
 * two info requests; otherwise it shows the error overlay. onHttpOK stores the bean and calls
 * showRedFlag or showStar, which fill the shared views and pass the formatted count to showCount.
 * HTTP requests use the codes 1 (ask for flag), 2 (flag info) and 3 (star info). Failures show a
 * retryable error overlay, a toast or, for one error number, an invite-teacher dialog.
 */
package com.telnevia.b2s.account;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.RedFlagBean;
import com.telnevia.b2s.bean.task.StarBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.fragment.GrowTreeFragment;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.CommonParams;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ScreenShotUtil;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper.ViewUtil;
import app.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.DecimalFormat;

/**
 * 个人中心,红旗
 */
public class RedFlagFragment extends BaseTitleFragment implements ListConstants , HttpCallback , ApiCodes{
	
	/** 小红旗页面*/
	public static final String STAT_PAGE = "小红旗页面";
	
	/**
	 * REQUEST_ASK and REQUEST_INVITE are passed to showDialog and dismissDialog as ids for the
	 * question and invite dialogs; the HTTP requests use the codes 1 to 3 instead.
	 */
	public static final int REQUEST_BASE  = 8300;
	public static final int REQUEST_ASK = REQUEST_BASE + 2;
	private static final int REQUEST_INVITE = REQUEST_BASE + 1;
	
	/**
	 * Values of the "type" argument. TYPE_RED_FLAG loads flag data; any other value loads star
	 * data, including the 0 left when no arguments are given.
	 */
	public static final int TYPE_RED_FLAG = 1; 
	public static final int TYPE_STAR = 2; 
	public static final int TYPE_STAR_ALT = 3; 
	
	/**
	 * Compared with RedFlagBean.status: the ask button appears and an event is logged only for
	 * STATE_ON.
	 */
	public static final int STATE_ON  = 1;
	public static final int STATE_OFF = 2;
	
	private int type;
	
	private View flagContainer;
	private View shareView;
	private ImageView flagImage;
	private TextView nameView,numView,tipsBottom,tipsCenter;
	private TextView shareButton;
	private Button askFlagButton;
	
	private RedFlagBean redFlag;
	private StarBean star;
	
	private DisplayImageOptions inviteOptions;
	private RecycleImageView inviteTeaImage;
	private View inviteDialogView,questionDialogView;
	
	/**
	 * Formats counts above 9999 in units of ten thousand with one decimal; see showStar and
	 * showRedFlag.
	 */
	private DecimalFormat numFormat;
	
	private TextView rankTitle,rankQuestion;
	
	private ClickThrottle clickGuard = new ClickThrottle();
	
	/**
	 * Error overlay that showNetError adds to rootView on demand and hideNetError removes and sets
	 * back to null.
	 */
	private RelativeLayout networkErrorView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(rootView == null){
			rootView = inflater.inflate(R.layout.frag_redflag, null);
			
			setTitle("个人中心红旗页面");
			
			initViews();
			loadData();
		}
		
		return rootView;
	}

	private void initViews() {
		numFormat = new DecimalFormat("0.0");
		
		shareView = findView(R.id.ll_share_view);
		flagImage = (ImageView) findView(R.id.iv_red_flag);
		nameView = (TextView) findView(R.id.tv_name);
		numView = (TextView) findView(R.id.tv_num);
		tipsCenter = (TextView) findView(R.id.tv_tips_center);
		tipsBottom = (TextView) findView(R.id.tv_tips_bottom);
		shareButton = (TextView) findView(R.id.btn_share);
		askFlagButton = (Button) findView(R.id.btn_ask_for_flag);
		
		inviteOptions = ImageLoaderUtil.displayOptions(R.drawable.invite_tea, 15);
		
		Logger2.onEvent(STAT_PAGE, "进入");
	}
	
	private void loadData(){
		// Message 1803 is handled in onMessage by closing this page.
		registerEvent(1803);
		
		Bundle arg = getArguments();
		if(arg != null){
			type = arg.getInt("type");
		}
		
		boolean hasNet = NetUtil.checkNet(DensityUtil.context);
		if (hasNet) {
			showLoading(true) ;
			
			// TYPE_RED_FLAG asks for flag info; every other type falls through to the star
			// request. Without network, showNetError(0, ...) shows the connection wording and no
			// request is sent.
			if(type == TYPE_RED_FLAG){
				requestFlagInfo();
				return;
			}
			
			requestStarInfo();
			
		} else {
			showNetError(0, null);
		}
	}
	
	@Override
	public void onMessage(int what, int arg0, Object arg1) {
		switch (what) {
		case 1803:
			close(true);
			break;

		default:
			super.onMessage(what, arg0, arg1);
			break;
		}
	}
	
	/**
	 * The type parameter hides the field. A value of 1 picks the flag unit and anything else picks
	 * the star unit, with the count between the two text parts in a highlight colour.
	 */
	private void showCount(int type,String count) {
		SpannableStringBuilder msg = new SpannableStringBuilder();
		msg.append("一共得到");
		AppUtils.appendColor(msg, count, 0xfff4e023);
		if(type == 1){
			msg.append("个小红旗 \u2014");
		}else{
			msg.append("颗星星 \u2014");
		}
		
		numView.setText(msg);
	}
	
	@Override
	public void onClick(View v) {
		if(clickGuard.isFastClick()){
			//过滤一定时间内的重复点击
			return;
		}
		switch (v.getId()) {
		case R.id.btn_ask_for_flag://我要小红旗
			Logger2.onEvent(STAT_PAGE, "要小红旗");
			// Requires network. Event 2206 is sent even if the flag data has not arrived, but the
			// ask request, carrying redFlag.task_id, is sent only once redFlag is loaded.
			if (!NetUtil.checkNet(getActivity())) {
				showToast("请检查你的网络状况~");
				return;
			}
			sendEvent(2206, 0, null);
			if(redFlag != null){
				showLoading(true);
				requestAskFlag(redFlag.task_id);
			}
			break;
		case R.id.btn_share://分享
			share();
			break;
			
		case R.id.iv_invite_tea://邀请老师
			dismissDialog(REQUEST_INVITE);
			Logger2.onEvent("邀请老师", "分享邀请");
			
			// The invite link carries the shared request parameters as a sorted query string; the
			// share goes to the WEIXIN target with the user's real name in the content.
			String name = PrefKeys.UserSession.getCurrentUser().realName;
			RequestParams urlParams = new RequestParams();
			CommonParams.getInstance().fillCommonParams(urlParams);
			
			String linkUrl = "http://s.edu.example/wapnew/Redflag/inviteTeacher?"+urlParams.toSortedQuery();
			
			Logger2.share(this, 3)
			.setUrl(linkUrl)
			.setExtras("邀请成功", "取消邀请", "邀请失败")
			.setTitle("老师，我完成了练习，求点评！还可领取一份绘本礼包~")
			.setContent(name+"完成了练习，快来点评，鼓励一下孩子吧。")
			.shareTo(SHARE_MEDIA.WEIXIN);
			break;
			
		case R.id.iv_dialog_close://关闭邀请弹框
			Logger2.onEvent("邀请老师", "关闭");
			dismissDialog(REQUEST_INVITE);
			break;
			
		case R.id.tv_tips_bottom://星星底部提示
			// The bottom tip opens the details dialog only on the star page; on the flag page it
			// shows show_info and does nothing when tapped.
			if(type == TYPE_STAR){
				showQuestionDialog();
			}
			
			break;
			
		case R.id.btn_question_ok:
			dismissDialog(REQUEST_ASK);
			break;
			
			
		// The title bar's right icon shares a screenshot of shareView, as share() does on the flag
		// page.
		case R.id.right:
			Bitmap bmp = ScreenShotUtil.capture(shareView);
			Logger2.share(this, 2)
			.setImage(bmp)
			.setExtras("分享成功", "取消分享", "分享失败")
			.setContent("")
			.show();
			break;
		case R.id.mRlNetError:
			// Retry is refused with a toast while still offline; otherwise reload removes the
			// overlay and sends the request again.
			if (!NetUtil.checkNet(v.getContext())) {
				showToast("请检查你的网络状况~");
				return;
			}
			
			reload();
			
			break;
			
		default:
			Logger2.onEvent(STAT_PAGE, "返回");
			super.onClick(v);
			break;
		}
	}
	
	private void reload(){
		hideNetError();
		showLoading(true);
		
        // The overlay has already been removed, so a failed retry makes showNetError inflate a
        // fresh one.
        if(type == TYPE_RED_FLAG){
        	requestFlagInfo();
			return;
		}
        
        requestStarInfo();
	};
	
	private void showQuestionDialog(){
		if(rootView == null || star == null){
			return;
		}
		
		// The question dialog view is inflated once and reused; its two texts are set again from
		// star each time it is shown.
		if(questionDialogView == null){
			questionDialogView = View.inflate(rootView.getContext(), R.layout.dialog_rank_question, null);
			rankTitle = (CustomTextView)questionDialogView.findViewById(R.id.tv_rank_title);
			rankQuestion = (CustomTextView)questionDialogView.findViewById(R.id.tv_rank_question);
			rankQuestion.setTextSize(17);
			CustomButton okButton = (CustomButton)questionDialogView.findViewById(R.id.btn_question_ok);
			okButton.setOnClickListener(this);
		}
		rankTitle.setText(star.detailTitle);
		rankQuestion.setText(star.detailInfo);
		showDialog(REQUEST_ASK, questionDialogView, true, R.style.NormalDialog);
	}
	
	private void share() {
		// On the flag page the share button captures shareView as a bitmap; on the star page it
		// opens the grow-tree page instead.
		if(type == TYPE_RED_FLAG){
			Bitmap bmp = ScreenShotUtil.capture(shareView);
			Logger2.share(this, 2)
			.setImage(bmp)
			.setExtras("分享成功", "取消分享", "分享失败")
			.setContent("")
			.show();
			
			return;
		}
		
		//星星成长树页面
		IntentBuilder iBuilder = new IntentBuilder(this , new GrowTreeFragment());
		iBuilder.start();
	}
	
	private void requestAskFlag(String taskId){
		// Request code 1 sends the reply to the ask-flag branches of onHttpOK and onHttpError;
		// code 2 is flag info and code 3 is star info.
		HttpRequest hr = new HttpRequest().setCallback(this).setRequestCode(1);
		hr.setUrl(ApiUrls.ASK_RED_FLAG_BY_STUDENT_URL);
		hr.addParam("taskId", taskId);
		hr.send( this);
	}
	
	private void requestFlagInfo(){
		HttpRequest hr = new HttpRequest().setCallback(this).setRequestCode(2);
		hr.setUrl(ApiUrls.RECENT_RED_FLAG_STATUS_URL);
		hr.send( this);
	}
	
	private void requestStarInfo(){
		HttpRequest hr = new HttpRequest().setCallback(this).setRequestCode(3);
		hr.setUrl(ApiUrls.USER_STAR_NUM_URL);
		hr.send( this);
	}
	
	private void showStar(StarBean starBean) {
		if(starBean == null){
			return;
		}
		
		ViewUtil.setVisibility(rootView, R.id.iv_flag_bg, View.VISIBLE);
		nameView.setText(PrefKeys.UserSession.getCurrentUser().realName);
		// The counts come from the star field, which onHttpOK has just set to the same bean passed
		// in. A zero total greys the star, hides the centre tip and skips setting the share icon,
		// but the share button stays visible.
		boolean isGray = star.num_sum == 0;
		shareButton.setVisibility(View.VISIBLE);
		tipsCenter.setVisibility(isGray ? View.GONE : View.VISIBLE);
		if(!isGray){
			setRightIcon(R.drawable.icon_share_gray1);
		}
		
		tipsBottom.setVisibility(View.VISIBLE);
		tipsBottom.setText("获得星星记录");
		shareButton.setText("查看星星成长树");
		
		tipsCenter.setText("在乐学屋跟外教上英语课，\n并按时完成了练习");
		
		int flag = isGray ? R.drawable.img_star_gray : R.drawable.img_star;
		flagImage.setBackgroundResource(flag);
		String num = "" ;
		// Example: 12345 becomes 1.2345, formatted as "1.2" plus the ten-thousand unit; 9999 stays
		// "9999".
		if(star.num_sum > 9999){
			num = numFormat.format(star.num_sum/10000d)+"万";
		}else{
			num = star.num_sum +"";
		}
		showCount(type, num);
	}
	
	private void showRedFlag(RedFlagBean redFlag) {
		if(redFlag == null){
			return;
		}
		
		ViewUtil.setVisibility(rootView, R.id.iv_flag_bg, View.VISIBLE);
		nameView.setText(PrefKeys.UserSession.getCurrentUser().realName);
		// A zero total greys the flag and hides the share button; the ask button shows only while
		// status is STATE_ON.
		boolean isGray = redFlag.num_sum == 0 ;
		shareButton.setVisibility(isGray ? View.GONE : View.VISIBLE);
		askFlagButton.setVisibility(redFlag.status == STATE_ON ? View.VISIBLE : View.GONE);
		tipsCenter.setVisibility(View.VISIBLE);
		
		int flag = isGray ? R.drawable.img_flag_gray : R.drawable.img_flag;
		flagImage.setBackgroundResource(flag);
		
		tipsBottom.setVisibility(View.VISIBLE);
		tipsBottom.setText(redFlag.show_info);
				
		if(redFlag.status == STATE_ON){
			Logger2.onEvent(STAT_PAGE, "可以要小红旗");
		}
		
		String num = "" ;
		if(redFlag.num_sum > 9999){
			num = numFormat.format(redFlag.num_sum/10000d)+"万";
		}else{
			num = redFlag.num_sum +"";
		}
		
		showCount(type, num);
	}
	
	private void showNetError(int type,String strMsg){
		
		if(rootView==null){
			return;
		}
		// Inflated on first use and added to rootView, which must be a RelativeLayout. It fills
		// that layout except for a 50 dp top margin, and later calls reuse it until hideNetError
		// drops it.
		if(networkErrorView==null){
			networkErrorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.network_error, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
			params.topMargin = DensityUtil.dpToPx(50);
			RelativeLayout parent = (RelativeLayout) rootView;
			parent.addView(networkErrorView,params);
		}
		
		networkErrorView.setVisibility(View.VISIBLE);
		
		// For type 1 (load failure), a non-empty server message replaces the first line and blanks
		// the retry hint; every other type shows the connection-failure wording.
		if(type == 1){
			String err = "加载数据失败";
			String err2 = "点击重新加载";
			if(!TextUtils.isEmpty(strMsg)){
				err = strMsg;
				err2 = "";
			}
			ViewUtil.setText(networkErrorView, R.id.mTvNetError, err);
			ViewUtil.setText(networkErrorView, R.id.mTvNetError2, err2);
		}else{
			ViewUtil.setText(networkErrorView, R.id.mTvNetError, "网络连接失败");
			ViewUtil.setText(networkErrorView, R.id.mTvNetError2, "请查看网络设置");
		}
		
		// The page content stays hidden while the overlay is up; hideNetError makes it visible
		// again.
		ViewUtil.setVisibility(rootView, R.id.rl_root, View.GONE);
	}
	
	private void hideNetError(){
		
		if (networkErrorView==null) {
			return;
		}
		
		// Detaches the overlay and drops the reference, so the next showNetError inflates and adds
		// a new one.
		ViewUtil.attachView(networkErrorView, null, null);
		networkErrorView = null;
		ViewUtil.setVisibility(rootView, R.id.rl_root, View.VISIBLE);
	}
	
	@Override
	public void onHttpError(int requestCode, int errorNo, String strMsg, Throwable e) {
		hideLoading();
		switch (requestCode) {
		case 1:
			// Error number 10109 on the ask request opens the invite-teacher dialog instead of a
			// toast; other ask failures show the server message or a default text.
			if(errorNo == 10109){
				//弹出邀请老师对话框
				showInviteDialog();
				break;
			}
			showToast(TextUtils.isEmpty(strMsg) ? "要小红旗失败" : strMsg);
			
			break;
			
		case 2:
		// Failed info requests show the load-failure overlay, which retries when tapped through
		// the mRlNetError case in onClick.
		case 3:
			showNetError(1, strMsg);
			break;

		default:
			break;
		}
	}

	private void showInviteDialog() {
		if(rootView == null){
			return;
		}
		
		// Unlike the question dialog, the invite view is inflated anew on each call, with both of
		// its clicks sent to onClick.
		inviteDialogView = View.inflate(rootView.getContext(), R.layout.dialog_invite_tea, null);
		inviteTeaImage = (RecycleImageView)inviteDialogView.findViewById(R.id.iv_invite_tea);
		
		ViewUtil.setClickListener(inviteDialogView, R.id.iv_invite_tea, this);
		ViewUtil.setClickListener(inviteDialogView, R.id.iv_dialog_close, this);
		
		Logger2.onEvent("邀请老师", "弹出邀请");
		inviteTeaImage.init(R.drawable.invite_tea , inviteOptions);
		
		showDialog(REQUEST_INVITE,inviteDialogView, true, R.style.NormalDialog );
	}
	
	@Override
	public boolean onHttpOK(String requestStr, BaseResponse response) {
		hideLoading();
		switch (response.code) {
		case 1:
			// The toast uses requestStr when it is non-empty. The ask button is then hidden and
			// the bottom tip changes to the waiting text; the method returns false on every path.
			showToast(TextUtils.isEmpty(requestStr)?"要小红旗成功":requestStr);
			askFlagButton.setVisibility(View.GONE);
			tipsBottom.setText("本周完成了课程和练习，等待老师发小红旗吧！");
			break;

		case 2:
			redFlag = response.getBean(RedFlagBean.class, new String[]{"data"});
			showRedFlag(redFlag);
			break;
			
		case 3:
			star = response.getBean(StarBean.class, new String[]{"data"});
			showStar(star);
			break;
			
		default:
			break;
		}
		return false;
	}
}
