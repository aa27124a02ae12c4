/*
 * Stand-in for the maker's cloud API client (com.aliyuncs), which can't be used here: a failed call.
 */
package com.aliyuncs.exceptions;

public class ClientException extends Exception {
    private final String errCode;

    public ClientException(String errCode, String errMsg) {
        super(errCode + " : " + errMsg);
        this.errCode = errCode;
    }

    public String getErrCode() {
        return errCode;
    }
}
