/*
 * Holds the logged-in user's profile as public fields and moves it to and from a ConfigKey store:
 * toSec writes each field under a string key, skipping most fields still at their -1 or null
 * sentinel, and fromSec reads the same keys back, several of them under names that differ from the
 * field. Static helpers read single values straight from the stores named userbean and userinfo,
 * with no instance needed. The updateAvatar and updateAvatarBg overloads all lead to one method
 * that loads the avatar picture into a RecycleImageView and picks a frame drawable for a second
 * ImageView from the avatar's withFrame code.
 */
package com.telnevia.b2s.bean;

import android.text.TextUtils;
import android.widget.ImageView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.Serializable;
import java.util.ArrayList;

import z.store.ConfigStore.ConfigKey;
import app.frame.JsonWrapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 当前登录用户信息
 */
public class UserBean implements ListConstants, PrefKeys {

	// 角色判断
	public static final String ROLE_TEACHER = "teacher";// 老师
	/**
	 * Role value that isOutSideSystem compares against the stored role.
	 */
	public static final String ROLE_HAWO = "hawo_user";
	public static final int GRADE_TYPE = 0;
	
	/** 当前年级ID*/
	public int grade = -1;
	/**
	 * -1 means unset, so toSec skips it; fromSec reads it back with the one-argument getInt, not
	 * with an explicit -1 default as for grade.
	 */
	public int gradeStart = -1;
	public String uid;
	public String token;

	public String classId;                    // 班级id
	public String customer;

	/**
	 * Stored under the key mypicRecord rather than the field name; -1 means unset and toSec skips
	 * it.
	 */
	public int myPicRecordNum = -1;

	

	/**
	 * True only when isBuy is 1, so both the -1 unset default and 0 read as not bought.
	 */
	public boolean isBuy() {
		return isBuy == 1;
	}

	/**
	 * Reads boughtEnter the same way: only 1 shows the pay button.
	 */
	public boolean isShowPay() {
		return boughtEnter == 1;
	}

	/**用户性别 man*/
	public static int getSex(){
		// Returns 1 only when the stored sex string is exactly man; any other value, including a
		// missing one, gives 0.
		return "man".equals(new ConfigKey("userbean").getString("sex")) ? 1 : 0;
	}

	public static int getShowRed() {
		return new ConfigKey("userbean").getInt("isShowExamBookNew");
	}

	public static String getShowRedTime() {
		return new ConfigKey("userbean").getString("lastExamBookTime");
	}

	public static String getClassName() {
		return new ConfigKey("userbean").getString("className");
	}


	/** 当前用户头像 AvatarBean 对象{@link AvatarBean}*/
	public static String getAvatar() {
		return new ConfigKey("userbean").getString("avatar");
	}

	/**
	 * A null bean is ignored; otherwise the avatar is stored as JSON under avatar and saved at
	 * once, unlike toSec, which never calls save.
	 */
	public static void setAvatar(AvatarBean bean) {
		if(bean == null) return;
		ConfigKey mSecret = new ConfigKey("userbean");
		mSecret.putString("avatar", JsonWrapper.toJsonString(bean));
		mSecret.save(false);
	}

	/**角色ID*/
	public static String getActId(){
		return new ConfigKey("userbean").getString("roleId");
	}

	public static boolean isTeacher() {
		// True only when the stored role is exactly teacher; the isEmpty check turns a null role
		// into false before equals runs.
		String role = new ConfigKey("userbean").getString("role");
		return !TextUtils.isEmpty(role) && role.equals(ROLE_TEACHER);
	}

	public static boolean isOutSideSystem(){
		String role = new ConfigKey("userbean").getString("role");
		return !TextUtils.isEmpty(role) && role.equals(ROLE_HAWO);
	}

	/**是否已选择个性化年级*/
	public static boolean isSelectGrade(){
		ConfigKey configKey = new ConfigKey("userbean");
		// A missing grade reads as 0, so a stored grade of 0 also counts as not selected.
		return configKey.getInt("grade", 0) != 0;
	}

	public ArrayList<String> courseNums;

	public static class StarNumBean{
		public int star;//星星数量
		public int starEnter;
		public int redFlag;//是否显示红点
	}
	
	/**
	 * Stored as JSON under the key flagStarNum; null after fromSec when that key is empty.
	 */
	public StarNumBean stat;

	public static class ParentSuffix{
		public String suffix;//后缀
		public int parentType;
		public String parentNickname;
	}
	/**
	 * Written by toSec only when parentType is nonzero; fromSec leaves it null when nothing is
	 * stored.
	 */
	public ParentSuffix parentSuffix;
	
