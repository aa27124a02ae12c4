/*
 * Stand-in for the maker's governance SDK availability module
 * (com.aliyun.itgov.sdk.common.availability), which can't be used here: told when a client turns unavailable or recovers.
 */
package com.aliyun.itgov.sdk.common.availability;

public interface ClientAvailabilityObserver {
    String getClientId();

    void onUpdate(boolean available, boolean failTolerance);
}
