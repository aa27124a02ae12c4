/*
 * Stand-in for the maker's governance SDK log module (com.aliyun.itgov.sdk.common.log), which
 * can't be used here: a logger whose entries go to the log service.
 */
package com.aliyun.itgov.sdk.common.log.service;

import com.aliyun.itgov.sdk.common.log.util.SlsLogLevel;

public interface SlsLogger {
    /**
     * False when the entry was not taken for sending.
     */
    boolean log(SlsLogLevel level, String content, String logType);

    boolean log(String level, String content);

    void error(String content);

    void error(String content, Throwable throwable);

    void warn(String content);

    void info(String content);
}
