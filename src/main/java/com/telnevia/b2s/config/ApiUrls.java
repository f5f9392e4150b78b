package com.telnevia.b2s.config;

public interface ApiUrls {

	/**
	 * Every CLIENT_URL-based constant below copies this value when the interface initializes. It
	 * is AppConfig.HOST_URL plus /client, where HOST_URL comes from the config key url or falls
	 * back to the default host.
	 */
	String CLIENT_URL = AppConfig.CLIENT_API_URL;

	/**
	 * HOMEWORK_PATH, COURSE_PATH, FORUM_PATH, GAME_PATH and PICTURE_BOOK_GIFT_PATH are bare path
	 * segments with no host. As compile-time constants they are copied into each class that uses
	 * them, so reading them does not initialize this interface or AppConfig, and changing a value
	 * needs its callers recompiled.
	 */
	String HOMEWORK_PATH = "/Homework";
	String COURSE_PATH = "/Course";
	/**
	 * These are fixed absolute URLs on other hosts, so they ignore the configured url and stay
	 * exactly as written whatever the config holds.
	 */
	String EFL_REVIEW_URL = "https://www.kids.example/learning/efl/review";
	String TRANS_INDEX_URL = "http://www.platform.example/Ac/Trans/Trans_index";

	String FORUM_PATH = "/Forum";
	String GAME_PATH = "/Game";
	String PICTURE_BOOK_GIFT_PATH = "/PictureBook/Gift";

	String LOGIN_URL = CLIENT_URL + "/login";
	String STUDENT_ACTIVE_URL = CLIENT_URL + "/student/active";
	/**
	 * 发送短信
	 */
	String SEND_SMS_URL = CLIENT_URL + "/mobile/sendSms ";
	/**
	 * Builds the same string as STUDENT_ACTIVE_URL, but as a separate constant, so editing one
	 * leaves the other unchanged.
	 */
	String STUDENT_ACTIVE_ALT_URL = CLIENT_URL + "/student/active";
	String TEACHER_ACTIVE_STATUS_URL = CLIENT_URL + "/TeacherActive/status";
	String TEACHER_ACTIVE_MOBILE_URL = CLIENT_URL + "/TeacherActive/mobile";
	/**
	 * 忘记密码
	 */
	String VERIFY_FIND_PASSWORD_URL = CLIENT_URL + "/mobile/verifyfindpassword";
	/**
	 * 修改密码
	 */
	String MODIFY_PASSWORD_URL = CLIENT_URL + "/student/modifyPassword";
	String MULTI_VERIFICATION_URL = AppConfig.HOST_URL + "/wapnew/Geo/multiVerification";
	String APP_PRIVACY_URL = AppConfig.HOST_URL + "/wapnew/Introduce/appPrivacy";
	String APP_AGREEMENT_URL = AppConfig.HOST_URL + "/Wapnew/Introduce/appAgreement";
	String VIP_PRIVILEGE_URL = AppConfig.HOST_URL + "/wapnew/Vip/privilege";

	/**
	 * The Hawo registration and notice calls all sit under CLIENT_URL. Segment casing varies
	 * across this interface (Student and student, Center and center), and each string keeps the
	 * casing it is typed with.
	 */
	String DO_HAWO_REG_URL = CLIENT_URL + "/Student/doHawoReg";
	String CHECK_HAWO_REG_URL = CLIENT_URL + "/Student/checkHawoReg";
	String SEND_CHECK_HAWO_CODE_URL = CLIENT_URL + "/Student/sendCheckHawoCode";
	String SET_HAWO_GRADE_URL = CLIENT_URL + "/Center/setHawoGrade";
	String SEND_ACTIVE_YY_NOTICE_URL = CLIENT_URL + "/mobile/sendActiveYYNotice";
	String SEND_ACTIVE_YY_RETRY_URL = CLIENT_URL + "/mobile/sendActiveYYRetry";

	String SUGGEST_ACTIVE_URL = CLIENT_URL + "/Suggest/active";

