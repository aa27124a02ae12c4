/*
 * Payload for the PrincipalActionVersion message type, holding a principal's version record with
 * dates and a migration flag. It has only getters; Jackson fills the private fields directly
 * through their @JsonProperty annotations.
 */
package com.aliyun.ram.sync_message;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PrincipalActionVersion extends SyncMessageObject {
	@JsonProperty("PrincipalId")
	private String principalId;

	@JsonProperty("MvcTarget")
	private String mvcTarget;

	@JsonProperty("Version")
	private String version;

	/**
	 * A missing PlanToMigrate key leaves this primitive at false, and a missing SchemaVersion
	 * leaves 0.
	 */
	@JsonProperty("PlanToMigrate")
	private boolean planToMigrate;

	@JsonProperty("CreateDate")
	private String createDate;

	@JsonProperty("UpdateDate")
	private String updateDate;

	@JsonProperty("SchemaVersion")
	private int schemaVersion;

	public String getPrincipalId() {
		return this.principalId;
	}

	public String getMvcTarget() {
		return this.mvcTarget;
	}

	public String getVersion() {
		return this.version;
	}

	public boolean getPlanToMigrate() {
		return this.planToMigrate;
	}

	public String getCreateDate() {
		return this.createDate;
	}

	public String getUpdateDate() {
		return this.updateDate;
	}

	public int getSchemaVersion() {
		return this.schemaVersion;
	}
}
