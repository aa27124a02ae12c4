/*
 * Stand-in for the maker's governance SDK availability module
 * (com.aliyun.itgov.sdk.common.availability), which can't be used here: asks whether an unavailable client works again.
 */
package com.aliyun.itgov.sdk.common.availability.strategy;

public interface CheckHealthCaller {
    boolean checkHealth();
}
