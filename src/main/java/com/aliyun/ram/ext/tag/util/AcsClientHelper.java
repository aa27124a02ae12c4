/*
 * Builds an ACS client from the region, access key, secret and HTTP client settings that a
 * TagAuthBuilder holds. Each call creates a new profile and a new client.
 */
package com.aliyun.ram.ext.tag.util;

import com.aliyun.ram.ext.tag.TagAuthBuilder;
import com.aliyun.ram.ext.tag.model.Area;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.profile.IClientProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcsClientHelper {

	private static final Logger logger = LoggerFactory.getLogger(AcsClientHelper.class);
	
	public static final String DEFAULT_REGION = "cn-hangzhou";
	
	public static final String DEFAULT_STS_ENDPOINT = "sts-inner.aliyuncs.com";
	
	public static final String STS_PRODUCT_NAME = "Sts";
	
	private static final String LOCATION_INNER_ENDPOINT = "location-inner.aliyuncs.com";
    
    private static final String LOCATION_INNER_PRODUCT = "Location-inner";

	
	public static IAcsClient buildAcsClient(TagAuthBuilder tagAuthBuilder){
	
		IClientProfile profile = DefaultProfile.getProfile(tagAuthBuilder.getRegionId(), tagAuthBuilder.getAccessKey(), tagAuthBuilder.getSecretKey());
		// Outside the SALE area, the profile resolves endpoints through the internal location
		// service, and STS in cn-hangzhou is pointed at the internal STS endpoint. addEndpoint is
		// a static call on DefaultProfile rather than on this profile, and it runs again on every
		// build.
		if (Area.SALE != tagAuthBuilder.getArea()) {
		    DefaultProfile.addEndpoint(DEFAULT_REGION, STS_PRODUCT_NAME, DEFAULT_STS_ENDPOINT);
			profile.enableUsingInternalLocationService();
		}
		
		profile.setHttpClientConfig(tagAuthBuilder.getHttpClientConfig());
		return new DefaultAcsClient(profile);
	}
}
