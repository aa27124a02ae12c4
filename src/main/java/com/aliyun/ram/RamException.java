package com.aliyun.ram;

/**
 * This exception indicates exception from RAM server or protocol error.
 *
 */
public class RamException extends Exception {
    public RamException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause, such as the IOException from sending.
     */
    public RamException(String message, Throwable cause) {
        super(message, cause);
    }
}
