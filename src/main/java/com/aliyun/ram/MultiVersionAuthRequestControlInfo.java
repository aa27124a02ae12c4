/*
 * Records one multi-version control entry: a target, a principal ID, an effective and a target
 * version string, and a migration flag. The constructor sets all five, and setters can change them
 * later. Instances are collected in the list held by MultiVersionRamAuthRequestListParseResult.
 * Nothing checks the values, so the two versions may be equal and any string may be null.
 */
package com.aliyun.ram;

public class MultiVersionAuthRequestControlInfo {
    private String mvcTarget;
    private String principalId;
    private String effectiveVersion;
    private String targetVersion;
    private boolean planToMigrate;

    public void setMvcTarget(String mvcTarget) {
        this.mvcTarget = mvcTarget;
    }

    public void setPrincipalId(String principalId) {
        this.principalId = principalId;
    }

    public void setEffectiveVersion(String effectiveVersion) {
        this.effectiveVersion = effectiveVersion;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    public void setPlanToMigrate(boolean planToMigrate) {
        this.planToMigrate = planToMigrate;
    }

    public String getMvcTarget() {
        return mvcTarget;
    }

    public String getPrincipalId() {
        return principalId;
    }

    public String getEffectiveVersion() {
        return effectiveVersion;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public boolean isPlanToMigrate() {
        return planToMigrate;
    }

    /**
     * There is no no-arg constructor, so every instance starts with all five values supplied by
     * the caller.
     */
    public MultiVersionAuthRequestControlInfo(String mvcTarget, String principalId, String effectiveVersion, String targetVersion, boolean planToMigrate) {
        this.mvcTarget = mvcTarget;
        this.principalId = principalId;
        this.effectiveVersion = effectiveVersion;
        this.targetVersion = targetVersion;
        this.planToMigrate = planToMigrate;
    }


}
