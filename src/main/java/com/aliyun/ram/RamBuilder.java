/*
 * Collects checker settings through chained calls, each of which stores one value and returns the
 * same builder; build or buildForSTS then passes the builder itself to the checker it creates. The
 * constructor fills sizes, timeouts and concurrency from the constants and creates a fresh
 * ItgovConfig. The remaining flags and intervals take their initial values from the field
 * declarations. The fields are package-private, so classes in this package can read them directly
 * as well as through the getters. No setter checks its argument except the control-policy switch.
 */
package com.aliyun.ram;

import com.aliyun.ram.itgov.model.ItgovConfig;
import com.google.common.base.Ticker;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Builder to configure the auth client
 */
public final class RamBuilder {
    /**
     * Cache sizes are plain counts. The three time defaults below are counted in SECONDS, the
     * initial unit of their TimeUnit fields: expiry is 15*60 = 900 seconds (15 minutes), refresh
     * is 10 seconds and the connection timeout is 3 seconds.
     */
    private static final int DEFAULT_CAPACITY = 100;
    private static final int DEFAULT_MAX_CAPACITY = 5000;
    private static final long DEFAULT_CACHE_EXPIRE_TIME = 15*60;
    private static final long DEFAULT_CACHE_REFRESH_TIME = 10;
    private static final long DEFAULT_CONNECTION_TIMEOUT = 3;
    private static final int DEFAULT_CONCURRENCY = 8;
    private static final int DEFAULT_MAX_CONNECTIONS = 100;
    /**
     * Set only by the constructor from the factory argument; no setter changes it afterwards.
     */
    String ramUrl = null;
    int capacity;
    int maxCapacity;
    long cacheExpireTime;
    long cacheRefreshTime;
    long connectionTimeOut;
    int concurrency;
    /**
     * Null unless ticker(...) supplies one; this builder only stores it and returns it.
     */
    Ticker ticker = null;
    int maxConnections;
    List<String> serviceNames;
    /**
     * Each duration field has its own unit, and the fluent setters replace value and unit
     * together. For example, cacheExpireTime(2, MINUTES) stores 2 and MINUTES; nothing is
     * converted to seconds.
     */
    TimeUnit connectionTimeOutTimeUnit = TimeUnit.SECONDS;
    TimeUnit cacheExpireTimeUnit = TimeUnit.SECONDS;
    TimeUnit cacheRefreshTimeUnit = TimeUnit.SECONDS;
    /**
     * Control policy, the V2 engine and auth sampling start on. Disabling the STS expiry check,
     * decision reports and request-level logging start off.
     */
    boolean stsTokenExpirationCheckDisabled = false;
    boolean decisionReportEnabled = false;
    boolean controlPolicyEnabled = true;
    boolean v2AuthEngineEnabled = true;
    boolean authSamplingEnabled = true;
    boolean requestLevelLoggingEnabled = false;

    /**
     * These matching and compatibility switches are read through their getters. Exact allow
     * matching and null-value-list matching start on; the other three start off.
     */
    boolean checkPermissionForSubUserCompatibleModeEnabled = false;
    boolean policyActionConditionIgnoreCase = false;
    boolean exactlyMatchAllowEnabled = true;

    boolean failMatchForIllegalOperatorEnabled = false;

    boolean matchNullValueListEnabled = true;

    RamSlaveClientInjector injector = null;

    /**
     * Sampling defaults to 60 seconds. The heartbeat cycle is in milliseconds: 60 * 1000 = 60000,
     * which is one minute.
     */
    long authSamplingIntervalTime = 60;
    TimeUnit authSamplingIntervalTimeUnit = TimeUnit.SECONDS;
    int heartbeatSendCycleMillis = 60 * 1000;
    ItgovConfig itgovConfig;

