/*
 * Stand-in for the cloud object storage upload SDK (com.alibaba.sdk.android.oss), which no
 * registry serves. There is no storage server here: OSSClient writes each object under the app's
 * files dir, oss/<bucket>/<key>, on a background thread, and answers the callback there.
 * The server's answer to an upload callback; the stand-in sets no upload callback, so the body is
 * null, as the SDK's is for a request without one.
 */
package com.alibaba.sdk.android.oss.model;

public class PutObjectResult extends OSSResult {

    public String getServerCallbackReturnBody() {
        return null;
    }
}
