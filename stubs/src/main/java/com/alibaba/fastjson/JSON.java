/*
 * Stand-in for the maker's JSON library (com.alibaba.fastjson), which can't be used here: only the
 * members this project calls, handing the work on to Jackson.
 */
package com.alibaba.fastjson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.Iterator;
import java.util.Map;

public abstract class JSON {
    static final ObjectMapper MAPPER = JsonMapper.builder()
            .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .build();

    public static String toJSONString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    /**
     * The object as JSONObject, JSONArray or a plain value.
     */
    public static Object toJSON(Object object) {
        return fromNode(MAPPER.valueToTree(object));
    }

    public static JSONObject parseObject(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        Object parsed = fromNode(readTree(text));
        if (!(parsed instanceof JSONObject)) {
            throw new JSONException("not a JSON object: " + text);
        }
        return (JSONObject) parsed;
    }

    /**
     * Binds bean properties ignoring case; a Map gives a JSONObject, whose nested objects print
     * as JSON text.
     */
    @SuppressWarnings("unchecked")
    public static <T> T parseObject(String text, Class<T> clazz) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        if (clazz.isAssignableFrom(JSONObject.class)) {
            return (T) parseObject(text);
        }
        try {
            return MAPPER.treeToValue(readTree(text), clazz);
        } catch (Exception e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public String toJSONString() {
        return toJSONString(this);
    }

    @Override
    public String toString() {
        return toJSONString();
    }

    private static JsonNode readTree(String text) {
        try {
            return MAPPER.readTree(text);
        } catch (Exception e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    static Object fromNode(JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return null;
        }
        if (node.isObject()) {
            JSONObject object = new JSONObject();
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                object.put(field.getKey(), fromNode(field.getValue()));
            }
            return object;
        }
        if (node.isArray()) {
            JSONArray array = new JSONArray();
            for (JsonNode element : node) {
                array.add(fromNode(element));
            }
            return array;
        }
        if (node.isTextual()) {
            return node.textValue();
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        // Decimal numbers come out as Double here, since this stub keeps Jackson's defaults.
        // fastjson by default parses them as BigDecimal.
        return node.numberValue();
    }
}
