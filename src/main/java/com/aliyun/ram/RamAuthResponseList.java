/*
 * Indexes a batch of permission-check responses by their ID. It computes each response's Effect
 * once, at construction, and keeps the caller's list alongside the two lookup maps.
 */
package com.aliyun.ram;

import com.aliyun.ram.evaluator.PolicyEvaluator.Effect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RamAuthResponseList {

    private final List<RamAuthResponse> ramAuthResponseList;

    private final Map<String, Effect> effectMap;

    private final Map<String, RamAuthResponse> ramAuthResponseMap;

    /**
     * Calls getEffect on every response up front, so a single unknown or unparsable result code
     * aborts construction. If IDs repeat, the last response wins in both maps while the list keeps
     * them all.
     */
    public RamAuthResponseList(List<RamAuthResponse> ramAuthResponseList) throws RamException {
        this.ramAuthResponseList = ramAuthResponseList;
        this.effectMap = new HashMap<>();
        this.ramAuthResponseMap = new HashMap<>();
        for (RamAuthResponse ramAuthResponse : ramAuthResponseList) {
            effectMap.put(ramAuthResponse.getId(), ramAuthResponse.getEffect());
            ramAuthResponseMap.put(ramAuthResponse.getId(), ramAuthResponse);
        }
    }

    public List<RamAuthResponse> getRamAuthResponseList() {
        return ramAuthResponseList;
    }

    public Map<String, Effect> getEffectMap() {
        return effectMap;
    }
    /**
     * Returns null for an ID that is not in the batch.
     */
    public Effect getEffectById(String id) {
        return effectMap.get(id);
    }

    public RamAuthResponse getRamAuthResponseById(String id) {
        return ramAuthResponseMap.get(id);
    }
}
