/*
 * Expands a target's control-policy attachments. For a valid TargetControlPolicies object, resolve
 * queues one ControlPolicyResolver per relation, each labelled "ControlPolicyTarget" and carrying
 * the target id given at construction.
 */
package com.aliyun.ram.decision;

import com.aliyun.ram.sync_message.SyncMessageObject;
import com.aliyun.ram.sync_message.TargetControlPolicies;
import com.aliyun.ram.sync_message.TargetControlPolicyRelation;

import java.util.Collection;

public class TargetControlPolicyRelationResolver extends Resolver {
    private final String targetId;

    public TargetControlPolicyRelationResolver(String targetId) {
        super(KeyConcor.conc("TargetControlPolicies", targetId));
        this.targetId = targetId;
    }

    @Override
    void resolve(SyncMessageObject object, DecisionContext context, Collection<Resolver> queue) {
        // Invalid objects queue nothing, so no control policies are gathered for this target.
        if (!object.isValid()) {
            return;
        }

        TargetControlPolicies policyRelations = (TargetControlPolicies) object;

        // Duplicate relations are not filtered; each one yields its own resolver.
        for (TargetControlPolicyRelation policyRelation : policyRelations.getControlPolicyRelations()) {
            queue.add(new ControlPolicyResolver(
                    policyRelation.getPolicyId(),
                    "ControlPolicyTarget",
                    targetId
            ));
        }
    }
}
