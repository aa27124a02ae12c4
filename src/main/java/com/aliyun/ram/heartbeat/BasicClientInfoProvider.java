/*
 * Turns one fixed BasicClientInfo into a FeedbackInfo whose fields all sit in the Env section.
 * Each getFeedbackInfo call builds a new FeedbackInfo and a new mapper and reads the current
 * values from the held client info.
 */
package com.aliyun.ram.heartbeat;

import com.aliyun.ram.BasicClientInfo;
import com.aliyun.ram.common.JacksonObjectMapperFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

public class BasicClientInfoProvider implements FeedbackInfoProvider {
    private final BasicClientInfo basicClientInfo;

    public BasicClientInfoProvider(BasicClientInfo basicClientInfo) {
        this.basicClientInfo = basicClientInfo;
    }

    @Override
    public FeedbackInfo getFeedbackInfo() {
        ObjectMapper mapper = JacksonObjectMapperFactory.create();
        FeedbackInfo fb = new FeedbackInfo();
        fb.putString(FeedbackFieldNames.Env, FeedbackFieldNames.ServiceName, basicClientInfo.getServiceName());
        // The service list is converted whole into a JSON tree, so it is sent as a JSON value such
        // as an array rather than as one string; the other fields go through putString.
        fb.put(FeedbackFieldNames.Env, FeedbackFieldNames.ServiceList, mapper.valueToTree(basicClientInfo.getServiceList()));
        fb.putString(FeedbackFieldNames.Env, FeedbackFieldNames.HostName, basicClientInfo.getHostName());
        fb.putString(FeedbackFieldNames.Env, FeedbackFieldNames.HostIp, basicClientInfo.getHostIp());
        fb.putString(FeedbackFieldNames.Env, FeedbackFieldNames.InstanceId, basicClientInfo.getInstanceId());
        fb.putString(FeedbackFieldNames.Env, FeedbackFieldNames.SDKRelease, basicClientInfo.getSdkRelease());
        fb.putString(FeedbackFieldNames.Env, FeedbackFieldNames.JvmRelease, basicClientInfo.getJvmRelease());
        return fb;
    }
}
