/*
 * Stand-in for the maker's JSON library (com.alibaba.fastjson), which can't be used here: a JSON
 * object as an ordered Map.
 */
package com.alibaba.fastjson;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class JSONObject extends JSON implements Map<String, Object> {
    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    /**
     * A nested object or array comes back as its JSON text.
     */
    public String getString(String key) {
        Object value = map.get(key);
        if (value == null) {
            return null;
        }
        return value instanceof String ? (String) value : toJSONString(value);
    }

    /**
     * Numbers and numeric strings; 0 when absent.
     */
    public int getIntValue(String key) {
        Object value = map.get(key);
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            // An empty string throws here, whereas fastjson's getIntValue gives 0 for it.
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new JSONException("can not cast to int, value : " + value, e);
        }
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    public Object remove(Object key) {
        return map.remove(key);
    }

    public void putAll(Map<? extends String, ?> m) {
        map.putAll(m);
    }

    public void clear() {
        map.clear();
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public Collection<Object> values() {
        return map.values();
    }

    public Set<Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    @Override
    public String toJSONString() {
        return toJSONString(map);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JSONObject && map.equals(((JSONObject) o).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
