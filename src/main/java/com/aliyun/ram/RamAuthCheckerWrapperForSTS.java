/*
 * Implements the STS-facing checker interface by forwarding each call to one
 * RamAuthCheckerImplProV2 built from the RamBuilder given to the constructor, so all evaluation
 * and configuration state lives in that delegate. Most methods pass their arguments through
 * unchanged and return the delegate's result as is. The two token condition-key methods are the
 * exception: they first decode the raw security token through the delegate, then hand the decoded
 * token, not the string, to the evaluation call. Settings changed through configItem and teardown
 * through shutdown go to the same delegate, so they reach every other method here.
 */
package com.aliyun.ram;

import com.aliyun.ram.common.ConfigItemKeyEnum;
import com.aliyun.ram.evaluator.PolicyEvaluator;

import java.util.Map;

/**
 * Overloads come in families that add requestId and then AuthRequestOptions; a shorter form calls
 * the delegate's matching shorter form rather than filling in defaults here, so any default
 * requestId or options are chosen by the delegate.
 */
public class RamAuthCheckerWrapperForSTS implements RamAuthCheckerForSTS {

    /**
     * Assigned only in the constructor and the only state this wrapper holds; every method
     * dereferences it, so it must be non-null once construction returns.
     */
    RamAuthCheckerImplProV2 ramAuthCheckerImplProV2;

    public RamAuthCheckerWrapperForSTS(RamBuilder ramBuilder) {
        // The delegate comes from its static factory with the whole builder, so every setting the
        // builder carries reaches the delegate; an unchecked exception thrown by create leaves
        // this constructor and no wrapper is made.
        this.ramAuthCheckerImplProV2 = RamAuthCheckerImplProV2.create(ramBuilder);
    }

    /**
     * Sub-user check with parentUid and subUserId as strings; the delegate's RamAuthResult is
     * returned unchanged.
     */
    @Override
    public RamAuthResult checkPermissionForSubUser(RamAuthRequest authRequest, String parentUid, String subUserId) throws RamException {
        return ramAuthCheckerImplProV2.checkPermissionForSubUser(authRequest, parentUid, subUserId);
    }

    /**
     * Passes the caller's requestId to the delegate instead of leaving it to the delegate's
     * shorter overload.
     */
    @Override
    public RamAuthResult checkPermissionForSubUser(RamAuthRequest authRequest, String parentUid, String subUserId, String requestId) throws RamException {
        return ramAuthCheckerImplProV2.checkPermissionForSubUser(authRequest, parentUid, subUserId, requestId);
    }

    /**
     * The raw accessKeyId and securityToken are forwarded undecoded, so any decoding and any
     * MalformedStsTokenException come from the delegate.
     */
    @Override
    public RamAuthResult checkPermissionForToken(RamAuthRequest authRequest, String accessKeyId, String securityToken) throws RamException, MalformedStsTokenException {
        return ramAuthCheckerImplProV2.checkPermissionForToken(authRequest, accessKeyId, securityToken);
    }

    @Override
    public RamAuthResult checkPermissionForToken(RamAuthRequest authRequest, String accessKeyId, String securityToken, String requestId) throws RamException, MalformedStsTokenException {
        return ramAuthCheckerImplProV2.checkPermissionForToken(authRequest, accessKeyId, securityToken, requestId);
    }

    /**
     * Account-level control-policy check: no user or token identity is supplied, only the request
     * and requestId.
     */
    @Override
    public RamAuthResult checkControlPolicyOnAccount(RamAuthRequest authRequest, String requestId) throws RamException {
        return ramAuthCheckerImplProV2.checkControlPolicyOnAccount(authRequest, requestId);
    }

    /**
     * Trusted-entity check for the role named roleName under parentUid.
     */
    @Override
    public RamAuthResult checkTrustedEntity(RamAuthRequest authRequest, String parentUid, String roleName, String requestId) throws RamException {
        return ramAuthCheckerImplProV2.checkTrustedEntity(authRequest, parentUid, roleName, requestId);
    }

