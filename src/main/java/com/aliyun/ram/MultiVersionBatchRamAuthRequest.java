/*
 * A two-level map: each version string leads to a batch of RamAuthRequest keyed by request key. It
 * is filled through add and read back whole through the getter.
 */
package com.aliyun.ram;

import java.util.HashMap;
import java.util.Map;

/**
 * 使用{@link RamAuthRequest}构造 {@code RamAuthRequest} 的批量对象。
 */
public class MultiVersionBatchRamAuthRequest {
    /*
        {
            "v1": { // 目前的版本声明
                "requestKey": {
                    // RamAuthRequest
                }
                ...
            },
            "v2": { // 将检查的版本声明
                "requestKey": {
                    // RamAuthRequest
                }
                ...
            },
            ...
        }
     */
    private Map<String, Map<String, RamAuthRequest>> multiVersionBatchRamAuthRequest = new HashMap<String, Map<String, RamAuthRequest>>();

    /**
     * Stores the caller's map itself, not a copy. A repeated version replaces the earlier batch
     * and does not merge with it.
     */
    public void add(String version, Map<String, RamAuthRequest> batchRamAuthRequest) {
        multiVersionBatchRamAuthRequest.put(version, batchRamAuthRequest);
    }

    /**
     * Returns the live internal map, so changes made through it alter this object.
     */
    public Map<String, Map<String, RamAuthRequest>> getMultiVersionBatchRamAuthRequest() {
        return multiVersionBatchRamAuthRequest;
    }
}
