/*
 * Adds the acs:ResourceGroupId condition to RAM auth requests before the permission check, but
 * only while RgGwAuthController reports the resource-group gateway switch on. processRgId first
 * handles requests that already carry the condition, copies it from the resource-tag condition, or
 * takes it from the RgInfo inside the Base64 JSON popContext. Requests still without an id are,
 * when the tag switch is on and tag auth is off, resolved to ARNs and looked up in a Guava
 * LoadingCache whose loader queries resource tags for the resource-group tag. Token requests use a
 * resolver that wraps the shared ArnResolveService with the access key, token and STS verifier.
 * The tag query service and verifier are built only when tag auth is off, and preDecodedStsToken
 * does nothing.
 */
package com.aliyun.ram.ext.rg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.itgov.sdk.common.log.service.SlsLogger;
import com.aliyun.ram.BasicClientInfo;
import com.aliyun.ram.RamAuthRequest;
import com.aliyun.ram.RamException;
import com.aliyun.ram.StsTokenVerifier;
import com.aliyun.ram.arn.exception.ArnResolveException;
import com.aliyun.ram.arn.model.ArnResult;
import com.aliyun.ram.ext.RamAuthExtProcessor;
import com.aliyun.ram.ext.rg.common.Constants;
import com.aliyun.ram.ext.rg.common.RgAuthUtils;
import com.aliyun.ram.ext.rg.exception.RamRgAuthException;
import com.aliyun.ram.ext.rg.model.RgInfo;
import com.aliyun.ram.ext.rg.service.RgGwAuthController;
import com.aliyun.ram.ext.tag.exception.TagAuthException;
import com.aliyun.ram.ext.tag.impl.CachedArnResolveServiceImpl;
import com.aliyun.ram.ext.tag.impl.TagQueryFacadeService;
import com.aliyun.ram.ext.tag.model.DependenceType;
import com.aliyun.ram.ext.tag.model.ListTagResourcesRequest;
import com.aliyun.ram.ext.tag.service.ArnResolveService;
import com.aliyun.ram.ext.tag.util.TagAuthUtils;
import com.aliyun.ram.ramslave.RamSlaveClientImpl;
import com.aliyuncs.tag_inner.model.v20181109.InnerListTagsByResourceIdsResponse;
import com.aliyuncs.tag_inner.model.v20181109.ListSupportRamTagResourceTypesResponse;
import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ram sdk的扩展
 */
public class RamRgGwAuthExtProcessorImpl implements RamAuthExtProcessor {

    private static final Logger logger = LoggerFactory.getLogger(RamRgGwAuthExtProcessorImpl.class);

    private final SlsLogger slsLogger;

    /**
     * 只做资源组用的tag查询服务
     */
    private TagQueryFacadeService tagQueryRgIdService = null;
    /**
     * sts token校验
     */
    private StsTokenVerifier stsTokenVerifier = null;

    /**
     * 是否使用tag鉴权的开关，如果开了则不需要使用rg的
     */
    private final boolean tagAuthEnabled;

    /**
     * rgId的缓存
     */
    private final LoadingCache<String, String> rgIdCache;

    /**
     * ARN的解析服务
     */
    private final ArnResolveService arnResolveService;

    /**
     * 资源组网关鉴权的开关控制
     */
    private final RgGwAuthController rgGwAuthController;

