/*
 * Sends one measurement sample per action key to the sample report manager, at most once per cache
 * expiry window. needReport must accept the argument before report is called, because report casts
 * it to AuthReportInfo without checking. report builds a key from the requested action and the
 * check-permission action. It then lets the cache loader send the sample asynchronously, only when
 * that key is absent. Multi-version requests get a new sample assembled from their per-version
 * requests and results; plain requests get a copy of their existing sample. shutdown only clears
 * the dedup cache, so keys sent before it may be sent again afterwards.
 */
package com.aliyun.ram.itgov.reporter;

import com.alibaba.fastjson.JSON;
import com.aliyun.ram.BasicClientInfo;
import com.aliyun.ram.MultiVersionRamAuthRequest;
import com.aliyun.ram.RamAuthRequest;
import com.aliyun.ram.RamAuthResult;
import com.aliyun.ram.authsample.AuthSample;
import com.aliyun.ram.authsample.AuthSampleBuilder;
import com.aliyun.ram.authsample.AuthSampleReportManager;
import com.aliyun.ram.authsample.MultiVersionAuthSample;
import com.aliyun.ram.itgov.ItgovCounterProvider;
import com.aliyun.ram.itgov.model.AuthReportInfo;
import com.aliyun.ram.itgov.model.BaseReportInfo;
import com.aliyun.ram.itgov.model.ItgovConfig;
import com.aliyun.ram.itgov.model.MultiVersionReportInfo;
import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * measurement 数据上报器
 */
public class MeasurementDataReporter extends AbstractDataReporter {

    private static final Logger logger = LoggerFactory.getLogger(MeasurementDataReporter.class);

    /**
     * {@code checkPermission} 埋点上报器
     */
    private final AuthSampleReportManager measurementReporter;

    private final BasicClientInfo clientBasicInfo;

    /**
     * Values are empty placeholders: a key's presence means its sample was already sent in the
     * current window. Eviction by size or expiry lets the same key be sent again.
     */
    private final Cache<String, MeasurementCacheData> cache;


    public MeasurementDataReporter(ItgovConfig itgovConfig,
                                   AuthSampleReportManager measurementReporter,
                                   BasicClientInfo clientBasicInfo,
                                   ItgovCounterProvider itgovCounterProvider) {
        super(itgovConfig, itgovCounterProvider);
        this.measurementReporter = measurementReporter;
        this.clientBasicInfo = clientBasicInfo;

        // A ticker from the config drives expiry, which lets a caller control time; without one,
        // Guava's system ticker based on System.nanoTime is used.
        Ticker tk = itgovConfig.getTicker();
        if (tk == null) {
            tk = Ticker.systemTicker();
        }

        // Expiry counts from when the entry was written, not from its last read, so a key seen
        // constantly is still resent once per window. Guava rejects a negative expiry or size, and
        // a non-positive concurrency level, with IllegalArgumentException here.
        this.cache = CacheBuilder.newBuilder()
                .expireAfterWrite(this.getItgovConfig().getMeasurementCacheExpireSecond(), TimeUnit.SECONDS)
                .maximumSize(this.getItgovConfig().getMeasurementCacheCapacity())
                .concurrencyLevel((int) this.getItgovConfig().getMeasurementParallelSize())
                .ticker(tk)
                .build();
    }


    @Override
    public boolean needReport(BaseReportInfo reportInfo) {
        // Both the type and the config switch must pass; report relies on the AuthReportInfo type
        // this check guarantees.
        return reportInfo instanceof AuthReportInfo && this.itgovConfig.isEnableMeasurementDataReport();
    }


    @Override
    public void report(BaseReportInfo reportInfo) {

        final boolean isMultiVersion = reportInfo instanceof MultiVersionReportInfo;
        // This cast assumes needReport returned true for the same argument; any other
        // BaseReportInfo throws ClassCastException here.
        final AuthReportInfo authReportInfo = (AuthReportInfo) reportInfo;

        String cacheKey = "";
        if (isMultiVersion) {
            MultiVersionReportInfo multiVersionReportInfo = (MultiVersionReportInfo) reportInfo;
            cacheKey = getMultiVersionCacheKey(multiVersionReportInfo);
        } else {
            // A plain request with no sample has nothing to forward, so it returns before touching
            // the cache. Multi-version requests build their own sample and skip this check.
            if (authReportInfo.getAuthSample() == null) {
                return;
            }

            cacheKey = getCacheKey(authReportInfo);
        }

        try {

            // 每个 key 在缓存有效期内只上报一次
            cache.get(cacheKey, new Callable<MeasurementCacheData>() {
                @Override
                public MeasurementCacheData call() throws Exception {
                    if (isMultiVersion) {
                        MultiVersionAuthSample authSample = getMultiVersionAuthSample(reportInfo);
                        measurementReporter.asyncReport(authSample);
                    } else {
                        AuthSample authSample = authReportInfo.getAuthSample();
                        // The copy carries the measurement log type and leaves the caller's sample
                        // unchanged.
                        measurementReporter.asyncReport(copyAndConfigAuthSample(authSample));
                    }
                    return new MeasurementCacheData();
                }
            });
        } catch (ExecutionException e) {
            logger.error("MeasurementDataReporter.report error, reportInfo = {}", JSON.toJSONString(reportInfo), e);
        }
    }

