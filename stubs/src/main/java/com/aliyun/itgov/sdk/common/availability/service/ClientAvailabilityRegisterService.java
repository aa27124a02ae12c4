/*
 * Stand-in for the maker's governance SDK availability module
 * (com.aliyun.itgov.sdk.common.availability), which can't be used here: registers a client's strategy.
 */
package com.aliyun.itgov.sdk.common.availability.service;

import com.aliyun.itgov.sdk.common.availability.strategy.ClientAvailabilityStrategy;

public interface ClientAvailabilityRegisterService {
    void registerClient(ClientAvailabilityStrategy strategy);
}