    /**
     * All settings come from the builder. The tag query service and STS verifier are created only
     * when tagAuthEnabled is false; otherwise they stay null unless set later, and processRgId
     * stops before any tag lookup. A builder-supplied ticker drives the cache's expiry clock, and
     * the system clock is used when none is given.
     */
    protected RamRgGwAuthExtProcessorImpl(RgGwAuthBuilder rgGwAuthBuilder) {
        tagAuthEnabled = rgGwAuthBuilder.getTagAuthEnabled();
        arnResolveService = new CachedArnResolveServiceImpl(rgGwAuthBuilder);
        slsLogger = rgGwAuthBuilder.getSlsLoggerFactory().getLogger(RamRgGwAuthExtProcessorImpl.class);
        Ticker ticker = rgGwAuthBuilder.getTicker();
        if (ticker == null) {
            ticker = Ticker.systemTicker();
        }
        //如果tagAuth开了，就不需要启动tag的服务了
        if (!tagAuthEnabled) {
            // Anonymous subclass whose buildTagRequest picks a call region for one ARN, asks
            // whether its resource type supports RAM tags, and files the resource into the weak or
            // strong request map by the type's dependence.
            tagQueryRgIdService = new TagQueryFacadeService(rgGwAuthBuilder) {
                @Override
                protected void buildTagRequest(Map<String, ListTagResourcesRequest> resourceType2weakTagRequests,
                                               Map<String, ListTagResourcesRequest> resourceType2strongTagRequests,
                                               Map<String, ArnResult> arnResultMap, String resourceStr) throws TagAuthException {
                    // Precondition: resourceStr must be a key of arnResultMap, since its result is
                    // used without a null check.
                    ArnResult arnResult = arnResultMap.get(resourceStr);
                    //arn解析出来的region进行检查有效性以后进行调用
                    String regionId = arnResult.getRegionId();
                    String serviceName = arnResult.getServiceName();
                    String resourceType = arnResult.getResourceType();
                    String resourceId = arnResult.getResourceKey();
                    String resourceOwnerId = arnResult.getResourceOwnerId();
                    String callRegionId;
                    // An ARN region such as "cn-hangzhou" is used as is; a blank region or the
                    // wildcard "*" falls back to getSysRegionId().
                    if (StringUtils.isNotBlank(regionId) && !"*".equals(regionId)) {
                        callRegionId = regionId;
                    } else {
                        callRegionId = getSysRegionId();
                    }
                    ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel depResourceType = getTagResourceTypeQueryService().querySupportRamTagResourceTypes(callRegionId, resourceType, serviceName);
                    // An unsupported resource type adds no request, so the resource gets no tags
                    // and queryRgIdFromTag later maps its ARN to "".
                    if (depResourceType == null) {
                        //没查询到resourceType的tag支持
                        RamRgGwAuthExtProcessorImpl.logger.warn("[RamSDKTagAuthDebugLog]querySupportRamTagResourceTypes, params: regionId={},resourceType={},serviceName={},result={}", callRegionId, resourceType, serviceName, "null");
                        return;
                    }
                    RamRgGwAuthExtProcessorImpl.logger.debug("[RamSDKTagAuthDebugLog]querySupportRamTagResourceTypes, params: regionId={},resourceType={},serviceName={},result={}", callRegionId, resourceType, serviceName, JSON.toJSONString(depResourceType));
                    // Only an exact WEAK match goes to the weak map; any other dependence, null
                    // included, goes to the strong map.
                    if (DependenceType.WEAK.getType().equals(depResourceType.getDependence())) {
                        //说明需要使用弱依赖方式识别
                        mergeSourceTagRequest(resourceOwnerId, resourceType2weakTagRequests, resourceType, resourceId, serviceName, callRegionId);
                    } else {
                        mergeSourceTagRequest(resourceOwnerId, resourceType2strongTagRequests, resourceType, resourceId, serviceName, callRegionId);
                    }
                }
            };
            // RAM slave client for the STS verifier, pointed at the builder's RAM URL with default
            // basic client info.
            final RamSlaveClientImpl ramSlaveClient = new RamSlaveClientImpl(rgGwAuthBuilder.getRamUrl(), 5000,
                    5);
            ramSlaveClient.setBasicClientInfo(new BasicClientInfo());
            stsTokenVerifier = new StsTokenVerifier(ramSlaveClient, true);
        }
        rgGwAuthController = rgGwAuthBuilder.getRgGwAuthController();
        // Keys are ARNs with token placeholders already replaced; values are the rgId or "" when
        // the resource has none. Because "" is cached too, an ARN without the tag is not queried
        // again until the entry expires. The maximum size reuses the builder's ARN-resolve cache
        // size setting.
        rgIdCache = CacheBuilder
                .newBuilder()
                //写入缓存后按配置的时间过期
                .expireAfterWrite(rgGwAuthBuilder.getRgIdCacheExpireMs(), TimeUnit.MILLISECONDS)
                .ticker(ticker)
                .maximumSize(rgGwAuthBuilder.getArnResolveCacheMaxSize())
                .build(new CacheLoader<String, String>() {
                    @Override
                    public String load(String arn) throws Exception {
                        // Single-key load: if the batch result lacks the ARN, an exception is
                        // thrown instead of caching a missing value.
                        Map<String, String> map = queryRgIdFromTag(Collections.singletonList(arn));
                        if (map.containsKey(arn)) {
                            return map.get(arn);
                        }
                        //如果返回的结果里没有这个arn，则不能有效填写rgId，需要抛出异常向上抛
                        throw new RamRgAuthException("queryRgIdFromTag failed.");
                    }

                    @Override
                    public Map<String, String> loadAll(Iterable<? extends String> keys) throws Exception {
                        Iterator<? extends String> iterator = keys.iterator();
                        ArrayList<String> arnList = new ArrayList<>();
                        while (iterator.hasNext()) {
                            arnList.add(iterator.next());
                        }
                        return queryRgIdFromTag(arnList);
                    }
                });
    }

