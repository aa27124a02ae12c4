/*
 * Decides whether an auth request is allowed by running policy layers in a fixed order: control
 * policies, then the token policy, then principal policies in the account scope, then principal
 * policies in the resource group scope. Each layer can end the chain early. Every layer reads its
 * policy sets and prepared documents from the DecisionContext and combines them through
 * evaluateMultiPolicySets. Control policies see a copy of the request that is amended with the
 * principal ARN when the object is built, while the other layers see the request as passed in.
 * matchedPolicyInfo belongs to the instance, so every evaluation run on the same object appends to
 * it.
 */
package com.aliyun.ram.decision;

import com.aliyun.ram.RamException;
import com.aliyun.ram.evaluator.PolicyEngineConfig;
import com.aliyun.ram.evaluator.PolicyEvaluator;
import com.aliyun.ram.evaluator.PolicyEvaluator.Effect;
import com.aliyun.ram.evaluator.PreparedPolicyDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Evaluator {
  /**
   * The request as given by the caller, used for token, principal and role trusted policies; the
   * constructor never amends it.
   */
  private final Map<String, String> authRequest;
  private final DecisionContext context;
  private final PolicyEvaluator policyEvaluator;
  /**
   * When true, allow matches are recorded in matchedPolicyInfo as well; explicit denies are
   * recorded whatever its value.
   */
  private final Boolean enableRecordMatchedAllowPolicies;

  // information of matched policies is stored here to be used later for debug/audit
  private final List<MatchInfo> matchedPolicyInfo = new LinkedList<>();

  /**
   * Reassigned in the constructor to a copy of authRequest, so the amended principal ARN reaches
   * control policies only.
   */
  private Map<String, String> authRequestForControlPolicy = new HashMap<>();

  public Evaluator(Map<String, String> authRequest, DecisionContext decisionContext, PolicyEngineConfig config) {
    // Allow matches are not recorded by default.
    this(authRequest, decisionContext, config, false);
  }

  public Evaluator(
      Map<String, String> authRequest,
      DecisionContext decisionContext,
      PolicyEngineConfig config,
      Boolean enableRecordMatchedAllowPolcies) {
    this.authRequest = authRequest;
    // The copy keeps the amendment out of authRequest and out of the caller's map.
    this.authRequestForControlPolicy = new HashMap<>(authRequest);
    this.context = decisionContext;
    this.policyEvaluator = new PolicyEvaluator(config);
    this.enableRecordMatchedAllowPolicies = enableRecordMatchedAllowPolcies;

    // Must run after context is set, because it reads the context's amending map.
    prepareAuthRequest();
  }

  public Effect evaluate() throws RamException {
    // 1. control policy
    Effect effect = evaluateControlPolicies();
    // The control layer of this class returns only ALLOW or EXPLICIT_DENY, so only EXPLICIT_DENY
    // stops the chain here.
    if (Effect.EXPLICIT_DENY.equals(effect)) {
      return effect;
    }

    // 2. token policy
    effect = evaluateTokenPolicy();
    // Both DENY and EXPLICIT_DENY stop here. For example, if a token policy exists but none of its
    // statements match, it yields DENY and the request is denied even when user policies would
    // allow it.
    if (!Effect.ALLOW.equals(effect)) {
      return effect;
    }

    // 3. principal policies in the account scope:
    // - if there's an `allow` or `explicitDeny`, return the effect
    // - if it's `deny`, the next step will decide the effect
    effect = evaluateRamPoliciesForAccountScope();
    // A plain DENY falls through, so a resource group scope allow can still grant the request.
    if (Effect.ALLOW.equals(effect) || Effect.EXPLICIT_DENY.equals(effect)) {
      return effect;
    }

    // 4. principal policies in the RG scope
    return evaluateRamPoliciesForRgScope();
  }

  /**
   * A separate entry point that is not part of evaluate. With no trusted policy it returns DENY,
   * while a missing token policy gives ALLOW. It expects exactly one attached entity and throws if
   * there are more.
   */
  public Effect evaluateRoleTrustedPolicy() throws RamException {
    Collection<String> entityIds = context.getAllPolicyAttachedEntityIdsByType("RoleTrustedPolicy");
    if (entityIds.isEmpty()) {
      return Effect.DENY;
    }
    if (entityIds.size() != 1) {
      throw new RamException(
          "multiple token pseudoId with attached policy were found while evaluating specific auth request");
    }
    String entityId = entityIds.iterator().next();
    AttachedPolicySet policySet = context.getPolicySetByAttachedEntity("RoleTrustedPolicy", entityId);
    return evaluateMultiPolicySets(authRequest, Collections.singletonList(policySet));
  }

  public List<MatchInfo> getMatchedPolicyInfo() {
    return matchedPolicyInfo;
  }

  private void amendAuthRequestForKeyIfExists(Map<String, String> authRequestToAmend, String key) {
    // The amending map is filled by the principal ARN resolvers. An absent key leaves the request
    // unchanged, so any ARN already in the request is kept.
    String value = context.getAuthRequestAmending().get(key);
    if (value != null) {
      authRequestToAmend.put(key, value);
    }
  }

  private void prepareAuthRequest() {
    amendAuthRequestForKeyIfExists(this.authRequestForControlPolicy, "acs:PrincipalARN");
  }

  // return
  // - `allow` if no token policy is attached
  // - the evaluation result of the token policy otherwise
  private Effect evaluateTokenPolicy() throws RamException {
    Collection<String> pseudoIds = context.getAllPolicyAttachedEntityIdsByType("TokenPolicy");
    if (pseudoIds.isEmpty()) {
      // A missing token policy leaves this layer neutral.
      return Effect.ALLOW;
    }
    if (pseudoIds.size() != 1) {
      throw new RamException(
          "multiple token pseudoId with attached policy were found while evaluating specific auth request");
    }
    String pseudoId = pseudoIds.iterator().next();
    AttachedPolicySet policySet = context.getPolicySetByAttachedEntity("TokenPolicy", pseudoId);
    return evaluateMultiPolicySets(authRequest, Collections.singletonList(policySet));
  }

  // control policies are evaluated for each target they are attached to; every target must allow
  // the request, otherwise the result is `explicitDeny`.
  protected Effect evaluateControlPolicies() throws RamException {
    // the decision context's evaluation flags may contain `SkipControlPolicyForSLR` when
    // the authed principal's role is a SLR
    if (context.getEvaluationFlags().contains(EvaluationFlag.SkipControlPolicyForSLR)) {
      // The flag is set by RamRoleIsServiceLinkedRoleResolver and skips every control policy
      // target.
      return Effect.ALLOW;
    }

    // loop over control policy targets
    Collection<String> targetIds = context.getAllPolicyAttachedEntityIdsByType("ControlPolicyTarget");
    // With no targets the layer allows. The first target that does not allow ends the loop, and
    // later targets are not evaluated.
    for (String targetId : targetIds) {
      AttachedPolicySet policySet = context.getPolicySetByAttachedEntity(
          "ControlPolicyTarget", targetId);
      Effect effect = evaluateMultiPolicySets(authRequestForControlPolicy, Collections.singletonList(policySet));
      if (!Effect.ALLOW.equals(effect)) {
        // An explicit deny has already been recorded by evaluateMultiPolicySets. A plain deny
        // means no policy matched, so an entry is added with an empty PolicyIdentifier and
        // statement index 0.
        if (Effect.DENY.equals(effect)) {
          // an implicit deny by a control policy target is reported as explicitDeny
          matchedPolicyInfo.add(new MatchInfo(
              policySet.getAttachedEntityType(),
              policySet.getAttachedEntityId(),
              new PolicyIdentifier(),
              Effect.EXPLICIT_DENY.name(),
              0));
        }
        return Effect.EXPLICIT_DENY;
      }
    }
    return Effect.ALLOW;
  }

  // policies attached to the authed user, its groups and role in the account scope
  protected Effect evaluateRamPoliciesForAccountScope() throws RamException {
    return evaluateGenericRamPolicies(
        "RamUser",
        "RamGroup",
        "RamRole");
  }

  // policies attached to the authed user, its groups and role in the resource group scope
  protected Effect evaluateRamPoliciesForRgScope() throws RamException {
    return evaluateGenericRamPolicies(
        "RamUserForRgScope",
        "RamGroupForRgScope",
        "RamRoleForRgScope");
  }

  /**
   * Gathers at most one user set, any number of group sets and at most one role set into one list
   * and evaluates them together. An explicit deny in any of them wins; otherwise any allow grants.
   * It throws when more than one user id or role id is attached.
   */
  protected Effect evaluateGenericRamPolicies(String ramUserEntityName, String ramGroupEntityName, String ramRoleEntityName) throws RamException {
    // - one or none authed user
    // - any number of authed user's groups
    // - one or none authed role
    ArrayList<AttachedPolicySet> policySets = new ArrayList<>();

    Collection<String> userIds = context.getAllPolicyAttachedEntityIdsByType(ramUserEntityName);
    if (!userIds.isEmpty()) {
      if (userIds.size() != 1) {
        throw new RamException(
            "multiple userIds with attached policy were found while evaluating specific auth request");
      }
      String userId = userIds.iterator().next();
      AttachedPolicySet policySet = context.getPolicySetByAttachedEntity(ramUserEntityName, userId);
      policySets.add(policySet);
    }

    Collection<String> groupIds = context.getAllPolicyAttachedEntityIdsByType(ramGroupEntityName);
    if (!groupIds.isEmpty()) {
      for (String groupId : groupIds) {
        AttachedPolicySet policySet = context.getPolicySetByAttachedEntity(ramGroupEntityName, groupId);
        policySets.add(policySet);
      }
    }

    Collection<String> roleIds = context.getAllPolicyAttachedEntityIdsByType(ramRoleEntityName);
    if (!roleIds.isEmpty()) {
      if (roleIds.size() != 1) {
        throw new RamException(
            "multiple roleIds with attached policy were found while evaluating specific auth request");
      }
      String roleId = roleIds.iterator().next();
      AttachedPolicySet policySet = context.getPolicySetByAttachedEntity(ramRoleEntityName, roleId);
      policySets.add(policySet);
    }

    // The order user, groups, role only decides which explicit deny is met and recorded first.
    return evaluateMultiPolicySets(authRequest, policySets);
  }

  /**
   * Starts at DENY, keeps ALLOW once any policy allows, and returns at the first EXPLICIT_DENY
   * without evaluating the rest. For example, with policies [A allow, B deny, C explicit deny] it
   * returns EXPLICIT_DENY; without C it returns ALLOW. An empty list gives DENY.
   */
  private Effect evaluateMultiPolicySets(Map<String, String> authRequest, List<AttachedPolicySet> policySets) {
    Effect finalEffect = Effect.DENY;
    for (AttachedPolicySet policySet : policySets) {
      List<PolicyIdentifier> policyIdentifiers = policySet.getPolicies();
      for (PolicyIdentifier policyIdentifier : policyIdentifiers) {
        String policyKey = policyIdentifier.getSyncMessageKey();
        PreparedPolicyDocument preparedDocument = context.getPreparedPolicyDocuments().get(policyKey);
        // Each identifier's key must have a prepared document in the context. RamPolicyResolver
        // stores both under the same header key.
        if (preparedDocument == null) {
          throw new IllegalStateException("preparedPolicyDocument is missing while evaluating, policyKey: ["
              + policyKey + "]");
        }
        PolicyEvaluator.Result result = policyEvaluator.evaluatePreparedPolicyDocument(
            authRequest, preparedDocument);
        Effect effect = result.getEffect();

        // Entries are added in evaluation order, so the last entry of a denied run is the deny
        // that ended it.
        if (Effect.EXPLICIT_DENY.equals(effect) ||
            (Effect.ALLOW.equals(effect) && enableRecordMatchedAllowPolicies)) {
          matchedPolicyInfo.add(
              new MatchInfo(
                  policySet.getAttachedEntityType(),
                  policySet.getAttachedEntityId(),
                  policyIdentifier,
                  effect.name(),
                  result.getMatchedStatementIndex()
              )
          );
        }

        if (Effect.EXPLICIT_DENY.equals(effect)) {
          return effect;
        } else if (Effect.ALLOW.equals(effect)) {
          finalEffect = effect;
        }
      }
    }
    return finalEffect;
  }
}
