/*
 * Keeps a bounded, case-insensitive in-memory cache of sync messages fetched through a
 * SyncMessageClient, with two background refreshers that push newer versions into it. Reads go
 * through getAll, get or getIfPresent, which lowercase keys and count hits, misses and expired
 * reads. On a miss, the Guava loader fetches the keys from the client in bulk. Once an entry is
 * older than the refresh interval, the loader's reload returns the old value marked expired and
 * queues the key on the expired-key refresher, while the by-range refresher polls versions on its
 * own. Both refreshers write back through a synchronized applier that only replaces entries
 * already present, and only with an equal or higher version.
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
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncMessageCache implements FeedbackInfoProvider {
   
    /**
     * Pairs a cached message with an expired flag. The flag is set by reload and never cleared, so
     * a fresh value always arrives as a new CacheItem built by the loader or by a refresher's
     * applier.
     */
    private static class CacheItem {
        private final SyncMessageObject syncMessageObject;
        private boolean isExpired = false;

        public SyncMessageObject getSyncMessageObject() {
            return syncMessageObject;
        }

        public boolean isExpired() {
            return isExpired;
        }

        public void setExpired(boolean isExpired) {
            this.isExpired = isExpired;
        }

        public CacheItem(SyncMessageObject syncMessageObject) {
            this.syncMessageObject = syncMessageObject;
        }
    }

    /**
     * Read counters that the read methods increment and that are reported as heartbeat feedback
     * under the Counter group.
     */
    public static class CacheMetrics implements FeedbackInfoProvider {
        private final Counter cacheFetchCount = new Counter();
        private final Counter cacheHitCount = new Counter();
        private final Counter cacheMissCount = new Counter();
        private final Counter cacheExpireCount = new Counter();
        
        public Counter getCacheFetchCount() {
            return cacheFetchCount;
        }

        public Counter getCacheHitCount() {
            return cacheHitCount;
        }

        public Counter getCacheMissCount() {
            return cacheMissCount;
        }

        public Counter getCacheExpireCount() {
            return cacheExpireCount;
        }

        @Override
        public com.aliyun.ram.heartbeat.FeedbackInfo getFeedbackInfo() {
            // Each counter is read through sumThenReset when it is put into the report.
            com.aliyun.ram.heartbeat.FeedbackInfo fb = new FeedbackInfo();
            fb.putLong("Counter", "CacheFetchCount", cacheFetchCount.sumThenReset());
            fb.putLong("Counter", "CacheHitCount", cacheHitCount.sumThenReset());
            fb.putLong("Counter", "CacheMissCount", cacheMissCount.sumThenReset());
            fb.putLong("Counter", "CacheExpireCount", cacheExpireCount.sumThenReset());
            return fb;
        }
    }
    
    private static Logger logger = LoggerFactory.getLogger(SyncMessageCache.class);
    /**
     * Within this class it is only handed to the heartbeat registry as an error log provider.
     */
    private RemoteErrorLogger remoteErrorLogger = RemoteErrorLoggerFactory.create(SyncMessageCache.class);
    
    private final SyncMessageClient syncMessageClient;
    /**
     * Every key stored here is lowercased, whether it comes from a read path, the loader or a
     * refresher applier.
     */
    private final LoadingCache<String, CacheItem> loadingCache;
    private final Preprocessor preprocessor;
    private final ByRangeRefresher byRangeRefresher;
    private final ExpiredKeyRefresher expiredKeyRefresher;
    private final CacheMetrics cacheMetrics = new CacheMetrics();
    /**
     * Kept only so it can be reported as the CacheCapacity gauge.
     */
    private final int capacity;
    
    /**
     * Defaults are a capacity of 10000 entries, a refresh after 15 * 60 * 1000 = 900000 ms (15
     * minutes) and a poller cycle of 1000 ms.
     */
    public SyncMessageCache(SyncMessageClient syncMessageClient) {
        this(syncMessageClient, 
                10000, 
                15 * 60 * 1000, 
                1000);
    }

    public SyncMessageCache(SyncMessageClient syncMessageClient, int capacity) {
        this(syncMessageClient, capacity, 15 * 60 * 1000, 1000);
    }

    public SyncMessageCache(SyncMessageClient syncMessageClient, int capacity, int refreshAfterWriteMillis,
            int pollerCycleMillis) {
        this(syncMessageClient, capacity, refreshAfterWriteMillis, pollerCycleMillis, new Preprocessor());
    }
    
    /**
     * @param pollerCycleMillis
     *            If non-positive, no background refreshers are started.
     */
    public SyncMessageCache(SyncMessageClient syncMessageClient, 
            int capacity,
            int refreshAfterWriteMillis,
            int pollerCycleMillis,
            Preprocessor preprocessor) {
        // The client and preprocessor must be assigned before the refreshers are built, because
        // the refresher constructors receive syncMessageClient and the appliers call preprocessor.
        this.preprocessor = preprocessor;
        this.syncMessageClient = syncMessageClient;
        this.loadingCache = initLoadingCache(capacity, refreshAfterWriteMillis);
        this.capacity = capacity;
        if (pollerCycleMillis > 0) {
            this.byRangeRefresher = initByRangeRefresher(pollerCycleMillis);
            this.expiredKeyRefresher = initExpiredKeyRefresher(pollerCycleMillis);
        } else {
            this.byRangeRefresher = null;
            this.expiredKeyRefresher = null;
        }
    }
    
    private LoadingCache<String, CacheItem> initLoadingCache(int capacitiy,
            int refreshAfterWriteMillis) {
        // The initial capacity is the smaller of 64 * 16 = 1024 and the configured capacity: a
        // capacity of 10000 starts at 1024 slots, and a capacity of 500 starts at 500.
        int shards = 16;
        int initCapacityPerShard = 64;
        return CacheBuilder.newBuilder().concurrencyLevel(shards)
                .initialCapacity(Math.min(initCapacityPerShard * shards, capacitiy)).maximumSize(capacitiy)
                .refreshAfterWrite(refreshAfterWriteMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<String, CacheItem>() {
                    // Guava calls this for getAll, so all keys missed in one getAll call are
                    // fetched in a single client request.
                    @Override
                    public Map<String, CacheItem> loadAll(Iterable<? extends String> keys) throws Exception {
                        return loadSyncMessagesByKeys(Lists.newArrayList(keys));
                    }

                    @Override
                    public CacheItem load(String key) throws Exception {
                        // loadSyncMessagesByKeys throws when the key is absent from the response,
                        // so this never returns null to the cache.
                        return loadSyncMessagesByKeys(Lists.newArrayList(key)).get(key);
                    }

                    // stale entries stay readable while the expired-key refresher fetches a newer value
                    @Override
                    public ListenableFuture<CacheItem> reload(String key, CacheItem oldValue) {
                        expiredKeyRefresher.submitExpiredKey(key);
                        oldValue.setExpired(true);
                        return Futures.immediateFuture(oldValue);
                    }
                });
    }
    
    private ByRangeRefresher initByRangeRefresher(int pollerCycleMillis) {
        ByRangeRefresher refresher = new ByRangeRefresher(syncMessageClient, new AbstractRefresher.CacheApplier() {
            @Override
            public void applyIfPossible(SyncMessagePacket packet) {
                // The packet is converted before the lock is taken, so preprocessing does not
                // block the other refresher or readers.
                SyncMessageObject newValue = preprocessor.processSyncMessage(packet);
                // Both refreshers apply here; the lock keeps a lower version from replacing a newer one.
                synchronized (SyncMessageCache.this) {
                    // Only keys already in the cache are updated; a packet for an absent key is
                    // dropped without logging. The new CacheItem starts unexpired.
                    CacheItem oldCacheItem = getCacheItemIfPresentIgnoreCase(packet.getHeader().getKey());
                    if (oldCacheItem != null) {
                        if (canReplace(oldCacheItem.getSyncMessageObject(), newValue)) {
                            putCacheItemIgnoreCase(newValue.getHeader().getKey(), new CacheItem(newValue));
                            logger.info("ByRangeRefresher applied new sync message: {}", packet.getHeader());
                        } else {
                            logger.warn(
                                    "ByRangeRefresher dropped new sync message: {}, which is not qualified to replace the current one: {}",
                                    packet.getHeader(), oldCacheItem.getSyncMessageObject().getHeader());
                        }
                    }
                }
            }
        });
        // The refresher's parameters are copied, edited and passed back through update. With a
        // 1000 ms cycle this gives a minimum send interval of 1000 ms, a maximum of 10000 ms and a
        // retry backoff of up to 100000 ms.
        AbstractRefresher.FlowControllParameters parameter = refresher.getFlowControllParameters().duplicate();
        parameter.setMinSendIntervalMillis(pollerCycleMillis);
        parameter.setMaxSendIntervalMillis(pollerCycleMillis * 10);
        parameter.setMaxRetryBackoffMillis(pollerCycleMillis * 100);
        refresher.getFlowControllParameters().update(parameter);

        try {
            // The starting version is set before start. A RamException here is rethrown unchecked,
            // so the cache constructor fails.
            refresher.initStartingVersion();
        } catch (RamException e) {
            throw new RuntimeException(e);
        }

        refresher.start();
        return refresher;
    }
    
    /**
     * Builds the refresher that reload feeds with expired keys. It uses the same applier and
     * pacing as the by-range refresher, but has no starting-version step.
     */
    private ExpiredKeyRefresher initExpiredKeyRefresher(int pollerCycleMillis) {
        ExpiredKeyRefresher refresher = new ExpiredKeyRefresher(syncMessageClient, new AbstractRefresher.CacheApplier() {
            @Override
            public void applyIfPossible(SyncMessagePacket packet) {
                SyncMessageObject newValue = preprocessor.processSyncMessage(packet);
                // Both refreshers apply here; the lock keeps a lower version from replacing a newer one.
                synchronized (SyncMessageCache.this) {
                    CacheItem oldCacheItem = getCacheItemIfPresentIgnoreCase(packet.getHeader().getKey());
                    if (oldCacheItem != null) {
                        if (canReplace(oldCacheItem.getSyncMessageObject(), newValue)) {
                            putCacheItemIgnoreCase(newValue.getHeader().getKey(), new CacheItem(newValue));
                            logger.info("ExpiredKeyRefresher applied new sync message: {}", packet.getHeader());
                        } else {
                            logger.warn("ExpiredKeyRefresher dropped new sync message: {}, which is unqualified to replace the current one: {}",
                                    packet.getHeader(), oldCacheItem.getSyncMessageObject().getHeader());
                        }
                    }
                }
            }
        });
        AbstractRefresher.FlowControllParameters parameter = refresher.getFlowControllParameters().duplicate();
        parameter.setMinSendIntervalMillis(pollerCycleMillis);
        parameter.setMaxSendIntervalMillis(pollerCycleMillis * 10);
        parameter.setMaxRetryBackoffMillis(pollerCycleMillis * 100);
        refresher.getFlowControllParameters().update(parameter);
        refresher.start();
        return refresher;
    }

    public AbstractRefresher.FlowControllParameters getByRangeRefreshParameters() {
        return byRangeRefresher.getFlowControllParameters();
    }
    
    public AbstractRefresher.FlowControllParameters getExpiredRefreshParameters() {
        return expiredKeyRefresher.getFlowControllParameters();
    }
    
    /**
     * Fetches the given keys in one client call and maps each returned packet, after
     * preprocessing, to a CacheItem under its lowercased header key. The cache always passes
     * lowercase keys, so the check below matches what was stored.
     */
    private Map<String, CacheItem> loadSyncMessagesByKeys(List<String> keys) throws RamException {
        HashMap<String, CacheItem> mapReturn = new HashMap<String, CacheItem>();
        GetSyncMessagesByKeysV2Response response = syncMessageClient.getSyncMessagesByKeysV2(keys);
        List<SyncMessagePacket> syncMessagePackets = response.getSyncMessages();
        for (SyncMessagePacket packet : syncMessagePackets) {
            SyncMessageObject syncMessageObject = preprocessor.processSyncMessage(packet);
            
            SyncMessageHeader header = syncMessageObject.getHeader();
            
            mapReturn.put(header.getKey().toLowerCase(), new CacheItem(syncMessageObject));
        }

        // If any requested key is missing from the response, the whole load fails. For example,
        // asking for a and b and getting only a throws for b, and nothing is cached from that
        // load.
        for (String key : keys) {
            CacheItem object = mapReturn.get(key);
            if (object == null) {
                throw new RamException(
                        "SyncMessageCache: loadSyncMessagesByKeys can't load value for key: " + key);
            }
        }
        
        return mapReturn;
    }
    
    /**
     * Returns true when the old value is null or nonexistent, false when the new value is null or
     * nonexistent, and otherwise true for an equal or higher version.
     */
    private boolean canReplace(SyncMessageObject oldValue, SyncMessageObject newValue) {
        if (oldValue == null || oldValue.isNonexistent()) {
            return true;
        }
        if (newValue == null || newValue.isNonexistent()) {
            return false;
        }
        // Ties replace: version 7 over version 7 is applied, while version 6 over version 7 is
        // rejected.
        return newValue.getHeader().getVersion() >= oldValue.getHeader().getVersion();
    }
    
    /**
     * Splits the keys into present and missing after lowercasing them, loads all misses in one
     * call, then answers with a map keyed by the caller's original strings. Expired entries are
     * still returned.
     */
    public Map<String, SyncMessageObject> getAll(Iterable<String> keys) throws RamException {
        Map<String, CacheItem> cacheExistsMap = new HashMap<String, CacheItem>();
        List<String> cacheMissKeysInLowerCase = new ArrayList<String>();

        for (String key : keys) {
            String lowerCaseKey = key.toLowerCase();
            CacheItem v = loadingCache.getIfPresent(lowerCaseKey);
            if (v != null) {
                cacheExistsMap.put(lowerCaseKey, v);
            } else {
                cacheMissKeysInLowerCase.add(lowerCaseKey);
            }
        }

        // Hits count distinct lowercase keys found, while misses count every missing occurrence in
        // the input.
        cacheMetrics.getCacheHitCount().inc(cacheExistsMap.size());
        cacheMetrics.getCacheMissCount().inc(cacheMissKeysInLowerCase.size());
        cacheMetrics.getCacheFetchCount().inc(cacheExistsMap.size() + cacheMissKeysInLowerCase.size());
        
        Map<String, CacheItem> loadedItemMap;
        try {
            // If the bulk load fails, the whole call throws a RamException carrying the loader's
            // cause, and no partial result is returned.
            loadedItemMap = loadingCache.getAll(cacheMissKeysInLowerCase);
        } catch (ExecutionException e) {
            throw new RamException("fail to get keys from sync message cache, cause: " + e.getCause().getMessage(),
                    e.getCause());
        }
        
        cacheExistsMap.putAll(loadedItemMap);
        
        // the returned map is keyed by the caller's keys in their original case
        Map<String, SyncMessageObject> originalKeyMap = new HashMap<String, SyncMessageObject>(cacheExistsMap.size());
        long expireCount = 0;
        for(String key : keys){
            // Looks up by lowercase but stores under the caller's key. Passing both A and a yields
            // two entries that point to the same object.
            CacheItem item = cacheExistsMap.get(key.toLowerCase());
            if (item == null) {
                throw new IllegalStateException("key not found in cacheExistsMap" + key.toLowerCase());
            }
            // Expired items are counted but served as normal; the expired-key refresher replaces
            // them later.
            if(item.isExpired()){
                expireCount++;
            }
            originalKeyMap.put(key, item.getSyncMessageObject());
        }
        cacheMetrics.getCacheExpireCount().inc(expireCount);
        
        return originalKeyMap;
    }
    
    /**
     * Counts the read, serves a present entry directly, and otherwise loads the single key through
     * the cache loader. A stale entry is returned and counted as expired.
     */
    public SyncMessageObject get(String key) throws RamException {
        cacheMetrics.getCacheFetchCount().inc(1);
        
        CacheItem item = getCacheItemIfPresentIgnoreCase(key);
        if (item != null) {
            cacheMetrics.getCacheHitCount().inc(1);
        } else {
            // item is null
            cacheMetrics.getCacheMissCount().inc(1);
            
            // load failures are rethrown as RamException
            try {
                // On a miss this runs the loader's load for this key, which calls the client
                // synchronously.
                item = getCacheItemIgnoreCase(key);
            } catch (ExecutionException e) {
                throw new RamException("fail to get key from sync message cache, cause: " + e.getCause().getMessage(),
                        e.getCause());
            }
        }
        
        if (item.isExpired) {
            cacheMetrics.getCacheExpireCount().inc(1);
        }
        
        return item.getSyncMessageObject();
    }
    
    /**
     * Never calls the client. It returns null on a miss and still counts the miss.
     */
    public SyncMessageObject getIfPresent(String key) {
        cacheMetrics.getCacheFetchCount().inc(1);
        
        CacheItem item = getCacheItemIfPresentIgnoreCase(key);
        
        if (item != null) {
            cacheMetrics.getCacheHitCount().inc(1);
            if (item.isExpired) {
                cacheMetrics.getCacheExpireCount().inc(1);
            }
            return item.getSyncMessageObject();
        } else {
            cacheMetrics.getCacheMissCount().inc(1);
            return null;
        }
    }

    /**
     * All cache access goes through these helpers or lowercases the key itself, which keeps
     * lookups case-insensitive.
     */
    private CacheItem getCacheItemIfPresentIgnoreCase(String key) {
        return loadingCache.getIfPresent(key.toLowerCase());
    }
    
    private CacheItem getCacheItemIgnoreCase(String key) throws ExecutionException {
        return loadingCache.get(key.toLowerCase());
    }
    
    private void putCacheItemIgnoreCase(String key, CacheItem item) {
        loadingCache.put(key.toLowerCase(), item);
    }

    /**
     * Stops the by-range refresher first, then the expired-key refresher.
     */
    public void shutdown() throws InterruptedException {
        byRangeRefresher.shutdown();
        expiredKeyRefresher.shutdown();
    }

    @Override
    public FeedbackInfo getFeedbackInfo() {
        FeedbackInfo fb = new FeedbackInfo();
        fb.putLong("Gauge", "CacheCapacity", capacity);
        fb.putLong("Gauge", "CacheSize", loadingCache.size());
        return fb;
    }
    
    /**
     * Registers the read counters, this cache's gauges, the error logger and both refreshers' own
     * providers.
     */
    public void registerHeartbeatInfoProviders(HeartbeatInfoProviderRegistry registry) {
        registry.addFeedbackInfoProvider(cacheMetrics);
        registry.addFeedbackInfoProvider(this);
        registry.addErrorLogProvider(remoteErrorLogger);
        byRangeRefresher.registerHeartbeatInfoProviders(registry);
        expiredKeyRefresher.registerHeartbeatInfoProviders(registry);
    }

    public FeedbackInfoProvider getCacheMetricsInfoProvider() {
        return cacheMetrics;
    }

    /**
     * Polling progress comes from the by-range refresher only.
     */
    public FeedbackInfoProvider getPollingProgressMetricsInfoProvider() {
        return byRangeRefresher.getPollingProgressMetricsInfoProvider();
    }
}
