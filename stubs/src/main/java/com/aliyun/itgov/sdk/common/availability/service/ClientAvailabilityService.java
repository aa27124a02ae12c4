/*
 * Stand-in for the maker's governance SDK availability module
 * (com.aliyun.itgov.sdk.common.availability), which can't be used here: looks up a client's strategy and takes observers.
 */
package com.aliyun.itgov.sdk.common.availability.service;

import com.aliyun.itgov.sdk.common.availability.ClientAvailabilityObserver;
import com.aliyun.itgov.sdk.common.availability.strategy.ClientAvailabilityStrategy;

import java.util.List;

public interface ClientAvailabilityService {
    ClientAvailabilityStrategy getStrategy(String clientId);

    void registerObserverList(List<ClientAvailabilityObserver> observers);
}
