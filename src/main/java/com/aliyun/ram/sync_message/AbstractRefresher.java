/*
 * Runs a thread that loops: sleep, ask the subclass's tryFetch for a batch of sync message
 * packets, and pass each packet to a CacheApplier. It then picks the next sleep: halved while full
 * batches arrive, grown by a small step once a fetch is exhausted, and doubled up to a retry cap
 * after a failure. Flow-control parameters may change at runtime and are copied once per cycle, so
 * each cycle sees one consistent set. Per-cycle Statistics go to an optional listener and then
 * into a running total. shutdown sets a volatile flag polled by the loop and sleeper, then waits
 * on a latch that run releases on exit.
 */
package com.aliyun.ram.sync_message;

import com.aliyun.ram.common.StopCheckingSleeper;
import com.aliyun.ram.heartbeat.RemoteErrorLogger;
import com.aliyun.ram.heartbeat.RemoteErrorLoggerFactory;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时刷新线程的框架类，实现运行时参数调节，定时执行，流控，异常处理等等
 * 
 */
public abstract class AbstractRefresher extends Thread {
    // slf4j 记日志
    private static Logger logger = LoggerFactory.getLogger(AbstractRefresher.class);
    // 用来记录远程的error log
    private final RemoteErrorLogger remoteErrorLogger = RemoteErrorLoggerFactory.create(AbstractRefresher.class);
    // 线程名字，用于区分多个refresher线程
    private final String threadName;
    // 处理sync message的callback, 刷子实际上并不处理message, 只负责sleep, 流控， 调用callback处理, c
    // ache callback的具体实现, 在另一个调用了这个method的流程自己定义
    private final CacheApplier cacheApplier;

    /**
     * Called by the loop once per fetched packet, in list order, on the refresher thread; an
     * exception from one call is logged and the remaining packets are still applied.
     */
    public static interface CacheApplier {
        // 用于把SyncMessagePacket对象的内容, apply到cache中, 是该框架的Customized部分
        public void applyIfPossible(SyncMessagePacket message);
    }

    /**
     * Immutable outcome of one tryFetch: success chooses between adapting the interval and the
     * failure backoff, and exhausted chooses slowDown over speedUp; the loop reads syncMessages
     * only when success is true.
     */
    public static class FetchedResult {
        // 代表是否成功取回
        private final boolean success;
        // 对于range，代表已经追上了最新的，对于key，代表已经处理掉所有request过的key
        private final boolean exhausted;
        // 真正取回的sync message
        private final List<SyncMessagePacket> syncMessages;

        public FetchedResult(boolean success, boolean exhausted, List<SyncMessagePacket> syncMessages) {
            this.success = success;
            this.exhausted = exhausted;
            this.syncMessages = syncMessages;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isExhausted() {
            return exhausted;
        }

        public List<SyncMessagePacket> getSyncMessages() {
            return syncMessages;
        }

        /**
         * A failed result carries no list; the loop never reads it because success is false.
         */
        public static FetchedResult failedResult() {
            return new FetchedResult(false, false, null);
        }

        /**
         * The loop both iterates over and takes the size of syncMessages for every successful
         * result.
         */
        public static FetchedResult succeededResult(boolean exhausted, List<SyncMessagePacket> syncMessages) {
            return new FetchedResult(true, exhausted, syncMessages);
        }
    }

    // 可以运行时重新设置的流控参数
    public static class FlowControllParameters {
        // 每次取多少条消息出来
        private int maxBatchGetSize = 100;
        // hint for the queue size
        private int maxWaitToBeGetSize = 1000;
        // 失败重试的时候的最大时间间隔, millis
        private int maxRetryBackoffMillis = 300000;
        // 两次拉取消息之间的最小间隔
        private int minSendIntervalMillis = 1000;
        // 两次拉取消息之间的最大间隔
        private int maxSendIntervalMillis = 16000;

        /**
         * Copies all five fields under this object's lock; other is read without taking its own
         * lock, so a consistent read of other relies on the caller holding it, as duplicate does.
         */
        public void update(FlowControllParameters other) {
            synchronized (this) {
                // 用other来更新自己的成员变量
                this.maxBatchGetSize = other.maxBatchGetSize;
                this.maxWaitToBeGetSize = other.maxWaitToBeGetSize;
                this.minSendIntervalMillis = other.minSendIntervalMillis;
                this.maxSendIntervalMillis = other.maxSendIntervalMillis;
                this.maxRetryBackoffMillis = other.maxRetryBackoffMillis;
            }
        }

