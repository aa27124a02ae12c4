package com.aliyun.ram.ext.rg.service;

/**
 * 资源组&标签鉴权网关接入控制器
 *
 */
public interface RgGwAuthController {

    /**
     * set enable
     */
    void setRgGatewaySwitch(boolean enable);

    /**
     * 获取网关访问控制开关
     */
    boolean getRgGatewaySwitch();

    /**
     * set enable
     */
    void setTagSwitch(boolean enable);

    /**
     * 获取标签访问控制开关
     */
    boolean getTagSwitch();
}
