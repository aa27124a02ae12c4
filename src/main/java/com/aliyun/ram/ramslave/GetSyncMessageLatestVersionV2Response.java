/*
 * Parsed reply of GetSyncMessageLatestVersionV2, carrying the newest sync-message version and the
 * server's request id.
 */
package com.aliyun.ram.ramslave;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetSyncMessageLatestVersionV2Response {

    /**
     * Primitive long, so a reply without LatestVersion reads as 0 rather than null.
     */
    @JsonProperty("LatestVersion")
    private long latestVersion;
    @JsonProperty("RequestId")
    private String requestId;

    public long getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(long latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

}
