/*
 * Stand-in for the maker's cloud API client (com.aliyuncs), which can't be used here: HTTP settings, kept but not used by the stand-in client.
 */
package com.aliyuncs.http;

public class HttpClientConfig {
    private int maxRequestsPerHost = 5;

    public static HttpClientConfig getDefault() {
        return new HttpClientConfig();
    }

    public int getMaxRequestsPerHost() {
        return maxRequestsPerHost;
    }

    public void setMaxRequestsPerHost(int maxRequestsPerHost) {
        this.maxRequestsPerHost = maxRequestsPerHost;
    }
}