	public int freePicEntry = 0;

	public static class HistoryCourse{
		public boolean isShow;
		public String title;
	}
	
	public HistoryCourse historyCourse;

	/**
	 * Stored under the key isDouble; -1 means unset and toSec skips it.
	 */
	public int isDoubleRole = -1;

	public static class AvatarBean{
		public String path;
		public int withFrame;
	}

	/**
	 * After fromSec this is never null: a missing entry, or a null from fromJson, is replaced by
	 * an empty AvatarBean.
	 */
	public AvatarBean avatar;
	/**论坛更新时间*/
	public String lastForumUpdateTime;

    public static class ExtTabsBean implements Serializable{
        public String name;
        public int needLogin;
        public String tag;
        public String url;
    }

    public ArrayList<ExtTabsBean> extTabs;

	public static class PayTagBean implements Serializable{
		public String title;
		public String tag;
	}
	public PayTagBean payTag;

	public static void updateAvatar(RecycleImageView mAvatar, ImageView mBg) {
		// Passes null options, so the defaults built in the four-argument overload apply.
		updateAvatar(mAvatar,mBg, null);
	}

	public static void updateAvatar(RecycleImageView mAvatar, ImageView mBg, DisplayImageOptions options) {
		// Takes the avatar from the session user; with no current user nothing is updated.
		UserBean user = UserSession.getCurrentUser();
		if(user == null) {
			return;
		}
		updateAvatar(user.avatar, mAvatar,mBg, options);
	}

	public static void updateAvatar(AvatarBean bean, RecycleImageView mAvatar, ImageView mBg) {
		updateAvatar(bean,mAvatar,mBg, null);
	}

	/**
	 * When no options are given, builds ones with icon_bear_photo as placeholder and a 300 dp size
	 * converted to pixels. A null mAvatar only skips the picture, so the frame is still updated,
	 * and updateAvatarBg in turn tolerates a null mBg.
	 */
	public static void updateAvatar(AvatarBean bean, RecycleImageView mAvatar, ImageView mBg, DisplayImageOptions options) {
		if(bean == null) {
			return;
		}
		if(options == null) {
			options = ImageLoaderUtil.displayOptions(
					R.drawable.icon_bear_photo
					, DensityUtil.dpToPx(300.0F));
		}
		if(mAvatar != null) {
			mAvatar.init(bean.path, options);
		}
		updateAvatarBg(bean.withFrame, mBg);
	}

	public static void updateAvatarBg(AvatarBean bean, ImageView mBg) {
		if(bean == null) {
			return;
		}
		updateAvatarBg(bean.withFrame, mBg);
	}

	/**
	 * Maps the frame code to a drawable: 1 is the plain photo frame, 2 gold, 3 silver, 4 copper,
	 * and 0 or any other value falls back to the transparent circle. For example withFrame 3 sets
	 * ic_photoframe_middle_silver, while 7 shows no frame.
	 */
	public static void updateAvatarBg(int type, ImageView mBg) {
		int resId;
		switch (type) {
			case 1:
				resId = R.drawable.icon_photoframe;
				break;
			case 2:// 金
				resId = R.drawable.ic_photoframe_middle_gold;
				break;
			case 3://银
				resId = R.drawable.ic_photoframe_middle_silver;
				break;
			case 4://铜
				resId = R.drawable.ic_photoframe_middle_copper;
				break;
			case 0:
			default:
				resId = R.drawable.bg_circle_tran;
		}
		if(mBg != null) {
			mBg.setImageResource(resId);
		}
	}

	public String vipSaleUrl;
	/**
	 * -1 means unset; toSec writes vipStatus, boughtEnter and closeApplyStatus only when they are
	 * not -1.
	 */
	public int vipStatus = -1;
	public int boughtEnter = -1; // 是否显示支付按钮：0不显示，1：显示
	public int closeApplyStatus = -1; // 注销申请状态  >0 为正在申请中
	public String vipLeftDay;// Vip 距离结束时间

	public static String getId() {
		// Reads from the userinfo store, not userbean; an empty or missing uid comes back as the
		// four-letter string null rather than a null reference, so callers must compare against
		// that text.
		String id = new ConfigKey("userinfo").getString("uid");
		return TextUtils.isEmpty(id) ? "null" : id;
	}

	public static String getToken() {
		return new ConfigKey("userinfo").getString("token");
	}

	/**
	 * A missing value defaults to -1, so only a stored positive status reports an account-closing
	 * request in progress.
	 */
	public static boolean getCloseApplyStatus() {
		return new ConfigKey("userbean").getInt("closeApplyStatus", -1) > 0;
	}
	/**个性化年级*/
	public static class GradesInfo {
		public String title;
		public String type;
		public ArrayList<ArrayList<String>> list;
	}

