/*
 * Holds one group relation entry that Jackson fills from the GroupId, CreateDate and SchemaVersion
 * JSON fields, with plain getters and setters; unlike the relation classes beside it, it does not
 * extend SyncMessageObject.
 */
package com.aliyun.ram.sync_message;

import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
public class GroupRelation {

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    /**
     * A missing GroupId or SchemaVersion leaves the field at 0.
     */
    @JsonProperty("GroupId")
    private long groupId;

    @JsonProperty("CreateDate")
    private String createDate;

    @JsonProperty("SchemaVersion")
    private int schemaVersion;

}
