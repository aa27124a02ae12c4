/*
 * Extends the permission-check contract with role lookups and trusted-entity checks by parent uid
 * and role name, with overloads that take AuthRequestOptions, and with checks on an account that
 * take no caller identity. It also declares a family of isNeedConditionKey queries that answer
 * with a boolean for one condition key, one for each way of naming the caller. Every
 * implementation must also provide all methods of RamAuthChecker.
 */
package com.aliyun.ram;

import java.util.Map;

public interface RamAuthCheckerForSTS extends RamAuthChecker {


    /* -- STS Method -- */
    RoleInfoForSTS getRoleInfoForSTS(String parentUid, String roleName) throws RamException;

    /**
     * The caller is named by parent uid and role name instead of a sub-user or token, and
     * requestId is required, since no overload without it is declared.
     */
    RamAuthResult checkTrustedEntity(RamAuthRequest request, String parentUid, String roleName, String requestId) throws RamException;

    /* -- AuthRequestOptions Method -- */
    RamAuthResult checkPermissionForSubUser(RamAuthRequest request, String parentUid, String subUserId, String requestId,
                                            AuthRequestOptions requestOptions) throws RamException;

    /**
     * The options overloads exist only for the shape that takes a requestId, with
     * AuthRequestOptions added as the last parameter.
     */
    RamAuthResult checkPermissionForToken(RamAuthRequest request, String accessKeyId, String securityToken, String requestId,
                                          AuthRequestOptions requestOptions)
            throws RamException, MalformedStsTokenException;

    Map<String, RamAuthResult> batchCheckPermissionForSubUser(
            Map<String, RamAuthRequest> ramAuthRequestMap, String parentUid, String subUserId, String requestId, AuthRequestOptions requestOptions)
            throws RamException;

    Map<String, RamAuthResult> batchCheckPermissionForToken(
            Map<String, RamAuthRequest> ramAuthRequestMap, String accessKeyId, String securityToken, String requestId, AuthRequestOptions requestOptions)
            throws RamException, MalformedStsTokenException;


    /* -- CheckOnAccount Method  -- */
    RamAuthResult checkControlPolicyOnAccount(RamAuthRequest request, String requestId) throws RamException;
    /* -- NeedCondition Method -- */
    boolean isNeedConditionKeyWhenCheckForSubUser(RamAuthRequest request, String parentUid,
                                                         String subUserId, String conditionKey, String requestId) throws RamException;

    /**
     * Same query with AuthRequestOptions appended, mirroring the options form of
     * checkPermissionForSubUser.
     */
    boolean isNeedConditionKeyWhenCheckForSubUser(RamAuthRequest request, String parentUid,
                                                  String subUserId, String conditionKey, String requestId,
                                                  AuthRequestOptions requestOptions) throws RamException;

    /**
     * The token forms alone among these queries declare MalformedStsTokenException.
     */
    boolean isNeedConditionKeyWhenCheckForToken(RamAuthRequest request, String accessKeyId,
                                                       String securityToken, String conditionKey, String requestId) throws RamException, MalformedStsTokenException;

    boolean isNeedConditionKeyWhenCheckForToken(RamAuthRequest request, String accessKeyId,
                                                String securityToken, String conditionKey, String requestId,
                                                AuthRequestOptions requestOptions) throws RamException, MalformedStsTokenException;

    /**
     * The trusted-entity query has no options overload and, like checkTrustedEntity, names the
     * caller by parent uid and role name.
     */
    boolean isNeedConditionKeyWhenCheckTrustedEntity(RamAuthRequest request, String parentUid, String roleName, String conditionKey,
                                                     String requestId) throws RamException;

    /**
     * Takes no identity at all, matching checkControlPolicyOnAccount, which is likewise given only
     * a request and a requestId.
     */
    boolean isNeedConditionKeyWhenCheckOnAccount(RamAuthRequest request,
                                                        String conditionKey, String requestId) throws RamException;
}
