/*
 * Stand-in for the maker's governance SDK log module (com.aliyun.itgov.sdk.common.log), which
 * can't be used here: writes each entry through slf4j and, at or above its level,
 * hands it as a log item to its reporter.
 */
package com.aliyun.itgov.sdk.common.log.impl;

import com.aliyun.itgov.sdk.common.log.service.SlsLogReporter;
import com.aliyun.itgov.sdk.common.log.service.SlsLogger;
import com.aliyun.itgov.sdk.common.log.util.SlsLogField;
import com.aliyun.itgov.sdk.common.log.util.SlsLogLevel;
import com.aliyun.openservices.log.common.LogItem;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdkSlsLoggerImpl implements SlsLogger {
    private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final Logger logger;
    private final SlsLogLevel logLevel;
    private volatile SlsLogReporter reporter;
    private volatile String sdkVersion;

    public SdkSlsLoggerImpl(Class<?> clazz, String sdkVersion, SlsLogReporter reporter, SlsLogLevel logLevel) {
        this.logger = LoggerFactory.getLogger(clazz);
        this.sdkVersion = sdkVersion;
        this.reporter = reporter;
        this.logLevel = logLevel;
    }

    /**
     * Called by SlsLoggerFactory.initLogger.
     */
    public void bind(SlsLogReporter reporter, String sdkVersion) {
        this.reporter = reporter;
        this.sdkVersion = sdkVersion;
    }

    public boolean log(SlsLogLevel level, String content, String logType) {
        return doLog(level, content, logType, null);
    }

    public boolean log(String level, String content) {
        return doLog(SlsLogLevel.fromValue(level), content, null, null);
    }

    public void error(String content) {
        doLog(SlsLogLevel.ERROR, content, null, null);
    }

    public void error(String content, Throwable throwable) {
        doLog(SlsLogLevel.ERROR, content, null, throwable);
    }

    public void warn(String content) {
        doLog(SlsLogLevel.WARNING, content, null, null);
    }

    public void info(String content) {
        doLog(SlsLogLevel.INFO, content, null, null);
    }

    private boolean doLog(SlsLogLevel level, String content, String logType, Throwable throwable) {
        if (level.isAtLeast(SlsLogLevel.WARNING)) {
            logger.warn("[{}] {}", level, content, throwable);
        } else {
            logger.debug("[{}] {}", level, content, throwable);
        }
        SlsLogReporter current = reporter;
        if (current == null || !level.isAtLeast(logLevel)) {
            return false;
        }
        StackTraceElement caller = isEnableStackTrace() ? new Throwable().getStackTrace()[2] : null;
        String message = throwable == null ? null : throwable.getMessage();
        LogItem item = logType == null
                ? buildLogItem(level.getValue(), content, caller, message, throwable)
                : buildLogItem(level.getValue(), content, caller, message, logType, throwable);
        return current.report(level, item);
    }

    protected boolean isEnableStackTrace() {
        return true;
    }

    protected LogItem buildLogItem(String logLevel, String logStr, StackTraceElement stackTraceElement, String message,
                                   Throwable throwable) {
        return buildLogItem(logLevel, logStr, stackTraceElement, message, null, throwable);
    }

    protected LogItem buildLogItem(String logLevel, String logStr, StackTraceElement stackTraceElement, String message,
                                   String logType, Throwable throwable) {
        LogItem item = new LogItem();
        item.PushBack(SlsLogField.LEVEL.getValue(), logLevel);
        item.PushBack(SlsLogField.LOG.getValue(), logStr);
        item.PushBack(SlsLogField.THREAD.getValue(), Thread.currentThread().getName());
        item.PushBack(SlsLogField.SDK_VERSION.getValue(), sdkVersion);
        item.PushBack(SlsLogField.TIME.getValue(), new DateTime().toString(FORMATTER));
        if (stackTraceElement != null) {
            item.PushBack(SlsLogField.LOCATION.getValue(), stackTraceElement.toString());
        }
        if (message != null) {
            item.PushBack(SlsLogField.MESSAGE.getValue(), message);
        }
        if (logType != null) {
            item.PushBack(SlsLogField.LOG_TYPE.getValue(), logType);
        }
        return item;
    }

    protected String getSdkVersion() {
        return sdkVersion;
    }

    protected DateTimeFormatter getFormatter() {
        return FORMATTER;
    }
}
