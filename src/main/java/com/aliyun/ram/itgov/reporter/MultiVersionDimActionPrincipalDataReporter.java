/*
 * Aggregates multi-version authorization outcomes per (action, principal, target, effective
 * version, target version) and ships them as JSON to an SLS log. report builds a key from these
 * fields and fetches or creates a cache entry, then increments that entry's atomic counters. An
 * entry is written out only when Guava removes it, whether by expiry, size eviction or shutdown's
 * invalidateAll, through the removal listener. The first break change seen for an entry is also
 * logged at once, at WARNING level, with a request and result sample. Both output paths go through
 * cacheData2ReportData and update counters from ItgovCounterProvider.
 */
package com.aliyun.ram.itgov.reporter;

import com.alibaba.fastjson.JSON;
import com.aliyun.itgov.sdk.common.log.service.SlsLogger;
import com.aliyun.itgov.sdk.common.log.util.SlsLogLevel;
import com.aliyun.ram.BasicClientInfo;
import com.aliyun.ram.MultiVersionRamAuthRequest;
import com.aliyun.ram.RamAuthRequest;
import com.aliyun.ram.itgov.ItgovCounterProvider;
import com.aliyun.ram.itgov.model.BaseReportInfo;
import com.aliyun.ram.itgov.model.ItgovConfig;
import com.aliyun.ram.itgov.model.MultiVersionDimActionPrincipalReportData;
import com.aliyun.ram.itgov.model.MultiVersionReportInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * based on (authAction, principalId, mvcTarget, targetVersion, effectiveVersion) cache data
 */
public class MultiVersionDimActionPrincipalDataReporter extends AbstractDataReporter {
    private static final Logger logger = LoggerFactory.getLogger(MultiVersionDimActionPrincipalDataReporter.class);
    /**
     * Destination of both the periodic INFO summaries and the immediate WARNING break-change
     * samples.
     */
    private final SlsLogger itgovSlsLogger;
    /**
     * Supplies host name and instance id stamped on every report; dereferenced without a null
     * check in cacheData2ReportData.
     */
    private final BasicClientInfo basicClientInfo;

    /**
     * Keyed by the '&'-joined dimension string built in report; the values hold mutable counters
     * that are updated in place after lookup.
     */
    private final Cache<String, MultiVersionDimActionPrincipalCacheData> cache;

    public MultiVersionDimActionPrincipalDataReporter(ItgovConfig config, SlsLogger slsLogger,
            BasicClientInfo basicInfo, ItgovCounterProvider itgovCounterProvider) {
        super(config, itgovCounterProvider);
        this.itgovSlsLogger = slsLogger;
        this.basicClientInfo = basicInfo;
        // An injectable ticker drives expiry timing, so tests can advance time; without one the
        // system ticker is used.
        Ticker ticker = config.getTicker();
        if (ticker == null) {
            ticker = Ticker.systemTicker();
        }
        // Entries expire a fixed time after creation, because counter updates never rewrite the
        // entry. Each entry is therefore a summary window that starts at its first report. The
        // size cap evicts entries early, which also flushes them through the listener.
        this.cache =
                CacheBuilder.newBuilder().expireAfterWrite(
                        getItgovConfig().getMultiVersionDimActionPrincipalCacheExpireSecond(), TimeUnit.SECONDS)
                        .maximumSize(getItgovConfig().getMultiVersionDimActionPrincipalCacheCapacity()).concurrencyLevel(
                                (int) getItgovConfig().getMultiVersionDimActionPrincipalParallelSize()).ticker(ticker)
                        .removalListener(
                                new RemovalListener<String, MultiVersionDimActionPrincipalCacheData>() {
                                    @Override
                                    public void onRemoval(
                                            RemovalNotification<String, MultiVersionDimActionPrincipalCacheData> notification) {
                                        // Entries that return null here are skipped and produce
                                        // neither a log nor a counter update.
                                        MultiVersionDimActionPrincipalCacheData cacheData = notification.getValue();
                                        if (cacheData == null) {
                                            return;
                                        }

                                        // upload into sls log service
                                        MultiVersionDimActionPrincipalReportData reportData =
                                                cacheData2ReportData(cacheData);
                                        // A serialization failure logs locally and returns before
                                        // any counter is incremented, so that window's statistics
                                        // are lost.
                                        String logContext = "";
                                        try {
                                            logContext = reportData.toJsonStr();
                                        } catch (JsonProcessingException e) {
                                            logger.error(
                                                    "MultiVersionDimActionDataReporter JsonProcessingException, msg:{}, params:{}",
                                                    e.getMessage(), reportData, e);
                                            return;
                                        }
                                        // A failed SLS write is counted as an intercepted sample,
                                        // but the two counters below are still incremented either
                                        // way.
                                        boolean logSuccess = itgovSlsLogger.log(SlsLogLevel.INFO, logContext,
                                                "MultiVersionDimActionPrincipalReportData");
                                        if (!logSuccess) {
                                            getItgovCounterProvider().getItgovSampleInterceptCounter().inc(1);
                                        }
                                        getItgovCounterProvider().getMultiVersionActionPrincipalCounter().inc(1);
                                        getItgovCounterProvider().getItgovSlsSampleCounter().inc(1);
                                    }
                                }).build();
    }

