/*
 * Defines the string names of entities that policies can be attached to, a matching enum, and an
 * immutable map from each name to its enum value. The names are the strings that DecisionContext
 * and AttachedPolicySet use as attached-entity types.
 */
package com.aliyun.ram.decision;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class AttachedEntityNames {
	public final static String TokenPolicy = "TokenPolicy";
	public final static String RamUser = "RamUser";
	public final static String RamGroup = "RamGroup";
	public final static String RamRole = "RamRole";
	public final static String RamUserForRgScope = "RamUserForRgScope";
	public final static String RamGroupForRgScope = "RamGroupForRgScope";
	public final static String RamRoleForRgScope = "RamRoleForRgScope";
	public final static String ControlPolicyTarget = "ControlPolicyTarget";
	public final static String RoleTrustedPolicy = "RoleTrustedPolicy";


	/**
	 * UNKNOWN_TYPE has no string name and no key in the map below, so it can never come from a map
	 * lookup.
	 */
	public static enum AttachedEntityType {
		UNKNOWN_TYPE,
		TOKEN_POLICY,
		RAM_USER,
		RAM_GROUP,
		RAM_ROLE,
		RAM_USER_FOR_RG_SCOPE,
		RAM_GROUP_FOR_RG_SCOPE,
		RAM_ROLE_FOR_RG_SCOPE,
		CONTROL_POLICY_TARGET,
		ROLE_TRUSTED_POLICY;
	}

	/**
	 * Looking up a string that is not one of the nine names returns null, not UNKNOWN_TYPE. The
	 * Guava builder rejects duplicate keys when build() runs, and the finished map cannot be
	 * modified.
	 */
	public final static Map<String,AttachedEntityType> AttachedEntityNameToTypeMap = new ImmutableMap.Builder<String,AttachedEntityType>()
			.put(TokenPolicy, AttachedEntityType.TOKEN_POLICY)
			.put(RamUser, AttachedEntityType.RAM_USER)
			.put(RamGroup, AttachedEntityType.RAM_GROUP)
			.put(RamRole, AttachedEntityType.RAM_ROLE)
			.put(RamUserForRgScope, AttachedEntityType.RAM_USER_FOR_RG_SCOPE)
			.put(RamGroupForRgScope, AttachedEntityType.RAM_GROUP_FOR_RG_SCOPE)
			.put(RamRoleForRgScope, AttachedEntityType.RAM_ROLE_FOR_RG_SCOPE)
			.put(ControlPolicyTarget, AttachedEntityType.CONTROL_POLICY_TARGET)
			.put(RoleTrustedPolicy, AttachedEntityType.ROLE_TRUSTED_POLICY)
			.build();
}
