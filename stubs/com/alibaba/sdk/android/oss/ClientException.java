/*
 * Stand-in for the cloud object storage upload SDK (com.alibaba.sdk.android.oss), which no
 * registry serves. There is no storage server here: OSSClient writes each object under the app's
 * files dir, oss/<bucket>/<key>, on a background thread, and answers the callback there.
 * A ClientException is a failure on this side (file, disk, cancel).
 */
package com.alibaba.sdk.android.oss;

public class ClientException extends Exception {

    public ClientException(String message) {
        super(message);
    }
}
