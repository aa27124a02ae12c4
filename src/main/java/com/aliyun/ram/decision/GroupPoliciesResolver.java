/*
 * Turns one group's fetched policy relations into one RamPolicyResolver per related policy. Each
 * resolver is tagged with the group id and with RamGroup or RamGroupForRgScope, which decides
 * whether the account scope or the resource group scope layer of Evaluator sees the policy. An
 * invalid message queues nothing.
 */
package com.aliyun.ram.decision;

import com.aliyun.ram.sync_message.PolicyRelation;
import com.aliyun.ram.sync_message.PolicyRelations;
import com.aliyun.ram.sync_message.SyncMessageObject;

import java.util.Collection;

public class GroupPoliciesResolver extends Resolver {

  private final String groupId;
  private final boolean forResourceGroup;

  public GroupPoliciesResolver(String parentUid, String groupId, boolean forResourceGroup) {
    super(KeyConcor.conc("GroupPolicies", parentUid, groupId));
    this.groupId = groupId;
    this.forResourceGroup = forResourceGroup;
  }

  @Override
  void resolve(SyncMessageObject object, DecisionContext context, Collection<Resolver> queue) {
    if (!object.isValid()) {
      return;
    }
    PolicyRelations policyRelations = (PolicyRelations) object;
    for (PolicyRelation policyRelation : policyRelations.getPolicyRelations()) {
      queue.add(
          new RamPolicyResolver(
              policyRelation.getPolicyId(),
              forResourceGroup ? "RamGroupForRgScope" : "RamGroup",
              groupId));
    }
  }
}
