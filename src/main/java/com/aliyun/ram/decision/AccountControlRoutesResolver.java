/*
 * Resolves an account's control routes: every route target listed in a valid AccountControlRoutes
 * message is queued as a new TargetControlPolicyRelationResolver, so resolution continues from the
 * account to each target's control policies.
 */
package com.aliyun.ram.decision;

import com.aliyun.ram.sync_message.AccountControlRoutes;
import com.aliyun.ram.sync_message.SyncMessageObject;

import java.util.Collection;

public class AccountControlRoutesResolver extends Resolver {

    private final String accountId;

    public AccountControlRoutesResolver(String accountId) {
        // The key is built by KeyConcor.conc from the "AccountControlRoutes" prefix and the
        // account id.
        super(KeyConcor.conc("AccountControlRoutes", accountId));
        this.accountId = accountId;
    }

    @Override
    void resolve(SyncMessageObject object, DecisionContext context, Collection<Resolver> queue) {
        // An invalid message ends this branch without queuing anything.
        if(!object.isValid()) return;

        AccountControlRoutes accountControlRoutes = (AccountControlRoutes) object;
        for (String target : accountControlRoutes.getControlRoutes()) {
            queue.add(new TargetControlPolicyRelationResolver(target));
        }
    }

}
