package com.aliyun.ram.sync_message;

/**
 * Thrown by a Filter when a sync message can't be used; the Preprocessor marks it BadValue.
 */
public class FilterException extends Exception {
    public FilterException(String msg) {
        super(msg);
    }

    public FilterException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
