/*
 * Shared constants for the networking layer: server status codes, the JSON keys for message, code,
 * data and timestamp, and default error texts. Classes that implement the interface use them by
 * bare name.
 */
package com.telnevia.b2s.net;

public interface ApiCodes {
    /**
     * 内部服务器错误
     */
    int CODE_GENERAL_ERROR = 10000;

    String DEFAULT_ERROR_MESSAGE = "服务器返回错误";

    /**
     * 无有效口令
     */
    int CODE_TOKEN_INVALID = 10001;

    /**
     * 未登录
     */
    int CODE_LOGIN_REQUIRED = 10103;

    /**
     * 操作出现错误
     */
    int CODE_ORDER_ERROR = 10301;

    /**
     * 课程出现错误
     */
    int CODE_COURSE_ERROR = 10116;

    /**
     * 正常
     */
    int STATUS_OK = 1;

    /**
     * 被踢下线(账号异地登录)
     */
    int CODE_KICKED = 271;

    /**
     * 消息的key
     */
    String KEY_MSG = "msg";

    /**
     * 状态码的key
     */
    String KEY_CODE = "code";

    /**
     * 数据的key
     */
    String KEY_DATA = "data";

    /**
     * CODE_GENERAL_ERROR (10000) is also the threshold in BaseResponse.pickMessage: only statuses
     * above it may show the server's own message.
     */
    int CODE_SERVER_BUSY = 10200;        //服务器正忙

    /**
     * 时间戳
     */
    String KEY_TIMESTAMP = "_timestamp";


    /**
     * 需要登录，却未有服务器ID
     */
    int CODE_NO_SERVER_ID = 10102;
    String NO_SERVER_ID_MESSAGE = "服务器ID为空,请重新登录";


    /**
     * app升级
     */
    int CODE_FORCE_UPDATE = 275;

    /**
     * 设备是黑名单
     */
    int CODE_DEVICE_BANNED = 10270;
    /**
     * 账号被禁止登录
     */
    int CODE_ACCOUNT_LOCKED = 272;
    /**
     * 会话过期
     */
    int CODE_SESSION_EXPIRED = 10273;
}
