/*
 * Reads an ActionDryrunRelations message for a target and files the relations whose version status
 * is "Effective" or "Target" into the matching DecisionContext slots. Any other status is ignored.
 * An invalid message leaves the context unchanged.
 */
package com.aliyun.ram.decision;

import com.aliyun.ram.sync_message.ActionDryrunRelation;
import com.aliyun.ram.sync_message.ActionDryrunRelations;
import com.aliyun.ram.sync_message.SyncMessageObject;

import java.util.Collection;

public class ActionDryrunRelationsResolver extends Resolver {

    private final String mvcTarget;

    public ActionDryrunRelationsResolver(String mvcTarget) {
        // The key is built by KeyConcor.conc from the "ActionDryrun" prefix and the target passed
        // in.
        super(KeyConcor.conc("ActionDryrun", mvcTarget));
        this.mvcTarget = mvcTarget;
    }

    @Override
    void resolve(SyncMessageObject object, DecisionContext context, Collection<Resolver> queue) {
        if(!object.isValid()) return;

        ActionDryrunRelations actionDryrunRelations = (ActionDryrunRelations) object;
        // Several relations with the same status overwrite one another, so the last one in list
        // order is the one the context keeps.
        for (ActionDryrunRelation actionDryrunRelation: actionDryrunRelations.getActionDryrunRelations()){
            if(actionDryrunRelation.getVersionStatus().equals("Effective")) {
                context.setEffectiveActionDryrunRelation(actionDryrunRelation);
            }
            if(actionDryrunRelation.getVersionStatus().equals("Target")) {
                context.setTargetActionDryrunRelation(actionDryrunRelation);
            }
        }
    }
}
