/*
 * Scans a range of sync-message versions from a RAM slave server and collects the headers of
 * values flagged as bad. scan starts a ByRangeRefresher just before beginVersion, which pushes
 * each packet into a ScanTask that counts packets, records the first and last version and keeps
 * bad headers. Meanwhile scan polls once a second until the task reaches endVersion or has
 * consumed the server's latest version. It then shuts the refresher down and returns a snapshot of
 * the task's counters. Versions at or above endVersion are not counted.
 */
package com.aliyun.ram.util;

import com.aliyun.ram.RamException;
import com.aliyun.ram.ramslave.RamSlaveClientImpl;
import com.aliyun.ram.sync_message.AbstractRefresher;
import com.aliyun.ram.sync_message.ByRangeRefresher;
import com.aliyun.ram.sync_message.Preprocessor;
import com.aliyun.ram.sync_message.SyncMessageHeader;
import com.aliyun.ram.sync_message.SyncMessageObject;
import com.aliyun.ram.sync_message.SyncMessagePacket;

import java.util.ArrayList;
import java.util.List;

public class SyncMessageBadValueScanner {
  private final RamSlaveClientImpl ramSlaveClient;

  /**
   * If no packet was counted, minVersion and maxVersion keep the task's default of 0. badValues is
   * the task's own list, passed in as is.
   */
  public static class ScanResult {
    final long totalProcessed;
    final long minVersion;
    final long maxVersion;
    final List<SyncMessageHeader> badValues;

    public long getTotalProcessed() {
      return totalProcessed;
    }

    public List<SyncMessageHeader> getBadValues() {
      return badValues;
    }

    public long getMinVersion() {
      return minVersion;
    }

    public long getMaxVersion() {
      return maxVersion;
    }

    public ScanResult(long totalProcessed, long minVersion, long maxVersion, List<SyncMessageHeader> badValues) {
      this.totalProcessed = totalProcessed;
      this.minVersion = minVersion;
      this.maxVersion = maxVersion;
      this.badValues = badValues;
    }
  }

  private final int batchSize = 100;

  public SyncMessageBadValueScanner(String ramUrl) {
    ramSlaveClient = new RamSlaveClientImpl(ramUrl);
  }

  public ScanResult scan(long beginVersion, long endVersion) throws RamException {
    ScanTask consumer = new ScanTask(endVersion);
    // Where endVersion is past the newest version on the server, the scan ends at that one.
    long latestVersion = ramSlaveClient.getSyncMessageLatestVersionV2().getLatestVersion();
    //后台刷新，结果交给consumer
    ByRangeRefresher refresher = new ByRangeRefresher(ramSlaveClient, consumer, beginVersion - 1);
    // The parameters are edited on a duplicate and applied with update before start, so the
    // refresher runs with these settings from its first request.
    AbstractRefresher.FlowControllParameters param = refresher.getFlowControllParameters().duplicate();
    param.setMinSendIntervalMillis(10);
    param.setMaxSendIntervalMillis(1000);
    param.setMaxRetryBackoffMillis(10 * 1000);
    refresher.getFlowControllParameters().update(param);
    // latestVersion was read once before start, so versions added later are not waited for. The
    // wait ends at once if latestVersion is below beginVersion. With begin 10, end 50 and latest
    // 30, it ends after version 30 is applied.
    refresher.start();

    //等待直到到达endVersion或服务器上最新的版本
    while (!consumer.touchedEndVersion && latestVersion >= beginVersion && consumer.maxVersion < latestVersion) {
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        // An interrupt ends the wait early, and whatever was gathered so far is returned.
        break;
      }
    }
    try {
      // An InterruptedException during shutdown is ignored, and the result is still built.
      refresher.shutdown();
    } catch (InterruptedException e) {
    }
    return consumer.getResult();
  }


  /**
   * Called from the refresher. touchedEndVersion and maxVersion are volatile, because the scan loop
   * reads them while the refresh runs.
   */
  static class ScanTask implements AbstractRefresher.CacheApplier {
    private final long endVersion;
    private final Preprocessor preprocessor = new Preprocessor();

    /**
     * Lets only the first counted packet set minVersion.
     */
    private boolean isFirst = true;
    private volatile boolean touchedEndVersion = false;

    private long minVersion;
    private volatile long maxVersion;
    private long totalProcessed = 0;
    private List<SyncMessageHeader> badValues = new ArrayList<SyncMessageHeader>();

    public ScanTask(long endVersion) {
      this.endVersion = endVersion;
    }

    ScanResult getResult() {
      return new ScanResult(totalProcessed, minVersion, maxVersion, badValues);
    }

    @Override
    public void applyIfPossible(SyncMessagePacket packet) {
      // Every packet's header is printed to standard output, including one that only marks the
      // end.
      System.out.println(packet.getHeader());
      SyncMessageObject value = preprocessor.processSyncMessage(packet);
      // With endVersion 50, version 49 is counted, while version 50 sets the flag and is dropped.
      if (value.getHeader().getVersion() >= endVersion) {
        touchedEndVersion = true;
        return;
      }
      if (isFirst) {
        isFirst = false;
        minVersion = value.getHeader().getVersion();
      }
      totalProcessed++;
      maxVersion = value.getHeader().getVersion();
      // The header is kept only when the preprocessed value is marked bad; the packet is counted
      // either way.
      if (value.isBadValue()) {
        badValues.add(value.getHeader());
      }
    }
  }
}
