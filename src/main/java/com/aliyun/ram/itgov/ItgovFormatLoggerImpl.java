/*
 * Turns each SDK log call into an SLS LogItem with a fixed layout: level, log text, thread name,
 * SDK version and formatted time, plus message and log type only when they are non-empty. Stack
 * traces are turned off. The five-argument builder forwards to the six-argument one with no log
 * type, so both paths produce the same layout.
 */
package com.aliyun.ram.itgov;

import com.aliyun.itgov.sdk.common.log.impl.SdkSlsLoggerImpl;
import com.aliyun.itgov.sdk.common.log.service.SlsLogReporter;
import com.aliyun.itgov.sdk.common.log.util.SlsLogField;
import com.aliyun.itgov.sdk.common.log.util.SlsLogLevel;
import com.aliyun.openservices.log.common.LogItem;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

/**
 * @description: SDK实现日志格式化增强器
 */
public class ItgovFormatLoggerImpl extends SdkSlsLoggerImpl {

    /**
     * Starts with an empty version and no reporter; ItgovDataReportManager passes the instance to
     * SlsLoggerFactory.initLogger after construction.
     */
    public ItgovFormatLoggerImpl() {
        super(ItgovFormatLoggerImpl.class, "", null, SlsLogLevel.ALL);
    }

    public ItgovFormatLoggerImpl(Class<?> clazz, String sdkVersion,
                                 SlsLogReporter slsLogReportManager, SlsLogLevel logLevel) {
        super(clazz, sdkVersion, slsLogReportManager, logLevel);
    }

    /**
     * Returning false tells the base logger not to capture stack traces for these records.
     */
    @Override
    protected boolean isEnableStackTrace() {
        return false;
    }

    @Override
    protected LogItem buildLogItem(String logLevel, String logStr, StackTraceElement stackTraceElement, String message,
                                   Throwable throwable) {
        return buildLogItem(logLevel, logStr, stackTraceElement, message, null, throwable);
    }

    @Override
    protected LogItem buildLogItem(String logLevel, String logStr, StackTraceElement stackTraceElement, String message,
                                   String logType, Throwable throwable) {
        LogItem logItem = new LogItem();

        logItem.PushBack(SlsLogField.LEVEL.getValue(), logLevel);
        logItem.PushBack(SlsLogField.LOG.getValue(), logStr);
        logItem.PushBack(SlsLogField.THREAD.getValue(), Thread.currentThread().getName());
        logItem.PushBack(SlsLogField.SDK_VERSION.getValue(), getSdkVersion());
        // The time is taken when the item is built and is rendered with the base class formatter.
        DateTime dateTime = new DateTime();
        logItem.PushBack(SlsLogField.TIME.getValue(), dateTime.toString(getFormatter()));

        // StringUtils.isNotEmpty rejects both null and "", so such fields are absent from the item
        // rather than present and empty.
        if (StringUtils.isNotEmpty(message)) {
            logItem.PushBack(SlsLogField.MESSAGE.getValue(), message);
        }
        if (StringUtils.isNotEmpty(logType)) {
            logItem.PushBack(SlsLogField.LOG_TYPE.getValue(), logType);
        }
        return logItem;
    }
}
