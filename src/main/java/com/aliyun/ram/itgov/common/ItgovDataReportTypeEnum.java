/*
 * Lists the three report kinds, each tied to a fixed Integer code: 0 for SDK SLS logs, 1 for
 * normal auth and 2 for multi-version auth.
 */
package com.aliyun.ram.itgov.common;

public enum ItgovDataReportTypeEnum {

    /**
     * 通用SdkSls
     */
    NORMAL_SLS_LOG(0),

    /**
     * 标准鉴权
     */
    NORMAL_AUTH(1),
    /**
     * 多版本兼容鉴权
     */
    MULTI_VERSION_AUTH(2);

    private final Integer value;

    ItgovDataReportTypeEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