	/**
	 * These are two more HOST_URL pages under /wapnew/Service, outside the /client prefix.
	 */
	String HOT_QUESTION_URL = AppConfig.HOST_URL + "/wapnew/Service/hotQuestion";
	String MY_QUESTION_LIST_URL = AppConfig.HOST_URL + "/wapnew/Service/myQuestionList";

	String SETTING_URL = CLIENT_URL + "/center/setting";
	String SUGGEST_NICK_NAME_URL = CLIENT_URL + "/center/suggestNickName";
	String USER_INFO_URL = CLIENT_URL + "/center/info";
	String MESSAGE_URL = CLIENT_URL + "/Center/message";

	/**
	 * 退出
	 */
	String LOGOUT_URL = CLIENT_URL + "/logout";
	String SUGGEST_URL = CLIENT_URL + "/suggest";
	String APP_VERSION_URL = CLIENT_URL + "/App/getAppVersion";
	String EXAMINE_URL = CLIENT_URL + "/Center/examine";

	/**
	 * 假期任务
	 */
	String VACATION_TASK_URL = CLIENT_URL + "/Course/getVacationTask";
	/**
	 * The homework endpoints below repeat the /Homework text literally rather than using
	 * HOMEWORK_PATH, so changing that constant does not move them.
	 */
	String CURRENT_WEEK_LIST_URL = CLIENT_URL + "/Homework/getCurrentWeekList";

	/***
	 * 历史作业
	 */
	String HOMEWORK_HISTORY_URL = CLIENT_URL + "/Homework/history";
	String HOMEWORK_DETAIL_URL = CLIENT_URL + "/Homework/getHomeworkDetail";

	/**
	 * 上传练习
	 */
	String UPLOAD_PRACTICE_URL = CLIENT_URL + "/Homework/uploadPractice";
	/**
	 * 上传作业结果
	 */
	String UPLOAD_QUIZ_URL = CLIENT_URL + "/Homework/uploadQuiz";
	/**
	 * 分享作业
	 */
	String HOMEWORK_SHARE_URL = CLIENT_URL + "/Homework/share";

	String UPLOAD_WEIXIN_ANSWER_URL = CLIENT_URL + "/Homework/uploadWeixinAnswer";
	String STU_REPORT_LIST_URL = CLIENT_URL + "/Examination/stuReportList";
	String EXAMINATION_REPORT_URL = CLIENT_URL + "/Examination/getExaminationReport";

	String UPLOAD_EVALUATION_ANSWER_URL = CLIENT_URL + "/Examination/uploadEvaluationAnswer";
	String EXAM_BOOK_URL = CLIENT_URL + "/Examination/getExamBook";
	String EXAM_LIST_URL = CLIENT_URL + "/Examination/getExamList";
	String EXAMINATION_URL = CLIENT_URL + "/Examination/getExamination";
	String COURSE_INFO_URL = CLIENT_URL + "/Course/getCourseInfo";
	String STU_COURSE_LIST_URL = CLIENT_URL + "/Course/getStuCourseList";
	String COURSE_TAB_LIST_URL = CLIENT_URL + "/Course/getTabList";
	String COURSE_EVALUATION_URL = CLIENT_URL + "/Course/getEvaluation";
	String UPLOAD_COURSE_EVALUATION_URL = CLIENT_URL + "/Course/uploadEvaluation";

