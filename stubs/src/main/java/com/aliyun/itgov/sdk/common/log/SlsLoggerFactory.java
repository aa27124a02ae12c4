/*
 * Stand-in for the maker's governance SDK log module (com.aliyun.itgov.sdk.common.log), which
 * can't be used here: hands out loggers bound to one reporter; before init they write through slf4j only.
 */
package com.aliyun.itgov.sdk.common.log;

import com.aliyun.itgov.sdk.common.log.impl.SdkSlsLoggerImpl;
import com.aliyun.itgov.sdk.common.log.service.SlsLogReporter;
import com.aliyun.itgov.sdk.common.log.service.SlsLogger;
import com.aliyun.itgov.sdk.common.log.util.SlsLogLevel;

public class SlsLoggerFactory {
    private volatile SlsLogReporter reporter;
    private volatile String sdkVersion = "";

    public void init(SlsLogReporter reporter, String sdkVersion) {
        this.reporter = reporter;
        this.sdkVersion = sdkVersion;
    }

    public void initLogger(SdkSlsLoggerImpl logger) {
        logger.bind(reporter, sdkVersion);
    }

    public SlsLogger getLogger(Class<?> clazz) {
        return new SdkSlsLoggerImpl(clazz, sdkVersion, reporter, SlsLogLevel.ALL);
    }

    public boolean isInitialized() {
        return reporter != null;
    }

    public void shutdown() {
        if (reporter != null) {
            reporter.shutdown();
        }
    }
}
