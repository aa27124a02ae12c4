/*
 * Stand-in for the maker's cloud API client (com.aliyuncs), which can't be used here: an API call: its action, region and query parameters.
 */
package com.aliyuncs;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AcsRequest<T extends AcsResponse> {
    private final String product;
    private final String version;
    private final String actionName;
    private final Map<String, String> queryParameters = new LinkedHashMap<String, String>();
    private String sysRegionId;

    public AcsRequest(String product, String version, String actionName) {
        this.product = product;
        this.version = version;
        this.actionName = actionName;
    }

    public abstract Class<T> getResponseClass();

    public String getSysActionName() {
        return actionName;
    }

    public String getSysRegionId() {
        return sysRegionId;
    }

    public void setSysRegionId(String sysRegionId) {
        this.sysRegionId = sysRegionId;
    }

    public Map<String, String> getSysQueryParameters() {
        return queryParameters;
    }

    protected void putQueryParameter(String name, Object value) {
        if (value == null) {
            queryParameters.remove(name);
        } else {
            queryParameters.put(name, String.valueOf(value));
        }
    }

    public String getSysUrl() {
        StringBuilder url = new StringBuilder("stub://").append(product).append('/').append(version)
                .append("?Action=").append(actionName).append("&RegionId=").append(sysRegionId);
        for (Map.Entry<String, String> parameter : queryParameters.entrySet()) {
            url.append('&').append(parameter.getKey()).append('=').append(parameter.getValue());
        }
        return url.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getSysUrl() + "}";
    }
}
