/*
 * Source of one FeedbackInfo snapshot, read once per heartbeat cycle through the registry's merged
 * provider.
 */
package com.aliyun.ram.heartbeat;

public interface FeedbackInfoProvider {
    public FeedbackInfo getFeedbackInfo();
}
