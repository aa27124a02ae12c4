/*
 * Immutable principal description serialized under the JSON names shown. The display name is
 * derived once in the constructor from the principal type.
 */
package com.aliyun.ram.decision;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang.StringUtils;

public class PrincipalInfo {

    public static final String PRINCIPAL_TYPE_SUBUSER = "SubUser";
    public static final String PRINCIPAL_TYPE_ROLE = "AssumedRoleUser";

    public String getPrincipalOwnerId() { return principalOwnerId; }
    public String getPrincipalId() { return principalId; }

    public String getSessionName() { return sessionName; }
    public String getPrincipalName() { return principalName; }

    public String getPrincipalType() { return principalType; }
    public String getPrincipalDisplayName() {
        return principalDisplayName;
    }

    public PrincipalInfo(String principalOwnerId, String principalId, String principalType) {
        // Name and session become empty, so for an AssumedRoleUser the display name is just ":".
        this(principalOwnerId, principalId, principalType, "", "");
    }

    public PrincipalInfo(String principalOwnerId, String principalId, String principalType, String principalName, String sessionName) {
        this.principalOwnerId = principalOwnerId;
        this.principalId = principalId;
        this.principalType = principalType;

        this.principalName = principalName;
        this.sessionName = sessionName;

        // SubUser shows the principal id, and AssumedRoleUser shows name and session, for example
        // "dev" and "s1" give "dev:s1". Any other type gets an empty string. StringUtils.equals
        // accepts null, so a null type also falls to the last branch.
        if (StringUtils.equals(PRINCIPAL_TYPE_SUBUSER, principalType)) {
            this.principalDisplayName = principalId;
        } else if (StringUtils.equals(PRINCIPAL_TYPE_ROLE, principalType)) {
            this.principalDisplayName = principalName + ":" + sessionName;
        } else {
            this.principalDisplayName = "";
        }
    }

    @JsonProperty("PrincipalOwnerId")
    private final String principalOwnerId;

    @JsonProperty("PrincipalId")
    private final String principalId;

    @JsonProperty("SessionName")
    private final String sessionName;

    @JsonProperty("PrincipalName")
    private final String principalName;

    @JsonProperty("PrincipalType")
    private final String principalType;

    @JsonProperty("PrincipalDisplayName")
    private final String principalDisplayName;
}
