/*
 * Mutable settings for itgov data reporting. It holds on/off switches, lock counts, cache
 * capacities and expiry times for each report kind, SLS batch, interval, buffer and rate limits,
 * and a replaceable Ticker. Every field starts with a default and has a plain getter and setter
 * that neither validate nor copy the argument. Only the remote-report switch is volatile, so a
 * change made on one thread is seen by others without locking. Changes to the other fields made on
 * another thread may not be seen without separate synchronization.
 */
package com.aliyun.ram.itgov.model;

import com.google.common.base.Ticker;

/**
 * itgov 配置项
 **/
public class ItgovConfig {
    /**
     * 是否打开数据上报开关
     */
    private volatile boolean enableItgovRemoteDataReport = true;
    /**
     * 是否打开多版本兼容数据上报开关
     */
    private boolean enableMultiVersionDimActionReport = true;
    /**
     * 多版本兼容并发上报的文件锁数量
     */
    private long multiVersionDimActionParallelSize = Runtime.getRuntime().availableProcessors();
    /**
     * 多版本兼容通过缓存limit上报的容量
     */
    private long multiVersionDimActionCacheCapacity = 1 * 1000;
    /**
     * 多版本兼容通过缓存limit上报的过期时间
     */
    private long multiVersionDimActionCacheExpireSecond = 4 * 60 * 60;
    /**
     * 是否打开多版本主体纬度兼容数据上报开关
     */
    private boolean enableMultiVersionDimActionPrincipalReport = true;
    /**
     * 多版本主体纬度上报的文件锁数量
     */
    private long multiVersionDimActionPrincipalParallelSize = Runtime.getRuntime().availableProcessors();
    /**
     * 多版本主体纬度通过缓存limit上报的容量
     */
    private long multiVersionDimActionPrincipalCacheCapacity = 300000;
    /**
     * 多版本主体纬度通过缓存limit上报的过期时间
     */
    private long multiVersionDimActionPrincipalCacheExpireSecond = 24 * 60 * 60;

    /**
     * itgov单次最大上报进入发送队列的日志数量， 默认1000
     */
    private int itgovSlsSingleReportMaxSize = 1000;

    /**
     * itgov 发送每条信息的间隔 单位毫秒 默认是1分钟
     */
    private int itgovSlsSendIntervalMs = 1000 * 60;

    /**
     * itgov SLS上报日志允许纳入发送队列的最大数量 默认5000
     */
    private int maxItgovSlsReportBufferSize = 5000;

    /**
     * itgov SLS上报日志QPS，限制每秒发送消息大小，默认1000
     */
    private int itgovSlsReportQps = 1000;

    /**
     * 性能数据开关
     */
    private boolean enableMeasurementDataReport = true;

    /**
     * 性能数据通过缓存limit上报的缓存容量
     */
    private long measurementCacheCapacity = 1 * 1000;

    /**
     * 性能上报的文件锁数量
     */
    private long measurementParallelSize = Runtime.getRuntime().availableProcessors();

    /**
     * 性能上报待发送数据的缓存过期时间
     */
    private long measurementCacheExpireSecond = 24 * 60 * 60;


    /**
     * 性能上报的触发时间 以秒为单位
     */
    private long measurementSendIntervalSeconds = 60;

    /**
     * 可替换的计时器
     */
    Ticker ticker = null;

    /**
     * Reads the volatile field, so it returns the latest value written by any thread.
     */
    public boolean isEnableItgovRemoteDataReport() {
        return enableItgovRemoteDataReport;
    }

    /**
     * Defaults to true; because the field is volatile, a write here is visible to readers on other
     * threads as soon as it completes.
     */
    public void setEnableItgovRemoteDataReport(boolean enableItgovRemoteDataReport) {
        this.enableItgovRemoteDataReport = enableItgovRemoteDataReport;
    }

    /**
     * Defaults to true, but the field is not volatile, unlike the remote-report switch.
     */
    public boolean isEnableMultiVersionDimActionReport() {
        return enableMultiVersionDimActionReport;
    }

    public void setEnableMultiVersionDimActionReport(boolean enableMultiVersionDimActionReport) {
        this.enableMultiVersionDimActionReport = enableMultiVersionDimActionReport;
    }

    /**
     * Defaults to Runtime.availableProcessors() read once when this object is built, for example 8
     * on an eight-core host; later changes in CPU count are not picked up.
     */
    public long getMultiVersionDimActionParallelSize() {
        return multiVersionDimActionParallelSize;
    }

    /**
     * No range check, so zero or negative values are stored as given.
     */
    public void setMultiVersionDimActionParallelSize(long multiVersionDimActionParallelSize) {
        this.multiVersionDimActionParallelSize = multiVersionDimActionParallelSize;
    }

    /**
     * Defaults to 1 * 1000 = 1000 entries.
     */
    public long getMultiVersionDimActionCacheCapacity() {
        return multiVersionDimActionCacheCapacity;
    }

    public void setMultiVersionDimActionCacheCapacity(long multiVersionDimActionCacheCapacity) {
        this.multiVersionDimActionCacheCapacity = multiVersionDimActionCacheCapacity;
    }

    /**
     * In seconds; the default is 4 * 60 * 60 = 14400, or four hours.
     */
    public long getMultiVersionDimActionCacheExpireSecond() {
        return multiVersionDimActionCacheExpireSecond;
    }

    public void setMultiVersionDimActionCacheExpireSecond(long multiVersionDimActionCacheExpireSecond) {
        this.multiVersionDimActionCacheExpireSecond = multiVersionDimActionCacheExpireSecond;
    }

