/*
 * Stand-in for the maker's log service client (com.aliyun.openservices.log), which can't be used
 * here: a failed write.
 */
package com.aliyun.openservices.log.exception;

public class LogException extends Exception {
    public LogException(String message, Throwable cause) {
        super(message, cause);
    }
}
