/*
 * Names the keys used in report JSON. The top-level keys cover the action, principal, target and
 * effective versions, duration, host, start time and SDK instance. Two nested groups hold further
 * keys named after the STATISTICS and SAMPLES keys.
 */
package com.aliyun.ram.itgov.common;

/**
 * sls 上报数据key
 **/
public interface ReportJsonKey {
    String AUTH_ACTION = "AuthAction";
    String PRINCIPAL_ID = "PrincipalId";
    String MVC_TARGET = "MVCTarget";
    String EFFECTIVE_VERSION = "EffectiveVersion";
    String TARGET_VERSION = "TargetVersion";
    String DURATION = "Duration";
    String HOST_NAME = "HostName";
    String BEGIN_TIME = "BeginTime";
    String STATISTICS = "Statistics";
    String SDK_INSTANCE_ID = "SdkInstanceId";
    String SAMPLES = "Samples";

    /**
     * Key names for counts of total, multi-version, no-target-version, break-change and
     * double-check authorizations.
     */
    interface Statistics {
        String TOTAL_AUTH_CNT = "TotalAuthCnt";
        String TOTAL_MULTI_AUTH_CNT = "TotalMultiAuthCnt";
        String NO_TARGET_VERSION_CNT = "NoTargetVersionCnt";
        String BREAK_CHANGE_CNT = "BreakChangeCnt";
        String DOUBLE_CHECK_CNT = "DoubleCheckCnt";
    }

    /**
     * Key names for the target-version and effective-version request maps and their results, plus
     * the request id.
     */
    interface Samples {
        String TARGET_AUTH_REQUEST_MAP = "TargetAuthRequestMap";
        String EFFECTIVE_AUTH_REQUEST_MAP = "EffectiveAuthRequestMap";
        String TARGET_AUTH_RESULT = "TargetAuthResult";
        String EFFECTIVE_AUTH_RESULT = "EffectiveAuthResult";
        String REQUEST_ID = "RequestId";
    }



}