    /**
     * Returns ARN to rgId. An ARN with no tags at all, or with tags but none with key acs:rm:rgId,
     * maps to "".
     */
    private Map<String, String> queryRgIdFromTag(List<String> arnList) throws RamException {
        // ARNs are resolved with the shared resolver, not the token one; the placeholders were
        // replaced before these ARNs became cache keys.
        final Map<String, ArnResult> arnResultMap = arnResolveService.resolveArn(arnList);
        final Map<ListTagResourcesRequest.RequestKey, List<InnerListTagsByResourceIdsResponse.TagResource>> result2TagMap = tagQueryRgIdService.queryTags(arnResultMap);
        final Map<String, String> ans = new HashMap<String, String>(arnList.size());
        for (Map.Entry<String, ArnResult> entry : arnResultMap.entrySet()) {
            String key = entry.getKey();
            ArnResult value = entry.getValue();
            // An ARN that fails the tag-auth format check is treated as an error only when its
            // owner id is all digits. Such ARNs already passed the check in processRgId before
            // their placeholders were replaced.
            if (!TagAuthUtils.checkTagAuthArn(value) && NumberUtils.isDigits(value.getResourceOwnerId())) {
                String jsonStr = JSON.toJSONString(value);
                String errMsg = "ARN Resolve error,arn:" + key +
                        ",the second time resolve ans error,arnResult:" + jsonStr;
                slsLogger.error(errMsg);
                logger.error(errMsg);
                throw new RamException(errMsg);
            }
            // The lookup only hits when this key equals a key in result2TagMap: resource key,
            // owner id as Long, transformed resource type, and call region.
            ListTagResourcesRequest.RequestKey requestKey = new ListTagResourcesRequest.RequestKey(value.getResourceKey(), Long.valueOf(value.getResourceOwnerId()), tagQueryRgIdService.getResourceTypeTransfer().transform(tagQueryRgIdService.getCallRegionId(value.getRegionId()), value.getServiceName(), value.getResourceType()), tagQueryRgIdService.getCallRegionId(value.getRegionId()));
            // No tag data for this resource, for example when its type was skipped in
            // buildTagRequest, so it maps to "".
            if (!result2TagMap.containsKey(requestKey)) {
                ans.put(key, "");
                continue;
            }
            List<InnerListTagsByResourceIdsResponse.TagResource> tagResources = result2TagMap.get(requestKey);
            // Defaults to "" and then takes the first tag whose key equals RG_TAG_KEY. Example:
            // tags [env=prod, RG_TAG_KEY=rg-a, RG_TAG_KEY=rg-b] give "rg-a".
            ans.put(key, "");
            // 取第一个rgId标签的值
            for (InnerListTagsByResourceIdsResponse.TagResource tagResource : tagResources) {
                if (Constants.RG_TAG_KEY.equals(tagResource.getTagKey())) {
                    ans.put(key, tagResource.getTagValue());
                    break;
                }
            }
        }
        logger.debug("queryRgIdFromTag,arnList:{}, rgIds:{}", JSON.toJSONString(arnList), JSON.toJSONString(ans));
        return ans;
    }

    @Override
    public void preCheckPermissionForSubUser(final List<RamAuthRequest> authRequests, final String parentUid, final String subUserId,
                                             final String requestId) throws RamException {
        // With the gateway switch off, requests go on to the permission check unchanged.
        if (rgGwAuthController.getRgGatewaySwitch()) {
            processRgId(authRequests, this.arnResolveService);
        }
    }

    @Override
    public void preCheckPermissionForToken(final List<RamAuthRequest> authRequests, final String accessKeyId, final String securityToken,
                                           final String requestId) throws RamException {
        // Token calls resolve ARNs through a wrapper that also carries the access key, token and
        // STS verifier; the wrapper's verifier is null when tag auth is on.
        if (rgGwAuthController.getRgGatewaySwitch()) {
            processRgId(authRequests,
                    new TagAuthUtils.TokenAccountUidArnResolveService(this.arnResolveService, accessKeyId, securityToken, stsTokenVerifier));
        }
    }

