/*
 * Declares permission checks for two kinds of caller: a sub-user given by a parent uid and
 * sub-user id, and a caller given by an access key id and security token. Requests come in four
 * shapes: single, batch, multi-version and multi-version batch. Current checks return
 * RamAuthResult or BatchRamAuthResult. Deprecated forms keep older signatures with long ids,
 * returning PolicyEvaluator.Effect, RamAuthResponseList or a Map. Alongside the checks sit token
 * decoding, a String lookup by parent and sub-user id, a boolean setting per ConfigItemKeyEnum,
 * and shutdown.
 */
package com.aliyun.ram;

import com.aliyun.ram.common.ConfigItemKeyEnum;
import com.aliyun.ram.evaluator.PolicyEvaluator;

import java.util.Map;

/**
 * Contract for permission checks on sub-users and on tokens. Each request shape comes with and
 * without a requestId argument. Among the check methods, only the token forms also declare
 * MalformedStsTokenException. Any method added here must be implemented by every implementation,
 * including those of RamAuthCheckerForSTS.
 */
public interface RamAuthChecker {
    /* -- RamAuthRequest : Single request API -- */
    RamAuthResult checkPermissionForSubUser(RamAuthRequest request, String parentUid, String subUserId) throws RamException;
    RamAuthResult checkPermissionForSubUser(RamAuthRequest request, String parentUid, String subUserId, String requestId)
            throws RamException;
    /**
     * The caller is given as an access key id and security token pair in place of the parent and
     * sub-user ids.
     */
    RamAuthResult checkPermissionForToken(RamAuthRequest request, String accessKeyId, String securityToken)
            throws RamException, MalformedStsTokenException;
    RamAuthResult checkPermissionForToken(RamAuthRequest request, String accessKeyId, String securityToken, String requestId)
            throws RamException, MalformedStsTokenException;

    /* -- BatchRamAuthRequest : Batch request API -- */
    BatchRamAuthResult batchCheckPermissionForSubUser(BatchRamAuthRequest batchRequest, String parentUid, String subUserId)
            throws RamException;
    /**
     * A whole BatchRamAuthRequest yields one BatchRamAuthResult, not one RamAuthResult per entry.
     */
    BatchRamAuthResult batchCheckPermissionForSubUser(BatchRamAuthRequest batchRequest, String parentUid, String subUserId, String requestId)
            throws RamException;
    BatchRamAuthResult batchCheckPermissionForToken(BatchRamAuthRequest batchRequest, String accessKeyId, String securityToken)
            throws RamException, MalformedStsTokenException;
    BatchRamAuthResult batchCheckPermissionForToken(BatchRamAuthRequest batchRequest, String accessKeyId, String securityToken,
                                                    String requestId) throws RamException, MalformedStsTokenException;


    /* -- MultiVersionRamAuthRequest : Multi Version Single request API -- */
    RamAuthResult checkPermissionForSubUser(MultiVersionRamAuthRequest multiVersionRequest, String parentUid, String subUserId)
            throws RamException;
    /**
     * A multi-version request still returns the same RamAuthResult type as the plain
     * RamAuthRequest forms, so callers handle both shapes alike.
     */
    RamAuthResult checkPermissionForSubUser(MultiVersionRamAuthRequest multiVersionRequest, String parentUid, String subUserId, String requestId)
            throws RamException;
    RamAuthResult checkPermissionForToken(MultiVersionRamAuthRequest multiVersionRequest, String accessKeyId, String securityToken)
            throws RamException, MalformedStsTokenException;
    RamAuthResult checkPermissionForToken(MultiVersionRamAuthRequest multiVersionRequest, String accessKeyId, String securityToken, String requestId)
            throws RamException, MalformedStsTokenException;

    /* -- MultiVersionBatchRamAuthRequest : Multi Version Batch request API -- */
    BatchRamAuthResult batchCheckPermissionForSubUser(MultiVersionBatchRamAuthRequest batchRequest, String parentUid, String subUserId)
            throws RamException;
    /**
     * Multi-version batches return the same BatchRamAuthResult type as plain batches.
     */
    BatchRamAuthResult batchCheckPermissionForSubUser(MultiVersionBatchRamAuthRequest batchRequest, String parentUid, String subUserId, String requestId)
            throws RamException;
    BatchRamAuthResult batchCheckPermissionForToken(MultiVersionBatchRamAuthRequest batchRequest, String accessKeyId, String securityToken)
            throws RamException, MalformedStsTokenException;
    BatchRamAuthResult batchCheckPermissionForToken(MultiVersionBatchRamAuthRequest batchRequest, String accessKeyId, String securityToken,
                                                    String requestId) throws RamException, MalformedStsTokenException;



    /* -- Deprecated -- */
    @Deprecated
    PolicyEvaluator.Effect checkPermissonForSubUser(RamAuthRequest request, long parentUid, long subUserId) throws RamException;
    /**
     * checkPermisson is a separate method name from checkPermission, so these are not overloads of
     * the current checks. They take the ids as long rather than String and return only a
     * PolicyEvaluator.Effect.
     */
    @Deprecated
    PolicyEvaluator.Effect checkPermissonForSubUser(RamAuthRequest request, long parentUid, long subUserId, String requestId)
            throws RamException;
    @Deprecated
    PolicyEvaluator.Effect checkPermissonForToken(RamAuthRequest request, String accessKeyId, String securityToken)
            throws RamException, MalformedStsTokenException;
    @Deprecated
    PolicyEvaluator.Effect checkPermissonForToken(RamAuthRequest request, String accessKeyId, String securityToken, String requestId)
            throws RamException, MalformedStsTokenException;