	/**
	 * Stored as a JSON list under hawoGradeSetting and parsed back with parseList; null when
	 * absent.
	 */
	public ArrayList<GradesInfo> hawoGradeSetting;

	public String nickName;
	public String mobile;
	public String realName;
	public int isBuy = -1;
	public String gradeName;
	public String className;
	public String school;
	public String schoolId;
	public String sex;
	public String courseLeft;
	/**
	 * Stored under the key roleId, which getActId also reads.
	 */
	public String actId;// 角色ID
	/**
	 * A new instance starts as student, but fromSec overwrites this with the stored value and
	 * applies no default.
	 */
	public String role = "student";// 用户角色

	public int login = 0;// 是否登录
	public int isShowExamBookNew; // 是否显示考试本N
	public String lastExamBookTime; // 上次的考试本点击时间
	public boolean wxIsBind; // 是否绑定微信
	public int pictureBookGiftEntrance = -1; //绘本礼物入口
	public int askRedFlag;

	/**
	 * Turns null into an empty string, so the text fields that fromSec passes through it are never
	 * null.
	 */
	private String com(String src) {
		return src== null ? "" : src;
	}

	/**
	 * Only puts values into mSecret and never calls save, so the caller must persist them. Most
	 * fields are skipped while at their sentinel (-1, null, or empty for uid and token), which
	 * keeps a partial update from clearing values already stored; wxIsBind and vipLeftDay are
	 * always written.
	 */
	public void toSec(ConfigKey mSecret) {
		if (!TextUtils.isEmpty(uid)) {
			mSecret.putString("uid", uid);
		}
		if (nickName != null) {
			mSecret.putString("nickName", nickName);
		}
		if (!TextUtils.isEmpty(token)) {
			mSecret.putString("token", token);
		}
		if (mobile != null) {
			mSecret.putString("mobile", mobile);
		}
		if (realName != null) {
			mSecret.putString("realName", realName);
		}
		if (isBuy != -1) {
			mSecret.putInt("isBuy", isBuy);
		}
		if (gradeName != null) {
			mSecret.putString("gradeName", gradeName);
		}
		if (className != null) {
			mSecret.putString("className", className);
		}
		if (classId != null) {
			mSecret.putString("classId", classId);
		}
		if (school != null) {
			mSecret.putString("school", school);
		}
		if (schoolId != null) {
			mSecret.putString("schoolId", schoolId);
		}
		if (sex != null) {
			mSecret.putString("sex", sex);
		}
		if (courseLeft != null) {
			mSecret.putString("courseLeft", courseLeft);
		}
		if (actId != null) {
			mSecret.putString("roleId", actId);
		}
		// isShowExamBookNew and askRedFlag start at 0, not -1, so a fresh instance writes 0 for
		// both instead of skipping them.
		if (isShowExamBookNew != -1) {
			mSecret.putInt("isShowExamBookNew", isShowExamBookNew);
		}
		if (lastExamBookTime != null) {
			mSecret.putString("lastExamBookTime", lastExamBookTime);
		}

		if(role != null) {
			mSecret.putString("role", role);
		}
		if(askRedFlag != -1) {
			mSecret.putInt("askRedFlag", askRedFlag);
		}

		if(lastForumUpdateTime != null){
			mSecret.putString("lastForumUpdateTime", lastForumUpdateTime);
		}
		if(avatar != null){
			mSecret.putString("avatar", JsonWrapper.toJsonString(avatar));
		}
		// A parentSuffix with parentType 0 is not written, so any suffix stored earlier stays in
		// place.
		if(parentSuffix != null && parentSuffix.parentType != 0){
			mSecret.putString("parentSuffix", JsonWrapper.toJsonString(parentSuffix));
		}
		if(stat != null){
			mSecret.putString("flagStarNum", JsonWrapper.toJsonString(stat));
		}
		if(isDoubleRole != -1){
			mSecret.putInt("isDouble", isDoubleRole);
		}

		if(grade != -1){
			mSecret.putInt("grade", grade);
		}
		if(gradeStart != -1) {
			mSecret.putInt("gradeStart", gradeStart);
		}
		if(hawoGradeSetting != null) {
			mSecret.putString("hawoGradeSetting", JsonWrapper.toJsonString(hawoGradeSetting));
		}
		if(myPicRecordNum != -1) {
			mSecret.putInt("mypicRecord", myPicRecordNum);
		}
		if(vipStatus != -1) {
			mSecret.putInt("vipStatus", vipStatus);
		}
		if(boughtEnter != -1) {
			mSecret.putInt("boughtEnter", boughtEnter);
		}
		if(vipSaleUrl != null) {
			mSecret.putString("vipSaleUrl", vipSaleUrl);
		}
		if(closeApplyStatus != -1) {
			mSecret.putInt("closeApplyStatus", closeApplyStatus);
		}
		// 把是否绑定微信信息一起入存档
		mSecret.putBoolean("wxIsBind", wxIsBind);
		if(pictureBookGiftEntrance != -1) {
			mSecret.putInt("pictureBookGiftEntrance", pictureBookGiftEntrance);
		}
		// Written even when null, unlike the other string fields.
		mSecret.putString("vipLeftDay", vipLeftDay);

		if(payTag != null){
			mSecret.putString("payTag", JsonWrapper.toJsonString(payTag));
		}
	}

