/*
 * Wire form of a sync message: a header plus a raw value string, deserialized with Jackson. It
 * offers the same case-insensitive, null-header-tolerant status checks as SyncMessageObject, minus
 * the bad-value check.
 */
package com.aliyun.ram.sync_message;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

public class SyncMessagePacket {
    
    /**
     * Unwrapped, so the header's properties are read from the same JSON level as Value rather than
     * from a nested object.
     */
    @JsonUnwrapped
    private SyncMessageHeader header;
    
    /**
     * The Value property is read through RawJsonDeserializer into a plain string.
     */
    @JsonProperty("Value")
    @JsonDeserialize(using = RawJsonDeserializer.class)
    private String value;

    public SyncMessageHeader getHeader() {
        return header;
    }

    public void setHeader(SyncMessageHeader header) {
        this.header = header;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
    
    public SyncMessagePacket() {
    }
    
    public SyncMessagePacket(SyncMessageHeader header, String value) {
        this.header = header;
        this.value = value;
    }
    
    public boolean isValid() {
        return header != null && SyncMessageStatusNames.Valid.equalsIgnoreCase(header.getStatus());
    }

    public boolean isDeleted() {
        return header != null && SyncMessageStatusNames.Deleted.equalsIgnoreCase(header.getStatus());
    }

    public boolean isNonexistent() {
        return header != null && SyncMessageStatusNames.Nonexistent.equalsIgnoreCase(header.getStatus());
    }

}
