/*
 * Carries one authorization event for reporting: the request id and report type inherited from
 * BaseReportInfo, plus the principal id, the RamAuthRequest, its RamAuthResult, an AuthSample and
 * the permission-check action. Every field is set through plain setters with no checks, so any of
 * them may be null when read. The one-argument constructor fixes the type to NORMAL_AUTH, while
 * the two-argument one lets the caller pick another, such as MULTI_VERSION_AUTH.
 */
package com.aliyun.ram.itgov.model;

import com.aliyun.ram.RamAuthRequest;
import com.aliyun.ram.RamAuthResult;
import com.aliyun.ram.authsample.AuthSample;
import com.aliyun.ram.common.CheckPermissionActionEnum;
import com.aliyun.ram.itgov.common.ItgovDataReportTypeEnum;

/**
 * 鉴权上报信息
 **/
public class AuthReportInfo extends BaseReportInfo {
    private String principalId;
    private RamAuthRequest authRequest;
    private RamAuthResult authResult;
    private AuthSample authSample;
    /**
     * Starts as SUB_USER, so a report that never calls setCheckPermissionAction carries that
     * value.
     */
    private CheckPermissionActionEnum checkPermissionAction = CheckPermissionActionEnum.SUB_USER;

    /**
     * 构造器
     *
     * @param requestId 请求id
     */
    public AuthReportInfo(String requestId) {
        super(ItgovDataReportTypeEnum.NORMAL_AUTH, requestId);
    }

    /**
     * 构造器
     *
     * @param type      上报类型
     * @param requestId 请求id
     */
    public AuthReportInfo(ItgovDataReportTypeEnum type, String requestId) {
        super(type, requestId);
    }

    public String getPrincipalId() {
        return principalId;
    }

    public void setPrincipalId(String principalId) {
        this.principalId = principalId;
    }

    public RamAuthRequest getAuthRequest() {
        return authRequest;
    }

    public void setAuthRequest(RamAuthRequest authRequest) {
        this.authRequest = authRequest;
    }

    public RamAuthResult getAuthResult() {
        return authResult;
    }

    public void setAuthResult(RamAuthResult authResult) {
        this.authResult = authResult;
    }

    public AuthSample getAuthSample() {
        return authSample;
    }

    public void setAuthSample(AuthSample authSample) {
        this.authSample = authSample;
    }

    public CheckPermissionActionEnum getCheckPermissionAction() {
        return checkPermissionAction;
    }

    /**
     * Passing null replaces the SUB_USER default with null.
     */
    public void setCheckPermissionAction(CheckPermissionActionEnum checkPermissionAction) {
        this.checkPermissionAction = checkPermissionAction;
    }
}
