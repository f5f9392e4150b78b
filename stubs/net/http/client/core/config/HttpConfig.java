/*
 * Stand-in for net.http.client.core.config.HttpConfig, an outside HTTP config builder that no
 * registry serves. core/MainApplication builds one with
 * newBuilder().connectTimeout(int).readTimeout(int).writeTimeout(int).build() and hands the result
 * to app.http.HttpCenter.createInstance, which takes Apache HttpClient's RequestConfig: build()
 * gives that RequestConfig. Times are in milliseconds. Apache's async client has one socket
 * timeout for reading and writing alike; the write timeout bounds the wait for a connection
 * before the request is written (connection request timeout), the third timeout HttpCenter sets.
 */
package net.http.client.core.config;

import org.apache.http.client.config.RequestConfig;

public class HttpConfig {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final RequestConfig.Builder config = RequestConfig.custom();

        public Builder connectTimeout(int millis) {
            config.setConnectTimeout(millis);
            return this;
        }

        public Builder readTimeout(int millis) {
            config.setSocketTimeout(millis);
            return this;
        }

        public Builder writeTimeout(int millis) {
            config.setConnectionRequestTimeout(millis);
            return this;
        }

        public RequestConfig build() {
            return config.build();
        }
    }
}
