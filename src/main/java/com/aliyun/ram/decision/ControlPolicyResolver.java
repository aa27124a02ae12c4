/*
 * Turns a ControlPolicy sync message into context entries. It stores the policy's prepared
 * document in DecisionContext under the message header key. It then records a PolicyIdentifier
 * under the attached-entity type and id given at construction, so the policy appears in that
 * entity's AttachedPolicySet.
 */
package com.aliyun.ram.decision;

import com.aliyun.ram.sync_message.ControlPolicy;
import com.aliyun.ram.sync_message.SyncMessageObject;

import java.util.Collection;

public class ControlPolicyResolver extends Resolver {

    private final String attachedEntityType;
    private final String attachedEntityId;

    public ControlPolicyResolver(String targetId, String attachedEntityType, String attachedEntityId) {
        // The lookup key depends only on the target id. The attached-entity type and id are kept
        // only to decide where the result is filed.
        super(KeyConcor.conc("ControlPolicy", targetId));
        this.attachedEntityType = attachedEntityType;
        this.attachedEntityId = attachedEntityId;
    }

    @Override
    void resolve(SyncMessageObject object, DecisionContext context, Collection<Resolver> queue) {
        // An invalid message adds neither a prepared document nor an identifier.
        if(!object.isValid()) return;

        ControlPolicy controlPolicy = (ControlPolicy) object;
        context.getPreparedPolicyDocuments().put(controlPolicy.getHeader().getKey(),
            controlPolicy.getPreparedPolicyDocument());

        // The header key is both the prepared-document map key above and an argument to the
        // identifier, which ties the identifier to its document.
        PolicyIdentifier policyIdentifier = new PolicyIdentifier(controlPolicy.getPolicyId(),
            controlPolicy.getPolicyType(), controlPolicy.getPolicyName(), "", controlPolicy.getHeader().getKey());

        context.addPolicyIdentifier(attachedEntityType, attachedEntityId, policyIdentifier);
    }


}
