/*
 * Exception type, a RamException subtype, that tag-resource queries throw, with a message and
 * optionally a cause.
 */
package com.aliyun.ram.ext.tag.exception;

import com.aliyun.ram.RamException;

public class TagAuthException extends RamException {
    public TagAuthException(String msg) {
        super(msg);
    }

    public TagAuthException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
