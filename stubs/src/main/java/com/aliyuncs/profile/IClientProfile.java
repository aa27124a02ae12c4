/*
 * Stand-in for the maker's cloud API client (com.aliyuncs), which can't be used here: a client's region, keys and settings.
 */
package com.aliyuncs.profile;

import com.aliyuncs.http.HttpClientConfig;

public interface IClientProfile {
    String getRegionId();

    void enableUsingInternalLocationService();

    void setHttpClientConfig(HttpClientConfig httpClientConfig);
}
