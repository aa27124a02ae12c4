/*
 * Maps each version string to one RamAuthRequest, starting empty.
 */
package com.aliyun.ram;

import java.util.HashMap;
import java.util.Map;

/**
 * 使用{@link RamAuthRequest}构造 {@code RamAuthRequest} 的批量对象。
 */
public class MultiVersionRamAuthRequest {
    private Map<String, RamAuthRequest> multiVersionRamAuthRequest = new HashMap<String, RamAuthRequest>();

    /**
     * A second add with the same version replaces the earlier request.
     */
    public void add(String version, RamAuthRequest ramAuthRequest) {
        multiVersionRamAuthRequest.put(version, ramAuthRequest);
    }

    public Map<String, RamAuthRequest> getMultiVersionRamAuthRequest() {
        return multiVersionRamAuthRequest;
    }
}
