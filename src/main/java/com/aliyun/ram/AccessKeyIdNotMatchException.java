/*
 * A MalformedStsTokenException subtype, so handlers for the base type also catch it.
 */
package com.aliyun.ram;

public class AccessKeyIdNotMatchException extends MalformedStsTokenException {

    public AccessKeyIdNotMatchException(String msg) {
        super(msg);
    }
}
