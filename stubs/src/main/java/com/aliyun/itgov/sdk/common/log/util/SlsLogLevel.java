/*
 * Stand-in for the maker's governance SDK log module (com.aliyun.itgov.sdk.common.log), which
 * can't be used here: log levels, lowest first.
 */
package com.aliyun.itgov.sdk.common.log.util;

public enum SlsLogLevel {
    ALL(0),
    CONFIG(700),
    INFO(800),
    WARNING(900),
    ERROR(1000);

    private final int rank;

    SlsLogLevel(int rank) {
        this.rank = rank;
    }

    public String getValue() {
        return name();
    }

    public boolean isAtLeast(SlsLogLevel other) {
        return rank >= other.rank;
    }

    /**
     * The level named by a value, INFO for an unknown one.
     */
    public static SlsLogLevel fromValue(String value) {
        for (SlsLogLevel level : values()) {
            if (level.name().equalsIgnoreCase(value)) {
                return level;
            }
        }
        return INFO;
    }
}