    @Override
    public void preDecodedStsToken(String stsAccessKeyId, String securityToken, String requestId) throws RamException {
        //nothing to do
    }

    /**
     * Two passes over the requests: the first collects the distinct placeholder-replaced ARNs for
     * one getAll call, so requests sharing an ARN cause one lookup. The second maps each request
     * back to its rgId by the same replaced ARN.
     */
    private void queryRgIdFromCachedTag(List<RamAuthRequest> ramAuthRequests, Map<String, ArnResult> arnResultMap) throws RamException {
        //第一次处理通过arn查tag的rgId
        Set<String> arnSet = new HashSet<String>(ramAuthRequests.size());
        for (RamAuthRequest ramAuthRequest : ramAuthRequests) {
            String resourceKey = ramAuthRequest.getResource();
            if (arnResultMap.containsKey(resourceKey)) {
                String arnStr = arnParsePlaceholders(resourceKey, arnResultMap.get(resourceKey));
                arnSet.add(arnStr);
            }
        }
        Map<String, String> arn2RgIdMap = null;
        try {
            arn2RgIdMap = rgIdCache.getAll(arnSet);
        } catch (ExecutionException | CacheLoader.InvalidCacheLoadException e) {
            logger.error("query rgId form tag server error,arnSet:{},error msg:{}",
                    JSON.toJSONString(arnSet), e.getMessage(), e);
            //需要向上抛异常
            throw new RamRgAuthException(e.getMessage(), e);
        }
        for (RamAuthRequest authRequest : ramAuthRequests) {
            String resourceArn = authRequest.getResource();
            if (arnResultMap.containsKey(resourceArn)) {
                // 缓存结果以替换占位符后的arn为key
                String arnStr = arnParsePlaceholders(resourceArn, arnResultMap.get(resourceArn));
                // An empty rgId adds no condition, and the request goes on to the permission check
                // without acs:ResourceGroupId.
                if (arn2RgIdMap.containsKey(arnStr) && StringUtils.isNotEmpty(arn2RgIdMap.get(arnStr))) {
                    authRequest.putOtherCondition("acs:ResourceGroupId", arn2RgIdMap.get(arnStr));
                }
            }
        }
    }

    /**
     * Only ARNs containing TOKEN_ACCOUNT_UID_LABEL change: the label is replaced by the resolved
     * owner id. Both passes of queryRgIdFromCachedTag use this, so their cache keys match.
     */
    private static String arnParsePlaceholders(final String arnStr, final ArnResult arnResult) {
        if (arnStr.contains(TagAuthUtils.TOKEN_ACCOUNT_UID_LABEL)) {
            //替换token的uid
            return arnStr.replace(TagAuthUtils.TOKEN_ACCOUNT_UID_LABEL, arnResult.getResourceOwnerId());
        }
        return arnStr;
    }

    /**
     * 给resourceGroupId已经存在的添加到RamAuthRequest中，并把不存在resourceGroupId的RamAuthRequest返回
     *
     * @param authRequests     鉴权请求列表
     * @param arnResolver      arn解析器
     * @return 未包含resourceGroupId的鉴权请求列表
     */
    private List<RamAuthRequest> filterRgAlreadyExist(List<RamAuthRequest> authRequests, ArnResolveService arnResolver)
            throws RamRgAuthException, ArnResolveException {
        // Precedence for each request: an existing acs:ResourceGroupId, then the resource-tag rgId
        // condition, then popContext. Requests handled by the first two rules are not sent on to
        // popContext or tag lookup.
        ArrayList<RamAuthRequest> popContextRequests = new ArrayList<>(authRequests.size());
        List<String> arnList = new ArrayList<>();
        for (RamAuthRequest authRequest : authRequests) {
            Map<String, String> authRequestMap = authRequest.getAuthRequestMap();
            // rgId已存在，跳过
            if (authRequestMap.containsKey("acs:ResourceGroupId")) {
                continue;
            }
            // resourceTagMap已存在rgId，取值到rgId中
            if (authRequestMap.containsKey(Constants.RESOURCE_TAG_RG_KEY)) {
                authRequest.putOtherCondition("acs:ResourceGroupId", authRequestMap.get(Constants.RESOURCE_TAG_RG_KEY));
                continue;
            }
            // popContext中取值
            popContextRequests.add(authRequest);
            arnList.add(authRequest.getResource());
        }
        // Returns an immutable empty list; processRgId only checks whether it is empty.
        if (popContextRequests.isEmpty()) {
            return Collections.emptyList();
        }
        // 从上下文中获取rgId，并把不存在rg的加入到列表中
        return resolveRgIdFromPopContext(popContextRequests, arnList, arnResolver);
    }

