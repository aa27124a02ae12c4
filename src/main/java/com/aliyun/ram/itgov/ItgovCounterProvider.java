/*
 * Keeps four event counters for the itgov reporting path and exposes them to the heartbeat as one
 * feedback section. The report manager and the reporters it builds increment the live Counter
 * objects returned by the getters. The heartbeat registry calls getFeedbackInfo, which reads each
 * counter through sumThenReset and publishes the value under the "Counter" section.
 */
package com.aliyun.ram.itgov;

import com.aliyun.ram.heartbeat.Counter;
import com.aliyun.ram.heartbeat.FeedbackInfo;
import com.aliyun.ram.heartbeat.FeedbackInfoProvider;

public class ItgovCounterProvider implements FeedbackInfoProvider {
    public static final String SECTION_NAME = "Counter";

    //注意 Key值后续不能随意修改，否则影响计数，统一归总名称
    public static final String MULTI_VERSION_ACTION_PRINCIPAL_COUNT = "MultiVersionActionPrincipalCount";


    /**
     * These strings are the names under which the heartbeat publishes each count, so they must
     * stay distinct from the keys SlsLogCounterProvider writes into the same "Counter" section.
     */
    public static final String ITGOV_TOTAL_SAMPLE_COUNT = "ItgovTotalSampleCount";
    public static final String ITGOV_SLS_SAMPLE_COUNT = "ItgovSlsSampleCount";
    public static final String ITGOV_SAMPLE_INTERCEPT_COUNT = "ItgovSampleInterceptCount";

    private Counter multiVersionActionPrincipalCounter = new Counter();
    private Counter itgovTotalSampleCounter = new Counter();
    private Counter itgovSlsSampleCounter = new Counter();
    private Counter itgovSampleInterceptCounter = new Counter();

    /**
     * Each value comes from sumThenReset, so what one heartbeat reports depends on the increments
     * made since that counter was last reset.
     */
    @Override
    public FeedbackInfo getFeedbackInfo() {
        FeedbackInfo fb = new FeedbackInfo();
        //元素级别样本数
        fb.putLong(SECTION_NAME, MULTI_VERSION_ACTION_PRINCIPAL_COUNT, this.multiVersionActionPrincipalCounter.sumThenReset());

        //采样总数
        fb.putLong(SECTION_NAME, ITGOV_TOTAL_SAMPLE_COUNT, this.itgovTotalSampleCounter.sumThenReset());
        //实际发送数
        fb.putLong(SECTION_NAME, ITGOV_SLS_SAMPLE_COUNT, this.itgovSlsSampleCounter.sumThenReset());
        //拦截丢弃数
        fb.putLong(SECTION_NAME, ITGOV_SAMPLE_INTERCEPT_COUNT, this.itgovSampleInterceptCounter.sumThenReset());
        return fb;
    }


    /**
     * Returns the shared instance and not a copy, so increments made through it reach the next
     * heartbeat.
     */
    public Counter getMultiVersionActionPrincipalCounter() {
        return multiVersionActionPrincipalCounter;
    }

    public Counter getItgovTotalSampleCounter() {
        return itgovTotalSampleCounter;
    }

    public Counter getItgovSlsSampleCounter() {
        return itgovSlsSampleCounter;
    }

    public Counter getItgovSampleInterceptCounter() {
        return itgovSampleInterceptCounter;
    }
}