	String COURSE_INDEX_URL = CLIENT_URL + "/Course/index";
	String CAREFULLY_CHOSEN_COURSE_URL = CLIENT_URL + "/Course/carefullyChosenCourse";
	String INIT_INFO_URL = CLIENT_URL + "/center/initInfo";
	String GROW_TREE_MINE_URL = CLIENT_URL + "/GrowTree/mine";
	String BILLBOARD_INFO_URL = CLIENT_URL + "/Billboard/getBillBoardInfo";
	String GIVE_STAR_URL = CLIENT_URL + "/Billboard/giveStar";
	String INVITE_SHARE_INFO_URL = CLIENT_URL + "/Billboard/getInviteShareInfo";
	/**
	 * Order confirmation uses the /b2spay root, while the payment constants that follow use a
	 * separate /payment root, both under CLIENT_URL.
	 */
	String CONFIRM_ORDER_URL = CLIENT_URL + "/b2spay/confirmOrder";
	/**
	 * Ends in a question mark, so a query appended to it needs no separator; for example,
	 * appending id=5 gives .../client/Question/stuPay?id=5. PAYMENT_PAYED_URL below ends the same
	 * way.
	 */
	String STU_PAY_URL = CLIENT_URL + "/Question/stuPay?";
	String PAYMENT_URL = CLIENT_URL + "/payment";
	String PAYMENT_PACKAGES_URL = CLIENT_URL + "/payment/packages";
	String PAYMENT_PAYED_URL = CLIENT_URL + "/payment/payed?";
	/**
	 * An absolute upload base on a fixed host. It ends in a slash, so a name appended to it lands
	 * directly below /talk_pic/.
	 */
	String TALK_PIC_UPLOAD_URL = "http://www.platform.example/upload/talk_pic/";
	String PREVIEW_COURSE_URL = CLIENT_URL + "/Course/previewCourse";
	String TRANSFER_CLASS_URL = CLIENT_URL + "/Center/transferClass";
	String CLASS_BY_INVITE_CODE_URL = CLIENT_URL + "/Center/getClassByInviteCode";

	/**
	 * 上传第三方日志
	 */
	String UPLOAD_THIRDPARTY_LOG_URL = CLIENT_URL + "/App/uploadThirdpartyLog";
	/**
	 * Holds only the /Report prefix; REPORT_ST_EV_URL and REPORT_ST_PUSH_URL further down extend
	 * the same path.
	 */
	String REPORT_URL = CLIENT_URL + "/Report";
	String UPLOAD_INDEX_URL = CLIENT_URL + "/Upload/index";
	/**
	 * The forum endpoints are built from the literal /Forum under CLIENT_URL, not from FORUM_PATH.
	 */
	String FORUM_HOMEPAGE_URL = CLIENT_URL + "/Forum/homepage";
	String ALL_POST_LIST_URL = CLIENT_URL + "/Forum/getAllPostList";
	String CATEGORY_POST_LIST_URL = CLIENT_URL + "/Forum/getCategoryPostList";
	String TAG_POST_LIST_URL = CLIENT_URL + "/Forum/getTagPostList";
	String POST_DETAIL_URL = CLIENT_URL + "/Forum/getPostDetail";
	String SET_COMMENT_LIKE_URL = CLIENT_URL + "/Forum/setCommentLike";
	String COMMENT_DETAIL_URL = CLIENT_URL + "/Forum/getCommentDetail";
	String POST_LIST_JOIN_BY_ME_URL = CLIENT_URL + "/Forum/getPostListJoinByMe";
	String SET_FORUM_NICKNAME_URL = CLIENT_URL + "/Forum/setNickname";
	String FORUM_REPORT_COMMENT_URL = CLIENT_URL + "/Forum/reportComment";
	String FORUM_POST_COMMENT_URL = CLIENT_URL + "/Forum/postComment";
	String DEL_POST_COMMENT_URL = CLIENT_URL + "/Forum/delPostComment";
	String DEL_POST_URL = CLIENT_URL + "/Forum/delPost";
	String POST_COMMENT_LIST_URL = CLIENT_URL + "/Forum/getPostCommentList";
	/**
	 * These two push settings sit under /center, not /Forum, although they appear among the forum
	 * constants.
	 */
	String PUSH_STATUS_URL = CLIENT_URL + "/center/getPushStatus";
	String PUSH_SWITCH_URL = CLIENT_URL + "/center/pushSwitch";
	String POST_FORUM_URL = CLIENT_URL + "/Forum/postForum";

	/**
	 * Share links on a fixed host that end in ?id=, so appending an id such as 42 yields
	 * ...sharePostDetail?id=42. They do not follow the configured url.
	 */
	String SHARE_COMMENT_DETAIL_URL = "http://s.platform.example/wapnew/Forum/shareCommentDetail?id=";
	String SHARE_POST_DETAIL_URL = "http://s.platform.example/wapnew/Forum/sharePostDetail?id=";

