/*
 * Holds the app's custom permission strings for push messaging, grouped in a nested class so
 * callers use them as PermissionConstants.AppPermissions constants.
 */
package com.telnevia.b2s;

public final class PermissionConstants {
    /***
     * 应用自定义的推送相关权限
     */
    public static final class AppPermissions {
        public static final String PUSH_MESSAGE_PERMISSION = "com.telnevia.b2s.permission.PROCESS_PUSH_MSG";
        public static final String MIPUSH_RECEIVE_PERMISSION = "com.telnevia.b2s.permission.MIPUSH_RECEIVE";
        public static final String GETUI_SERVICE_PERMISSION = "getui.permission.GetuiService.com.telnevia.b2s";
    }
}
