/*
 * Shared string constants: two multi-version report log type names, an "&" delimiter named for
 * cache keys, and two further labels.
 */
package com.aliyun.ram.itgov.common;

public interface Constants {

    String MULTI_VERSION_DIM_ACTION_LOG_TYPE = "MultiVersionDimActionReportData";

    String MULTI_VERSION_DIM_ACTION_PRINCIPAL_LOG_TYPE = "MultiVersionDimActionPrincipalReportData";

    String CACHE_KEY_DELIMITER = "&";

    String AUTH_REQUEST_NO_TARGET_VERSION = "AuthRequestNoTargetVersion";

    String NORMAL_MEASUREMENT_LOG = "NormalMeasurementLog";
}
