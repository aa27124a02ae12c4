/*
 * Carries a sync message's key, type, status and version, bound by Jackson to the keys Key, Type,
 * Status and Version. It is copied field by field when another header with the same values is
 * needed.
 */
package com.aliyun.ram.sync_message;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The header fields of a sync message. SyncMessagePacket holds it unwrapped, so these keys sit at
 * the packet's top level.
 */
public class SyncMessageHeader {
    @JsonProperty("Key")
    private String key;

    @JsonProperty("Type")
    private String type;

    @JsonProperty("Status")
    private String status;

    /**
     * A primitive long, so a header without Version reads as 0.
     */
    @JsonProperty("Version")
    private long version;

    /**
     * Jackson needs this no-argument constructor to build the header before setting its fields.
     */
    public SyncMessageHeader() {
    }

    /**
     * A shallow copy: the strings are shared, and the other header must not be null.
     */
    public SyncMessageHeader(SyncMessageHeader other) {
        this.key = other.key;
        this.type = other.type;
        this.status = other.status;
        this.version = other.version;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "SyncMessageHeader{Key=" + key + ", Type=" + type + ", Status=" + status + ", Version=" + version + "}";
    }
}