    /**
     * Copies the dimension fields and a snapshot of the four counters into a fresh report.
     * Duration is the number of seconds since the entry was created: with beginTime 1000 and a
     * current time of 1300, duration is 300.
     */
    private MultiVersionDimActionPrincipalReportData cacheData2ReportData(
            MultiVersionDimActionPrincipalCacheData cacheData) {
        MultiVersionDimActionPrincipalReportData reportData =
                new MultiVersionDimActionPrincipalReportData();
        reportData.setAuthAction(cacheData.getAuthAction());
        reportData.setPrincipalId(cacheData.getPrincipalId());
        reportData.setMvcTarget(cacheData.getMvcTarget());
        reportData.setEffectiveVersion(cacheData.getEffectiveVersion());
        reportData.setTargetVersion(cacheData.getTargetVersion());
        reportData.setBeginTime(cacheData.getBeginTime());
        // Measured in whole seconds to match beginTime, which is set in seconds in report.
        long currentSecond = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        reportData.setDuration(currentSecond - cacheData.getBeginTime());
        reportData.setHostName(this.basicClientInfo.getHostName());
        reportData.setSdkInstanceId(this.basicClientInfo.getInstanceId());
        reportData.getStatistics().setTotalAuthCnt(cacheData.getTotalAuthCnt().get());
        reportData.getStatistics().setTotalMultiAuthCnt(cacheData.getTotalMultiAuthCnt().get());
        reportData.getStatistics().setBreakChangeCnt(cacheData.getBreakChangeCnt().get());
        reportData.getStatistics().setDoubleCheckCnt(cacheData.getDoubleCheckCnt().get());
        return reportData;
    }

    /**
     * Accepts only multi-version report infos, and only while this report type is enabled in the
     * config.
     */
    @Override
    public boolean needReport(BaseReportInfo reportInfo) {
        return reportInfo instanceof MultiVersionReportInfo
                && this.itgovConfig.isEnableMultiVersionDimActionPrincipalReport();
    }

