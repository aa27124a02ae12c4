/*
 * Stand-in for the maker's governance SDK log module (com.aliyun.itgov.sdk.common.log), which
 * can't be used here: what takes log items and sends them on.
 */
package com.aliyun.itgov.sdk.common.log.service;

import com.aliyun.itgov.sdk.common.log.util.SlsLogLevel;
import com.aliyun.openservices.log.common.LogItem;

public interface SlsLogReporter {
    /**
     * False when the item was dropped.
     */
    boolean report(SlsLogLevel level, LogItem logItem);

    void shutdown();
}
