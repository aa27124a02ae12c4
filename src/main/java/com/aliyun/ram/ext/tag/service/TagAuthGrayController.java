package com.aliyun.ram.ext.tag.service;

import java.util.List;

/**
 * Setters for gray-release state: gray account ids, blacklist, ratio, global switch and the
 * TagService call switch.
 */
public interface TagAuthGrayController {

	/**
	 * 灰度的客户
	 * 
	 * @param ids
	 */
	void setGrayIds(List<String> ids);

	/**
	 * 全局开关
	 * 
	 * @param graySwitch
	 */
	void setGraySwitch(boolean graySwitch);

	/**
	 * 灰度黑名单
	 * 
	 * @param ids
	 */
	void setBlacklist(List<String> ids);
	
	void setGrayRatio(double ratio);
    
    /**
     * TagService调用总开关
     * @param tagSwitch true或false
     */
    void setTagSwitch(boolean tagSwitch);

}
