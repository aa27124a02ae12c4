/*
 * Stand-in for the maker's governance SDK availability module
 * (com.aliyun.itgov.sdk.common.availability), which can't be used here: when a client counts as unavailable and how often its
 * health is checked then.
 */
package com.aliyun.itgov.sdk.common.availability.config;

public class ClientAvailabilityConfig {
    private int failureThreshold = 5;
    private long checkHealthIntervalMs = 10000L;
    private boolean failTolerance = true;

    public int getFailureThreshold() {
        return failureThreshold;
    }

    public void setFailureThreshold(int failureThreshold) {
        this.failureThreshold = failureThreshold;
    }

    public long getCheckHealthIntervalMs() {
        return checkHealthIntervalMs;
    }

    public void setCheckHealthIntervalMs(long checkHealthIntervalMs) {
        this.checkHealthIntervalMs = checkHealthIntervalMs;
    }

    public boolean isFailTolerance() {
        return failTolerance;
    }

    public void setFailTolerance(boolean failTolerance) {
        this.failTolerance = failTolerance;
    }

    @Override
    public String toString() {
        return "ClientAvailabilityConfig{failureThreshold=" + failureThreshold
                + ", checkHealthIntervalMs=" + checkHealthIntervalMs + ", failTolerance=" + failTolerance + '}';
    }
}
