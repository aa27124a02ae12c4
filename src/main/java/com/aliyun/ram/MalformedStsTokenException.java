package com.aliyun.ram;

/**
 * 当 Token 不符合协议报文格式时，产生该异常。
 *
 */
@SuppressWarnings("serial")
public class MalformedStsTokenException extends Exception
{
    /**
     * Exception 的构造函数
     * @param cause cause
     */
    public MalformedStsTokenException(String cause) {
        // The string becomes the exception message; no Throwable cause is chained.
        super(cause);
    }
}