    private ArrayList<RamAuthRequest> resolveRgIdFromPopContext(ArrayList<RamAuthRequest> popContextRequests, List<String> arnList,
                                                                ArnResolveService arnResolver) throws ArnResolveException, RamRgAuthException {
        // Every request passed in must resolve to a non-null ArnResult; one unresolved ARN fails
        // the whole batch.
        Map<String, ArnResult> arnResultMap = arnResolver.resolveArn(arnList);
        ArrayList<RamAuthRequest> noRgIdAuthRequests = new ArrayList<>(popContextRequests.size());
        for (RamAuthRequest authRequest : popContextRequests) {
            Map popContextMap = Collections.emptyMap();
            // popContext取值
            if (arnResultMap.containsKey(authRequest.getResource())
                    && null != arnResultMap.get(authRequest.getResource())) {
                ArnResult arnResult = arnResultMap.get(authRequest.getResource());
                String popContextJson = authRequest.getPopContext();
                // 转换popContext
                if (StringUtils.isNotEmpty(popContextJson)) {
                    try {
                        // popContext is Base64-encoded JSON. Both the byte and String conversions
                        // use the platform default charset, and a JSON parse failure becomes
                        // RamRgAuthException.
                        popContextMap = JSONObject.parseObject(
                                new String(Base64.decodeBase64(popContextJson.getBytes())), Map.class);
                    } catch (JSONException e) {
                        throw new RamRgAuthException("popContextJson parse json error:" + popContextJson, e);
                    }
                }
                // 上下文中的RequestId替换到authRequest中
                if (!authRequest.getAuthRequestMap().containsKey("RequestId")
                        && popContextMap.containsKey(Constants.POP_CONTEXT_REQUEST_ID)
                        && StringUtils.isNotBlank((String) popContextMap.get(Constants.POP_CONTEXT_REQUEST_ID))) {
                    // RequestId is copied from popContext only when the request lacks one and the
                    // context value is not blank.
                    authRequest.putOtherCondition("RequestId", String.valueOf(popContextMap.get(Constants.POP_CONTEXT_REQUEST_ID)));
                }
                // Requests for which isNeedProcessRgGw returns false are left out of the returned
                // list as well, so they get no tag lookup either.
                boolean needProcessRgGw = RgAuthUtils.isNeedProcessRgGw(popContextMap);
                if (!needProcessRgGw) {
                    continue;
                }
                // 取rgId
                if (popContextMap.containsKey(Constants.POP_CONTEXT_RG_INFO_KEY)) {
                    String rgInfoJson = String.valueOf(popContextMap.get(Constants.POP_CONTEXT_RG_INFO_KEY));
                    RgInfo rgInfo = null;
                    try {
                        rgInfo = JSONObject.parseObject(rgInfoJson, RgInfo.class);
                    } catch (JSONException e) {
                        throw new RamRgAuthException("popContext RgInfo error:" + rgInfoJson, e);
                    }
                    // A null RgInfo skips the request entirely, again without tag lookup.
                    if (rgInfo == null) {
                        logger.warn("popContext RgInfo error: JSONObject.parseObject return null. rgInfoJson:{}",
                                rgInfoJson);
                        continue;
                    } else {
                        // Context id applies: an empty id sends the request on to tag lookup, and
                        // a non-empty id becomes the condition. If the context id does not apply,
                        // the request falls through to tag lookup below.
                        if (isUsePopContextRgId(arnResult, rgInfo)) {
                            if (StringUtils.isEmpty(rgInfo.getId())) {
                                logger.warn("popContext RgInfo error: RgId is empty. rgInfoJson:{}", rgInfoJson);
                                // 不存在rgId的加入列表
                                noRgIdAuthRequests.add(authRequest);
                            } else {
                                authRequest.putOtherCondition("acs:ResourceGroupId", rgInfo.getId());
                            }
                            continue;
                        }
                    }
                }
                // Reached when popContext has no RgInfo entry, or its RgInfo does not apply to
                // this ARN.
                noRgIdAuthRequests.add(authRequest);
            } else {
                logger.error("arnStr:{},ARN solve error.", authRequest.getResource());
                throw new RamRgAuthException("ARN solve error.arnStr:" + authRequest.getResource());
            }
        }
        return noRgIdAuthRequests;
    }

