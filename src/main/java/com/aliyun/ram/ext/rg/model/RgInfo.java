package com.aliyun.ram.ext.rg.model;

import lombok.Data;

/**
 * The resource group a gateway request names, read from popContext's "RgInfo".
 */
@Data
public class RgInfo {
    private String id;
    private String service;
    private String resourceType;
}
