/*
 * Adds resource tags to RAM authorization requests before their permission check. The two
 * pre-check entry points run only when the gray service reports tags enabled. They pass the
 * requests and a gray id into addSourceTagToAuthRequest: the sub-user id, or the role id decoded
 * from the STS token. That method resolves every resource string into an ArnResult in one batch
 * and keeps the requests whose ARN suits tag authorization. addTagToAuthRequest then fetches their
 * tags in one query and writes each tag into the request in place. All collaborators are built
 * from a single TagAuthBuilder in the constructor and can be replaced later through the setters.
 */
package com.aliyun.ram.ext.tag;

import com.alibaba.fastjson.JSON;
import com.aliyun.ram.BasicClientInfo;
import com.aliyun.ram.DecodedStsToken;
import com.aliyun.ram.MalformedStsTokenException;
import com.aliyun.ram.RamAuthRequest;
import com.aliyun.ram.RamException;
import com.aliyun.ram.StsTokenVerifier;
import com.aliyun.ram.arn.exception.ArnResolveException;
import com.aliyun.ram.arn.model.ArnResult;
import com.aliyun.ram.ext.RamAuthExtProcessor;
import com.aliyun.ram.ext.tag.impl.CachedArnResolveServiceImpl;
import com.aliyun.ram.ext.tag.impl.TagAuthGrayControllerImpl;
import com.aliyun.ram.ext.tag.impl.TagAuthGrayServiceImpl;
import com.aliyun.ram.ext.tag.impl.TagQueryFacadeService;
import com.aliyun.ram.ext.tag.model.ListTagResourcesRequest;
import com.aliyun.ram.ext.tag.service.ArnResolveService;
import com.aliyun.ram.ext.tag.service.TagAuthGrayService;
import com.aliyun.ram.ext.tag.util.TagAuthUtils;
import com.aliyun.ram.ramslave.RamSlaveClientImpl;
import com.aliyuncs.tag_inner.model.v20181109.InnerListTagsByResourceIdsResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 带标签的鉴权流程处理类
 *
 */
public class RamTagAuthExtProcessorImpl implements RamAuthExtProcessor {

    private static final Logger logger = LoggerFactory.getLogger(RamTagAuthExtProcessorImpl.class);

    /**
     * 系统RegionId, 配置项
     */
    private String sysRegionId;

    /**
     * 流量控制器
     */
    private TagAuthGrayService tagAuthGrayService;

    /**
     * 用于STS Token校验服务
     */
    private StsTokenVerifier stsTokenVerifier;

    /**
     * arn解析接口
     */
    private ArnResolveService arnResolveService;

    /**
     * 标签与资源查询接口
     */
    private TagQueryFacadeService tagQueryFacadeService;


    /**
     * 获取BasicClientInfo,双重检查锁定,确保多线程下的单例
     */
    private volatile static BasicClientInfo basicClientInfo;

    /**
     * Double-checked locking: the field is volatile, so a thread that skips the synchronized block
     * still sees a fully built object, and every processor built by the constructor shares the one
     * BasicClientInfo.
     */
    private static BasicClientInfo getBasicClientInfoSingleton() {
        if (basicClientInfo == null) {
            synchronized (RamTagAuthExtProcessorImpl.class) {
                if (basicClientInfo == null) {
                    basicClientInfo = new BasicClientInfo();
                }
            }
        }
        return basicClientInfo;
    }

