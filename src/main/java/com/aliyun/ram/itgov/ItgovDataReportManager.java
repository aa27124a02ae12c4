/*
 * Routes each report item to the reporters enabled in the config and holds the sinks and counters
 * they share. The constructor registers the itgov counters with the heartbeat and wires the SLS
 * sink's counters when that sink is countable. It then creates the formatting logger, and only
 * after that builds the reporter list, which stays fixed from then on. report fans an item out to
 * every reporter whose needReport accepts it and counts each accepted send. shutDown closes the
 * reporters before the measurement and SLS sinks they were given.
 */
package com.aliyun.ram.itgov;

import com.alibaba.fastjson.JSON;
import com.aliyun.itgov.sdk.common.log.SlsLoggerFactory;
import com.aliyun.itgov.sdk.common.log.service.CountableSlsLogReporter;
import com.aliyun.itgov.sdk.common.log.service.SlsLogReporter;
import com.aliyun.itgov.sdk.common.log.service.SlsLogger;
import com.aliyun.ram.BasicClientInfo;
import com.aliyun.ram.Version;
import com.aliyun.ram.authsample.AuthSampleReportManager;
import com.aliyun.ram.heartbeat.HeartbeatInfoProviderRegistry;
import com.aliyun.ram.itgov.model.BaseReportInfo;
import com.aliyun.ram.itgov.model.ItgovConfig;
import com.aliyun.ram.itgov.reporter.AbstractDataReporter;
import com.aliyun.ram.itgov.reporter.MeasurementDataReporter;
import com.aliyun.ram.itgov.reporter.MultiVersionDimActionDataReporter;
import com.aliyun.ram.itgov.reporter.MultiVersionDimActionPrincipalDataReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItgovDataReportManager {
    private static final Logger log = LoggerFactory.getLogger(ItgovDataReportManager.class);
    /**
     * Read on each call by report and isEnableReport and changed by setEnableReport, so the flag
     * acts as live state, not as a snapshot taken at construction.
     */
    private final ItgovConfig itgovConfig;
    //数据接口列表
    private final List<AbstractDataReporter> dataReporters;
    //日志工厂
    private final SlsLoggerFactory slsLoggerFactory;
    //日志接口
    private final SlsLogger itgovSlsLogger;
    //统一SLS日志上报
    private final SlsLogReporter itgovSlsLogReporter;
    //样本数据 accessKey 接口统计上报
    private final AuthSampleReportManager measurementReporter;
    //心跳管理器
    private final HeartbeatInfoProviderRegistry heartbeatInfoProviderRegistry;
    //公共参数
    private final BasicClientInfo basicInfo;
    //内置样本分类本地计数统计，其中值样本数总计按照最小粒度样本
    private final ItgovCounterProvider itgovCounterProvider;
    /**
     * Always created, but it is registered with the heartbeat and connected to the sink only when
     * the SLS reporter is countable; otherwise nothing in this class feeds it.
     */
    private final SlsLogCounterProvider slsLogCounterProvider;

    public ItgovDataReportManager(ItgovConfig itgovConfig, BasicClientInfo basicInfo, SlsLogReporter itgovSlsLogReporter, AuthSampleReportManager measurementReporter, HeartbeatInfoProviderRegistry heartbeatInfoProviderRegistry) {
        this.itgovConfig = itgovConfig;
        this.basicInfo = basicInfo;
        this.dataReporters = new ArrayList<>();
        this.measurementReporter = measurementReporter;
        this.heartbeatInfoProviderRegistry = heartbeatInfoProviderRegistry;
        //注册计数器
        this.itgovCounterProvider = new ItgovCounterProvider();
        // Registered before anything else, so this provider is part of every heartbeat even when
        // remote reporting is off and no reporter gets built.
        this.heartbeatInfoProviderRegistry.addFeedbackInfoProvider(this.itgovCounterProvider);
        this.itgovSlsLogReporter = itgovSlsLogReporter;

        this.slsLoggerFactory = new SlsLoggerFactory();
        // With a null SLS reporter the factory is left without a reporter; initReports also skips
        // both SLS-backed reporters in that case.
        if (null != itgovSlsLogReporter) {
            this.slsLoggerFactory.init(itgovSlsLogReporter, Version.getSdkReleaseLite());
        }

        this.slsLogCounterProvider = new SlsLogCounterProvider();
        // instanceof is false for null, so a null reporter also skips this block. The reporter
        // receives getCount() from each provider counter, which ties its intercept, success and
        // failure tallies to the values the heartbeat reads.
        if (this.itgovSlsLogReporter instanceof CountableSlsLogReporter) {
            heartbeatInfoProviderRegistry.addFeedbackInfoProvider(slsLogCounterProvider);
            ((CountableSlsLogReporter) this.itgovSlsLogReporter)
                    .setInterceptCounter(slsLogCounterProvider.getSlsLogSampleInterceptCounter().getCount());
            ((CountableSlsLogReporter) this.itgovSlsLogReporter)
                    .setSlsLogTotalFailCounter(slsLogCounterProvider.getSlsLogTotalFailCounter().getCount());
            ((CountableSlsLogReporter) this.itgovSlsLogReporter)
                    .setSlsLogTotalSuccessCounter(slsLogCounterProvider.getSlsLogTotalSuccessCounter().getCount());
        }

        ItgovFormatLoggerImpl itgovFormatLogger = new ItgovFormatLoggerImpl();
        // The factory sets up the logger before it is stored. initReports must run after this
        // because two reporters take itgovSlsLogger as a constructor argument.
        slsLoggerFactory.initLogger(itgovFormatLogger);
        this.itgovSlsLogger = itgovFormatLogger;
        //初始化加载上报数据
        initReports();
    }

    //创建数据接口上报，
    private void initReports() {
        //没有开启数据上报功能直接退出
        if (!itgovConfig.isEnableItgovRemoteDataReport()) {
            // If reporting is off at construction, the list stays empty for good, so a later
            // setEnableReport(true) leaves report with nothing to iterate.
            return;
        }

        // Each reporter needs both its own flag and its sink. The SLS-backed ones are skipped when
        // the SLS reporter is null, and the measurement one is skipped when measurementReporter is
        // null. All of them share the same counter provider.
        if (itgovConfig.isEnableMultiVersionDimActionReport() && itgovSlsLogReporter != null) {
            this.dataReporters.add(new MultiVersionDimActionDataReporter(this.itgovConfig, this.itgovSlsLogger, this.basicInfo, this.itgovCounterProvider));
        }

        if (itgovConfig.isEnableMultiVersionDimActionPrincipalReport() && itgovSlsLogReporter != null) {
            this.dataReporters.add(new MultiVersionDimActionPrincipalDataReporter(this.itgovConfig, this.itgovSlsLogger, this.basicInfo, this.itgovCounterProvider));
        }

        if (itgovConfig.isEnableMeasurementDataReport() && measurementReporter != null) {
            this.dataReporters.add(new MeasurementDataReporter(this.itgovConfig, this.measurementReporter, this.basicInfo, this.itgovCounterProvider));
        }
    }

    /**
     * Drops the item without a trace when the global flag is off, before any reporter sees it.
     */
    public void report(BaseReportInfo data) {
        //没有开启数据上报功能直接退出
        if (!itgovConfig.isEnableItgovRemoteDataReport()) {
            return;
        }

        // The try encloses the whole loop, so if one reporter throws, the error is logged and the
        // reporters after it in the list do not see this item.
        try {
            for (AbstractDataReporter dataReporter : dataReporters) {
                // The total counts sends, not items: an item accepted by two of the three
                // reporters adds 2 to the total.
                if (dataReporter.needReport(data)) {
                    dataReporter.report(data);
                    //每上报一次算一次总样本数量
                    this.itgovCounterProvider.getItgovTotalSampleCounter().inc(1L);
                }
            }
        } catch (Exception e) {
            // The item is serialized with fastjson for the message, and the exception is passed
            // last so slf4j logs its stack trace.
            log.error("report:{}, error:{}.", JSON.toJSONString(data), e.getMessage(), e);
        }
    }


    /**
     * Reporters close first, then the measurement manager, then the SLS reporter, so the sinks
     * handed to the reporters are the last to close.
     */
    public void shutDown() {
        for (AbstractDataReporter dataReporter : dataReporters) {
            dataReporter.shutdown();
        }

        //关闭 accessKey 上报
        if (this.measurementReporter != null) {
            try {
                this.measurementReporter.shutdown();
            } catch (InterruptedException e) {
                log.error("measurementReporter.shutdown() InterruptedException, msg:{}, e:", e.getMessage(), e);
                // Restores the interrupt flag after logging and lets shutdown go on to close the
                // SLS reporter.
                Thread.currentThread().interrupt();
            }
        }

        //关闭日志上报
        if (null != this.itgovSlsLogReporter) {
            this.itgovSlsLogReporter.shutdown();
        }
    }

    public ItgovConfig getItgovConfig() {
        return itgovConfig;
    }

    /**
     * Flips the shared config flag, which gates report at once but does not rebuild the reporter
     * list.
     */
    public void setEnableReport(boolean value) {
        this.getItgovConfig().setEnableItgovRemoteDataReport(value);
    }

    /**
     * Read-only view over the live list; callers cannot add or remove reporters through it.
     */
    public List<AbstractDataReporter> getDataReporters() {
        return Collections.unmodifiableList(this.dataReporters);
    }

    public SlsLogReporter getItgovSlsLogReporter() {
        return itgovSlsLogReporter;
    }

    public AuthSampleReportManager getMeasurementReporter() {
        return measurementReporter;
    }

    public HeartbeatInfoProviderRegistry getHeartbeatInfoProviderRegistry() {
        return heartbeatInfoProviderRegistry;
    }

    public BasicClientInfo getBasicInfo() {
        return basicInfo;
    }

    public SlsLogger getItgovSlsLogger() {
        return itgovSlsLogger;
    }

    public ItgovCounterProvider getItgovCounterProvider() {
        return itgovCounterProvider;
    }

    public SlsLogCounterProvider getSlsLogCounterProvider() {
        return slsLogCounterProvider;
    }

    public boolean isEnableReport() {
        return this.itgovConfig.isEnableItgovRemoteDataReport();
    }
}
