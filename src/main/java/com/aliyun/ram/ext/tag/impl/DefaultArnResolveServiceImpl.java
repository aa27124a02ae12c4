/*
 * Resolves each ARN string on its own with ArnUtils.resolve and maps every input string to its
 * result; duplicate inputs collapse into one entry, and an exception from any resolve ends the
 * batch.
 */
package com.aliyun.ram.ext.tag.impl;

import com.aliyun.ram.arn.exception.ArnResolveException;
import com.aliyun.ram.arn.model.ArnResult;
import com.aliyun.ram.arn.util.ArnUtils;
import com.aliyun.ram.ext.tag.service.ArnResolveService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultArnResolveServiceImpl implements ArnResolveService {
    @Override
    public Map<String, ArnResult> resolveArn(List<String> arnStrList) throws ArnResolveException {
        Map<String, ArnResult> map = new HashMap<>(arnStrList.size());
        for(String arnStr : arnStrList) {
            ArnResult resolve = ArnUtils.resolve(arnStr);
            map.put(arnStr, resolve);
        }
        return map;
    }
}
