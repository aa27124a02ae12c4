package com.aliyun.ram;

/**
 * Keys for reading context values out of a RamAuthRequest; lookups need these exact strings.
 */
public class AuthRequestKeyNames {
    /**
     * The key to get uid of account in ramAuthRequest
     */
    public static final String ACS_RESOURCE_OWNER_ID = "acs:ResourceOwnerId";

    /**
     * The key to get principalArn from ramAuthRequest
     */
    public static final String ACS_PRINCIPAL_ARN = "acs:PrincipalARN";

    /**
     * The key to get ResourceGroupId from ramAuthRequest
     */
    public static final String ACS_RESOURCE_GROUP_ID = "acs:ResourceGroupId";
}
