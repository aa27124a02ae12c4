/*
 * Maps a service code and a resource type, optionally scoped by region, to a tag resource code.
 */
package com.aliyun.ram.ext.tag.tranfer;

public interface IResourceTypeTransfer {

    @Deprecated
    String transform(String service, String resourceType);

    String transform(String regionId, String service, String resourceType);

}
