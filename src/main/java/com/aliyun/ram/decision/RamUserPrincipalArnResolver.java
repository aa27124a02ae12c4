package com.aliyun.ram.decision;

import com.aliyun.ram.sync_message.SyncMessageObject;

import java.util.Collection;

public class RamUserPrincipalArnResolver extends Resolver {
  public RamUserPrincipalArnResolver() {
    super("");
  }

  @Override
  void resolve(SyncMessageObject object, DecisionContext context, Collection<Resolver> queue) {
    // the principal ARN of a user is not supported, so a placeholder value is set
    String userArn = "PRINCIPAL_ARN_OF_USER_NOT_SUPPORTED";
    // Same key as the role resolver, so whichever of the two runs later in a batch wins.
    context.getAuthRequestAmending().put("acs:PrincipalARN", userArn);
  }
}
