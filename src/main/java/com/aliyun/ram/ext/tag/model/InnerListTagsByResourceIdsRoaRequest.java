/*
 * Carries the owner id and resource id list of a tag lookup to an SDK call whose product, version
 * and action the caller picks. Each setter stores the value and puts it into the query parameters
 * at once, so what the getters return matches what is sent. The reply is parsed as
 * InnerListTagsByResourceIdsResponse.
 */
package com.aliyun.ram.ext.tag.model;

import com.aliyuncs.AcsRequest;
import com.aliyuncs.tag_inner.model.v20181109.InnerListTagsByResourceIdsResponse;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * ROA request for the tags of up to ten resources of one owner, sent to the product and action a
 * TagAuthBuilder names.
 */
public class InnerListTagsByResourceIdsRoaRequest extends AcsRequest<InnerListTagsByResourceIdsResponse> {
    private Long tagOwnerUid;
    private List<String> resourceIds;

    /**
     * Only product, version and action are passed on to AcsRequest.
     */
    public InnerListTagsByResourceIdsRoaRequest(String product, String version, String action,
                                                String locationProduct, String endpointType) {
        super(product, version, action);
    }

    public Long getTagOwnerUid() {
        return tagOwnerUid;
    }

    public void setTagOwnerUid(Long tagOwnerUid) {
        this.tagOwnerUid = tagOwnerUid;
        putQueryParameter("TagOwnerUid", tagOwnerUid);
    }

    public List<String> getResourceIds() {
        return resourceIds;
    }

    public void setResourceIds(List<String> resourceIds) {
        this.resourceIds = resourceIds;
        // The ids travel as one comma-joined parameter, so ["i-1","i-2"] becomes "i-1,i-2".
        putQueryParameter("ResourceIds", resourceIds == null ? null : StringUtils.join(resourceIds, ","));
    }

    /**
     * Tells the SDK client which response type to parse the reply into.
     */
    @Override
    public Class<InnerListTagsByResourceIdsResponse> getResponseClass() {
        return InnerListTagsByResourceIdsResponse.class;
    }
}
