/*
 * Stand-in for the maker's governance SDK availability module
 * (com.aliyun.itgov.sdk.common.availability), which can't be used here: a client's call counts.
 */
package com.aliyun.itgov.sdk.common.availability.statistic;

public class ClientStatistic {
    private final String clientId;
    private final long totalCount;
    private final long failureCount;
    private final boolean available;

    public ClientStatistic(String clientId, long totalCount, long failureCount, boolean available) {
        this.clientId = clientId;
        this.totalCount = totalCount;
        this.failureCount = failureCount;
        this.available = available;
    }

    @Override
    public String toString() {
        return "ClientStatistic{clientId=" + clientId + ", totalCount=" + totalCount
                + ", failureCount=" + failureCount + ", available=" + available + '}';
    }
}
