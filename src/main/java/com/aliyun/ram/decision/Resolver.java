package com.aliyun.ram.decision;

import com.aliyun.ram.sync_message.SyncMessageObject;

import java.util.Collection;

public abstract class Resolver {

  // the sync message key to fetch
  // it's empty when there's no sync message key required
  private String resolvingKey;

  /**
   * Must not be null, because ResolverRunner calls isEmpty on it. Use "" for no key.
   */
  public Resolver(String resolvingKey) {
    this.resolvingKey = resolvingKey;
  }

  String getResolvingKey() {
    return resolvingKey;
  }

  // resolve relations and add more resolvers to be executed to the queue
  abstract void resolve(
      SyncMessageObject object,
      DecisionContext context,
      Collection<Resolver> queue);
}
