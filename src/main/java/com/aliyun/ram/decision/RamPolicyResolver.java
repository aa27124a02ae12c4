/*
 * Loads one policy into the decision context. The prepared document is stored under the message
 * header key, and a PolicyIdentifier carrying the same key is registered for the attached entity,
 * which lets Evaluator pair them later. The resolving key depends only on the policy id, so
 * several entities sharing a policy produce one fetch key.
 */
package com.aliyun.ram.decision;

import com.aliyun.ram.sync_message.RamPolicy;
import com.aliyun.ram.sync_message.SyncMessageObject;

import java.util.Collection;

public class RamPolicyResolver extends Resolver {

  private final String attachedEntityType;
  private final String attachedEntityId;

  public RamPolicyResolver(long policyId, String attachedEntityType, String attachedEntityId) {
    super(KeyConcor.conc("Policy", policyId));
    this.attachedEntityType = attachedEntityType;
    this.attachedEntityId = attachedEntityId;
  }

  @Override
  void resolve(SyncMessageObject object, DecisionContext context, Collection<Resolver> queue) {
    if (!object.isValid()) {
      return;
    }
    RamPolicy policy = (RamPolicy) object;
    context
        .getPreparedPolicyDocuments()
        .put(policy.getHeader().getKey(), policy.getPreparedPolicyDocument());
    PolicyIdentifier policyIdentifier = new PolicyIdentifier(
        Long.toString(policy.getPolicyId()),
        policy.getPolicyType(),
        policy.getPolicyName(),
        policy.getDefaultVersion(),
        policy.getHeader().getKey());
    // Both steps are needed, because an identifier whose document is missing makes Evaluator throw
    // IllegalStateException.
    context.addPolicyIdentifier(attachedEntityType, attachedEntityId, policyIdentifier);
  }
}
