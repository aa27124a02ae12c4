/*
 * Collects feedback providers and error loggers for HeartbeatManager. Both are kept in HashSets,
 * so adding the same object twice has no effect.
 */
package com.aliyun.ram.heartbeat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class HeartbeatInfoProviderRegistry {
    private final HashSet<FeedbackInfoProvider> feedbackInfoProviders = new HashSet<FeedbackInfoProvider>();
    private final HashSet<RemoteErrorLogger> remoteErrorLoggers = new HashSet<RemoteErrorLogger>();

    public void addFeedbackInfoProvider(FeedbackInfoProvider feedbackInfoProvider) {
        this.feedbackInfoProviders.add(feedbackInfoProvider);
    }

    public void addErrorLogProvider(RemoteErrorLogger remoteErrorLogger) {
        this.remoteErrorLoggers.add(remoteErrorLogger);
    }

    public List<RemoteErrorLogger> getRemoteErrorLoggers() {
        // Returns a snapshot copy, so loggers added after this call are not in the returned list.
        return new ArrayList<RemoteErrorLogger>(this.remoteErrorLoggers);
    }

    public FeedbackInfoProvider getMergedFeedbackInfoProvider() {
        return new FeedbackInfoProvider() {
            @Override
            public FeedbackInfo getFeedbackInfo() {
                FeedbackInfo merged = new FeedbackInfo();
                // Reads the live set on every call, so providers added later are included;
                // iteration order is unspecified, so when two providers write the same section and
                // key, which value wins is not fixed.
                for (FeedbackInfoProvider provider : feedbackInfoProviders) {
                    merged.update(provider.getFeedbackInfo());
                }
                return merged;
            }
        };
    }
}
