/*
 * Holds app-wide static settings: fixed storage key names, plus server addresses, a chat port and
 * debug and pay values. Each of those is read from the b2s config through StoragePaths with a
 * fallback, such as port 6000 for acport, and calls readB2sConfig again in declaration order when
 * the class initializes.
 */
package com.telnevia.b2s.config;

import com.telnevia.b2s.core.StoragePaths;
import z.store.ConfigStore;

public class AppConfig {
    public static String USER_INFO_KEY = "userInfo";
    public static String TASKS_KEY = "tasks";
    public static String SENTENCES_KEY = "sentences";
    public static String MSG_KEY = "msg";
    public static String APPRAISAL_TOPIC_KEY = "appraisalTopic";
    public static String APPRAISAL_PAGE_KEY = "appraisalPage";
    public static String MTEST_ANSWER_KEY = "mtestanswer";
    public static ConfigStore.ConfigKey LISTENER;
    public static double DEFAULT_SCALE = 3;
    public static final boolean DEBUG = StoragePaths.getJsonBoolean(StoragePaths.readB2sConfig(), "debug", false);

    public static String HOST_URL = StoragePaths.getJsonString(StoragePaths.readB2sConfig(), "url", "https://appi.service.example");
    /**
     * Built from HOST_URL once, at class initialization. HOST_URL must therefore stay declared
     * above it, and reassigning HOST_URL later leaves this value and every ApiUrls URL unchanged.
     */
    public static final String CLIENT_API_URL = HOST_URL + "/client";
    public static String CHAT_SERVER_HOST = StoragePaths.getJsonString(StoragePaths.readB2sConfig(), "ac", "svc.platform.example");
    public static final int CHAT_SERVER_PORT = StoragePaths.getJsonInt(StoragePaths.readB2sConfig(), "acport", 6000);

    public static String PAY_URL = StoragePaths.getJsonString(StoragePaths.readB2sConfig(), "payUrl", "");

    public static int PAY_TYPE = StoragePaths.getJsonInt(StoragePaths.readB2sConfig(), "payType", 0);
}
