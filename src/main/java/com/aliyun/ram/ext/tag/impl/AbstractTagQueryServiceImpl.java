/*
 * Fetches the tags of a batch of resource ids through the subclass's doRequest, and keeps a
 * failover cache of the last good answer for each requested key. listTagResource times the call
 * and stores a success in that cache. On any exception it logs and answers from the cache instead,
 * which fails if any requested key is missing. listTagResourceFormServer is a helper for
 * subclasses. It checks the shared availability strategy first, then sends ids in pages of ten and
 * sums the pages up to a tag cap. The cache's expiry, size and clock come from the builder.
 */
package com.aliyun.ram.ext.tag.impl;

import com.alibaba.fastjson.JSON;
import com.aliyun.itgov.sdk.common.availability.service.ClientAvailabilityService;
import com.aliyun.itgov.sdk.common.availability.strategy.ClientAvailabilityStrategy;
import com.aliyun.itgov.sdk.common.log.service.SlsLogger;
import com.aliyun.ram.RamException;
import com.aliyun.ram.ext.tag.TagAuthBuilder;
import com.aliyun.ram.ext.tag.exception.TagAuthException;
import com.aliyun.ram.ext.tag.model.ListTagResourcesRequest;
import com.aliyun.ram.ext.tag.service.TagQueryService;
import com.aliyun.ram.ext.tag.util.AcsClientHelper;
import com.aliyun.ram.ext.tag.util.TagAuthUtils;
import com.aliyuncs.AcsRequest;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.HttpClientConfig;
import com.aliyuncs.tag_inner.model.v20181109.InnerListTagsByResourceIdsResponse;
import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTagQueryServiceImpl implements TagQueryService {
    /**
     * Cap on the total number of tags gathered across all pages of one query; going past it throws
     * rather than truncating.
     */
    public static final long DEFAULT_QUERY_TAG_MAX_SIZE = 100000;
    /**
     * Page size used to split resource ids, so 25 ids become calls for 10, 10 and 5.
     */
    public static final int DEFAULT_QUERY_PAGE_RESOURCE_ID_SIZE = 10;
    private static final Logger logger = LoggerFactory.getLogger(AbstractTagQueryServiceImpl.class);
    private final SlsLogger slsLogger;

    private IAcsClient acsClient;
    private Ticker ticker;
    private HttpClientConfig httpClientConfig;
    /**
     * One entry per requested key, holding that resource's tags. An entry with an empty list
     * records "queried, no tags", which failover treats as a valid answer, unlike an absent entry.
     */
    private final Cache<ListTagResourcesRequest.RequestKey, FailoverCacheObj> failoverCache;
    protected final ClientAvailabilityService clientAvailabilityService;

    public AbstractTagQueryServiceImpl(TagAuthBuilder tagAuthBuilder) {
        this.httpClientConfig = tagAuthBuilder.getHttpClientConfig();
        this.acsClient = AcsClientHelper.buildAcsClient(tagAuthBuilder);
        this.ticker = tagAuthBuilder.getTicker();
        // A builder without a ticker falls back to wall-clock time for cache expiry.
        if(ticker == null) {
            ticker = Ticker.systemTicker();
        }
        // Entries expire a fixed time after their last write, measured by the ticker, and the
        // least useful are evicted once the size limit is reached.
        this.failoverCache = CacheBuilder.newBuilder().expireAfterWrite(tagAuthBuilder.getTagQueryFailOverCacheExpireMs(), TimeUnit.MILLISECONDS).ticker(ticker).maximumSize(tagAuthBuilder.getTagQueryFailOverCacheMaxSize()).build();
        this.clientAvailabilityService = tagAuthBuilder.getClientAvailabilityService();
        slsLogger = tagAuthBuilder.getSlsLoggerFactory().getLogger(AbstractTagQueryServiceImpl.class);
    }

    @Override
    public List<InnerListTagsByResourceIdsResponse.TagResource> listTagResource(ListTagResourcesRequest request) throws RamException {
        long begin = System.currentTimeMillis();
        try {
            List<InnerListTagsByResourceIdsResponse.TagResource> tagResources = doRequest(request);
            logger.debug("listTagResource success,useTime:{}", System.currentTimeMillis() - begin);
            // Only a fully successful result is cached; anything thrown while caching is caught
            // below and sends this request to failover as well.
            addResultToFailoverCache(request, tagResources);
            return tagResources;
        } catch (Exception e) {
            long useTime = System.currentTimeMillis() - begin;
            logger.error("listTagResource,request:{},msg:{},useTime:{}", request, e.getMessage(), useTime, e);
            slsLogger.error(MessageFormat.format("listTagResource,request:{0},msg:{1},useTime:{2}", request, e.getMessage(), useTime), e);
            // The new RamException carries e's message and e's cause, not e itself.
            return doFailover(request, new RamException(e.getMessage(), e.getCause()));
        }
    }

    /**
     * 将结果放入 failOver 的缓存
     * @param request
     * @param tagResources
     */
    protected void addResultToFailoverCache(ListTagResourcesRequest request, List<InnerListTagsByResourceIdsResponse.TagResource> tagResources) {
        // Every requested key is first given an empty list, so ids the server returned no tags for
        // are still cached, and failover can answer them with nothing instead of failing.
        List<ListTagResourcesRequest.RequestKey> requestKeys = request.getKeys();
        Map<ListTagResourcesRequest.RequestKey, FailoverCacheObj> map = new HashMap<>(requestKeys.size());
        for(ListTagResourcesRequest.RequestKey key : requestKeys) {
            map.put(key, new FailoverCacheObj(new ArrayList<InnerListTagsByResourceIdsResponse.TagResource>()));
        }
        for (InnerListTagsByResourceIdsResponse.TagResource tagResource : tagResources) {
            // The key is rebuilt from the tag's resource id plus the request's owner uid, resource
            // type and region, so it must equal one of request.getKeys(). For example, with ids a
            // and b and two tags for a, the cache gets a→[t1,t2] and b→[].
            ListTagResourcesRequest.RequestKey requestKey = new ListTagResourcesRequest.RequestKey(tagResource.getResourceId(), request.getTagOwnerUid(), request.getResourceType(), request.getSysRegionId());
            map.get(requestKey).getTags().add(tagResource);
        }
        // putAll overwrites any older entries for these keys and restarts their expiry.
        failoverCache.putAll(map);
    }

    protected List<InnerListTagsByResourceIdsResponse.TagResource> doFailover(ListTagResourcesRequest request, RamException e) throws RamException {
        return doFailoverWithCache(request, e);
    }

    /**
     * All or nothing: the cached lists are joined in key order, and the first key with no live
     * entry throws, discarding what was gathered.
     */
    protected List<InnerListTagsByResourceIdsResponse.TagResource> doFailoverWithCache(ListTagResourcesRequest request, RamException e) throws RamException {
        logger.error("Query tag resource error,get tags form cache.");
        List<InnerListTagsByResourceIdsResponse.TagResource> tagResources = new ArrayList<>();
        List<ListTagResourcesRequest.RequestKey> keys = request.getKeys();
        for (ListTagResourcesRequest.RequestKey key : keys) {
            FailoverCacheObj cacheObj = failoverCache.getIfPresent(key);
            if (null == cacheObj) {
                logger.error("Query tag resource error,query key failed:{}", key);
                // The message keeps the original error text so the cause of the failed query stays
                // visible after failover fails too.
                throw new RamException("query key:" + key + " from failoverCache failed." + e.getMessage(), e);
            }
            tagResources.addAll(cacheObj.getTags());
        }
        return tagResources;
    }

    protected abstract List<InnerListTagsByResourceIdsResponse.TagResource> doRequest(ListTagResourcesRequest request) throws RamException, ClientException;

    protected List<InnerListTagsByResourceIdsResponse.TagResource> listTagResourceFormServer(final AcsRequest<InnerListTagsByResourceIdsResponse> request, final List<String> resourceIds,
                                                                                             ListRequestResourceIdsVisitor visitor) throws TagAuthException, ClientException {
        // The strategy may be null, in which case the server is called without availability checks
        // or recording.
        final ClientAvailabilityStrategy strategy = clientAvailabilityService.getStrategy(TagAuthUtils.TAG_CLIENT_AVAILABILITY_ID);
        if (strategy != null) {
            boolean available = strategy.getAvailable();
            boolean failTolerance = strategy.isFailTolerance();
            // When the server is marked unavailable and fail tolerance is on, no call is made; the
            // TagAuthException thrown here sends listTagResource straight to the failover cache.
            if (!available && failTolerance) {
                logger.error("doFailover server available:false, failTolerance:true.");
                throw new TagAuthException("TagServer is unavailable,go fail tolerance.");
            }
        }
        InnerListTagsByResourceIdsResponse listTagResponse = null;
        List<InnerListTagsByResourceIdsResponse.TagResource> allTagResources = new ArrayList<InnerListTagsByResourceIdsResponse.TagResource>();
        // Lists.partition returns consecutive views of the list; an empty id list gives no pages,
        // and the method returns an empty list.
        final List<List<String>> partition = Lists.partition(resourceIds, DEFAULT_QUERY_PAGE_RESOURCE_ID_SIZE);
        for (List<String> resourceIdPage : partition) {
            // The same request object is sent for every page, so the page ids reach it only
            // through what the visitor does with them.
            visitor.setResourceIds(resourceIdPage);
            try {
                Callable<InnerListTagsByResourceIdsResponse> listTagsByResourceIdsResponseCallable = new Callable<InnerListTagsByResourceIdsResponse>() {
                    @Override
                    public InnerListTagsByResourceIdsResponse call() throws Exception {
                        // The callable reads the acsClient field when it runs, so a client set
                        // through setAcsClient is used by later calls.
                        return acsClient.getAcsResponse(request);
                    }
                };
                // With a strategy the call goes through its record method; without one it is made
                // directly.
                if(strategy != null) {
                    listTagResponse = strategy.record(listTagsByResourceIdsResponseCallable);
                } else {
                    listTagResponse = listTagsByResourceIdsResponseCallable.call();
                }
            } catch (Exception e) {
                // Here listTagResponse still holds the previous page's response, or null on the
                // first page, because the failed call never assigned it.
                logger.error("listTagResourceFormServer error, params: requestUrl={},response={}", request.getSysUrl(), JSON.toJSONString(listTagResponse), e);
                // A failure on any page aborts the whole query and the pages already gathered are
                // dropped.
                throw new TagAuthException(e.getMessage(), e);
            }
            logger.debug("[RamSDKTagAuthDebugLog]after listTagResourceFormServer, params: requestUrl={},response={}", request.getSysUrl(), JSON.toJSONString(listTagResponse));
            if (listTagResponse != null && listTagResponse.getTagResources() != null) {
                // Checked before adding: with 99995 tags gathered, a page of 10 gives 100005 >
                // 100000 and throws.
                if (allTagResources.size() + listTagResponse.getTagResources().size() > AbstractTagQueryServiceImpl.DEFAULT_QUERY_TAG_MAX_SIZE) {
                    throw new TagAuthException("listTagResource error,allTagResources.size() > 100000, Query request:" + request.toString());
                }
                allTagResources.addAll(listTagResponse.getTagResources());
            }
        }
        return allTagResources;
    }

    /**
     * Receives each page of resource ids in turn, before the call for that page is made.
     */
    public interface ListRequestResourceIdsVisitor {
        List<String> getResourceIds();
        void setResourceIds(List<String> resourceIds);
    }

    /**
     * Cache value wrapping one key's tag list; addResultToFailoverCache fills the list after the
     * object is created.
     */
    private static class FailoverCacheObj {
        private List<InnerListTagsByResourceIdsResponse.TagResource> tags;

        public List<InnerListTagsByResourceIdsResponse.TagResource> getTags() {
            return tags;
        }

        public void setTags(List<InnerListTagsByResourceIdsResponse.TagResource> tags) {
            this.tags = tags;
        }

        public FailoverCacheObj(List<InnerListTagsByResourceIdsResponse.TagResource> tags) {
            this.tags = tags;
        }
    }

    public SlsLogger getSlsLogger() {
        return slsLogger;
    }

    public IAcsClient getAcsClient() {
        return acsClient;
    }

    public Ticker getTicker() {
        return ticker;
    }

    public HttpClientConfig getHttpClientConfig() {
        return httpClientConfig;
    }

    /**
     * Exposes the live failover cache; writes to it change what failover returns.
     */
    public Cache<ListTagResourcesRequest.RequestKey, FailoverCacheObj> getFailoverCache() {
        return failoverCache;
    }

    public ClientAvailabilityService getClientAvailabilityService() {
        return clientAvailabilityService;
    }

    public void setAcsClient(IAcsClient acsClient) {
        this.acsClient = acsClient;
    }

    /**
     * The failover cache was built with the ticker captured in the constructor, so a new ticker
     * here does not change its expiry clock.
     */
    public void setTicker(Ticker ticker) {
        this.ticker = ticker;
    }

    /**
     * The client was already built from the builder in the constructor; this class only stores and
     * returns this config.
     */
    public void setHttpClientConfig(HttpClientConfig httpClientConfig) {
        this.httpClientConfig = httpClientConfig;
    }
}