    /**
     * Multi-version requests in the deprecated form also take long ids and return a bare
     * PolicyEvaluator.Effect.
     */
    @Deprecated
    PolicyEvaluator.Effect checkPermissonForSubUser(MultiVersionRamAuthRequest multiVersionRequest, long parentUid, long subUserId)
            throws RamException;
    @Deprecated
    PolicyEvaluator.Effect checkPermissonForSubUser(MultiVersionRamAuthRequest multiVersionRequest, long parentUid, long subUserId, String requestId)
            throws RamException;


    /**
     * Token variant of the deprecated multi-version check; only the request type differs from the
     * deprecated RamAuthRequest token form.
     */
    @Deprecated
    PolicyEvaluator.Effect checkPermissonForToken(MultiVersionRamAuthRequest multiVersionRequest, String accessKeyId, String securityToken)
            throws RamException, MalformedStsTokenException;

    @Deprecated
    PolicyEvaluator.Effect checkPermissonForToken(MultiVersionRamAuthRequest multiVersionRequest, String accessKeyId, String securityToken, String requestId)
            throws RamException, MalformedStsTokenException;


    /* -- Others API -- */
    String getPolicyString(long parentUid, long subUserId) throws RamException;

    /**
     * These overload the current batchCheckPermissionForSubUser through the first parameter type,
     * RamAuthRequestList, and return a RamAuthResponseList; ids are long here.
     */
    @Deprecated
    RamAuthResponseList batchCheckPermissionForSubUser(
            RamAuthRequestList ramAuthRequestList, long parentUid, long subUserId) throws RamException;

    @Deprecated
    RamAuthResponseList batchCheckPermissionForSubUser(
            RamAuthRequestList ramAuthRequestList, long parentUid, long subUserId, String requestId)
            throws RamException;

    /**
     * Token forms of the list batch keep the String access key id and token, since only the
     * sub-user ids changed type between the old and current signatures.
     */
    @Deprecated
    RamAuthResponseList batchCheckPermissionForToken(
            RamAuthRequestList ramAuthRequestList, String accessKeyId, String securityToken)
            throws RamException, MalformedStsTokenException;

    @Deprecated
    RamAuthResponseList batchCheckPermissionForToken(
            RamAuthRequestList ramAuthRequestList, String accessKeyId, String securityToken, String requestId)
            throws RamException, MalformedStsTokenException;

    /**
     * The multi-version list batch returns the same RamAuthResponseList type as the plain list
     * form.
     */
    @Deprecated
    RamAuthResponseList batchCheckPermissionForSubUser(
            MultiVersionRamAuthRequestList multiVersionRamAuthRequestList, long parentUid, long subUserId) throws RamException;

    @Deprecated
    RamAuthResponseList batchCheckPermissionForSubUser(
            MultiVersionRamAuthRequestList multiVersionRamAuthRequestList, long parentUid, long subUserId, String requestId)
            throws RamException;

    @Deprecated
    RamAuthResponseList batchCheckPermissionForToken(
            MultiVersionRamAuthRequestList multiVersionRamAuthRequestList, String accessKeyId, String securityToken)
            throws RamException, MalformedStsTokenException;

    @Deprecated
    RamAuthResponseList batchCheckPermissionForToken(
            MultiVersionRamAuthRequestList multiVersionRamAuthRequestList, String accessKeyId, String securityToken, String requestId)
            throws RamException, MalformedStsTokenException;

    /**
     * Requests go in keyed by String and RamAuthResult values come back in a Map with String keys;
     * the ids here are String, as in the current methods.
     */
    @Deprecated
    Map<String, RamAuthResult> batchCheckPermissionForSubUser(
            Map<String, RamAuthRequest> ramAuthRequestMap, String parentUid, String subUserId)
            throws RamException;

    @Deprecated
    Map<String, RamAuthResult> batchCheckPermissionForSubUser(
            Map<String, RamAuthRequest> ramAuthRequestMap, String parentUid, String subUserId, String requestId)
            throws RamException;

    /**
     * RamAuthCheckerForSTS adds a variant of this token Map form that also takes
     * AuthRequestOptions, and that variant is not marked deprecated.
     */
    @Deprecated
    Map<String, RamAuthResult> batchCheckPermissionForToken(
            Map<String, RamAuthRequest> ramAuthRequestMap, String accessKeyId, String securityToken)
            throws RamException, MalformedStsTokenException;

    @Deprecated
    Map<String, RamAuthResult> batchCheckPermissionForToken(
            Map<String, RamAuthRequest> ramAuthRequestMap, String accessKeyId, String securityToken, String requestId)
            throws RamException, MalformedStsTokenException;
    /**
     * Takes only the access key id and security token, with no RamAuthRequest, and declares both
     * checked exceptions used by the token checks.
     */
    DecodedStsToken decodedStsToken(String accessKeyId, String securityToken) throws MalformedStsTokenException,
            RamException;

    DecodedStsToken decodedStsToken(String accessKeyId, String securityToken, String requestId)
            throws MalformedStsTokenException, RamException;

    /**
     * The only method here that declares InterruptedException; callers must catch or pass it on.
     */
    void shutdown() throws InterruptedException;

    /**
     * The only method here that declares no checked exception; it returns nothing, and each
     * setting is a boolean chosen by a ConfigItemKeyEnum key.
     */
    void configItem(ConfigItemKeyEnum key, boolean value);
}
