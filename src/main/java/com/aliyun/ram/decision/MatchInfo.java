package com.aliyun.ram.decision;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One audit record of a matched policy, serialized by Jackson under the capitalized names. The
 * effect is kept as the enum name, for example "EXPLICIT_DENY".
 */
public class MatchInfo {

    public String getAttachedEntityType() { return attachedEntityType; }
    public String getAttachedEntityId() { return attachedEntityId; }
    public PolicyIdentifier getPolicyIdentifier() { return policyIdentifier; }
    public String getEffect() { return effect; }
    public int getStatementIndex() { return statementIndex; }

    public MatchInfo(String attachedEntityType, String attachedEntityId, PolicyIdentifier policyIdentifier, String effect, int statementIndex) {
      this.attachedEntityType = attachedEntityType;
      this.attachedEntityId = attachedEntityId;
      this.policyIdentifier = policyIdentifier;
      this.effect = effect;
      this.statementIndex = statementIndex;
    }

    @JsonProperty("AttachedEntityType")
    private final String attachedEntityType;

    @JsonProperty("AttachedEntityId")
    private final String attachedEntityId;

    @JsonProperty("Policy")
    private final PolicyIdentifier policyIdentifier;

    @JsonProperty("Effect")
    private final String effect;

    // The index of the matched policy statement. When a policy document has
    // multiple statements this number can help locate where the matched policy
    // statement is.
    // It's 0 based.
    @JsonProperty("StatementIndex")
    private final int statementIndex;
  }
