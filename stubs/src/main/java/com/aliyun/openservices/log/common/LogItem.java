/*
 * Stand-in for the maker's log service client (com.aliyun.openservices.log), which can't be used
 * here: one log entry, an ordered list of key and value pairs.
 */
package com.aliyun.openservices.log.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogItem {
    private final Map<String, String> contents = new LinkedHashMap<String, String>();

    public void PushBack(String key, String value) {
        contents.put(key, value);
    }

    public Map<String, String> getContents() {
        return contents;
    }
}
