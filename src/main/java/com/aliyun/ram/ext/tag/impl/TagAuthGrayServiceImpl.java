/*
 * Decides, for one gray id, whether tag auth applies, reading the controller's current settings on
 * every call. The blacklist is checked first. If gray is off, every other id needs tag auth. If
 * gray is on, only numeric ids qualify: those in the explicit gray set, or those whose last six
 * digits fall under the gray ratio.
 */
package com.aliyun.ram.ext.tag.impl;

import com.aliyun.ram.ext.tag.TagAuthBuilder;
import com.aliyun.ram.ext.tag.service.TagAuthGrayService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class TagAuthGrayServiceImpl implements TagAuthGrayService {
    private final TagAuthGrayControllerImpl tagAuthGrayController;

    public TagAuthGrayServiceImpl(TagAuthGrayControllerImpl tagAuthGrayController, TagAuthBuilder tagAuthBuilder) {
        this.tagAuthGrayController = tagAuthGrayController;
    }

    @Override
    public boolean isEnabled() {
        return tagAuthGrayController.isEnableGray();
    }


    @Override
    public boolean isNeedTagAuth(String grayId) {
        //1、defense check
        if(tagAuthGrayController.getBlacklistIds().contains(grayId)) {
            //    黑名单优先级最高，灰度id也可以放在黑名单中，这样可以在通过此方法只通过单个id达到是否打开权限的效果
            return false;
        }
        // With gray filtering off, every id that is not blacklisted, even an empty or non-numeric
        // one, needs tag auth.
        if(!tagAuthGrayController.isEnableGray()) {
            return true;
        }

        //2、not gray switch check
        if(StringUtils.isEmpty(grayId) || !NumberUtils.isNumber(grayId)) {
            return false;
        }
        if(tagAuthGrayController.getGrayIds().contains(grayId)) {
            return true;
        }
        //3、gray ratio check
        final long grayIdLong;
        try {
            grayIdLong = Long.parseLong(grayId);
        } catch (NumberFormatException e) {
            // A decimal, hex, exponent or out-of-range id never qualifies either.
            return false;
        }
        // The ratio becomes a cut-off over the id's remainder modulo one million. With ratio 0.1
        // the cut-off is 100000: id 12345 qualifies, while 2500000 leaves 500000 and does not.
        final long grayRatioMask = 1000000;
        return tagAuthGrayController.getGrayRatio() * grayRatioMask > (grayIdLong % grayRatioMask);
    }

    @Override
    public boolean isTagEnable() {
        return tagAuthGrayController.getTagSwitch();
    }

}
