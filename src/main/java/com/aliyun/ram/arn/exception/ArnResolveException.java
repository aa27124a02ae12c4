package com.aliyun.ram.arn.exception;

import com.aliyun.ram.RamException;

/**
 * Description : ARN解析异常
 */
public class ArnResolveException extends RamException {

    /**
     * 构造函数
     * @param message 错误信息
     */
    public ArnResolveException(String message) {
        super(message);
    }

    /**
     * 构造函数
     * @param message 错误信息
     * @param throwable 异常信息
     */
    public ArnResolveException(String message, Throwable throwable) {
        // The cause is handed to RamException so it stays attached to this exception.
        super(message, throwable);
    }

}