    public RamTagAuthExtProcessorImpl(TagAuthBuilder tagAuthBuilder) {

        this.sysRegionId = tagAuthBuilder.getRegionId();
        // The builder must return a TagAuthGrayControllerImpl here, otherwise the cast throws
        // ClassCastException and construction fails.
        TagAuthGrayControllerImpl tagAuthGrayController = (TagAuthGrayControllerImpl) tagAuthBuilder.getTagAuthGrayController();
        this.tagAuthGrayService = new TagAuthGrayServiceImpl(tagAuthGrayController, tagAuthBuilder);

        //RamSlaveClient
        RamSlaveClientImpl ramSlaveClient = new RamSlaveClientImpl(tagAuthBuilder.getRamUrl(),
                5000, 5);
        // The shared client info is attached before the slave client is wrapped by the verifier,
        // so token verification requests carry it.
        ramSlaveClient.setBasicClientInfo(getBasicClientInfoSingleton());
        this.stsTokenVerifier = new StsTokenVerifier(ramSlaveClient, true);

        this.arnResolveService = new CachedArnResolveServiceImpl(tagAuthBuilder);
        this.tagQueryFacadeService = new TagQueryFacadeService(tagAuthBuilder);
    }


    /**
     * token类型,给ram请求添加标签
     *
     * @param authRequests  鉴权请求
     * @param accessKeyId   AK ID
     * @param securityToken STS TOKEN密钥,只有用户信息类型是STS TOKEN才存在
     * @param requestId     请求的唯一标识,也可以为空
     */
    private void addSourceTagToAuthReqForToken(List<RamAuthRequest> authRequests, String accessKeyId,
                                              String securityToken, String requestId) throws RamException {

        //1.解密StsToken获取RoleId
        String roleId = "";
        String accountUid = "";
        // The token is decoded only when the gray service is enabled; otherwise roleId and
        // accountUid stay "" and the gray check below receives "".
        if(tagAuthGrayService.isEnabled()){
            DecodedStsToken decodedStsToken = decodedStsToken(accessKeyId, securityToken);
            roleId = String.valueOf(decodedStsToken.getRoleId());
            accountUid = String.valueOf(decodedStsToken.getAccountUid());
        }

        //2.给ram请求添加标签
        TagAuthUtils.TokenAccountUidArnResolveService resolveService =
                new TagAuthUtils.TokenAccountUidArnResolveService(arnResolveService, accessKeyId, securityToken, stsTokenVerifier);
        // The wrapping resolver delegates to the shared arnResolveService but also holds the token
        // credentials, the verifier and the decoded account uid, which is "" when decoding was
        // skipped.
        resolveService.setAccountUid(accountUid);
        addSourceTagToAuthRequest(authRequests, roleId, resolveService);
    }


    /**
     * 解析StsToken
     *
     * @param accessKeyId   AK ID
     * @param securityToken STS TOKEN密钥
     */
    private DecodedStsToken decodedStsToken(String accessKeyId, String securityToken) throws RamException {
        // A MalformedStsTokenException is logged and rethrown as a RamException with its message
        // and cause, so callers of this method only deal with RamException.
        try {
            return this.stsTokenVerifier.decodeStsToken(accessKeyId, securityToken);
        } catch (MalformedStsTokenException e) {
            logger.error("RamLite tag auth decodedStsToken,MalformedStsTokenException error:{}", e.getMessage(), e);
            throw new RamException(e.getMessage(), e.getCause());
        } catch (RamException e) {
            logger.error("RamLite tag auth decodedStsToken error:{}", e.getMessage(), e);
            throw e;
        }
    }