        public FlowControllParameters duplicate() {
            // 制造一份复制，有利于外界读取参数的同时进行修改，保证不会读到某刻参数的新值与另一刻的旧值交错
            FlowControllParameters params = new FlowControllParameters();
            synchronized (this) {
                // This holds the source's lock while update takes the lock of the fresh copy; the
                // two objects differ, so the nesting cannot block on itself.
                params.update(this);
            }
            return params;
        }

        public int getMaxBatchGetSize() {
            return maxBatchGetSize;
        }

        public void setMaxBatchGetSize(int maxBatchGetSize) {
            this.maxBatchGetSize = maxBatchGetSize;
        }

        public int getMinSendIntervalMillis() {
            return minSendIntervalMillis;
        }

        public void setMinSendIntervalMillis(int minSendIntervalMillis) {
            this.minSendIntervalMillis = minSendIntervalMillis;
        }

        public int getMaxSendIntervalMillis() {
            return maxSendIntervalMillis;
        }

        public void setMaxSendIntervalMillis(int maxSendIntervalMillis) {
            this.maxSendIntervalMillis = maxSendIntervalMillis;
        }

        public int getMaxRetryBackoffMillis() {
            return maxRetryBackoffMillis;
        }

        public void setMaxRetryBackoffMillis(int maxRetryBackoffMillis) {
            this.maxRetryBackoffMillis = maxRetryBackoffMillis;
        }

        public int getMaxWaitToBeGetSize() {
            return maxWaitToBeGetSize;
        }

        public void setMaxWaitToBeGetSize(int maxWaitToBeGetSize) {
            this.maxWaitToBeGetSize = maxWaitToBeGetSize;
        }
    }

    // 用于统计信息
    public static class Statistics {
        /**
         * Each per-cycle object adds exactly 1, so in the running total this equals the number of
         * completed cycles.
         */
        private long cycleCount = 0;

        /**
         * Packets returned by successful fetches and the number of such fetches; their ratio is
         * the average batch, e.g. batches of 100 and 40 give 140 / 2 = 70.
         */
        private long batchGetSizeSum = 0;
        private long batchGetCount = 0;

        /**
         * Cycles whose fetch threw, returned null or reported failure.
         */
        private long failureCount = 0;
        /**
         * Largest next-sleep interval of any merged cycle; add merges it with max instead of
         * summing.
         */
        private long sendIntervalMillisMax = 0;
        /**
         * Each cycle adds exactly one interval, so in totals built by the loop sendCount equals
         * cycleCount.
         */
        private long sendIntervalMillisSum = 0;
        private long sendCount = 0;

        /**
         * Fetch time is recorded only when tryFetch returns without throwing, apply time only for
         * successful results; both are truncated to whole ms per cycle, so a sub-millisecond step
         * adds 0 but still increments its count.
         */
        private long fetchTimeMillisSum = 0;
        private long fetchCount = 0;
        private long applyTimeMillisSum = 0;
        private long applyCount = 0;

        /**
         * Under this object's lock, counts and sums are added and the interval maximum keeps the
         * larger value.
         */
        public void add(Statistics other) {
            synchronized (this) {
                this.cycleCount += other.cycleCount;

                this.batchGetSizeSum += other.batchGetSizeSum;
                this.batchGetCount += other.batchGetCount;

                this.failureCount += other.failureCount;
                this.sendIntervalMillisMax = Math.max(sendIntervalMillisMax, other.sendIntervalMillisMax);
                this.sendIntervalMillisSum += other.sendIntervalMillisSum;
                this.sendCount += other.sendCount;

                this.fetchTimeMillisSum += other.fetchTimeMillisSum;
                this.fetchCount += other.fetchCount;
                this.applyTimeMillisSum += other.applyTimeMillisSum;
                this.applyCount += other.applyCount;
            }
        }

        /**
         * Zeroes all eleven fields under the same lock that add uses.
         */
        public void clear() {
            synchronized (this) {
                this.cycleCount = 0;

                this.batchGetSizeSum = 0;
                this.batchGetCount = 0;

                this.failureCount = 0;
                this.sendIntervalMillisMax = 0;
                this.sendIntervalMillisSum = 0;
                this.sendCount = 0;

                this.fetchTimeMillisSum = 0;
                this.fetchCount = 0;
                this.applyTimeMillisSum = 0;
                this.applyCount = 0;
            }
        }

