/*
 * Parsed reply shared by the GetSyncMessagesByKeysV2 and GetSyncMessagesByKeysLEV2 calls, carrying
 * the matching sync message packets, the latest version, an expiry in seconds and the request id.
 */
package com.aliyun.ram.ramslave;

import com.aliyun.ram.sync_message.SyncMessagePacket;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GetSyncMessagesByKeysV2Response {

    /**
     * Primitive fields default to 0 when their key is missing from the reply.
     */
    @JsonProperty("ExpireSeconds")
    private int expireSeconds;
    @JsonProperty("LatestVersion")
    private long latestVersion;
    @JsonProperty("RequestId")
    private String requestId;
    @JsonProperty("SyncMessages")
    private List<SyncMessagePacket> syncMessages;

    public int getExpireSeconds() {
        return expireSeconds;
    }

    public void setExpireSeconds(int expireSeconds) {
        this.expireSeconds = expireSeconds;
    }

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

    public List<SyncMessagePacket> getSyncMessages() {
        return syncMessages;
    }

    public void setSyncMessages(List<SyncMessagePacket> syncMessages) {
        this.syncMessages = syncMessages;
    }

    /**
     * No-argument constructor that Jackson uses to create the object before it calls the setters.
     */
    public GetSyncMessagesByKeysV2Response() {
    }

    /**
     * Sets only the message list; expireSeconds and latestVersion stay 0 and requestId stays null.
     */
    public GetSyncMessagesByKeysV2Response(List<SyncMessagePacket> syncMessages) {
        this.syncMessages = syncMessages;
    }
}
