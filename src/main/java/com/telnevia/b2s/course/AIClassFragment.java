/*
 * Runs the screen for an AI-led class. It plays prerecorded teacher and classmate videos through
 * AIPlayerMgr, shows the learner's own camera through TalkController, and animates star rewards.
 * Start-up goes onCreateView → initData, which schedules the teacher-enter message (280002) for
 * the start time and downloads the dot file. A successful download calls getMembers, whose HTTP
 * result in onHttpOK builds the student list, fixes the server-time offset and starts the op
 * record before creating a VideoHolder per video slot. From then on handleMessage and onMessage
 * react to player, talk-core and delayed events. They share the holders list (teacher at index 0),
 * teaEnterTime and diffTimestamp.
 */
package com.telnevia.b2s.course;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.AIClassAct;
import com.telnevia.b2s.activity.MultiVideoAct;
import com.telnevia.b2s.bean.ClassGroupBean;
import com.telnevia.b2s.bean.ClassMemberBean;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.classbean.ClassMsg;
import com.telnevia.b2s.bean.course.AIExeBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.config.AppConfig;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.course.AIPlayerMgr.PlaySlot;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.util.ToastUtil;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.b2s.view.MediaPlayerManager.PlayerCallback;
import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.Room.RoomGroup;
import com.telnevia.talkcore.common.Room.RoomMember;
import com.telnevia.talkcore.common.Room.RoomStudent;
import com.telnevia.talkcore.common.TalkConstants;
import com.telnevia.talkcore.core.FileLogger;
import com.telnevia.talkcore.core.Logger2;
import com.telnevia.talkcore.core.TalkController;
import com.telnevia.talkcore.payload.IntLongBundle;
import com.gardenor.afast.view.RecycleImageView;

import z.store.ConfigStore.PrefsStore;
import app.download.DownloadCallbacks;
import app.download.DownloadCallbacks.CommitFileCallback;
import app.download.DownloadCallbacks.PostDownloadCallback;
import app.download.DownloadCallbacks.PostUiCallback;
import app.download.DownloadManager;
import app.download.DownloadTask;
import app.ext.frame.NotifyCenter;
import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.ViewHelper.DensityUtil;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import pub.devrel.easypermissions.EasyPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/**
 * The fragment is its own handler for UI messages, HTTP callbacks, animation callbacks,
 * media-player callbacks and the "network_changed" notification. So most flows come back into this
 * class through handleMessage, onMessage, onHttpOK/onHttpError, onAnimationEnd or update.
 */
public class AIClassFragment extends PageHost implements ValueAnimator.AnimatorUpdateListener, Animation.AnimationListener, ListConstants, HttpCallback, ApiCodes, PlayerCallback, TalkConstants, Observer {
	
	/** 播放器管理器 */
	private AIPlayerMgr playerMgr;
	
	/** 课程缓存目录 */
	private File cacheDir;
	
	/**
	 * Set on the first surface-show notification from the player, so the "video visible" op (type
	 * 2) is recorded only once per fragment.
	 */
	private boolean surfaceReady;
	/**
	 * Guards finishClass so the end-of-class star refresh runs a single time even if 280004
	 * arrives again.
	 */
	private boolean endDone;
	
	public static final int STATE_IDLE = 0;
	public static final int STATE_ACTIVE = 1;
	
	/**
	 * These codes serve as delayed message codes for sendMessage/onMessage and as HTTP request
	 * codes that onHttpOK and onHttpError match against.
	 */
	public static final int REQ_ENTER_TEA = 10200;
	public static final int REQ_LEAVE_TEA = 10201;
	public static final int REQ_SYNC_STAR = 10202;
	public static final int REQ_DOWN_DOT = 10205;
	public static final int REQ_MEMBER = 10207;
	public static final int REQ_RECORD = 10209;
	public static final int REQ_VIDEO_UP = 10211;
	public static final int REQ_SHOW_STAR = 10212;
	public static final int REQ_HIDE_STAR = 10213;
	public static final int REQ_MEMBER_LIST = 10214;
	public static final int REQ_SELF_REPORT = 10215;
	public static final int REQ_VIDEO_STATE = 10216;
	public static final int REQ_STUDENT_INFO = 10217;
	public static final int REQ_DOT_LIST = 10218;
	public static final int REQ_AI_STAR = 10219;
	public static final int REQ_REPORT_OPS = 10220;
	
	/**
	 * Message code of the 30-second record loop: sendInitRecord posts it first, and
	 * updateRecordLastTime posts it again each time it fires.
	 */
	public static final int REQ_AUTO_RECORD = 10208;
	/**
	 * Millisecond timestamp set in sendInitRecord; it keys the op record in SyncManager and the
	 * delayed upload scheduled by addRecordCourse.
	 */
	private String recordKey = null;
	/**
	 * Built lazily in recordExercise from AI_CLASS_TOPIC_KEY plus the course id; it stays null
	 * until the first exercise message arrives.
	 */
	private String exerciseKey = null;
	
	/**
	 * Name of the downloaded dot file inside the course cache dir; after class start, its
	 * existence lets downloadDotFile skip the download.
	 */
	public static final String h5RecordFileName = "h5Record.txt";
	
	private ScrollView videoScroll;
	private RelativeLayout teachMaterialLayout;
	/** 老师放大视频时的背景 */
	private RelativeLayout teachBgLayout;
	/** 学生视频的layout */
	private LinearLayout videoLayout;
	private ImageView handImage;
	private TextView handTimerText;
	private View starAnimaView;
	private RecycleImageView accImage;
	private View starView;
	private View bagAnimView;
	private View starEndView;
	private View zoomView;
	/** 老师视频的承载layout */
	private FrameLayout teaVideoFrame;
	private TextView receiveTipsText;
	private ImageView receiveTipsIcon;
	private TextView handTipsText;
	private View handTipsLayout;
	private TextView fullStarText;
	
	private TalkController talkCore;
	private ClassInfo classInfo;
	private ClassMsg classMsg;
	private long startStamp;
	private boolean started = false;
	
	/** 存储老师和每个学生的data */
	private ArrayList<VideoHolder> holders;
	/** 老师的holder */
	private VideoHolder teacherHolder;
	/** 自己的星星view */
	private View selfStarView;
	
	private CourseBeans.AISource aiSource;
	
	public static final String AI_CLASS_TAG = "AIClASS";
	public static final String AI_CLASS_TOPIC_KEY = "AIClASS_KEY_TOPIC";
	
	public static boolean selfSurfaceFlag;
	
	/**
	 * Preference namespace under which saveStudentsInfo stores, and getStudentsInfo reads, the
	 * learner's star count per course id.
	 */
	public static String starStoreKey = "aicourse";
	
	/**
	 * Set when message 270002 reports that the local video is ready; uploadSelfVideoBlock needs
	 * both this flag and a known teacher-enter time.
	 */
	private boolean blitzInited;
	
	private View errorView;
	private TextView errorText;
	
