/*
 * A process-wide singleton that counts passed and denied permission checks and hands them out as a
 * Backlog for a GetPolicyRequest. The counters are atomic, so incPass and incDeny may run on any
 * thread, and getDelta reads and zeroes them.
 */
package com.aliyun.ram;

import java.util.concurrent.atomic.AtomicInteger;

public final class BacklogMgr {
    private BacklogMgr() {
    }

    static BacklogMgr getInstance() {
        return instance;
    }

    void incPass() {
        passCnt.incrementAndGet();
    }

    void incDeny() {
        denyCnt.incrementAndGet();
    }

    /**
     * Each counter is swapped to 0 separately, so a count added between the two swaps goes into
     * the next delta and is not lost. For example, pass 5 and deny 2 give a check count of 7.
     * Miss, hit and expire are always sent as 0.
     */
    RamRpcProto.GetPolicyRequest.Backlog getDelta() {
        final int pass = passCnt.getAndSet(0);
        final int deny = denyCnt.getAndSet(0);
        final RamRpcProto.GetPolicyRequest.Backlog backlog =
                RamRpcProto.GetPolicyRequest.Backlog.newBuilder().setCheckPermissionCount(pass + deny).
                        setDenyCount(deny).setPassCount(pass).setMissCount(0).setHitCount(0).setExpireCount(0).build();
        return backlog;
    }

    private static BacklogMgr instance = new BacklogMgr();

    AtomicInteger passCnt  = new AtomicInteger(0);
    AtomicInteger denyCnt  = new AtomicInteger(0);
}
