/*
 * Holds the report type and request id shared by report records such as AuthReportInfo; both stay
 * mutable after construction.
 */
package com.aliyun.ram.itgov.model;

import com.aliyun.ram.itgov.common.ItgovDataReportTypeEnum;

/**
 * 上报信息
 **/
public class BaseReportInfo {
    private ItgovDataReportTypeEnum type;
    private String requestId;

    /**
     * Both constructors are package-private, so only classes in this package can call them,
     * including through super; this one defaults the type to NORMAL_AUTH.
     */
    BaseReportInfo(String requestId) {
        this.type = ItgovDataReportTypeEnum.NORMAL_AUTH;
        this.requestId = requestId;
    }

    BaseReportInfo(ItgovDataReportTypeEnum type, String requestId) {
        this.type = type;
        this.requestId = requestId;
    }

    /**
     * Final, like setType, so subclasses cannot change how the type is read or written.
     */
    public final ItgovDataReportTypeEnum getType() {
        return type;
    }

    public final void setType(ItgovDataReportTypeEnum type) {
        this.type = type;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