    /**
     * 给鉴权请求添加标签
     *
     * @param authRequests 鉴权请求
     * @param grayId       灰度标识: 子账户类型取subUserId, stsToken类型取RoleID
     * @param arnResolver  arn解析器
     */
    private void addSourceTagToAuthRequest(List<RamAuthRequest> authRequests, String grayId, ArnResolveService arnResolver) throws RamException {
        //1.过滤标签鉴权请求
        List<RamAuthRequest> needTagAuthReqs = new ArrayList<>(authRequests.size());
        List<String> resLists = new ArrayList<>(authRequests.size());

        // When the gray id is not selected for tag auth, the requests are returned untouched and
        // no ARN resolution or tag query happens.
        if(!tagAuthGrayService.isNeedTagAuth(grayId)){
            return;
        }

        // Every request is taken, and its resource is collected in the same order for the batch
        // resolve below.
        for (RamAuthRequest authRequest : authRequests) {
            needTagAuthReqs.add(authRequest);
            resLists.add(authRequest.getResource());
        }

        //2.解析出语义arn
        List<RamAuthRequest> arnCanTagAuthReqs = new ArrayList<>(needTagAuthReqs.size());
        Map<String, ArnResult> arnResultMap = Collections.emptyMap();
        Map<String, ArnResult> needTagAuthMap = new HashMap<>(resLists.size());
        try {
            // All resources are resolved in one call; a resolve failure is logged with the full
            // resource list and rethrown, aborting the whole batch.
            arnResultMap = arnResolver.resolveArn(resLists);
        } catch (ArnResolveException e) {
            logger.error("arnResolveService.resolveArn,arnStrList:{} errorMsg:{}", JSON.toJSON(resLists), e.getMessage(), e);
            throw e;
        }
        for (RamAuthRequest needTagAuthReq : needTagAuthReqs) {
            String resource = needTagAuthReq.getResource();
            // One unresolved resource fails the whole list; since tags are only written in step 3,
            // no request has been changed at this point.
            if (!arnResultMap.containsKey(resource)) {
                throw new RamException("Arn resolve error,arnStr: " + resource + " is not resolved.");
            }

            ArnResult arnResult = arnResultMap.get(resource);
            // A resource whose ARN fails the check is skipped with a warning and keeps no tag
            // conditions, e.g. for resources [a, b] with b failing, only a gets tags.
            if (!TagAuthUtils.checkTagAuthArn(arnResult)) {
                logger.warn("ARN format warning,arnStr:{},arnResult:{},can not solver for tag auth.", resource, arnResult);
                continue;
            }

            arnCanTagAuthReqs.add(needTagAuthReq);
            // The map is keyed by resource string, so two requests on the same resource share one
            // entry, while both stay in the list and both receive the tags.
            needTagAuthMap.put(resource, arnResult);
        }

        //3.添加标签
        if(arnCanTagAuthReqs.isEmpty()){
            return;
        }
        addTagToAuthRequest(arnCanTagAuthReqs, needTagAuthMap);
    }


    /**
     * sub user类型,给ram请求添加标签
     *
     * @param authRequests 鉴权请求
     * @param parentUid    主账号uid
     * @param subUserId    子账号id
     * @param requestId    请求的唯一标识,也可以为空
     */
    private void addSourceTagToAuthReqForSubUser(List<RamAuthRequest> authRequests, String parentUid, String subUserId, String requestId) throws RamException {
        // The sub-user path needs no token decoding: the sub-user id is the gray id and the shared
        // resolver is used directly.
        addSourceTagToAuthRequest(authRequests, subUserId, this.arnResolveService);
    }


    /**
     * 给ram请求添加标签
     *
     * @param needTagAuthReqs 需要标签鉴权的请求
     * @param arnResultMap    资源arn与其解析结果的映射
     */
    private void addTagToAuthRequest(List<RamAuthRequest> needTagAuthReqs, Map<String, ArnResult> arnResultMap) throws RamException {

        // One query covers all resolved ARNs; the result maps each RequestKey to the tags found
        // for that resource.
        Map<ListTagResourcesRequest.RequestKey, List<InnerListTagsByResourceIdsResponse.TagResource>> result2TagMap = tagQueryFacadeService.queryTags(arnResultMap);
        for (RamAuthRequest authRequest : needTagAuthReqs) {
            String resourceArn = authRequest.getResource();
            if (!arnResultMap.containsKey(resourceArn)) {
                continue;
            }

            ArnResult arnResult = arnResultMap.get(resourceArn);
            // The key is rebuilt from the ArnResult with the same facade helpers: resource key,
            // owner id parsed as Long (a non-numeric id throws NumberFormatException), resource
            // type mapped for the call region, and that region. The lookup hits only if it equals
            // the key the query produced.
            ListTagResourcesRequest.RequestKey requestKey = new ListTagResourcesRequest.RequestKey(
                    arnResult.getResourceKey(),
                    Long.valueOf(arnResult.getResourceOwnerId()),
                    tagQueryFacadeService.getResourceTypeTransfer().transform(tagQueryFacadeService.getCallRegionId(arnResult.getRegionId()), arnResult.getServiceName(), arnResult.getResourceType()),
                    tagQueryFacadeService.getCallRegionId(arnResult.getRegionId()));

            // Resources for which the query returned no entry go on without tag conditions.
            if (!result2TagMap.containsKey(requestKey)) {
                continue;
            }
            List<InnerListTagsByResourceIdsResponse.TagResource> tagResources = result2TagMap.get(requestKey);
            for (InnerListTagsByResourceIdsResponse.TagResource tagResource : tagResources) {
                // Each tag becomes one condition, e.g. tag key env with value prod becomes
                // condition "acs:ResourceTag/env" = "prod".
                authRequest.putOtherCondition("acs:ResourceTag/" + tagResource.getTagKey(), tagResource.getTagValue());
            }
        }
    }


