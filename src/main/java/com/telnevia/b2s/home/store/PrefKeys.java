/*
 * Names the keys used in the app's preference stores and, through UserSession, manages the
 * signed-in user's data. UserSession caches one UserBean, loaded from the userbean store on first
 * use by getCurrentUser. Its setters update that cached bean and write just the changed key,
 * returning early when the value is unchanged. saveUser writes a whole bean and first wipes the
 * store when the uid differs from the stored one, while logout clears the store and drops the
 * cache. Several getters call static UserBean methods instead of going through getCurrentUser.
 */
package com.telnevia.b2s.home.store;

import android.text.TextUtils;

import com.telnevia.b2s.bean.UserBean;

import z.store.ConfigStore;
import z.store.ConfigStore.PrefsStore;
import app.frame.JsonWrapper;

public interface PrefKeys {

    String SCHOOL = "school";
    String SCHOOL_ID = "schoolId";
    String SEX = "sex";
    String ROLE = "role";
    String AVATAR = "avatar";
    String COURSE_LEFT = "courseLeft";
    String ROLE_ID = "roleId";
    String PARENT_SUFFIX = "parentSuffix";
    String IS_SHOW_EXAM_BOOK_NEW = "isShowExamBookNew";
    String LAST_EXAM_BOOK_TIME = "lastExamBookTime";
    String FLAG_STAR_NUM = "flagStarNum";
    String ASK_RED_FLAG = "askRedFlag";
    String IS_DOUBLE = "isDouble";
    String LAST_FORUM_UPDATE_TIME = "lastForumUpdateTime";
    String GRADE = "grade";
    String GRADE_START = "gradeStart";
    String BOUGHT_ENTER = "boughtEnter";
    String CLOSE_APPLY_STATUS = "closeApplyStatus";
    String UID = "uid";
    String NICK_NAME = "nickName";
    String TOKEN = "token";
    String HAWO_GRADE_SETTING = "hawoGradeSetting";
    String MYPIC_RECORD = "mypicRecord";
    String VIP_STATUS = "vipStatus";
    String VIP_SALE_URL = "vipSaleUrl";
    String WX_IS_BIND = "wxIsBind";
    String PICTURE_BOOK_GIFT_ENTRANCE = "pictureBookGiftEntrance";
    String VIP_LEFT_DAY = "vipLeftDay";
    String PAY_TAG = "payTag";
    String USER_BEAN_STORE = "userbean";
    String USER_INFO_STORE = "userinfo";
    String MOBILE = "mobile";
    String REAL_NAME = "realName";
    String CLASS_ID = "classId";
    String IS_BUY = "isBuy";
    String GRADE_NAME = "gradeName";

    String CLASS_NAME = "className";

    /**
     * USER_BEAN_STORE holds the user profile, and USER_INFO_STORE holds the login and autologin
     * flags.
     */
    class UserSession {

        /**
         * Values of the stored "role".
         */
        public static final String ROLE_STUDENT = "student";
        public static final String ROLE_PARENT = "parent";

        /**
         * Filled by getCurrentUser, reloaded by saveUser, and reset to null by logout.
         */
        private static UserBean currentUser;

        public static UserBean getCurrentUser() {
            // Only the first call after start or logout reads the store; later calls return the
            // same object until logout clears it or saveUser reloads it.
            if (currentUser == null) {
                currentUser = new UserBean();
                ConfigStore.ConfigKey configKey = new ConfigStore.ConfigKey(USER_BEAN_STORE);
                currentUser.fromSec(configKey);
            }
            return currentUser;
        }

        public static String getUserId() {
            return UserBean.getId();
        }

        public static String getToken() {
            return UserBean.getToken();
        }

        public static boolean isBought() {
            return getCurrentUser().isBuy();
        }

        public static int getSex() {
            return UserBean.getSex();
        }

        public static int getShowRed() {
           return UserBean.getShowRed();
        }

        public static UserBean.AvatarBean getAvatar() {
            // The stored avatar is JSON text, parsed into a new AvatarBean on every call.
            return JsonWrapper.fromJson(UserBean.getAvatar(), UserBean.AvatarBean.class);
        }

        public static String getActId() {
            return UserBean.getActId();
        }

        public static String getClassName() {
            return UserBean.getClassName();
        }

        public static boolean isAutoLogin() {
            // Read from the store on each call, not from the cached bean.
            return new ConfigStore.ConfigKey(USER_INFO_STORE).getBoolean("autologin");
        }

        public static void setAutoLogin(boolean autoLogin) {
            PrefsStore.putBoolean(USER_INFO_STORE, "autologin", autoLogin);
        }

        public static void clearUserCache() {
            ConfigStore.ConfigKey.clearStore(USER_BEAN_STORE);
        }

        public static void flushUser() {
            // Does nothing before getCurrentUser has loaded a bean.
            if (currentUser == null) {
                return;
            }
            saveUser(currentUser);
        }

