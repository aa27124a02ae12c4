package com.aliyun.ram.common;

public enum ConfigItemKeyEnum {
    /**
     * 是否打开 RAM IT治理 ItGovReport
     */
    ITGOV_REMOTE_REPORT_SWITCH,
    /**
     * The lone semicolon lets new constants go above it and members below it.
     */
    ;
}
