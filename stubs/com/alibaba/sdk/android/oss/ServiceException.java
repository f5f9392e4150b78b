/*
 * Stand-in for the cloud object storage upload SDK (com.alibaba.sdk.android.oss), which no
 * registry serves. There is no storage server here: OSSClient writes each object under the app's
 * files dir, oss/<bucket>/<key>, on a background thread, and answers the callback there.
 * A ServiceException is an error answered by the storage server; with no server the stand-in
 * never raises one.
 */
package com.alibaba.sdk.android.oss;

public class ServiceException extends Exception {

    private final String errorCode;

    public ServiceException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
