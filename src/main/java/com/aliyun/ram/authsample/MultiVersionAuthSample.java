/*
 * Extends the base authorization sample with the data of a multi-version check: the request per
 * version, the results and names of the effective and target versions, and two flags. It is a
 * plain bean. Jackson writes each field under its @JsonProperty key, next to the inherited
 * AuthSample fields, when a batch holding it is encoded.
 */
package com.aliyun.ram.authsample;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * 多版本鉴权 AuthSample
 */
public class MultiVersionAuthSample extends AuthSample {

    /***
     * 多版本鉴权目标
     */
    @JsonProperty("MVCTarget")
    private String mvcTarget;

    /***
     * 在多版本鉴权场景下，多个版本的 AuthRequest
     */
    @JsonProperty("AuthRequest")
    private Map<String, Map<String, String>> multiAuthRequest;

    /**
     *  生效版本返回的鉴权结果
     */
    @JsonProperty("EffectiveCPResult")
    private String effectiveResult;

    /**
     *  灰度版本返回的鉴权结果
     */
    @JsonProperty("TargetCPResult")
    private String targetResult;

    /***
     * 灰度的版本
     */
    @JsonProperty("TargetVersion")
    private String targetVersion;

    /***
     * 生效的版本
     */
    @JsonProperty("EffectiveVersion")
    private String effectiveVersion;

    /***
     * 是否计划迁移
     */
    @JsonProperty("PlanToMigrate")
    private Boolean planToMigrate;

    /***
     * 是否是多版本鉴权
     */
    @JsonProperty("IsMultiVersion")
    private Boolean isMultiVersion;

    /**
     * Serialized under the PrincipalId key; stays null unless setPrincipalId is called.
     */
    @JsonProperty("PrincipalId")
    private String principalId;

    public String getMvcTarget() {
        return mvcTarget;
    }

    /**
     * Returns the stored map itself, so changes made through it alter what gets serialized.
     */
    public Map<String, Map<String, String>> getMultiAuthRequest() {
        return multiAuthRequest;
    }

    public String getEffectiveResult() {
        return effectiveResult;
    }

    public String getTargetResult() {
        return targetResult;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public String getEffectiveVersion() {
        return effectiveVersion;
    }

    /**
     * Both flags use Boolean rather than boolean, so an unset value stays null and is written as
     * JSON null instead of false.
     */
    public Boolean getPlanToMigrate() {
        return planToMigrate;
    }

    public Boolean getIsMultiVersion() {
        return isMultiVersion;
    }

    public String getPrincipalId() {
        return principalId;
    }

    public void setMvcTarget(String mvcTarget) {
        this.mvcTarget = mvcTarget;
    }

    public void setMultiAuthRequest(Map<String, Map<String, String>> multiAuthRequest) {
        this.multiAuthRequest = multiAuthRequest;
    }

    public void setEffectiveResult(String effectiveResult) {
        this.effectiveResult = effectiveResult;
    }

    public void setTargetResult(String targetResult) {
        this.targetResult = targetResult;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    public void setEffectiveVersion(String effectiveVersion) {
        this.effectiveVersion = effectiveVersion;
    }

    public void setPlanToMigrate(Boolean planToMigrate) {
        this.planToMigrate = planToMigrate;
    }

    public void setIsMultiVersion(Boolean isMultiVersion) {
        this.isMultiVersion = isMultiVersion;
    }

    public void setPrincipalId(String principalId) {
        this.principalId = principalId;
    }
}
