/*
 * Aggregates auth statistics per requested action over a time window and writes each aggregate to
 * SLS as JSON when its cache entry is removed. report finds the action key and gets or creates the
 * counter holder with its begin time, then increments the counters that apply. Removal happens by
 * expiry after write, by size eviction, or by explicit invalidation, and each one passes through
 * the removal listener. The listener converts the holder into report data with a duration, logs
 * it, and updates the shared counters. Guava performs removal during later cache reads and writes,
 * not on a timer, so an expired aggregate is emitted only once the cache is touched again.
 * shutdown invalidates every entry, which flushes all pending aggregates.
 */
package com.aliyun.ram.itgov.reporter;

import com.alibaba.fastjson.JSON;
import com.aliyun.itgov.sdk.common.log.service.SlsLogger;
import com.aliyun.itgov.sdk.common.log.util.SlsLogLevel;
import com.aliyun.ram.BasicClientInfo;
import com.aliyun.ram.MultiVersionRamAuthRequest;
import com.aliyun.ram.RamAuthRequest;
import com.aliyun.ram.itgov.ItgovCounterProvider;
import com.aliyun.ram.itgov.model.AuthReportInfo;
import com.aliyun.ram.itgov.model.BaseReportInfo;
import com.aliyun.ram.itgov.model.ItgovConfig;
import com.aliyun.ram.itgov.model.MultiVersionDimActionReportData;
import com.aliyun.ram.itgov.model.MultiVersionReportInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多版本采样数据
 */
public class MultiVersionDimActionDataReporter extends AbstractDataReporter {

    private static final Logger logger = LoggerFactory.getLogger(MultiVersionDimActionDataReporter.class);

    private final SlsLogger itgovSlsLogger;

    private final BasicClientInfo clientBasicInfo;

    /**
     * Keyed by auth action; each value collects counts from the first report of its window until
     * the entry is removed.
     */
    private final Cache<String, MultiVersionDimActionCacheData> cache;


    /**
     * 多版本采样上报器
     *
     * @param itgovConfig     {@link ItgovConfig}
     * @param slsLogger       SLS 日志上报 {@link SlsLogger}
     * @param clientBasicInfo {@link BasicClientInfo}
     */
    public MultiVersionDimActionDataReporter(ItgovConfig itgovConfig,
                                             SlsLogger slsLogger,
                                             BasicClientInfo clientBasicInfo,
                                             ItgovCounterProvider itgovCounterProvider) {
        super(itgovConfig, itgovCounterProvider);
        this.itgovSlsLogger = slsLogger;
        this.clientBasicInfo = clientBasicInfo;

        // A ticker from the config controls expiry time; without one, the system ticker is used.
        Ticker ti = itgovConfig.getTicker();
        if (ti == null) {
            ti = Ticker.systemTicker();
        }

        // Values are written only when the loader creates them; incrementing their counters is not
        // a write, so a window stays fixed from its first report and is not extended.
        this.cache = CacheBuilder.newBuilder()
                .expireAfterWrite(this.getItgovConfig().getMultiVersionDimActionCacheExpireSecond(),
                        TimeUnit.SECONDS)
                .maximumSize(this.getItgovConfig().getMultiVersionDimActionCacheCapacity())
                .concurrencyLevel((int) this.getItgovConfig().getMultiVersionDimActionParallelSize())
                .ticker(ti)
                .removalListener(new RemovalListener<String, MultiVersionDimActionCacheData>() {
                    @Override
                    public void onRemoval(RemovalNotification<String, MultiVersionDimActionCacheData> notification) {

                        // If there is no value, nothing is logged and no counter changes.
                        final MultiVersionDimActionCacheData cacheData = notification.getValue();
                        if (cacheData == null) {
                            return;
                        }

                        // The duration is measured at removal time, so an expired entry removed
                        // late reports a duration longer than the expiry.
                        final MultiVersionDimActionReportData reportData = cacheData2ReportData(cacheData);

                        String logContext = "";
                        try {
                            logContext = reportData.toJsonStr();
                        } catch (JsonProcessingException e) {
                            logger.error("MultiVersionDimActionDataReporter " +
                                            "JsonProcessingException, msg:{}, params:{}",
                                    e.getMessage(),
                                    reportData,
                                    e);
                            // If serialization fails, the aggregate is dropped without being
                            // logged, and neither counter is incremented.
                            return;
                        }

                        final boolean result = itgovSlsLogger.log(SlsLogLevel.INFO,
                                logContext,
                                //type 类型
                                "MultiVersionDimActionReportData");

                        // The logger returning false counts as intercepted. The sample counter
                        // below counts every attempt that reaches this point, so 3 removals with 1
                        // rejected give intercept 1 and sample 3.
                        if (!result) {
                            getItgovCounterProvider().getItgovSampleInterceptCounter().inc(1);
                        }

                        getItgovCounterProvider().getItgovSlsSampleCounter().inc(1);
                    }

                })
                .build();
    }

