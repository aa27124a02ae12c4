package com.aliyun.ram.decision;

import com.aliyun.ram.RamException;
import com.aliyun.ram.sync_message.SyncMessageCache;
import com.aliyun.ram.sync_message.SyncMessageObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs resolvers breadth-first, fetching each batch's sync messages before any resolver in that
 * batch runs.
 */
public class ResolverRunner {
  // max number of keys that are fetched in one batch query
  private static final int maxBatchQuerySize = 100;

  private final SyncMessageCache cache;

  public ResolverRunner(SyncMessageCache cache) {
    this.cache = cache;
  }

  /**
   * Nothing detects cycles, so the loop ends only when a batch propagates no resolvers. Within a
   * batch, resolvers run in queue order and see earlier context changes.
   */
  public void runResolvers(List<Resolver> resolverQueue, DecisionContext context) throws RamException {
    // a resolver might propagate more resolvers, so resolvers are run in batches
    // and the propagated ones form the next batch
    while (!resolverQueue.isEmpty()) {
      // A set, so resolvers sharing a key, such as one policy on several entities, cause a single
      // fetch.
      HashSet<String> keysNeedFetching = new HashSet<>();
      for (Resolver resolver : resolverQueue) {
        String resolvingKey = resolver.getResolvingKey();
        // the resolver might not have one
        // (eg: the principal ARN resolvers)
        if (!resolvingKey.isEmpty()) {
          keysNeedFetching.add(resolvingKey);
        }
      }

      Map<String, SyncMessageObject> fetchedKeys = fetchSyncMessages(keysNeedFetching);
      // Every fetched message is kept in the context, including invalid ones.
      context.getRelevantSyncMessages().putAll(fetchedKeys);

      // resolvers propagated by the current batch
      LinkedList<Resolver> propagatedResolvers = new LinkedList<>();
      for (Resolver resolver : resolverQueue) {
        String resolvingKey = resolver.getResolvingKey();
        SyncMessageObject object;
        if (!resolvingKey.isEmpty()) {
          object = fetchedKeys.get(resolvingKey);
          // The cache must return an entry for every requested key. Resolvers handle an invalid
          // entry, but a missing one is fatal.
          if (object == null) {
            throw new IllegalStateException("key doesn't exist for resolver, key: " + resolvingKey);
          }
          if (object.getHeader() == null) {
            throw new IllegalStateException(
                "sync message object's header is null for key: " + resolvingKey);
          }
        } else {
          // Keyless resolvers always receive null.
          object = null;
        }
        resolver.resolve(object, context, propagatedResolvers);
      }
      // the propagated resolvers are the next batch
      resolverQueue = propagatedResolvers;
    }
  }

  private Map<String, SyncMessageObject> fetchSyncMessages(Set<String> keys) throws RamException {
    // For example, 250 keys are fetched as batches of 100, 100 and 50.
    if (keys.size() <= maxBatchQuerySize) {
      return cache.getAll(keys);
    }

    // over max limit of 100, split into small batches
    HashMap<String, SyncMessageObject> allSyncMessages = new HashMap<>(keys.size());
    LinkedList<Set<String>> keysList = new LinkedList<>();
    keysList.add(new HashSet<String>());
    for (String key : keys) {
      keysList.getLast().add(key);
      // A full set starts a new one, so no batch exceeds the limit.
      if (keysList.getLast().size() == maxBatchQuerySize) {
        keysList.addLast(new HashSet<>());
      }
    }
    for (Set<String> subKeys : keysList) {
      Map<String, SyncMessageObject> subSyncMessages = cache.getAll(subKeys);
      allSyncMessages.putAll(subSyncMessages);
    }
    return allSyncMessages;
  }
}
