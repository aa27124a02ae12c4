/*
 * Collects the settings for a tag-based RAM authorization extension and turns them into a
 * processor. Callers create the builder, change fields through the Lombok-generated setters, then
 * call build, which hands the builder itself to RamTagAuthExtProcessorImpl. Every field has a
 * default, so build works even if nothing is set. Durations are in milliseconds and cache sizes
 * are entry counts. The gray controller is created with the builder and gets the same logger
 * factory as the builder.
 */
package com.aliyun.ram.ext.tag;

import com.alibaba.fastjson.JSON;
import com.aliyun.itgov.sdk.common.availability.config.ClientAvailabilityConfig;
import com.aliyun.itgov.sdk.common.availability.service.ClientAvailabilityService;
import com.aliyun.itgov.sdk.common.log.SlsLoggerFactory;
import com.aliyun.ram.ext.RamAuthExtProcessor;
import com.aliyun.ram.ext.tag.impl.TagAuthGrayControllerImpl;
import com.aliyun.ram.ext.tag.model.Area;
import com.aliyun.ram.ext.tag.service.ArnResolveService;
import com.aliyun.ram.ext.tag.service.TagAuthGrayController;
import com.aliyun.ram.ext.tag.service.TagQueryService;
import com.aliyun.ram.ext.tag.tranfer.IResourceTypeTransfer;
import com.aliyuncs.http.HttpClientConfig;
import com.google.common.base.Ticker;
import lombok.Data;

@Data
public class TagAuthBuilder {
    private String accessKey = "";
    private String secretKey = "";

    private Area area = Area.INNER;
    private String product = "";
    private String version = "";
    private String action = "";
    private String endpointType = "InnerAPI";
    private InterfaceType interfaceType = InterfaceType.RPC;

    private String regionId = null;

    private IResourceTypeTransfer resourceTypeTransfer = null;
    /**
     * Because this field is final, Lombok makes no setter for it. The cast in setSlsLoggerFactory
     * holds because the field is always a TagAuthGrayControllerImpl.
     */
    private final TagAuthGrayController tagAuthGrayController = new TagAuthGrayControllerImpl();
    private TagQueryService weakTagQueryService;
    private ArnResolveService arnResolveService;
    private String ramUrl;
    /**
     * Defaults to the Guava system clock. Any other Ticker set here replaces it as the time
     * source.
     */
    private Ticker ticker = Ticker.systemTicker();
    /**
     * 资源类型缓存配置
     */
    private Long tagResTypeCacheTimeoutMs = 24 * 60 * 60 * 1000L;
    /**
     * Example: 60 * 60 * 1000 gives 3,600,000 ms, one hour, against a 24-hour timeout.
     */
    private Long tagResTypeCacheRefreshMs = 60 * 60 * 1000L;
    private Long tagResTypeCacheMaxSize = 5000L;

    /**
     * 标签兜底配置
     */
    private Long tagQueryFailOverCacheExpireMs = 24 * 60 * 60 * 1000L;
    private Long tagQueryFailOverCacheMaxSize = 10000L;
    private ClientAvailabilityConfig availabilityConfig = new ClientAvailabilityConfig();
    private ClientAvailabilityService clientAvailabilityService;

    private HttpClientConfig httpClientConfig = HttpClientConfig.getDefault();


    /**
     * Example: 24 * 60 * 60 * 1000L gives 86,400,000 ms, one day. The L keeps the product in long
     * arithmetic.
     */
    private Long arnResolveCacheExpireMs = 24 * 60 * 60 * 1000L;
    private Long arnResolveCacheMaxSize = 5000L;

    private SlsLoggerFactory slsLoggerFactory = new SlsLoggerFactory();


    public TagAuthBuilder() {
        // Raises the per-host request limit on the default HttpClientConfig to 16 for every new
        // builder.
        this.httpClientConfig.setMaxRequestsPerHost(16);
    }

    public RamAuthExtProcessor build() {
        return new RamTagAuthExtProcessorImpl(this);
    }

    /**
     * Replaces the Lombok setter so that the gray controller is given the factory before the field
     * is updated.
     */
    public void setSlsLoggerFactory(SlsLoggerFactory slsLoggerFactory) {
        // the gray controller logs through the same factory
        ((TagAuthGrayControllerImpl) tagAuthGrayController).setSlsLoggerFactory(slsLoggerFactory);
        this.slsLoggerFactory = slsLoggerFactory;
    }

    /**
     * Leaves out the credentials and the injected services.
     */
    @Override
    public String toString() {
        // httpClientConfig is written as JSON through fastjson. The other fields use string
        // concatenation, so unset ones print as null.
        return "TagAuthBuilder{area=" + area
                + ", product='" + product + '\''
                + ", version='" + version + '\''
                + ", action='" + action + '\''
                + ", endpointType='" + endpointType + '\''
                + ", interfaceType=" + interfaceType
                + ", regionId='" + regionId + '\''
                + ", tagAuthGrayController=" + tagAuthGrayController
                + ", ramUrl='" + ramUrl + '\''
                + ", tagResTypeCacheTimeoutMs=" + tagResTypeCacheTimeoutMs
                + ", tagResTypeCacheRefreshMs=" + tagResTypeCacheRefreshMs
                + ", tagResTypeCacheMaxSize=" + tagResTypeCacheMaxSize
                + ", tagQueryFailOverCacheExpireMs=" + tagQueryFailOverCacheExpireMs
                + ", tagQueryFailOverCacheMaxSize=" + tagQueryFailOverCacheMaxSize
                + ", httpClientConfig=" + JSON.toJSONString(httpClientConfig)
                + ", arnResolveCacheExpireMs=" + arnResolveCacheExpireMs
                + ", arnResolveCacheMaxSize=" + arnResolveCacheMaxSize
                + ", availabilityConfig=" + availabilityConfig
                + '}';
    }

    /**
     * Defaults to RPC for new builders.
     */
    public enum InterfaceType {
        RPC,
        ROA
    }
}
