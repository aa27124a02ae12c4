/*
 * Stand-in for the maker's governance SDK log module (com.aliyun.itgov.sdk.common.log), which
 * can't be used here: a reporter that counts into the caller's counters.
 */
package com.aliyun.itgov.sdk.common.log.service;

import java.util.concurrent.atomic.AtomicLong;

public interface CountableSlsLogReporter extends SlsLogReporter {
    void setInterceptCounter(AtomicLong interceptCounter);

    void setSlsLogTotalFailCounter(AtomicLong failCounter);

    void setSlsLogTotalSuccessCounter(AtomicLong successCounter);
}
