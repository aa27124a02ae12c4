/*
 * Holds the three counters that a CountableSlsLogReporter updates for intercepted, successful and
 * failed SLS log sends. It publishes them to the heartbeat under the same "Counter" section as
 * ItgovCounterProvider, using distinct keys. ItgovDataReportManager registers it and hands the
 * reporter each counter's getCount() value.
 */
package com.aliyun.ram.itgov;

import com.aliyun.ram.heartbeat.Counter;
import com.aliyun.ram.heartbeat.FeedbackInfo;
import com.aliyun.ram.heartbeat.FeedbackInfoProvider;

/**
 * @description: sls 上报日志计数
 */
public class SlsLogCounterProvider implements FeedbackInfoProvider {

    public static final String SECTION_NAME = "Counter";
    public static final String SLS_LOG_SAMPLE_INTERCEPT_COUNT = "SlsLogSampleInterceptCount";
    public static final String SLS_LOG_TOTAL_SUCCESS_COUNT = "SlsLogTotalSuccessCount";
    public static final String SLS_LOG_TOTAL_FAIL_COUNT = "SlsLogTotalFailCount";

    /**
     * These fields are never reassigned, so the objects handed to the reporter at construction
     * remain the ones read here.
     */
    private Counter slsLogSampleInterceptCounter = new Counter();
    private Counter slsLogTotalSuccessCounter = new Counter();
    private Counter slsLogTotalFailCounter = new Counter();

    /**
     * Each value comes from sumThenReset, so one heartbeat reports the counts gathered since that
     * counter was last reset.
     */
    @Override
    public FeedbackInfo getFeedbackInfo() {
        FeedbackInfo fb = new FeedbackInfo();
        fb.putLong(SECTION_NAME, SLS_LOG_SAMPLE_INTERCEPT_COUNT, slsLogSampleInterceptCounter.sumThenReset());
        fb.putLong(SECTION_NAME, SLS_LOG_TOTAL_SUCCESS_COUNT, slsLogTotalSuccessCounter.sumThenReset());
        fb.putLong(SECTION_NAME, SLS_LOG_TOTAL_FAIL_COUNT, slsLogTotalFailCounter.sumThenReset());
        return fb;
    }

    public Counter getSlsLogSampleInterceptCounter() {
        return slsLogSampleInterceptCounter;
    }

    public Counter getSlsLogTotalSuccessCounter() {
        return slsLogTotalSuccessCounter;
    }

    public Counter getSlsLogTotalFailCounter() {
        return slsLogTotalFailCounter;
    }
}
