/*
 * Stand-in for the share and third-party sign-in SDK's SHARE_MEDIA (com.umeng.socialize.bean),
 * which no registry serves: the platforms the app names.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, SINA
}
