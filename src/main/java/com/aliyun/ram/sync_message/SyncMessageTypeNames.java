/*
 * String constants naming the kinds of sync message. Each constant's value equals its own field
 * name, for example UserPolicies is "UserPolicies".
 */
package com.aliyun.ram.sync_message;

public class SyncMessageTypeNames {
    public static final String UserPolicies = "UserPolicies";
    public static final String RolePolicies = "RolePolicies";
    public static final String GroupPolicies = "GroupPolicies";
    public static final String UserGroups = "UserGroups";
    public static final String Policy = "Policy";
    public static final String Role = "Role";
    public static final String ControlPolicy = "ControlPolicy";
    public static final String AccountControlRoutes = "AccountControlRoutes";
    public static final String TargetControlPolicies = "TargetControlPolicies";
    public static final String ActionDryrun = "ActionDryrun";
    public static final String PrincipalActionVersion = "PrincipalActionVersion";
}
