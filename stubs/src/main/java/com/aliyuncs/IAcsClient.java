/*
 * Stand-in for the maker's cloud API client (com.aliyuncs), which can't be used here: sends a request and returns its answer.
 */
package com.aliyuncs;

import com.aliyuncs.exceptions.ClientException;

public interface IAcsClient {
    <T extends AcsResponse> T getAcsResponse(AcsRequest<T> request) throws ClientException;
}
