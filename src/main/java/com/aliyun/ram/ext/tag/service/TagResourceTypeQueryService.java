/*
 * Declares a lookup that takes a region, a resource type and a service code and returns the
 * matching tag-supported resource type model, or raises TagAuthException. The arguments come in
 * the order region, type, then service.
 */
package com.aliyun.ram.ext.tag.service;

import com.aliyun.ram.ext.tag.exception.TagAuthException;
import com.aliyuncs.tag_inner.model.v20181109.ListSupportRamTagResourceTypesResponse;

public interface TagResourceTypeQueryService {

    /**
     * 获取支持标签的资源类型(ListSupportRamTagResourceTypes)
     * @param service cloudAPI-code
     * @param resourceType resourceKey
     * @param regionId
     * @return
     */
    ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel querySupportRamTagResourceTypes(String regionId, String resourceType, String service)
            throws TagAuthException;

}