	/**
	 * 配音
	 */
	String DUB_HOMEPAGE_URL = CLIENT_URL + "/Dub/getDubHomepage";
	String USER_DUB_INFO_URL = CLIENT_URL + "/Dub/getUserDubInfo";
	String DUB_LIST_URL = CLIENT_URL + "/Dub/getDubList";
	String SET_DUB_LIKE_URL = CLIENT_URL + "/Dub/setDubLike";
	String DUB_UPLOAD_URL = CLIENT_URL + "/Dub/upload";
	String DUB_SHARE_URL = CLIENT_URL + "/Dub/share";
	/**
	 * Lives under /Payment with a capital P, unlike the lowercase /payment constants above.
	 */
	String DUB_PAYMENT_URL = CLIENT_URL + "/Payment/dub";
	String DUB_POST_COMMENT_URL = CLIENT_URL + "/Dub/postComment";
	String DUB_DETAIL_URL = CLIENT_URL + "/Dub/getDubDetail";
	String DUB_DELETE_COMMENT_URL = CLIENT_URL + "/Dub/deleteComment";
	String DUB_REPORT_COMMENT_URL = CLIENT_URL + "/Dub/reportComment";

	/**
	 * The game endpoints are built from the literal /Game; GAME_PATH holds the same segment but is
	 * not used to build them.
	 */
	String SUIPIAN_LIST_URL = CLIENT_URL + "/Game/getSuipianList";
	String GAME_UPLOAD_URL = CLIENT_URL + "/Game/upload";
	String GAME_SHARE_URL = CLIENT_URL + "/Game/share";
	String GAME_LIST_URL = CLIENT_URL + "/Game/getList";

	/**
	 * These are teacher-side endpoints, except that the red flag reward sits under /redFlag rather
	 * than /Teacher.
	 */
	String TEACHER_MESSAGES_URL = CLIENT_URL + "/Teacher/messages";
	String TEACHER_SET_MSG_STATUS_URL = CLIENT_URL + "/Teacher/setMsgStatus";
	String TEACHER_HOMEWORK_URL = CLIENT_URL + "/Teacher/homework";
	String TEACHER_ASSIGN_HOMEWORK_URL = CLIENT_URL + "/Teacher/assignHomework";
	String TEACHER_DO_ASSIGN_URL = CLIENT_URL + "/Teacher/doAssign";
	String TEACHER_REPORTS_URL = CLIENT_URL + "/Teacher/reports";
	String TEACHER_CHECK_HOMEWORK_URL = CLIENT_URL + "/Teacher/checkHomework";
	String REWARD_RED_FLAG_BY_TEACHER_URL = CLIENT_URL + "/redFlag/rewardRedFlagByTeacher";
	String TEACHER_REMIND_HOMEWORK_URL = CLIENT_URL + "/Teacher/remindDoHomework";
	String TEACHER_DO_CHECK_HOMEWORK_URL = CLIENT_URL + "/Teacher/doCheckHomework";
	String TEACHER_ATTEND_TASK_DETAIL_URL = CLIENT_URL + "/Teacher/attendTaskDetail";
	String TEACHER_HOMEWORK_INFO_URL = CLIENT_URL + "/Teacher/homeworkInfo";
	String TEACHER_STU_HOMEWORK_LIST_URL = CLIENT_URL + "/Teacher/stuHomeworkList";

	String ASK_RED_FLAG_BY_STUDENT_URL = CLIENT_URL + "/redFlag/askForRedflagByStudent";
	String RECENT_RED_FLAG_STATUS_URL = CLIENT_URL + "/redFlag/getRecentRedFlagStaus";
	String USER_STAR_NUM_URL = CLIENT_URL + "/star/getUserStarNum";

	String UPLOAD_WORD_MARK_URL = CLIENT_URL + "/App/uploadWordMark";

