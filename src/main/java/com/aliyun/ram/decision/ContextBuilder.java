/*
 * Collects the lookups needed for one decision as a fluent chain, then runs them all at once. Each
 * with* method only queues a resolver and returns this builder. No cache access happens until
 * build(), which hands the queued resolvers, the cache from usingCache and a single
 * DecisionContext to a ResolverRunner. The same context instance is filled and returned by
 * build().
 */
package com.aliyun.ram.decision;

import com.aliyun.ram.RamException;
import com.aliyun.ram.sync_message.SyncMessageCache;

import java.util.LinkedList;

public class ContextBuilder {

	private DecisionContext context = new DecisionContext();
	private LinkedList<Resolver> resolvers = new LinkedList<>();
	/**
	 * This is read only in build(), so usingCache must be called before build() for the runner to
	 * get a cache.
	 */
	private SyncMessageCache cache;

	public ContextBuilder usingCache(SyncMessageCache cache) {
		this.cache = cache;
		return this;
	}

	public ContextBuilder withRamUserPolicies(String accountId, String subUserId) {
		resolvers.add(new UserPoliciesResolver(accountId, subUserId, false));
		return this;
	}

	public ContextBuilder WithRamRoleTrustedPolicy(String accountId, String roleName) {
		resolvers.add(new RoleTrustedPolicyResolver(accountId, roleName));
		return this;
	}

	public ContextBuilder withRamRolePolicies(String accountId, String roleId) {
		resolvers.add(new RolePoliciesResolver(accountId, roleId, false));
		return this;
	}

	public ContextBuilder withRamUserGroupsPolicies(String accountId, String subUserId) {
		resolvers.add(new UserGroupsResolver(accountId, subUserId, false));
		return this;
	}

	/**
	 * The resource-group variants reuse the account-level resolver classes. They pass the resource
	 * group id where the account id would go and set the final flag to true.
	 */
	public ContextBuilder withRamUserForRgScopePolicies(String resourceGroupId, String subUserId) {
		resolvers.add(new UserPoliciesResolver(resourceGroupId, subUserId, true));
		return this;
	}

	public ContextBuilder withRamRoleForRgScopePolicies(String resourceGroupId, String roleId) {
		resolvers.add(new RolePoliciesResolver(resourceGroupId, roleId, true));
		return this;
	}

	public ContextBuilder withRamUserGroupsForRgScopePolicies(String resourceGroupId, String subUserId) {
		resolvers.add(new UserGroupsResolver(resourceGroupId, subUserId, true));
		return this;
	}

	/**
	 * Only the account's control routes are queued here. The policies themselves come later, from
	 * resolvers that AccountControlRoutesResolver adds to the queue.
	 */
	public ContextBuilder withControlPolicies(String accountId) {
		resolvers.add(new AccountControlRoutesResolver(accountId));
		return this;
	}

	public ContextBuilder withRamRolePrincipalArnRequestKey(String accountId, String roleId) {
		resolvers.add(new RamRolePrincipalArnResolver(accountId, roleId));
		return this;
	}

	public ContextBuilder withRamUserPrincipalArnRequestKey() {
		resolvers.add(new RamUserPrincipalArnResolver());
		return this;
	}

	public ContextBuilder withRamRoleIsServiceLinkedRole(String accountId, String roleName) {
		resolvers.add(new RamRoleIsServiceLinkedRoleResolver(accountId, roleName));
		return this;
	}

	public ContextBuilder withActionDryrunRelations(String mvcTarget) {
		resolvers.add(new ActionDryrunRelationsResolver(mvcTarget));
		return this;
	}

	public ContextBuilder withPrincipalActionVersion(String principalId, String mvcTarget) {
		resolvers.add(new PrincipalActionVersionResolver(principalId, mvcTarget));
		return this;
	}

	/**
	 * Resolvers queued by other resolvers during the run are handled by ResolverRunner. The
	 * context returned holds everything they recorded.
	 */
	public DecisionContext build() throws RamException {
		new ResolverRunner(cache).runResolvers(resolvers, context);
		return context;
	}
}
