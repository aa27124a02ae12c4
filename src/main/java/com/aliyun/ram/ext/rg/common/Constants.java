/*
 * Shared keys and values for the request context map, plus the resource-group tag key in plain and
 * resource-tag form.
 */
package com.aliyun.ram.ext.rg.common;

public interface Constants {
    String POP_CONTEXT_RG_INFO_KEY = "RgInfo";

    String POP_CONTEXT_NEED_PROCESS_RG_GW = "ProcessRmGw";
    String POP_CONTEXT_NEED_PROCESS_RM_GW_FALSE = "0";
    String POP_CONTEXT_NEED_PROCESS_RG_GW_TRUE = "1";

    String RG_TAG_KEY = "acs:rm:rgId";
    String RESOURCE_TAG_RG_KEY = "acs:ResourceTag/acs:rm:rgId";
    String POP_CONTEXT_REQUEST_ID = "RequestId";
}