	String MY_STAR_LISTS_URL = CLIENT_URL + "/Billboard/getMyStarLists";
	/**
	 * Matches GIVE_STAR_URL character for character, built as a separate constant.
	 */
	String GIVE_STAR_ALT_URL = CLIENT_URL + "/Billboard/giveStar";
	/**
	 * Several picture book paths repeat. /PictureBook/index backs PICTURE_BOOK_INDEX_URL,
	 * PICTURE_BOOK_INDEX_ALT_URL and PICTURE_BOOK_INDEX_SECOND_URL, and setLikePicture backs two
	 * constants, so each copy has to be edited on its own.
	 */
	String PICTURE_BOOK_DETAIL_URL = CLIENT_URL + "/PictureBook/getPictureBookDetail";
	String PICTURE_BOOK_USER_RECORDS_URL = CLIENT_URL + "/PictureBook/getUserRecords";
	String SET_LIKE_PICTURE_URL = CLIENT_URL + "/PictureBook/setLikePicture";
	String PICTURE_BOOK_INDEX_URL = CLIENT_URL + "/PictureBook/index";
	String PICTURE_BOOK_SHARE_URL = CLIENT_URL + "/PictureBook/pictureBookShare";
	String PICTURE_BOOK_FREE_SHARE_RECORD_URL = CLIENT_URL + "/PictureBook/freeShareRecord";
	String PICTURE_BOOK_FREE_LIST_URL = CLIENT_URL + "/PictureBook/freeList";

	String PICTURE_ZONE_URL = CLIENT_URL + "/PictureBook/getPictureZone";

	String PICTURE_BOOK_INDEX_ALT_URL = CLIENT_URL + "/PictureBook/index";
	String PICTURE_BOOK_UPLOAD_AUDIO_URL = CLIENT_URL + "/PictureBook/uploadAudio";
	String PICTURE_BOOK_UPLOAD_LEARN_DAY_URL = CLIENT_URL + "/PictureBook/uploadLearnDay";
	String PICTURE_BOOK_UPLOAD_RECORD_URL = CLIENT_URL + "/PictureBook/uploadRecord";
	String SET_LIKE_PICTURE_ALT_URL = CLIENT_URL + "/PictureBook/setLikePicture";
	String PICTURE_BOOK_USER_RECORD_DETAIL_URL = CLIENT_URL + "/PictureBook/getUserRecordDetail";

	String PICTURE_BOOK_INDEX_SECOND_URL = CLIENT_URL + "/PictureBook/index";

	String PICTURE_BOOK_CATEGORY_PIC_LIST_URL = CLIENT_URL + "/PictureBook/categoryPicList";
	String PICTURE_BOOK_COLLECT_BOX_URL = CLIENT_URL + "/PictureBook/collectBox";

	String PICTURE_BOOK_LS_READ_DEGREE_URL = CLIENT_URL + "/PictureBook/LSReadDegree";

	String PICTURE_BOOK_LEARN_DETAIL_URL = CLIENT_URL + "/PictureBook/learnDetail";
	String GROW_TREE_MY_EMPIRIC_LIST_URL = CLIENT_URL + "/GrowTree/getMyEmpiricList";
	String GROW_TREE_THEIR_URL = CLIENT_URL + "/GrowTree/their";

	String BILLBOARD_MINE_URL = CLIENT_URL + "/Billboard/mine";
	String GROW_TREE_FRUIT_PICKING_URL = CLIENT_URL + "/GrowTree/fruitPicking";

	String GAME_SUPER_LIST_URL = CLIENT_URL + "/Game/superList";
	String GAME_SUPER_DETAIL_URL = CLIENT_URL + "/Game/superDetail";
	String GAME_SUPER_SHARE_URL = CLIENT_URL + "/Game/superShare";

	String LIST_MEMBERSHIP_URL = CLIENT_URL + "/Course/listMembership";
	/**
	 * The student task calls are grouped under /StudentTask, covering task counts and lists,
	 * awards, rankings, dynamics and class nicknames.
	 */
	String STUDENT_TASK_NUM_URL = CLIENT_URL + "/StudentTask/getMyTaskNum";
	String STUDENT_TASK_LIST_URL = CLIENT_URL + "/StudentTask/getMyTaskList";
	String STUDENT_TASK_RECEIVE_AWARD_URL = CLIENT_URL + "/StudentTask/receiveAward";

