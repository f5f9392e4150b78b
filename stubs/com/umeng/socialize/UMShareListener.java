/*
 * Stand-in for the share and third-party sign-in SDK's UMShareListener (com.umeng.socialize),
 * which no registry serves: how UMShareAPI.doShare answers. onResult means the platform took the
 * share; onError and onCancel mean nothing was shared.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {

    void onStart(SHARE_MEDIA platform);

    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable t);

    void onCancel(SHARE_MEDIA platform);
}