    /**
     * 组装 MultiVersionAuthSample
     *
     * @param reportInfo 数据
     * @return {@link MultiVersionAuthSample}
     */
    private static MultiVersionAuthSample getMultiVersionAuthSample(BaseReportInfo reportInfo) {
        // Each version's request is turned into a map through asMap. Each result becomes a
        // permission message only when it and its effect are non-null; otherwise that field stays
        // unset. The timestamp is the current time in seconds, so 1,700,000,000,123 ms becomes
        // 1,700,000,000.
        MultiVersionAuthSample authSample = new MultiVersionAuthSample();

        MultiVersionReportInfo multiVersionReportInfo = (MultiVersionReportInfo) reportInfo;

        // By the time this runs, getMultiVersionCacheKey has already called isEmpty on this same
        // map.
        final Map<String, RamAuthRequest> multiVersionRamAuthRequest =
                multiVersionReportInfo.getMultiVersionRamAuthRequest().getMultiVersionRamAuthRequest();
        final Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>(multiVersionRamAuthRequest.size());

        for (Map.Entry<String, RamAuthRequest> entry : multiVersionRamAuthRequest.entrySet()) {
            map.put(entry.getKey(), entry.getValue().asMap());
        }

        authSample.setMultiAuthRequest(map);

        RamAuthResult effectiveResult = multiVersionReportInfo.getEffectiveResult();
        if (effectiveResult != null && effectiveResult.getEffect() != null) {
            final String effect = AuthSampleBuilder.getCheckPermissionMessageByEffect(effectiveResult.getEffect());

            authSample.setEffectiveResult(effect);
        }

        RamAuthResult targetResult = multiVersionReportInfo.getTargetResult();
        if (targetResult != null && targetResult.getEffect() != null) {
            final String effect = AuthSampleBuilder.getCheckPermissionMessageByEffect(targetResult.getEffect());
            authSample.setTargetResult(effect);
        }

        authSample.setMvcTarget(multiVersionReportInfo.getMvcTarget());
        authSample.setEffectiveVersion(multiVersionReportInfo.getEffectiveVersion());
        authSample.setTargetVersion(multiVersionReportInfo.getTargetVersion());
        authSample.setPlanToMigrate(multiVersionReportInfo.getPlanToMigrate());
        authSample.setAction(multiVersionReportInfo.getCheckPermissionAction().getValue());


        // The sub-user info and STS token come from the embedded sample only when one is present;
        // otherwise they stay unset.
        if (multiVersionReportInfo.getAuthSample() != null) {
            authSample.setSubUserInfo(multiVersionReportInfo.getAuthSample().getSubUserInfo());
            authSample.setStsToken(multiVersionReportInfo.getAuthSample().getStsToken());
        }
        authSample.setRequestId(multiVersionReportInfo.getRequestId());
        authSample.setIsMultiVersion(Boolean.TRUE);
        authSample.setPrincipalId(multiVersionReportInfo.getPrincipalId());
        authSample.setLogType("NormalMeasurementLog");
        authSample.setTimestamp(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        return authSample;
    }


    /**
     * copy and config {@link AuthSample}
     *
     * @param authSample 采样数据，原始采样对象
     * @return {@link AuthSample}
     */
    private static AuthSample copyAndConfigAuthSample(AuthSample authSample) {

        // Only the fields set below are carried over, with the log type replaced. Any other field
        // of the source sample is left unset on the copy.
        final AuthSample ans = new AuthSample();
        ans.setLogType("NormalMeasurementLog");

        ans.setAuthRequest(authSample.getAuthRequest());
        ans.setAction(authSample.getAction());
        ans.setRequestId(authSample.getRequestId());
        ans.setStsToken(authSample.getStsToken());
        ans.setTimestamp(authSample.getTimestamp());
        ans.setCheckPermissionMessage(authSample.getCheckPermissionMessage());
        ans.setSubUserInfo(authSample.getSubUserInfo());
        ans.setCheckPermissionDetail(authSample.getCheckPermissionDetail());

        return ans;
    }


    @Override
    public void shutdown() {
        // After this, every key counts as unsent, so the next report for any key sends again.
        cache.invalidateAll();
    }


    /**
     * 获取缓存的 key
     *
     * @param multiVersionReportInfo {@link MultiVersionReportInfo}
     * @return 返回缓存 key
     */
    private static String getMultiVersionCacheKey(MultiVersionReportInfo multiVersionReportInfo) {

        // The key uses the action of the request for the effective version, joined by "&" to the
        // check-permission action value. For example, with check value B: an empty map gives
        // "#ErrorNumberActions&B"; a map without the effective version gives "#EmptyAction&B"; and
        // an effective-version request with action A gives "A&B".
        MultiVersionRamAuthRequest multiAuthRequest = multiVersionReportInfo.getMultiVersionRamAuthRequest();

        Map<String, RamAuthRequest> requestMap = multiAuthRequest.getMultiVersionRamAuthRequest();

        String keyAction;

        if (requestMap.isEmpty()) {
            // 没有任何 action，属于异常情况
            keyAction = ERROR_NUMBER_ACTIONS;
        } else {
            RamAuthRequest ramAuthRequest = requestMap.get(multiVersionReportInfo.getEffectiveVersion());
            if (ramAuthRequest == null) {
                //  空 action
                keyAction = EMPTY_ACTION;
            } else {
                // A null action is concatenated as the text "null", so such requests still share
                // one key per check action.
                keyAction = ramAuthRequest.getAction();
            }
        }

        return keyAction + "&" + multiVersionReportInfo.getCheckPermissionAction().getValue();
    }


    /**
     * The top-level request's action is used here; when there is no request, the sentinel takes
     * its place, so for example "#EmptyAction&B".
     */
    private static String getCacheKey(AuthReportInfo authReportInfo) {
        RamAuthRequest authRequest = authReportInfo.getAuthRequest();
        if (authRequest == null) {
            return EMPTY_ACTION+"&"+authReportInfo.getCheckPermissionAction().getValue();
        }
        return authRequest.getAction()+"&"+authReportInfo.getCheckPermissionAction().getValue();
    }

    /**
     * 缓存值占位对象
     */
    public static class MeasurementCacheData {}
}