	String STUDENT_TASK_CLASS_INFO_URL = CLIENT_URL + "/StudentTask/classInfo";
	String STUDENT_TASK_CLASS_RANKING_URL = CLIENT_URL + "/StudentTask/classRankingList";
	String STUDENT_TASK_CITY_RANKING_URL = CLIENT_URL + "/StudentTask/cityRankingList";
	String STUDENT_TASK_DYNAMICS_URL = CLIENT_URL + "/StudentTask/dynamics";
	String STUDENT_TASK_CLASS_WINNER_URL = CLIENT_URL + "/StudentTask/classWinnerReceive";
	String STUDENT_TASK_CHANGE_CLASS_NICK_NAME_URL = CLIENT_URL + "/StudentTask/changeClassNickName";

	String UPLOAD_STU_STARS_URL = CLIENT_URL + "/Course/uploadStuStars";
	String SWITCH_TEACHER_INFO_URL = CLIENT_URL + "/Course/getSwitchTeacherInfo";

	/**
	 * The Fighter endpoints live under /Fighter; HAPPY_PRACTICE_INDEX_URL at the end of the group
	 * uses a different root.
	 */
	String FIGHTER_GROW_INDEX_URL = CLIENT_URL + "/Fighter/growIndex";
	String FIGHTER_MATCH_HOMEWORK_URL = CLIENT_URL + "/Fighter/matchHomework";
	String FIGHTER_MATCH_OPPONENT_URL = CLIENT_URL + "/Fighter/matchOpponent";
	String FIGHTER_BILLBOARD_URL = CLIENT_URL + "/Fighter/billboard";
	String FIGHTER_GROW_DETAIL_URL = CLIENT_URL + "/Fighter/growDetail";
	String FIGHTER_UPLOAD_RESULTS_URL = CLIENT_URL + "/Fighter/uploadResults";
	String FIGHTER_RECEIVE_AWARD_URL = CLIENT_URL + "/Fighter/receiveAward";
	String HAPPY_PRACTICE_INDEX_URL = CLIENT_URL + "/HappyPractice/index";

	String OPEN_LIST_URL = CLIENT_URL + "/Course/getOpenList";
	/**
	 * The activity calls use the lowercase /activity root, while the Hawo course and goods lists
	 * sit under /Course.
	 */
	String HAWO_USER_ACTIVITY_LIST_URL = CLIENT_URL + "/activity/hawoUserActivityList";
	String ACTIVITY_VIDEO_LIST_URL = CLIENT_URL + "/activity/queryVideoList";

	String HAWO_USER_COURSE_LIST_URL = CLIENT_URL + "/Course/getHawoUserCourseList";
	String HAWO_USER_BUY_GOODS_LIST_URL = CLIENT_URL + "/Course/getHawoUserBuyGoodsList";
	String ACTIVITY_UPLOAD_PLAY_NUM_URL = CLIENT_URL + "/activity/uploadPlayNum";

	String PICTURE_BOOK_MY_RECORDS_URL = CLIENT_URL + "/PictureBook/getMyRecords";
	String USER_VIP_ORDER_DETAIL_URL = CLIENT_URL + "/UserVip/orderDetail";


