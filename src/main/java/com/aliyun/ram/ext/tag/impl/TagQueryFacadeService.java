/*
 * Turns a map of resolved ARNs into grouped tag queries and returns the tags keyed by resource.
 * The constructor registers the tag client with the availability service, using a health check
 * that lists the supported resource types. It then wires up the type lookup, the strong and weak
 * query services and a resource type transfer. queryTags sends each ARN through buildTagRequest,
 * which asks the type lookup whether tag auth is supported and whether the type's dependence is
 * weak or strong. mergeSourceTagRequest then folds the resource ids into one request per owner,
 * region, service and type. Finally queryTagResource runs each batch through the matching service
 * and indexes the returned tags.
 */
package com.aliyun.ram.ext.tag.impl;

import com.alibaba.fastjson.JSON;
import com.aliyun.itgov.sdk.common.availability.ClientAvailabilityObserver;
import com.aliyun.itgov.sdk.common.availability.service.ClientAvailabilityRegisterService;
import com.aliyun.itgov.sdk.common.availability.service.ClientAvailabilityService;
import com.aliyun.itgov.sdk.common.availability.strategy.CheckHealthCaller;
import com.aliyun.itgov.sdk.common.availability.strategy.DefaultClientAvailabilityStrategy;
import com.aliyun.itgov.sdk.common.log.service.SlsLogger;
import com.aliyun.ram.RamException;
import com.aliyun.ram.arn.exception.ArnResolveException;
import com.aliyun.ram.arn.model.ArnResult;
import com.aliyun.ram.ext.tag.TagAuthBuilder;
import com.aliyun.ram.ext.tag.exception.TagAuthException;
import com.aliyun.ram.ext.tag.model.DependenceType;
import com.aliyun.ram.ext.tag.model.ListTagResourcesRequest;
import com.aliyun.ram.ext.tag.service.TagQueryService;
import com.aliyun.ram.ext.tag.service.TagResourceTypeQueryService;
import com.aliyun.ram.ext.tag.tranfer.DefaultResourceTypeTransfer;
import com.aliyun.ram.ext.tag.tranfer.IResourceTypeTransfer;
import com.aliyun.ram.ext.tag.util.TagAuthUtils;
import com.aliyuncs.exceptions.ServerException;
import com.aliyuncs.tag_inner.model.v20181109.InnerListTagsByResourceIdsResponse;
import com.aliyuncs.tag_inner.model.v20181109.ListSupportRamTagResourceTypesResponse;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对外统一门面服务
 **/
public class TagQueryFacadeService {
    /**
     * Value of getRamSupport() that marks a resource type as usable for tag auth; any other value,
     * or no type record at all, drops the ARN from the query.
     */
    public static final String SUPPORTED_RAM_AUTH = "SUPPORTED";
    private static final Logger logger = LoggerFactory.getLogger(TagQueryFacadeService.class);
    private final SlsLogger slsLogger;
    /**
     * Fallback region used when an ARN has no region or a wildcard; it is also the region the
     * health check queries.
     */
    private String sysRegionId;
    private IResourceTypeTransfer resourceTypeTransfer;
    private TagResourceTypeQueryService tagResourceTypeQueryService;
    /**
     * Requests are split between the strong and weak services by the dependence type reported for
     * each resource type; both can be replaced through the setters after construction.
     */
    private TagQueryService strongResourceTagQueryService;
    private TagQueryService weakResourceTagQueryService;

