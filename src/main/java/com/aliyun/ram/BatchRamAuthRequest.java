/*
 * Wraps a map from string key to RamAuthRequest. The no-arg constructor starts an empty HashMap,
 * and the other constructor keeps the caller's map itself.
 */
package com.aliyun.ram;

import java.util.HashMap;
import java.util.Map;

public class BatchRamAuthRequest {
    private Map<String, RamAuthRequest> batchRamAuthRequest;

    public BatchRamAuthRequest() {
        batchRamAuthRequest = new HashMap<String, RamAuthRequest>();
    }

    public BatchRamAuthRequest(Map<String, RamAuthRequest> batchRamAuthRequest) {
        this.batchRamAuthRequest = batchRamAuthRequest;
    }

    /**
     * Returns the live map, so entries added through it become part of this batch.
     */
    public Map<String, RamAuthRequest> getBatchRamAuthRequest() {
        return this.batchRamAuthRequest;
    }
}
