/*
 * Stand-in for the maker's governance SDK availability module
 * (com.aliyun.itgov.sdk.common.availability), which can't be used here: tracks one client's calls.
 */
package com.aliyun.itgov.sdk.common.availability.strategy;

import com.aliyun.itgov.sdk.common.availability.ClientAvailabilityObserver;
import com.aliyun.itgov.sdk.common.availability.statistic.ClientStatistic;

import java.util.List;
import java.util.concurrent.Callable;

public interface ClientAvailabilityStrategy {
    String getClientId();

    boolean getAvailable();

    boolean isFailTolerance();

    /**
     * Runs the call, counts its outcome and passes on its result or exception.
     */
    <T> T record(Callable<T> call) throws Exception;

    ClientStatistic show();

    void setObservers(List<ClientAvailabilityObserver> observers);
}
