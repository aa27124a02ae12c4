/*
 * Holds one dry-run relation record from a sync message, with Jackson mapping the capitalized JSON
 * names such as MvcTarget and Version onto private fields exposed only through getters; dates stay
 * as the raw strings received.
 */
package com.aliyun.ram.sync_message;

import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
public class ActionDryrunRelation extends SyncMessageObject {

    public String getMvcTarget() {
        return mvcTarget;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionStatus() {
        return versionStatus;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    @JsonProperty("MvcTarget")
    private String mvcTarget;

    @JsonProperty("Version")
    private String version;

    @JsonProperty("VersionStatus")
    private String versionStatus;

    @JsonProperty("CreateDate")
    private String createDate;

    @JsonProperty("UpdateDate")
    private String updateDate;

    /**
     * A missing SchemaVersion leaves this int at 0.
     */
    @JsonProperty("SchemaVersion")
    private int schemaVersion;

}