    /**
     * 将缓存数据转换成上报数据
     *
     * @param cacheData 将缓存数据
     * @return {@link MultiVersionDimActionReportData}
     */
    private MultiVersionDimActionReportData cacheData2ReportData(MultiVersionDimActionCacheData cacheData) {
        MultiVersionDimActionReportData reportData = new MultiVersionDimActionReportData();
        reportData.setAuthAction(cacheData.getAuthAction());
        // Both values are in seconds. For example, begin 1000 and removal at 1300 give a duration
        // of 300.
        final long currentSecond = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        reportData.setDuration(currentSecond - cacheData.getBeginTime());
        reportData.setBeginTime(cacheData.getBeginTime());
        reportData.setSdkInstanceId(clientBasicInfo.getInstanceId());
        reportData.setHostName(clientBasicInfo.getHostName());

        // Each counter is read separately with get at conversion time, giving a snapshot of its
        // value.
        reportData.getStatistics().setNoTargetVersionCnt(cacheData.getNoTargetVersionCnt().get());
        reportData.getStatistics().setBreakChangeCnt(cacheData.getBreakChangeCnt().get());
        reportData.getStatistics().setDoubleCheckCnt(cacheData.getDoubleCheckCnt().get());
        reportData.getStatistics().setTotalMultiAuthCnt(cacheData.getTotalMultiAuthCnt().get());
        reportData.getStatistics().setTotalAuthCnt(cacheData.getTotalAuthCnt().get());

        return reportData;
    }


    @Override
    public boolean needReport(BaseReportInfo reportInfo) {
        // report casts to AuthReportInfo without checking, so this type test must pass before it
        // is called.
        return reportInfo instanceof AuthReportInfo &&
                this.itgovConfig.isEnableMultiVersionDimActionReport();
    }