        @Override
        public String toString() {
            return "[" + Statistics.class.getSimpleName() + ", cycleCount:" + cycleCount + ", batchGetSizeSum:"
                    + batchGetSizeSum + ", batchGetCount:" + batchGetCount + ", failureCount:" + failureCount
                    + ", sendIntervalMillisMax:" + sendIntervalMillisMax + ", sendIntervalMillisSum:"
                    + sendIntervalMillisSum + ", sendCount:" + sendCount + ", fetchTimeMillisSum:" + fetchTimeMillisSum
                    + ", fetchCount:" + fetchCount + ", applyTimeMillisSum:" + applyTimeMillisSum + ", applyCount:"
                    + applyCount + "]";
        }

        /**
         * Adds this into a fresh zeroed object while holding this object's lock, so the copy
         * reflects no half-finished add or clear.
         */
        public Statistics duplicate() {
            Statistics result = new Statistics();
            synchronized (this) {
                result.add(this);
            }
            return result;
        }

        public long getCycleCount() {
            return cycleCount;
        }

        public void addCycleCount(long cycleCount) {
            this.cycleCount += cycleCount;
        }

        public long getBatchGetSizeSum() {
            return batchGetSizeSum;
        }

        /**
         * Each call also counts one batch.
         */
        public void addBatchGetSize(long batchGetSize) {
            this.batchGetSizeSum += batchGetSize;
            this.batchGetCount += 1;
        }

        public long getBatchGetCount() {
            return batchGetCount;
        }

        public long getFailureCount() {
            return failureCount;
        }

        public void addFailureCount(int failureCount) {
            this.failureCount += failureCount;
        }

        public long getSendIntervalMillisMax() {
            return sendIntervalMillisMax;
        }

        /**
         * Keeps the larger of the stored and given value; starting from 0, negative inputs never
         * change it.
         */
        public void updateSendIntervalMillisMax(long newSendIntervalMillis) {
            if (this.sendIntervalMillisMax < newSendIntervalMillis) {
                this.sendIntervalMillisMax = newSendIntervalMillis;
            }
        }

        public long getSendIntervalMillisSum() {
            return sendIntervalMillisSum;
        }

        public void addSendIntervalMillis(long newSendIntervalMillis) {
            this.sendIntervalMillisSum += newSendIntervalMillis;
            this.sendCount += 1;
        }

        public long getFetchTimeMillisSum() {
            return fetchTimeMillisSum;
        }

        /**
         * Adds one fetch duration and counts one fetch.
         */
        public void addFetchTimeMillis(long fetchTimeMillisSum) {
            this.fetchTimeMillisSum += fetchTimeMillisSum;
            this.fetchCount += 1;
        }

        public long getApplyTimeMillisSum() {
            return applyTimeMillisSum;
        }

        public void addApplyTimeMillis(long applyTimeMillis) {
            this.applyTimeMillisSum += applyTimeMillis;
            this.applyCount += 1;
        }

        public long getFetchCount() {
            return fetchCount;
        }

        public void setFetchCount(long fetchCount) {
            this.fetchCount = fetchCount;
        }

        public long getApplyCount() {
            return applyCount;
        }

        public void setApplyCount(long applyCount) {
            this.applyCount = applyCount;
        }

        public long getSendCount() {
            return sendCount;
        }

        public void setSendCount(long sendCount) {
            this.sendCount = sendCount;
        }
    }

    /**
     * Live parameters shared with callers through getFlowControllParameters; the loop and
     * submitExpiredKey read them only through duplicate.
     */
    private final FlowControllParameters flowControllParameters = new FlowControllParameters();

    /**
     * Running totals merged from every cycle; getStatistics returns this live object, and
     * duplicate gives a snapshot.
     */
    private final Statistics statistics = new Statistics();

    /**
     * Optional per-cycle callback run on the refresher thread; null disables it.
     */
    private CycleStatsListener cycleStatsListener = null;

    /**
     * Receives each cycle's own Statistics before the merge, so the values cover only that cycle.
     */
    public static interface CycleStatsListener {
        public void onCycleStats(Statistics statistics);
    }

    /**
     * The same name labels the Thread and the shutdown and failure log lines.
     */
    public AbstractRefresher(String threadName, CacheApplier cacheApplier) {
        // 线程的名字
        super(threadName);
        this.threadName = threadName;
        this.cacheApplier = cacheApplier;
    }

    /**
     * volatile so the refresher thread sees shutdown's write; checked by the while condition and
     * through the sleeper's StopChecker.
     */
    private volatile boolean isStopped = false;

