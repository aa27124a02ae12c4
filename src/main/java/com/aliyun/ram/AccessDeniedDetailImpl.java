/*
 * Holds the details of a denied authorization (action, resource, principal, policy type and
 * reason) as a mutable bean whose fields Jackson writes under capitalized keys. The field
 * initializers and the constructor set all seven strings to "", so each getter returns "" rather
 * than null until a setter stores another value. A static helper turns an attached-entity name
 * into one of the policy-type constants, and toString renders the whole object as JSON through a
 * mapper from JacksonObjectMapperFactory.
 */
package com.aliyun.ram;

import com.aliyun.ram.common.JacksonObjectMapperFactory;
import com.aliyun.ram.decision.AttachedEntityNames;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class AccessDeniedDetailImpl implements AccessDeniedDetail {
    /**
     * Strings meant for noPermissionType; the setter accepts any string, so nothing here limits
     * the field to these two.
     */
    public static final String NO_PERMISSION_IMPLICIT_DENY = "ImplicitDeny";
    public static final String NO_PERMISSION_EXPLICIT_DENY = "ExplicitDeny";

    /**
     * Policy-type strings; convertAttachedEntityNameToPolicyType can return four of these five,
     * but never POLICY_TYPE_ASSUME_ROLE_POLICY.
     */
    public static final String POLICY_TYPE_CONTROL_POLICY = "ControlPolicy";
    public static final String POLICY_TYPE_SESSION_POLICY = "SessionPolicy";
    public static final String POLICY_TYPE_ASSUME_ROLE_POLICY = "AssumeRolePolicy";
    public static final String POLICY_TYPE_ACCOUNT_LEVEL_IDENTITY_BASED_POLICY = "AccountLevelIdentityBasedPolicy";
    public static final String POLICY_TYPE_RESOURCE_GROUP_LEVEL_IDENTITY_BASED_POLICY = "ResourceGroupLevelIdentityBasedPolicy";

    /**
     * The JsonProperty names set the keys that toString emits, for example "AuthAction", so they
     * stay the same if a field is renamed.
     */
    @JsonProperty("AuthAction")
    private String authAction = "";
    @JsonProperty("AuthResource")
    private String authResource = "";
    @JsonProperty("AuthPrincipalType")
    private String authPrincipalType;
    @JsonProperty("AuthPrincipalOwnerId")
    private String authPrincipalOwnerId;
    @JsonProperty("AuthPrincipalDisplayName")
    private String authPrincipalDisplayName = "";
    @JsonProperty("PolicyType")
    private String policyType;
    @JsonProperty("NoPermissionType")
    private String noPermissionType;

    @Override
    public String getAuthAction() {
        return authAction;
    }

    public void setAuthAction(String authAction) {
        this.authAction = authAction;
    }

    @Override
    public String getAuthResource() {
        return authResource;
    }

    public void setAuthResource(String authResource) {
        this.authResource = authResource;
    }

    @Override
    public String getAuthPrincipalType() {
        return authPrincipalType;
    }

    public void setAuthPrincipalType(String authPrincipalType) {
        this.authPrincipalType = authPrincipalType;
    }

    @Override
    public String getAuthPrincipalOwnerId() {
        return authPrincipalOwnerId;
    }

    public void setAuthPrincipalOwnerId(String authPrincipalOwnerId) {
        this.authPrincipalOwnerId = authPrincipalOwnerId;
    }

    @Override
    public String getAuthPrincipalDisplayName() {
        return authPrincipalDisplayName;
    }

    public void setAuthPrincipalDisplayName(String authPrincipalDisplayName) {
        this.authPrincipalDisplayName = authPrincipalDisplayName;
    }

    @Override
    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    @Override
    public String getNoPermissionType() {
        return noPermissionType;
    }

    public void setNoPermissionType(String noPermissionType) {
        this.noPermissionType = noPermissionType;
    }

    /**
     * Looks the name up in AttachedEntityNameToTypeMap and folds the entity type into a policy
     * type. The user, group and role types give the account-level constant, and their
     * resource-group-scoped variants give the resource-group-level one. TOKEN_POLICY gives the
     * session policy and CONTROL_POLICY_TARGET gives the control policy. A name the map lacks, and
     * any other enum value, both yield "" and never null.
     */
    public static String convertAttachedEntityNameToPolicyType(String attachedEntityName) {
        final AttachedEntityNames.AttachedEntityType type = AttachedEntityNames.AttachedEntityNameToTypeMap.get(attachedEntityName);
        // Must come before the switch, because switching on a null enum throws
        // NullPointerException; unknown names return "" here instead.
        if (type == null) {
            return "";
        }
        switch (type) {
            case TOKEN_POLICY:
                return POLICY_TYPE_SESSION_POLICY;
            case RAM_USER:
            case RAM_GROUP:
            case RAM_ROLE:
                return POLICY_TYPE_ACCOUNT_LEVEL_IDENTITY_BASED_POLICY;
            case RAM_USER_FOR_RG_SCOPE:
            case RAM_GROUP_FOR_RG_SCOPE:
            case RAM_ROLE_FOR_RG_SCOPE:
                return POLICY_TYPE_RESOURCE_GROUP_LEVEL_IDENTITY_BASED_POLICY;
            case CONTROL_POLICY_TARGET:
                return POLICY_TYPE_CONTROL_POLICY;
            default:
                return "";
        }
    }

    /**
     * Fills the four fields that have no initializer, so a new instance serializes "" in every
     * property instead of null.
     */
    public AccessDeniedDetailImpl() {
        this.authPrincipalOwnerId = "";
        this.authPrincipalType = "";
        this.noPermissionType = "";
        this.policyType = "";
    }

    /**
     * Builds a new mapper on each call. A serialization failure surfaces as an unchecked
     * IllegalArgumentException that wraps the original cause.
     */
    @Override
    public String toString() {
        ObjectMapper mapper = JacksonObjectMapperFactory.create();
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("AccessDeniedDetailImpl toString() error", e);
        }
    }
}
