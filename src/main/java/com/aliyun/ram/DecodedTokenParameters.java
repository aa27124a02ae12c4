/*
 * Carries decoded token values in a looser form than DecodedStsToken. IDs and the token type are
 * strings, and the MFA flag and expiry are boxed, so every field reads null until set. It also has
 * role and user session names, which DecodedStsToken lacks. All members are plain getter and
 * setter pairs with no checks.
 */
package com.aliyun.ram;

public class DecodedTokenParameters {
    /**
     * String forms of the account IDs; the setters check no numeric format.
     */
    private String accountUID;
    private String accountBID;
    private String tokenType;
    private String tokenPrincipalId;
    private String tokenPrincipalName;
    /**
     * Boolean and not boolean, so null means unset and differs from false; unboxing a null value
     * throws NullPointerException.
     */
    private Boolean multiFactorAuthenticated;
    private String roleId;
    private String roleName;
    private String roleSessionName;
    private String userId;
    private String userName;
    private String userSessionName;
    private String policy;
    /**
     * Boxed Long, so it is null until set, unlike the primitive expireDate in DecodedStsToken.
     */
    private Long expireDate;
    private String playerAccountId;

    public String getPlayerAccountId() {
        return playerAccountId;
    }
    public void setPlayerAccountId(String playerAccountId) {
        this.playerAccountId = playerAccountId;
    }
    public String getAccountUID() {
        return accountUID;
    }
    public void setAccountUID(String accountUID) {
        this.accountUID = accountUID;
    }
    public String getAccountBID() {
        return accountBID;
    }
    public void setAccountBID(String accountBID) {
        this.accountBID = accountBID;
    }
    public String getTokenType() {
        return tokenType;
    }
    /**
     * A free string, not the TokenType enum, so any value is accepted, including ones the enum has
     * no constant for.
     */
    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }
    public String getTokenPrincipalId() {
        return tokenPrincipalId;
    }
    public void setTokenPrincipalId(String tokenPrincipalId) {
        this.tokenPrincipalId = tokenPrincipalId;
    }
    public String getTokenPrincipalName() {
        return tokenPrincipalName;
    }
    public void setTokenPrincipalName(String tokenPrincipalName) {
        this.tokenPrincipalName = tokenPrincipalName;
    }
    public Boolean getMultiFactorAuthenticated() {
        return multiFactorAuthenticated;
    }
    public void setMultiFactorAuthenticated(Boolean multiFactorAuthenticated) {
        this.multiFactorAuthenticated = multiFactorAuthenticated;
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
    public String getRoleSessionName() {
        return roleSessionName;
    }
    public void setRoleSessionName(String roleSessionName) {
        this.roleSessionName = roleSessionName;
    }
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
    public String getUserSessionName() {
        return userSessionName;
    }
    public void setUserSessionName(String userSessionName) {
        this.userSessionName = userSessionName;
    }
    public String getPolicy() {
        return policy;
    }
    public void setPolicy(String policy) {
        this.policy = policy;
    }
    public Long getExpireDate() {
        return expireDate;
    }
    public void setExpireDate(Long expireDate) {
        this.expireDate = expireDate;
    }
}
