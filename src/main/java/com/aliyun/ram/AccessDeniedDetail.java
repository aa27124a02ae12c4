package com.aliyun.ram;

/**
 * Read-only view of why an authorization check was denied: the action, resource and principal
 * involved, plus the policy type and the kind of deny that applied.
 */
public interface AccessDeniedDetail {

    /**
     * 无权限的操作。Action 是由产品定义的概念。<br>
     * 例如：查询实例列表的操作 DescribeInstances是无权限的操作。 其中 AuthAction 为acs:ecs:DescribeInstances
     * @return the authorization action
     */
    String getAuthAction();


    /**
     * 	无权限的具体资源。Resource 是由产品定义的概念。<br>
     * 例如：杭州区域的任意实例 acs:ecs:cn-hangzhou:*:instance/*是无权限的资源。 其中 AuthResource 为：“acs:ecs:cn-hangzhou:*:instance/*”
     * @return the authorization resource
     */
    String getAuthResource();

    /**
     * 	主账号/RAM角色/用户名
     * @return the authorization principal type
     */
    String getAuthPrincipalType();

    /**
     * 	主账号所属阿里云账号的ID
     * @return the authorization principal owner ID
     */
    String getAuthPrincipalOwnerId();

    /**
     * 	主账号/RAM角色/用户名
     * @return the authorization principal display name
     */
    String getAuthPrincipalDisplayName();

    /**
     * 	指被授权的资源主体的权限类型。
     * @return the policy type
     */
    String getPolicyType();


    /**
     * 	无权限的具体原因：
     * @return the no permission type
     */
    String getNoPermissionType();
}