    public boolean isEnableMultiVersionDimActionPrincipalReport() {
        return enableMultiVersionDimActionPrincipalReport;
    }

    public void setEnableMultiVersionDimActionPrincipalReport(boolean enableMultiVersionDimActionPrincipalReport) {
        this.enableMultiVersionDimActionPrincipalReport = enableMultiVersionDimActionPrincipalReport;
    }

    /**
     * Also defaults to the processor count, read separately from the action-level value when this
     * object is built.
     */
    public long getMultiVersionDimActionPrincipalParallelSize() {
        return multiVersionDimActionPrincipalParallelSize;
    }

    public void setMultiVersionDimActionPrincipalParallelSize(long multiVersionDimActionPrincipalParallelSize) {
        this.multiVersionDimActionPrincipalParallelSize = multiVersionDimActionPrincipalParallelSize;
    }

    /**
     * Defaults to 300000 entries, 300 times the action-level default of 1000.
     */
    public long getMultiVersionDimActionPrincipalCacheCapacity() {
        return multiVersionDimActionPrincipalCacheCapacity;
    }

    public void setMultiVersionDimActionPrincipalCacheCapacity(long multiVersionDimActionPrincipalCacheCapacity) {
        this.multiVersionDimActionPrincipalCacheCapacity = multiVersionDimActionPrincipalCacheCapacity;
    }

    /**
     * In seconds; the default is 24 * 60 * 60 = 86400, or one day, six times the action-level
     * default.
     */
    public long getMultiVersionDimActionPrincipalCacheExpireSecond() {
        return multiVersionDimActionPrincipalCacheExpireSecond;
    }

    public void setMultiVersionDimActionPrincipalCacheExpireSecond(long multiVersionDimActionPrincipalCacheExpireSecond) {
        this.multiVersionDimActionPrincipalCacheExpireSecond = multiVersionDimActionPrincipalCacheExpireSecond;
    }

    /**
     * Defaults to true.
     */
    public boolean isEnableMeasurementDataReport() {
        return enableMeasurementDataReport;
    }

    public void setEnableMeasurementDataReport(boolean enableMeasurementDataReport) {
        this.enableMeasurementDataReport = enableMeasurementDataReport;
    }

    /**
     * Defaults to 1000 entries, the same as the multi-version action cache.
     */
    public long getMeasurementCacheCapacity() {
        return measurementCacheCapacity;
    }

    public void setMeasurementCacheCapacity(long measurementCacheCapacity) {
        this.measurementCacheCapacity = measurementCacheCapacity;
    }

    /**
     * Defaults to the processor count read when this object is built.
     */
    public long getMeasurementParallelSize() {
        return measurementParallelSize;
    }

    public void setMeasurementParallelSize(long measurementParallelSize) {
        this.measurementParallelSize = measurementParallelSize;
    }

    /**
     * In seconds; the default is 86400, or one day.
     */
    public long getMeasurementCacheExpireSecond() {
        return measurementCacheExpireSecond;
    }

    public void setMeasurementCacheExpireSecond(long measurementCacheExpireSecond) {
        this.measurementCacheExpireSecond = measurementCacheExpireSecond;
    }

    /**
     * In seconds, unlike itgovSlsSendIntervalMs, which is in milliseconds. Both default to one
     * minute, so passing 60 to the other setter would mean 60 ms.
     */
    public long getMeasurementSendIntervalSeconds() {
        return measurementSendIntervalSeconds;
    }

    public void setMeasurementSendIntervalSeconds(long measurementSendIntervalSeconds) {
        this.measurementSendIntervalSeconds = measurementSendIntervalSeconds;
    }

    /**
     * Defaults to 5000, five times the default single-report size of 1000.
     */
    public int getMaxItgovSlsReportBufferSize() {
        return maxItgovSlsReportBufferSize;
    }

    public void setMaxItgovSlsReportBufferSize(int maxItgovSlsReportBufferSize) {
        this.maxItgovSlsReportBufferSize = maxItgovSlsReportBufferSize;
    }


    /**
     * Defaults to 1000 per second; the value is stored without a check, so zero or negative values
     * are accepted.
     */
    public int getItgovSlsReportQps() {
        return itgovSlsReportQps;
    }

    public void setItgovSlsReportQps(int itgovSlsReportQps) {
        this.itgovSlsReportQps = itgovSlsReportQps;
    }

    /**
     * Defaults to 1000; an int, while the cache capacities are long.
     */
    public int getItgovSlsSingleReportMaxSize() {
        return itgovSlsSingleReportMaxSize;
    }

    public void setItgovSlsSingleReportMaxSize(int itgovSlsSingleReportMaxSize) {
        this.itgovSlsSingleReportMaxSize = itgovSlsSingleReportMaxSize;
    }

    /**
     * In milliseconds; the default is 1000 * 60 = 60000, or one minute.
     */
    public int getItgovSlsSendIntervalMs() {
        return itgovSlsSendIntervalMs;
    }

    public void setItgovSlsSendIntervalMs(int itgovSlsSendIntervalMs) {
        this.itgovSlsSendIntervalMs = itgovSlsSendIntervalMs;
    }

    /**
     * Returns null unless setTicker was called; the field has no access modifier, so code in this
     * package can also assign it directly.
     */
    public Ticker getTicker() {
        return ticker;
    }

    /**
     * Accepts null, which puts the field back to its initial unset value.
     */
    public void setTicker(Ticker ticker) {
        this.ticker = ticker;
    }

}
