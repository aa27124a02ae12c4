/*
 * Decides from the request context map whether resource-group gateway processing applies.
 */
package com.aliyun.ram.ext.rg.common;

import com.aliyun.ram.ext.rg.exception.RamRgAuthException;

import java.util.Map;

public class RgAuthUtils {
    /**
     * A missing key means no; otherwise the value's string form must be 0 or 1. Through
     * String.valueOf, an Integer 1 passes, while a null value becomes "null" and, like "2",
     * throws.
     */
    public static boolean isNeedProcessRgGw(Map popContextMap) throws RamRgAuthException {
        // 1、判断入参中包含POP_CONTEXT_NEED_PROCESS_RG_GW,不包含忽略
        if (!popContextMap.containsKey(Constants.POP_CONTEXT_NEED_PROCESS_RG_GW)) {
            return false;
        }
        // 2、判断POP_CONTEXT_NEED_PROCESS_RG_GW值：0不处理，1处理，其他值异常
        String needProcessRgGw = String.valueOf(popContextMap.get(Constants.POP_CONTEXT_NEED_PROCESS_RG_GW));
        if (Constants.POP_CONTEXT_NEED_PROCESS_RM_GW_FALSE.equals(needProcessRgGw)) {
            return false;
        } else if (!Constants.POP_CONTEXT_NEED_PROCESS_RG_GW_TRUE.equals(needProcessRgGw)) {
            throw new RamRgAuthException(Constants.POP_CONTEXT_NEED_PROCESS_RG_GW + ": value error,value:" + needProcessRgGw);
        }
        return true;
    }
}
