/*
 * Keeps a bounded, randomly thinned list of auth samples between report cycles. Each offered
 * sample is kept with the picking probability, and only while the list is below maxQueueSize.
 * fetchAll drains the list under the same lock used for adding, so a stored sample is returned by
 * at most one fetch.
 */
package com.aliyun.ram.authsample;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 用于随机押样本
 */
public class AuthSampleBuffer {

    /**
     * 缓存队列的大小,单个实例内的这个值有必要好好计算
     */
    private int maxQueueSize;

    /**
     * 以这个概率选取押样本, 范围为[0, 1]
     */
    private double pickingProbability;

    private ArrayList<AuthSample> bufferedAuthSamples;

    public AuthSampleBuffer(int maxQueueSize, double pickingProbability) {
        this.maxQueueSize = maxQueueSize;
        this.pickingProbability = pickingProbability;
        this.bufferedAuthSamples = new ArrayList<AuthSample>(maxQueueSize);
    }

    public AuthSampleBuffer() {
        // With these defaults the buffer keeps at most 10 samples and picks about one sample in
        // ten.
        this(10, 0.1);
    }

    public boolean asyncReport(AuthSample authSample) {
        return asyncReportWithRandomPicking(authSample);
    }

    private final Random random = new Random();

    /**
     * 随机决定是否押样本
     *
     * @return 选中并放入缓冲区时返回true, 否则返回false
     */
    boolean asyncReportWithRandomPicking(AuthSample authSample) {
        // nextDouble returns a value in [0, 1), so a probability of 1 picks every sample and 0.25
        // picks about one in four.
        if (random.nextDouble() <= pickingProbability) {
            return asyncReportInternal(authSample);
        } else {
            return false;
        }
    }

    boolean asyncReportInternal(AuthSample authSample) {
        synchronized (bufferedAuthSamples) {
            // A full buffer drops the new sample and returns false instead of evicting older
            // samples.
            if (bufferedAuthSamples.size() < maxQueueSize) {
                bufferedAuthSamples.add(authSample);
                return true;
            } else {
                return false;
            }
        }
    }

    public List<AuthSample> fetchAll() {
        List<AuthSample> fetched = new ArrayList<AuthSample>(maxQueueSize);
        synchronized (bufferedAuthSamples) {
            fetched.addAll(bufferedAuthSamples);
            bufferedAuthSamples.clear();
        }
        return fetched;
    }
}
