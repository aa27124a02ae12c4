/*
 * Stand-in for the maker's governance SDK log module (com.aliyun.itgov.sdk.common.log), which
 * can't be used here: buffers log items and sends them in batches through an
 * SlsLogSender every interval, on a daemon thread. Items under its level, past its rate, past a
 * full buffer or outside its sample are dropped and counted as intercepted.
 */
package com.aliyun.itgov.sdk.common.log.impl;

import com.aliyun.itgov.sdk.common.log.service.CountableSlsLogReporter;
import com.aliyun.itgov.sdk.common.log.service.SlsLogSender;
import com.aliyun.itgov.sdk.common.log.util.SlsLogLevel;
import com.aliyun.openservices.log.common.LogItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlsLogReporterImpl implements CountableSlsLogReporter {
    private static final Logger logger = LoggerFactory.getLogger(SlsLogReporterImpl.class);

    private final SlsLogSender sender;
    private final BlockingQueue<LogItem> buffer;
    private final int sendIntervalMs;
    private final int qps;
    private final int batchSize;
    private final SlsLogLevel level;
    private final int samplePercent;
    private final Thread sendThread;
    private volatile boolean running = true;

    private long currentSecond;
    private int acceptedThisSecond;

    private volatile AtomicLong interceptCounter = new AtomicLong();
    private volatile AtomicLong failCounter = new AtomicLong();
    private volatile AtomicLong successCounter = new AtomicLong();

    public SlsLogReporterImpl(SlsLogSender sender, int bufferSize, int sendIntervalMs) {
        this(sender, bufferSize, sendIntervalMs, Integer.MAX_VALUE, bufferSize, SlsLogLevel.ALL, 100);
    }

    public SlsLogReporterImpl(SlsLogSender sender, int bufferSize, int sendIntervalMs, int qps, int batchSize,
                              SlsLogLevel level, int samplePercent) {
        this.sender = sender;
        this.buffer = new ArrayBlockingQueue<LogItem>(Math.max(1, bufferSize));
        this.sendIntervalMs = sendIntervalMs;
        this.qps = qps;
        this.batchSize = Math.max(1, batchSize);
        this.level = level;
        this.samplePercent = samplePercent;
        this.sendThread = new Thread(new Runnable() {
            public void run() {
                sendLoop();
            }
        }, "SlsLogReporter-send");
        this.sendThread.setDaemon(true);
        this.sendThread.start();
    }

    public boolean report(SlsLogLevel itemLevel, LogItem logItem) {
        boolean sampled = itemLevel.isAtLeast(level)
                || (withinRate() && ThreadLocalRandom.current().nextInt(100) < samplePercent);
        if (!running || !sampled || !buffer.offer(logItem)) {
            interceptCounter.incrementAndGet();
            return false;
        }
        return true;
    }

    private synchronized boolean withinRate() {
        long second = System.currentTimeMillis() / 1000;
        if (second != currentSecond) {
            currentSecond = second;
            acceptedThisSecond = 0;
        }
        return ++acceptedThisSecond <= qps;
    }

    private void sendLoop() {
        while (running) {
            try {
                TimeUnit.MILLISECONDS.sleep(sendIntervalMs);
            } catch (InterruptedException e) {
                break;
            }
            flush();
        }
        flush();
    }

    private void flush() {
        List<LogItem> batch = new ArrayList<LogItem>();
        while (buffer.drainTo(batch, batchSize) > 0) {
            try {
                sender.sendLogs(batch);
                successCounter.addAndGet(batch.size());
            } catch (Exception e) {
                failCounter.addAndGet(batch.size());
                logger.warn("fail to send {} log items: {}", batch.size(), e.getMessage());
            }
            batch = new ArrayList<LogItem>();
        }
    }

    public void shutdown() {
        running = false;
        sendThread.interrupt();
        try {
            sendThread.join(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void setInterceptCounter(AtomicLong interceptCounter) {
        this.interceptCounter = interceptCounter;
    }

    public void setSlsLogTotalFailCounter(AtomicLong failCounter) {
        this.failCounter = failCounter;
    }

    public void setSlsLogTotalSuccessCounter(AtomicLong successCounter) {
        this.successCounter = successCounter;
    }
}
