/*
 * Two-level map of section name to key to JSON value, written out as nested JSON such as
 * {"Env":{"HostName":"h1"}}. Typed put helpers turn Java values into JsonNodes through a Jackson
 * mapper, and update merges another instance's sections into this one key by key.
 */
package com.aliyun.ram.heartbeat;

import com.aliyun.ram.common.JacksonObjectMapperFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class FeedbackInfo {
    /**
     * HashMap order is not kept, so sections and keys may appear in the JSON in any order.
     */
    private final Map<String, Map<String, JsonNode>> values = new HashMap<String, Map<String, JsonNode>>();

    private ObjectMapper mapper = JacksonObjectMapperFactory.create();

    /**
     * Creates the section map on first use; putting an existing key again replaces its value.
     */
    public void put(String section, String key, JsonNode value) {
        Map<String, JsonNode> sm = values.get(section);
        if (sm == null) {
            sm = new HashMap<String, JsonNode>();
            values.put(section, sm);
        }
        sm.put(key, value);
    }

    public void putBoolean(String section, String key, boolean value) {
        put(section, key, mapper.valueToTree(value));
    }

    public void putLong(String section, String key, long value) {
        put(section, key, mapper.valueToTree(value));
    }

    public void putString(String section, String key, String value) {
        put(section, key, mapper.valueToTree(value));
    }

    /**
     * Returns null both when the section is absent and when the key is absent in it.
     */
    public JsonNode get(String section, String key) {
        Map<String, JsonNode> sm = values.get(section);
        if (sm == null) {
            return null;
        }
        return sm.get(key);
    }

    public String toJsonString() {
        try {
            return mapper.writeValueAsString(values);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keys from other win on clash: this Header {A:1} merged with other Header {A:2,B:3} gives
     * {A:2,B:3}; sections only in this are kept as they are.
     */
    public void update(FeedbackInfo other) {
        for (Map.Entry<String, Map<String, JsonNode>> sectionMapEntry : other.values.entrySet()) {
            String sectionName = sectionMapEntry.getKey();
            Map<String, JsonNode> otherSectionMap = sectionMapEntry.getValue();
            Map<String, JsonNode> thisSectionMap = this.values.get(sectionName);
            if (thisSectionMap == null) {
                // A section new to this instance is stored as the other's own map object, not a
                // copy, so both instances then refer to the same map for that section.
                this.values.put(sectionName, otherSectionMap);
            } else {
                thisSectionMap.putAll(otherSectionMap);
            }
        }
    }

    public String toString() {
        return toJsonString();
    }
}
