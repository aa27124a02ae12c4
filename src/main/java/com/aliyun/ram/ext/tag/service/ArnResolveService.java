package com.aliyun.ram.ext.tag.service;

import com.aliyun.ram.arn.exception.ArnResolveException;
import com.aliyun.ram.arn.model.ArnResult;

import java.util.List;
import java.util.Map;

/**
 * Resolves ARN strings in one batch; the result map is keyed by ARN string.
 */
public interface ArnResolveService {

    /**
     * ARN (key) -> ArnResult (value)
     * 
     * @param arnStrs
     * @return
     * @throws ArnResolveException
     */
    Map<String, ArnResult> resolveArn(List<String> arnStrs) throws ArnResolveException;

}
