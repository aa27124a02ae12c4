/*
 * Fluent helpers for assembling JSON by hand. dict() and list() return builders that wrap a
 * Jackson object or array node, values are added through chained calls, and build() turns the tree
 * into a string. Builders nest through the Builder interface, whose buildJsonNode exposes the live
 * node.
 */
package com.aliyun.ram.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

public class JsonBuilder {

    public interface Builder {
        JsonNode buildJsonNode();
    }

    public static class DictBuilder implements Builder {
        private ObjectMapper mapper = JacksonObjectMapperFactory.create();
        private ObjectNode objectNode = mapper.createObjectNode();

        public <T> DictBuilder put(String key, T value) {
            // putPOJO stores the value as is and serializes it only when build runs; putting an
            // existing key replaces its value.
            objectNode.putPOJO(key, value);
            return this;
        }


        public DictBuilder put(String key, Builder valueBuilder) {
            // Embeds the nested builder's node itself, not a copy, so entries added to that
            // builder later still appear in this output.
            objectNode.set(key, valueBuilder.buildJsonNode());
            return this;
        }

        @Override
        public JsonNode buildJsonNode() {
        return objectNode;
    }

        /**
         * Encoding failures surface as an unchecked RuntimeException, so callers need no throws
         * clause.
         */
        public String build() {
        try {
            return mapper.writeValueAsString(objectNode);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("build with json exception", e);
        }
    }
}

    public static class ListBuilder implements Builder {
        private ObjectMapper mapper = JacksonObjectMapperFactory.create();
        private ArrayNode arrayNode = mapper.createArrayNode();


        public <T> ListBuilder add(T value) {
            // Like the dict variant, the value is kept as a POJO and converted only at build time.
            arrayNode.addPOJO(value);
            return this;
        }

        public <T> ListBuilder addAll(List<T> values) {
            for (T value : values) {
                this.add(value);
            }
            return this;
        }

        public  ListBuilder add(Builder valueBuilder){
            arrayNode.add(valueBuilder.buildJsonNode());
            return this;
        }

        @Override
        public JsonNode buildJsonNode() {
            return arrayNode;
        }

        public String build(){
            try {
                return mapper.writeValueAsString(arrayNode);
            } catch (JsonProcessingException e) {
                throw new RuntimeException("build with json exception", e);
            }
        }
    }

    public static DictBuilder dict() {
        return new DictBuilder();
    }

    public static ListBuilder list() {
        return new ListBuilder();
    }
}
