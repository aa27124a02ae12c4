/*
 * Collects the identity, request id and auth request of one permission check, then turns an
 * outcome into an AuthSample. The with... setters return the builder so calls can be chained. The
 * build methods differ only in how the check-permission message is produced: from a policy Effect,
 * from an STS token exception or from an internal exception. buildWithCheckPermissionMessage then
 * copies the collected fields into a new sample. withRamAuthRequest must be called before any
 * build method, because the request is converted with asMap without a null check.
 */
package com.aliyun.ram.authsample;

import com.aliyun.ram.ExpiredStsTokenException;
import com.aliyun.ram.MalformedStsTokenException;
import com.aliyun.ram.RamAuthRequest;
import com.aliyun.ram.common.CheckPermissionActionEnum;
import com.aliyun.ram.evaluator.PolicyEvaluator;

/**
 * 构造AuthSample
 */
public class AuthSampleBuilder {

    /**
     * 对应策略评估结果
     */
    static final String CHECK_PERMISSION_MESSAGE_PASS = "PASS";
    /**
     * Sent for DENY, while EXPLICIT_DENY gets its own message.
     */
    static final String CHECK_PERMISSION_MESSAGE_NO_PERMISSION = "NoPermission";
    static final String CHECK_PERMISSION_MESSAGE_EXPLICIT_DENY = "ExplicitDeny";

    /**
     * 对应token相关异常
     */
    static final String CHECK_PERMISSION_MESSAGE_TOKEN_EXPIRED = "TokenExpired";
    static final String CHECK_PERMISSION_MESSAGE_MALFORMED_TOKEN = "MalformedToken";

    /**
     * 内部错误
     */
    static final String CHECK_PERMISSION_MESSAGE_INTERNAL_ERROR = "InternalError";

    AuthSample.SubUserInfo subUserInfo;

    AuthSample.StsToken stsToken;

    String requestId;

    RamAuthRequest ramAuthRequest;

    PolicyEvaluator.Effect effect;

    Exception exception;

    /**
     * 创建构造器
     */
    public static AuthSampleBuilder create() {
        return new AuthSampleBuilder();
    }

    public AuthSampleBuilder withSubUser(long parentUid, long subUserId) {
        // Ids are stored as decimal strings, so both overloads produce the same kind of
        // SubUserInfo.
        this.subUserInfo = new AuthSample.SubUserInfo(Long.toString(parentUid), Long.toString(subUserId));
        return this;
    }

    public AuthSampleBuilder withSubUser(String parentUid, String subUserId) {
        this.subUserInfo = new AuthSample.SubUserInfo(parentUid, subUserId);
        return this;
    }

    /**
     * 设置STS token信息
     */
    public AuthSampleBuilder withStsToken(String accessKeyId, String securityToken) {
        this.stsToken = new AuthSample.StsToken(accessKeyId, securityToken);
        return this;
    }

    /**
     * 设置request id
     */
    public AuthSampleBuilder withRequetsId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    /**
     * 设置鉴权请求
     */
    public AuthSampleBuilder withRamAuthRequest(RamAuthRequest ramAuthRequest) {
        this.ramAuthRequest = ramAuthRequest;
        return this;
    }

    /**
     * 用于根据构造AuthSample, 正常鉴权流程的通过和拒绝
     */
    public AuthSample buildWithEffect(PolicyEvaluator.Effect effect) {
        return buildWithCheckPermissionMessage(getCheckPermissionMessageByEffect(effect));
    }

    /**
     * 构造AuthSample, stsToken异常情况
     */
    public AuthSample buildWithTokenException(MalformedStsTokenException e) {
        return buildWithCheckPermissionMessage(getCheckPermissionMessageByTokenException(e));
    }

    /**
     * 构造AuthSample, 内部异常情况
     */
    public AuthSample buildWithInternalException(Exception e) {
        // A null exception message gives "InternalError: null" through string concatenation.
        return buildWithCheckPermissionMessage(CHECK_PERMISSION_MESSAGE_INTERNAL_ERROR + ": " + e.getMessage());
    }

    private AuthSample buildWithCheckPermissionMessage(String checkPermissionMessage) {
        AuthSample authSample = new AuthSample();
        // When both a sub-user and an STS token were set, the token branch runs second and its
        // action wins, while both nested objects stay on the sample.
        if (this.subUserInfo != null) {
            authSample.setAction(CheckPermissionActionEnum.SUB_USER.getValue());
            authSample.setSubUserInfo(this.subUserInfo);
        }

        if (this.stsToken != null) {
            authSample.setAction(CheckPermissionActionEnum.TOKEN.getValue());
            authSample.setStsToken(this.stsToken);
        }

        authSample.setRequestId(requestId);

        // Seconds, truncated: 12,345 ms becomes 12.
        authSample.setTimestamp(System.currentTimeMillis()/1000);

        authSample.setAuthRequest(ramAuthRequest.asMap());

        authSample.setCheckPermissionMessage(checkPermissionMessage);

        return authSample;
    }

    public static String getCheckPermissionMessageByEffect(PolicyEvaluator.Effect effect) {
        // A null effect makes the switch throw NullPointerException, and an Effect constant not
        // listed here falls through to the empty string.
        switch (effect) {
            case ALLOW:
                return CHECK_PERMISSION_MESSAGE_PASS;
            case DENY:
                return CHECK_PERMISSION_MESSAGE_NO_PERMISSION;
            case EXPLICIT_DENY:
                return CHECK_PERMISSION_MESSAGE_EXPLICIT_DENY;
        }
        return "";
    }

    private String getCheckPermissionMessageByTokenException(MalformedStsTokenException e) {
        // ExpiredStsTokenException maps to TokenExpired, and every other token exception maps to
        // MalformedToken.
        if (e instanceof ExpiredStsTokenException) {
            return CHECK_PERMISSION_MESSAGE_TOKEN_EXPIRED;
        }

        return CHECK_PERMISSION_MESSAGE_MALFORMED_TOKEN;
    }

}
