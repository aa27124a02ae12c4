package com.aliyun.ram;

/**
 * 当解析 Token 时发现其已过期时，构造该异常。
 *
 */
public class ExpiredStsTokenException extends MalformedStsTokenException {
    /**
     * Exception 的构造函数
     * @param cause cause
     */
    public ExpiredStsTokenException(String cause) {
        // Passes the message up. Because this extends MalformedStsTokenException, expiry is caught
        // by handlers for malformed tokens.
        super(cause);
    }
}
