/*
 * One control policy relation entry, holding a policy id and a create date. Both are kept as
 * strings exactly as read from PolicyId and CreateDate.
 */
package com.aliyun.ram.sync_message;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TargetControlPolicyRelation {
    
    @JsonProperty("PolicyId")
    private String policyId;
   
    @JsonProperty("CreateDate")
    private String createDate;

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }
    
    
}
