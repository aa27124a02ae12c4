/*
 * Stand-in for the maker's cloud API client (com.aliyuncs), which can't be used here: one page of supported resource types.
 */
package com.aliyuncs.tag_inner.model.v20181109;

import com.aliyuncs.AcsResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ListSupportRamTagResourceTypesResponse extends AcsResponse {
    private String nextToken;
    private List<RamTagResourceTypesModel> ramTagResourceTypesModels;

    public String getNextToken() {
        return nextToken;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }

    public List<RamTagResourceTypesModel> getRamTagResourceTypesModels() {
        return ramTagResourceTypesModels;
    }

    public void setRamTagResourceTypesModels(List<RamTagResourceTypesModel> ramTagResourceTypesModels) {
        this.ramTagResourceTypesModels = ramTagResourceTypesModels;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RamTagResourceTypesModel {
        @JsonProperty("RamProduct")
        private String ramProduct;
        @JsonProperty("TagProduct")
        private String tagProduct;
        @JsonProperty("RamResourceType")
        private String ramResourceType;
        @JsonProperty("TagResourceType")
        private String tagResourceType;
        @JsonProperty("RamSupport")
        private String ramSupport;
        @JsonProperty("Dependence")
        private String dependence;

        public String getRamProduct() {
            return ramProduct;
        }

        public String getTagProduct() {
            return tagProduct;
        }

        public String getRamResourceType() {
            return ramResourceType;
        }

        public String getTagResourceType() {
            return tagResourceType;
        }

        public String getRamSupport() {
            return ramSupport;
        }

        public String getDependence() {
            return dependence;
        }
    }
}