	/**
	 * Reads every key that toSec writes under the same key names, so renaming a key on one side
	 * needs the same change here. Text fields passed through com become empty strings when
	 * missing, while uid, token, role, lastExamBookTime, vipSaleUrl and vipLeftDay are taken as
	 * returned. JSON-backed fields are parsed only when their string is non-empty and are set to
	 * null otherwise.
	 */
	public void fromSec(ConfigKey mSecret) {
		uid = mSecret.getString("uid");
		token = mSecret.getString("token");
		mobile = com(mSecret.getString("mobile"));
		nickName = com(mSecret.getString("nickName"));
		realName = com(mSecret.getString("realName"));
		isBuy = mSecret.getInt("isBuy");
		gradeName = com(mSecret.getString("gradeName"));
		className = com(mSecret.getString("className"));
		classId = com(mSecret.getString("classId"));
		school = com(mSecret.getString("school"));
		schoolId = com(mSecret.getString("schoolId"));
		sex = com(mSecret.getString("sex"));
		courseLeft = com(mSecret.getString("courseLeft"));
		actId = com(mSecret.getString("roleId"));
		isShowExamBookNew = mSecret.getInt("isShowExamBookNew");
		lastExamBookTime = mSecret.getString("lastExamBookTime");
		role = mSecret.getString("role");
		askRedFlag = mSecret.getInt("askRedFlag");
		lastForumUpdateTime = com(mSecret.getString("lastForumUpdateTime"));
		 // 从存档里取出是否绑定微信信息
		wxIsBind = mSecret.getBoolean("wxIsBind", false);
		String avatarStr = mSecret.getString("avatar");
		if(!TextUtils.isEmpty(avatarStr)){
			avatar = JsonWrapper.fromJson(avatarStr, AvatarBean.class);
		} else
			avatar = null;
		if(avatar == null){
			avatar = new AvatarBean();
		}

		String suffixJson = mSecret.getString("parentSuffix");
		if(!TextUtils.isEmpty(suffixJson)){
			parentSuffix = JsonWrapper.fromJson(suffixJson, ParentSuffix.class);
		} else
			parentSuffix = null;

		suffixJson = mSecret.getString("flagStarNum");
		if(!TextUtils.isEmpty(suffixJson)){
			stat = JsonWrapper.fromJson(suffixJson, StarNumBean.class);
		} else
			stat = null;
		isDoubleRole = mSecret.getInt("isDouble");

		// grade and pictureBookGiftEntrance are read with an explicit -1 default, the same
		// sentinel toSec skips; the other ints use the one-argument getInt.
		grade = mSecret.getInt("grade", -1);
		gradeStart = mSecret.getInt("gradeStart");
		String hawoGradeSettingStr = mSecret.getString("hawoGradeSetting");
		if(!TextUtils.isEmpty(hawoGradeSettingStr)) {
			hawoGradeSetting = JsonWrapper.parseList(hawoGradeSettingStr, GradesInfo.class);
		} else
			hawoGradeSetting = null;

		myPicRecordNum = mSecret.getInt("mypicRecord");
		vipStatus = mSecret.getInt("vipStatus");
		boughtEnter = mSecret.getInt("boughtEnter");
		vipSaleUrl = mSecret.getString("vipSaleUrl");
		closeApplyStatus = mSecret.getInt("closeApplyStatus");

		pictureBookGiftEntrance = mSecret.getInt("pictureBookGiftEntrance", -1);

		vipLeftDay = mSecret.getString("vipLeftDay");
		String payTagStr = mSecret.getString("payTag");
		if(!TextUtils.isEmpty(payTagStr)){
			payTag = JsonWrapper.fromJson(payTagStr, PayTagBean.class);
		} else {
			payTag = null;
		}
	}

}
