package com.aliyun.ram.sync_message;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Decoded value of UserGroups messages: the groups a user belongs to.
 */
public class GroupRelations extends SyncMessageObject {
    @JsonProperty("GroupRelations")
    private List<GroupRelation> groupRelations;

    public List<GroupRelation> getGroupRelations() {
        return groupRelations;
    }

    public void setGroupRelations(List<GroupRelation> groupRelations) {
        this.groupRelations = groupRelations;
    }
}
