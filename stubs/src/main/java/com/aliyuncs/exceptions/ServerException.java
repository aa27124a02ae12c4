/*
 * Stand-in for the maker's cloud API client (com.aliyuncs), which can't be used here: a call the server refused.
 */
package com.aliyuncs.exceptions;

public class ServerException extends ClientException {
    public ServerException(String errCode, String errMsg) {
        super(errCode, errMsg);
    }
}
