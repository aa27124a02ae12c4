/*
 * Maps each version string to one RamAuthRequestList, starting empty.
 */
package com.aliyun.ram;

import java.util.HashMap;
import java.util.Map;

/**
 * 使用{@link RamAuthRequestList}构造 {@code RamAuthRequestList} 的批量对象。
 */
public class MultiVersionRamAuthRequestList {
    private Map<String, RamAuthRequestList> multiVersionRamAuthRequestList = new HashMap<String, RamAuthRequestList>();

    /**
     * A repeated version replaces the earlier list, which is stored without copying.
     */
    public void add(String version, RamAuthRequestList ramAuthRequestList) {
        multiVersionRamAuthRequestList.put(version, ramAuthRequestList);
    }

    public Map<String, RamAuthRequestList> getMultiVersionRamAuthRequestList() {
        return multiVersionRamAuthRequestList;
    }
}
