/*
 * Stand-in for the cloud object storage upload SDK (com.alibaba.sdk.android.oss), which no
 * registry serves. There is no storage server here: OSSClient writes each object under the app's
 * files dir, oss/<bucket>/<key>, on a background thread, and answers the callback there.
 * Of the settings, only maxConcurrentRequest bears on the stand-in (its upload threads).
 */
package com.alibaba.sdk.android.oss;

public class ClientConfiguration {

    static final int DEFAULT_MAX_CONCURRENT_REQUEST = 5;

    private int connectionTimeout = 15 * 1000;
    private int socketTimeout = 15 * 1000;
    private int maxConcurrentRequest = DEFAULT_MAX_CONCURRENT_REQUEST;
    private int maxErrorRetry = 2;

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setMaxConcurrentRequest(int maxConcurrentRequest) {
        this.maxConcurrentRequest = maxConcurrentRequest;
    }

    public void setMaxErrorRetry(int maxErrorRetry) {
        this.maxErrorRetry = maxErrorRetry;
    }

    int getMaxConcurrentRequest() {
        return maxConcurrentRequest;
    }
}
