/*
 * Sleeps in fixed cycles and asks a StopChecker before each cycle, so a long wait can end early;
 * the default cycle is 100 ms.
 */
package com.aliyun.ram.common;

public class StopCheckingSleeper {
    public static interface StopChecker {
        public boolean checkStopped();
    }


    private final StopChecker stopChecker;
    private final long checkCycleMillis;

    public StopCheckingSleeper(StopChecker stopChecker) {
        this(stopChecker, 100L);
    }

    public StopCheckingSleeper(StopChecker stopChecker, long checkCycleMillis) {
        this.stopChecker = stopChecker;
        this.checkCycleMillis = checkCycleMillis;
    }

    /**
     * Sleeps the remainder first, then whole cycles: 250 ms with 100 ms cycles is 50 ms, then up
     * to two 100 ms naps. A stop ends the wait early without throwing. A cycle length of zero
     * makes the division throw.
     */
    public void sleepMillis(long millis) throws InterruptedException {
        long cyclesPart = millis / checkCycleMillis;
        long millisPart = millis % checkCycleMillis;
        Thread.sleep(millisPart);
        for (int i=0; i<cyclesPart; i++) {
            if (stopChecker.checkStopped()) {
                break;
            }
            Thread.sleep(checkCycleMillis);
        }
    }
}
