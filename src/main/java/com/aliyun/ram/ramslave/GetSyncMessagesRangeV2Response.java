/*
 * Parsed reply of GetSyncMessagesRangeV2, holding a batch of sync message packets together with
 * the last version, an expiry and an idle cycle length in seconds, and the request id.
 */
package com.aliyun.ram.ramslave;

import com.aliyun.ram.sync_message.SyncMessagePacket;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GetSyncMessagesRangeV2Response {

    @JsonProperty("ExpireSeconds")
    private int expireSeconds;
    /**
     * Read from the key LastVersion, unlike the LatestVersion key that the other sync responses
     * use; this and the int fields default to 0 when their key is absent.
     */
    @JsonProperty("LastVersion")
    private long lastVersion;
    @JsonProperty("RequestId")
    private String requestId;
    @JsonProperty("IdleCycleSeconds")
    private int idleCycleSeconds;
    /**
     * Null rather than an empty list when the reply carries no SyncMessages key.
     */
    @JsonProperty("SyncMessages")
    private List<SyncMessagePacket> syncMessages;

    public int getExpireSeconds() {
        return expireSeconds;
    }

    public void setExpireSeconds(int expireSeconds) {
        this.expireSeconds = expireSeconds;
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

    public long getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(long lastVersion) {
        this.lastVersion = lastVersion;
    }

    public int getIdleCycleSeconds() {
        return idleCycleSeconds;
    }

    public void setIdleCycleSeconds(int idleCycleSeconds) {
        this.idleCycleSeconds = idleCycleSeconds;
    }
}
