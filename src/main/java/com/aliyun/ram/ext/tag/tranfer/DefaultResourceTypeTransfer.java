/*
 * Turns a service code and resource type into a tag resource code of the form
 * ALIYUN::service::type. When a type-query service and a region are both present, transform first
 * asks that service which tag product and tag resource type to use. It then looks the built code
 * up in a fixed override table, and otherwise upper-cases it.
 */
package com.aliyun.ram.ext.tag.tranfer;

import com.aliyun.ram.ext.tag.exception.TagAuthException;
import com.aliyun.ram.ext.tag.impl.AbstractTagQueryServiceImpl;
import com.aliyun.ram.ext.tag.service.TagResourceTypeQueryService;
import com.aliyuncs.tag_inner.model.v20181109.ListSupportRamTagResourceTypesResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultResourceTypeTransfer implements IResourceTypeTransfer {


  private static final Logger logger = LoggerFactory.getLogger(AbstractTagQueryServiceImpl.class);

  /**
   * This is null when the no-argument constructor is used, and transform then relies only on the
   * override table and upper-casing.
   */
  private final TagResourceTypeQueryService tagResourceTypeQueryService;

  public DefaultResourceTypeTransfer() {
    this.tagResourceTypeQueryService = null;
  }

  public DefaultResourceTypeTransfer(TagResourceTypeQueryService tagResourceTypeQueryService) {
    this.tagResourceTypeQueryService = tagResourceTypeQueryService;
  }

  public static final String TAG_RESOURCE_CODE_DELIMITER = "::";

  public static final String RESOURCE_CODE_PREFIX = "ALIYUN::";

  /**
   * The keys are in exact case and the lookup is case-sensitive, so a key built in any other case
   * misses the table and is upper-cased instead.
   */
  private static Map<String, String> rgToTagResourceTypeMap = new HashMap<String, String>(16);

  static {
    // cloudApi-code、resourceKey -> tag-resourceCode
    rgToTagResourceTypeMap.put("ALIYUN::bandwidthpackage::bandwidthpackage",
        "ALIYUN::VPC::COMMONBANDWIDTHPACKAGE");
    rgToTagResourceTypeMap.put("ALIYUN::dds::dbinstance", "ALIYUN::DDS::INSTANCE");
    rgToTagResourceTypeMap.put("ALIYUN::eip::eip", "ALIYUN::VPC::EIP");
    rgToTagResourceTypeMap.put("ALIYUN::hcs-sgw::gateway", "ALIYUN::HCS_SGW::GATEWAY");
    rgToTagResourceTypeMap.put("ALIYUN::polardb::dbcluster", "ALIYUN::POLARDB::CLUSTER");
    rgToTagResourceTypeMap.put("ALIYUN::rds::dbinstance", "ALIYUN::RDS::INSTANCE");
    rgToTagResourceTypeMap.put("ALIYUN::slb::loadbalancer", "ALIYUN::SLB::INSTANCE");
    rgToTagResourceTypeMap.put("ALIYUN::hcs-sgw::storagebundle", "ALIYUN::HCS_SGW::STORAGEBUNDLE");
    rgToTagResourceTypeMap.put("ALIYUN::test_service::test_type", "ALIYUN::TESTPRODUCT::TESTTYPE");
  }

  @Override
  public String transform(String regionId, String service, String resourceType) {
    // Without both a query service and a non-empty region, service and resourceType go into the
    // key unchanged.
    if (tagResourceTypeQueryService != null && StringUtils.isNotEmpty(regionId)) {
      try {
        ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel ramTagResourceTypesModel = tagResourceTypeQueryService
            .querySupportRamTagResourceTypes(regionId, resourceType, service);
        // Each field replaces its input only when it is not blank, so a model with a tag product
        // but no tag type keeps the caller's resourceType.
        if (null != ramTagResourceTypesModel) {
          String tagProduct = ramTagResourceTypesModel.getTagProduct();
          service = StringUtils.isNotBlank(tagProduct) ? tagProduct : service;
          String tagResourceType = ramTagResourceTypesModel.getTagResourceType();
          resourceType = StringUtils.isNotBlank(tagResourceType) ? tagResourceType : resourceType;
        }
      } catch (TagAuthException e) {
        // A failed lookup is logged and swallowed. The code is then built from the caller's
        // values, because the reassignments come after the call that threw.
        logger.error("transform regionId:{}, service:{}, resourceType:{}, querySupportRamTagResourceTypes error:{}", regionId, service, resourceType, e.getMessage(), e);
      }
    }
    // For example, rds and dbinstance give ALIYUN::rds::dbinstance, which the table maps to
    // ALIYUN::RDS::INSTANCE. ecs and instance are not in the table, so they give
    // ALIYUN::ECS::INSTANCE.
    String key = new StringBuilder(RESOURCE_CODE_PREFIX).append(service).append(TAG_RESOURCE_CODE_DELIMITER).append(resourceType).toString();
    if (rgToTagResourceTypeMap.containsKey(key)) {
      return rgToTagResourceTypeMap.get(key);
    }
    return key.toUpperCase();
  }

  @Deprecated
  @Override
  public String transform(String service, String resourceType) {
    // This always throws, so callers must use the region-aware overload.
    throw new UnsupportedOperationException();
  }

}
