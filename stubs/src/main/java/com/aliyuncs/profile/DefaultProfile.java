/*
 * Stand-in for the maker's cloud API client (com.aliyuncs), which can't be used here: a client's region, keys and settings, and the
 * process-wide endpoint table.
 */
package com.aliyuncs.profile;

import com.aliyuncs.http.HttpClientConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultProfile implements IClientProfile {
    private static final Map<String, String> endpoints = new ConcurrentHashMap<String, String>();

    private final String regionId;
    private final String accessKeyId;
    private boolean usingInternalLocationService;
    private HttpClientConfig httpClientConfig = HttpClientConfig.getDefault();

    private DefaultProfile(String regionId, String accessKeyId) {
        this.regionId = regionId;
        this.accessKeyId = accessKeyId;
    }

    public static DefaultProfile getProfile(String regionId, String accessKeyId, String secret) {
        return new DefaultProfile(regionId, accessKeyId);
    }

    public static void addEndpoint(String regionId, String product, String endpoint) {
        endpoints.put(regionId + "/" + product, endpoint);
    }

    public String getRegionId() {
        return regionId;
    }

    public void enableUsingInternalLocationService() {
        this.usingInternalLocationService = true;
    }

    public void setHttpClientConfig(HttpClientConfig httpClientConfig) {
        this.httpClientConfig = httpClientConfig;
    }
}
