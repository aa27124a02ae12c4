/*
 * Polls sync messages as a contiguous version range: each fetch asks for up to fetchSize messages
 * after holdingVersion, then moves holdingVersion forward to the response's last version. Without
 * a starting version it first asks the service for the latest version, so polling starts after
 * that point. A batch shorter than fetchSize marks the range as caught up, which makes the base
 * loop slow down. holdingVersion and the time of its last advance are volatile and published as
 * heartbeat gauges.
 */
package com.aliyun.ram.sync_message;

import com.aliyun.ram.RamException;
import com.aliyun.ram.heartbeat.FeedbackInfo;
import com.aliyun.ram.heartbeat.FeedbackInfoProvider;
import com.aliyun.ram.heartbeat.HeartbeatInfoProviderRegistry;
import com.aliyun.ram.heartbeat.RemoteErrorLogger;
import com.aliyun.ram.heartbeat.RemoteErrorLoggerFactory;
import com.aliyun.ram.ramslave.GetSyncMessageLatestVersionV2Response;
import com.aliyun.ram.ramslave.GetSyncMessagesRangeV2Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时刷新线程基于消息范围的刷新器
 * 
 */
public class ByRangeRefresher extends AbstractRefresher {

    private static Logger logger = LoggerFactory.getLogger(ByRangeRefresher.class);

    /**
     * Marks that no position is known yet; tryFetch then loads the latest version before its first
     * range request.
     */
    private static final long undefinedVersion = -1;

    private final RemoteErrorLogger remoteErrorLogger = RemoteErrorLoggerFactory.create(ByRangeRefresher.class);

    private final SyncMessageClient client;

    private volatile long holdingVersion = undefinedVersion;

    /**
     * Epoch seconds of the last forward move of holdingVersion, or of construction if it never
     * moved.
     */
    private volatile long lastUpdateTimeSeconds;

    public ByRangeRefresher(SyncMessageClient client, CacheApplier cacheApplier) {
        this(client, cacheApplier, undefinedVersion);
    }

    /**
     * startingVersion is the last version already held; the first range starts just after it, e.g.
     * 500 asks for messages from 501.
     */
    public ByRangeRefresher(SyncMessageClient client, CacheApplier cacheApplier, long startingVersion) {
        // 调用AbstractRefresher的constructor, 并把标准的类名当作线程名
        super(ByRangeRefresher.class.getName(), cacheApplier);
        this.client = client;
        lastUpdateTimeSeconds = currentTimeSeconds();
        holdingVersion = startingVersion;
    }

    private long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Sets holdingVersion to the latest version at once, so earlier messages are never fetched by
     * range; RamException reaches the caller.
     */
    public void initStartingVersion() throws RamException {
        fetchLatestVersion();
    }

    @Override
    protected FetchedResult tryFetch(int fetchSize) {
        try {
            if (holdingVersion == undefinedVersion) {
                fetchLatestVersion();
            }
            return fetchNextRange(fetchSize);
        } catch (RamException e) {
            logger.warn("fetch sync messages by range failed with ram exception", e);
            this.remoteErrorLogger.logError("fetch sync messages by range failed with ram exception", e);
            return FetchedResult.failedResult();
        }
    }

    private void fetchLatestVersion() throws RamException {
        GetSyncMessageLatestVersionV2Response response = client.getSyncMessageLatestVersionV2();
        holdingVersion = response.getLatestVersion();
    }

    /**
     * With fetchSize 100, a 40-message response counts as exhausted, while exactly 100 does not,
     * even when nothing newer remains, so one more cycle at the faster pace follows.
     */
    private FetchedResult fetchNextRange(int fetchSize) throws RamException {
        // 比保持的版本大一条消息
        GetSyncMessagesRangeV2Response messagesRangeResponse = client.getSyncMessagesRangeV2(holdingVersion + 1,
                fetchSize);
        // 如果cache里的再小，就更新为服务器上的当前版本
        if (holdingVersion < messagesRangeResponse.getLastVersion()) {
            // Position only moves forward: a response lastVersion at or below holdingVersion
            // leaves both the position and the update time unchanged.
            holdingVersion = messagesRangeResponse.getLastVersion();
            lastUpdateTimeSeconds = currentTimeSeconds();
        }

        // 如果取回的比要求的小，证明已经追到最新的版本了
        boolean isExhausted = messagesRangeResponse.getSyncMessages().size() < fetchSize;

        // 返回请求的结果, 是否取完, 取到的数据整合在一个list中
        return FetchedResult.succeededResult(isExhausted, messagesRangeResponse.getSyncMessages());
    }

    public class PollingProgressMetrics implements FeedbackInfoProvider {
        @Override
        public FeedbackInfo getFeedbackInfo() {
            FeedbackInfo feedbackInfo = new FeedbackInfo();
            // Values are read from the volatile fields each time a heartbeat collects them.
            feedbackInfo.putLong("Gauge", "SyncMessageLatestVersion", holdingVersion);
            feedbackInfo.putLong("Gauge", "SyncMessageUpdateTimeSeconds", lastUpdateTimeSeconds);
            return feedbackInfo;
        }
    }

    private final PollingProgressMetrics pollingProgressMetrics = new PollingProgressMetrics();

    public FeedbackInfoProvider getPollingProgressMetricsInfoProvider() {
        return pollingProgressMetrics;
    }

    /**
     * Registers the progress gauges and this subclass's remote error logger, which receives the
     * fetch failures logged in tryFetch.
     */
    public void registerHeartbeatInfoProviders(HeartbeatInfoProviderRegistry registry) {
        registry.addFeedbackInfoProvider(pollingProgressMetrics);
        registry.addErrorLogProvider(remoteErrorLogger);
    }
}
