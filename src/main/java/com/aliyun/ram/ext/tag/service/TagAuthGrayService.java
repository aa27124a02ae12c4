package com.aliyun.ram.ext.tag.service;

/**
 * Read side of the gray-release settings, queried per account uid.
 */
public interface TagAuthGrayService {

	/**
	 * 是否启用
	 * 
	 * @return
	 */
	boolean isEnabled();

	/**
	 * 是否需要鉴权
	 * 
	 * @param uid
	 * @return
	 */
	boolean isNeedTagAuth(String uid);
	
	/**
	 * 判断标签服务开关
	 * 
	 * @return true: tag标签服务为开启状态, false: 关闭
	 */
	boolean isTagEnable();
	
}
