/*
 * Runs as a background thread that periodically drains an AuthSampleBuffer and hands non-empty
 * batches to an AuthSampleSender, while callers only enqueue through asyncReport. The loop keeps
 * going until shutdown sets the volatile isStopped flag. run counts down stopCountDown once the
 * loop ends or fails with an Exception, and this releases the waiting shutdown call.
 */
package com.aliyun.ram.authsample;

import com.aliyun.ram.common.StopCheckingSleeper;
import com.aliyun.ram.heartbeat.RemoteErrorLogger;
import com.aliyun.ram.heartbeat.RemoteErrorLoggerFactory;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提供异步上报接口，上报鉴权结果
 */
public class AuthSampleReportManager extends Thread {
    private static Logger logger = LoggerFactory.getLogger(AuthSampleReportManager.class);

    private final RemoteErrorLogger remoteErrorLogger = RemoteErrorLoggerFactory
            .create(AuthSampleReportManager.class);

    /**
     * AuthSample缓冲区，为用户的异步上报工作提供暂时缓冲区
     */
    private final AuthSampleBuffer buffer;

    /**
     * 具体的发送组件
     */
    private final AuthSampleSender sender;

    /**
     * 每隔多少毫秒检查一次buffer， 默认是5分钟
     */
    private int sendCycleMillis = 300000;

    /**
     * Written by the shutdown caller and read by the loop and by the sleeper's checker on this
     * thread, hence volatile.
     */
    private volatile boolean isStopped = false;

    /**
     * 用于在退出时通知外部的停机动作已完成
     */
    private CountDownLatch stopCountDown = new CountDownLatch(1);

    public AuthSampleReportManager(AuthSampleBuffer buffer, AuthSampleSender sender) {
        super(AuthSampleReportManager.class.getName());
        this.buffer = buffer;
        this.sender = sender;
    }

    public AuthSampleReportManager(AuthSampleBuffer buffer, AuthSampleSender sender, int sendCycleMillis) {
        super(AuthSampleReportManager.class.getName());
        this.buffer = buffer;
        this.sender = sender;
        this.sendCycleMillis = sendCycleMillis;
    }

    /**
     * 将样本放入缓冲区, 由后台线程定期发送
     */
    public boolean asyncReport(final AuthSample authSample) {
        return buffer.asyncReport(authSample);
    }

    /**
     * 关闭, 此方法阻塞, 直到后台线程退出, 才返回
     */
    public void shutdown() throws InterruptedException {
        // A second call returns at once without waiting. The first call blocks until run finishes,
        // so calling it before start() would wait indefinitely.
        if (isStopped) {
            return;
        }
        isStopped = true;
        logger.info("wait AuthSampleReportManager background thread to exit");
        stopCountDown.await();
        logger.info("shutdown finished for AuthSampleReportManager");
    }

    @Override
    public void run() {
        try {
            this.loop();
        } catch (Exception e) {
            logger.warn("The background thread of AuthSampleReportManager caught unknown exception, thread is exited", e);
            remoteErrorLogger.logError("The background thread of AuthSampleReportManager caught unknown exception, thread is exited", e);
        }
        // Placed outside the try so that an Exception escaping the loop still releases shutdown.
        stopCountDown.countDown();
    }

    private void loop() throws InterruptedException {
        StopCheckingSleeper sleeper = new StopCheckingSleeper(new StopCheckingSleeper.StopChecker() {
            @Override
            public boolean checkStopped() {
                return isStopped;
            }
        });
        Random random = new Random();

        // 定周期运行直至停机
        while (!isStopped) {

            // sleep一个随机时间，错开各实例的发送时间
            int minSleepMillis = 5;
            // nextInt(sendCycleMillis * 2) spreads the waits over [0, 2 × cycle), averaging one
            // cycle; with the default 300000 ms, waits run up to 599999 ms and never drop below 5
            // ms. sendCycleMillis must be positive, because nextInt rejects a bound of zero or
            // less.
            sleeper.sleepMillis(Math.max(random.nextInt(sendCycleMillis * 2), minSleepMillis));

            try {

                // If isStopped turns true during the sleep, this iteration still fetches and sends
                // once before the loop condition ends the loop.
                List<AuthSample> authSamples = buffer.fetchAll();
                if (!authSamples.isEmpty()) {
                    sender.send(authSamples);
                }

            } catch (Exception e) {
                // Fetch or send failures are logged, and the loop goes on to the next cycle.
                logger.error("unknown exception thrown in heartbeat cycle", e);
            }

        }
    }

    public AuthSampleBuffer getBuffer() {
        return buffer;
    }

    public AuthSampleSender getSender() {
        return sender;
    }

    public int getSendCycleMillis() {
        return sendCycleMillis;
    }

    public void setSendCycleMillis(int sendCycleMillis) {
        this.sendCycleMillis = sendCycleMillis;
    }
}