    @Override
    public void report(BaseReportInfo reportInfo) {
        // The cast relies on needReport having been checked first; any other BaseReportInfo type
        // would throw ClassCastException.
        MultiVersionReportInfo data = (MultiVersionReportInfo) reportInfo;
        final String authAction = getAuthAction(data);
        // Null fields append as the text "null". A missing request gives an empty action, so key
        // "&p1&t&v1&v2&" differs from the key for action "a".
        StringBuilder key = new StringBuilder();
        key.append(authAction).append("&");
        key.append(data.getPrincipalId()).append("&");
        key.append(data.getMvcTarget()).append("&");
        key.append(data.getEffectiveVersion()).append("&");
        key.append(data.getTargetVersion()).append("&");
        String cacheKey = key.toString();

        // Guava's get with a loader creates at most one entry per key under concurrent calls, so
        // all callers share the same counters.
        MultiVersionDimActionPrincipalCacheData cacheData = null;
        try {
            cacheData = cache.get(cacheKey, new Callable<MultiVersionDimActionPrincipalCacheData>() {
                @Override
                public MultiVersionDimActionPrincipalCacheData call() throws Exception {
                    MultiVersionDimActionPrincipalCacheData cacheData = new MultiVersionDimActionPrincipalCacheData();
                    cacheData.setAuthAction(authAction);
                    cacheData.setPrincipalId(data.getPrincipalId());
                    cacheData.setEffectiveVersion(data.getEffectiveVersion());
                    cacheData.setTargetVersion(data.getTargetVersion());
                    // Marks the start of this entry's window; used later to compute duration.
                    cacheData.setBeginTime(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                    cacheData.setMvcTarget(data.getMvcTarget());
                    return cacheData;
                }
            });
        } catch (ExecutionException e) {
            logger.error("MultiVersionDimActionPrincipalDataReporter.report error, reportInfo = {}",
                    JSON.toJSONString(reportInfo), e);
            return;
        }

        // update data to cache
        cacheData.getTotalAuthCnt().incrementAndGet();
        // Both totals advance together on every call, so they are always equal for a given entry.
        cacheData.getTotalMultiAuthCnt().incrementAndGet();
        // Boolean.TRUE.equals treats a null planToMigrate as false rather than throwing.
        if (Boolean.TRUE.equals(data.getPlanToMigrate())) {
            cacheData.getDoubleCheckCnt().incrementAndGet();
        }
        long breakChangeCnt = 0L;
        if (data.isBreakChange()) {
            breakChangeCnt = cacheData.getBreakChangeCnt().incrementAndGet();
        }
        // report the first break change request immediately
        if (breakChangeCnt == 1L && data.isBreakChange()) {
            // Only the call that moves breakChangeCnt from 0 to 1 reaches this point, so each
            // cache window reports its first break change once. After expiry a new entry starts at
            // zero, and the next break change is reported again.
            reportFirstBreakChange(data, cacheData);
        }
    }

    /**
     * Builds a single-sample report holding the current counter snapshot, the requests for both
     * versions and their effect names, and sends it at WARNING level without waiting for expiry.
     */
    private void reportFirstBreakChange(MultiVersionReportInfo data,
            MultiVersionDimActionPrincipalCacheData cacheData) {
        MultiVersionDimActionPrincipalReportData reportData = this.cacheData2ReportData(cacheData);
        // compose sample
        MultiVersionRamAuthRequest multiRequest = data.getMultiVersionRamAuthRequest();
        // A missing multi-version request becomes an empty map, so the sample is still sent
        // without request details.
        Map<String, RamAuthRequest> requestMap = multiRequest == null ? Collections.<String, RamAuthRequest>emptyMap()
                : multiRequest.getMultiVersionRamAuthRequest();
        MultiVersionDimActionPrincipalReportData.MultiVersionDimActionPrincipalSample sample =
                new MultiVersionDimActionPrincipalReportData.MultiVersionDimActionPrincipalSample();
        reportData.getSamples().add(sample);
        // The request for each version is attached only when the map has an entry for that version
        // string.
        if (requestMap.containsKey(data.getTargetVersion())) {
            sample.setTargetAuthRequestMap(requestMap.get(data.getTargetVersion()));
        }
        if (requestMap.containsKey(data.getEffectiveVersion())) {
            sample.setEffectiveAuthRequestMap(requestMap.get(data.getEffectiveVersion()));
        }
        sample.setRequestId(data.getRequestId());
        // Both results are dereferenced without null checks, so a break-change report needs both
        // target and effective results present.
        sample.setTargetAuthResult(data.getTargetResult().getEffect().name());
        sample.setEffectiveAuthResult(data.getEffectiveResult().getEffect().name());
        // add clientInfo
        if (basicClientInfo != null) {
            // Sets the same host fields that cacheData2ReportData has already set.
            reportData.setHostName(basicClientInfo.getHostName());
            reportData.setSdkInstanceId(basicClientInfo.getInstanceId());
        }
        // If serialization fails, jsonStr stays empty, and the empty string is still passed to the
        // logger and counted below.
        String jsonStr = "";
        try {
            jsonStr = reportData.toJsonStr();
        } catch (JsonProcessingException e) {
            logger.error(
                    "MultiVersionDimActionPrincipalDataReporter reportFirstBreakChange JsonProcessingException, msg:{}, params:{}",
                    e.getMessage(), reportData, e);
        }
        boolean logSuccess =
                itgovSlsLogger.log(SlsLogLevel.WARNING, jsonStr, "MultiVersionDimActionPrincipalReportData");
        if (!logSuccess) {
            this.itgovCounterProvider.getItgovSampleInterceptCounter().inc(1);
        }
        // Counters are updated regardless of whether the SLS write succeeded.
        this.itgovCounterProvider.getItgovSlsSampleCounter().inc(1);
        this.itgovCounterProvider.getMultiVersionActionPrincipalCounter().inc(1);
    }

    /**
     * Takes the action from the request of the effective version. It returns an empty string when
     * there is no request or no entry for that version.
     */
    private static String getAuthAction(MultiVersionReportInfo data) {
        String action = "";
        MultiVersionRamAuthRequest request = data.getMultiVersionRamAuthRequest();
        if (request == null) {
            return action;
        }
        Map<String, RamAuthRequest> requestMap = request.getMultiVersionRamAuthRequest();
        if (requestMap.containsKey(data.getEffectiveVersion())) {
            action = requestMap.get(data.getEffectiveVersion()).getAction();
        }
        return action;
    }

    @Override
    public void shutdown() {
        // Invalidation triggers the removal listener for each entry, which flushes every pending
        // summary to SLS before shutdown.
        cache.invalidateAll();
    }

    /**
     * Lombok generates getters and setters. The final counters get only getters, so they are
     * updated in place and never replaced.
     */
    @Data
    public static class MultiVersionDimActionPrincipalCacheData {
        private String authAction;
        private String principalId;
        private String mvcTarget;
        private String targetVersion;
        private String effectiveVersion;
        /**
         * Epoch seconds when the entry was created.
         */
        private Long beginTime;
        /**
         * The counters are atomic because many report calls may increment one entry at the same
         * time as the listener reads it.
         */
        private final AtomicLong totalAuthCnt = new AtomicLong(0);
        private final AtomicLong totalMultiAuthCnt = new AtomicLong(0);
        private final AtomicLong breakChangeCnt = new AtomicLong(0);
        private final AtomicLong doubleCheckCnt = new AtomicLong(0);
    }
}
