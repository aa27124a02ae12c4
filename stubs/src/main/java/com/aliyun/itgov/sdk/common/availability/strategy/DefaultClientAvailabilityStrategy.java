/*
 * Stand-in for the maker's governance SDK availability module
 * (com.aliyun.itgov.sdk.common.availability), which can't be used here: counts consecutive failures of the listed exception
 * classes; at the configured threshold the client turns unavailable and the observers are told,
 * and a later call after the health-check interval asks the health check whether it works again.
 */
package com.aliyun.itgov.sdk.common.availability.strategy;

import com.aliyun.itgov.sdk.common.availability.ClientAvailabilityObserver;
import com.aliyun.itgov.sdk.common.availability.config.ClientAvailabilityConfig;
import com.aliyun.itgov.sdk.common.availability.statistic.ClientStatistic;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

public class DefaultClientAvailabilityStrategy implements ClientAvailabilityStrategy {
    private final String clientId;
    private final ClientAvailabilityConfig config;
    private final CheckHealthCaller checkHealthCaller;
    private final List<Class<? extends Exception>> failureExceptionClasses;
    private final AtomicLong totalCount = new AtomicLong();
    private final AtomicLong failureCount = new AtomicLong();
    private volatile List<ClientAvailabilityObserver> observers = Collections.emptyList();
    private volatile boolean available = true;
    private int consecutiveFailures;
    private long unavailableSince;

    public DefaultClientAvailabilityStrategy(String clientId, ClientAvailabilityConfig config,
                                             CheckHealthCaller checkHealthCaller,
                                             List<Class<? extends Exception>> failureExceptionClasses) {
        this.clientId = clientId;
        this.config = config;
        this.checkHealthCaller = checkHealthCaller;
        this.failureExceptionClasses = failureExceptionClasses;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean getAvailable() {
        if (!available && System.currentTimeMillis() - unavailableSince >= config.getCheckHealthIntervalMs()) {
            unavailableSince = System.currentTimeMillis();
            if (checkHealthCaller.checkHealth()) {
                setAvailable(true);
            }
        }
        return available;
    }

    public boolean isFailTolerance() {
        return config.isFailTolerance();
    }

    public <T> T record(Callable<T> call) throws Exception {
        totalCount.incrementAndGet();
        try {
            T result = call.call();
            synchronized (this) {
                consecutiveFailures = 0;
            }
            return result;
        } catch (Exception e) {
            if (isFailure(e)) {
                failureCount.incrementAndGet();
                boolean turnsUnavailable;
                synchronized (this) {
                    turnsUnavailable = ++consecutiveFailures >= config.getFailureThreshold() && available;
                }
                if (turnsUnavailable) {
                    unavailableSince = System.currentTimeMillis();
                    setAvailable(false);
                }
            }
            throw e;
        }
    }

    private boolean isFailure(Exception e) {
        for (Class<? extends Exception> failureClass : failureExceptionClasses) {
            if (failureClass.isInstance(e)) {
                return true;
            }
        }
        return false;
    }

    private void setAvailable(boolean value) {
        synchronized (this) {
            available = value;
            consecutiveFailures = 0;
        }
        for (ClientAvailabilityObserver observer : observers) {
            observer.onUpdate(value, config.isFailTolerance());
        }
    }

    public ClientStatistic show() {
        return new ClientStatistic(clientId, totalCount.get(), failureCount.get(), available);
    }

    public void setObservers(List<ClientAvailabilityObserver> observers) {
        this.observers = observers;
    }
}