    /**
     * Counted down once by run when the loop ends, releasing every shutdown caller blocked in
     * await.
     */
    private CountDownLatch stopCountDown = new CountDownLatch(1);

    /**
     * The thread must have been started, since only run releases the latch; a second caller
     * arriving after the flag is set returns at once without waiting for the exit.
     */
    public void shutdown() throws InterruptedException {
        if (isStopped) {
            return;
        }
        // 只设置isStopped为true，后台线程自行检查并退出
        isStopped = true;

        logger.info("wait {} background thread to exit", this.threadName);

        // wait worker thread to exit
        stopCountDown.await();

        logger.info("shutdown finished for {}", this.threadName);
    }

    // 抽象方法，与同步API交互，获取Alicloud上最新的数据，具体实现由继承的类实现
    protected abstract FetchedResult tryFetch(int fetchSize);

    /**
     * An Exception out of loop, including an InterruptedException from sleeping, is logged locally
     * and remotely and ends the thread; the countDown after the try runs in both the normal and
     * the caught case.
     */
    @Override
    public void run() {
        try {
            // 这就是refresher线程的功能, 在这个loop里面主要是sleep， once in a while tryFetch更新cache
            loop();
        } catch (Exception ex) {
            logger.warn("The background thread of {} caught unknown exception, thread is exited", this.threadName, ex);
            // 这里是把线程死掉的消息发送给存放远端log的地方
            this.remoteErrorLogger.logError(
                    "AbstractRefresher background thread exited, name:" + this.threadName, ex);
        }

        // 线程退出时通知shutdown等待结束
        stopCountDown.countDown();
    }

    public void loop() throws InterruptedException {
        FlowControllParameters lastParameters = flowControllParameters.duplicate();
        // Starting at the maximum interval means the first fetch waits one full maximum interval,
        // 16000 ms with defaults.
        int lastSendIntervalMillis = lastParameters.getMaxSendIntervalMillis();
        // 包装从而可以在睡的时候检查是否需要退出
        StopCheckingSleeper sleeper = new StopCheckingSleeper(new StopCheckingSleeper.StopChecker() {
            @Override
            public boolean checkStopped() {
                // Lets the sleeper see the flag that shutdown sets.
                return isStopped;
            }
        });

        // 只要还没有收到终止的信号就一直循环, 既然要从云端取数据, 就要隔一段时间request一次数据，所以需要一个无限循环
        while (!isStopped) {
            // 按上次算出的间隔睡
            sleeper.sleepMillis(lastSendIntervalMillis);

            // 空的Statistics对象
            Statistics cycleStatistics = new Statistics();
            // 每个cycle计数一次
            cycleStatistics.addCycleCount(1);

            // 可以运行时重新设置的流控参数
            FlowControllParameters parameters = flowControllParameters.duplicate();

            // 本次请求的最大消息条数
            int fetchSize = parameters.getMaxBatchGetSize();

            // 初始化一个变量，保存客户端是否成功取回
            FetchedResult fetchedResult = null;

            // A throwing tryFetch leaves fetchedResult null, which the check below treats like a
            // failed result; no fetch time is recorded then.
            try {
                // 记取数据的时间
                long startFetchTime = System.nanoTime();
                // fetch to alicloud, 其实完成了AbstractRefresher流程中定要定制的事情
                fetchedResult = tryFetch(fetchSize);
                long endFetchTime = System.nanoTime();
                // Durations use nanoTime differences; dividing by 1000000 truncates, e.g. 2700000
                // ns records 2 ms.
                long fetchNanoSeconds = endFetchTime - startFetchTime;
                // 统计一下取数据的时间
                cycleStatistics.addFetchTimeMillis(fetchNanoSeconds / 1000000);
            } catch (Exception ex) {
                logger.warn("tryFetch caught exception", ex);
                this.remoteErrorLogger.logError("tryFetch caught exception, threadName:" + this.threadName, ex);
            }

            // 如果成功取回了数据
            if (fetchedResult != null && fetchedResult.isSuccess()) {
                // Apply time covers the whole packet loop, including packets whose apply threw.
                long startApplyTime = System.nanoTime();
                // 就把收到的数据中的sync message都apply一遍
                List<SyncMessagePacket> packets = fetchedResult.getSyncMessages();
                for (SyncMessagePacket packet : packets) {
                    // A failing packet is logged by its header and skipped, so one bad message
                    // does not stop the rest of the batch.
                    try {
                        cacheApplier.applyIfPossible(packet);
                    } catch (Exception e) {
                        logger.warn("apply sync message {} with failure", packet.getHeader(), e);
                        // The remote entry gets only the header text; the local warning also
                        // carries the exception.
                        this.remoteErrorLogger.logError("apply sync message with failure: message: "
                                + packet.getHeader());
                    }
                }
                long endApplyTime = System.nanoTime();
                long applyNanoSeconds = endApplyTime - startApplyTime;
                cycleStatistics.addApplyTimeMillis(applyNanoSeconds / 1000000);

                // Counts every returned packet, including those whose apply failed.
                cycleStatistics.addBatchGetSize(fetchedResult.getSyncMessages().size());

                // 如果取回的已经够新
                if (fetchedResult.isExhausted()) {
                    // 拉慢距离，说明需要更大的取值间隔来取值
                    lastSendIntervalMillis = slowDown(lastSendIntervalMillis, parameters);
                } else {
                    // 拉近距离，说明需要更小的取值间隔来取值
                    lastSendIntervalMillis = speedUp(lastSendIntervalMillis, parameters);
                }
            } else {
                // A null result and success == false both count as one failure and take the
                // doubling backoff, e.g. 16000 becomes 32000, then 64000, until capped at
                // maxRetryBackoffMillis (300000 by default).
                cycleStatistics.addFailureCount(1);
                // 因为失败过一次，所以增大取值间隔，在走一遍try cache的流程
                lastSendIntervalMillis = backoffSlowDown(lastSendIntervalMillis, parameters);
            }

            // Records the interval just chosen for the next sleep, not the one slept before this
            // fetch.
            cycleStatistics.addSendIntervalMillis(lastSendIntervalMillis);
            cycleStatistics.updateSendIntervalMillisMax(lastSendIntervalMillis);

            // 如果设置了listener 就执行该listener
            if (this.cycleStatsListener != null) {
                // Runs before the merge; an exception from the listener leaves loop and ends the
                // thread through run's catch.
                this.cycleStatsListener.onCycleStats(cycleStatistics);
            }

            // 把这次的统计信息，加到所有的统计信息中
            statistics.add(cycleStatistics);
        }
    }

