/*
 * Follows a sub-user's group memberships. resolve reads the GroupRelations fetched for this user
 * and queues a GroupPoliciesResolver per group, so each group's policies are resolved next.
 */
package com.aliyun.ram.decision;

import com.aliyun.ram.sync_message.GroupRelation;
import com.aliyun.ram.sync_message.GroupRelations;
import com.aliyun.ram.sync_message.SyncMessageObject;

import java.util.Collection;

public class UserGroupsResolver extends Resolver {
    private final String accountId;
    private final boolean forResourceGroup;

    public UserGroupsResolver(String accountId, String subUserId, boolean forResourceGroup) {
        // The lookup key uses only the sub-user id; accountId is kept just to pass on to the group
        // resolvers.
        super(KeyConcor.conc("UserGroups", subUserId));
        this.accountId = accountId;
        this.forResourceGroup = forResourceGroup;
    }

    @Override
    void resolve(SyncMessageObject object, DecisionContext context, Collection<Resolver> queue) {
        if (!object.isValid()) {
            return;
        }

        GroupRelations groupRelations = (GroupRelations) object;
        for (GroupRelation groupRelation: groupRelations.getGroupRelations()) {
            // Group ids arrive as longs and are turned into decimal strings for the next key.
            queue.add(new GroupPoliciesResolver(
                    accountId,
                    Long.toString(groupRelation.getGroupId()),
                    forResourceGroup)
            );
        }
    }
}