    @Override
    public void report(BaseReportInfo reportInfo) {

        final AuthReportInfo authReportInfo = (AuthReportInfo) reportInfo;

        // An empty key means there is no usable request, or no multi-version request holder.
        // StringUtils.isEmpty is also true for a null action, so these cases are skipped instead
        // of being keyed.
        String cacheKey = getCacheKey(authReportInfo);

        if (StringUtils.isEmpty(cacheKey)) {
            return;
        }

        MultiVersionDimActionCacheData cacheData;
        try {
            // The loader runs once per key per window and chooses the action the same way
            // getCacheKey does, so the stored action matches the key.
            cacheData = cache.get(cacheKey, new Callable<MultiVersionDimActionCacheData>() {
                @Override
                public MultiVersionDimActionCacheData call() throws Exception {

                    String authAction = "";
                    if (authReportInfo instanceof MultiVersionReportInfo) {

                        final MultiVersionReportInfo multiVersionReportInfo = (MultiVersionReportInfo) authReportInfo;

                        final MultiVersionRamAuthRequest multiVersionRamAuthRequestMap =
                                multiVersionReportInfo.getMultiVersionRamAuthRequest();

                        final Map<String, RamAuthRequest> multiVersionRamAuthRequest =
                                multiVersionRamAuthRequestMap.getMultiVersionRamAuthRequest();

                        String effectiveVersion =
                                multiVersionReportInfo.getEffectiveVersion();

                        RamAuthRequest authRequest = authReportInfo.getAuthRequest();
                        // containsKey lets an effective version mapped to null override the
                        // top-level request. That case already produced an empty key above, so it
                        // never reaches here.
                        if (multiVersionRamAuthRequest.containsKey(effectiveVersion)) {
                            authRequest = multiVersionRamAuthRequest.get(effectiveVersion);
                        }

                        if (authRequest != null) {
                            authAction = authRequest.getAction();
                        }
                    } else {
                        if (authReportInfo.getAuthRequest() != null) {
                            authAction = authReportInfo.getAuthRequest().getAction();
                        } else {
                            authAction = "";
                        }
                    }

                    // The begin time is in seconds and becomes the base for the duration computed
                    // at removal.
                    return new MultiVersionDimActionCacheData(authAction,
                            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                }
            });
        } catch (ExecutionException e) {
            logger.error("MultiVersionDimActionDataReporter.report error, reportInfo = {}",
                    JSON.toJSONString(reportInfo), e);

            return;
        }

        // Counting happens after get returns, outside the loader, so the report that creates an
        // entry is also counted.
        addStatisticWithCacheData(authReportInfo, cacheData);
    }

    /**
     * 通过当前的 reportInfo 信息往 cacheData 中累加统计数据
     *
     * @param reportInfo 数据
     * @param cacheData  聚合统计缓存上报数据
     */
    private static void addStatisticWithCacheData(AuthReportInfo reportInfo,
                                                  MultiVersionDimActionCacheData cacheData) {

        // Multi-version counters change only for multi-version infos; the total always grows. For
        // example, breakChange true with planToMigrate null gives breakChange +1, totalMulti +1
        // and total +1, while doubleCheck stays unchanged.
        if (reportInfo instanceof MultiVersionReportInfo) {
            final MultiVersionReportInfo multiVersionReportInfo = (MultiVersionReportInfo) reportInfo;
            if (multiVersionReportInfo.isBreakChange()) {
                cacheData.getBreakChangeCnt().incrementAndGet();
            }

            if (multiVersionReportInfo.isNoTargetVersion()) {
                cacheData.getNoTargetVersionCnt().incrementAndGet();
            }

            // Boolean.TRUE.equals treats a null plan as false instead of throwing.
            if (Boolean.TRUE.equals(multiVersionReportInfo.getPlanToMigrate())) {
                cacheData.getDoubleCheckCnt().incrementAndGet();
            }

            cacheData.getTotalMultiAuthCnt().incrementAndGet();
        }

        cacheData.getTotalAuthCnt().incrementAndGet();

    }


    @Override
    public void shutdown() {
        // Guava sends each invalidated entry to the removal listener, so this logs every pending
        // aggregate before the cache is empty.
        this.cache.invalidateAll();
    }

    /**
     * 获取对应的缓存 key，优先取 multi request 中与 effectiveVersion 所对应的 action，如果不存在则
     * 拿最外层的{@link RamAuthRequest#action}
     *
     * @param reportInfo 数据
     * @return 返回 {@link RamAuthRequest#action}
     */
    private static String getCacheKey(AuthReportInfo reportInfo) {

        // The top-level request is the fallback. For a multi-version info, the effective version's
        // entry takes precedence: with top-level action A and map {v1: B}, effective v1 gives "B"
        // and effective v2 gives "A".
        RamAuthRequest authRequest = reportInfo.getAuthRequest();
        if (reportInfo instanceof MultiVersionReportInfo) {
            final MultiVersionReportInfo multiVersionReportInfo = (MultiVersionReportInfo) reportInfo;
            final MultiVersionRamAuthRequest ramAuthRequest = multiVersionReportInfo.getMultiVersionRamAuthRequest();

            if (ramAuthRequest == null) {
                return "";
            }

            final Map<String, RamAuthRequest> multiVersionRamAuthRequest =
                    ramAuthRequest.getMultiVersionRamAuthRequest();

            if (multiVersionRamAuthRequest.containsKey(multiVersionReportInfo.getEffectiveVersion())) {
                authRequest = multiVersionRamAuthRequest.get(multiVersionReportInfo.getEffectiveVersion());
            }
        }


        if (authRequest == null) {
            return "";
        }

        return authRequest.getAction();

    }

    /**
     * Returns the live cache; invalidating entries or calling cleanUp on it triggers the removal
     * listener and the SLS logging.
     */
    public Cache<String, MultiVersionDimActionCacheData> getCache() {
        return this.cache;
    }

    /**
     * 多版本灰度过程中维度计算数据
     */
    public static class MultiVersionDimActionCacheData {

        /**
         * authAction
         */
        private final String authAction;

        /**
         * 开始时间
         */
        private final Long beginTime;

        /**
         * 总的鉴权次数
         */
        private final AtomicLong totalAuthCnt = new AtomicLong(0);

        /**
         * 多版本鉴权次数
         */
        private final AtomicLong totalMultiAuthCnt = new AtomicLong(0);

        /**
         * 没有目标版本
         */
        private final AtomicLong noTargetVersionCnt = new AtomicLong(0);

        /**
         * 破坏变更次数
         */
        private final AtomicLong breakChangeCnt = new AtomicLong(0);

        /**
         * 二次鉴权次数
         */
        private final AtomicLong doubleCheckCnt = new AtomicLong(0);

        /**
         * The begin time is in seconds, and every counter starts at zero.
         */
        public MultiVersionDimActionCacheData(String authAction, long beginTime) {
            this.authAction = authAction;
            this.beginTime = beginTime;
        }

        public String getAuthAction() {
            return authAction;
        }

        public Long getBeginTime() {
            return beginTime;
        }

        /**
         * Each counter getter returns the live AtomicLong, so callers increment the shared counter
         * directly rather than a copy.
         */
        public AtomicLong getTotalAuthCnt() {
            return totalAuthCnt;
        }

        public AtomicLong getTotalMultiAuthCnt() {
            return totalMultiAuthCnt;
        }

        public AtomicLong getNoTargetVersionCnt() {
            return noTargetVersionCnt;
        }

        public AtomicLong getBreakChangeCnt() {
            return breakChangeCnt;
        }

        public AtomicLong getDoubleCheckCnt() {
            return doubleCheckCnt;
        }
    }
}
