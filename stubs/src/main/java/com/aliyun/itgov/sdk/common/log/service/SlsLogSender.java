/*
 * Stand-in for the maker's governance SDK log module (com.aliyun.itgov.sdk.common.log), which
 * can't be used here: what sends a batch of log items.
 */
package com.aliyun.itgov.sdk.common.log.service;

import com.aliyun.openservices.log.common.LogItem;
import com.aliyun.openservices.log.exception.LogException;

import java.util.List;

public interface SlsLogSender {
    void sendLogs(List<LogItem> logs) throws LogException;
}