    /**
     * arn的service和resourceType与rgInfo的一致，或arn不满足tag鉴权格式时，使用上下文中的rgId
     */
    private boolean isUsePopContextRgId(ArnResult arnResult, RgInfo rgInfo) {
        // Example: ARN service "ecs" and type "instance" match RgInfo "ECS"/"Instance", since the
        // comparison ignores case. An ARN that fails the tag-auth format check uses the context id
        // whatever the service and type.
        return (StringUtils.equalsIgnoreCase(arnResult.getServiceName(), rgInfo.getService()) &&
                StringUtils.equalsIgnoreCase(arnResult.getResourceType(), rgInfo.getResourceType())) ||
                !TagAuthUtils.checkTagAuthArn(arnResult);
    }

    /**
     * Tag lookup happens only after popContext handling leaves requests without an id, and only
     * when all the conditions checked below allow it.
     */
    private void processRgId(List<RamAuthRequest> authRequests, ArnResolveService arnTokenAccountUidResolver) throws RamException {
        List<RamAuthRequest> ramAuthRequests = filterRgAlreadyExist(authRequests, arnTokenAccountUidResolver);
        if (ramAuthRequests.isEmpty()) {
            //都包含了直接放行
            return;
        }
        // Any of these conditions stops here, and the remaining requests are checked without
        // acs:ResourceGroupId.
        if (!rgGwAuthController.getTagSwitch() || tagAuthEnabled || tagQueryRgIdService == null || stsTokenVerifier == null) {
            // 不使用tag获取rgId时返回
            return;
        }
        Map<String, ArnResult> arnResultMap = new HashMap<>(ramAuthRequests.size());
        ArrayList<String> arnList = new ArrayList<>(arnResultMap.size());
        for (RamAuthRequest ramAuthRequest : ramAuthRequests) {
            arnList.add(ramAuthRequest.getResource());
        }
        // ARNs are resolved again with the same resolver; ARNs that fail the tag-auth format are
        // logged and left without an rgId.
        Map<String, ArnResult> rawArnResultMap = arnTokenAccountUidResolver.resolveArn(arnList);
        for (Map.Entry<String, ArnResult> resultEntry : rawArnResultMap.entrySet()) {
            if (!TagAuthUtils.checkTagAuthArn(resultEntry.getValue())) {
                logger.warn("ARN format warning,arnStr:{},arnResult:{},can not solver for query rgId from tag.",
                        resultEntry.getKey(), resultEntry.getValue());
                continue;
            }
            arnResultMap.put(resultEntry.getKey(), resultEntry.getValue());
        }
        // Every remaining ARN had an unsupported format, so no tag query is made.
        if (arnResultMap.isEmpty()) {
            //arn格式都不支持，直接放行
            return;
        }
        //查询tag获取rgId
        queryRgIdFromCachedTag(ramAuthRequests, arnResultMap);
    }

    public SlsLogger getSlsLogger() {
        return slsLogger;
    }

    public TagQueryFacadeService getTagQueryRgIdService() {
        return tagQueryRgIdService;
    }

    public StsTokenVerifier getStsTokenVerifier() {
        return stsTokenVerifier;
    }

    public boolean isTagAuthEnabled() {
        return tagAuthEnabled;
    }

    public LoadingCache<String, String> getRgIdCache() {
        return rgIdCache;
    }

    public ArnResolveService getArnResolveService() {
        return arnResolveService;
    }

    public RgGwAuthController getRgGwAuthController() {
        return rgGwAuthController;
    }

    /**
     * Setting the service and verifier here does not enable tag lookup while tagAuthEnabled is
     * true, because processRgId checks that flag first.
     */
    public void setTagQueryRgIdService(TagQueryFacadeService tagQueryRgIdService) {
        this.tagQueryRgIdService = tagQueryRgIdService;
    }

    public void setStsTokenVerifier(StsTokenVerifier stsTokenVerifier) {
        this.stsTokenVerifier = stsTokenVerifier;
    }
}
