/*
 * Maps request IDs to RamAuthResult and is filled one entry at a time. The no-arg constructor
 * starts an empty HashMap.
 */
package com.aliyun.ram;

import java.util.HashMap;
import java.util.Map;

public class BatchRamAuthResult {
    private Map<String, RamAuthResult> batchRamAuthResult;

    public BatchRamAuthResult() {
        batchRamAuthResult = new HashMap<String, RamAuthResult>();
    }

    public BatchRamAuthResult(Map<String, RamAuthResult> batchRamAuthResult) {
        this.batchRamAuthResult = batchRamAuthResult;
    }

    public Map<String, RamAuthResult> getBatchRamAuthResult() {
        return this.batchRamAuthResult;
    }

    /**
     * Adds a single entry, and a repeated requestId overwrites the earlier result. After the
     * map-taking constructor, this writes into the caller's map.
     */
    public void setBatchRamAuthResult(String requestId, RamAuthResult authResult) {
        this.batchRamAuthResult.put(requestId, authResult);
    }

}