    public TagQueryFacadeService(TagAuthBuilder tagAuthBuilder) {
        slsLogger = tagAuthBuilder.getSlsLoggerFactory().getLogger(TagQueryFacadeService.class);
        ClientAvailabilityService clientAvailabilityService = tagAuthBuilder.getClientAvailabilityService();
        // The check calls the type listing directly, not through the cache, so it reflects the
        // remote service at that moment. It reads tagResourceTypeQueryService and sysRegionId when
        // it runs, not when it is created, so later assignments and setter changes take effect.
        // Any exception, including a ClassCastException when the lookup service is not a
        // TagResourceTypeQueryServiceImpl, reports the client as failed.
        CheckHealthCaller checkHealthCaller = new CheckHealthCaller() {
            @Override
            public boolean checkHealth() {
                try {
                    ((TagResourceTypeQueryServiceImpl)tagResourceTypeQueryService).listSupportRamTagResourceTypes(sysRegionId);
                } catch (Exception e) {
                    String logStr = MessageFormat.format("checkHealth listSupportRamTagResourceTypes error,sysRegionId:{0}, errMsg:{1}"
                            , sysRegionId, e.getMessage());
                    logger.error(logStr, e);
                    slsLogger.error(logStr);
                    //故障
                    return false;
                }
                logger.info("checkHealth listSupportRamTagResourceTypes success,sysRegionId:{}", sysRegionId);
                return true;
            }
        };
        // ServerException is the single exception class handed to the strategy as a failure type.
        ArrayList<Class<? extends Exception>> failureExceptionClazz = new ArrayList<>();
        failureExceptionClazz.add(ServerException.class);
        // The strategy is registered under TAG_CLIENT_AVAILABILITY_ID, the same id the observer
        // below returns and the type service uses to fetch statistics; the availability service is
        // cast to its register interface to add it.
        DefaultClientAvailabilityStrategy clientAvailabilityStrategy =  new DefaultClientAvailabilityStrategy(TagAuthUtils.TAG_CLIENT_AVAILABILITY_ID
                , tagAuthBuilder.getAvailabilityConfig(), checkHealthCaller, failureExceptionClazz);
        ((ClientAvailabilityRegisterService)clientAvailabilityService).registerClient(clientAvailabilityStrategy);

        // The observer only logs state changes for this client id: recovery as a warning and
        // unavailability as an error, both to the local logger and to slsLogger, along with the
        // failTolerance flag.
        ClientAvailabilityObserver clientAvailabilityObserver = new ClientAvailabilityObserver() {
            @Override
            public String getClientId() {
                return TagAuthUtils.TAG_CLIENT_AVAILABILITY_ID;
            }

            @Override
            public void onUpdate(boolean available, boolean failTolerance) {
                if(available) {
                    String logStr = MessageFormat.format("Client:{0} recover,failTolerance:{1}."
                            , TagAuthUtils.TAG_CLIENT_AVAILABILITY_ID, failTolerance);
                    logger.warn(logStr);
                    slsLogger.warn(logStr);
                } else {
                    String logStr = MessageFormat.format("Client:{0} unavailable,failTolerance:{1}."
                            , TagAuthUtils.TAG_CLIENT_AVAILABILITY_ID, failTolerance);
                    logger.error(logStr);
                    slsLogger.error(logStr);
                }
            }
        };
        clientAvailabilityService.registerObserverList(Lists.newArrayList(clientAvailabilityObserver));

        // These fields are assigned after the strategy is registered; the health check closure
        // reads them only when it runs.
        this.sysRegionId = tagAuthBuilder.getRegionId();
        this.tagResourceTypeQueryService = new TagResourceTypeQueryServiceImpl(tagAuthBuilder);
        this.strongResourceTagQueryService = new TagStrongServiceImpl(tagAuthBuilder);
        // A weak query service supplied by the builder takes precedence; otherwise the default
        // weak implementation is built. At construction the strong service is always
        // TagStrongServiceImpl.
        if (tagAuthBuilder.getWeakTagQueryService() == null) {
            this.weakResourceTagQueryService = new TagWeakServiceImpl(tagAuthBuilder);
        } else {
            this.weakResourceTagQueryService = tagAuthBuilder.getWeakTagQueryService();
        }
        // Without a builder-supplied transfer, the default transfer receives the same type lookup
        // instance created above.
        IResourceTypeTransfer transfer = tagAuthBuilder.getResourceTypeTransfer();
        if (transfer == null) {
            transfer = new DefaultResourceTypeTransfer(this.tagResourceTypeQueryService);
        }
        this.resourceTypeTransfer = transfer;
    }

    /**
     * Visits every ARN key in turn; a TagAuthException from any type lookup stops the whole build
     * and leaves the two maps partly filled.
     */
    private void buildQueryTagRequests(Map<String, ListTagResourcesRequest> resourceType2weakTagRequests, Map<String, ListTagResourcesRequest> resourceType2strongTagRequests, Map<String, ArnResult> arnResultMap) throws ArnResolveException, TagAuthException {
        Set<String> keySet = arnResultMap.keySet();
        for (String resourceStr : keySet) {
            buildTagRequest(resourceType2weakTagRequests, resourceType2strongTagRequests, arnResultMap, resourceStr);
        }
    }

