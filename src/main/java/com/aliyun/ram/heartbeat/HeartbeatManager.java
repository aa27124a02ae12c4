/*
 * Background thread that repeatedly waits a random time, builds the feedback JSON from the
 * registry's merged provider plus a timing header, drains the error loggers into an errors JSON,
 * and sends both through the HeartbeatClient. setProviderRegistry has to be called before start,
 * because loop reads the registry once at its start. shutdown sets a volatile flag that the
 * sleeper and the loop test, then waits on a latch that run releases as the thread ends, so it
 * returns only after the loop has stopped.
 */
package com.aliyun.ram.heartbeat;

import com.aliyun.ram.RamException;
import com.aliyun.ram.common.StopCheckingSleeper;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartbeatManager extends Thread {
    static private Logger logger = LoggerFactory.getLogger(HeartbeatManager.class);
    private final HeartbeatClient client;
    private int sendCycleMillis;

    private HeartbeatInfoProviderRegistry providerRegistry;

    private volatile boolean isStopped = false;
    /**
     * Counted down once, at the very end of run, whether loop ends normally or by an exception.
     */
    private CountDownLatch stopCountDown = new CountDownLatch(1);

    /**
     * Epoch seconds of the previous header, or of construction before the first one; getHeaderInfo
     * is only called from the loop thread.
     */
    private long lastTimeSeconds;


    public HeartbeatManager(HeartbeatClient client, int sendCycleMillis) {
        super(HeartbeatManager.class.getName());
        this.lastTimeSeconds = System.currentTimeMillis() / 1000;
        this.client = client;
        this.sendCycleMillis = sendCycleMillis;
    }

    public HeartbeatManager(HeartbeatClient client) {
        this(client, 60000);
    }


    public void run() {
        try {
            loop();
        } catch (Exception e) {
            // The while loop can only be interrupted by a manual call
            // of shutdown() method. If it suddenly crashes due to
            // unknown exceptions, users cannot easily restart the loop.
            logger.warn("The background thread of HeartbeatManager caught unknown exception, "
                    + "thread is exited", e);
        }
        stopCountDown.countDown();
    }

    private void loop() throws InterruptedException {
        // The error logger list is copied here once, so loggers registered after the thread starts
        // are never drained; feedback providers added later are still picked up.
        FeedbackInfoProvider feedbackInfoProvider = providerRegistry.getMergedFeedbackInfoProvider();
        List<RemoteErrorLogger> errorLoggers = providerRegistry.getRemoteErrorLoggers();

        // this checker allow Heartbeat sleep to continue checking is stop signal
        StopCheckingSleeper sleeper = new StopCheckingSleeper(new StopCheckingSleeper.StopChecker() {
            @Override
            public boolean checkStopped() {
                return isStopped;
            }
        });

        Random random = new Random();
        while (!isStopped) {
            // sleep with random time to help distributing
            final int minSleepMillis = 5;
            // Random wait in [0, 2 × cycle), averaging about one cycle; with the default 60000 ms
            // it lies between 5 and 119999 ms, since values under 5 are raised to 5.
            sleeper.sleepMillis(Math.max(random.nextInt(this.sendCycleMillis * 2),
                    minSleepMillis));
            try {

                // generate heartbeat infos
                String feedbackInfoJson = "{}";
                if (feedbackInfoProvider != null) {
                    FeedbackInfo fb = feedbackInfoProvider.getFeedbackInfo();
                    // The header is merged last, so its Header keys replace any the providers set
                    // under the same names.
                    fb.update(getHeaderInfo());
                    feedbackInfoJson = fb.toJsonString();
                }

                // Errors are drained even when there is no feedback provider, and the drained
                // entries are passed to the client once whether or not the send succeeds.
                String errorsInfoJson = ErrorsLogJsonHelper.makeErrorsJsonFromLoggers(errorLoggers);

                // send heartbeat
                try {
                    this.client.heartbeat(feedbackInfoJson, errorsInfoJson);

                } catch (RamException e) {
                    // For RamException, we may find the reason to fix.
                    logger.warn("sending heartbeat failed with ram exception", e);
                }

            } catch (Exception e) {
                // For other exceptions, let the next heartbeat do again.
                logger.error("unknown exception thrown in heartbeat cycle", e);
            }
        }
    }

    private FeedbackInfo getHeaderInfo() {
        long nowTimeSeconds = System.currentTimeMillis() / 1000;
        // DurationSeconds is the time since the previous header; for example, headers built at
        // 1000 s and then 1075 s give 75, and the first one counts from construction.
        long durationSeconds = nowTimeSeconds - this.lastTimeSeconds;
        this.lastTimeSeconds = nowTimeSeconds;

        FeedbackInfo fb = new FeedbackInfo();
        fb.putLong(FeedbackFieldNames.Header, FeedbackFieldNames.DurationSeconds, durationSeconds);
        fb.putLong(FeedbackFieldNames.Header, FeedbackFieldNames.NowTimeSeconds, nowTimeSeconds);
        fb.putBoolean(FeedbackFieldNames.Header, FeedbackFieldNames.ForDetection, false);

        return fb;
    }

    /**
     * A second call returns at once because the flag is already set; the first call blocks until
     * the background thread finishes its current step and counts down the latch.
     */
    public void shutdown() throws InterruptedException {
        if (isStopped) {
            return;
        }
        isStopped = true;
        logger.info("wait HeartbeatManager background thread to exit");
        stopCountDown.await();
        logger.info("shutdown finished for HeartbeatManager");
    }

    public HeartbeatInfoProviderRegistry getProviderRegistry() {
        return providerRegistry;
    }

    /**
     * The registry is read only when loop starts, so changing it after start has no effect on the
     * running thread.
     */
    public void setProviderRegistry(HeartbeatInfoProviderRegistry providerRegistry) {
        this.providerRegistry = providerRegistry;
    }

    public int getSendCycleMillis() {
        return sendCycleMillis;
    }

    public void setSendCycleMillis(int sendCycleMillis) {
        this.sendCycleMillis = sendCycleMillis;
    }
}
