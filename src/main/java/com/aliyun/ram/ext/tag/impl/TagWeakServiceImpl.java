/*
 * Queries tags for resource IDs with a request whose product, version, action and endpoint type
 * come from the builder, picking a ROA- or RPC-shaped request by interfaceType. When the base
 * class calls doFailover, it retries through an embedded TagStrongServiceImpl built from the same
 * builder. A successful retry result goes into this class's failover cache. If the retry also
 * throws, the request falls back to doFailoverWithCache with the original exception.
 */
package com.aliyun.ram.ext.tag.impl;

import com.aliyun.ram.RamException;
import com.aliyun.ram.ext.tag.TagAuthBuilder;
import com.aliyun.ram.ext.tag.exception.TagAuthException;
import com.aliyun.ram.ext.tag.model.InnerListTagsByResourceIdsRoaRequest;
import com.aliyun.ram.ext.tag.model.InnerListTagsByResourceIdsRpcRequest;
import com.aliyun.ram.ext.tag.model.ListTagResourcesRequest;
import com.aliyun.ram.ext.tag.service.TagQueryService;
import com.aliyuncs.AcsRequest;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.tag_inner.model.v20181109.InnerListTagsByResourceIdsResponse;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagWeakServiceImpl extends AbstractTagQueryServiceImpl {

    private static final Logger logger = LoggerFactory.getLogger(TagWeakServiceImpl.class);
    //product
    private final String product;
    //version
    private final String version;
    //action
    private final String action;
    private final String locationProduct;
    private final String endpointType;
    private TagAuthBuilder.InterfaceType interfaceType;
    /**
     * Used by doFailover as the second attempt and replaceable through its setter; a null value
     * makes the retry throw, which the catch routes to the cache path.
     */
    private TagQueryService tagFailoverQueryService;

    public TagWeakServiceImpl(TagAuthBuilder tagAuthBuilder) {
        super(tagAuthBuilder);
        this.product = tagAuthBuilder.getProduct();
        this.version = tagAuthBuilder.getVersion();
        this.action = tagAuthBuilder.getAction();
        this.locationProduct = tagAuthBuilder.getProduct();
        this.endpointType = tagAuthBuilder.getEndpointType();
        this.interfaceType = tagAuthBuilder.getInterfaceType();
        // The anonymous subclass turns off both failover steps of the strong service: it stores
        // nothing in the failover cache and rethrows the original exception, so a failed retry is
        // reported back to this class's doFailover.
        tagFailoverQueryService = new TagStrongServiceImpl(tagAuthBuilder) {
            @Override
            protected void addResultToFailoverCache(ListTagResourcesRequest request, List<InnerListTagsByResourceIdsResponse.TagResource> result) {

            }

            @Override
            protected List<InnerListTagsByResourceIdsResponse.TagResource> doFailover(ListTagResourcesRequest request, RamException e) throws RamException {
                throw e;
            }
        };
    }


    @Override
    protected List<InnerListTagsByResourceIdsResponse.TagResource> doRequest(ListTagResourcesRequest listTagResourcesRequest)
            throws TagAuthException, ClientException {
        AcsRequest<InnerListTagsByResourceIdsResponse> acsRequest = null;
        ListRequestResourceIdsVisitor visitor = null;
        // Any interfaceType other than ROA, including null, takes the RPC branch; calling equals
        // on the constant keeps a null field from throwing.
        if (TagAuthBuilder.InterfaceType.ROA.equals(interfaceType)) {
            InnerListTagsByResourceIdsRoaRequest roaRequest =
                    new InnerListTagsByResourceIdsRoaRequest(this.product, this.version, this.action,
                                                             this.locationProduct, this.endpointType);
            // The ROA request gets the resource IDs right away and carries no resource type, while
            // the RPC branch below sets the resource type and leaves the IDs to be written through
            // its visitor.
            roaRequest.setResourceIds(listTagResourcesRequest.getResourceIds());
            roaRequest.setTagOwnerUid(listTagResourcesRequest.getTagOwnerUid());
            roaRequest.setSysRegionId(listTagResourcesRequest.getSysRegionId());
            acsRequest = roaRequest;
            visitor = new ListRequestResourceIdsVisitor() {

                @Override
                public List<String> getResourceIds() {
                    return roaRequest.getResourceIds();
                }

                @Override
                public void setResourceIds(List<String> resourceIds) {
                    roaRequest.setResourceIds(resourceIds);
                }
            };
        } else {

            InnerListTagsByResourceIdsRpcRequest rpcRequest =
                    new InnerListTagsByResourceIdsRpcRequest(this.product, this.version, this.action,
                                                             this.locationProduct, this.endpointType);
            rpcRequest.setSysRegionId(listTagResourcesRequest.getSysRegionId());
            rpcRequest.setTagOwnerUid(listTagResourcesRequest.getTagOwnerUid());
            rpcRequest.setResourceType(listTagResourcesRequest.getResourceType());
            acsRequest = rpcRequest;
            visitor = new ListRequestResourceIdsVisitor() {

                @Override
                public List<String> getResourceIds() {
                    return rpcRequest.getResourceIds();
                }

                @Override
                public void setResourceIds(List<String> resourceIds) {
                    rpcRequest.setResourceIds(resourceIds);
                }
            };
        }
        // Both branches pass the same original ID list, together with a visitor bound to whichever
        // request was just built.
        return listTagResourceFormServer(acsRequest, listTagResourcesRequest.getResourceIds(), visitor);
    }


    @Override
    protected List<InnerListTagsByResourceIdsResponse.TagResource> doFailover(ListTagResourcesRequest request, RamException e)
            throws RamException {
        //1. 将失败的请求转为强依赖出发，出发强依赖
        try {
            // The retry takes the caller's original request, not the built ROA or RPC one. A
            // successful result is cached by this class's addResultToFailoverCache, which the
            // strong delegate itself skips.
            List<InnerListTagsByResourceIdsResponse.TagResource> result =
                    tagFailoverQueryService.listTagResource(request);
            addResultToFailoverCache(request, result);
            return result;
        } catch (Exception e2) {
            // Any exception from the retry or from caching lands here. The log and the cache
            // fallback both use the first failure e, not e2.
            logger.error("listTagResource doFailover error,msg:{},request:{}", e.getMessage(), request, e);
            //2. 将失败的请求转为切换到本地缓存策略
            return doFailoverWithCache(request, e);
        }
    }


    public String getProduct() {
        return product;
    }

    public String getVersion() {
        return version;
    }

    public String getAction() {
        return action;
    }

    public String getLocationProduct() {
        return locationProduct;
    }

    public String getEndpointType() {
        return endpointType;
    }

    public TagAuthBuilder.InterfaceType getInterfaceType() {
        return interfaceType;
    }

    public TagQueryService getTagFailoverQueryService() {
        return tagFailoverQueryService;
    }

    /**
     * interfaceType is read on every doRequest call, so a change applies to the next request
     * built.
     */
    public void setInterfaceType(TagAuthBuilder.InterfaceType interfaceType) {
        this.interfaceType = interfaceType;
    }

    public void setTagFailoverQueryService(TagQueryService tagFailoverQueryService) {
        this.tagFailoverQueryService = tagFailoverQueryService;
    }
}
