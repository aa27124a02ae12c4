package com.aliyun.ram.arn.model;

import lombok.Data;

/**
 * Description : ARN 解析结果
 */

@SuppressWarnings("unused")
@Data
public class ArnResult {

    /**
     * 云服务名
     */
    private String serviceName;

    /**
     * 区域
     */
    private String regionId;

    /**
     * 账号
     */
    private String resourceOwnerId;

    /**
     * 资源类型
     */
    private String resourceType;

    /**
     * 资源业务含义
     */
    private String resourceKey;

    /**
     * 原始 ARN 字符串
     */
    private String originArn;

}
