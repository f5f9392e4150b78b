/*
 * Stand-in for the cloud object storage upload SDK (com.alibaba.sdk.android.oss), which no
 * registry serves. There is no storage server here: OSSClient writes each object under the app's
 * files dir, oss/<bucket>/<key>, on a background thread, and answers the callback there.
 * The access key pair is kept with the client; nothing here checks it.
 */
package com.alibaba.sdk.android.oss.common.auth;

public class OSSPlainTextAKSKCredentialProvider {

    private final String accessKeyId;
    private final String accessKeySecret;

    public OSSPlainTextAKSKCredentialProvider(String accessKeyId, String accessKeySecret) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }
}
