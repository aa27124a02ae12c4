/*
 * Configures resource-group gateway authorization on top of the tag-auth settings it inherits,
 * then passes itself to RamRgGwAuthExtProcessorImpl in build(). Its own state is a tag-auth flag,
 * a switch controller, and two cache settings. configFromTagAuth fills only the settings still
 * unset here from another builder, so it should run after this builder's own setters. The logger
 * factory it applies also reaches the controller.
 */
package com.aliyun.ram.ext.rg;

import com.aliyun.itgov.sdk.common.availability.config.ClientAvailabilityConfig;
import com.aliyun.itgov.sdk.common.availability.service.ClientAvailabilityService;
import com.aliyun.itgov.sdk.common.log.SlsLoggerFactory;
import com.aliyun.ram.ext.RamAuthExtProcessor;
import com.aliyun.ram.ext.rg.impl.RgGwAuthControllerImpl;
import com.aliyun.ram.ext.rg.service.RgGwAuthController;
import com.aliyun.ram.ext.tag.TagAuthBuilder;
import com.aliyun.ram.ext.tag.model.Area;
import com.aliyun.ram.ext.tag.service.ArnResolveService;
import com.aliyun.ram.ext.tag.service.TagAuthGrayController;
import com.aliyun.ram.ext.tag.service.TagQueryService;
import com.aliyun.ram.ext.tag.tranfer.IResourceTypeTransfer;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class RgGwAuthBuilder extends TagAuthBuilder {
    /**
     * Set by configFromTagAuth or its setter: true once a non-null tag builder is applied, false
     * when null is passed.
     */
    private Boolean tagAuthEnabled = false;
    /**
     * Defaults to the concrete implementation, which setSlsLoggerFactory relies on through its
     * cast.
     */
    private RgGwAuthController rgGwAuthController = new RgGwAuthControllerImpl();
    /**
     * Defaults to 10000 ms; here it is only read through its getter and compared in equals and
     * hashCode.
     */
    private Long rgIdCacheExpireMs = 10000L;
    /**
     * Defaults to 5000; like the expiry, only exposed by getter and setter here.
     */
    private Long rgIdCacheMaxSize = 5000L;

    /**
     * Always throws, because the switches are read from rgGwAuthController instead of a gray
     * controller.
     */
    @Deprecated
    @Override
    public TagAuthGrayController getTagAuthGrayController() {
        throw  new UnsupportedOperationException("Resource group gateway auth no support tag auth gray controller,use rgGwAuthController.");
    }

    /**
     * Forwards the factory to the controller so switch changes can also be logged to SLS, then
     * stores it in the parent. The cast requires the controller to still be an
     * RgGwAuthControllerImpl; any other implementation set through setRgGwAuthController makes
     * this throw ClassCastException.
     */
    @Override
    public void setSlsLoggerFactory(SlsLoggerFactory slsLoggerFactory) {
        ((RgGwAuthControllerImpl)rgGwAuthController).setSlsLoggerFactory(slsLoggerFactory);
        super.setSlsLoggerFactory(slsLoggerFactory);
    }

    /**
     * 从tag auth 继承配置
     *
     * @param tagAuthBuilder tagAuthBuilder，可以为null
     */
    public void configFromTagAuth(TagAuthBuilder tagAuthBuilder) {
        // A null builder disables tag auth and leaves every inherited setting untouched.
        if (null == tagAuthBuilder) {
            this.tagAuthEnabled = false;
            return;
        } else {
            this.tagAuthEnabled = true;
        }
        // Each setting keeps this builder's value when present and otherwise takes the tag
        // builder's. Strings count as absent when null or empty, and objects when null. For
        // example, if ramUrl is empty here and set on the tag builder, the tag builder's URL is
        // copied; if both are set, this one wins.
        this.setRamUrl(StringUtils.isEmpty(this.getRamUrl()) ? tagAuthBuilder.getRamUrl() : this.getRamUrl());
        this.setArnResolveService((ArnResolveService) ObjectUtils.defaultIfNull(this.getArnResolveService(), tagAuthBuilder.getArnResolveService()));
        this.setWeakTagQueryService((TagQueryService) ObjectUtils.defaultIfNull(this.getWeakTagQueryService(), tagAuthBuilder.getWeakTagQueryService()));
        this.setResourceTypeTransfer((IResourceTypeTransfer) ObjectUtils.defaultIfNull(this.getResourceTypeTransfer(), tagAuthBuilder.getResourceTypeTransfer()));
        this.setRegionId((String) ObjectUtils.defaultIfNull(this.getRegionId(), tagAuthBuilder.getRegionId()));
        this.setInterfaceType((TagAuthBuilder.InterfaceType) ObjectUtils.defaultIfNull(this.getInterfaceType(), tagAuthBuilder.getInterfaceType()));
        this.setEndpointType(StringUtils.isEmpty(this.getEndpointType()) ? tagAuthBuilder.getEndpointType() : this.getEndpointType());
        this.setAction(StringUtils.isEmpty(this.getAction()) ? tagAuthBuilder.getAction() : this.getAction());
        this.setVersion(StringUtils.isEmpty(this.getVersion()) ? tagAuthBuilder.getVersion() : this.getVersion());
        this.setProduct(StringUtils.isEmpty(this.getProduct()) ? tagAuthBuilder.getProduct() : this.getProduct());
        this.setArea((Area) ObjectUtils.defaultIfNull(this.getArea(), tagAuthBuilder.getArea()));
        this.setSecretKey(StringUtils.isEmpty(this.getSecretKey()) ? tagAuthBuilder.getSecretKey() : this.getSecretKey());
        this.setAccessKey(StringUtils.isEmpty(this.getAccessKey()) ? tagAuthBuilder.getAccessKey() : this.getAccessKey());
        this.setClientAvailabilityService((ClientAvailabilityService) ObjectUtils.defaultIfNull(this.getClientAvailabilityService(), tagAuthBuilder.getClientAvailabilityService()));
        this.setAvailabilityConfig((ClientAvailabilityConfig) ObjectUtils.defaultIfNull(this.getAvailabilityConfig(), tagAuthBuilder.getAvailabilityConfig()));
        // Goes through the overridden setter, so the chosen factory also reaches the controller.
        this.setSlsLoggerFactory((SlsLoggerFactory) ObjectUtils.defaultIfNull(this.getSlsLoggerFactory(), tagAuthBuilder.getSlsLoggerFactory()));
    }

    @Override
    public RamAuthExtProcessor build() {
        // Creates a new processor on each call, built from this builder's current state.
        return new RamRgGwAuthExtProcessorImpl(this);
    }

    @Override
    public String toString() {
        // Includes the parent's string form under the supper entry.
        return "RgGwAuthBuilder{" +
                "tagAuthEnabled=" + tagAuthEnabled +
                ", rgGwAuthController=" + rgGwAuthController +
                ", rgIdCacheExpireMs=" + rgIdCacheExpireMs +
                ", rgIdCacheMaxSize=" + rgIdCacheMaxSize +
                ", supper=" + super.toString() +
                '}';
    }

    public Boolean getTagAuthEnabled() {
        return this.tagAuthEnabled;
    }

    public RgGwAuthController getRgGwAuthController() {
        return this.rgGwAuthController;
    }

    public Long getRgIdCacheExpireMs() {
        return this.rgIdCacheExpireMs;
    }

    public Long getRgIdCacheMaxSize() {
        return this.rgIdCacheMaxSize;
    }

    public void setTagAuthEnabled(Boolean tagAuthEnabled) {
        this.tagAuthEnabled = tagAuthEnabled;
    }

    /**
     * Replacing the controller affects setSlsLoggerFactory, whose cast needs an
     * RgGwAuthControllerImpl.
     */
    public void setRgGwAuthController(RgGwAuthController rgGwAuthController) {
        this.rgGwAuthController = rgGwAuthController;
    }

    public void setRgIdCacheExpireMs(Long rgIdCacheExpireMs) {
        this.rgIdCacheExpireMs = rgIdCacheExpireMs;
    }

    public void setRgIdCacheMaxSize(Long rgIdCacheMaxSize) {
        this.rgIdCacheMaxSize = rgIdCacheMaxSize;
    }

    /**
     * Compares only the four fields declared here, each null-safe. Inherited settings are not
     * compared, so builders that differ only in parent settings are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof RgGwAuthBuilder)) {
            return false;
        } else {
            RgGwAuthBuilder other = (RgGwAuthBuilder) o;
            // canEqual is asked from the other side, so a subclass that narrows it is never equal
            // to a plain RgGwAuthBuilder.
            if (!other.canEqual(this)) {
                return false;
            } else {
                Object this$tagAuthEnabled = this.getTagAuthEnabled();
                Object other$tagAuthEnabled = other.getTagAuthEnabled();
                if (this$tagAuthEnabled == null) {
                    if (other$tagAuthEnabled != null) {
                        return false;
                    }
                } else if (!this$tagAuthEnabled.equals(other$tagAuthEnabled)) {
                    return false;
                }

                Object this$rgGwAuthController = this.getRgGwAuthController();
                Object other$rgGwAuthController = other.getRgGwAuthController();
                if (this$rgGwAuthController == null) {
                    if (other$rgGwAuthController != null) {
                        return false;
                    }
                } else if (!this$rgGwAuthController.equals(other$rgGwAuthController)) {
                    return false;
                }

                Object this$rgIdCacheExpireMs = this.getRgIdCacheExpireMs();
                Object other$rgIdCacheExpireMs = other.getRgIdCacheExpireMs();
                if (this$rgIdCacheExpireMs == null) {
                    if (other$rgIdCacheExpireMs != null) {
                        return false;
                    }
                } else if (!this$rgIdCacheExpireMs.equals(other$rgIdCacheExpireMs)) {
                    return false;
                }

                Object this$rgIdCacheMaxSize = this.getRgIdCacheMaxSize();
                Object other$rgIdCacheMaxSize = other.getRgIdCacheMaxSize();
                if (this$rgIdCacheMaxSize == null) {
                    if (other$rgIdCacheMaxSize != null) {
                        return false;
                    }
                } else if (!this$rgIdCacheMaxSize.equals(other$rgIdCacheMaxSize)) {
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * Overrides the parent's check so only RgGwAuthBuilder instances qualify.
     */
    @Override
    protected boolean canEqual(Object other) {
        return other instanceof RgGwAuthBuilder;
    }

    /**
     * Mixes the same four fields as equals, which keeps the two consistent. Starting at 1, each
     * step multiplies by 59 and adds the field's hash, or 43 for null. A null first field gives
     * 1*59+43 = 102.
     */
    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $tagAuthEnabled = this.getTagAuthEnabled();
        result = result * PRIME + ($tagAuthEnabled == null ? 43 : $tagAuthEnabled.hashCode());
        Object $rgGwAuthController = this.getRgGwAuthController();
        result = result * PRIME + ($rgGwAuthController == null ? 43 : $rgGwAuthController.hashCode());
        Object $rgIdCacheExpireMs = this.getRgIdCacheExpireMs();
        result = result * PRIME + ($rgIdCacheExpireMs == null ? 43 : $rgIdCacheExpireMs.hashCode());
        Object $rgIdCacheMaxSize = this.getRgIdCacheMaxSize();
        result = result * PRIME + ($rgIdCacheMaxSize == null ? 43 : $rgIdCacheMaxSize.hashCode());
        return result;
    }
}
