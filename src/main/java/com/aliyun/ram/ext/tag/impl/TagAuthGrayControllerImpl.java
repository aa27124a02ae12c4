/*
 * Holds the runtime switches for gradual rollout of tag auth: gray ids, blacklist, gray ratio, the
 * tag switch and the gray switch. Each lives in an atomic holder, so one thread can replace a
 * value while others read a whole value. Each setter swaps in the new value and, when it differs
 * from the old one, logs a warning. The warning shows the old value and the full new state, and
 * goes to SLS too when the logger factory is initialized. TagAuthGrayServiceImpl reads these
 * values through the getters on every decision.
 */
package com.aliyun.ram.ext.tag.impl;

import com.alibaba.fastjson.JSON;
import com.aliyun.itgov.sdk.common.log.SlsLoggerFactory;
import com.aliyun.itgov.sdk.common.log.service.SlsLogger;
import com.aliyun.ram.ext.tag.service.TagAuthGrayController;
import com.google.common.util.concurrent.AtomicDouble;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagAuthGrayControllerImpl implements TagAuthGrayController {
    private static final Logger logger= LoggerFactory.getLogger(TagAuthGrayControllerImpl.class);
    /**
     * The sets are never changed in place; setters replace them with new unmodifiable copies, so a
     * reader holding an old set sees it stay consistent.
     */
    private final AtomicReference<Set<String>> grayIds = new AtomicReference<Set<String>>();
    private final AtomicReference<Set<String>> blacklistIds = new AtomicReference<Set<String>>();
    /**
     * Kept within 0 to 1 by setGrayRatio; the default of 0 puts no id into the ratio bucket.
     */
    private final AtomicDouble grayRatio = new AtomicDouble(0d);
    /**
     * Tag auth starts on and gray filtering starts off, so by default every id that is not
     * blacklisted needs tag auth.
     */
    private final AtomicBoolean tagSwitch = new AtomicBoolean(true);
    private final AtomicBoolean graySwitch = new AtomicBoolean(false);
    /**
     * Created in the constructor and replaceable by setSlsLoggerFactory; nothing is written to SLS
     * until it reports itself initialized.
     */
    private SlsLoggerFactory slsLoggerFactory;

    public TagAuthGrayControllerImpl() {
        // Starting with empty sets means contains() checks work before any setter is called.
        this.grayIds.set(Collections.<String>emptySet());
        this.blacklistIds.set(Collections.<String>emptySet());
        slsLoggerFactory = new SlsLoggerFactory();
    }

    @Override
    public void setGrayIds(List<String> grayIds) {
        Set<String> oldGrayIds = this.grayIds.get();
        // The list is copied into a HashSet, so duplicates collapse; a null list makes the HashSet
        // constructor throw before anything is replaced.
        this.grayIds.set(Collections.unmodifiableSet(new HashSet<String>(grayIds)));
        String oldGrayIdsJson = JSON.toJSONString(oldGrayIds);
        String newGrayIdsJson = JSON.toJSONString(grayIds);
        // The change test compares text: the old set's JSON against the new list's JSON, so the
        // same ids in another order or with duplicates also count as a change and are logged.
        if(!StringUtils.equals(oldGrayIdsJson, newGrayIdsJson)) {
            // The "new" value logged is this.toString(), the whole state after the update, not
            // only the gray ids.
            logger.warn("GrayIds modified,old:{},new:{}", oldGrayIdsJson, this.toString());
            if(slsLoggerFactory.isInitialized()) {
                SlsLogger slsLogger = slsLoggerFactory.getLogger(TagAuthGrayControllerImpl.class);
                slsLogger.warn(MessageFormat.format("GrayIds modified,old:{0},new:{1}", oldGrayIdsJson, this.toString()));
            }
        }
    }

    @Override
    public void setGraySwitch(boolean isEnabled) {
        // Reading then setting is two steps, so with concurrent setters the old value logged may
        // already be stale.
        boolean old = graySwitch.get();
        graySwitch.set(isEnabled);
        if(old != isEnabled) {
            logger.warn("GraySwitch modified,old:{},new:{}", old, this.toString());
            if(slsLoggerFactory.isInitialized()) {
                SlsLogger slsLogger = slsLoggerFactory.getLogger(TagAuthGrayControllerImpl.class);
                slsLogger.warn(MessageFormat.format("GraySwitch modified,old:{0},new:{1}", old, this.toString()));
            }
        }
    }

    @Override
    public void setBlacklist(List<String> blacklistIds) {
        Set<String> old = this.blacklistIds.get();
        // Same copy rules as setGrayIds: duplicates collapse and the stored set is unmodifiable.
        this.blacklistIds.set(Collections.unmodifiableSet(new HashSet<String>(blacklistIds)));
        String oldJson = JSON.toJSONString(old);
        String newJson = JSON.toJSONString(blacklistIds);
        if(!StringUtils.equals(oldJson, newJson)) {
            logger.warn("blacklistIds modified,old:{},new:{}", oldJson, this.toString());
            if(slsLoggerFactory.isInitialized()) {
                SlsLogger slsLogger = slsLoggerFactory.getLogger(TagAuthGrayControllerImpl.class);
                slsLogger.warn(MessageFormat.format("blacklistIds modified,old:{0},new:{1}", oldJson, this.toString()));
            }
        }
    }

    @Override
    public void setGrayRatio(double ratio) {
        double old = grayRatio.get();
        // Clamps into 0 to 1, so 1.5 is stored as 1.0 and -0.2 as 0.0.
        double newValue = Math.min(Math.max(0, ratio), 1);
        grayRatio.set(newValue);
        // Compared through String.valueOf, so setting 0.5 again over 0.5 logs nothing.
        String oldStr = String.valueOf(old);
        String newStr = String.valueOf(newValue);
        if(!StringUtils.equals(oldStr, newStr)) {
            logger.warn("GrayRatio modified,old:{},new:{}", oldStr, this.toString());
            if(slsLoggerFactory.isInitialized()) {
                SlsLogger slsLogger = slsLoggerFactory.getLogger(TagAuthGrayControllerImpl.class);
                slsLogger.warn(MessageFormat.format("GrayRatio modified,old:{0},new:{1}", oldStr, this.toString()));
            }
        }
    }

    @Override
    public void setTagSwitch(boolean isEnabled) {
        boolean old = tagSwitch.get();
        tagSwitch.set(isEnabled);
        if(old != isEnabled) {
            logger.warn("TagSwitch modified,old:{},new:{}", old, this.toString());
            if(slsLoggerFactory.isInitialized()) {
                SlsLogger slsLogger = slsLoggerFactory.getLogger(TagAuthGrayControllerImpl.class);
                slsLogger.warn(MessageFormat.format("TagSwitch modified,old:{0},new:{1}", old, this.toString()));
            }
        }
    }

    public Set<String> getGrayIds() {
        return grayIds.get();
    }

    public Set<String> getBlacklistIds() {
        return blacklistIds.get();
    }

    /**
     * Returns the same flag as getGraySwitch.
     */
    public boolean isEnableGray() {
        return graySwitch.get();
    }

    public boolean getTagSwitch() {
        return tagSwitch.get();
    }

    public double getGrayRatio() {
        return grayRatio.get();
    }

    public boolean getGraySwitch() {
        return graySwitch.get();
    }

    public void setSlsLoggerFactory(SlsLoggerFactory slsLoggerFactory) {
        this.slsLoggerFactory = slsLoggerFactory;
    }

    @Override
    public String toString() {
        // Sets are rendered as JSON; the setters use this string as the "new" value in their
        // change logs.
        return "TagAuthGrayControllerImpl{" +
                "grayIds=" + JSON.toJSONString(grayIds.get()) +
                ", blacklistIds=" + JSON.toJSONString(blacklistIds.get()) +
                ", grayRatio=" + grayRatio.get() +
                ", tagSwitch=" + tagSwitch.get() +
                ", graySwitch=" + graySwitch.get() +
                '}';
    }
}