    @Override
    public void preCheckPermissionForSubUser(List<RamAuthRequest> authRequests, String parentUid, String subUserId, String requestId) throws RamException {
        // With the tag switch off, the requests pass through unchanged; the debug log shows them
        // after enrichment.
        if(tagAuthGrayService.isTagEnable()){
            addSourceTagToAuthReqForSubUser(authRequests, parentUid, subUserId, requestId);
            logger.debug("[RamSDKTagAuthDebugLog]after preCheckPermissionForSubUser, params: requests={}",JSON.toJSONString(authRequests));
        }
    }


    @Override
    public void preCheckPermissionForToken(List<RamAuthRequest> authRequests, String accessKeyId, String securityToken, String requestId) throws RamException {
        // Same switch as the sub-user path; when on, the token is decoded (if gray is enabled)
        // before tags are added.
        if(tagAuthGrayService.isTagEnable()){
            addSourceTagToAuthReqForToken(authRequests, accessKeyId, securityToken, requestId);
            logger.debug("[RamSDKTagAuthDebugLog]after preCheckPermissionForToken, params: requests={}", JSON.toJSONString(authRequests));
        }
    }


    /**
     * Nothing happens here; this processor does its token decoding inside
     * preCheckPermissionForToken instead.
     */
    @Override
    public void preDecodedStsToken(String stsAccessKeyId, String securityToken, String requestId) {
    }

    public String getSysRegionId() {
        return sysRegionId;
    }

    public TagAuthGrayService getTagAuthGrayService() {
        return tagAuthGrayService;
    }

    public StsTokenVerifier getStsTokenVerifier() {
        return stsTokenVerifier;
    }

    public ArnResolveService getArnResolveService() {
        return arnResolveService;
    }

    public TagQueryFacadeService getTagQueryFacadeService() {
        return tagQueryFacadeService;
    }

    public void setSysRegionId(String sysRegionId) {
        this.sysRegionId = sysRegionId;
    }

    /**
     * Replacing the gray service takes effect on the next call, since both the tag switch and the
     * gray checks read this field on every request.
     */
    public void setTagAuthGrayService(TagAuthGrayService tagAuthGrayService) {
        this.tagAuthGrayService = tagAuthGrayService;
    }

    /**
     * The replacement verifier is used for decoding and is handed to each token resolver created
     * afterwards.
     */
    public void setStsTokenVerifier(StsTokenVerifier stsTokenVerifier) {
        this.stsTokenVerifier = stsTokenVerifier;
    }

    /**
     * The replacement resolver serves the sub-user path directly and is wrapped per call on the
     * token path.
     */
    public void setArnResolveService(ArnResolveService arnResolveService) {
        this.arnResolveService = arnResolveService;
    }

    /**
     * The replacement facade supplies the tag query as well as the region and resource-type
     * mapping used to rebuild lookup keys.
     */
    public void setTagQueryFacadeService(TagQueryFacadeService tagQueryFacadeService) {
        this.tagQueryFacadeService = tagQueryFacadeService;
    }
}
