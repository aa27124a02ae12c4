/*
 * Queries tags for a list of resource IDs with an RPC-style request, leaving the sending to the
 * inherited listTagResourceFormServer. doRequest copies the owner UID, region and resource type
 * into a new request, then hands over the caller's resource IDs along with a visitor bound to that
 * request.
 */
package com.aliyun.ram.ext.tag.impl;

import com.aliyun.ram.ext.tag.TagAuthBuilder;
import com.aliyun.ram.ext.tag.exception.TagAuthException;
import com.aliyun.ram.ext.tag.model.InnerListTagsByResourceIdsRpcRequest;
import com.aliyun.ram.ext.tag.model.ListTagResourcesRequest;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.tag_inner.model.v20181109.InnerListTagsByResourceIdsResponse;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagStrongServiceImpl extends AbstractTagQueryServiceImpl {

    private static final Logger logger = LoggerFactory.getLogger(TagStrongServiceImpl.class);

    public TagStrongServiceImpl(TagAuthBuilder tagAuthBuilder) {
        super(tagAuthBuilder);
    }

    @Override
    protected List<InnerListTagsByResourceIdsResponse.TagResource> doRequest(ListTagResourcesRequest listTagResourcesRequest)
            throws TagAuthException, ClientException {
        InnerListTagsByResourceIdsRpcRequest rpcRequest = new InnerListTagsByResourceIdsRpcRequest();
        rpcRequest.setTagOwnerUid(listTagResourcesRequest.getTagOwnerUid());
        rpcRequest.setSysRegionId(listTagResourcesRequest.getSysRegionId());
        rpcRequest.setResourceType(listTagResourcesRequest.getResourceType());
        // The resource IDs are not set on rpcRequest here; they go to the base call separately,
        // and the visitor is its only way to read or write the IDs held on rpcRequest.
        return super.listTagResourceFormServer(rpcRequest, listTagResourcesRequest.getResourceIds(), new ListRequestResourceIdsVisitor() {

            @Override
            public List<String> getResourceIds() {
                return rpcRequest.getResourceIds();
            }

            @Override
            public void setResourceIds(List<String> resourceIds) {
                rpcRequest.setResourceIds(resourceIds);
            }
        });
    }

}
