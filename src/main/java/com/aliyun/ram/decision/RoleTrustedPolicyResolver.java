/*
 * Exposes a role's assume-role policy to the decision. resolve stores the role's prepared document
 * in the context under a fixed pseudo key, then registers a policy identifier of the
 * "RoleTrustedPolicy" kind that points at that key.
 */
package com.aliyun.ram.decision;

import com.aliyun.ram.evaluator.PreparedPolicyDocument;
import com.aliyun.ram.sync_message.Role;
import com.aliyun.ram.sync_message.SyncMessageObject;

import java.util.Collection;

public class RoleTrustedPolicyResolver extends Resolver {
    public RoleTrustedPolicyResolver(String accountId, String roleName) {
        super(KeyConcor.conc("Role", accountId, roleName));
    }

    @Override
    void resolve(SyncMessageObject object, DecisionContext context, Collection<Resolver> queue) {
        if (!object.isValid()) {
            return;
        }

        Role role = (Role) object;
        String pseudoPolicyKey = "__RoleTrustedPolicy:1";
        PreparedPolicyDocument policyDocument = role.getPreparedAssumeRolePolicyDocument();
        context.getPreparedPolicyDocuments().put(pseudoPolicyKey, policyDocument);

        // Only the last field, the pseudo key, is set; it links this identifier to the document
        // stored just above.
        PolicyIdentifier policyIdentifier = new PolicyIdentifier(
                "", "", "", "", pseudoPolicyKey);
        context.addPolicyIdentifier("RoleTrustedPolicy", "", policyIdentifier);
    }
}
