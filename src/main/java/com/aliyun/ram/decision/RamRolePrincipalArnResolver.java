package com.aliyun.ram.decision;

import com.aliyun.ram.sync_message.SyncMessageObject;

import java.util.Collection;

// this resolver has no resolving key, so no sync message is fetched for it:
// it only amends the auth request with the role's principal ARN
public class RamRolePrincipalArnResolver extends Resolver {
  private final String accountId;
  private final String roleName;

  public RamRolePrincipalArnResolver(String accountId, String roleName) {
    super("");
    this.accountId = accountId;
    this.roleName = roleName;
  }

  @Override
  void resolve(SyncMessageObject object, DecisionContext context, Collection<Resolver> queue) {
    // The role name is lowercased, e.g. account 123 and role "MyRole" give
    // "acs:ram::123:role/myrole". The object passed here is always null.
    String roleArn = "acs:ram::" + accountId + ":role/" + roleName.toLowerCase();
    context.getAuthRequestAmending().put("acs:PrincipalARN", roleArn);
  }
}
