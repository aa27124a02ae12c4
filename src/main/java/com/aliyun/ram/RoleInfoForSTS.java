/*
 * Copies a role's account, id, name, trust policy, service-linked flag, maximum session duration
 * and resource group out of a Role sync message at construction, and exposes them read-only. The
 * fields are final, so later changes to the Role object don't show here.
 */
package com.aliyun.ram;

import com.aliyun.ram.sync_message.Role;

/**
 * What a token service needs to know of a role, read from its sync message.
 */
public class RoleInfoForSTS {
    private final String accountId;
    private final String roleId;
    private final String roleName;
    private final String assumeRolePolicy;
    private final boolean isServiceLinkedRole;
    private final int maxSessionDurationSeconds;
    private final String resourceGroupId;

    /**
     * The role must not be null, since every field is read from it at once.
     */
    public RoleInfoForSTS(Role role) {
        this.accountId = role.getAccountId();
        this.roleId = role.getRoleId();
        this.roleName = role.getRoleName();
        this.assumeRolePolicy = role.getAssumeRolePolicy();
        this.isServiceLinkedRole = role.isServiceLinkedRole();
        this.maxSessionDurationSeconds = role.getMaxSessionDurationSeconds();
        this.resourceGroupId = role.getResourceGroupId();
    }

    public String getAccountId() {
        return accountId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getAssumeRolePolicy() {
        return assumeRolePolicy;
    }

    public boolean isServiceLinkedRole() {
        return isServiceLinkedRole;
    }

    public int getMaxSessionDurationSeconds() {
        return maxSessionDurationSeconds;
    }

    public String getResourceGroupId() {
        return resourceGroupId;
    }
}