        public static void saveUser(UserBean userBean) {
            if (userBean == null) {
                return;
            }
            ConfigStore.ConfigKey configKey = new ConfigStore.ConfigKey(USER_BEAN_STORE);
            // If the bean's uid differs from the stored uid, or no uid is stored, the store is
            // wiped before writing, so the previous user's fields are not merged in. A bean with
            // no uid takes the stored uid instead. Example: stored uid A and incoming uid B means
            // the store is cleared and then B's fields are written.
            if (!TextUtils.isEmpty(userBean.uid)) {
                String oldUid = configKey.getString(UID);
                if (oldUid == null || !oldUid.equals(userBean.uid)) {
                    clearUserCache();
                    configKey.clear();
                }
            } else {
                userBean.uid = configKey.getString(UID);
            }
            userBean.toSec(configKey);
            configKey.save(false);
            // When a different bean object was saved, the cached bean is reloaded from the store
            // so both hold the same values; saving the cached bean itself skips this.
            if (currentUser != null && userBean != currentUser) {
                currentUser.fromSec(configKey);
            }
        }

        /**
         * The store is cleared but the uid is written back, so a later saveUser with the same uid
         * does not wipe it again. The next getCurrentUser then reloads from the store. The
         * logged-in state that isLoggedIn reads is cleared; the token stays for a logout request.
         */
        public static void logout() {
            clearUserCache();
            PrefsStore.putInt(USER_INFO_STORE, "login", 0);
            if (currentUser != null) {
                PrefsStore.putString(USER_BEAN_STORE, UID, currentUser.uid);
                currentUser = null;
            }
        }

        public static void setAvatar(UserBean.AvatarBean avatarBean) {
            UserBean userBean = getCurrentUser();
            // Skips the write when the path matches the cached avatar's path. avatarBean must not
            // be null, because its path is read here.
            if (userBean.avatar != null && TextUtils.equals(userBean.avatar.path, avatarBean.path)) {
                return;
            }
            userBean.avatar = avatarBean;

            PrefsStore.putString(PrefKeys.USER_BEAN_STORE, AVATAR, JsonWrapper.toJsonString(avatarBean));
        }

        public static void setSex(String sex) {
            UserBean userBean = getCurrentUser();
            // Compares with the cached value first, then updates the cache and writes only this
            // key; the setters below follow the same pattern.
            if (userBean.sex != null && userBean.sex.equals(sex)) {
                return;
            }
            userBean.sex = sex;

            PrefsStore.putString(PrefKeys.USER_BEAN_STORE, SEX, sex);
        }

        public static void setShowExamBookNew(int isShowExamBookNew) {

            UserBean userBean = getCurrentUser();
            if (userBean.isShowExamBookNew == isShowExamBookNew) {
                return;
            }
            userBean.isShowExamBookNew = isShowExamBookNew;
            PrefsStore.putInt(PrefKeys.USER_BEAN_STORE, IS_SHOW_EXAM_BOOK_NEW, isShowExamBookNew);
        }

        public static void setNickName(String nickName) {
            UserBean userBean = getCurrentUser();
            if (userBean.nickName != null && userBean.nickName.equals(nickName)) {
                return;
            }
            userBean.nickName = nickName;

            PrefsStore.putString(PrefKeys.USER_BEAN_STORE, NICK_NAME, nickName);
        }

        public static void setRealName(String realName) {
            UserBean userBean = getCurrentUser();
            if (userBean.realName != null && userBean.realName.equals(realName)) {
                return;
            }
            userBean.realName = realName;
            PrefsStore.putString(PrefKeys.USER_BEAN_STORE, REAL_NAME, realName);
        }

        public static void setClassId(String classId) {
            UserBean userBean = getCurrentUser();
            if (userBean.classId != null && userBean.classId.equals(classId)) {
                return;
            }
            userBean.classId = classId;
            PrefsStore.putString(PrefKeys.USER_BEAN_STORE, CLASS_ID, classId);
        }

        public static void setClassName(String name) {
            UserBean userBean = getCurrentUser();
            if (userBean.className != null && userBean.className.equals(name)) {
                return;
            }
            userBean.className = name;
            PrefsStore.putString(PrefKeys.USER_BEAN_STORE, CLASS_NAME, name);
        }

        public static void setGradeName(String name) {
            UserBean userBean = getCurrentUser();
            if (userBean.gradeName != null && userBean.gradeName.equals(name)) {
                return;
            }
            userBean.gradeName = name;
            PrefsStore.putString(PrefKeys.USER_BEAN_STORE, GRADE_NAME, name);
        }

        public static void setLogin(int i) {
            UserBean userBean = getCurrentUser();
            // Only the cached bean changes and nothing is written. isLoggedIn reads the store, so
            // this call does not change its result.
            userBean.login = i;
        }

        public static boolean isLoggedIn() {
            // Any positive stored value counts as logged in; logout writes 0.
            return new ConfigStore.ConfigKey(USER_INFO_STORE).getInt("login") > 0;
        }

        public static void setParentSuffix(UserBean.ParentSuffix parentSuffix) {
            // A null suffix or a parentType of 0 is ignored and leaves the stored suffix as it
            // was. No change check is made otherwise, so every valid call writes.
            if (parentSuffix == null || parentSuffix.parentType == 0) {
                return;
            }
            UserBean userBean = getCurrentUser();
            userBean.parentSuffix = parentSuffix;

            PrefsStore.putString(PrefKeys.USER_BEAN_STORE, PARENT_SUFFIX, JsonWrapper.toJsonString(parentSuffix));
        }

        public static void setGrade(int grade) {
            UserBean userBean = getCurrentUser();
            if (userBean.grade == grade) {
                return;
            }
            userBean.grade = grade;

            PrefsStore.putInt(PrefKeys.USER_BEAN_STORE, GRADE, grade);
        }

        public static boolean isShowPay2() {
            return getCurrentUser().isShowPay();
        }
    }
}
