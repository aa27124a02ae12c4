/*
 * Fetches a role by account id and role name, and marks a service-linked role with
 * SkipControlPolicyForSLR so that Evaluator skips control policies. An invalid message or an
 * ordinary role adds no flag.
 */
package com.aliyun.ram.decision;

import com.aliyun.ram.sync_message.Role;
import com.aliyun.ram.sync_message.SyncMessageObject;

import java.util.Collection;

public class RamRoleIsServiceLinkedRoleResolver extends Resolver {

  public RamRoleIsServiceLinkedRoleResolver(String accountId, String roleName) {
    super(KeyConcor.conc("Role", accountId, roleName));
  }

  @Override
  void resolve(SyncMessageObject object, DecisionContext context, Collection<Resolver> queue) {
    if (!object.isValid()) {
      return;
    }
    Role role = (Role) object;
    if (role.isServiceLinkedRole()) {
      context.getEvaluationFlags().add(EvaluationFlag.SkipControlPolicyForSLR);
    }
  }
}
