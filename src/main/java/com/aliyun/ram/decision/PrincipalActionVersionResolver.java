/*
 * Stores the fetched PrincipalActionVersion in the decision context and queues no further
 * resolvers. An invalid message leaves the context unset.
 */
package com.aliyun.ram.decision;

import com.aliyun.ram.sync_message.PrincipalActionVersion;
import com.aliyun.ram.sync_message.SyncMessageObject;

import java.util.Collection;

public class PrincipalActionVersionResolver extends Resolver {

  private final String principalId;
  private final String mvcTarget;

  public PrincipalActionVersionResolver(String principalId, String mvcTarget) {
    super(KeyConcor.conc("PrincipalActionVersion", principalId, mvcTarget));
    this.principalId = principalId;
    this.mvcTarget = mvcTarget;
  }

  @Override
  void resolve(SyncMessageObject object, DecisionContext context, Collection<Resolver> queue) {
    if (!object.isValid()) {
      return;
    }
    PrincipalActionVersion principalActionVersion = (PrincipalActionVersion) object;
    context.setPrincipalActionVersion(principalActionVersion);
  }
}
