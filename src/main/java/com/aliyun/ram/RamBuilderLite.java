/*
 * Configures a lightweight authorization checker; build assembles its extension processors and
 * then creates the checker from this builder. build first gets a log-sender factory for the RAM
 * URL. It then finishes any tag-auth and resource-group builders with the URL, a shared
 * availability service and that factory, and collects the processors they produce into one list.
 * It wraps that list in a batch processor, logs the configuration, and passes the builder to the
 * checker. The extension builders are read only when build runs.
 */
package com.aliyun.ram;

import com.aliyun.itgov.sdk.common.availability.service.ClientAvailabilityService;
import com.aliyun.itgov.sdk.common.availability.service.ClientAvailabilityServiceImpl;
import com.aliyun.itgov.sdk.common.log.SlsLoggerFactory;
import com.aliyun.itgov.sdk.common.log.service.SlsLogger;
import com.aliyun.itgov.sdk.common.log.util.SlsLogLevel;
import com.aliyun.ram.ext.RamAuthExtBatchProcessor;
import com.aliyun.ram.ext.RamAuthExtProcessor;
import com.aliyun.ram.ext.rg.RgGwAuthBuilder;
import com.aliyun.ram.ext.tag.TagAuthBuilder;
import com.aliyun.ram.util.RamAuthSlsLogSender;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RamBuilderLite {
    /**
     * Defaults are a connection timeout of 3000 milliseconds (3 seconds) and 10 connections; the
     * setters change them without any check.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT_MSEC = 3000;
    private static final int DEFAULT_MAX_CONNECTIONS = 10;
    private static final Logger logger = LoggerFactory.getLogger(RamBuilderLite.class);
    private String ramUrl = null;
    private int maxConnections;
    private int connectionTimeOut;

    boolean stsTokenVerificationDisabled = false;

    private TagAuthBuilder tagAuthBuilder;
    /**
     * One instance per builder; build hands it to both the tag and the resource-group builders, so
     * their processors share it.
     */
    private final ClientAvailabilityService clientAvailabilityService = new ClientAvailabilityServiceImpl();
    private RgGwAuthBuilder rgGwAuthBuilder;

    /**
     * The live list that getExtendPointList returns; build clears it and refills it.
     */
    private final List<RamAuthExtProcessor> extendPointList = new ArrayList<RamAuthExtProcessor>();
    /**
     * Null until build runs; getRamAuthExtendProcessor returns this field.
     */
    private RamAuthExtBatchProcessor ramAuthExtBatchProcessor;

    private RamBuilderLite(String ramUrl) {
        this.ramUrl = ramUrl;
        this.maxConnections = DEFAULT_MAX_CONNECTIONS;
        this.connectionTimeOut = DEFAULT_CONNECTION_TIMEOUT_MSEC;
    }

    public String getRamUrl() {
        return ramUrl;
    }

    public void setRamUrl(String ramUrl) {
        this.ramUrl = ramUrl;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public int getConnectionTimeOut() {
        return connectionTimeOut;
    }

    public void setConnectionTimeOut(int connectionTimeOut) {
        this.connectionTimeOut = connectionTimeOut;
    }

    /**
     * 说明，任何config都需要在创建ramAuthChecker之前，就配置好
     */
    public static RamBuilderLite newRamBuilderLite(String ramUrl) {
        return new RamBuilderLite(ramUrl);
    }

    /**
     * Builds a new {@link RamAuthChecker}.
     */
    public RamAuthChecker build() {
        //这里是否需要清理掉扩展点
        extendPointList.clear();
        // The list has just been cleared, so processors added through addExtendPointList before
        // build are discarded, and a second build does not duplicate the tag or resource-group
        // processors. If initByRamUrl throws RamException, the default factory created here stays
        // in use and only a warning is logged; other exceptions propagate.
        SlsLoggerFactory slsLoggerFactory = new SlsLoggerFactory();
        try {
            slsLoggerFactory = RamAuthSlsLogSender.initByRamUrl(ramUrl, Version.getSdkReleaseLite());
            logger.info("init SlsLoggerFactory success, ramUrl:{}", ramUrl);
        } catch (RamException e) {
            logger.warn("create SlsLoggerFactory from ram url failed, can not report slsLogs, url:{}", ramUrl, e);
        }

        // The tag processor is added before the resource-group one, which fixes their order in the
        // list given to the batch processor.
        if (null != tagAuthBuilder) {
            tagAuthBuilder.setRamUrl(this.ramUrl);
            tagAuthBuilder.setClientAvailabilityService(this.clientAvailabilityService);
            tagAuthBuilder.setSlsLoggerFactory(slsLoggerFactory);
            RamAuthExtProcessor ramAuthExtendTagAuthExt = tagAuthBuilder.build();
            extendPointList.add(ramAuthExtendTagAuthExt);
            logger.info("init ramLite RamAuthChecker with tagAuth.");
        }

        // Also takes settings from the tag builder through configFromTagAuth; that argument is
        // passed even when no tag builder was set and the field is null.
        if (null != rgGwAuthBuilder) {
            rgGwAuthBuilder.setRamUrl(this.ramUrl);
            rgGwAuthBuilder.configFromTagAuth(this.tagAuthBuilder);
            rgGwAuthBuilder.setClientAvailabilityService(this.clientAvailabilityService);
            rgGwAuthBuilder.setSlsLoggerFactory(slsLoggerFactory);
            RamAuthExtProcessor rgGwAuthExtProcessor = rgGwAuthBuilder.build();
            extendPointList.add(rgGwAuthExtProcessor);
            logger.info("init ramLite RamAuthChecker with RgAuth.");
        }

        // Built from the processors collected above and the same logger factory, and stored for
        // getRamAuthExtendProcessor.
        this.ramAuthExtBatchProcessor = new RamAuthExtBatchProcessor(extendPointList, slsLoggerFactory);

        // Logs the whole builder state through toString at CONFIG level, via the factory chosen
        // above, after the extensions have been set up.
        SlsLogger tmpLogger = slsLoggerFactory.getLogger(RamBuilderLite.class);
        tmpLogger.log(SlsLogLevel.CONFIG.getValue(), "RamBuilderLite:" + this.toString());
        return new RamAuthCheckerImplLite(this);
    }

    public boolean isStsTokenVerificationDisabled() {
        return stsTokenVerificationDisabled;
    }

    public void setStsTokenVerificationDisabled(boolean stsTokenVerificationDisabled) {
        this.stsTokenVerificationDisabled = stsTokenVerificationDisabled;
    }

    /**
     * Appends to the live list; build clears the list first, so entries added before build are
     * removed when it runs.
     */
    public void addExtendPointList(RamAuthExtProcessor extendPoint) {
        extendPointList.add(extendPoint);
    }

    public List<RamAuthExtProcessor> getExtendPointList() {
        return this.extendPointList;
    }

    public RamAuthExtBatchProcessor getRamAuthExtendProcessor() {
        return ramAuthExtBatchProcessor;
    }

    public TagAuthBuilder getTagAuthConfig() {
        return tagAuthBuilder;
    }

    public void setTagAuthBuilder(TagAuthBuilder tagAuthBuilder) {
        this.tagAuthBuilder = tagAuthBuilder;
    }

    public RgGwAuthBuilder getRgGwAuthBuilder() {
        return rgGwAuthBuilder;
    }

    public void setRgGwAuthBuilder(RgGwAuthBuilder rgGwAuthBuilder) {
        this.rgGwAuthBuilder = rgGwAuthBuilder;
    }

    public ClientAvailabilityService getClientAvailabilityService() {
        return this.clientAvailabilityService;
    }

    /**
     * Includes the scalar settings and both extension builders, but not the processor list, the
     * batch processor or the availability service; build writes this text to the log.
     */
    @Override
    public String toString() {
        return "RamBuilderLite{" +
                "ramUrl='" + ramUrl + '\'' +
                ", maxConnections=" + maxConnections +
                ", connectionTimeOut=" + connectionTimeOut +
                ", stsTokenVerificationDisabled=" + stsTokenVerificationDisabled +
                ", tagAuthBuilder=" + tagAuthBuilder +
                ", rgGwAuthBuilder=" + rgGwAuthBuilder +
                '}';
    }
}
