/*
 * Stand-in for the maker's cloud API client (com.aliyuncs), which can't be used here: the tags of the asked resources.
 */
package com.aliyuncs.tag_inner.model.v20181109;

import com.aliyuncs.AcsResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class InnerListTagsByResourceIdsResponse extends AcsResponse {
    private List<TagResource> tagResources;

    public List<TagResource> getTagResources() {
        return tagResources;
    }

    public void setTagResources(List<TagResource> tagResources) {
        this.tagResources = tagResources;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TagResource {
        @JsonProperty("ResourceId")
        private String resourceId;
        @JsonProperty("TagKey")
        private String tagKey;
        @JsonProperty("TagValue")
        private String tagValue;

        public String getResourceId() {
            return resourceId;
        }

        public String getTagKey() {
            return tagKey;
        }

        public String getTagValue() {
            return tagValue;
        }

        public void setTagValue(String tagValue) {
            this.tagValue = tagValue;
        }
    }
}
