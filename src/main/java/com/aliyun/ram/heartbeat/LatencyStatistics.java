package com.aliyun.ram.heartbeat;

import com.aliyun.ram.common.JsonBuilder;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Maximum, count and sum are updated separately, so a build racing an update may see them from
 * slightly different moments.
 */
public class LatencyStatistics {
    private final Counter max = new Counter();
    private final Counter count = new Counter();
    private final Counter sum = new Counter();

    private final String unit;

    public LatencyStatistics(String unit) {
        this.unit = unit;
    }

    public void update(long latency) {
        count.inc(1);
        sum.inc(latency);
        updateMax(latency);
    }

    /**
     * Makes up to five compare-and-set tries. A latency not above the current maximum is ignored.
     */
    private void updateMax(long latency) {
        boolean success = false;
        for (int i = 0; i < 5; i++) {
            long oldValue = max.get();
            // no update needed when not larger than the current maximum
            if (latency <= oldValue) {
                return;
            }
            if (max.getCount().compareAndSet(oldValue, latency)) {
                success = true;
                break;
            }
        }
        // this is a unlikely rare case that all try are concurrent modified by other threads.
        // we just set it and don't care which value it use
        if (!success) {
            max.getCount().set(latency);
        }
    }

    public String getUint() {
        return this.unit;
    }

    /**
     * Reports one window and resets it: samples 10, 20 and 30 give Maximum 30, TotalCount 3, Sum
     * 60. An empty window reports all zeros.
     */
    public JsonNode buildJsonNode() {
        long maxValue = this.max.sumThenReset();
        long totalCount = this.count.sumThenReset();
        long summary = this.sum.sumThenReset();

        return JsonBuilder.dict()
                .put("Maximum", maxValue)
                .put("TotalCount", totalCount)
                .put("Sum", summary)
                .put("Unit", getUint())
                .buildJsonNode();
    }
}
