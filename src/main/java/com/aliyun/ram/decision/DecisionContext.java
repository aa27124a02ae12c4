/*
 * Holds everything resolvers gather for one authorization decision: policy identifiers grouped by
 * attached-entity type and id, prepared policy documents by key, request amendments, relevant sync
 * messages, evaluation flags, and the dry-run relations and principal action version. Resolvers
 * write to it through adders, setters and the live maps the getters return, and later readers
 * query the same instance.
 */
package com.aliyun.ram.decision;

import com.aliyun.ram.evaluator.PreparedPolicyDocument;
import com.aliyun.ram.sync_message.ActionDryrunRelation;
import com.aliyun.ram.sync_message.PrincipalActionVersion;
import com.aliyun.ram.sync_message.SyncMessageObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DecisionContext {

	/**
	 * Two levels: attached-entity type, then entity id, then that entity's AttachedPolicySet.
	 */
	private Map<String, Map<String, AttachedPolicySet>> policySetMap = new HashMap<>();

	private Map<String, String> authRequestAmending = new HashMap<>();

	private Map<String, PreparedPolicyDocument> preparedPolicyDocumentsByKeys = new HashMap<>();

	private Map<String, SyncMessageObject> relevantSyncMessages = new HashMap<>();

	private Set<EvaluationFlag> evaluationFlags = new HashSet<>();

	private ActionDryrunRelation effectiveActionDryrunRelation;
	private ActionDryrunRelation targetActionDryrunRelation;
	private PrincipalActionVersion principalActionVersion;

	/**
	 * Missing levels are created on first use, and identifiers are appended without
	 * de-duplication. Adding ("RamUser", "u1", p1) and then ("RamUser", "u1", p2) gives one set
	 * for u1 holding [p1, p2].
	 */
	public void addPolicyIdentifier(String attachedEntityType, String attachedEntityId, PolicyIdentifier policyIdentifier) {
		Map<String, AttachedPolicySet> subMap = policySetMap.get(attachedEntityType);
		if (subMap == null) {
			subMap = new HashMap<>();
			policySetMap.put(attachedEntityType, subMap);
		}

		AttachedPolicySet policySet = subMap.get(attachedEntityId);
		if (policySet == null) {
			policySet = new AttachedPolicySet(attachedEntityType, attachedEntityId);
			subMap.put(attachedEntityId, policySet);
		}

		policySet.getPolicies().add(policyIdentifier);
	}

	public Collection<String> getAllPolicyAttachedEntityTypes() {
		// Returns the live key view of the map rather than a copy.
		return policySetMap.keySet();
	}


	public Collection<String> getAllPolicyAttachedEntityIdsByType(String attachedEntityType) {
		Map<String, AttachedPolicySet> subMap =
				policySetMap.get(attachedEntityType);
		// An unknown type gives an empty list instead of null.
		if (subMap == null)
			return Collections.emptyList();
		return subMap.keySet();
	}

	/**
	 * Returns null if either the type or the id has no entry.
	 */
	public AttachedPolicySet getPolicySetByAttachedEntity(String attachedEntityType, String attachedEntityId) {
		Map<String, AttachedPolicySet> subMap = policySetMap.get(attachedEntityType);
		if (subMap == null)
			return null;
		return subMap.get(attachedEntityId);
	}

	/**
	 * Flattens every set of every type into a new list. The order follows HashMap iteration, so it
	 * is not guaranteed.
	 */
	public List<AttachedPolicySet> getAllAttachedPolicySets() {
		ArrayList<AttachedPolicySet> allPolicySets = new ArrayList<>();
		Collection<Map<String,AttachedPolicySet>>subMaps = policySetMap.values();
		for (Map<String, AttachedPolicySet> subMap : subMaps) {
			allPolicySets.addAll(subMap.values());
		}
		return allPolicySets;
	}

	/**
	 * These getters return the backing maps and set themselves, so callers fill them directly. For
	 * example, ControlPolicyResolver puts prepared documents into the map returned by
	 * getPreparedPolicyDocuments.
	 */
	public Map<String, String> getAuthRequestAmending() {
		return authRequestAmending;
	}

	public Map<String, PreparedPolicyDocument> getPreparedPolicyDocuments() {
		return preparedPolicyDocumentsByKeys;
	}

	public Map<String, SyncMessageObject> getRelevantSyncMessages() {
		return relevantSyncMessages;
	}

	public Set<EvaluationFlag> getEvaluationFlags() {
		return evaluationFlags;
	}

	/**
	 * Returns the enum constant names in HashSet iteration order, and an empty list when no flag
	 * is set.
	 */
	public List<String> getEvaluationFlagsAsText() {
		List<String> flagsNames = new ArrayList<>(evaluationFlags.size());
		for (EvaluationFlag flag : evaluationFlags)
			flagsNames.add(flag.name());
		return flagsNames;
	}

	public void setEffectiveActionDryrunRelation(ActionDryrunRelation actionDryrunRelation) {
		this.effectiveActionDryrunRelation = actionDryrunRelation;
	}

	public void setTargetActionDryrunRelation(ActionDryrunRelation actionDryrunRelation) {
		this.targetActionDryrunRelation = actionDryrunRelation;
	}

	public void setPrincipalActionVersion(PrincipalActionVersion principalActionVersion) {
		this.principalActionVersion = principalActionVersion;
	}

	/**
	 * Each of these three getters returns null until its setter has been called.
	 */
	public ActionDryrunRelation getEffectiveActionDryrunRelation() {
		if(effectiveActionDryrunRelation == null) return null;
		else return effectiveActionDryrunRelation;
	}

	public ActionDryrunRelation getTargetActionDryrunRelation() {
		if(targetActionDryrunRelation == null) return null;
		else return targetActionDryrunRelation;
	}

	public PrincipalActionVersion getPrincipalActionVersion() {
		if(principalActionVersion == null) return null;
		else return principalActionVersion;
	}

}
