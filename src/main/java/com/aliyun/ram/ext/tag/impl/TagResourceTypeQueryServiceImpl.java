/*
 * Finds which resource types support RAM tag auth in each region, using a paged remote listing
 * behind a per-region cache. The Guava LoadingCache maps a region id to a map from
 * "product@resourceType" to that type's record. Its loader calls listSupportRamTagResourceTypes,
 * and its reload keeps the old map when a refresh fails or comes back empty.
 * querySupportRamTagResourceTypes reads the cache and returns one record or null, while the
 * facade's health check calls the listing directly and so bypasses the cache.
 */
package com.aliyun.ram.ext.tag.impl;

import com.alibaba.fastjson.JSON;
import com.aliyun.itgov.sdk.common.availability.service.ClientAvailabilityService;
import com.aliyun.itgov.sdk.common.availability.statistic.ClientStatistic;
import com.aliyun.itgov.sdk.common.availability.strategy.ClientAvailabilityStrategy;
import com.aliyun.itgov.sdk.common.log.service.SlsLogger;
import com.aliyun.ram.ext.tag.TagAuthBuilder;
import com.aliyun.ram.ext.tag.exception.TagAuthException;
import com.aliyun.ram.ext.tag.service.TagResourceTypeQueryService;
import com.aliyun.ram.ext.tag.util.AcsClientHelper;
import com.aliyun.ram.ext.tag.util.TagAuthUtils;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.HttpClientConfig;
import com.aliyuncs.tag_inner.model.v20181109.ListSupportRamTagResourceTypesRequest;
import com.aliyuncs.tag_inner.model.v20181109.ListSupportRamTagResourceTypesResponse;
import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagResourceTypeQueryServiceImpl implements TagResourceTypeQueryService {
    private static final Logger logger = LoggerFactory.getLogger(TagResourceTypeQueryServiceImpl.class);
    /**
     * Joins the product and the resource type into the keys of each region's map.
     */
    public static final String CACHE_KEY_DELIMITER = "@";

    private final SlsLogger slsLogger;
    /**
     * The key is a region id; the value maps product@resourceType to the record for that type. An
     * empty value map is cached like any other value.
     */
    private final LoadingCache<String, Map<String, ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel>> cache;
    private IAcsClient acsClient;
    private HttpClientConfig httpClientConfig;
    private ClientAvailabilityService clientAvailabilityService;

    public IAcsClient getAcsClient() {
        return acsClient;
    }

    public void setAcsClient(IAcsClient acsClient) {
        this.acsClient = acsClient;
    }

    /**
     * Prefers the RAM product and type names and falls back to the tag-side names when a RAM name
     * is null or empty, so lookups by an ARN's service and type can match. Example: ramProduct "",
     * tagProduct "svc" and ramResourceType "disk" give "svc@disk".
     */
    static String getTagResCacheKey(ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel tagResourceType) {
        String product = StringUtils.isEmpty(tagResourceType.getRamProduct()) ? tagResourceType.getTagProduct() : tagResourceType.getRamProduct();
        String resourceType = StringUtils.isEmpty(tagResourceType.getRamResourceType()) ? tagResourceType.getTagResourceType() : tagResourceType.getRamResourceType();
        return getTagResCacheKey(product, resourceType);
    }

    /**
     * A null part becomes the text "null" through string concatenation.
     */
    static String getTagResCacheKey(String product, String resourceType) {
        return product + CACHE_KEY_DELIMITER + resourceType;
    }

    public TagResourceTypeQueryServiceImpl(TagAuthBuilder tagAuthBuilder) {
        this.slsLogger = tagAuthBuilder.getSlsLoggerFactory().getLogger(TagResourceTypeQueryServiceImpl.class);
        this.clientAvailabilityService = tagAuthBuilder.getClientAvailabilityService();
        this.httpClientConfig = tagAuthBuilder.getHttpClientConfig();
        this.acsClient = AcsClientHelper.buildAcsClient(tagAuthBuilder);

        // A builder-supplied ticker drives expiry and refresh timing; without one, the system
        // ticker is used.
        Ticker ticker = tagAuthBuilder.getTicker();
        if(ticker == null) {
            ticker = Ticker.systemTicker();
        }

        // Entries expire tagResTypeCacheTimeoutMs after being written and become due for refresh
        // after tagResTypeCacheRefreshMs. A refresh starts when a due entry is read, and the cache
        // holds at most tagResTypeCacheMaxSize regions.
        this.cache = CacheBuilder.newBuilder()
                .expireAfterWrite(tagAuthBuilder.getTagResTypeCacheTimeoutMs(), TimeUnit.MILLISECONDS)
                .refreshAfterWrite(tagAuthBuilder.getTagResTypeCacheRefreshMs(), TimeUnit.MILLISECONDS)
                .ticker(ticker)
                .maximumSize(tagAuthBuilder.getTagResTypeCacheMaxSize())
                .build(new CacheLoader<String, Map<String, ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel>>() {
                    @Override
                    public Map<String, ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel> load(String regionId) throws Exception {
                        // A null or empty listing yields an empty map, so every lookup in that
                        // region returns null until the entry is reloaded or expires.
                        Map<String, ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel> ans = new HashMap<>();
                        List<ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel> tagResourceTypes = listSupportRamTagResourceTypes(regionId);
                        if (tagResourceTypes != null && !tagResourceTypes.isEmpty()) {
                            for (ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel resourceType : tagResourceTypes) {
                                ans.put(getTagResCacheKey(resourceType), resourceType);
                            }
                        }
                        return ans;
                    }

                    @Override
                    public ListenableFuture<Map<String, ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel>> reload(String regionId, Map<String, ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel> oldValue) throws Exception {
                        // Starts empty, so a ClientException leaves ansMap empty and the old map
                        // is kept. Other exceptions, such as a TagAuthException for a repeated
                        // token, propagate out of reload. Returning an immediate future makes the
                        // refresh run synchronously in the thread that triggered it.
                        Map<String, ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel> ansMap = Collections.emptyMap();
                        try {
                            ansMap = load(regionId);
                        } catch (ClientException e) {
                            logger.error("reload listSupportRamTagResourceTypes error:{}", e.getMessage(), e);
                            slsLogger.error(MessageFormat.format("reload listSupportRamTagResourceTypes error:{0}", e.getMessage()), e);
                        }
                        // An empty result is treated as a failed refresh whether it came from an
                        // error or from an empty listing, so a refresh never replaces a non-empty
                        // map with an empty one.
                        if (ansMap.isEmpty()) {
                            //用老值
                            ansMap = oldValue;
                            logger.error("listSupportRamTagResourceTypes error,reload key:{} failed,use oldValue.", regionId);
                        }
                        return Futures.immediateFuture(ansMap);
                    }
                });
    }

    /**
     * Pages through the remote listing with nextToken and collects every record. It stops on a
     * null or empty page or an empty token, and throws TagAuthException when a token repeats,
     * which stops a looping server from holding the call forever. Example: tokens "a", "b" and
     * then "a" again throw on the third page. A ClientException from the remote call propagates,
     * while an empty result is only logged and returned.
     */
    public List<ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel> listSupportRamTagResourceTypes(String regionId) throws ClientException, TagAuthException {
        List<ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel> resourceTypesModels = new ArrayList<>();

        ListSupportRamTagResourceTypesRequest request = new ListSupportRamTagResourceTypesRequest();
        request.setSysRegionId(regionId);
        HashSet<String> nextTokenSet = new HashSet<>();

        while (true) {
            ListSupportRamTagResourceTypesResponse acsResponse = acsClient.getAcsResponse(request);

            String resJson = JSON.toJSONString(acsResponse);
            logger.debug("[RamSDKTagAuthDebugLog]after listSupportRamTagResourceTypes, params: regionId={},response={}", regionId, resJson);
            // Each page's full response is serialized to JSON and written to slsLogger at info
            // level, as well as to the local debug log.
            slsLogger.info(MessageFormat.format("[RamSDKTagAuthLog]after listSupportRamTagResourceTypes, params: regionId={0},response={1}", regionId, resJson));

            if (acsResponse == null || acsResponse.getRamTagResourceTypesModels() == null || acsResponse.getRamTagResourceTypesModels().isEmpty()) {
                logger.warn("query error,getRamTagResourceTypesModels is null or empty,nextToken is:{}.", request.getNextToken());
                break;
            }
            resourceTypesModels.addAll(acsResponse.getRamTagResourceTypesModels());

            if (StringUtils.isEmpty(acsResponse.getNextToken())) {
                break;
            }
            // nextTokenSet holds only the tokens already sent, so the first page, requested with
            // no token, is not counted.
            if (nextTokenSet.contains(acsResponse.getNextToken())) {
                logger.error("nextToken error,nextToken Repeat:{}.", acsResponse.getNextToken());
                throw new TagAuthException("nextToken error,nextToken Repeat:" + acsResponse.getNextToken());
            }
            request.setNextToken(acsResponse.getNextToken());
            nextTokenSet.add(acsResponse.getNextToken());
        }
        if (resourceTypesModels.isEmpty()) {
            logger.error("listSupportRamTagResourceTypes is empty,regionId:{}", regionId);
        }

        // After each listing, the current statistics of the tag client's availability strategy are
        // written to slsLogger, but only when both the service and the strategy exist.
        if (this.clientAvailabilityService != null) {
            ClientAvailabilityStrategy strategy = clientAvailabilityService.getStrategy(TagAuthUtils.TAG_CLIENT_AVAILABILITY_ID);
            if (strategy != null) {
                ClientStatistic clientStatistic = strategy.show();
                slsLogger.info(MessageFormat.format("[RamSDKTagAuthLog]tag client query statistic:{0}", clientStatistic));
            }
        }
        return resourceTypesModels;
    }

    @Override
    public ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel querySupportRamTagResourceTypes(String regionId, String resourceType, String product) throws TagAuthException {
        try {
            Map<String, ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel> resourceTypeMap = this.cache.get(regionId);
            String cacheKey = getTagResCacheKey(product, resourceType);
            if (resourceTypeMap != null && resourceTypeMap.containsKey(cacheKey)) {
                return resourceTypeMap.get(cacheKey);
            }
        } catch (ExecutionException e) {
            logger.error("querySupportRamTagResourceTypes error,regionId:{},resourceType:{},product:{}",
                    regionId, resourceType, product, e);
            slsLogger.error(MessageFormat.format("querySupportRamTagResourceTypes error,regionId:{0},resourceType:{1},product:{2}",
                    regionId, resourceType, product), e);
            throw new TagAuthException(e.getMessage(), e);
        }
        return null;
    }

}
