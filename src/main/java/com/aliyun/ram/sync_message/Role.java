/*
 * Payload for the Role message type. Jackson fills the annotated fields from the JSON value, and
 * the assume-role policy arrives as a raw string under AssumeRolePolicy. Preprocessor's role
 * filter then parses that string into preparedAssumeRolePolicyDocument. That field has no
 * @JsonProperty key of its own, so code reading it depends on the filter having run.
 */
package com.aliyun.ram.sync_message;

import com.aliyun.ram.evaluator.PreparedPolicyDocument;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Role extends SyncMessageObject {
	@JsonProperty("AccountId")
	private String accountId;
	
	/**
	 * Must be non-null for the role filter; otherwise the filter marks the message BadValue.
	 */
	@JsonProperty("AssumeRolePolicy")
	private String assumeRolePolicy;
	
	@JsonProperty("CreateDate")
	private String createDate;
	
	@JsonProperty("Description")
	private String description;
	
	/**
	 * The JSON key is IsServiceLinkedRole, while the accessors are isServiceLinkedRole() and
	 * setServiceLinkedRole().
	 */
	@JsonProperty("IsServiceLinkedRole")
	private boolean isServiceLinkedRole;
	
	/**
	 * Primitive, so an absent key reads as 0 rather than null.
	 */
	@JsonProperty("MaxSessionDurationSeconds")
	private int maxSessionDurationSeconds;
	
	@JsonProperty("ResourceGroupId")
	private String resourceGroupId;
	
	@JsonProperty("RoleId")
	private String roleId;
	
	@JsonProperty("RoleName")
	private String roleName;
	
	@JsonProperty("SchemaVersion")
	private int schemaVersion;
	
	@JsonProperty("UpdateDate")
	private String updateDate;
	
	/**
	 * Holds the parsed, service-trimmed form of assumeRolePolicy once the preprocessor's role
	 * filter has run.
	 */
	private PreparedPolicyDocument preparedAssumeRolePolicyDocument;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAssumeRolePolicy() {
		return assumeRolePolicy;
	}

	public void setAssumeRolePolicy(String assumeRolePolicy) {
		this.assumeRolePolicy = assumeRolePolicy;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isServiceLinkedRole() {
		return isServiceLinkedRole;
	}

	public void setServiceLinkedRole(boolean isServiceLinkedRole) {
		this.isServiceLinkedRole = isServiceLinkedRole;
	}

	public int getMaxSessionDurationSeconds() {
		return maxSessionDurationSeconds;
	}

	public void setMaxSessionDurationSeconds(int maxSessionDurationSeconds) {
		this.maxSessionDurationSeconds = maxSessionDurationSeconds;
	}

	public String getResourceGroupId() {
		return resourceGroupId;
	}

	public void setResourceGroupId(String resourceGroupId) {
		this.resourceGroupId = resourceGroupId;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public int getSchemaVersion() {
		return schemaVersion;
	}

	public void setSchemaVersion(int schemaVersion) {
		this.schemaVersion = schemaVersion;
	}

	public String getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	public PreparedPolicyDocument getPreparedAssumeRolePolicyDocument() {
		return preparedAssumeRolePolicyDocument;
	}

	public void setPreparedAssumeRolePolicyDocument(PreparedPolicyDocument preparedAssumeRolePolicyDocument) {
		this.preparedAssumeRolePolicyDocument = preparedAssumeRolePolicyDocument;
	}
}
