/*
 * Holds the fields decoded from an STS token as a mutable bean with plain getters and setters.
 * These are the account IDs, token type, principal, role and user identities, MFA flag, session
 * policy and expiry. The class does no decoding or checking itself: each setter stores its
 * argument unchanged.
 */
package com.aliyun.ram;

/**
 * Token 授权上下文。当在 STS 中提交一个角色扮演请求后，STS 会返回一个 Token，这个 Token 包含有各种授权上下文信息。
 * 在使用该 Token 对某个操作授权时，一般需要将 Token 解析后传递给网关。
 *
 */
public class DecodedStsToken {



    /**
     * Primitive IDs default to 0 until set, so 0 cannot be told apart from "never set".
     */
    private long accountUid;
    private long accountBid;
    /**
     * Package-private, unlike the other fields, so classes in com.aliyun.ram can read or write it
     * without the accessors.
     */
    TokenType tokenType;
    /**
     * Boxed, so it is null when never set, unlike the primitive account IDs.
     */
    private Long grantorId;
    private String grantee;
    private String tokenPrincipalId;
    private String tokenPrincipalName;
    private boolean mfaAuthenticated;
    private long roleId;
    private long userId;

    /**
     * token类型声明
     */
    public enum TokenType { AssumedRoleUser, ImpersonatedUser, FederatedUser};

    private String akProxy = "";
    public String getAkProxy() {
    	return akProxy;
    }

    public boolean isProxyTrustTransportInfo() {
		return proxyTrustTransportInfo;
	}

	private boolean proxyTrustTransportInfo = false;
	private String policy;
    private String roleName;
    private String userName;
    private int vertifyKeyId;
    private Long playerUid;
    private long expireDate;

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }


    public long getAccountUid() {
        return accountUid;
    }

    public void setAccountUid(long accountUid) {
        this.accountUid = accountUid;
    }

    public long getAccountBid() {
        return accountBid;
    }

    public void setAccountBid(long accountBid) {
        this.accountBid = accountBid;
    }

    /**
     * Can return null, so a caller that unboxes the result must check it first.
     */
    public Long getGrantorId() {
		return grantorId;
	}

	public void setGrantorId(Long grantorId) {
		this.grantorId = grantorId;
	}

	public String getGrantee() {
		return grantee;
	}

	public void setGrantee(String grantee) {
		this.grantee = grantee;
	}

	public int getVertifyKeyId() {
		return vertifyKeyId;
	}

	public void setVertifyKeyId(int vertifyKeyId) {
		this.vertifyKeyId = vertifyKeyId;
	}

    public TokenType getTokenType() {
        return tokenType;
    }

    public void setTokenType(TokenType tokenType) {
        this.tokenType = tokenType;
    }

    public String getTokenPrincipalId() { return tokenPrincipalId; }

    public void setTokenPrincipalId(String tokenPrincipalId) { this.tokenPrincipalId = tokenPrincipalId; }

    public String getTokenPrincipalName() { return tokenPrincipalName; }

    public void setTokenPrincipalName(String tokenPrincipalName) { this.tokenPrincipalName = tokenPrincipalName; }

    /**
     * 获取内部字段
     * @return 信息
     */
    public boolean isMfaAuthenticated() {
      return this.mfaAuthenticated;
    }

    public void setMfaAuthenticated(boolean mfaAuthenticated) { this.mfaAuthenticated = mfaAuthenticated; }

    /**
     * 获取内部字段
     * @return 信息
     */
    public long getRoleId() {
        return roleId;
    }

    /**
     * The Long argument is unboxed into a primitive field, so passing null throws
     * NullPointerException.
     */
    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    /**
     * 获取角色的名称信息字段
     * @return 信息
     */
    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /**
     * 获取内部字段
     * @return 信息
     */
    public long getUserId() {
        return userId;
    }

    /**
     * As with setRoleId, a null Long throws NullPointerException on unboxing, and getUserId
     * returns 0 until a value is set.
     */
    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * 获取用户的名称信息字段
     * @return 信息
     */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * 内部接口
     * @return 信息
     */
    public Long getPlayerUid() {
        return playerUid;
    }

    /**
     * Boxed, unlike the other IDs, so getPlayerUid returns null when no value was set.
     */
    public void setPlayerUid(Long playerUid) {
        this.playerUid = playerUid;
    }

    /**
     * {@code Token} 的过期时间戳。
     * @return 过期时间戳的毫秒表示
     */
    public long getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(long exp) {
        this.expireDate = exp;
    }
}
