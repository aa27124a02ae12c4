/*
 * Resolves ARN strings through another ArnResolveService, optionally in front of a Guava loading
 * cache keyed by ARN string. The inner resolver comes from the builder, or is
 * DefaultArnResolveServiceImpl if none is given. A cache is built only when both its maximum size
 * and its expiry are positive; otherwise every call passes straight through. With a cache,
 * resolveArn returns the entries it already holds and loads the missing names in one batch through
 * loadAll.
 */
package com.aliyun.ram.ext.tag.impl;

import com.aliyun.ram.arn.exception.ArnResolveException;
import com.aliyun.ram.arn.model.ArnResult;
import com.aliyun.ram.ext.tag.TagAuthBuilder;
import com.aliyun.ram.ext.tag.service.ArnResolveService;
import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class CachedArnResolveServiceImpl implements ArnResolveService {

    /**
     * The loader reads this field each time it loads, so a resolver set later is used both for
     * cache misses and for pass-through calls; entries already cached stay until they expire.
     */
    private ArnResolveService realArnResolveService;
    private final LoadingCache<String, ArnResult> cache;

    public CachedArnResolveServiceImpl(TagAuthBuilder tagAuthBuilder) {
        ArnResolveService arnResolveService = tagAuthBuilder.getArnResolveService();
        if(arnResolveService == null) {
            realArnResolveService = new DefaultArnResolveServiceImpl();
        } else {
            realArnResolveService = arnResolveService;
        }

        Ticker ticker = tagAuthBuilder.getTicker();
        if(ticker == null) {
            ticker = Ticker.systemTicker();
        }

        // Both limits must be above zero; a size of 0 or an expiry of 0 turns caching off
        // entirely.
        if(tagAuthBuilder.getArnResolveCacheMaxSize() > 0 && tagAuthBuilder.getArnResolveCacheExpireMs() > 0) {
            this.cache = CacheBuilder.newBuilder().expireAfterWrite(tagAuthBuilder.getArnResolveCacheExpireMs(), TimeUnit.MILLISECONDS).ticker(ticker).maximumSize(tagAuthBuilder.getArnResolveCacheMaxSize()).build(new CacheLoader<String, ArnResult>() {
                @Override
                public ArnResult load(String arn) throws Exception {
                    // If the resolver has no result for this arn, the null makes Guava throw
                    // InvalidCacheLoadException, which resolveArn answers without the cache.
                    return realArnResolveService.resolveArn(Collections.singletonList(arn)).get(arn);
                }

                @Override
                public Map<String, ArnResult> loadAll(Iterable<? extends String> arnIt) throws Exception {
                    final List<String> arnLst = new ArrayList<>();
                    final Iterator<? extends String> it = arnIt.iterator();
                    while(it.hasNext()) {
                        arnLst.add(it.next());
                    }
                    return realArnResolveService.resolveArn(arnLst);
                }
            });
        } else {
            this.cache = null;
        }

    }

    @Override
    public Map<String, ArnResult> resolveArn(final List<String> arnStrLst) throws ArnResolveException {
        if(cache == null) {
            return realArnResolveService.resolveArn(arnStrLst);
        } else {
            try {
                // getAll returns a map of the requested keys; duplicate ARNs in the list give one
                // entry.
                return cache.getAll(arnStrLst);
            } catch (ExecutionException e) {
                // ExecutionException carries a checked exception thrown by the loader, such as
                // ArnResolveException; unchecked ones arrive as Guava's
                // UncheckedExecutionException, which is not caught here.
                throw new ArnResolveException(e.getMessage(), e);
            } catch (CacheLoader.InvalidCacheLoadException e) {
                // The resolver left out some names: answer as the uncached path does.
                return realArnResolveService.resolveArn(arnStrLst);
            }
        }
    }

    /**
     * Returns the resolver that both the cache loader and the pass-through path call.
     */
    public ArnResolveService getRealArnResolveService() {
        return realArnResolveService;
    }

    public LoadingCache<String, ArnResult> getCache() {
        return cache;
    }

    public void setRealArnResolveService(ArnResolveService realArnResolveService) {
        this.realArnResolveService = realArnResolveService;
    }
}
