/*
 * Plain holder for a list of error entries that Jackson writes as {"Messages":[...]}, with each
 * entry's fields under capitalized JSON names.
 */
package com.aliyun.ram.heartbeat;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ErrorsInfo {
    static public class ErrorLogEntry {
        @JsonProperty("Time")
        String time;
        @JsonProperty("ErrorCode")
        String errorCode;
        @JsonProperty("Message")
        String message;
        @JsonProperty("RequestId")
        String requestId;
        @JsonProperty("Location")
        String location;
    }

    @JsonProperty("Messages")
    List<ErrorLogEntry> messages;

    /**
     * The no-argument constructor starts with an empty mutable list, so Messages is written as []
     * rather than null.
     */
    public ErrorsInfo() {
        this(new ArrayList<ErrorsInfo.ErrorLogEntry>());
    }

    public ErrorsInfo(List<ErrorLogEntry> messages) {
        this.messages = messages;
    }
}
