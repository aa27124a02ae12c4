/*
 * Turns a sub-user's directly attached policies into policy lookups. resolve casts the fetched
 * object to PolicyRelations and queues a RamPolicyResolver per relation, each carrying the
 * sub-user id.
 */
package com.aliyun.ram.decision;

import com.aliyun.ram.sync_message.PolicyRelation;
import com.aliyun.ram.sync_message.PolicyRelations;
import com.aliyun.ram.sync_message.SyncMessageObject;

import java.util.Collection;

public class UserPoliciesResolver extends Resolver {
    private final String subUserId;
    private final boolean forResourceGroup;

    public UserPoliciesResolver(String parentUid, String subUserId, boolean forResourceGroup) {
        // The key combines parentUid and subUserId, so the same sub-user id under another parent
        // yields a different key.
        super(KeyConcor.conc("UserPolicies", parentUid, subUserId));
        this.subUserId = subUserId;
        this.forResourceGroup = forResourceGroup;
    }

    @Override
    void resolve(SyncMessageObject object, DecisionContext context, Collection<Resolver> queue) {
        if (!object.isValid()) {
            return;
        }

        PolicyRelations policyRelations = (PolicyRelations) object;
        for (PolicyRelation policyRelation : policyRelations.getPolicyRelations()) {
            // forResourceGroup picks the label: "RamUserForRgScope" when set, "RamUser" otherwise.
            queue.add(new RamPolicyResolver(
                    policyRelation.getPolicyId(),
                    forResourceGroup ? "RamUserForRgScope" : "RamUser",
                    subUserId
            ));
        }
    }
}
