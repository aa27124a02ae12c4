/*
 * Groups the policy identifiers attached to one entity, named by a type string and an id, and
 * serializes to JSON under capitalized property names. DecisionContext creates one set per type
 * and id pair and appends identifiers through getPolicies().
 */
package com.aliyun.ram.decision;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AttachedPolicySet {

	@JsonProperty("AttachedEntityType")
	private String attachedEntityType;

	@JsonProperty("AttachedEntityId")
	private String attachedEntityId;

	@JsonProperty("Policies")
	private final List<PolicyIdentifier> policies = new LinkedList<>();

	public String getAttachedEntityType() {
		return attachedEntityType;
	}

	public void setAttachedEntityType(String attachedEntityType) {
		this.attachedEntityType = attachedEntityType;
	}

	public String getAttachedEntityId() {
		return attachedEntityId;
	}

	public void setAttachedEntityId(String attachedEntityId) {
		this.attachedEntityId = attachedEntityId;
	}

	/**
	 * Derived from the policies each time it is called, so it is kept out of the JSON. The keys
	 * follow the list's order, and an empty set gives an empty list.
	 */
	@JsonIgnore
	public List<String> getPolicySyncMessageKeys() {
		List<String> messageKeys = new ArrayList<>(policies.size());
		for (PolicyIdentifier identifier : policies)
			messageKeys.add(identifier.getSyncMessageKey());
		return messageKeys;
	}

	public List<PolicyIdentifier> getPolicies() {
		return policies;
	}

	public AttachedPolicySet(String attachedEntityType, String attachedEntityId) {
		this.attachedEntityType = attachedEntityType;
		this.attachedEntityId = attachedEntityId;
	}
}
