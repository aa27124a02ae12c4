package com.aliyun.ram.ext.tag.service;

import com.aliyun.ram.RamException;
import com.aliyun.ram.ext.tag.model.ListTagResourcesRequest;
import com.aliyuncs.tag_inner.model.v20181109.InnerListTagsByResourceIdsResponse;

import java.util.List;

/**
 * 具有标签check功能的资源过滤
 */
public interface TagQueryService {

	/**
	 * 根据标签条件过滤资源
	 * 
	 * @param request
	 * @return
	 */
	List<InnerListTagsByResourceIdsResponse.TagResource> listTagResource(ListTagResourcesRequest request) throws RamException;
}
