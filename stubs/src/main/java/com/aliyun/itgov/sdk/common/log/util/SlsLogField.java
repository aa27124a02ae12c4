/*
 * Stand-in for the maker's governance SDK log module (com.aliyun.itgov.sdk.common.log), which
 * can't be used here: the field names of a log item.
 */
package com.aliyun.itgov.sdk.common.log.util;

public enum SlsLogField {
    LEVEL("level"),
    LOG("log"),
    THREAD("thread"),
    SDK_VERSION("sdkVersion"),
    TIME("time"),
    MESSAGE("message"),
    LOG_TYPE("logType"),
    LOCATION("location");

    private final String value;

    SlsLogField(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
