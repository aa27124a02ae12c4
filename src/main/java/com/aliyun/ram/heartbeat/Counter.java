/*
 * Thread-safe long accumulator: increments add atomically, and sumThenReset reads and zeroes the
 * value in one step so no increment falls between the read and the reset.
 */
package com.aliyun.ram.heartbeat;

import java.util.concurrent.atomic.AtomicLong;

public class Counter {
    private final AtomicLong count = new AtomicLong(0);

    public void inc(long delta) {
        count.addAndGet(delta);
    }

    /**
     * getAndSet(0) returns the value from before the reset; for example, after inc(3) and inc(4)
     * it returns 7 and leaves 0.
     */
    public long sumThenReset() {
        return count.getAndSet(0);
    }

    public long get() {
        return count.get();
    }

    public AtomicLong getCount() {
        return count;
    }
}
