/*
 * A sync message subtype holding a target id and its list of control policy relations. Both are
 * read from the JSON properties TargetId and ControlPolicyRelations, and it inherits the header
 * and status checks.
 */
package com.aliyun.ram.sync_message;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TargetControlPolicies extends SyncMessageObject {
    
    
    @JsonProperty("TargetId")
    private String targetId;
    
    @JsonProperty("ControlPolicyRelations")
    private List<TargetControlPolicyRelation> controlPolicyRelations;

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public List<TargetControlPolicyRelation> getControlPolicyRelations() {
        return controlPolicyRelations;
    }

    public void setControlPolicyRelations(List<TargetControlPolicyRelation> controlPolicyRelations) {
        this.controlPolicyRelations = controlPolicyRelations;
    }
    
    
}
