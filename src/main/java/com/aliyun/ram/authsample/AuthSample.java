/*
 * Carries one authorization result for reporting, with the Jackson property names fixing the JSON
 * keys. AuthSampleBuilder fills it, AuthSampleBuffer holds it, and the report manager passes
 * batches of it to a sender. Which of the nested SubUserInfo and StsToken objects is set goes with
 * the action chosen by the builder.
 */
package com.aliyun.ram.authsample;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * 供上报鉴权结果使用，ram-core内部使用
 */
@Getter
@Setter
public class AuthSample {

    /*****************以下为必选参数***************************/

    /**
     * CheckPermissionActionEnum.TOKEN/CheckPermissionActionEnum.SUB_USER
     */
    @JsonProperty("Action")
    private String action;

    /**
     * 本次鉴权请求的trace标识
     */
    @JsonProperty("RequestId")
    private String requestId;

    /**
     * 本次鉴权请求的秒时间戳
     */
    @JsonProperty("Timestamp")
    private long timestamp;

    /**
     * "PASS"为鉴权通过, 其他为鉴权未通过的原因
     */
    @JsonProperty("CheckPermissionMessage")
    private String checkPermissionMessage;

    /***************以下为可选参数*********************/

    /**
     * 鉴权结果的详细内容
     */
    @JsonProperty("CheckPermissionDetail")
    private String checkPermissionDetail;
    /**
     * 请求参数
     */
    @JsonProperty("AuthRequest")
    private Map<String, String> authRequest;

    /**
     * 当action为SubUser时不为空
     */
    @JsonProperty("SubUserInfo")
    private SubUserInfo subUserInfo;

    /**
     * 当action为Token时不为空
     */
    @JsonProperty("STSToken")
    private StsToken stsToken;

    /**
     * 日志类型
     */
    @JsonProperty("LogType")
    private String logType;

    /**
     * STS credential pair taken from the builder's withStsToken call; the no-argument constructor
     * lets Jackson create the object when reading JSON.
     */
    @Getter
    @Setter
    public static class StsToken {
        @JsonProperty("AccessKeyId")
        private String accessKeyId;
        @JsonProperty("SecurityToken")
        private String securityToken;

        public StsToken(String accessKeyId, String securityToken) {
            this.accessKeyId = accessKeyId;
            this.securityToken = securityToken;
        }

        public StsToken() {
        }
    }

    /**
     * Parent and sub-user ids kept as strings; the builder's long overload converts them with
     * Long.toString, so 42 becomes "42".
     */
    @Getter
    @Setter
    public static class SubUserInfo {
        @JsonProperty("ParentUid")
        private String parentUid;

        @JsonProperty("SubUserId")
        private String subUserId;

        public SubUserInfo(String parentUid, String subUserId) {
            this.parentUid = parentUid;
            this.subUserId = subUserId;
        }

        public SubUserInfo() {
        }
    }

}
