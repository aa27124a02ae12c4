/*
 * RamException subclass for resource-group auth, thrown here for a bad processing flag.
 */
package com.aliyun.ram.ext.rg.exception;

import com.aliyun.ram.RamException;

public class RamRgAuthException extends RamException {
    public RamRgAuthException(String msg) {
        super(msg);
    }

    public RamRgAuthException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