    /**
     * Every key of arnResultMap must map to a non-null ArnResult. A supported type whose
     * dependence is WEAK goes to the weak map; any other dependence value, including null, goes to
     * the strong map. Unsupported or unknown types add nothing, so those resources never reach a
     * tag query.
     */
    protected void buildTagRequest(Map<String, ListTagResourcesRequest> resourceType2weakTagRequests
            , Map<String, ListTagResourcesRequest> resourceType2strongTagRequests
            , Map<String, ArnResult> arnResultMap, String resourceStr) throws TagAuthException {

        ArnResult arnResult = arnResultMap.get(resourceStr);
        String regionId = arnResult.getRegionId();//资源regionId
        String serviceName = arnResult.getServiceName();
        String resourceType = arnResult.getResourceType();//资源类型
        String resourceId = arnResult.getResourceKey();//资源id
        String resourceOwnerId = arnResult.getResourceOwnerId();//资源所有者ID
        String callRegionId = this.getCallRegionId(regionId);//资源region为空或*，调用region列表接口使用默认region

        //判断资源类型是否支持(是否能查询到资源类型对应的标签类型), 如果支持,才调用标签接口查询
        ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel depResourceType = this.
                tagResourceTypeQueryService.querySupportRamTagResourceTypes(callRegionId, resourceType, serviceName);
        if (depResourceType != null && SUPPORTED_RAM_AUTH.equals(depResourceType.getRamSupport())) {
            logger.debug("[RamSDKTagAuthDebugLog]querySupportRamTagResourceTypes, params: regionId={},resourceType={},serviceName={},result={}",
                    callRegionId, resourceType, serviceName, JSON.toJSONString(depResourceType));
            if (DependenceType.WEAK.getType().equals(depResourceType.getDependence())) {
                mergeSourceTagRequest(resourceOwnerId, resourceType2weakTagRequests, resourceType, resourceId, serviceName,
                        callRegionId);
            } else {
                //强依赖
                mergeSourceTagRequest(resourceOwnerId, resourceType2strongTagRequests, resourceType, resourceId, serviceName,
                        callRegionId);
            }
        } else {
            logger.debug("[RamSDKTagAuthDebugLog]querySupportRamTagResourceTypes, params: regionId={},resourceType={},serviceName={},result={}",
                    callRegionId, resourceType, serviceName, "null");
        }
    }

    /**
     * arn对应的资源regionId为空,或者为*时, 返回系统默认的regionId
     */
    public String getCallRegionId(String arnRegionId) {
        // Example: "r1" returns "r1", while null, "", "  " or "*" return sysRegionId.
        return StringUtils.isNotBlank(arnRegionId) && !"*".equals(arnRegionId) ? arnRegionId : this.sysRegionId;
    }

    /**
     * Groups the ARNs into one request per owner, region, service and resource type, then queries strong
     * and weak types separately. A resource that has no tags, or whose type is unsupported, gets
     * no entry in the result. An empty input returns an empty map without any remote call.
     */
    public Map<ListTagResourcesRequest.RequestKey, List<InnerListTagsByResourceIdsResponse.TagResource>> queryTags(Map<String, ArnResult> arnResultMap) throws RamException {
        //存储region+tagOnwerid+resource_type 到资源id的对应关系
        Map<String, ListTagResourcesRequest> resourceType2weakTagRequests = new HashMap<>(arnResultMap.size());
        Map<String, ListTagResourcesRequest> resourceType2strongTagRequests = new HashMap<>(arnResultMap.size());

        // All type lookups run here, before any tag query, so a lookup failure throws before any
        // remote tag call is made.
        buildQueryTagRequests(resourceType2weakTagRequests, resourceType2strongTagRequests, arnResultMap);

        Map<ListTagResourcesRequest.RequestKey, List<InnerListTagsByResourceIdsResponse.TagResource>> result2TagMap =
                new HashMap<>(arnResultMap.size());
        // Strong results are added first, then weak ones; when both produce the same RequestKey,
        // the weak list replaces the strong one rather than being appended to it.
        result2TagMap.putAll(queryTagResource(resourceType2strongTagRequests, this.strongResourceTagQueryService));
        result2TagMap.putAll(queryTagResource(resourceType2weakTagRequests, this.weakResourceTagQueryService));

        return result2TagMap;
    }

