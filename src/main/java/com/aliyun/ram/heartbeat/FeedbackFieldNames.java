/*
 * String constants naming the sections and keys of a FeedbackInfo. Each constant's value is the
 * same as its name, and that value is the field name that appears in the JSON that
 * FeedbackInfo.toJsonString produces, so editing a string changes the output while renaming a
 * constant does not.
 */
package com.aliyun.ram.heartbeat;

public class FeedbackFieldNames {
    /**
     * Section names: the outer keys of FeedbackInfo, each holding its own map of keys to values.
     */
    public static final String Header = "Header";
    public static final String Env = "Env";
    public static final String Gauge = "Gauge";
    public static final String Counter = "Counter";

    /**
     * Keys that HeartbeatManager writes into the Header section on every cycle: the current epoch
     * seconds, the seconds since the previous header, and a flag it always sets to false.
     */
    public static final String NowTimeSeconds = "NowTimeSeconds";
    public static final String DurationSeconds = "DurationSeconds";
    public static final String ForDetection = "ForDetection";

    public static final String InitTimeSeconds = "InitTimeSeconds";

    /**
     * Host identity keys that BasicClientInfoProvider writes into the Env section.
     */
    public static final String HostName = "HostName";
    public static final String HostIp = "HostIp";
    public static final String InstanceId = "InstanceId";

    public static final String LinuxRelease = "LinuxRelease";

    /**
     * Release keys; BasicClientInfoProvider fills JvmRelease and SDKRelease from the client info
     * into the Env section.
     */
    public static final String JvmRelease = "JvmRelease";
    public static final String SDKRelease = "SDKRelease";

    /**
     * ServiceName is written as a string and ServiceList as a JSON value, both in the Env section
     * by BasicClientInfoProvider.
     */
    public static final String ServiceName = "ServiceName";
    public static final String ServiceList = "ServiceList";
    public static final String CacheCapacity = "CacheCapacity";
    public static final String CacheExpireSeconds = "CacheExpireSeconds";
    public static final String CacheActiveRefreshCycle = "CacheActiveRefreshCycle";

    public static final String RamSlaveRequestTimeOutInMilliSec = "RamSlaveRequestTimeOutInMilliSec";

    public static final String AuthSamplesReportRate = "AuthSamplesReportRate";
    public static final String EnableAuthSamplesReport = "EnableAuthSamplesReport";

    public static final String SyncMessageLatestVersion = "SyncMessageLatestVersion";
    public static final String SyncMessageUpdateTimeSeconds = "SyncMessageUpdateTimeSeconds";

    /**
     * Keys are plain strings, so the same key may be used in different sections without clashing;
     * a key only has to be unique within its section.
     */
    public static final String CacheSize = "CacheSize";
    public static final String CacheSizeInBytes = "CacheSizeInBytes";
    public static final String CacheEvictionPolicy = "CacheEvictionPolicy";
    public static final String CacheShardNum = "CacheShardNum";
    public static final String CacheShardSizeList = "CacheShardSizeList";
    public static final String CacheTotalHotRatio = "CacheTotalHotRatio";
    public static final String CacheHotRatioList = "CacheHotRatioList";

    public static final String TokenPubKeyIdsAccessTime = "TokenPubKeyIdsAccessTime";
    public static final String TokenProtoVersionsAccessTime = "TokenProtoVersionsAccessTime";

    /**
     * Latency and count key names; the value stored under each is whatever JsonNode the writer
     * puts there, since FeedbackInfo does not check value types.
     */
    public static final String CheckLatency = "CheckLatency";
    public static final String CheckTotalCount = "CheckTotalCount";
    public static final String CheckPassCount = "CheckPassCount";
    public static final String CheckDenyCount = "CheckDenyCount";
    public static final String CheckFailCount = "CheckFailCount";

    public static final String CheckForSubUserCount = "CheckForSubUserCount";
    public static final String CheckForTokenCount = "CheckForTokenCount";

    public static final String DecodeLatency = "DecodeLatency";

    /**
     * Related counts are grouped by their common name part, so a new metric of the same kind
     * should follow the same pattern to match its neighbours in the output.
     */
    public static final String CacheFetchCount = "CacheFetchCount";
    public static final String CacheHitCount = "CacheHitCount";
    public static final String CacheExpireCount = "CacheExpireCount";
    public static final String CacheMissCount = "CacheMissCount";

    public static final String CheckForSubUserWithWrongIdCount = "CheckForSubUserWithWrongIdCount";
    public static final String CheckForSubUserSameIdWithParent = "CheckForSubUserSameIdWithParent";

    public static final String QueryLatency = "QueryLatency";
    public static final String QueryTotalCount = "QueryTotalCount";
    public static final String QueryFailCount = "QueryFailCount";
    public static final String QueriedKeysTotalCount = "QueriedKeysTotalCount";

    public static final String ExpireQueryTotalCount = "ExpireQueryTotalCount";
    public static final String ExpireQueryFailCount = "ExpireQueryFailCount";
    public static final String ExpireQueriedKeysTotalCount = "ExpireQueriedKeysTotalCount";

    public static final String MissQueryTotalCount = "MissQueryTotalCount";
    public static final String MissQueryFailCount = "MissQueryFailCount";
    public static final String MissQueriedKeysTotalCount = "MissQueriedKeysTotalCount";
}
