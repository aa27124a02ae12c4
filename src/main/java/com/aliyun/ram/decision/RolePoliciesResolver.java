/*
 * Turns a role's policy attachments into follow-up lookups. resolve casts the fetched object to
 * PolicyRelations and queues one RamPolicyResolver per attached policy, tagged with the role id
 * and a scope label chosen by forResourceGroup.
 */
package com.aliyun.ram.decision;

import com.aliyun.ram.sync_message.PolicyRelation;
import com.aliyun.ram.sync_message.PolicyRelations;
import com.aliyun.ram.sync_message.SyncMessageObject;

import java.util.Collection;

public class RolePoliciesResolver extends Resolver {
    private final String roleId;
    private final boolean forResourceGroup;

    public RolePoliciesResolver(String accountId, String roleId, boolean forResourceGroup) {
        super(KeyConcor.conc("RolePolicies", accountId, roleId));
        this.roleId = roleId;
        this.forResourceGroup = forResourceGroup;
    }

    @Override
    void resolve(SyncMessageObject object, DecisionContext context, Collection<Resolver> queue) {
        // An invalid object ends this branch: no follow-up resolvers are queued.
        if (!object.isValid()) {
            return;
        }

        // The cast assumes the object fetched for this key is a PolicyRelations; any other type
        // throws ClassCastException.
        PolicyRelations policyRelations = (PolicyRelations) object;
        for (PolicyRelation policyRelation : policyRelations.getPolicyRelations()) {
            queue.add(new RamPolicyResolver(
                    policyRelation.getPolicyId(),
                    forResourceGroup ? "RamRoleForRgScope" : "RamRole",
                    roleId
            ));
        }
    }
}
