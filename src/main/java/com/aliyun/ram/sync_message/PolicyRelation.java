/*
 * One policy link inside a PolicyRelations payload. Jackson binds each capitalised JSON key named
 * in @JsonProperty to the matching private field.
 */
package com.aliyun.ram.sync_message;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PolicyRelation {
	@JsonProperty("PolicyId")
	private long policyId;
	
	/**
	 * Kept as the raw JSON string; no date parsing happens here.
	 */
	@JsonProperty("CreateDate")
	private String createDate;
	
	@JsonProperty("SchemaVersion")
	private int schemaVersion;

	public long getPolicyId() {
		return policyId;
	}

	public void setPolicyId(long policyId) {
		this.policyId = policyId;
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
}
