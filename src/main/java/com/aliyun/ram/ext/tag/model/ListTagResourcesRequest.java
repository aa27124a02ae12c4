/*
 * Carries the parameters of one tag lookup over several resources, with Lombok generating
 * accessors, equals and hashCode, and splits it into one key per resource.
 */
package com.aliyun.ram.ext.tag.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;

@Data
public class ListTagResourcesRequest {
    private List<String> resourceIds;
    private Long tagOwnerUid;
    private String resourceType;
    private String sysRegionId;
    private String requestId;


    /**
     * Null or empty IDs give an immutable empty list; otherwise there is one key per ID in list
     * order, duplicates kept, each with the request's owner, type and region. requestId goes into
     * no key.
     */
    public List<RequestKey> getKeys() {
        if (resourceIds == null || resourceIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<RequestKey> requestKeys = new ArrayList<>(resourceIds.size());
        for (String resourceId : resourceIds) {
            requestKeys.add(new RequestKey(resourceId, tagOwnerUid, resourceType, sysRegionId));
        }
        return requestKeys;
    }

    @Data
    public static class RequestKey {
        private String resourceId;
        private Long tagOwnerUid;
        private String resourceType;
        private String sysRegionId;

        public RequestKey(String resourceId, Long tagOwnerUid, String resourceType, String sysRegionId) {
            this.resourceId = resourceId;
            this.tagOwnerUid = tagOwnerUid;
            this.resourceType = resourceType;
            this.sysRegionId = sysRegionId;
        }
    }
}
