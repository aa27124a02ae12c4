/*
 * Stand-in for the maker's governance SDK availability module
 * (com.aliyun.itgov.sdk.common.availability), which can't be used here: strategies by client id, each handed the observers of
 * its client.
 */
package com.aliyun.itgov.sdk.common.availability.service;

import com.aliyun.itgov.sdk.common.availability.ClientAvailabilityObserver;
import com.aliyun.itgov.sdk.common.availability.strategy.ClientAvailabilityStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientAvailabilityServiceImpl implements ClientAvailabilityService, ClientAvailabilityRegisterService {
    private final Map<String, ClientAvailabilityStrategy> strategies = new ConcurrentHashMap<String, ClientAvailabilityStrategy>();
    private final List<ClientAvailabilityObserver> observers = new CopyOnWriteArrayList<ClientAvailabilityObserver>();

    public void registerClient(ClientAvailabilityStrategy strategy) {
        strategies.put(strategy.getClientId(), strategy);
        strategy.setObservers(observersOf(strategy.getClientId()));
    }

    public ClientAvailabilityStrategy getStrategy(String clientId) {
        return strategies.get(clientId);
    }

    public void registerObserverList(List<ClientAvailabilityObserver> newObservers) {
        observers.addAll(newObservers);
        for (ClientAvailabilityStrategy strategy : strategies.values()) {
            strategy.setObservers(observersOf(strategy.getClientId()));
        }
    }

    private List<ClientAvailabilityObserver> observersOf(String clientId) {
        List<ClientAvailabilityObserver> result = new ArrayList<ClientAvailabilityObserver>();
        for (ClientAvailabilityObserver observer : observers) {
            if (clientId.equals(observer.getClientId())) {
                result.add(observer);
            }
        }
        return result;
    }
}