    /**
     * Makes one remote call per request in the map and groups the returned tags by resource id
     * together with the request's owner, resource type and region. A tag with an empty resource id
     * or tag key aborts the whole query with RamException. A null tag value is set to the empty
     * string on the returned object itself.
     */
    private Map<ListTagResourcesRequest.RequestKey, List<InnerListTagsByResourceIdsResponse.TagResource>> queryTagResource(Map<String, ListTagResourcesRequest> requestMap, TagQueryService queryService) throws RamException {
        if (requestMap.isEmpty()) {
            return Collections.emptyMap();
        }
        //组装资源依赖对应的标签
        Map<ListTagResourcesRequest.RequestKey, List<InnerListTagsByResourceIdsResponse.TagResource>> resourceId2TagMap =
                new HashMap<>();
        for (Map.Entry<String, ListTagResourcesRequest> requestEntry : requestMap.entrySet()) {
            ListTagResourcesRequest entryValue = requestEntry.getValue();
            List<InnerListTagsByResourceIdsResponse.TagResource> tagResources = queryService.listTagResource(entryValue);
            for (InnerListTagsByResourceIdsResponse.TagResource tagResource : tagResources) {
                if (StringUtils.isEmpty(tagResource.getResourceId())
                        || StringUtils.isEmpty(tagResource.getTagKey())) {
                    throw new RamException("ListTagResource error,resourceId/tagValue/tagKey is empty");
                }
                if (null == tagResource.getTagValue()) {
                    // 解决标签应该是"key":"value"这种格式,但是ListTagResources接口没有返回value的情况
                    tagResource.setTagValue("");
                }
                // The key takes its type from the request, so it holds the transformed type rather
                // than the ARN's. Example: owner 100, region r1 and tags k1 and k2 on id i-1 yield
                // one key whose list holds two tag records.
                ListTagResourcesRequest.RequestKey requestKey = new ListTagResourcesRequest.RequestKey(tagResource.getResourceId(), entryValue.getTagOwnerUid(), entryValue.getResourceType(), entryValue.getSysRegionId());
                if (!resourceId2TagMap.containsKey(requestKey)) {
                    resourceId2TagMap.put(requestKey, new ArrayList<InnerListTagsByResourceIdsResponse.TagResource>());
                }
                resourceId2TagMap.get(requestKey).add(tagResource);
            }
        }
        return resourceId2TagMap;
    }

    /**
     * 按资源类型聚合资源id用于调用ListTagResources接口
     */
    protected void mergeSourceTagRequest(String resourceOwnerId, Map<String, ListTagResourcesRequest> resType2RequestsMap
            , String resourceType, String resourceId, String serviceName, String callRegionId) {
        //区分regionid和产品
        String mergeKey = resourceOwnerId + ":" + callRegionId + ":" + serviceName + ":" + resourceType;
        // Example: owner "100", region "r1", service "svc" and type "disk" give the key
        // "100:r1:svc:disk"; two ARNs with that key share one request whose resourceIds holds both
        // ids. The transfer runs only when a key is first seen. resourceOwnerId must parse as a
        // long, or Long.valueOf throws NumberFormatException. A repeated resource id is appended
        // again, because the id list is a plain ArrayList.
        if (!resType2RequestsMap.containsKey(mergeKey)) {
            ListTagResourcesRequest request = new ListTagResourcesRequest();
            request.setSysRegionId(callRegionId);
            request.setTagOwnerUid(Long.valueOf(resourceOwnerId));
            request.setResourceIds(new ArrayList<String>());
            String transformType = resourceTypeTransfer.transform(callRegionId, serviceName, resourceType);
            request.setResourceType(transformType);

            resType2RequestsMap.put(mergeKey, request);
        }

        resType2RequestsMap.get(mergeKey).getResourceIds().add(resourceId);
    }

    public SlsLogger getSlsLogger() {
        return slsLogger;
    }

    public String getSysRegionId() {
        return sysRegionId;
    }

    public IResourceTypeTransfer getResourceTypeTransfer() {
        return resourceTypeTransfer;
    }

    public TagResourceTypeQueryService getTagResourceTypeQueryService() {
        return tagResourceTypeQueryService;
    }

    public TagQueryService getStrongResourceTagQueryService() {
        return strongResourceTagQueryService;
    }

    public TagQueryService getWeakResourceTagQueryService() {
        return weakResourceTagQueryService;
    }

    /**
     * Changing the region also changes the fallback in getCallRegionId and the region the health
     * check queries.
     */
    public void setSysRegionId(String sysRegionId) {
        this.sysRegionId = sysRegionId;
    }

    public void setResourceTypeTransfer(IResourceTypeTransfer resourceTypeTransfer) {
        this.resourceTypeTransfer = resourceTypeTransfer;
    }

    public void setTagResourceTypeQueryService(TagResourceTypeQueryService tagResourceTypeQueryService) {
        this.tagResourceTypeQueryService = tagResourceTypeQueryService;
    }

    public void setStrongResourceTagQueryService(TagQueryService strongResourceTagQueryService) {
        this.strongResourceTagQueryService = strongResourceTagQueryService;
    }

    public void setWeakResourceTagQueryService(TagQueryService weakResourceTagQueryService) {
        this.weakResourceTagQueryService = weakResourceTagQueryService;
    }
}