	String COURSE_LIST_URL = CLIENT_URL + "/Course/getCourseList";
	String TIMESTAMP_URL = CLIENT_URL + "/App/getTimestamp";
	String VIDEO_COURSE_RECORD_URL = CLIENT_URL + "/Course/videoCourseRecord";
	/**
	 * Builds the same string as COURSE_INFO_URL, as a separate constant.
	 */
	String COURSE_INFO_ALT_URL = CLIENT_URL + "/Course/getCourseInfo";
	String STUDENT_HISTORY_COURSE_LIST_URL = CLIENT_URL + "/Course/getStudentHistoryCourseList";
	String PRE_COURSE_LIST_URL = CLIENT_URL + "/Course/getPreCourseList";
	String ADD_PREVIEW_RECORD_URL = CLIENT_URL + "/Course/addPreviewRecord";
	String PLAT_COURSE_HISTORY_DETAIL_URL = CLIENT_URL + "/Course/getPlatCourseHistoryDetail";
	String VIDEO_COURSE_OPER_RECORD_URL = CLIENT_URL + "/Course/videoCourseOperRecord";
	String INFO_INDEX_URL = CLIENT_URL + "/Info/index";
	String GIFT_LIST_URL = CLIENT_URL + "/PictureBook/Gift/giftList";
	String GIFT_BOOK_LIST_URL = CLIENT_URL + "/PictureBook/Gift/bookList";
	String GIFT_DOWNLOAD_URL = CLIENT_URL + "/PictureBook/Gift/downLoad";
	String VIDEO_COURSE_EXERCISE_URL = CLIENT_URL + "/Course/videoCourseExercise";
	/**
	 * The account endpoints sit under /User, split into the Close, Login, Third, Wx and
	 * ChangeMobile branches. USER_CLOSE_CHECK_URL further down belongs to the same Close branch.
	 */
	String USER_CLOSE_APPLY_URL = CLIENT_URL + "/User/Close/Apply";
	String LOGIN_MOBILE_URL = CLIENT_URL + "/User/Login/mobile";
	String THIRD_LOGIN_URL = CLIENT_URL + "/User/Third/login";
	String THIRD_REGISTER_URL = CLIENT_URL + "/User/Third/register";
	String WX_BIND_URL = CLIENT_URL + "/User/Wx/bind";
	String WX_UNBIND_URL = CLIENT_URL + "/User/Wx/unbind";
	String CHANGE_MOBILE_CHECK_CODE_URL = CLIENT_URL + "/User/ChangeMobile/checkCode";
	String CHANGE_MOBILE_CAN_SAVE_URL = CLIENT_URL + "/User/ChangeMobile/canSave";
	String CHANGE_MOBILE_SAVE_URL = CLIENT_URL + "/User/ChangeMobile/save";
	/**
	 * The page endpoints sit under /Page, while COURSE_APPOINT_GET_URL uses /Course/Appoint/Get
	 * instead.
	 */
	String PAGE_INDEX_URL = CLIENT_URL + "/Page/index";
	String PAGE_DISCOVERY_URL = CLIENT_URL + "/Page/discovery";
	String PAGE_COURSE_URL = CLIENT_URL + "/Page/course";
	String PAGE_COURSE_APPOINT_URL = CLIENT_URL + "/Page/courseAppoint";
	String COURSE_APPOINT_GET_URL = CLIENT_URL + "/Course/Appoint/Get";


	String USER_CLOSE_CHECK_URL = CLIENT_URL + "/User/Close/check";

	/**
	 * Extends REPORT_URL's /Report path with /St/ev; REPORT_ST_PUSH_URL does the same with
	 * /St/push.
	 */
	String REPORT_ST_EV_URL = CLIENT_URL + "/Report/St/ev";

	String REPORT_ST_PUSH_URL = CLIENT_URL + "/Report/St/push";


	/**
	 * The after-class share calls nest one level deeper, under /Course/Share.
	 */
	String AFTER_CLASS_GET_INFO_URL = CLIENT_URL + "/Course/Share/afterClassGetInfo";
	String AFTER_CLASS_SHARE_SUCCESS_URL = CLIENT_URL + "/Course/Share/afterClassShareSuccess";


	/**
	 * These use the lowercase /homework root, distinct in text from the /Homework constants above.
	 * Voice and exercises each pair with a voiceSubmit or exercisesSubmit path.
	 */
	String HOMEWORK_DEST_PACKAGES_URL = CLIENT_URL + "/homework/dest/packages";
	String HOMEWORK_DEST_SETS_URL = CLIENT_URL + "/homework/dest/sets";
	String HOMEWORK_DEST_VOICE_URL = CLIENT_URL + "/homework/dest/voice";
	String HOMEWORK_DEST_VOICE_SUBMIT_URL = CLIENT_URL + "/homework/dest/voiceSubmit";
	String HOMEWORK_DEST_EXERCISES_URL = CLIENT_URL + "/homework/dest/exercises";
	String HOMEWORK_DEST_EXERCISES_SUBMIT_URL = CLIENT_URL + "/homework/dest/exercisesSubmit";
	String HOMEWORK_DEST_VOICE_REPLY_VIEW_URL = CLIENT_URL + "/homework/dest/voiceReplyView";

}
