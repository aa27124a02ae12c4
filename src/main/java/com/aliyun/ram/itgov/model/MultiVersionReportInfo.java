/*
 * Carries one multi-version authorization record: the request and result of the version in effect,
 * the result under the target version, and whether migration is planned. The effective request and
 * result live in the inherited auth fields, with the result also kept locally for comparison with
 * the target result.
 */
package com.aliyun.ram.itgov.model;

import com.aliyun.ram.MultiVersionRamAuthRequest;
import com.aliyun.ram.RamAuthRequest;
import com.aliyun.ram.RamAuthResult;
import com.aliyun.ram.itgov.common.ItgovDataReportTypeEnum;
import com.google.common.base.Objects;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MultiVersionReportInfo extends AuthReportInfo {

    private String mvcTarget;
    private String effectiveVersion;
    private String targetVersion;

    /**
     * Defaults to true, so any result mismatch counts as a break change unless this is set to
     * false.
     */
    private Boolean planToMigrate = true;
    private MultiVersionRamAuthRequest multiVersionRamAuthRequest;
    private RamAuthResult effectiveResult;
    private RamAuthResult targetResult;

    public MultiVersionReportInfo(String requestId) {
        super(ItgovDataReportTypeEnum.MULTI_VERSION_AUTH, requestId);
    }

    public void setEffectiveRequest(RamAuthRequest effectiveRequest) {
        this.setAuthRequest(effectiveRequest);
    }

    public RamAuthRequest getEffectiveRequest() {
        return super.getAuthRequest();
    }

    /**
     * Writes both copies because isResultSame reads only the local field; calling setAuthResult
     * alone would leave the comparison unaware.
     */
    public void setEffectiveResult(RamAuthResult effectiveResult) {
        this.setAuthResult(effectiveResult);
        this.effectiveResult = effectiveResult;
    }

    /**
     * Example: planToMigrate true with effects Allow and Deny gives true; with planToMigrate false
     * it is false.
     */
    public boolean isBreakChange() {
        return planToMigrate && !isResultSame();
    }

    private boolean isResultSame() {
        // Also covers both results being null, which counts as the same.
        if (effectiveResult == targetResult) {
            return true;
        }
        if (effectiveResult == null || targetResult == null) {
            return false;
        }
        // Only effects are compared, so other differing fields still match.
        return Objects.equal(effectiveResult.getEffect(), targetResult.getEffect());
    }

    public boolean isNoTargetVersion() {
        // A null targetVersion gives false.
        return "AuthRequestNoTargetVersion".equals(this.targetVersion);
    }
}
