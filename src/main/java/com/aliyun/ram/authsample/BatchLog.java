/*
 * Serializable envelope for one upload: client description fields plus the list of samples, each
 * mapped by @JsonProperty to a capitalized JSON key. AuthSampleSender fills it in wrapAsBatchLog
 * and encodes it with a mapper from JacksonObjectMapperFactory. That mapper keeps Jackson's
 * default of writing unset fields as null.
 */
package com.aliyun.ram.authsample;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BatchLog {

    /**
     * Filled from BasicClientInfo.getJvmRelease; stays null when the sender has no client info.
     */
    @JsonProperty("AuthSDKJvmReleaseVersion")
    private String authSDKJvmReleaseVersion;

    @JsonProperty("AuthSDKReleaseVersion")
    private String authSDKReleaseVersion;

    @JsonProperty("AuthSDKHostName")
    private String authSDKHostName;
    @JsonProperty("AuthSDKDevelLang")
    private String authSDKDevelLang;
    @JsonProperty("AuthSDKInstanceID")
    private String authSDKInstanceID;
    @JsonProperty("AuthSDKServiceName")
    private String authSDKServiceName;
    /**
     * Holds the given list reference, not a copy, so changes to that list show up if the batch is
     * encoded afterwards.
     */
    @JsonProperty("AuthSDKServiceList")
    private List<String> authSDKServiceList;
    /**
     * The samples of one slice, at most ten when built by send. Jackson serializes elements by
     * runtime type, so subclasses such as MultiVersionAuthSample are written with their extra
     * fields.
     */
    @JsonProperty("AuthSamples")
    private List<AuthSample> authSamples;


    public String getAuthSDKJvmReleaseVersion() {
        return authSDKJvmReleaseVersion;
    }

    public void setAuthSDKJvmReleaseVersion(String authSDKJvmReleaseVersion) {
        this.authSDKJvmReleaseVersion = authSDKJvmReleaseVersion;
    }

    public String getAuthSDKReleaseVersion() {
        return authSDKReleaseVersion;
    }

    public void setAuthSDKReleaseVersion(String authSDKReleaseVersion) {
        this.authSDKReleaseVersion = authSDKReleaseVersion;
    }

    public String getAuthSDKHostName() {
        return authSDKHostName;
    }

    public void setAuthSDKHostName(String authSDKHostName) {
        this.authSDKHostName = authSDKHostName;
    }

    public String getAuthSDKDevelLang() {
        return authSDKDevelLang;
    }

    public void setAuthSDKDevelLang(String authSDKDevelLang) {
        this.authSDKDevelLang = authSDKDevelLang;
    }

    public String getAuthSDKInstanceID() {
        return authSDKInstanceID;
    }

    public void setAuthSDKInstanceID(String authSDKInstanceID) {
        this.authSDKInstanceID = authSDKInstanceID;
    }

    public List<String> getAuthSDKServiceList() {
        return authSDKServiceList;
    }

    public void setAuthSDKServiceList(List<String> authSDKServiceList) {
        this.authSDKServiceList = authSDKServiceList;
    }

    public List<AuthSample> getAuthSamples() {
        return authSamples;
    }

    public void setAuthSamples(List<AuthSample> authSamples) {
        this.authSamples = authSamples;
    }

    public String getAuthSDKServiceName() {
        return authSDKServiceName;
    }

    public void setAuthSDKServiceName(String authSDKServiceName) {
        this.authSDKServiceName = authSDKServiceName;
    }
}