    /**
     * Halves the interval but not below the minimum; with defaults 16000 gives 8000, 4000, 2000,
     * 1000, then stays at 1000, and a backed-off 64000 steps down through 32000 first.
     */
    private int speedUp(int lastSendIntervalMillis, FlowControllParameters parameters) {
        return Math.max(lastSendIntervalMillis / 2, parameters.getMinSendIntervalMillis());
    }

    /**
     * Adds one twentieth of the span between minimum and maximum, at least 1 ms, capped at the
     * maximum; with defaults step = (16000 - 1000) / 20 = 750, so 1000 reaches 16000 after 20
     * exhausted cycles, and a backed-off 64000 drops straight to 16000.
     */
    private int slowDown(int lastSendIntervalMillis, FlowControllParameters parameters) {
        int step = (parameters.getMaxSendIntervalMillis() - parameters.getMinSendIntervalMillis()) / 20;
        if (step <= 0) {
            step = 1;
        }

        int newInterval = lastSendIntervalMillis + step;
        return Math.min(newInterval, parameters.getMaxSendIntervalMillis());
    }

    /**
     * Doubles the interval up to maxRetryBackoffMillis; with defaults 16000 goes to 32000, 64000,
     * 128000, 256000, then 300000, and an interval of 0 stays 0.
     */
    private int backoffSlowDown(int lastSendIntervalMillis, FlowControllParameters parameters) {
        int newInterval = lastSendIntervalMillis * 2;
        return Math.min(newInterval, parameters.getMaxRetryBackoffMillis());
    }

    /**
     * 获取当前的参数，对于其中的参数数值，由于不是原子类型，不建议修改原子字段， 如果要修改，也建议重新创建一个FlowControlParameters
     * 
     * @return 返回当前的参数
     */
    public FlowControllParameters getFlowControllParameters() {
        // Returns the live object, not a copy; the loop sees changes at its next per-cycle
        // duplicate.
        return flowControllParameters;
    }

    // 用于存放统计信息
    public Statistics getStatistics() {
        // Returns the live running totals; duplicate gives a snapshot taken under their lock.
        return statistics;
    }

    // 设置一个统计信息之后的监听器
    public void setCycleStatsListener(CycleStatsListener cycleStatsListener) {
        // Replaces any earlier listener; null stops the callbacks.
        this.cycleStatsListener = cycleStatsListener;
    }
}
