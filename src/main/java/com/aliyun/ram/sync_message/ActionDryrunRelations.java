/*
 * Wraps the ActionDryrunRelations JSON array as a list of ActionDryrunRelation records, read and
 * replaced through its getter and setter; a missing array leaves the list null.
 */
package com.aliyun.ram.sync_message;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ActionDryrunRelations extends SyncMessageObject {

    @JsonProperty("ActionDryrunRelations")
    private List<ActionDryrunRelation> actionDryrunRelations;

    public List<ActionDryrunRelation> getActionDryrunRelations() {
        return actionDryrunRelations;
    }

    public void setActionDryrunRelations(List<ActionDryrunRelation> actionDryrunRelations) {
        this.actionDryrunRelations = actionDryrunRelations;
    }
}
