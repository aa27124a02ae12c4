/*
 * Payload for the RolePolicies, UserPolicies and GroupPolicies message types: a list of
 * PolicyRelation entries read from the "PolicyRelations" JSON key.
 */
package com.aliyun.ram.sync_message;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PolicyRelations extends SyncMessageObject {
	@JsonProperty("PolicyRelations")
	private List<PolicyRelation> policyRelations;

	public List<PolicyRelation> getPolicyRelations() {
		return policyRelations;
	}

	public void setPolicyRelations(List<PolicyRelation> policyRelations) {
		this.policyRelations = policyRelations;
	}
}
