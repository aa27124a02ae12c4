package com.aliyun.ram.ext;

import com.aliyun.ram.RamAuthRequest;
import com.aliyun.ram.RamException;

import java.util.List;

/**
 * Hooks called before a permission check. An implementation may change the given requests in
 * place, for example by adding conditions. Throwing RamException aborts the check when run through
 * RamAuthExtBatchProcessor.
 */
public interface RamAuthExtProcessor {

    /**
     * @param authRequests    鉴权请求
     * @param parentUid       主账号UID
     * @param subUserId       子用户ID
     * @param requestId       请求ID
     * @throws RamException 异常
     */
    void preCheckPermissionForSubUser(List<RamAuthRequest> authRequests, String parentUid, String subUserId, String requestId)
            throws RamException;

    /**
     * @param authRequests      鉴权请求
     * @param stsAccessKeyId    stsAccessKeyId
     * @param securityToken     securityToken
     * @param requestId         requestId
     * @throws RamException     异常
     */
    void preCheckPermissionForToken(List<RamAuthRequest> authRequests, String stsAccessKeyId, String securityToken,
            String requestId) throws RamException;

    /**
     * @param stsAccessKeyId  securityToken ID
     * @param securityToken   securityToken
     * @param requestId       requestId
     * @throws RamException   ram exception
     */
    void preDecodedStsToken(String stsAccessKeyId, String securityToken, String requestId)
            throws RamException;
}