    public int getConcurrency() {
        return concurrency;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public String getRamUrl() {
        return ramUrl;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getMaxCapacity() {return maxCapacity;}

    public long getCacheExpireTime() {
        return cacheExpireTime;
    }

    public long getCacheRefreshTime() {
        return cacheRefreshTime;
    }

    public TimeUnit getConnectionTimeOutTimeUnit() {
        return connectionTimeOutTimeUnit;
    }

    public long getConnectionTimeOut() {
        return connectionTimeOut;
    }

    public List<String> getServiceNames() {
        return serviceNames;
    }

    public TimeUnit getCacheRefreshTimeUnit() {
        return cacheRefreshTimeUnit;
    }

    public TimeUnit getCacheExpireTimeUnit() {
        return cacheExpireTimeUnit;
    }

    public Ticker getTicker() {
        return ticker;
    }

    public boolean isStsTokenExpirationCheckDisabled() {
        return stsTokenExpirationCheckDisabled;
    }

    public boolean isControlPolicyEnabled() {
        return controlPolicyEnabled;
    }

    public long getAuthSamplingIntervalTime() {
        return authSamplingIntervalTime;
    }

    public TimeUnit getAuthSamplingIntervalTimeUnit() {
        return authSamplingIntervalTimeUnit;
    }

    /**
     * Package-private, so outside code goes through newBuilder; serviceNames is stored as passed,
     * including null.
     */
    RamBuilder(String ramUrl, List<String> serviceNames) {
        this.ramUrl = ramUrl;
        this.capacity = DEFAULT_CAPACITY;
        this.maxCapacity = DEFAULT_MAX_CAPACITY;
        this.cacheExpireTime = DEFAULT_CACHE_EXPIRE_TIME;
        this.cacheRefreshTime = DEFAULT_CACHE_REFRESH_TIME;
        this.connectionTimeOut = DEFAULT_CONNECTION_TIMEOUT;
        this.concurrency = DEFAULT_CONCURRENCY;
        this.maxConnections = DEFAULT_MAX_CONNECTIONS;
        this.serviceNames = serviceNames;
        itgovConfig = new ItgovConfig();
    }

    /**
     * Constructs an {@link RamBuilder} with the given URL.
     * 
     * @param ramUrl URL for RAM
     */
    public static RamBuilder newBuilder(String ramUrl, List<String> serviceNames) {
        return new RamBuilder(ramUrl, serviceNames);
    }

    /**
     * Same as newBuilder(ramUrl, serviceNames); stsUrl is ignored.
     */
    public static RamBuilder newBuilder(String ramUrl, String stsUrl, List<String> serviceNames) {
        return new RamBuilder(ramUrl, serviceNames);
    }

    /**
     * Stores the value as given; nothing here compares it with maxCapacity or rejects negatives.
     */
    public RamBuilder capacity(int cap) {
        this.capacity = cap;
        return this;
    }

    public RamBuilder maxCapacity(int maxCapacity) {
        this.maxCapacity = maxCapacity;
        return this;
    }

    public RamBuilder cacheExpireTime(long cacheExpireTime, TimeUnit timeUnit) {
        this.cacheExpireTime = cacheExpireTime;
        this.cacheExpireTimeUnit = timeUnit;
        return this;
    }

    public RamBuilder cacheRefreshTime(long cacheRefreshTime, TimeUnit timeUnit) {
        this.cacheRefreshTime = cacheRefreshTime;
        this.cacheRefreshTimeUnit = timeUnit;
        return this;
    }

    public RamBuilder connectionTimeOut(long timeout, TimeUnit timeUnit) {
        this.connectionTimeOut = timeout;
        this.connectionTimeOutTimeUnit = timeUnit;
        return this;
    }

    public RamBuilder concurrency(int concurrency) {
        this.concurrency = concurrency;
        return this;
    }

    public RamBuilder maxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
        return this;
    }

    public RamBuilder ticker(Ticker t) {
        this.ticker = t;
        return this;
    }

    /**
     * Replaces the ItgovConfig that the constructor created. setItgovConfig does the same without
     * returning the builder, and either one stores null as is.
     */
    public RamBuilder itgovConfig(ItgovConfig itgovConfig) {
        this.itgovConfig = itgovConfig;
        return this;
    }

    public RamBuilder disableSTSTokenExpirationCheck(boolean value) {
        stsTokenExpirationCheckDisabled = value;
        return this;
    }

    /**
     * We don't allow user to disable the control policy.
     */
    public RamBuilder withControlPolicyEnabled(boolean value) {
        // Only false is rejected. Passing true just stores the default again, so this call can
        // never turn the policy off.
        if (!value) {
            throw new RuntimeException("Setting ControlPolicy disable is not allowed, please contact us");
        }
        this.controlPolicyEnabled = value;
        return this;
    }

    public boolean isDecisionReportEnabled() {
        return decisionReportEnabled;
    }

    public RamBuilder withDecisionReportEnabled(boolean value) {
        this.decisionReportEnabled = value;
        return this;
    }

    public boolean isV2AuthEngineEnabled() {
        return v2AuthEngineEnabled;
    }

    public RamBuilder withV2AuthEngineEnabled(boolean v2AuthEngineEnabled) {
        this.v2AuthEngineEnabled = v2AuthEngineEnabled;
        return this;
    }

    public boolean isAuthSamplingEnabled() {
        return authSamplingEnabled;
    }

    public RamBuilder withAuthSamplingEnabled(boolean authSamplingEnabled) {
        this.authSamplingEnabled = authSamplingEnabled;
        return this;
    }

    public boolean isRequestLevelLoggingEnabled() {
        return requestLevelLoggingEnabled;
    }

    public boolean isPolicyActionConditionIgnoreCase() {
        return policyActionConditionIgnoreCase;
    }

    public RamBuilder withPolicyActionConditionIgnoreCase(boolean policyActionConditionIgnoreCase) {
        this.policyActionConditionIgnoreCase = policyActionConditionIgnoreCase;
        return this;
    }

    /**
     * This flag's getter is isExactlyMatchAllowEffect.
     */
    public RamBuilder withExactlyMatchAllowEnabled(boolean exactlyMatchAllowEnabled) {
        this.exactlyMatchAllowEnabled = exactlyMatchAllowEnabled;
        return this;
    }

    public boolean isExactlyMatchAllowEffect() {
        return exactlyMatchAllowEnabled;
    }

    public RamBuilder withFailMatchForIllegalOperatorEnabled(boolean failMatchForIllegalOperatorEnabled) {
        this.failMatchForIllegalOperatorEnabled = failMatchForIllegalOperatorEnabled;
        return this;
    }

    public boolean isFailMatchForIllegalOperatorEnabled() {
        return failMatchForIllegalOperatorEnabled;
    }

    public RamBuilder withMatchNullValueListEnabled(boolean matchNullValueListEnabled) {
        this.matchNullValueListEnabled = matchNullValueListEnabled;
        return this;
    }

    public boolean isMatchNullValueListEnabled() {
        return matchNullValueListEnabled;
    }


    public RamBuilder withRequestLevelLoggingEnabled(boolean requestLevelLoggingEnabled) {
        this.requestLevelLoggingEnabled = requestLevelLoggingEnabled;
        return this;
    }

    public RamBuilder authSamplingIntervalTime(long interval, TimeUnit timeUnit) {
        this.authSamplingIntervalTime = interval;
        this.authSamplingIntervalTimeUnit = timeUnit;
        return this;
    }

    /**
     * The value is in milliseconds; setHeartbeatSendCycleMillis below writes the same field
     * without chaining.
     */
    public RamBuilder heartbeatSendCycleMillis(int heartbeatSendCycleMillis) {
        this.heartbeatSendCycleMillis = heartbeatSendCycleMillis;
        return this;
    }

    public ItgovConfig getItgovConfig() {
        return itgovConfig;
    }

    public void setItgovConfig(ItgovConfig itgovConfig) {
        this.itgovConfig = itgovConfig;
    }

    public RamBuilder withCheckPermissionForSubUserCompatibleMode(boolean enableCompatibleMode) {
        this.checkPermissionForSubUserCompatibleModeEnabled = enableCompatibleMode;
        return this;
    }

    /**
     * The injector stays null unless it is set here; this builder only stores it and returns it.
     */
    public RamBuilder withRamSlaveClientInjector(RamSlaveClientInjector injector) {
        this.injector = injector;
        return this;
    }

    public RamSlaveClientInjector getRamSlaveClientInjector() {
        return injector;
    }
    public boolean isCheckPermissionForSubUserCompatibleModeEnabled() {
        return checkPermissionForSubUserCompatibleModeEnabled;
    }

    public int getHeartbeatSendCycleMillis() {
        return heartbeatSendCycleMillis;
    }

    public void setHeartbeatSendCycleMillis(int heartbeatSendCycleMillis) {
        this.heartbeatSendCycleMillis = heartbeatSendCycleMillis;
    }

    /**
     * Builds a new {@link RamAuthChecker}.
     */
    public RamAuthChecker build() {
        // The V2 flag defaults to true, so the V2 checker is built unless
        // withV2AuthEngineEnabled(false) was called. In both branches the builder instance itself
        // is passed in.
        if (isV2AuthEngineEnabled()) {
            return RamAuthCheckerImplProV2.create(this);
        } else {
            return new RamAuthCheckerImplPro(this);
        }
    }



    /**
     * Builds a new {@link RamAuthCheckerForSTS}.
     */
    public RamAuthCheckerForSTS buildForSTS() {
        // Wraps this builder for STS use whatever the V2 flag says; in this builder only build
        // reads that flag.
        return new RamAuthCheckerWrapperForSTS(this);
    }
}