	/**
	 * Set on the first call and never cleared in this class, so downloadDotFile runs its body at
	 * most once per fragment.
	 */
	private boolean dotDownloading;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view tree is kept across onCreateView calls, so views and data are initialised only
		// the first time.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_aiclass, null);
			initViews();
			initData();
		}

		return rootView;
	}
	
	private void initViews() {
		teachMaterialLayout = (RelativeLayout) findView(R.id.mRlTeachMaterial);
		teachBgLayout = (RelativeLayout) findView(R.id.mRlTeachBg);
		videoLayout = (LinearLayout) findView(R.id.mLlVideo);
		handImage = (ImageView) findView(R.id.mIvHand);
		videoScroll = (ScrollView) findView(R.id.mSvVideo);
		handTimerText = (TextView) findView(R.id.mTvHandingTimer);
		starAnimaView = findView(R.id.mRlViewAnimaStar);
		bagAnimView = findView(R.id.mViewAnimBag);
		accImage = (RecycleImageView) findView(R.id.mIvAcc);
		starView = findView(R.id.mRlStar);
		zoomView = findView(R.id.mLlZoom);
		teaVideoFrame = (FrameLayout) findView(R.id.mFlTeaVideo);
		fullStarText = (TextView) findView(R.id.mTvFullStar);
		starEndView = findView(R.id.mViewStarEnd2);
		receiveTipsIcon = (ImageView) findView(R.id.mIvReceiveTips);
		receiveTipsText = (TextView) findView(R.id.mTvReceiveTips);
		animStarView2 = findView(R.id.mIvAnimaStar2);
		handTipsText = (TextView) findView(R.id.mTvHandTips);
		handTipsLayout = findView(R.id.mLlHandTips);

		errorView = findView(R.id.view_error);
		errorText = (TextView) errorView.findViewById(R.id.tv_error_content1);

		// TouchBlocker consumes touches on the student-video scroll while the star panel is
		// visible, so the list scrolls only when it is hidden.
		videoScroll.setOnTouchListener(new TouchBlocker());
	}
	
	/**
	 * Reads the ClassMsg held by the host activity. If it or its aiSource is missing, it shows a
	 * toast and skips all further set-up, leaving the player and talk core unset.
	 */
	private void initData() {
		classMsg = ((AIClassAct)getActivity()).mCm;
		if (classMsg == null || classMsg.mInfo == null || classMsg.mInfo.aiSource == null) {
			showToast("上课信息错误");
			log("上课信息错误 mCm == null || mCm.mInfo == null || mCm.mInfo.aiSource == null");
			return;
		}
		
		aiSource = classMsg.mInfo.aiSource;
		// Labels 4 and 6 select lesson mode; it decides how students are matched to holders and
		// which view moves on and off stage.
		isLessonMode = classMsg.mInfo.lessonLabel == 4 || classMsg.mInfo.lessonLabel == 6;
		
		playerMgr = new AIPlayerMgr();
		cacheDir = StoragePaths.getAiCourseFile(classMsg.mInfo.courseId);
		// The start time arrives in seconds and the player works in milliseconds, hence the factor
		// 1000.
		playerMgr.init(this, classMsg.mInfo.startTime * 1000L, aiSource.videoBaseUrl, cacheDir, -1, this);
		
		talkCore = TalkController.getInstance();
		classInfo = talkCore.classInfo;
		talkCore.init(rootView.getContext());
		talkCore.log("lessonLabel=" + classMsg.mInfo.lessonLabel);
		
		NotifyCenter.addObserver("network_changed", this);
		
		initLogPrefix();
		((AIClassAct)getActivity()).initEnterData();
		
		if (holders == null) {
			holders = new ArrayList<>();
		}
		
		/** 未到上课时间则延时到开课时刻再进入 */
		if (getServerTime() < classMsg.mInfo.startTime * 1000L) {
			int time = (int) (classMsg.mInfo.startTime * 1000L - getServerTime());
			log("initData >>> 当前时间未开课 还有 ms=" + time + "开课");
			sendMessage(280002, 0, 0, time);
		}
		
		// The permission state is read before requesting permissions, so the dot download starts
		// here only when storage access was already held.
		boolean hasPermissions = EasyPermissions.hasPermissions(getContext(), PermissionUtil.STORAGE_PERMISSIONS);
		requestPermissions();
		if (hasPermissions) {
			downloadDotFile();
		}
	}
	
	public boolean requestPermissions() {
		return PermissionUtil.checkFragmentPermissions(this, new int[]{18920, 18911, 18941});
	}
	
	private StringBuilder logPrefix;
	
	/**
	 * Builds "uid=courseId=courseType=textbookId=roomId=", which the own-star branch extends with
	 * the bundle's first and second values before uploading. Without class data the prefix stays
	 * empty.
	 */
	private void initLogPrefix() {
		logPrefix = new StringBuilder();
		if (classInfo == null || classMsg == null || classMsg.mInfo == null) {
			return;
		}
		logPrefix.append(classInfo.mUserId).append("=").append(classMsg.mInfo.courseId).append("=").append(classMsg.mInfo.courseType).append("=").append(classMsg.mInfo.textbookId).append("=").append(classMsg.mInfo.roomId).append("=");
	}

	/**
	 * Called on member-list success. It resets opsLog to this course with an empty ops array,
	 * records op type 1 (which also uploads), then starts the 30-second last-time loop.
	 */
	private void sendInitRecord() {
		recordKey = "" + System.currentTimeMillis();
		opsLog.put("courseId", classMsg.mInfo.courseId);
		opsLog.put("ops", new JSONArray());
		
		// 先记录上课时间
		recordOp(1);
		sendMessage(REQ_AUTO_RECORD, 0, null, 30 * 1000);
	} 
	
	/**
	 * Three routes lead to the member list. Before start the dot file is always downloaded. After
	 * start an existing file lets it post REQ_DOT_LIST straight away. Otherwise it downloads
	 * first. Each download ends in DownloadCallback.onPostUI, which calls getMembers on success.
	 */
	public void downloadDotFile() {
		if (dotDownloading) {
			return;
		}
		dotDownloading = true;
		if (TextUtils.isEmpty(aiSource.videoDotUrl)) {
			log("打点数据下载错误 mAISource.videoDotUrl = null");
			return;
		}
		log("mAISource.videoDotUrl=" + aiSource.videoDotUrl);
		String scriptUrl = StoragePaths.getAiOutput3Path(aiSource.videoDotUrl);
		File courseDir = StoragePaths.getAiCourseFile(classMsg.mInfo.courseId);
		if (!courseDir.exists()) {
			courseDir.mkdirs();
		}
		File dotFile = new File(courseDir, h5RecordFileName);
		// The loading indicator stays up until syncSurfaceState, checkClassEnd, onHttpError, or
		// onHttpOK before the start time hides it.
		showLoading(true);
		
		// 启动下载脚本
		if (getServerTime() < classMsg.mInfo.startTime * 1000L) {
			log("开始下载打点数据文件");
			DownloadManager.startDownload(scriptUrl, aiSource.videoDotUrl, dotFile, new DownloadCallback());
		} else if (dotFile.exists()) {
			log("课中打点文件存在，直接获取学员列表");
			sendMessage(REQ_DOT_LIST, 0, null, 0);
		} else {
			log("课中打点文件不存在，先下载");
			DownloadManager.startDownload(scriptUrl, aiSource.videoDotUrl, dotFile, new DownloadCallback());
		}
	}
	
	/**
	 * Download result handler. onPostDownload commits the file only when it exists and returns
	 * that flag. onPostUI cancels the task by its tag2 and, on failure, shows the error on the
	 * activity; on success it requests the member list. onPostUI always returns false.
	 */
	public class DownloadCallback implements DownloadCallbacks, PostDownloadCallback, PostUiCallback {
		@Override
		public boolean onPostDownload(DownloadTask task, boolean fileExisted) {
			if (fileExisted) {
				log("下载打点文件成功，重命名脚本文件");
				CommitFileCallback.commitFile(task);
			}
			return fileExisted;
		}

		@Override
		public boolean onPostUI(DownloadTask task, boolean fileExisted) {
			DownloadManager.cancel(task.tag2);
			if (!fileExisted) {
				log("进入教室失败,请检查你的网络");
				showToast("进入教室失败,请检查你的网络");
				if (getActivity() != null) {
					((AIClassAct)getActivity()).showDownError("进入教室失败,请检查你的网络");
				}
				return false;
			}
			log("下载打点文件成功");
			// 获取学员列表
			getMembers();
			return false;
		}
	}
	
	/**
	 * Asks the server for the class members under REQ_MEMBER_LIST. The response is handled in
	 * onHttpOK (build the layout) or onHttpError (show the retry view).
	 */
	public void getMembers() {
		if (classMsg == null || classMsg.mInfo == null) {
			return;
		}
		log("getMember 获取成员列表");
		HttpRequest request = new HttpRequest().setUrl(ApiUrls.LIST_MEMBERSHIP_URL).setRequestCode(REQ_MEMBER_LIST).setCallback(this);
		request.addParam("courseId", classMsg.mInfo.courseId).addParam("courseType", classMsg.mInfo.courseType).addParam("appointId", classMsg.mInfo.appointId);
		request.send(this);
	}
	
	/**
	 * Defaults to true but is overwritten in initData from the lesson label.
	 */
	private boolean isLessonMode = true;
	private ArrayList<RoomStudent> joinList = new ArrayList<>();
	/**
	 * Uid list from the last star message. The own-star check and addStar read it from index 1;
	 * the loop that animates other students reads it from index 0.
	 */
	private long[] starUids = null;
	private boolean containsSelf = false;
	/**
	 * Position of the learner's own holder in holders. It is 1 for slot counts other than 5 and 7;
	 * otherwise it is the student's list index plus one. The star flight and the stage rule depend
	 * on it.
	 */
	private int selfPos = 1;
	/**
	 * Passed to startBeizerAnimation as pos and chooses the receive-tip icon, where 1 selects the
	 * group icon.
	 */
	private int selfPosValue;
	/**
	 * Target point of the star flight when pos is 1.
	 */
	private int[] starStartPos = new int[2];
	
	/**
	 * Hands the courseware layout to the H5 controller and the groups to classInfo, then reorders
	 * students so the learner comes first and the others keep their order. For example [A, self,
	 * B] becomes [self, A, B]. Null entries are dropped, and both studentList and classInfo get
	 * the new list.
	 */
	private void updateStudentList() {
		talkCore.getH5Controller().attach(teachMaterialLayout);
		classInfo.setStuGroup(groupList);
		// 自己排在列表最前面
		ArrayList<RoomStudent> stuList = new ArrayList<>();
		for (int i = 0; i < studentList.size(); i++) {
			RoomStudent student = studentList.get(i);
			if (student != null) {
				if (student.userId == classInfo.mUserId) {
					stuList.add(0, student);
				} else {
					stuList.add(student);
				}
			}
		}
		
		studentList = stuList;
		
		classInfo.setNewStudentList(stuList);
	}
	
	private void resolveLessonLayout() {
		// Maps the lesson label to a slot count that includes the teacher: 4→5, 12/18/24→4, 6→7,
		// anything else→2. For example, label 6 gives the teacher plus six student tiles.
		int number = 2;
		if (classMsg.mInfo.lessonLabel == 4) {
			number = 5;
		} else if (classMsg.mInfo.lessonLabel == 12 || classMsg.mInfo.lessonLabel == 18 || classMsg.mInfo.lessonLabel == 24){
			number = 4;
		} else if (classMsg.mInfo.lessonLabel == 6) {
			number = 7;
		}
		
		initVideo(number);
	}
	
	private DisplayImageOptions avatarBitmapOptions;
	
	/**
	 * The argument is a slot count, not a label. It builds the teacher holder at index 0, then one
	 * holder per remaining slot, attaches recorded videos to them and assigns holder indexes. If
	 * the teacher has already entered, playback starts.
	 */
	private void initVideo(int lessonLabel) {
		log("initVideo lessonLabel=" + lessonLabel);
		int imageSize = 300;
		avatarBitmapOptions = ImageLoaderUtil.displayOptions(R.drawable.account_boy_photo, imageSize);
		
		accImage.init(UserSession.getCurrentUser().avatar.path, avatarBitmapOptions);
		
		{// 初始化老师的必要信息
			teacherHolder = new VideoHolder();
			teacherHolder.bind(0L, VideoHolder.ROLE_TEACHER);
			teacherHolder.bindStudent(null);
			teacherHolder.setDurations(aiSource.teacherVideoList, aiSource.teacherVideoDuration);
			teaVideoFrame.addView(teacherHolder.videoRoot);
			
			holders.add(teacherHolder);
		}
		
		// A teacher tile without layout params is not built any further, since later sizing reads
		// those params.
		if (teacherHolder.videoRoot == null || teacherHolder.videoRoot.getLayoutParams() == null) {
			talkCore.log("AIClassFrag 调用initVideo()方法中的 holder.mVideoRoot == null|| holder.mVideoRoot.getLayoutParams() == null 导致崩溃");
			return;
		}
		
		measureHolderSize();
		
		// 初始化其他人
		int initVideoListNum = 0;
		// For 5 or 7 slots the count follows the real student list when it differs. For example, 7
		// slots with 4 students gives 5, and selfPos becomes the learner's list index plus one.
		if (lessonLabel == 5 || lessonLabel == 7) {
			if (lessonLabel != classInfo.mStudentsNew.size()) {
				lessonLabel = classInfo.mStudentsNew.size() + 1;
			}
			RoomStudent selfStudent = classInfo.mId2StuNew.get(classInfo.mUserId);
			if (selfStudent == null) {
				return;
			}
			selfPos = classInfo.mStudentsNew.indexOf(selfStudent) + 1;
		} else {
			selfPos = 1;
		}
		
		// In lesson mode slot i takes student i-1. A missing student leaves an unbound holder in
		// the list. Recorded student videos are attached where their uid matches, and bindCount
		// collects the matches.
		for (int i = 1; i < lessonLabel; i++) {
			// 绑定video到holder中
			VideoHolder holder = new VideoHolder();
			holders.add(holder);
			if (isLessonMode) {
				RoomStudent student = i - 1 < classInfo.mStudentsNew.size() ? classInfo.mStudentsNew.get(i - 1) : null;
				if (student == null) {
					continue;
				}
				
				if (student.userId == classInfo.mUserId) {
					holder.bind(classInfo.mUserId, VideoHolder.ROLE_SELF);
				} else {
					holder.bind(student.userId, VideoHolder.ROLE_STUDENT);
				}
				
				holder.bindStudent(student);
				
				int studentVideoNum = 0;
				int bindCount = 0;
				if (aiSource.studentVideoList == null) {
					studentVideoNum = 0;
				} else {
					studentVideoNum = aiSource.studentVideoList.size();
				}
				// Without any student videos the method returns here, so setHolderIndex and the
				// playback start below are skipped.
				if (studentVideoNum == 0) {
					return;
				}
				
				for (int j = 0; j < studentVideoNum; j++) {
					CourseBeans.StudentVideoList studentVideoList = aiSource.studentVideoList.get(j);
					if (studentVideoList != null && studentVideoList.uid == student.userId) {
						holder.setDurations(studentVideoList.videoList, studentVideoList.videoDuration);
						bindCount++;
					}
				}
				
				initVideoListNum += bindCount;
			} else {
				// Outside lesson mode every student slot is bound to the learner's own uid as a
				// plain student tile.
				holder.bind(classInfo.mUserId, VideoHolder.ROLE_STUDENT);
			}
		}
		
		// 按uid没有绑上任何视频时，按列表顺序依次绑定，跳过自己
		if (initVideoListNum == 0) {
			log("initVideo >>> 绑定uid对应的VideoList失败，则按照遍历顺序绑定");
			int studentVideoNum = 0;
			if (aiSource.studentVideoList == null) {
				studentVideoNum = 0;
			} else {
				studentVideoNum = aiSource.studentVideoList.size();
			}
			if (studentVideoNum == 0) {
				return;
			}
			for (int i = 1; i < lessonLabel; i++) {
				if (initVideoListNum < studentVideoNum) {
					CourseBeans.StudentVideoList studentVideoList = aiSource.studentVideoList.get(initVideoListNum);
					if (studentVideoList != null) {
						VideoHolder holder = holders.get(i);
						if (holder != null) {
							if (holder.roleType == VideoHolder.ROLE_SELF) {
								i++;
								holder = holders.get(i);
								if (holder == null) {
									continue;
								}
							}
							initVideoListNum++;
							holder.setDurations(studentVideoList.videoList, studentVideoList.videoDuration);
						}
					}
				}
			}
		}
		
		log("initVideo >>> initVideoListNum=" + initVideoListNum);
		
		// setHolderIndex sets up each holder by role. The index must equal the list position,
		// because player slots reach their holder through holders.get(holderIndex).
		for (int i = 0; i < lessonLabel; i++) {
			holders.get(i).setHolderIndex(i);
		}
		
		// 老师已进入，则同步播放
		if (teaEnterTime != -1L) {
			syncDownFile("initVideo", 1);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.self_surface_view:
				break;
			case R.id.mIvMeetClose:
				log("点击家长会关闭按钮");
				removeEvent(REQ_DOWN_DOT);
				sendEvent(3801, 0, null);
				break;

			case R.id.mLlZoom: //屏幕放缩
				// The ratios are computed once on the first zoom. [0] and [1] are material/root
				// height and width; [2] and [3] are their inverses. For example, a 600 px material
				// in an 800 px root gives [0]=0.75 and [2]≈1.33.
				if (scaleFactors[0] == 0.0F) {
					scaleFactors[0] = teachMaterialLayout.getMeasuredHeight() * 1F / rootView.getMeasuredHeight();
					scaleFactors[1] = teachMaterialLayout.getMeasuredWidth() * 1F / rootView.getMeasuredWidth();
					scaleFactors[2] = rootView.getMeasuredHeight() * 1F / teachMaterialLayout.getMeasuredHeight();
					scaleFactors[3] = rootView.getMeasuredWidth() * 1F / teachMaterialLayout.getMeasuredWidth();
				}

				measureHolderSize();
				// Clearing videoSize makes handleVideoUp measure the courseware area again after
				// the zoom.
				videoSize[0] = 0;
				// While the star panel is visible the material is being enlarged: off-stage tiles
				// collapse to 1×1 px. Otherwise they get their default size back.
				if (starView.getVisibility() == View.VISIBLE) { // 放大
					adjustMargins(true);
					int size = holders == null ? 0 : holders.size();
					for (int i = 1; i < size; i++) {
						VideoHolder holder = holders.get(i);
						if (!holder.onStage) {
							// Same rule as in adjustMargins, leaveStage and showStudentVideo: the
							// own slot and lesson mode move videoContainer, otherwise the whole
							// videoRoot. These places must choose the same view.
							ViewGroup container = ((i == selfPos || isLessonMode) ? holder.videoContainer : holder.videoRoot);
							ViewGroup.LayoutParams Lp = container.getLayoutParams();
							Lp.width = 1;
							Lp.height = 1;
						}
					}
				} else {
					adjustMargins(false);
					int size = holders == null ? 0 : holders.size();
					for (int i = 1; i < size; i++) {
						VideoHolder holder = holders.get(i);
						if (!holder.onStage) {
							ViewGroup container = ((i == selfPos || isLessonMode) ? holder.videoContainer : holder.videoRoot);
							ViewGroup.LayoutParams Lp = container.getLayoutParams();
							Lp.width = defaultSize[0];
							Lp.height = defaultSize[1];
						}
					}
				}
				break;
			case R.id.view_error:
				showNetError(false);
				getMembers();
				break;
		}
	}
	
	/**
	 * Keeps on-stage videos at the same relative spot when the courseware area is resized.
	 * Enlarging multiplies margins by root/material, shrinking by material/root. For example,
	 * leftMargin 150 with ratio 1.25 becomes 187.
	 */
	private void adjustMargins(boolean enlarge) {
		if (holders == null) {
			return;
		}
		for (int i = 1; i < holders.size(); i++) {
			VideoHolder holder = holders.get(i);
			if (!holder.onStage) {
				continue;
			}
			ViewGroup container = ((i == selfPos || isLessonMode) ? holder.videoContainer : holder.videoRoot);
			RelativeLayout.LayoutParams Lp = (RelativeLayout.LayoutParams) container.getLayoutParams();
			if (enlarge) {
				Lp.leftMargin = (int) (Lp.leftMargin * scaleFactors[3]);
				Lp.topMargin = (int) (Lp.topMargin * scaleFactors[2]);
			} else {
				Lp.leftMargin = (int) (Lp.leftMargin * scaleFactors[1]);
				Lp.topMargin = (int) (Lp.topMargin * scaleFactors[0]);
			}
		}
	}
	
	/**
	 * Despite its name, msg is the layout resource that gets inflated. The inflated view is
	 * returned so the caller can fill in more fields.
	 */
	public View showDialog(int res, int msg, String content) {
		if (rootView == null) {
			return null;
		}
		
		log("显示Dialog >>> " + res);
		View layout = View.inflate(rootView.getContext(), msg, null);
		if (!TextUtils.isEmpty(content)) {
			ViewUtil.setText(layout, R.id.mTvContent, content);
		}
		
		showDialog(res, layout, false, R.style.NormalDialog);

		return layout;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Handled codes return true. The own-star branch returns false, and unknown codes go to
		// the superclass.
		switch (msg.what) {
			case 1210:
			case 1211:
			case 10003:
			case 270007:
				break;

			case 1301:
				handleVideoUp(msg);
				break;

			case AIPlayerMgr.MsgUiHandle: {
				log("AIPlayerMgr.AIP_Notify");
				PlaySlot playSlot = (PlaySlot) msg.obj;
				// Surface-show notification. The first one records op 2, and every one applies the
				// player's visibility to the slot's holder.
				if (msg.arg1 == AIPlayerMgr.MsgSurfaceShow) {
					log("AIPlayerMgr.AIP_Notify msg.arg1 == AIPlayerMgr.AIMGR_NOTIFY_SURFACEVIEW_STATE");
					if (!surfaceReady) {
						surfaceReady = true;
						recordOp(2);
					}
					syncSurfaceState(msg.arg2, playSlot);
				} else if (msg.arg1 == AIPlayerMgr.MsgAllFinish) {
					log("AIPlayerMgr.AIP_Notify msg.arg1 == AIPlayerMgr.AIMGR_NOTIFY_PLAY_FINISH");
					syncSurfaceState(View.INVISIBLE, playSlot);
					syncVideoDesc(playSlot);
					// 删除文件夹
					deleteDir(playSlot);
				} else if (msg.arg1 == AIPlayerMgr.MsgPlayState) {
					log("AIPlayerMgr.AIP_Notify msg.arg1 == AIPlayerMgr.AIMGR_NOTIFY_PLAY_FINISH_ITEM");
					deleteFileFor(msg.arg2, playSlot);
				}
			}
			break;
			
			case 270001: {
				String uidStr = (String) msg.obj;
				final long uid;
				try {
					uid = Long.parseLong(uidStr);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
				if (uid == -1L) {
					break;
				}
				// arg1 1 means the camera is on, which shows the member's video frame.
				if (msg.arg1 == 1) {
					setCameraState(uid, true, false);
				}
			}
			break;
			
			case 270002: {
				blitzInited = true;
				// 展示自己的上课界面
				showSelfVideoBlock();
				// 上传自己的视频流
				uploadSelfVideoBlock();
			}
			break;
			// 10109 takes every trailing on-stage holder off stage.
			case 10109: {
				// Walks back from the last slot, since a slot taken off stage may leave the list,
				// and stops at the first slot that is not on stage.
				for (int i = holders.size() - 1; i >= 1; i--) {
					VideoHolder holder = holders.get(i);
					if (holder == null || !holder.onStage) {
						break;
					}
					leaveStage(holder);
				}
			}
			break;

			case 270004: {
				if (msg.obj != null) {
					long uid;
					try {
						uid = Long.parseLong((String) msg.obj);
					} catch (Exception e) {
						e.printStackTrace();
						uid = -1L;
					}

					// Speaking state: the teacher uses a flag, students go into a list without
					// duplicates.
					if (classInfo.teaIsValid() && (uid == classInfo.mTea.uid)) {
						classMsg.mTeaSpeaking = true;
					} else if (!classMsg.mSpeakingStu.contains(uid)) {
						classMsg.mSpeakingStu.add(uid);
					}
				}
			}
			break;

			case 270006: {
				if (msg.obj != null) {
					Long uid = -1L;
					// The uid may arrive as a String or a Long; any other type keeps -1 and is
					// ignored.
					if (msg.obj instanceof String) {
						uid = Long.parseLong((String) msg.obj);
					} else if (msg.obj instanceof Long){
						uid = (Long) msg.obj;
					}
					
					if (uid == -1L) {
						log("E_REMOTE_VOICE_NONE >>> uid == -1");
						break;
					}
					
					if (classInfo.teaIsValid() && (uid == classInfo.mTea.uid)) {
						classMsg.mTeaSpeaking = false;
					} else if (classMsg.mSpeakingStu.contains(uid)) {
						classMsg.mSpeakingStu.remove(uid);
					}
				}
			}
			break;
			/** 进入教室 */
			case 280002: {
				log("IConst.AI_ENTER_TEA");
				// Only the first enter message counts. A negative obj delay puts the enter time
				// that many ms before start; otherwise it is clamped to the start. Example: delay
				// -5000 gives start*1000 - 5000.
				if (teaEnterTime == -1L) {
					int delayTime = (Integer) msg.obj;

					if (delayTime < 0) {
						teaEnterTime = classMsg.mInfo.startTime * 1000L + delayTime;
					} else {
						teaEnterTime = classMsg.mInfo.startTime * 1000L + 0L;
					}
					
					log("IConst.AI_ENTER_TEA mTeaEnterTime=" + teaEnterTime);
					// 开始播放
					playerMgr.resetStartTime(teaEnterTime + diffTimestamp);
					
					syncDownFile("IConst.AI_ENTER_TEA", 1);
					
					if(null!=teacherHolder){
						teacherHolder.setDesc(classMsg.mClassIsEnd ? "课程已结束" : "");
					}
				}
			}
			break;
			
			case 280003: {
				// arg2 is the end offset in ms from the class start. -1 means unknown; otherwise a
				// current time past start plus offset marks the class ended.
				endItemTime = msg.arg2;
				log("IConst.AI_END_TIME 结束时间 mEndItemTime=" + endItemTime);
				long nowTime = getServerTime();
				if (endItemTime != -1 && nowTime > classMsg.mInfo.startTime * 1000L + endItemTime) {
					classMsg.mClassIsEnd = true;
					log("IConst.AI_END_TIME 课程已结束");
				}
			}
			break;
			
			case 1302:
			// The star payload is JSON for an IntLongBundle. values holds the uids, first and
			// second extend the upload line, and third is the offset passed to checkShowStarToast.
			case 280001: {
				if (!(msg.obj instanceof String)) {
					log(">>> 抛到UI层的星星数据 !(msg.obj instanceof String)");
					return true;
				}
				
				String json = (String) msg.obj;
				if (TextUtils.isEmpty(json)) {
					log(">>> 抛到UI层的星星数据 json=null");
					return true;
				}
				log("IConst.AI_STAR >>>  " + json);
				final IntLongBundle aiStarBean = JsonWrapper.fromJson(json, IntLongBundle.class);
				if (aiStarBean == null) {
					log(">>> 抛到UI层的星星数据 aiStarBean == null");
					return true;
				}
				starUids = aiStarBean.values;
				if (starUids != null && starUids.length > 1) {
					for (int i = 1; i < starUids.length; i++) {
						// If the learner is among the receivers, the star is uploaded with the log
						// prefix and the learner's own animation plays; the handler then returns
						// false.
						if (starUids[i] == classInfo.mUserId) {
							log("IConst.AI_STAR 做自己的动画");
							containsSelf = true;
							if (classInfo != null && classMsg != null && classMsg.mInfo != null) {
								StringBuilder sb = new StringBuilder(logPrefix.toString());
								sb.append(aiStarBean.first);
								sb.append("=");
								sb.append(aiStarBean.second);
								log("自己得星星上传接口 >>> " + sb.toString());
								SyncManager.recordClassStar(sb.toString());
							}
							/** 显示自己动画 */
							showStarAnim();
							return false;
						}
					}
					containsSelf = false;
					if (!containsSelf) {
						// Other students' animations play only while the class runs, the page is
						// alive and the star offset is later than the recorded server time.
						if (!classMsg.mClassIsEnd && !isPageInvalid() && checkShowStarToast(aiStarBean.third)) {
							int size = starUids == null ? 0 : starUids.length;
							for (int i = 0; i < size; i++) {
								log("IConst.AI_STAR 他人动画 mReceivers[i]=" + starUids[i]);
								playStarAnimByUid(starUids[i]);
							}
						}
						break;
					}
					addStar();
				}
			}
			break;
			
			case 280004: {
				// Restores the saved star count before finishClass copies the levels to every
				// tile.
				getStudentsInfo();
				finishClass();
			}
			break;

			case 280005: {
				recordExercise(msg);
			}
			break;

			case 280006: {
				if (classMsg.mClassIsEnd) {
					log("课程已结束，不在执行视频放大操作");
					break;
				}
				if (msg.arg1 == 1) {
					enlargeVideo();
				} else {
					shrinkVideo();
				}
			}
			break;

			case 280007: {
				if (classMsg.mClassIsEnd) {
					log("课程已结束，不在执行上下墙操作");
					break;
				}
				handleVideoUp(msg);
			}
			break;
			
			default:
				super.handleMessage(msg);
				break;
		}
		return true;
	}
	
	/**
	 * Stage event: obj is long[] {uid, reference width, reference height, x, y}. arg1 90 puts the
	 * student on the wall; any other value takes them down.
	 */
	private void handleVideoUp(Message msg) {
		// The courseware size is cached and re-measured only after a zoom clears it.
		if (videoSize[0] == 0) {
			videoSize[0] = teachMaterialLayout.getMeasuredWidth();
			videoSize[1] = teachMaterialLayout.getMeasuredHeight();
		}
	
		if (holders == null || holders.size() == 0) {
			talkCore.log("AcMgr.MSG_Video_UP: mVideoHolder = null || mVideoHolder.size() == 0");
			return;
		}
		measureVideoSize();
		final long[] classMsgArr = (long[]) msg.obj;
		RoomStudent student;
		if (classMsgArr == null || classMsgArr[0] < 0L) {
			return;
		}
		
		final long uid = classMsgArr[0];
		student = classInfo.mId2StuNew.get(uid);
		if (msg.arg1 == 90) {
			showStudentVideo(student, classMsgArr);
		} else {
			leaveStageByUid(uid);
		}
	}
	
	private void setAllHolderState(int state) {
		int size = holders == null ? 0 : holders.size();
		for (int i = 0; i < size; i++) {
			VideoHolder holder = holders.get(i);
			if (holder != null) {
				holder.setVisibilityState(state);
			}
		}
	}
	
	/**
	 * Stops at the first null entry; otherwise it animates every holder with that uid.
	 */
	private void playStarAnimByUid(long id) {
		int size = holders == null ? 0 : holders.size();
		for (int i = 0; i < size; i++) {
			VideoHolder holder = holders.get(i);
			if (holder == null) {
				return;
			}
			if (id == holder.uid) {
				holder.playStarAnim();
			}
		}
	}
	
	/**
	 * 显示自己的上课界面
	 */
	private void showSelfVideoBlock() {
		if (classInfo == null){
			log("initSelfVideo mInfo == null");
			return;
		}
		VideoHolder selfHolder = findHolderByUid(classInfo.mUserId);
		if (selfHolder == null) {
			return;
		}
		selfHolder.attachSelfSurface();
	}

	/**
	 * 老师已进入且本地视频初始化完成后上传自己的视频流
	 */
	private void uploadSelfVideoBlock() {
		if (teaEnterTime == -1L) {
			log("老师还没有进入教室，不上传视频流");
			return;
		}
		if (!blitzInited) {
			log("blitz还未完成初始化，不上传视频流");
			return;
		}
		if (classInfo == null){
			log("initSelfVideo mInfo == null");
			return;
		}
		VideoHolder selfHolder = findHolderByUid(classInfo.mUserId);
		if (selfHolder == null) {
			return;
		}
		selfHolder.setSelfUpload();
	}
	
	/**
	 * 检测是否该显示星星的Toast
	 */
	private boolean checkShowStarToast(int acTime) {
		if (classMsg.mInfo == null || classMsg.mInfo.serverTime == 0L) {
			return false;
		}
		long classEndTime = classMsg.mInfo.startTime * 1000L + acTime;
		long curTime = classMsg.mInfo.serverTime * 1000L;
		log("checkShowStarToast >>> mCm.mInfo.startTime=" + (classMsg.mInfo.startTime * 1000L) + ", mDiffTimestamp=" + diffTimestamp + ", acTime=" + acTime + ", " + (classEndTime > curTime) + ", starTime=" + classEndTime + ", showStarTime=" + curTime);
		if (classEndTime > curTime) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isItemValid(PlaySlot item) {
		if (item != null) {
			log("AIPlayerMgr >>> syncSurfaceState item.holderIndex=" + item.holderIndex);
		}
		if (item == null) {
			return false;
		}
		if (holders == null ||  holders.size() == 0) {
			return false;
		}
		
		return item.index < holders.size();
	}

	/**
	 * The first surface event also ends the loading screen, even when the slot is ignored.
	 */
	private void syncSurfaceState(int state, PlaySlot item) {
		hideLoading();
		if (!isItemValid(item)) {
			return;
		}
		log("syncSurfaceState state=" + state + ", item.holderIndex=" + item.holderIndex);
		VideoHolder holder = holders.get(item.holderIndex);
		if (holder == null) {
			return;
		}
		holder.setVisibilityState(state);
	}
	
	private long teaEnterTime = -1L;
	
	private void syncVideoDesc(PlaySlot item) {
		if (!isItemValid(item)) {
			return;
		}
		log("syncVideoDesc item.holderIndex=" + item.holderIndex);
		VideoHolder holder = holders.get(item.holderIndex);
		if (holder == null) {
			return;
		}
		holder.setDesc(item.statusText);
	}
	
	/**
	 * Stops at the first null holder. The end-of-class text also hides video frames, though the
	 * learner's own frame never turns INVISIBLE (see setVisibilityState).
	 */
	public void setDescAll(String content) {
		int size = holders == null ? 0 : holders.size();
		for (int i = 0; i < size; i++) {
			VideoHolder holder = holders.get(i);
			if (holder == null) {
				return;
			}
			holder.setDesc(content);
			if (TextUtils.equals(content, "课程已结束")) {
				holder.setVisibilityState(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * The cached file is the slot's file name plus ".mp4" inside cacheDir.
	 */
	private void deleteFileFor(int index, PlaySlot item) {
		if (item == null) {
			return;
		}
		String fileName = item.fileName(index);
		File file = new File(cacheDir, fileName + ".mp4");
		
		if (file == null) {
			return;
		}
		if (file.exists()) {
			log("syncDelFile 删除文件 " + file.getAbsolutePath());
			file.delete();
		}
	}
	
	private void deleteDir(PlaySlot item) {
		if (!isItemValid(item)) {
			return;
		}
		VideoHolder holder = holders.get(item.holderIndex);
		if (holder == null) {
			return;
		}
		if (holder.roleType == VideoHolder.ROLE_TEACHER) {
			log("deleteDir 删除文件夹 mCacheDir=" + cacheDir);
			StoragePaths.deleteDir(cacheDir);
		}
	}
	
	/**
	 * Server clock minus local clock in ms, set from the member list; 0 until then. getServerTime
	 * and the player start time add it.
	 */
	private long diffTimestamp = 0L;
	
	/**
	 * -1 before any pause, 1 while paused, 0 after resume; onResume resumes the player only after
	 * a real pause.
	 */
	private int pauseState = -1;
	
	/**
	 * Type 1 requires a known teacher-enter time; type 0 (checkDown) may also mark every tile
	 * "teacher not here yet". Once the teacher has entered, it stops if the class ended, otherwise
	 * starts the player and tries to upload the learner's video.
	 */
	private void syncDownFile(String typeStr, int type) {
		log("syncDownFile >>> typeStr=" + typeStr + " , mTeaEnterTime=" + teaEnterTime);
		if (type == 1 && teaEnterTime == -1L) {
			return;
		}
		
		int size = holders == null ? 0 : holders.size();
		for (int i = 0; i < size; i++) {
			VideoHolder holder = holders.get(i);
			if (holder != null && teaEnterTime == -1L) {
				holder.setDesc("老师还未到");
			}
		}
		
		if (teaEnterTime != -1L) {
			if (checkClassEnd()) {
				return;
			}

			playerMgr.start();
			
			// 开始上传视频
			uploadSelfVideoBlock();
		}
	}
	
	private boolean checkClassEnd() {
		long curTime = getServerTime();
		// 当前时间超过老师进入时间+结束item时间，则课程已经结束
		if (teaEnterTime != -1L && endItemTime != -1 && curTime > teaEnterTime + endItemTime) {
			classMsg.mClassIsEnd = true;
			log("课程已经结束不在启动下载播放逻辑");
			hideLoading();
			setDescAll("课程已结束");
			return true;
		}
		return false;
	}
	
	private void leaveStageByUid(long uid) {
		VideoHolder holder = findHolderByUid(uid);
		if (holder == null) {
			return;
		}
		
		leaveStage(holder);
	}
	
	/**
	 * For the learner or in lesson mode, the container goes back inside its tile at the default
	 * size with zero margins, and the camera stays on only in lesson mode. Other students' tiles
	 * are removed and their streams hidden. Every holder ends off stage with its star animation
	 * cleared.
	 */
	private void leaveStage(VideoHolder holder) {
		if (holder.onStage) {
			if (holder.uid == classInfo.mUserId || isLessonMode) {
				measureHolderSize();

				ViewGroup video = holder.videoRoot;
				
				talkCore.setCameraEnabled(isLessonMode);
				
				holder.statusText.setVisibility(View.GONE);
				
				ViewUtil.attachView(holder.videoContainer, video, null);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.videoContainer.getLayoutParams();
				lp.leftMargin = 0;
				lp.topMargin = 0;
				lp.height = defaultSize[1];
				lp.width = defaultSize[0];
			} else {
				// 下讲台时直接移除holder
				ViewUtil.attachView(holder.videoRoot, null, null);
				holders.remove(holder);
				// 忽略他的视频流
				talkCore.showVideo(false, String.valueOf(holder.uid), null);
			}
		}
		holder.onStage = false;
		holder.clearStarAnim();
	}
	
	/** 展示学生视频上墙 */
	private void showStudentVideo(RoomStudent student, long[] data) {
		if (student == null) {
			return;
		}
		
		VideoHolder holder = findHolderByUid(student.userId);
		View video;
		
		if (holder == null) { // 创建holder
			holder = new VideoHolder();
			holder.bind(student.userId, VideoHolder.ROLE_STUDENT);
			holders.add(holder);
			holder.bindStudent(student);
			
			ViewUtil.attachView(holder.videoRoot, teachMaterialLayout, null);
			video = holder.videoRoot;
		} else if (holder.onStage) { // 已经在讲台上，更新offset
			if (!isLessonMode && student.userId != classInfo.mUserId) {
				video = holder.videoRoot;
			} else {
				video = holder.videoContainer;
			}
		} else { // 非讲台上，上讲台
			if (student.userId == classInfo.mUserId) {
				talkCore.setCameraEnabled(true);
			}
			video = holder.videoContainer;
			ViewUtil.attachView(video, teachMaterialLayout, null);
			
			holder.statusText.setText("正在上墙");
			holder.statusText.setVisibility(View.VISIBLE);
		}
		
		// 设置offset
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) video.getLayoutParams();
		int offsets[] = computeVideoPosition(data);
		lp.leftMargin = offsets[0];
		lp.topMargin = offsets[1];
		lp.height = holderSize[1] * 10 / 13;
		lp.width = holderSize[0] * 10 / 13;
		video.setLayoutParams(lp);

		holder.onStage = true;
		holder.clearStarAnim();
	}

	/**
	 * mSayCnt counts a leading part of mSays, so it is lowered only when the removed uid lies
	 * inside that part. Removal uses Long.valueOf so the uid is removed as an object, not as a
	 * list index.
	 */
	private void removeSay(long uid) {
		int index = classInfo.mSays.indexOf(uid);
		if (index > -1) {
			if (index < classInfo.mSayCnt) {
				classInfo.mSayCnt--;
			}
			classInfo.mSays.remove(Long.valueOf(uid));
		}
	}
	
	/**
	 * videoSize holds the courseware area, holderSize the teacher frame, defaultSize the teacher
	 * tile root and scaleFactors the zoom ratios; each is measured lazily once.
	 */
	private int[] videoSize = new int[2];
	private int[] holderSize = new int[2];
	private int[] defaultSize = new int[2];
	private float[] scaleFactors = new float[4];
	
	/** 把上墙数据里的坐标换算成课件区域里的偏移位置 */
	private int[] computeVideoPosition(long[] classMsg) {
		int[] offsets = new int[2];
		float scale = videoSize[0] / (classMsg[1] * 1f);
		offsets[0] = (int) (classMsg[3] * scale);
		float scaleY = videoSize[1] / (classMsg[2] * 1f);
		offsets[1] = (int) (classMsg[4] * scaleY);
		return offsets;
	}
	
	/**
	 * 成员进入回调
	 * @param member
	 */
	private void onMemberChanged(RoomMember member) {
		if (member == null || member.uid == classInfo.mUserId
				|| holders == null || holders.size() == 0) { // 自己不处理
			return;
		}

		VideoHolder holder;
		if (member.isHidden) {	// 老师
			holder = holders.get(0);
			holder.uid = member.uid;
		} else { // 学生
			holder = findHolderByUid(member.uid);
		}

		if (holder == null) {
			return;
		}

		// 播放视频流
		talkCore.showVideo(true, String.valueOf(member.uid), holder.surfaceView);

		holder.videoFrame.setVisibility(View.VISIBLE);
		holder.nameText.setText(member.nick);
		
		if (member.isHidden) {
			joinInfoRoom = member;
		} else {
			RoomStudent student = classInfo.mId2StuNew.get(member.uid);
			if(null!=student){
				holder.photoView.init(student.avatar, avatarBitmapOptions);
				holder.starText.setText("" + student.level);
			}
			holder.statusText.setVisibility(View.GONE);
		}

		setCameraState(member.uid, true, false);
	}

	private RoomMember joinInfoRoom;

	/**
	 * open shows the video frame and hides the camera icon. Otherwise the frame becomes invisible
	 * and, unless hide is set, an open-camera icon is shown.
	 */
	private void setCameraState(long uid, boolean open, boolean hide) {
		VideoHolder holder = findHolderByUid(uid);
		if (holder == null) {
			return;
		}

		ImageView cameraIcon = holder.cameraIcon;
		if (open) {
			cameraIcon.setVisibility(View.GONE);
			holder.videoFrame.setVisibility(View.VISIBLE);
		} else {
			if (!hide) {
				cameraIcon.setImageResource(R.drawable.icon_camera_open);
				cameraIcon.setVisibility(View.VISIBLE);
			} else {
				cameraIcon.setVisibility(View.GONE);
			}
			holder.videoFrame.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Receives the delayed messages posted through sendMessage, including the record loop, the
	 * star-flight start and the member-list retry after a local dot file.
	 */
	@Override
	public void onMessage(int type, int value, Object o) {
		switch (type) {
			case 1000:
				((MultiVideoAct)getActivity()).sendMsg((String) o);
				break;
			case REQ_LEAVE_TEA:
			case REQ_SYNC_STAR:
			case REQ_VIDEO_UP:
				break;
			case REQ_AUTO_RECORD:
				updateRecordLastTime();
				break;
				
			case REQ_SHOW_STAR:
				// The star flight starts only after the board and tip icon are hidden.
				starAnimaView.setVisibility(View.GONE);
				receiveTipsIcon.setVisibility(View.GONE);
				startBeizerAnimation(selfPosValue);
				break;
				
			case REQ_HIDE_STAR:
				hideStarAnim();
				break;
			
			case REQ_VIDEO_STATE:
				setAllHolderState(value);
				break;
				
			case REQ_DOT_LIST:
				getMembers();
				break;
			case REQ_AI_STAR:
				try {
					showToast((String) o);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				super.onMessage(type, value, o);
				break;
		}
	}
	
	private void showNetError(boolean isShow) {
		if (isShow) {
			log("显示网络连接失败的 View");
			errorView.setVisibility(View.VISIBLE);
			errorText.setText("网络连接失败了,请点击页面重试");
			errorText.setTextColor(0xFF999999);
		} else {
			log("去掉网络连接失败的 View");
			errorView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onHttpError(int httpCode, int details, String url, Throwable t) {
		// httpCode carries the request code here. A non-empty url argument is shown as the error
		// text.
		switch (httpCode) {
			case REQ_MEMBER_LIST:
				hideLoading();
				String strMsg = TextUtils.isEmpty(url) ? "获取成员列表失败" : url;
				log(strMsg);
				
				showToast(strMsg);
				
				showNetError(true);
				break;
			case REQ_REPORT_OPS:
				log("进入教室，上报出席记录失败 >>> ");
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean onHttpOK(String url, BaseResponse resp) {
		// The order matters: build the lists, start the op record, fix the server offset, add the
		// learner, mark H5 ready, reorder the list, then build the video layout from the reordered
		// list.
		switch (resp.code) {
			case REQ_MEMBER_LIST:
				studentList = new ArrayList<>();
				groupList = new ArrayList<>();
				int lessonLabel = resp.getInt(classMsg.mInfo.lessonLabel, new String[]{"data", "lessonLabel"});
				long serverTime = resp.getInt(classMsg.mInfo.lessonLabel, new String[]{"data", "serverTime"});
				if (lessonLabel == 12 || lessonLabel == 18 || lessonLabel == 24) {
					resp.getBean(ClassGroupBean.class, new String[]{"data"}).convertData(studentList, groupList);
				} else {
					resp.getBean(ClassMemberBean.class, new String[]{"data"}).convertData(studentList);
				}
				
				sendInitRecord();
				
				if (AppConfig.DEBUG) {
					// In debug builds the device clock is taken as server time, so the offset is
					// about zero.
					classMsg.mInfo.serverTime = System.currentTimeMillis() / 1000L;
				} else {
					classMsg.mInfo.serverTime = serverTime;
				}
				// Example: server 1,000,000 s and local 999,998,500 ms give dTime 1500 ms, so
				// getServerTime runs 1.5 s ahead of the device.
				classMsg.mInfo.dTime = classMsg.mInfo.serverTime * 1000L - System.currentTimeMillis();
				diffTimestamp = classMsg.mInfo.dTime;

				log("获取成员列表信息成功 serverTime=" + serverTime + ", dTime=" + classMsg.mInfo.dTime + ", lessonLabel=" + lessonLabel + "\r\n" + resp.toString());
				
				// 添加自己到列表里
				addSelfToList(lessonLabel);
				h5Ready = true;
				((AIClassAct)getActivity()).initH5Info();
				// 更新列表
				updateStudentList();
				
				// 初始化视频界面
				resolveLessonLayout();
				
				if (isBeforeClassStart()) {
					log("开课前进入教室 在接口请求结束时就关闭logding");
					hideLoading();
				}
				break;
				
			case REQ_REPORT_OPS:
				log("进入教室，上报出席记录成功 >>> ");
				break;
			default:
				break;
		}
		return false;
	}
	
	/**
	 * Mode 36 adds nothing, and neither does an existing uid match. Group modes append the learner
	 * in a one-seat placeholder group with id -2; modes 4 and 6 insert the learner first. A uid
	 * that fails to parse becomes 0, and actId becomes -1.
	 */
	private void addSelfToList(int mode) {
		if (mode == 36) {
			return;
		}
		// 添加自己
		UserBean userInfo = UserSession.getCurrentUser();
		long uid = 0L;
		try {
			uid = Long.parseLong(userInfo.uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (RoomStudent student : studentList) {
			if (uid == student.userId) {
				return;
			}
		}
		int actId = -1;
		try {
			actId = Integer.parseInt(userInfo.actId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mode == 12 || mode == 18 || mode == 24) {
			RoomGroup group = new RoomGroup();
			group.groupId = -2L;
			group.name = "group";
			group.code = "0";
			group.owner = "0";
			group.label = "0";
			group.size = 0;
			group.index = 0;
			group.capacity = 1;
			groupList.add(group);

			RoomStudent student = new RoomStudent();
			student.rowId = uid;
			student.userId = uid;
			student.nickname = userInfo.nickName;
			student.avatar = userInfo.avatar.path;
			student.status = actId;
			student.level = 0;
			student.group = group;
			studentList.add(student);
		} else if (mode == 4 || mode == 6) {
			RoomStudent student = new RoomStudent();
			student.rowId = uid;
			student.userId = uid;
			student.nickname = userInfo.nickName;
			student.avatar = userInfo.avatar.path;
			student.status = actId;
			student.level = 0;
			studentList.add(0, student);
		}
	}
	
	/**
	 * First step of the own-star sequence: the board fades in over 150 ms and a sound plays.
	 * onAnimationEnd then scales the board, REQ_SHOW_STAR starts the curved flight 700 ms later,
	 * and the flight end calls hideStarAnim.
	 */
	private void showStarAnim() {
		bagAnimView.setVisibility(View.VISIBLE);

		{	// 星星牌子
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
			alphaAnimation.setDuration(150L);
			alphaAnimation.setFillAfter(true);
			alphaAnimation.setAnimationListener(this);
			bagAnimView.startAnimation(alphaAnimation);
		}
		
		{	// 获得星星的反馈音乐
			MediaPlayerManager.playResource(DensityUtil.context, R.raw.star_recevie, this);
		}
	}

	/**
	 * The flight starts at the centre of the star view. It ends at starStartPos for pos 1, at
	 * starEndView while the star panel is visible and the learner is off stage, and at the
	 * learner's tile star otherwise.
	 */
	public void startBeizerAnimation(int pos) {
		animStarView2.setVisibility(View.VISIBLE);
		if (selfPos >= holders.size()) { //防止数组越界的崩溃
			talkCore.log("方法startBeizerAnimation 崩溃, mPos=" + selfPos + "null ,mVideoHolder.size()=" + holders.size());
			return;
		}
		View endView; // 收星星最终的位置
		if (starView.getVisibility() == View.VISIBLE && !holders.get(selfPos).onStage && pos != 1) {
			endView = starEndView;
		} else {
			endView = selfStarView;
		}
		if (endView == null) {
			talkCore.log("方法startBeizerAnimation 崩溃, View = null ,UserId=" + classInfo.mUserId);
			return;
		}
		// Star and end sizes are measured once and reused by onAnimationUpdate and PointEvaluator.
		if (animStarHeight == 0) {
			animStarHeight = animStarView2.getMeasuredHeight();
			animStarWidth = animStarView2.getMeasuredWidth();
		}
		if (endViewHeight == 0) {
			endViewHeight = endView.getMeasuredHeight();
			endViewWidth = endView.getMeasuredWidth();
		}
		
		Rect rect = new Rect();
		animStarView2.getGlobalVisibleRect(rect);
		int fromX = (rect.right - rect.left) / 2 + rect.left;
		int fromY = (rect.bottom - rect.top) / 2 + rect.top;
		// The first start centre is remembered so the end listener can put the star back there.
		if (starStartX == 0.0F) {
			starStartX = fromX;
			starStartY = fromY;
		}
		int toX;
		int toY;
		if (pos == 1) {
			toX = starStartPos[0];
			toY = starStartPos[1];
		} else {
			rect.setEmpty();
			endView.getGlobalVisibleRect(rect);
			toX = (rect.right - rect.left) / 2 + rect.left;
			toY = (rect.bottom - rect.top) / 2 + rect.top;
			// A target below the screen is replaced by the bottom-right corner.
			if (toY > DensityUtil.screenHeight) {
				toX = DensityUtil.screenWidth;
				toY = DensityUtil.screenHeight;
			}
		}
		
		startPoint = new Point(fromX, fromY);
		endPoint = new Point(toX, toY);
		// The control point lies a third of the way along x and 150 px above the higher endpoint,
		// but never above y 80. Example: from (100,500) to (700,300) gives (300,150).
		int pointX = fromX + (toX - fromX) / 3;
		int pointY;
		if (fromY > toY) {
			pointY = toY - 150;
		} else {
			pointY = fromY - 150;
		}
		
		pointY = pointY >= 80 ? pointY : 80;
		controlPoint = new Point(pointX, pointY);
		
		ValueAnimator va = ValueAnimator.ofObject(new PointEvaluator(controlPoint), startPoint, endPoint);
		va.addUpdateListener(this);
		va.setDuration(1000L);
		va.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				hideStarAnim();
				// Lays the star back out around its remembered start centre before hiding it,
				// ready for the next flight.
				animStarView2.layout((int) starStartX - animStarWidth / 2, (int) starStartY - animStarHeight / 2, (int) starStartX + animStarWidth / 2, (int) starStartY + animStarHeight / 2);
				animStarView2.setVisibility(View.INVISIBLE);
				
				RoomStudent student = classInfo.mId2StuNew.get(classInfo.mUserId);
				if (student != null) {
					if (holders != null && selfPos < holders.size()) {
						holders.get(selfPos).starText.setText("" + student.level);
					}
					fullStarText.setText("" + student.level);
				}
			}
		});
		va.setInterpolator(new AccelerateDecelerateInterpolator());
		va.start();
	}
	
	protected Point startPoint, endPoint;
	private Point controlPoint;
	
	/**
	 * This fade-out sets no listener, so it does not trigger the fragment's onAnimationEnd chain.
	 * It also refreshes the star counts.
	 */
	private void hideStarAnim() {
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
		alphaAnimation.setDuration(150L);
		alphaAnimation.setFillAfter(true);
		bagAnimView.startAnimation(alphaAnimation);
		
		addStar();
		
		starAnimaView.setVisibility(View.INVISIBLE);
	}
	
	/** 添加星星 */
	private void addStar() {
		log("addStar");
		RoomStudent student;
		for (int i = 1; i < starUids.length; i++) {
			student = classInfo.mId2StuNew.get(starUids[i]);
			if (student == null) {
				return;
			}
			VideoHolder holder = findHolderByUid(student.userId);
			if (holder != null ) {
				holder.starText.setText("" + student.level);
				log("addStar 给单个学生加星星 userId=" + student.userId + ", star=" + student.level);
			}
			if (starUids[i] == classInfo.mUserId) { // 自己得星星
				fullStarText.setText("" + student.level);
			}
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation arg0) {
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the board fade-in reaches this branch with an AlphaAnimation. It then plays a
		// 0.2→1.2 scale over 400 ms together with a 1.2→1 scale over 200 ms.
		if (animation instanceof AlphaAnimation) { // 星星牌子出现
			log("StarStar >>> onAnimationEnd >>> mContainsSelf=" + containsSelf + ", 1111");
			if (selfPosValue == 1) {
				receiveTipsIcon.setImageResource(R.drawable.icon_star_receive_mygroup);
			} else {
				receiveTipsIcon.setImageResource(R.drawable.icon_star_receive_myself);
			}
			receiveTipsIcon.setVisibility(View.VISIBLE);
			receiveTipsText.setVisibility(View.GONE);
			AnimationSet animationSet = new AnimationSet(true);
			ScaleAnimation scaleAnimation = new ScaleAnimation(0.2f, 1.2f, 0.2f, 1.2f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(400L);
			scaleAnimation.setFillAfter(true);
			animationSet.addAnimation(scaleAnimation);
			scaleAnimation = new ScaleAnimation(1.2f, 1f, 1.2f, 1f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(200L);
			scaleAnimation.setFillAfter(true);
			animationSet.addAnimation(scaleAnimation);
			starAnimaView.startAnimation(animationSet);
			animationSet.setAnimationListener(this);
		} else { // 星星牌子大到最大
			// The end of the scale set schedules the flight 700 ms later.
			log("StarStar >>> onAnimationEnd >>> mContainsSelf=" + containsSelf + ", 3333");
			// 星星飞向自己的头像
			sendMessage(REQ_SHOW_STAR, 0, null, 700);
			starAnimaView.setVisibility(View.VISIBLE);
		}
	}
	
	private void finishClass() {
		if (endDone) {
			return;
		}
		endDone = true;
		int size = holders == null ? 0 : holders.size();
		for (int i = 0; i < size; i++) {
			holders.get(i).updateStarCount();
		}
	}
	
	/**
	 * 拼接获得星星的祝贺文案
	 */
	private String buildStarMessage() {
		RoomStudent selfStudent = classInfo.mId2StuNew.get(starUids[1]);
		if (selfStudent == null) {
			return "";
		}
		String msgPrefix;
		if (starUids.length >= 3) {
			RoomStudent secondStudent = classInfo.mId2StuNew.get(starUids[2]);
			if (secondStudent == null) {
				msgPrefix = "恭喜" + selfStudent.nickname + "等同学获得星星奖励";
			} else {
				msgPrefix = "恭喜" + selfStudent.nickname + "," + secondStudent.nickname + "等同学获得星星奖励";
			}
		} else {
			msgPrefix = "恭喜" + selfStudent.nickname + "同学获得星星奖励";
		}
		return msgPrefix;
	}
	
	/**
	 * Moves the star along the curve and shrinks its half-size in proportion to the distance from
	 * the start. Once past the control point, or at the end size, it uses the end view's size.
	 */
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		Point p = (Point) animation.getAnimatedValue();
		
		int width, height;
		Rect rect = new Rect();
		animStarView2.getGlobalVisibleRect(rect);
		width = (int) (rect.right - rect.left - scaleX * (p.x - startPoint.x)) / 2;
		height = (int) (rect.bottom - rect.top - scaleY * (p.y - startPoint.y)) / 2;
		if (p.x >= controlPoint.x || width <= endViewWidth) {
			width = endViewWidth;
		}
		if (p.y <= controlPoint.y || height <= endViewHeight) {
			height = endViewHeight;
		}
		animStarView2.layout(p.x - width, p.y - height, p.x + width, p.y + height);
	}

	/**
	 * The teacher frame moves onto the grey background layer at a fixed 495×280 dp, placed 16 dp
	 * from the left and 52 dp from the top.
	 */
	private void enlargeVideo() {
		if (teacherHolder == null) {
			return;
		}
		measureVideoSize();

		View video = teacherHolder.videoFrame;
		video.setBackgroundColor(0xFFEEEEEE);
		ViewUtil.attachView(video, teachBgLayout, null, 1);
		teachBgLayout.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) video.getLayoutParams();
		lp.height = DensityUtil.dpToPx(280.0F);
		lp.width = DensityUtil.dpToPx(495.0F);
		lp.leftMargin = DensityUtil.dpToPx(16.0F);
		lp.topMargin = DensityUtil.dpToPx(52.0F);
		video.setLayoutParams(lp);
	}
	
	/**
	 * Puts the teacher frame back into its own group at the measured default size.
	 */
	private void shrinkVideo() {
		if (teacherHolder == null) {
			return;
		}
		measureHolderSize();

		View video = teacherHolder.videoFrame;
		video.setBackgroundColor(rootView.getResources().getColor(android.R.color.transparent));
		ViewUtil.attachView(video, teacherHolder.groupLayout, null);
		teachBgLayout.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) video.getLayoutParams();
		lp.leftMargin = 0;
		lp.topMargin = 0;
		lp.height = defaultSize[1];
		lp.width = defaultSize[0];
		video.setLayoutParams(lp);
	}
	
	// 记录老师视频区域的长宽 此后不再进行测量
	private void measureVideoSize() {
		// holders must hold the teacher at index 0 before this runs; the cached size is the base
		// for the 10/13 on-stage size.
		if (holderSize[0] == 0) {
			holderSize[0] = holders.get(0).videoFrame.getMeasuredWidth();
			holderSize[1] = holders.get(0).videoFrame.getMeasuredHeight();
		}
	}
	
	private void measureHolderSize() {
		if (teacherHolder == null) {
			return;
		}
		// Measured once, when the value is first positive; used to restore tile sizes after zoom
		// and stage changes.
		if (defaultSize[0] <= 0) {
			defaultSize[0] = teacherHolder.videoRoot.getMeasuredWidth();
			defaultSize[1] = teacherHolder.videoRoot.getMeasuredHeight();
		}
	}
	
	@Override
	public void onStarted(MediaPlayer mp, Object key) {
	}
	
	@Override
	public void onFinished(Object key, int itemIndex) {
	}
	
	public boolean isPageInvalid() {
		return rootView == null || getActivity() == null || getContext() == null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (pauseState == 1) {
			playerMgr.onResume();
			pauseState = 0;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		pauseState = 1;
		playerMgr.onPause();
	}
	
	/**
	 * Saves the star count, clears downloads, stops observing the network and releases the player.
	 * It deletes the course cache once server time is past the class end, then schedules delayed
	 * uploads of the records.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		saveStudentsInfo();
		DownloadManager.getInstance().clear();
		
		NotifyCenter.removeObserver("network_changed", this);
		if (playerMgr != null) {
			playerMgr.destroy();
		}
		
		// 如果过期，则删除缓存的下载文件
		if (System.currentTimeMillis() + diffTimestamp > classMsg.mInfo.endTime * 1000L) {
			StoragePaths.deleteDir(StoragePaths.getAiCourseFile(classMsg.mInfo.courseId));
		}
		
		addRecordCourse();
	}
	
	/**
	 * Random 0–119 gives a record upload delay of 1–120 s. The exercise upload moves 40 s away:
	 * above 60 it becomes 21–79 s, otherwise 40–100 s. Example: 90 gives 91 s and 50 s.
	 */
	public void addRecordCourse() {
		int interval = new Random().nextInt(120);
		int time = (interval + 1) * 1000;
		
		recordOp(4);
		log("addRecordCourse >>> postTime=" + time + "  ");
		SyncManager.getInstance().scheduleAiCourse(recordKey, time);
		
		if (interval > 60) {
			interval = interval - 40;
		} else {
			interval = interval + 40;
		}
		
		time = interval * 1000;
		SyncManager.getInstance().scheduleAiTopic(exerciseKey, time);
	}
	
	/** 保存学生星星数据 */
	private void saveStudentsInfo() {
		if (classMsg == null || classMsg.mInfo == null) {
			return;
		}

		try {
			RoomStudent student = classInfo.mId2StuNew.get(classInfo.mUserId);
			if (student == null) {
				return;
			}
			log("saveStudentsInfo >>> 保存学生星星数据 star=" + student.level);
			// The star count is stored per course id under starStoreKey, so finishClass can
			// restore it.
			PrefsStore.putInt(starStoreKey, classMsg.mInfo.courseId, student.level);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 获取学生星星数据 */
	private void getStudentsInfo() {
		int star = PrefsStore.getInt(starStoreKey, classMsg.mInfo.courseId);
		RoomStudent student = classInfo.mId2StuNew.get(classInfo.mUserId);
		if (student == null)
			return;
		
		student.level = star;
		log("getStudentsInfo 获取学生星星数据 star=" + star);
	}
	
	public long getServerTime() {
		// Server time in ms, valid once the member list has set diffTimestamp.
		return System.currentTimeMillis() + diffTimestamp;
	}
	
	/** 拼接上课记录 */
	public void recordOp(int type) {
		String nowTime = "" + (System.currentTimeMillis() + diffTimestamp) / 1000L;
		opsLog.put("lastTime", nowTime);
		if (classMsg.mInfo != null) {
			opsLog.put("appointId", classMsg.mInfo.appointId);
			opsLog.put("courseType", Integer.valueOf(classMsg.mInfo.courseType));
			opsLog.put("startTime", Long.valueOf(classMsg.mInfo.startTime));
			opsLog.put("endTime", Long.valueOf(classMsg.mInfo.endTime));
		}
		
		if (type != 4) {
			JSONArray array = opsLog.getArray("ops");
			if (array == null) {
				array = new JSONArray();
				opsLog.put("ops", array);
			}
			array.add(new JsonWrapper().put("timestamp", nowTime).put("type", Integer.valueOf(type)).root);
		}
		
		String ops = opsLog.toString();
		
		if (type == 1) {
			uploadOps(ops);
			
			SyncManager.recordAiCourse(recordKey, ops);
		} else {
			SyncManager.saveAiCourseRecord(recordKey, ops);
		}
	}
	
	JsonWrapper opsLog = new JsonWrapper();
	
	/**
	 * Reads the fields back out of the serialized op JSON and sends them with the op array to the
	 * evaluation endpoint under REQ_REPORT_OPS.
	 */
	public void uploadOps(String ops) {
		JSONArray opArr = JsonWrapper.parseArray(JsonWrapper.extractString(ops, "ops"));
		JsonWrapper.extractString(ops, "lastTime");
		String appointId = JsonWrapper.extractString(ops, "appointId");
		String courseType = JsonWrapper.extractString(ops, "courseType");
		String startTime = JsonWrapper.extractString(ops, "startTime");
		String endTime = JsonWrapper.extractString(ops, "endTime");
		
		new HttpRequest().setUrl(ApiUrls.UPLOAD_COURSE_EVALUATION_URL).setRequestCode(REQ_REPORT_OPS).setCallback(this).addParam("appointId", appointId).addParam("courseType", courseType)
				.addParam("startTime", startTime).addParam("endTime", endTime).addParam("opArr", JsonWrapper.toJsonString(opArr)).send(this);
	}
	
	/**
	 * Reposts itself 30 s ahead before saving, so the loop continues for as long as the handler
	 * delivers its messages.
	 */
	public void updateRecordLastTime() {
		sendMessage(REQ_AUTO_RECORD, 0, null, 30 * 1000);
		recordOp(4);
	}
	
	/**
	 * obj is the page id, and arg1 1 records status 2, otherwise 1. The status only rises, and
	 * each repeat of a known page raises errorNum. The first call per fragment loads any saved
	 * record and uses recordAiTopic; later calls use saveAiTopicRecord.
	 */
	public void recordExercise(Message msg) {
		
		String page = (String) msg.obj;
		int status = msg.arg1 == 1 ? 2 : 1;
		if (exerciseKey == null) {
			exerciseKey = AI_CLASS_TOPIC_KEY + classMsg.mInfo.courseId;
		}
		
		boolean firstSend = false;
		if (exeBean == null) {
			firstSend = true;
			String exerciseInfo = PrefsStore.getString(AI_CLASS_TAG, exerciseKey);
			if (!TextUtils.isEmpty(exerciseInfo)) {
				exeBean = JsonWrapper.fromJson(exerciseInfo, AIExeBean.class);
			}
			if (exeBean == null) {
				exeBean = new AIExeBean();
				exeBean.lessonId = classMsg.mInfo.courseId;
				exeBean.courseType = classMsg.mInfo.courseType;
				exeBean.exercise = new ArrayList<>();
			}
		}
		
		exeBean.key = exerciseKey;
		RoomStudent student = classInfo.mId2StuNew.get(classInfo.mUserId);
		// 是否已经记录该习题
		int index = -1;
		
		for (int i = 0; i < exeBean.exercise.size(); i++) {
			AIExeBean.Exercise exercise = exeBean.exercise.get(i);
			if (!TextUtils.isEmpty(page) && page.equals(exercise.page)) {
				if (status > exercise.doStatus) {
					exercise.doStatus = status;
				}
				// 错误次数++
				exercise.errorNum++;
				index = i;
			}
		}
		
		if (index == -1) {
			AIExeBean.Exercise exercise = new AIExeBean.Exercise();
			exercise.page = page;
			exercise.doStatus = status;
			exeBean.exercise.add(exercise);
		}
		
		String json = JsonWrapper.toJsonString(exeBean);
		// 保存习题信息
		PrefsStore.putString(AI_CLASS_TAG, exerciseKey, json);
		
		if (firstSend) {
			SyncManager.recordAiTopic(exerciseKey, json);
		} else {
			SyncManager.saveAiTopicRecord(exerciseKey, json);
		}
	}
	
	public void scrollToTop() {
		if (videoScroll == null)
			return;
		videoScroll.fullScroll(ScrollView.FOCUS_UP);
	}
	
	private AIExeBean exeBean;
	private int endItemTime = -1;
	ArrayList<RoomStudent> studentList = new ArrayList<>();
	ArrayList<RoomGroup> groupList = new ArrayList<>();

	private class TouchBlocker implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes the touch, which blocks scrolling while the star panel
			// shows.
			return starView.getVisibility() == View.VISIBLE;
		}
	}
	
	/** 接口日志工具类 */
	public Logger2 talkLog = new Logger2().configure(false, null, "AIClassFrag");
	
	/**
	 * Routes both this fragment's log and the player's log to the same file logger.
	 */
	public void setFileLogger(FileLogger fileLogger) {
		if (talkLog != null) {
			talkLog.logSink = fileLogger;
		}
		if (playerMgr != null) {
			playerMgr.setLogListener(fileLogger);
		}
	}
	
	@Override
	public void log(String msg) {
		super.log(msg);
		talkLog.log(msg);
	}
	
	public void releaseSelfView() {
		VideoHolder selfHolder = findHolderByUid(classInfo.mUserId);
		if (selfHolder == null) {
			return;
		}
		selfHolder.detachSurface();
	}
	
	@Override
	public void update(Observable o, Object object) {
		// Network notifications come as int[] {roomId, type}; type 0 shows a disconnected toast.
		if (null!=object && object instanceof int[]) {
			int[] params = (int[]) object;
			if (params.length < 2) {
				return;
			}
			
			int roomId = params[0];
			int type = params[1];
			
			switch (type) {
				case 0:
					ToastUtil.show("网络断开了，请检查网络");
					break;
				default:
					break;
			}
		}
	}
	
	public void checkDown() {
		// Only before class start, with type 0, so tiles can read "teacher not here yet" before
		// the teacher enters.
		if (isBeforeClassStart()) {
			syncDownFile("checkDown", 0);
		}
	}
	
	/** 当前时间是否还在开课时间之前 */
	public boolean isBeforeClassStart() {
		// Compares in whole seconds. Any failure, such as missing class data, counts as "not
		// before start".
		try {
			return getServerTime() / 1000L - classMsg.mInfo.startTime < 0L;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} catch (Throwable t) {
			return false;
		}
	}
	
	/**
	 * Star centre at the first flight, used to restore the star after each flight.
	 */
	float starStartX = 0.0F;
	float starStartY = 0.0F;
	
	/** 二阶贝塞尔曲线插值器 */
	public class PointEvaluator implements TypeEvaluator {
		@Override
		public Object evaluate(float fraction, Object startValue, Object endValue) {
			return interpolate(fraction, (Point) startValue, (Point) endValue);
		}
		
		/**
		 * Reads startPoint, so startBeizerAnimation must set it first. Each shrink factor is the
		 * size difference divided by the distance to the control point, then by 8.
		 */
		public PointEvaluator(Point controlPoint) {
			scaleX = (animStarWidth - endViewWidth) * 1.0f / (controlPoint.x - startPoint.x);
			scaleY = (animStarHeight - endViewHeight) * 1.0f / (controlPoint.y - startPoint.y);
			scaleX = scaleX / 8.0F;
			scaleY = scaleY / 8.0F;
		}
		
		public Point interpolate(float t, Point p0, Point p2) {
			float t2 = 1.0f - t;
			int x = (int) (t2 * t2 * p0.x + 2 * t * t2 * controlPoint.x + t * t * p2.x);
			int y = (int) (t2 * t2 * p0.y + 2 * t * t2 * controlPoint.y + t * t * p2.y);
			return new Point(x, y);
		}
	}
	
	private float scaleX;
	private float scaleY;
	private int animStarHeight;
	private int animStarWidth;
	/** 终点视图的高度 */
	private int endViewHeight;
	private int endViewWidth;
	private View animStarView2;
	
	public boolean h5Ready = false;
	public ArrayList<Message> pendingMessages = new ArrayList<>();
	
	/**
	 * Returns the first holder with that uid. The teacher tile's uid is 0 until a hidden member is
	 * reported.
	 */
	public VideoHolder findHolderByUid(long uid) {
		int size = holders == null ? 0 : holders.size();
		for (int i = 0; i < size; i++) {
			VideoHolder holder = holders.get(i);
			if (holders.get(i).uid == uid) {
				return holder;
			}
		}
		return null;
	}
	
	/**
	 * One video tile, inflated in bind and initialised by role in setHolderIndex. Its star
	 * sequence runs fade-and-scale (state 0), then rotate (state 1), then fly (state 2), then
	 * clear and refresh the count.
	 */
	public class VideoHolder implements SurfaceHolder.Callback, Animation.AnimationListener {
		
		public static final int ROLE_TEACHER = 0;
		public static final int ROLE_SELF = 1;
		public static final int ROLE_STUDENT = 2;
		
		public long uid = -1L;
		
		public int roleType = -1;
		
		public ViewGroup videoRoot;
		public RelativeLayout groupLayout;
		public ImageView cameraIcon;
		
		private SurfaceHolder holder;
		/** 视频实体 */
		public SurfaceView surfaceView;
		public FrameLayout videoFrame;
		/** 视频的布局区域 */
		public ViewGroup videoContainer;
		public TextView nameText;
		public TextView starText;
		public TextView statusText;
		public RecycleImageView photoView;
		/** 星星动画的图片 */
		public ImageView starAnim;
		
		/**
		 * True while the tile sits on the courseware wall; zoom, stage moves and star targets
		 * depend on it.
		 */
		public boolean onStage;

		public RoomMember roomMember;

		public RoomStudent student;
	
		/**
		 * Tells onAnimationEnd whether a finished AnimationSet was the appear step (0) or the fly
		 * step.
		 */
		private int animState = 0;
		
		private int holderIndex;
		
		/**
		 * Player slot id from addItem; initTeacher and initPreview tie it to holderIndex so player
		 * events find this tile.
		 */
		private int partIndex;
		
		/**
		 * Inflates a fresh view tree on every call, so bind must come before any other use of the
		 * views.
		 */
		public void bind(long uid, int roleType) {
			this.uid = uid;
			this.roleType = roleType;
			
			videoRoot = (ViewGroup) View.inflate(rootView.getContext(), R.layout.layout_ai_video, null);
			groupLayout = (RelativeLayout) videoRoot.findViewById(R.id.mRlVideoGroup);
			videoContainer = (ViewGroup) videoRoot.findViewById(R.id.mRlVideo);
			videoFrame = (FrameLayout) videoRoot.findViewById(R.id.mFlVideo);
			surfaceView = (SurfaceView) videoRoot.findViewById(R.id.mSfvRecord);
			nameText = (TextView) videoRoot.findViewById(R.id.mTvName);
			starText = (TextView) videoRoot.findViewById(R.id.mTvStar);
			cameraIcon = (ImageView) videoRoot.findViewById(R.id.mIvVideo);
			photoView = (RecycleImageView) videoRoot.findViewById(R.id.mIvPhoto);
			statusText = (TextView) videoRoot.findViewById(R.id.mTvVideoSeling);
			starAnim = (ImageView) videoRoot.findViewById(R.id.mIvStarAnim);
		}
		
		public void setHolderIndex(int holderIndex) {
			this.holderIndex = holderIndex;
			if (roleType == VideoHolder.ROLE_TEACHER) {
				initTeacher();
			} else if (roleType == VideoHolder.ROLE_SELF) {
				initStudent();
			} else {
				initPreview();
			}
		}
		
		/**
		 * Every call registers a new player slot and replaces partIndex, so a student matched more
		 * than once keeps the last slot.
		 */
		public void setDurations(ArrayList<String> videoList, ArrayList<String> videoDuration) {
			this.partIndex = playerMgr.addItem(videoList, videoDuration);
		}
		
		/**
		 * Teacher tiles take the teacher name first; students show their extra label in place of
		 * the nickname when one is set.
		 */
		public void bindStudent(RoomStudent student) {
			if (roleType == ROLE_TEACHER) {
				nameText.setText(classMsg.mInfo.teacherName);
			}
			this.student = student;
			if (student == null) {
				log("bindData >>> student == null");
				return;
			}

			String name = student.nickname;
			// 优先显示标签
			if (!TextUtils.isEmpty(student.extra)) {
				name = student.extra;
			}
			nameText.setText(name);
			
			starText.setText("" + student.level);
			cameraIcon.setVisibility(View.GONE);
			if (roleType == ROLE_SELF) {
				fullStarText.setText("" + student.level);
			}
		}
		
		/**
		 * Registers for surface creation, because the player can draw only once the surface
		 * exists. The status text depends on class end and start time.
		 */
		private void initTeacher() {
			playerMgr.setHolderIndex(partIndex, holderIndex);
			holder = surfaceView.getHolder();
			holder.addCallback(this);
			
			starText.setVisibility(View.GONE);
			String desc;
			if (classMsg.mClassIsEnd) {
				desc = "课程已结束";
			} else if (getServerTime() >= classMsg.mInfo.startTime * 1000L) {
				desc = "老师还未到";
			} else {
				desc = "未到上课时间";
			}
			statusText.setText(desc);
			ViewUtil.setVisibility(videoRoot, R.id.mIvStar, View.GONE);
		}

		/**
		 * The learner's tile shows the play-role name when one exists, otherwise the account
		 * nickname.
		 */
		public void initStudent() {
			talkCore.switchMode(8);
			setVisibilityState(View.VISIBLE);
			
			selfStarView = videoRoot.findViewById(R.id.mIvStar);
			
			String name = UserSession.getCurrentUser().nickName;
			if (classMsg != null && classMsg.mInfo != null && classMsg.mInfo.playRole != null) {
				name = classMsg.mInfo.playRole.name;
			}
			nameText.setText(name);
			cameraIcon.setVisibility(View.GONE);
			statusText.setVisibility(View.GONE);
			
			ViewUtil.attachView(videoRoot, videoLayout, null);
		}
		
		/** 设置自己的播放器 */
		public void attachSelfSurface() {
			talkCore.refreshVideo();
			surfaceView = talkCore.getLocalSurface();
			ViewGroup parent = (ViewGroup) surfaceView.getParent();
			if (parent != null) {
				parent.removeView(surfaceView);
			}
			videoFrame.addView(surfaceView);
			surfaceView.setId(R.id.self_surface_view);
			surfaceView.setOnClickListener(AIClassFragment.this);
		}
		
		/** 移除自己的播放器 */
		public void detachSurface() {
			videoFrame.removeView(surfaceView);
			surfaceView = null;
		}
		
		/** 上传自己的视频流 */
		public void setSelfUpload() {
			log("setSelfVideoUpload >>> ");
			talkCore.setMicEnabled(true);
			talkCore.setCameraEnabled(true);
		}
		
		/**
		 * Classmate tiles get their recorded video through the surface callback; the avatar stays
		 * hidden.
		 */
		private void initPreview() {
			playerMgr.setHolderIndex(partIndex, holderIndex);
			holder = surfaceView.getHolder();
			holder.addCallback(this);
			
			ViewUtil.attachView(videoRoot, videoLayout, null);
			photoView.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Keeps the newest holder. Only teacher and classmate tiles hand it to their player
			// slot; the learner's tile shows the live camera instead.
			if (holder != null) {
				this.holder = holder;
			}
			
			log("surfaceCreated >>> mRoleType=" + roleType + " ,holder=" + holder);
			
			if (this.roleType == ROLE_TEACHER || this.roleType == ROLE_STUDENT) {
				// 设置展示界面
				playerMgr.setDisplay(partIndex, this.holder);
			}
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
		
		private void setDesc(String content) {
			try {
				// 非老师的位置显示不在教室
				if (this.roleType != ROLE_TEACHER) {
					content = "不在教室";
				}
				log("setDesc mRoleType=" + roleType + ", desc=" + content);
				statusText.setText(content);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		private void setVisibilityState(int visibility) {
			// The learner's own frame is never made INVISIBLE, so the camera preview stays on
			// screen.
			if (roleType == ROLE_SELF && visibility == View.INVISIBLE) {
				return;
			}
			
			if (videoFrame.getVisibility() != visibility) {
				videoFrame.setVisibility(visibility);
			}
		}
		
		/** 开启星星动画过程 */
		public void playStarAnim() {
			animState = 0;
			AnimationSet animationSet = new AnimationSet(false);
			AlphaAnimation aniAlpha = AnimUtil.alpha(starAnim, 0.0F, 1.0F);
			ScaleAnimation scaleAnimation = new ScaleAnimation(0.2f, 1.2f, 0.2f, 1.2f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			
			animationSet.setFillAfter(true);
			animationSet.setAnimationListener(this);
			animationSet.setDuration(400L);
			animationSet.addAnimation(aniAlpha);
			animationSet.addAnimation(scaleAnimation);
			
			starAnim.startAnimation(animationSet);
		}
		
		/**
		 * Swings -45°→45° over 200 ms, repeated 6 times in reverse mode, so 7 swings take 1.4 s
		 * before flyStar.
		 */
		public void rotateStar() {
			animState = 1;
			RotateAnimation rotate = new RotateAnimation(-45.0F, 45.0F, Animation.RELATIVE_TO_SELF
					, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(200L);
			rotate.setRepeatCount(6);
			rotate.setRepeatMode(Animation.REVERSE);
			rotate.setInterpolator(new LinearInterpolator());
			rotate.setAnimationListener(this);
			
			starAnim.startAnimation(rotate);
		}
		
		/**
		 * Moves 125 dp right and down over 700 ms while fading to 0.1 and shrinking to 0.4; its
		 * end clears the star and updates the count.
		 */
		public void flyStar() {
			animState = 2;
			AlphaAnimation aniAlpha = AnimUtil.alpha(starAnim, 1.0F, 0.1F);
			TranslateAnimation trans = AnimUtil.translate(starAnim, 0.0F, DensityUtil.dpToPx(125.0F), 0.0F, DensityUtil.dpToPx(125.0F), 700L, true, 0);
			ScaleAnimation animScale = AnimUtil.scale(starAnim, 1.0F, 0.4F);
			
			AnimationSet animSet = new AnimationSet(false);
			animSet.addAnimation(aniAlpha);
			animSet.addAnimation(trans);
			animSet.addAnimation(animScale);
			
			animSet.setFillAfter(true);
			animSet.setAnimationListener(this);
			starAnim.startAnimation(animSet);
		}
		
		@Override
		public void onAnimationStart(Animation animation) {
			if (animation instanceof AlphaAnimation) {
				starAnim.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// Chains the steps: the end of the rotation starts the flight; a finished set either
			// starts the rotation (state 0) or finishes the sequence.
			if (animation instanceof RotateAnimation) {
				flyStar();
			} else if (animation instanceof AnimationSet) {
				if (animState == 0) {
					rotateStar();
				} else {
					clearStarAnim();
					updateStarCount();
				}
			}
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		
		}
		
		private void clearStarAnim() {
			if (starAnim == null) {
				return;
			}
			starAnim.clearAnimation();
			starAnim.setVisibility(View.GONE);
		}
		
		/**
		 * Copies the student's level to the tile and, for the learner, to the overall star text as
		 * well.
		 */
		private void updateStarCount() {
			if (student == null) {
				return;
			}
			log("updateStar 给单个学生加星星 userId=" + student.userId + ", star=" + student.level);
			starText.setText("" + student.level);
			if (student.userId == classInfo.mUserId) {
				fullStarText.setText("" + student.level);
			}
		}
		
		/**
		 * Detaches the tile root from its current parent.
		 */
		public void removeVideoView() {
			ViewUtil.attachView(videoRoot, null, null);
		}
	}
}
