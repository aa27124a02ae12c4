package com.aliyun.ram.ext.tag.model;

import com.aliyuncs.AcsRequest;
import com.aliyuncs.tag_inner.model.v20181109.InnerListTagsByResourceIdsResponse;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * RPC request for the tags of up to ten resources of one owner and resource type. The no-argument
 * form calls the tag service itself; the other form calls the product and action a TagAuthBuilder
 * names.
 */
public class InnerListTagsByResourceIdsRpcRequest extends AcsRequest<InnerListTagsByResourceIdsResponse> {
    private Long tagOwnerUid;
    private String resourceType;
    private List<String> resourceIds;

    public InnerListTagsByResourceIdsRpcRequest() {
        super("Tag-inner", "2018-11-09", "InnerListTagsByResourceIds");
    }

    public InnerListTagsByResourceIdsRpcRequest(String product, String version, String action,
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

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
        putQueryParameter("ResourceType", resourceType);
    }

    public List<String> getResourceIds() {
        return resourceIds;
    }

    public void setResourceIds(List<String> resourceIds) {
        this.resourceIds = resourceIds;
        putQueryParameter("ResourceIds", resourceIds == null ? null : StringUtils.join(resourceIds, ","));
    }

    @Override
    public Class<InnerListTagsByResourceIdsResponse> getResponseClass() {
        return InnerListTagsByResourceIdsResponse.class;
    }
}
