/*
 * Holds the parsed reply of the GetAuthSDKConfig call: a Config block with an SLS endpoint, an
 * access key pair and log project and log store names, and a ConfigExtra block with a list of SLS
 * endpoints. Jackson fills both nested objects through their JsonProperty keys. The outer class
 * and both inner classes ignore unknown JSON properties, so extra fields in the reply do not stop
 * parsing. Either block stays null if its key is absent from the reply.
 */
package com.aliyun.ram.ramslave;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Tells Jackson to skip reply fields that have no matching property here instead of failing on
 * them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetAuthSdkConfigResponse {

    @JsonProperty("Config")
    private Config config;
    @JsonProperty("ConfigExtra")
    public ConfigExtra configExtra;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Config {

        /**
         * The JSON keys use SLS_ prefixed names that differ from the Java field names, so renaming
         * a field leaves parsing unchanged, but editing a JsonProperty value stops that key from
         * being read.
         */
        @JsonProperty("SLS_Endpoint")
        private String slsEndpoint;
        @JsonProperty("SLS_AccessKeyId")
        private String slsAccessKeyId;
        @JsonProperty("SLS_AccessKeySecret")
        private String slsAccessKeySecret;
        @JsonProperty("SLS_LogProjectName")
        private String slsLogProjectName;
        @JsonProperty("SLS_LogStoreName")
        private String slsLogStoreName;

        public String getSlsEndpoint() {
            return slsEndpoint;
        }

        public void setSlsEndpoint(String slsEndpoint) {
            this.slsEndpoint = slsEndpoint;
        }

        public String getSlsAccessKeyId() {
            return slsAccessKeyId;
        }

        public void setSlsAccessKeyId(String slsAccessKeyId) {
            this.slsAccessKeyId = slsAccessKeyId;
        }

        public String getSlsAccessKeySecret() {
            return slsAccessKeySecret;
        }

        public void setSlsAccessKeySecret(String slsAccessKeySecret) {
            this.slsAccessKeySecret = slsAccessKeySecret;
        }

        public String getSlsLogProjectName() {
            return slsLogProjectName;
        }

        public void setSlsLogProjectName(String slsLogProjectName) {
            this.slsLogProjectName = slsLogProjectName;
        }

        public String getSlsLogStoreName() {
            return slsLogStoreName;
        }

        public void setSlsLogStoreName(String slsLogStoreName) {
            this.slsLogStoreName = slsLogStoreName;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ConfigExtra {
        /**
         * Left null, not empty, when the reply has no SLS_EndpointList key, so callers must check
         * it before iterating.
         */
        @JsonProperty("SLS_EndpointList")
        private List<String> slsEndpointList;

        public List<String> getSlsEndpointList() {
            return slsEndpointList;
        }

        public void setSlsEndpointList(List<String> slsEndpointList) {
            this.slsEndpointList = slsEndpointList;
        }
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public ConfigExtra getConfigExtra() {
        return configExtra;
    }

    public void setConfigExtra(ConfigExtra configExtra) {
        this.configExtra = configExtra;
    }
}