    /**
     * Batch request form; the delegate returns one BatchRamAuthResult covering the whole batch
     * rather than a result per call here.
     */
    @Override
    public BatchRamAuthResult batchCheckPermissionForSubUser(BatchRamAuthRequest batchAuthRequest, String parentUid, String subUserId) throws RamException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForSubUser(batchAuthRequest, parentUid, subUserId);
    }

    @Override
    public BatchRamAuthResult batchCheckPermissionForSubUser(BatchRamAuthRequest batchAuthRequest, String parentUid, String subUserId, String requestId) throws RamException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForSubUser(batchAuthRequest, parentUid, subUserId, requestId);
    }

    /**
     * Token form of the batch check; as with the single check, the token string is passed
     * undecoded.
     */
    @Override
    public BatchRamAuthResult batchCheckPermissionForToken(BatchRamAuthRequest batchAuthRequest, String accessKeyId, String securityToken) throws RamException, MalformedStsTokenException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForToken(batchAuthRequest, accessKeyId, securityToken);
    }

    @Override
    public BatchRamAuthResult batchCheckPermissionForToken(BatchRamAuthRequest batchAuthRequest, String accessKeyId, String securityToken, String requestId) throws RamException, MalformedStsTokenException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForToken(batchAuthRequest, accessKeyId, securityToken, requestId);
    }

    /**
     * Map form: the returned map is built by the delegate, so which keys it holds is decided
     * there, not here.
     */
    @Override
    public Map<String, RamAuthResult> batchCheckPermissionForSubUser(Map<String, RamAuthRequest> authRequestMap, String parentUid, String subUserId) throws RamException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForSubUser(authRequestMap, parentUid, subUserId);
    }

    @Override
    public Map<String, RamAuthResult> batchCheckPermissionForSubUser(Map<String, RamAuthRequest> authRequestMap, String parentUid, String subUserId, String requestId) throws RamException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForSubUser(authRequestMap, parentUid, subUserId, requestId);
    }

    /**
     * AuthRequestOptions goes last, the same position the delegate's overload expects, so no
     * reordering is needed here.
     */
    @Override
    public Map<String, RamAuthResult> batchCheckPermissionForSubUser(Map<String, RamAuthRequest> authRequestMap, String parentUid, String subUserId, String requestId, AuthRequestOptions authRequestOptions) throws RamException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForSubUser(authRequestMap, parentUid, subUserId, requestId, authRequestOptions);
    }

    @Override
    public Map<String, RamAuthResult> batchCheckPermissionForToken(Map<String, RamAuthRequest> authRequestMap, String accessKeyId, String securityToken) throws RamException, MalformedStsTokenException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForToken(authRequestMap, accessKeyId, securityToken);
    }

    @Override
    public Map<String, RamAuthResult> batchCheckPermissionForToken(Map<String, RamAuthRequest> authRequestMap, String accessKeyId, String securityToken, String requestId) throws RamException, MalformedStsTokenException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForToken(authRequestMap, accessKeyId, securityToken, requestId);
    }

    /**
     * The flag is not stored in this wrapper; it is set on the delegate, so it takes effect for
     * later calls made through any method of this class.
     */
    @Override
    public void configItem(ConfigItemKeyEnum itemKey, boolean value) {
        ramAuthCheckerImplProV2.configItem(itemKey, value);
    }

    @Override
    public Map<String, RamAuthResult> batchCheckPermissionForToken(Map<String, RamAuthRequest> authRequestMap, String accessKeyId, String securityToken, String requestId, AuthRequestOptions authRequestOptions) throws RamException, MalformedStsTokenException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForToken(authRequestMap, accessKeyId, securityToken, requestId, authRequestOptions);
    }

    /**
     * Unlike the string-based checks, parentUid and subUserId are long here; the policy text comes
     * straight from the delegate.
     */
    @Override
    public String getPolicyString(long parentUid, long subUserId) throws RamException {
        return ramAuthCheckerImplProV2.getPolicyString(parentUid, subUserId);
    }

    /**
     * Decodes the token only; no permission check is made.
     */
    @Override
    public DecodedStsToken decodedStsToken(String stsAccessKeyId, String securityToken) throws MalformedStsTokenException, RamException {
        return ramAuthCheckerImplProV2.decodedStsToken(stsAccessKeyId, securityToken);
    }

    /**
     * Same decoding, with the caller's requestId passed along.
     */
    @Override
    public DecodedStsToken decodedStsToken(String stsAccessKeyId, String securityToken, String requestId) throws MalformedStsTokenException, RamException {
        return ramAuthCheckerImplProV2.decodedStsToken(stsAccessKeyId, securityToken, requestId);
    }

    /**
     * List forms take parentUid and subUserId as long and return a RamAuthResponseList from the
     * delegate.
     */
    @Override
    public RamAuthResponseList batchCheckPermissionForSubUser(RamAuthRequestList ramAuthRequestList, long parentUid, long subUserId) throws RamException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForSubUser(ramAuthRequestList, parentUid, subUserId);
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForSubUser(RamAuthRequestList ramAuthRequestList, long parentUid, long subUserId, String requestId) throws RamException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForSubUser(ramAuthRequestList, parentUid, subUserId, requestId);
    }

    /**
     * Token list form; token strings pass through undecoded.
     */
    @Override
    public RamAuthResponseList batchCheckPermissionForToken(RamAuthRequestList ramAuthRequestList, String accessKeyId, String securityToken) throws RamException, MalformedStsTokenException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForToken(ramAuthRequestList, accessKeyId, securityToken);
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForToken(RamAuthRequestList ramAuthRequestList, String accessKeyId, String securityToken, String requestId) throws RamException, MalformedStsTokenException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForToken(ramAuthRequestList, accessKeyId, securityToken, requestId);
    }

    /**
     * Single token check with both requestId and AuthRequestOptions, forwarded in the same order.
     */
    @Override
    public RamAuthResult checkPermissionForToken(RamAuthRequest authRequest, String accessKeyId, String securityToken, String requestId, AuthRequestOptions authRequestOptions) throws RamException, MalformedStsTokenException {
        return ramAuthCheckerImplProV2.checkPermissionForToken(authRequest, accessKeyId, securityToken, requestId, authRequestOptions);
    }

    /**
     * Sub-user counterpart of the options overload above.
     */
    @Override
    public RamAuthResult checkPermissionForSubUser(RamAuthRequest authRequest, String parentUid, String subUserId, String requestId, AuthRequestOptions authRequestOptions) throws RamException {
        return ramAuthCheckerImplProV2.checkPermissionForSubUser(authRequest,parentUid,subUserId,requestId,authRequestOptions);
    }

    /**
     * Role lookup for STS under parentUid; the RoleInfoForSTS is the delegate's object, returned
     * as is.
     */
    @Override
    public RoleInfoForSTS getRoleInfoForSTS(String parentUid, String roleName) throws RamException {
        return ramAuthCheckerImplProV2.getRoleInfoForSTS(parentUid, roleName);
    }

   /**
    * Returns the delegate's verdict on whether conditionKey is needed to evaluate this request for
    * the sub-user.
    */
   @Override
   public boolean isNeedConditionKeyWhenCheckForSubUser(RamAuthRequest authRequest, String parentUid, String subUserId, String conditionKey, String requestId) throws RamException {
       return ramAuthCheckerImplProV2.isNeedConditionKeyWhenCheckForSubUser(authRequest, parentUid, subUserId, conditionKey, requestId);
   }

   @Override
   public boolean isNeedConditionKeyWhenCheckForSubUser(RamAuthRequest authRequest, String parentUid, String subUserId, String conditionKey, String requestId, AuthRequestOptions authRequestOptions) throws RamException {
       // The delegate's overload takes authRequestOptions before requestId, the reverse of this
       // method's parameter order, so the two are swapped in this call; both are still passed.
       return ramAuthCheckerImplProV2.isNeedConditionKeyWhenCheckForSubUser(authRequest, parentUid, subUserId, conditionKey, authRequestOptions, requestId);
   }

   @Override
   public boolean isNeedConditionKeyWhenCheckForToken(RamAuthRequest authRequest, String accessKeyId, String securityToken, String conditionKey, String requestId) throws RamException, MalformedStsTokenException {

       // The token is decoded first with the two-argument overload, without requestId; a
       // MalformedStsTokenException or RamException from decoding leaves the method before any
       // condition-key evaluation starts.
       DecodedStsToken decodedStsToken = ramAuthCheckerImplProV2.decodedStsToken(accessKeyId, securityToken);
       // The delegate receives the DecodedStsToken together with the accessKeyId, not the raw
       // securityToken string.
       return ramAuthCheckerImplProV2.isNeedConditionKeyWhenCheckForToken(authRequest, accessKeyId, decodedStsToken, conditionKey, requestId);
   }

   @Override
   public boolean isNeedConditionKeyWhenCheckForToken(RamAuthRequest authRequest, String accessKeyId, String securityToken, String conditionKey, String requestId, AuthRequestOptions authRequestOptions) throws RamException, MalformedStsTokenException {
       // Same decode step as the overload above, again without passing requestId to decoding.
       DecodedStsToken decodedStsToken = ramAuthCheckerImplProV2.decodedStsToken(accessKeyId, securityToken);
       // As in the sub-user overload, the delegate expects authRequestOptions before requestId.
       return ramAuthCheckerImplProV2.isNeedConditionKeyWhenCheckForToken(authRequest, accessKeyId, decodedStsToken, conditionKey, authRequestOptions, requestId);
   }

   /**
    * Account-level form: only the request, the condition key and requestId are needed.
    */
   @Override
   public boolean isNeedConditionKeyWhenCheckOnAccount(RamAuthRequest authRequest, String conditionKey, String requestId) throws RamException {
       return ramAuthCheckerImplProV2.isNeedConditionKeyWhenCheckOnAccount(authRequest, conditionKey, requestId);
   }

   /**
    * Trusted-entity form, identifying the role by parentUid and roleName.
    */
   @Override
   public boolean isNeedConditionKeyWhenCheckTrustedEntity(RamAuthRequest authRequest, String parentUid, String roleName, String conditionKey, String requestId) throws RamException {
       return ramAuthCheckerImplProV2.isNeedConditionKeyWhenCheckTrustedEntity(authRequest, parentUid, roleName, conditionKey, requestId);
   }

    /**
     * MultiVersionRamAuthRequest overloads mirror the RamAuthRequest ones one for one and forward
     * the same way.
     */
    @Override
    public RamAuthResult checkPermissionForSubUser(MultiVersionRamAuthRequest authRequest, String parentUid, String subUserId) throws RamException {
        return ramAuthCheckerImplProV2.checkPermissionForSubUser(authRequest, parentUid, subUserId);
    }

    @Override
    public RamAuthResult checkPermissionForSubUser(MultiVersionRamAuthRequest authRequest, String parentUid, String subUserId, String requestId) throws RamException {
        return ramAuthCheckerImplProV2.checkPermissionForSubUser(authRequest, parentUid, subUserId, requestId);
    }

    @Override
    public RamAuthResult checkPermissionForToken(MultiVersionRamAuthRequest authRequest, String accessKeyId, String securityToken) throws RamException, MalformedStsTokenException {
        return ramAuthCheckerImplProV2.checkPermissionForToken(authRequest, accessKeyId, securityToken);
    }

    @Override
    public RamAuthResult checkPermissionForToken(MultiVersionRamAuthRequest authRequest, String accessKeyId, String securityToken, String requestId) throws RamException, MalformedStsTokenException {
        return ramAuthCheckerImplProV2.checkPermissionForToken(authRequest, accessKeyId, securityToken, requestId);
    }

    /**
     * Multi-version list forms, again with long ids and a RamAuthResponseList result.
     */
    @Override
    public RamAuthResponseList batchCheckPermissionForSubUser(MultiVersionRamAuthRequestList ramAuthRequestList, long parentUid, long subUserId) throws RamException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForSubUser(ramAuthRequestList, parentUid, subUserId);
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForSubUser(MultiVersionRamAuthRequestList ramAuthRequestList, long parentUid, long subUserId, String requestId) throws RamException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForSubUser(ramAuthRequestList, parentUid, subUserId, requestId);
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForToken(MultiVersionRamAuthRequestList ramAuthRequestList, String accessKeyId, String securityToken) throws RamException, MalformedStsTokenException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForToken(ramAuthRequestList, accessKeyId, securityToken);
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForToken(MultiVersionRamAuthRequestList ramAuthRequestList, String accessKeyId, String securityToken, String requestId) throws RamException, MalformedStsTokenException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForToken(ramAuthRequestList, accessKeyId, securityToken, requestId);
    }

    /**
     * Multi-version batch forms returning a BatchRamAuthResult.
     */
    @Override
    public BatchRamAuthResult batchCheckPermissionForSubUser(MultiVersionBatchRamAuthRequest batchAuthRequest, String parentUid, String subUserId) throws RamException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForSubUser(batchAuthRequest, parentUid, subUserId);
    }

    @Override
    public BatchRamAuthResult batchCheckPermissionForSubUser(MultiVersionBatchRamAuthRequest batchAuthRequest, String parentUid, String subUserId, String requestId) throws RamException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForSubUser(batchAuthRequest, parentUid, subUserId, requestId);
    }

    @Override
    public BatchRamAuthResult batchCheckPermissionForToken(MultiVersionBatchRamAuthRequest batchAuthRequest, String accessKeyId, String securityToken) throws RamException, MalformedStsTokenException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForToken(batchAuthRequest, accessKeyId, securityToken);
    }

    @Override
    public BatchRamAuthResult batchCheckPermissionForToken(MultiVersionBatchRamAuthRequest batchAuthRequest, String accessKeyId, String securityToken, String requestId) throws RamException, MalformedStsTokenException {
        return ramAuthCheckerImplProV2.batchCheckPermissionForToken(batchAuthRequest, accessKeyId, securityToken, requestId);
    }

    /**
     * The checkPermisson family returns a PolicyEvaluator.Effect instead of a RamAuthResult, with
     * parentUid and subuserId as long.
     */
    @Override
    public PolicyEvaluator.Effect checkPermissonForSubUser(RamAuthRequest authRequest, long parentUid, long subuserId) throws RamException {
        return this.ramAuthCheckerImplProV2.checkPermissonForSubUser(authRequest, parentUid, subuserId);
    }

    @Override
    public PolicyEvaluator.Effect checkPermissonForSubUser(RamAuthRequest authRequest, long parentUid, long subuserId, String requestId) throws RamException {
        return this.ramAuthCheckerImplProV2.checkPermissonForSubUser(authRequest, parentUid, subuserId, requestId);
    }

    /**
     * Token form of the Effect check; the token string is forwarded undecoded.
     */
    @Override
    public PolicyEvaluator.Effect checkPermissonForToken(RamAuthRequest authRequest, String accessKeyId, String securityToken) throws RamException, MalformedStsTokenException {
        return this.ramAuthCheckerImplProV2.checkPermissonForToken(authRequest, accessKeyId, securityToken);
    }

    @Override
    public PolicyEvaluator.Effect checkPermissonForToken(RamAuthRequest authRequest, String accessKeyId, String securityToken, String requestId) throws RamException, MalformedStsTokenException {
        return this.ramAuthCheckerImplProV2.checkPermissonForToken(authRequest, accessKeyId, securityToken, requestId);
    }

    /**
     * Multi-version Effect checks, forwarded like the plain ones above.
     */
    @Override
    public PolicyEvaluator.Effect checkPermissonForSubUser(MultiVersionRamAuthRequest authRequest, long parentUid, long subuserId) throws RamException {
        return this.ramAuthCheckerImplProV2.checkPermissonForSubUser(authRequest, parentUid, subuserId);
    }

    @Override
    public PolicyEvaluator.Effect checkPermissonForSubUser(MultiVersionRamAuthRequest authRequest, long parentUid, long subuserId, String requestId) throws RamException {
        return this.ramAuthCheckerImplProV2.checkPermissonForSubUser(authRequest, parentUid, subuserId, requestId);
    }

    @Override
    public PolicyEvaluator.Effect checkPermissonForToken(MultiVersionRamAuthRequest authRequest, String accessKeyId, String securityToken) throws RamException, MalformedStsTokenException {
        return this.ramAuthCheckerImplProV2.checkPermissonForToken(authRequest, accessKeyId, securityToken);
    }

    @Override
    public PolicyEvaluator.Effect checkPermissonForToken(MultiVersionRamAuthRequest authRequest, String accessKeyId, String securityToken, String requestId) throws RamException, MalformedStsTokenException {
        return this.ramAuthCheckerImplProV2.checkPermissonForToken(authRequest, accessKeyId, securityToken, requestId);
    }

    /**
     * The wrapper holds nothing besides the delegate, so shutting it down is the whole teardown;
     * InterruptedException from the delegate passes straight to the caller.
     */
    @Override
    public void shutdown() throws InterruptedException {
        ramAuthCheckerImplProV2.shutdown();
    }
}
