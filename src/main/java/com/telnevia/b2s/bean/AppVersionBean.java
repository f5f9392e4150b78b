/*
 * Holds app version and startup configuration: upgrade details, ExamineSet and StartUpPage lists
 * with start and end times, and Compliance entries with per-page display flags. It also defines
 * string key constants. The class carries no logic, so any checks on time windows or flags happen
 * in the code that reads it.
 */
package com.telnevia.b2s.bean;

import java.util.ArrayList;

public class AppVersionBean {

    /**
     * Key strings kept as constants; they do not all match the field names, for example Url is
     * "url" while the field is upgradeUrl, and Info is "info" while the field is upgradeInfo.
     */
    public final static String ShareAdPicture = "shareAdPicture";
    public final static String ShareAdChannel = "shareAdChannel";



    public final static String Url = "url";
    public final static String Info = "info";
    public final static String Ver = "ver";
    public final static String LastUp = "lastUp";
    public final static String ForceUpdate = "forceUpdate";
    public final static String ShowOnlyWifi = "showOnlyWifi";
    public final static String KEY_COMPLIANCE = "compliance";

    /**
     * Explicitly false, which is also the Java default, so an unset value means the upgrade is not
     * limited to Wi-Fi.
     */
    public boolean showOnlyWifi = false;
    public String upgradeUrl;
    public String upgradeInfo;
    public String version;
    public int forceUpdate;
    public int shareAdChannel;
    public String shareAdPicture;
    public int winterVacationSwitch;
    public static class ExamineSet {
        public String examineUrl;
        public String id;
        public String name;
        public long startTime;
        public long endTime;
        public String tag;
    }
    public ArrayList<ExamineSet> examineSet;

    public static class StartUpPage{
        public String bannerImg;
        public String jumpExtra;
        /**
         * Defaults to 1 rather than 0, so a page built without a jump type still carries 1.
         */
        public int jumpType = 1;
        public long startTime;
        public long endTime;
        public String shareUrl;
        public int needLogin;//是否登录可见
    }
    public ArrayList<StartUpPage> startUpPage;
    public ArrayList<Compliance> compliance;

    public static class Compliance {

        public String name;
        public String shortName;
        public String uri;
        public int showLoginPage;
        public int showSettingPage;
        public int showAboutPage;
    }
}
