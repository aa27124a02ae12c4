/*
 * Refreshes cache entries by key: other threads submit expired keys into a bounded dedup set, and
 * each refresher cycle drains that set into a FIFO queue and requests up to fetchSize keys from
 * its head. Submission is refused once the set holds maxWaitToBeGetSize keys, and each refusal
 * increments a counter reported with heartbeats. A cycle that sends fewer than fetchSize keys is
 * reported as exhausted, so the base loop slows down; an empty cycle succeeds without calling the
 * service.
 */
package com.aliyun.ram.sync_message;

import com.aliyun.ram.RamException;
import com.aliyun.ram.heartbeat.Counter;
import com.aliyun.ram.heartbeat.FeedbackInfo;
import com.aliyun.ram.heartbeat.FeedbackInfoProvider;
import com.aliyun.ram.heartbeat.HeartbeatInfoProviderRegistry;
import com.aliyun.ram.heartbeat.RemoteErrorLogger;
import com.aliyun.ram.heartbeat.RemoteErrorLoggerFactory;
import com.aliyun.ram.ramslave.GetSyncMessagesByKeysV2Response;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于定时刷新处理过期缓存项的定时刷新线程
 * 
 */
public class ExpiredKeyRefresher extends AbstractRefresher {
    private static Logger logger = LoggerFactory.getLogger(ExpiredKeyRefresher.class);

    private final RemoteErrorLogger remoteErrorLogger = RemoteErrorLoggerFactory.create(ExpiredKeyRefresher.class);

    private final SyncMessageClient client;

    /**
     * Pending submitted keys, guarded by their own monitor because submitters and the refresher
     * thread share them; duplicates are removed only among pending keys, so a key already moved to
     * fifoQueue can be submitted and queued again.
     */
    private final HashSet<String> dedupBuffer = new HashSet<String>();

    /**
     * Keys taken from the set but not yet requested; used only by tryFetch, without locking.
     */
    private final LinkedList<String> fifoQueue = new LinkedList<String>();

    public ExpiredKeyRefresher(SyncMessageClient client, CacheApplier cacheApplier) {
        super(ExpiredKeyRefresher.class.getName(), cacheApplier);
        this.client = client;
    }

    // 向refresher提交过期的key，如果等待请求的buffer已满，则拒绝提交
    public boolean submitExpiredKey(String key) {
        // The limit is read from a copy, so the check uses one consistent value.
        FlowControllParameters parameters = getFlowControllParameters().duplicate();

        // 在dedupBuffer上同步
        synchronized (dedupBuffer) {
            // The limit counts distinct pending keys: re-submitting a pending key below the limit
            // returns true and changes nothing, but once the set is full even an already pending
            // key is refused.
            if (dedupBuffer.size() < parameters.getMaxWaitToBeGetSize()) {
                dedupBuffer.add(key);
                return true;
            }
        }

        // buffer满了，记一次queue full
        getMetrics().getQueueFullCounter().inc(1);
        // A refused key is dropped; the caller learns of it only from the false result.
        return false;
    }

    // 取出待刷新的key，向服务端请求对应的sync message
    @Override
    protected FetchedResult tryFetch(final int fetchSize) {
        // 定义将要提交请求的buffer，类型和request方法输入类型相同
        LinkedList<String> moveToFifoBuffer = new LinkedList<String>();

        // 如果fifo queue里不够了，就加内容
        if (fifoQueue.size() < fetchSize) {
            // Draining happens only when the queue holds fewer than fetchSize keys, and it empties
            // the whole set, e.g. 80 queued with fetchSize 100 plus 900 drained gives 980, sent
            // 100 per cycle afterwards.
            synchronized (dedupBuffer) {
                fifoQueue.addAll(dedupBuffer);
                dedupBuffer.clear();
            }
        }

        // 如果fifo queue里不够了，则全部加入提交的buffer，否则加入前fetchSize的内容
        if (fifoQueue.size() < fetchSize) {
            moveToFifoBuffer.addAll(fifoQueue);
            fifoQueue.clear();
        } else {
            // Takes exactly fetchSize keys from the head and leaves the rest for later cycles.
            for (int i = 0; i < fetchSize; ++i) {
                moveToFifoBuffer.add(fifoQueue.removeFirst());
            }
        }

        // 如果提交的buffer都没有达到请求buffer，则是这一刻的exhaust状态
        final boolean isExhausted = moveToFifoBuffer.size() < fetchSize;
        final List<SyncMessagePacket> syncMessages;
        // With nothing to request the cycle still succeeds and is exhausted when fetchSize is
        // positive, so an idle refresher slows toward the maximum interval instead of backing off.
        if (moveToFifoBuffer.isEmpty()) {// 没有要请求的key时直接返回空结果
            syncMessages = Collections.emptyList();
            return FetchedResult.succeededResult(isExhausted, syncMessages);
        }
        // 用buffer里的key向服务端请求syncMessages
        try {
            // The keys removed from the queue are sent once; if the call fails they are not put
            // back, so they are requested again only if submitted again.
            GetSyncMessagesByKeysV2Response response = client.getSyncMessagesByKeysLEV2(moveToFifoBuffer);
            syncMessages = response.getSyncMessages();
            return FetchedResult.succeededResult(isExhausted, syncMessages);
        } catch (RamException e) {
            logger.warn("fetch sync messages to refresh expired keys failed with ram exception", e);
            this.remoteErrorLogger.logError("fetch sync messages to refresh expired keys failed with ram exception", e);
            return FetchedResult.failedResult();
        }
    }

    /**
     * Counts refused submissions and reports them through sumThenReset each time a heartbeat
     * collects this provider.
     */
    static class ExpireRefresherMetrics implements FeedbackInfoProvider {
        private Counter queueFullCounter = new Counter();

        public Counter getQueueFullCounter() {
            return queueFullCounter;
        }

        private static final String SECTION_NAME = "Counter";
        private static final String EXPIRE_REFRESHER_QUEUE_FULL_COUNT = "ExpireRefresherQueueFullCount";

        @Override
        public FeedbackInfo getFeedbackInfo() {
            FeedbackInfo feedbackInfo = new FeedbackInfo();
            feedbackInfo.putLong(SECTION_NAME, EXPIRE_REFRESHER_QUEUE_FULL_COUNT, getQueueFullCounter()
                    .sumThenReset());
            return feedbackInfo;
        }
    }

    private final ExpireRefresherMetrics refresherMetrics = new ExpireRefresherMetrics();

    public ExpireRefresherMetrics getMetrics() {
        return refresherMetrics;
    }

    /**
     * Registers the queue-full counter and this subclass's remote error logger, which receives the
     * request failures logged in tryFetch.
     */
    public void registerHeartbeatInfoProviders(HeartbeatInfoProviderRegistry registry) {
        registry.addFeedbackInfoProvider(getMetrics());
        registry.addErrorLogProvider(remoteErrorLogger);
    }
}
