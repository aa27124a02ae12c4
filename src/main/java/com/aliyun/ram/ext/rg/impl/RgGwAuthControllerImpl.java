/*
 * Holds two on/off switches, one for the resource-group gateway and one for tags. Both start
 * enabled and are readable from any thread through atomic booleans. Each setter logs a warning
 * only when the value actually changes: always to the local log, and also to SLS once the SLS
 * logger factory reports it is initialized. The builder's setSlsLoggerFactory replaces the
 * factory, so SLS logging depends on what the builder supplied.
 */
package com.aliyun.ram.ext.rg.impl;

import com.aliyun.itgov.sdk.common.log.SlsLoggerFactory;
import com.aliyun.itgov.sdk.common.log.service.SlsLogger;
import com.aliyun.ram.ext.rg.service.RgGwAuthController;

import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RgGwAuthControllerImpl implements RgGwAuthController {
    private static final Logger logger = LoggerFactory.getLogger(RgGwAuthControllerImpl.class);

    private final AtomicBoolean rgGwSwitch = new AtomicBoolean(true);
    private final AtomicBoolean tagSwitch = new AtomicBoolean(true);
    private SlsLoggerFactory slsLoggerFactory = new SlsLoggerFactory();


    @Override
    public void setRgGatewaySwitch(boolean isEnabled) {
        // The old value is read before the set so the change check and the log can show both
        // values; setting the same value again logs nothing.
        boolean old = rgGwSwitch.get();
        rgGwSwitch.set(isEnabled);
        if (old != isEnabled) {
            logger.warn("RgGatewaySwitch modified,old:{},new:{}", old, isEnabled);
            // Skipped until the factory is initialized, so early changes go to the local log only.
            if(slsLoggerFactory.isInitialized()) {
                SlsLogger slsLogger = slsLoggerFactory.getLogger(RgGwAuthControllerImpl.class);
                slsLogger.warn(MessageFormat.format("RgGatewaySwitch modified,old:{0},new:{1}", old, isEnabled));
            }
        }
    }

    @Override
    public void setTagSwitch(boolean isEnabled) {
        boolean old = tagSwitch.get();
        tagSwitch.set(isEnabled);
        if (old != isEnabled) {
            logger.warn("TagSwitch modified,old:{},new:{}", old, isEnabled);
            if(slsLoggerFactory.isInitialized()) {
                SlsLogger slsLogger = slsLoggerFactory.getLogger(RgGwAuthControllerImpl.class);
                slsLogger.warn(MessageFormat.format("TagSwitch modified,old:{0},new:{1}", old, isEnabled));
            }
        }
    }

    @Override
    public boolean getRgGatewaySwitch() {
        return rgGwSwitch.get();
    }

    @Override
    public boolean getTagSwitch() {
        return tagSwitch.get();
    }

    public void setSlsLoggerFactory(SlsLoggerFactory slsLoggerFactory) {
        this.slsLoggerFactory = slsLoggerFactory;
    }

    @Override
    public String toString() {
        return "RgGwAuthControllerImpl{" +
                "rgGwSwitch=" + rgGwSwitch.get() +
                ", tagSwitch=" + tagSwitch.get() +
                '}';
    }
}
