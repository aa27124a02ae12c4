/*
 * Decides whether a request is allowed by building a DecisionContext from the SyncMessageCache and
 * running an Evaluator over it, for either a sub-user or an STS-token principal. Public check
 * methods supply a request id and default options, then go through buildContextForSubUser or
 * buildContextForToken and end in checkPermissionInternal, which evaluates, applies the bypass
 * key, and wraps the effect with an optional decision report and an access-denied detail. Separate
 * paths check role trust policies and account control policies, or report whether any loaded
 * policy statement uses a given condition key. Multi-version helpers pick the effective and target
 * version of an action and regroup batched per-version request lists into per-ID
 * MultiVersionRamAuthRequest objects. Setter flags are read on every later check, and
 * CoreCheckerMetrics accumulates latencies that it hands to the heartbeat registry.
 */
package com.aliyun.ram;

import com.aliyun.ram.common.RequestIdGenerator;
import com.aliyun.ram.decision.ContextBuilder;
import com.aliyun.ram.decision.DecisionContext;
import com.aliyun.ram.decision.DecisionReport;
import com.aliyun.ram.decision.Evaluator;
import com.aliyun.ram.decision.EvaluatorWithCPDisabled;
import com.aliyun.ram.decision.MatchInfo;
import com.aliyun.ram.decision.PolicyIdentifier;
import com.aliyun.ram.decision.PrincipalInfo;
import com.aliyun.ram.evaluator.PolicyEngineConfig;
import com.aliyun.ram.evaluator.PolicyEvaluator;
import com.aliyun.ram.evaluator.PreparedPolicyDocument;
import com.aliyun.ram.heartbeat.FeedbackInfo;
import com.aliyun.ram.heartbeat.FeedbackInfoProvider;
import com.aliyun.ram.heartbeat.HeartbeatInfoProviderRegistry;
import com.aliyun.ram.heartbeat.LatencyStatistics;
import com.aliyun.ram.sync_message.ActionDryrunRelation;
import com.aliyun.ram.sync_message.PrincipalActionVersion;
import com.aliyun.ram.sync_message.SyncMessageCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * One instance holds the cache, the configuration flags and one metrics object shared by every
 * check; changing a flag through its setter affects all later calls on the same instance.
 */
public class CoreRamAuthChecker {
    private final SyncMessageCache cache;

    /**
     * When true, every check builds a DecisionReport, and evaluators are asked to record matched
     * allow policies so the report can list them.
     */
    private boolean decisionReportEnabled = false;
    /**
     * Selects Evaluator or EvaluatorWithCPDisabled for every evaluation, and gates the
     * account-level control policy methods, which short-circuit when it is false.
     */
    private boolean controlPolicyEnabled = true;
    private PolicyEngineConfig policyEngineConfig = new PolicyEngineConfig();
    /**
     * When true, sub-user contexts also load role policies keyed by the sub-user id, both
     * account-wide and resource-group scoped.
     */
    private boolean checkPermissionForSubUserCompatibleModeEnabled = false;
    /**
     * Request keys that buildContextForToken fills from the decoded token, so policy conditions on
     * them can be evaluated.
     */
    private final String ACS_EXPIRE_TIME = "acs:ExpireTime";
    private final String ACS_PLAYER_ACCOUNT_ID = "acs:PlayerAccountId";
    private final String ACS_ROLE_SESSION_NAME = "acs:RoleSessionName";
    private final String ACS_STS_ACCESS_KEY_ID = "acs:STSAccessKeyId";

    /**
     * Internal request keys: one overrides the multi-version target name, the other forces an
     * ALLOW result after evaluation.
     */
    private static final String KEY_MVCTARGET = "__for_internal__:MvcTarget";
    private static final String KEY_BYPASSCHECKPERMISSION = "__for_internal__:ByPassCheckPermission";
    /**
     * Appended to the action name to form the default multi-version target, e.g. action "svc:Read"
     * gives "svc:Read#DEFAULT".
     */
    private static final String DefaultMvcTargetSuffix = "#DEFAULT";

    private final CoreCheckerMetrics checkerMetrics = new CoreCheckerMetrics();
    /**
     * Copied onto every decision report; starts empty until set.
     */
    private List<String> serviceListForDecisionReport = Collections.emptyList();

    public CoreRamAuthChecker(SyncMessageCache cache) {
        this.cache = cache;
    }

    /**
     * Fills in a fresh id from RequestIdGenerator; the chain of overloads then adds
     * AuthRequestOptions.DEFAULT_OPTIONS and reaches the five-argument version.
     */
    public RamAuthResult checkPermissionForSubUser(
            RamAuthRequest authRequest,
            String parentUid,
            String subuserId
    )
            throws RamException {
        return checkPermissionForSubUser(
                authRequest, parentUid, subuserId, RequestIdGenerator.next()
        );
    }

    /**
     * Same delegation as the sub-user variant: generated request id, then default options, then
     * the five-argument overload.
     */
    public RamAuthResult checkPermissionForToken(
            RamAuthRequest authRequest,
            String accessKeyId,
            DecodedStsToken decodedStsToken
    )
            throws RamException, MalformedStsTokenException {
        return checkPermissionForToken(
                authRequest, accessKeyId, decodedStsToken, RequestIdGenerator.next()
        );
    }

    /**
     * Collects the policies that apply to a sub-user: user and group policies always, role
     * policies only in compatible mode, resource-group-scoped variants when a resource group is
     * named, and the resource owner's control policies when the options enable them. Build time in
     * milliseconds goes to the context-builder latency statistic.
     */
    public DecisionContext buildContextForSubUser(
            Map<String, String> authRequestMap,
            String parentUid,
            String subuserId,
            AuthRequestOptions authRequestOptions
    )
            throws RamException {
        long startMs = System.currentTimeMillis();

        // Without acs:ResourceOwnerId the request is treated as acting on the parent account, so
        // control policies load for parentUid; an empty string is not replaced.
        String resourceOwnerId = authRequestMap.get("acs:ResourceOwnerId");
        if (resourceOwnerId == null) {
            resourceOwnerId = parentUid;
        }

        ContextBuilder builder = new ContextBuilder()
                .usingCache(cache)
                .withRamUserPrincipalArnRequestKey()
                .withRamUserPolicies(parentUid, subuserId)
                .withRamUserGroupsPolicies(parentUid, subuserId);
        // Compatible mode also loads role policies, passing the sub-user id where a principal id
        // is expected.
        if (checkPermissionForSubUserCompatibleModeEnabled) {
            builder.withRamRolePolicies(parentUid, subuserId);
        }

        String resourceGroupId = authRequestMap.get("acs:ResourceGroupId");
        // Null and empty both mean no resource group, and then no resource-group-scoped policies
        // are loaded.
        if (resourceGroupId != null && !resourceGroupId.isEmpty()) {
            builder.withRamUserForRgScopePolicies(resourceGroupId, subuserId);
            builder.withRamUserGroupsForRgScopePolicies(resourceGroupId, subuserId);
            if (checkPermissionForSubUserCompatibleModeEnabled) {
                builder.withRamRoleForRgScopePolicies(resourceGroupId, subuserId);
            }
        }

        // This reads the per-request option, not the controlPolicyEnabled field, which only
        // selects the evaluator class later.
        if (authRequestOptions.getEnableControlPolicy()) {
            builder.withControlPolicies(resourceOwnerId);
        }

        DecisionContext context = builder.build();

        // Measured with currentTimeMillis, matching the "Milliseconds" unit of the statistic it
        // updates.
        long latency = System.currentTimeMillis() - startMs;
        getCheckerMetrics().getContextBuilderLatency().update(latency);

        return context;
    }

    /**
     * Builds the context for an STS token principal and also writes expire time, player account
     * id, session name and access key id into authRequestMap, so the caller's map is changed and
     * later evaluation of the same map sees those values.
     */
    public DecisionContext buildContextForToken(
            Map<String, String> authRequestMap,
            String accessKeyId,
            DecodedStsToken decodedStsToken,
            AuthRequestOptions authRequestOptions
    )
            throws RamException {
        long startMs = System.currentTimeMillis();

        // The token holds numeric ids; they are turned into decimal strings for cache lookups and
        // as the default resource owner.
        String accountId = Long.toString(decodedStsToken.getAccountUid());
        String principalId = Long.toString(decodedStsToken.getGrantorId());
        String resourceGroupId = authRequestMap.get("acs:ResourceGroupId");

        //set ReqAttr to authRequestMap
        long ExpireDate = decodedStsToken.getExpireDate();
        // The formatter is created per call, so no SimpleDateFormat instance is shared between
        // threads; the literal Z is correct only because the zone is set to UTC, and
        // format(Object) reads the long as epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = sdf.format(ExpireDate);

        // These puts replace any values the caller already placed under the same keys, so the
        // token's values win.
        authRequestMap.put(ACS_EXPIRE_TIME, utcTime);
        authRequestMap.put(ACS_PLAYER_ACCOUNT_ID, Long.toString(decodedStsToken.getPlayerUid()));
        authRequestMap.put(ACS_ROLE_SESSION_NAME, decodedStsToken.getGrantee());
        authRequestMap.put(ACS_STS_ACCESS_KEY_ID, accessKeyId);

        // The check runs after the map has been amended, so a throw here still leaves the four
        // keys in the caller's map.
        if (decodedStsToken.getRoleName() == null) {
            throw new RamException("roleName of decoded sts token is null");
        }

        //build dynamic decision context
        ContextBuilder builder;

        switch (decodedStsToken.getTokenType()) {
            // Assumed-role tokens are evaluated as the role: service-linked flag, role principal
            // ARN key, and role policies keyed by the account id and the grantor id.
            case AssumedRoleUser:
                builder = new ContextBuilder()
                        .usingCache(cache)
                        .withRamRoleIsServiceLinkedRole(accountId, decodedStsToken.getRoleName())
                        .withRamRolePrincipalArnRequestKey(accountId, decodedStsToken.getRoleName())
                        .withRamRolePolicies(accountId, principalId);
                if (resourceGroupId != null && !resourceGroupId.isEmpty()) {
                    builder.withRamRoleForRgScopePolicies(resourceGroupId, principalId);
                }
                break;
            // Federated and impersonated tokens share one branch and are evaluated as the user
            // named by the grantor id, together with that user's groups.
            case FederatedUser:
            case ImpersonatedUser:
                builder = new ContextBuilder()
                        .usingCache(cache)
                        .withRamUserPrincipalArnRequestKey()
                        .withRamUserPolicies(accountId, principalId)
                        .withRamUserGroupsPolicies(accountId, principalId);
                if (resourceGroupId != null && !resourceGroupId.isEmpty()) {
                    builder.withRamUserForRgScopePolicies(resourceGroupId, principalId);
                    builder.withRamUserGroupsForRgScopePolicies(resourceGroupId, principalId);
                }
                break;
            // Any other token type is rejected before control policies are considered.
            default:
                throw new RamException("invalid token type: " + decodedStsToken.getTokenType());

        }

        // Same fallback as for sub-users: with no acs:ResourceOwnerId, control policies load for
        // the token's account.
        String resourceOwnerId = authRequestMap.get("acs:ResourceOwnerId");
        if (resourceOwnerId == null) {
            resourceOwnerId = accountId;
        }
        if (authRequestOptions.getEnableControlPolicy()) {
            builder.withControlPolicies(resourceOwnerId);
        }
        DecisionContext context = builder.build();

        // add token policy
        String pseudoPolicyKey = "SessionPolicy:1";
        PreparedPolicyDocument preparedPolicyDocument = PreparedPolicyDocument.prepare(decodedStsToken.getPolicy());
        context.addPolicyIdentifier(
                "TokenPolicy",
                "",
                new PolicyIdentifier(
                        "1",
                        "Session",
                        "session-policy",
                        "",
                        pseudoPolicyKey
                )
        );
        context.getPreparedPolicyDocuments().put(pseudoPolicyKey, preparedPolicyDocument);
        // Latency includes preparing the session policy document, not just the builder.
        long latency = System.currentTimeMillis() - startMs;
        getCheckerMetrics().getContextBuilderLatency().update(latency);

        return context;
    }

    /**
     * Shared last step of the sub-user, token and account checks: optionally snapshots inputs into
     * a report, evaluates, applies the bypass key, and builds the denied detail for any non-ALLOW
     * effect.
     */
    RamAuthResult checkPermissionInternal(
            Map<String, String> authRequest,
            PrincipalInfo principalInfo,
            DecisionContext context
    ) throws RamException {


        DecisionReport report = null;
        // The report captures the request, amendments, sync messages, policy sets and flags before
        // evaluation; matched policies are added only after evaluate() runs.
        if (decisionReportEnabled) {
            report = new DecisionReport();
            report.setEngineVersion(Version.getSdkRelease());
            report.setPrincipalInfo(principalInfo);
            report.setServiceList(serviceListForDecisionReport);
            report.getAuthRequest().putAll(authRequest);
            report.getAuthRequestAmending().putAll(context.getAuthRequestAmending());
            report.addAllSyncMessages(context.getRelevantSyncMessages());
            report.getPolicySets().addAll(context.getAllAttachedPolicySets());
            report.getEvaluationFlags().addAll(context.getEvaluationFlagsAsText());
        }

        boolean enableRecordMatchedAllowPolicy = decisionReportEnabled;
        Evaluator evaluator = newEvaluator(authRequest, context, enableRecordMatchedAllowPolicy);
        // Timed with nanoTime, matching the "NanoSeconds" unit of the evaluation statistic.
        long startNanoseconds = System.nanoTime();
        PolicyEvaluator.Effect effect = evaluator.evaluate();
        long latency = System.nanoTime() - startNanoseconds;
        getCheckerMetrics().getEvaluateLatency().update(latency);

        String reportString = "";
        if (decisionReportEnabled) {
            report.setMatchedPolicies(evaluator.getMatchedPolicyInfo());
            reportString = report.toString();
        }

        // determine result whether they need to bypass CheckPermission
        if (authRequest.containsKey(KEY_BYPASSCHECKPERMISSION) && authRequest.get(KEY_BYPASSCHECKPERMISSION).toLowerCase().equals("true")) {
            effect = PolicyEvaluator.Effect.ALLOW;
        }

        String deniedDetailJsonStr = "";
        AccessDeniedDetailImpl deniedDetail = createAccessDeniedDetail(authRequest, principalInfo, evaluator, effect);
        if (deniedDetail != null) {
            deniedDetailJsonStr = deniedDetail.toString();
        }

        // For ALLOW, deniedDetail is null and its JSON string stays empty.
        return new RamAuthResult(effect, reportString, deniedDetail, deniedDetailJsonStr);
    }

    /**
     * create access denied detail
     * @param authRequest The object includes all the information to make suthentication decision
     * @param principalInfo principal info
     * @param evaluator Policy Evaluator
     * @param effect Decision of Policy Evaluator
     * @return see AccessDeniedDetailImpl
     */
    private AccessDeniedDetailImpl createAccessDeniedDetail(
            Map<String, String> authRequest,
            PrincipalInfo principalInfo,
            Evaluator evaluator,
            PolicyEvaluator.Effect effect)
    {
        // No detail is produced for an allowed request; every other effect gets one.
        if(PolicyEvaluator.Effect.ALLOW.equals(effect)) {
            return null;
        }

        AccessDeniedDetailImpl deniedDetail = new AccessDeniedDetailImpl();
        deniedDetail.setAuthPrincipalOwnerId(principalInfo.getPrincipalOwnerId());
        deniedDetail.setAuthPrincipalType(principalInfo.getPrincipalType());
        deniedDetail.setAuthPrincipalDisplayName(principalInfo.getPrincipalDisplayName());
        // Action and Resource are optional; when absent the detail keeps whatever defaults
        // AccessDeniedDetailImpl has.
        String authAction = authRequest.get("Action");
        if(authAction != null) {
            deniedDetail.setAuthAction(authAction);
        }
        String authResource = authRequest.get("Resource");
        if(authResource != null) {
            deniedDetail.setAuthResource(authResource);
        }

        // DENY means no statement allowed the request; every other non-ALLOW effect reaching here
        // is labelled ExplicitDeny.
        if(PolicyEvaluator.Effect.DENY.equals(effect)) {
            deniedDetail.setNoPermissionType("ImplicitDeny");
        } else {
            deniedDetail.setNoPermissionType("ExplicitDeny");
        }
        deniedDetail.setPolicyType(findNoPermissionPolicyType(authRequest, evaluator, effect));

        return deniedDetail;
    }

    /**
     * find no permission policy type by policy evaluator
     * @param authRequest The object includes all the information to make suthentication decision
     * @param evaluator Policy Evaluator
     * @param effect Decision of Policy Evaluator
     * @return PolicyType
     */
    private String findNoPermissionPolicyType(Map<String, String> authRequest, Evaluator evaluator, PolicyEvaluator.Effect effect) {
        // An implicit deny has no single policy to name, so the type comes from the request scope,
        // e.g. acs:ResourceGroupId "rg-1" gives the resource-group level, while absent or "" gives
        // the account level.
        if(PolicyEvaluator.Effect.DENY.equals(effect)) {
            String resourceGroupId = authRequest.get("acs:ResourceGroupId");
            Boolean hasResourceGroupId = resourceGroupId != null && !resourceGroupId.isEmpty();

            if (hasResourceGroupId) {
                return "ResourceGroupLevelIdentityBasedPolicy";
            }
            return "AccountLevelIdentityBasedPolicy";
        } else {
            // For other effects the first matched policy whose effect is EXPLICIT_DENY, in
            // evaluator order, decides the type via its attached entity type.
            List<MatchInfo> matchInfoList = evaluator.getMatchedPolicyInfo();
            for(MatchInfo info : matchInfoList) {
                if(StringUtils.equals(info.getEffect(), PolicyEvaluator.Effect.EXPLICIT_DENY.name())) {
                    return AccessDeniedDetailImpl.convertAttachedEntityNameToPolicyType(info.getAttachedEntityType());
                }
            }
        }
        // Reached when no matched policy carries an explicit deny.
        return "";
    }

    /**
     * Both evaluator classes take the same arguments; only controlPolicyEnabled picks between
     * them.
     */
    private Evaluator newEvaluator(Map<String, String> authRequest, DecisionContext decisionContext, boolean enableRecordMatchedAllowPolicy) {
        if (controlPolicyEnabled) {
            return new Evaluator(authRequest, decisionContext, policyEngineConfig, enableRecordMatchedAllowPolicy);
        } else {
            return new EvaluatorWithCPDisabled(authRequest, decisionContext, policyEngineConfig, enableRecordMatchedAllowPolicy);
        }
    }

    /**
     * Stores each map key as the request's ID condition, which
     * parseMultiVersionBatchRamAuthRequest later reads to pair requests across versions; this
     * modifies the RamAuthRequest objects it is given, and list order follows the map's iteration
     * order.
     */
    private List<RamAuthRequest> convertAuthRequestMapToRequestList(Map<String, RamAuthRequest> authRequests) {
        List<RamAuthRequest> authRequestList = new ArrayList<RamAuthRequest>();
        for (Map.Entry<String, RamAuthRequest> entry : authRequests.entrySet()) {
            RamAuthRequest authRequest = entry.getValue();
            authRequest.putOtherCondition("ID", entry.getKey());
            authRequestList.add(authRequest);
        }
        return authRequestList;
    }

    /**
     * Converts each version's ID-keyed map into a list, keeping the version keys.
     */
    private Map<String, List<RamAuthRequest>> convertMultiVersionAuthRequestMapToMultiVersionRequestList(Map<String, Map<String, RamAuthRequest>> ramAuthRequestMap) {
        Map<String, List<RamAuthRequest>> ramAuthRequest = new HashMap<String, List<RamAuthRequest>>();
        for (Map.Entry<String, Map<String, RamAuthRequest>> entry : ramAuthRequestMap.entrySet()) {
            ramAuthRequest.put(entry.getKey(), convertAuthRequestMapToRequestList(entry.getValue()));
        }
        return ramAuthRequest;
    }

    /**
     * The target is taken from whichever version the map iterates first: its action plus
     * "#DEFAULT", unless that request carries an explicit MvcTarget key. An empty map or a missing
     * action throws.
     */
    private String getMvcTargetFromMultiVersionRamAuthRequest(MultiVersionRamAuthRequest multiVersionRamAuthRequest) throws RamException {
        Map<String, RamAuthRequest> multiVersionRamAuthRequestMap = multiVersionRamAuthRequest.getMultiVersionRamAuthRequest();
        if (multiVersionRamAuthRequestMap.isEmpty()) {
            throw new RamException("MultiVersionRamAuthRequest has no version.");
        }

        Map.Entry<String, RamAuthRequest> entry = multiVersionRamAuthRequestMap.entrySet().iterator().next();
        RamAuthRequest firstRamAuthRequest = entry.getValue();
        String action = firstRamAuthRequest.getAction();
        if (action == null) {
            throw new RamException("AuthAction is required.");
        }
        String mvcTarget = action + DefaultMvcTargetSuffix;
        // An explicit target in the first request replaces the derived one, e.g.
        // "svc:Read#DEFAULT" becomes the given value.
        if (firstRamAuthRequest.getAuthRequestMap().containsKey(KEY_MVCTARGET)) {
            mvcTarget = firstRamAuthRequest.getAuthRequestMap().get(KEY_MVCTARGET);
        }
        return mvcTarget;
    }

    /**
     * Loads the action's dryrun relations and the principal's recorded version for the target,
     * decides effective version, target version and migration plan, then checks both versions
     * against the versions present in the request.
     */
    public MultiVersionAuthRequestControlInfo parseMultiVersionRamAuthRequest(String principalId, MultiVersionRamAuthRequest multiVersionRamAuthRequest, String requestId) throws RamException {
        String mvcTarget = getMvcTargetFromMultiVersionRamAuthRequest(multiVersionRamAuthRequest);

        ContextBuilder builder = new ContextBuilder()
                .usingCache(cache)
                .withActionDryrunRelations(mvcTarget)
                .withPrincipalActionVersion(principalId, mvcTarget);
        DecisionContext context = builder.build();

        PrincipalActionVersion principalActionVersion = context.getPrincipalActionVersion();
        ActionDryrunRelation actionDryrunRelationEffective = context.getEffectiveActionDryrunRelation();
        ActionDryrunRelation actionDryrunRelationTarget = context.getTargetActionDryrunRelation();
        String effectiveVersion;
        String targetVersion;
        boolean planToMigrate;
        // Traces: no effective relation gives "1", "2", true; a principal record of "1" with a
        // target relation "3" gives "1", "3" and the record's own flag; no record, effective "2"
        // and target "3" gives "2", "3", true; no record and no target relation gives "2", "2",
        // false.
        if (actionDryrunRelationEffective == null) {
            //return a hardcode default version info if ActionDryrunRelation is NULL;
            effectiveVersion = "1";
            targetVersion = "2";
            planToMigrate = true;
        } else if (principalActionVersion != null) {
            effectiveVersion = principalActionVersion.getVersion();
            if (actionDryrunRelationTarget != null) {
                targetVersion = actionDryrunRelationTarget.getVersion();
            } else {
                targetVersion = actionDryrunRelationEffective.getVersion();
            }
            planToMigrate = principalActionVersion.getPlanToMigrate();
        } else {
            effectiveVersion = actionDryrunRelationEffective.getVersion();
            if (actionDryrunRelationTarget != null) {
                targetVersion = actionDryrunRelationTarget.getVersion();
                planToMigrate = true;
            } else {
                targetVersion = actionDryrunRelationEffective.getVersion();
                planToMigrate = false;
            }
        }

        Map<String, RamAuthRequest> multiVersionRamAuthRequestMap = multiVersionRamAuthRequest.getMultiVersionRamAuthRequest();
        // The effective version must be present in the request, otherwise the call fails.
        if (!multiVersionRamAuthRequestMap.containsKey(effectiveVersion)) {
            throw new RamException("EffectiveVersion is required in MultiVersionAuthRequest, EffectiveVersion is: " + effectiveVersion);
        }
        // A missing target version does not fail; the result carries the marker
        // "AuthRequestNoTargetVersion" in place of the target and no migration.
        if (!multiVersionRamAuthRequestMap.containsKey(targetVersion)) {
            MultiVersionAuthRequestControlInfo multiVersionAuthRequestControlInfo = new MultiVersionAuthRequestControlInfo(
                    mvcTarget, principalId, effectiveVersion, "AuthRequestNoTargetVersion", false);
            return multiVersionAuthRequestControlInfo;
        }

        MultiVersionAuthRequestControlInfo multiVersionAuthRequestControlInfo = new MultiVersionAuthRequestControlInfo(
                mvcTarget, principalId, effectiveVersion, targetVersion, planToMigrate);
        return multiVersionAuthRequestControlInfo;
    }

    /**
     * parse ramAuthRequestList as {ID, MultiVersionRamAuthRequest},
     * For the same ID, multiple versions of input ramAuthRequests are merged into one MultiVersionRamAuthRequest,
     * and finally output a list of MultiVersionRamAuthRequest.
     *
     * @param multiVersionRamAuthRequestList multiVersion Ram Auth RequestList, include RamAuthRequest list for each version
     *                                       e.g: list: [{1:[reqA,reqB]}, {2:[reqA,reqB]}] --> rst [ {1:reqA,2:reqA},{1:reqB,2:reqB} ]
     * @return A MultiVersionRamAuthRequest list, i-th MultiVersionRamAuthRequest is a map consist of i-th elements of each version.
     * @throws RamException
     */
    public List<MultiVersionRamAuthRequest> parseMultiVersionBatchRamAuthRequest(Map<String, List<RamAuthRequest>> multiVersionRamAuthRequestList) throws RamException {
        // The first iterated entry becomes the base version whose size and IDs the others must
        // match; for a HashMap that is the map's iteration order, not the lowest key.
        if (multiVersionRamAuthRequestList.isEmpty()) {
            throw new RamException("MultiVersionRamAuthRequestList has no version.");
        }

        Map.Entry<String, List<RamAuthRequest>> entryFirst = multiVersionRamAuthRequestList.entrySet().iterator().next();
        String firstVersion = entryFirst.getKey();
        List<RamAuthRequest> firstRamAuthRequestList = entryFirst.getValue();
        int listSize = firstRamAuthRequestList.size();

        // Check whether the list size of each version are equal
        for (Map.Entry<String, List<RamAuthRequest>> entry : multiVersionRamAuthRequestList.entrySet()) {
            // Example: version "1" with 3 requests and version "2" with 2 fails here before any
            // request is grouped.
            if (entry.getValue().size() != listSize) {
                throw new RamException("The list length of version " + entry.getKey()
                        + "(size: " + entry.getValue().size() + ")"
                        + " in multiVersionRamAuthRequestList do not equal to the base version "
                        + firstVersion + "(size: " + firstRamAuthRequestList.size() + ")");
            }
        }

        ArrayList<MultiVersionRamAuthRequest> resultList = new ArrayList<MultiVersionRamAuthRequest>(listSize);
        for (int i = 0; i < firstRamAuthRequestList.size(); i++) {
            MultiVersionRamAuthRequest multiVersionRamAuthRequest = new MultiVersionRamAuthRequest();
            // Each request must carry an ID; error messages report the position counted from 1.
            String idBase = firstRamAuthRequestList.get(i).getAuthRequestMap().get("ID");
            if (idBase == null) {
                throw new RamException("Invalid authRequestList input, can't find id from index " + (i + 1) + " of version " + firstVersion);
            }

            // The base version is visited too, so it is checked against itself and added like the
            // others.
            for (Map.Entry<String, List<RamAuthRequest>> entry : multiVersionRamAuthRequestList.entrySet()) {
                String id = entry.getValue().get(i).getAuthRequestMap().get("ID");
                if (id == null) {
                    throw new RamException("Invalid authRequestList input, can't find id from index " + (i + 1) + " of version " + entry.getKey());
                }
                if (!id.equals(idBase)) {
                    throw new RamException("The id " + id + " of version " + entry.getKey()
                            + " not match the id " + idBase + " of base version "
                            + firstVersion + " from index " + (i + 1));
                }
                // Requests are stored under their version key, so index i of every version ends up
                // in one MultiVersionRamAuthRequest.
                multiVersionRamAuthRequest.add(entry.getKey(), entry.getValue().get(i));
            }
            resultList.add(multiVersionRamAuthRequest);
        }

        return resultList;
    }

    /**
     * Unwraps each version's RamAuthRequestList and reuses the batch parser, so the same size and
     * ID checks apply.
     */
    public List<MultiVersionRamAuthRequest> convertToListOfMultiVersionRamAuthRequestList(MultiVersionRamAuthRequestList multiVersionRamAuthRequestList) throws RamException {
        Map<String, RamAuthRequestList> multiVersionRamAuthRequestMap = multiVersionRamAuthRequestList.getMultiVersionRamAuthRequestList();

        Map<String, List<RamAuthRequest>> multiVersionRamAuthRequest = new HashMap<String, List<RamAuthRequest>>();
        for (Map.Entry<String, RamAuthRequestList> entry : multiVersionRamAuthRequestMap.entrySet()) {
            multiVersionRamAuthRequest.put(entry.getKey(), entry.getValue().getRamAuthRequestList());
        }

        return parseMultiVersionBatchRamAuthRequest(multiVersionRamAuthRequest);
    }

    /**
     * @param multiVersionBatchRamAuthRequest
     *            MultiVersionBatchRamAuthRequest을 MultiVersionRamAuthRequest list로 파싱하고 변환합니다
     *            MultiVersionRamAuthRequest list 의 i번째 데이터는 다중 버전 요청의 i번째 권한 요청을 나타냅니다
     **/
    public List<MultiVersionRamAuthRequest> convertToListOfMultiVersionBatchRamAuthRequest(MultiVersionBatchRamAuthRequest multiVersionBatchRamAuthRequest) throws RamException {
        // Each version's map keys become the requests' IDs, so matching keys across versions line
        // up only if the maps iterate them in the same order.
        Map<String, List<RamAuthRequest>> multiVersionRamAuthRequestList = convertMultiVersionAuthRequestMapToMultiVersionRequestList(multiVersionBatchRamAuthRequest.getMultiVersionBatchRamAuthRequest());
        return parseMultiVersionBatchRamAuthRequest(multiVersionRamAuthRequestList);
    }

    public void setControlPolicyEnabled(boolean controlPolicyEnabled) {
        this.controlPolicyEnabled = controlPolicyEnabled;
    }

    /**
     * Passed to each new evaluator; a change affects later evaluations only.
     */
    public void setPolicyEngineConfig(PolicyEngineConfig policyEngineConfig) {
        this.policyEngineConfig = policyEngineConfig;
    }

    /**
     * Set on every decision report built afterwards.
     */
    public void setServiceListForDecisionReport(List<String> serviceListForDecisionReport) {
        this.serviceListForDecisionReport = serviceListForDecisionReport;
    }

    public void setDecisionReportEnabled(boolean decisionReportEnabled) {
        this.decisionReportEnabled = decisionReportEnabled;
    }

    public void setCheckPermissionForSubUserCompatibleModeEnabled(boolean compatibleModeEnabled) {
        this.checkPermissionForSubUserCompatibleModeEnabled = compatibleModeEnabled;
    }

    /**
     * Supplies AuthRequestOptions.DEFAULT_OPTIONS for a caller-chosen request id.
     */
    public RamAuthResult checkPermissionForSubUser(
            RamAuthRequest authRequest,
            String parentUid,
            String subuserId,
            String requestId
    )
            throws RamException {
        return checkPermissionForSubUser(
                authRequest, parentUid, subuserId, requestId, AuthRequestOptions.DEFAULT_OPTIONS
        );
    }

    /**
     * Supplies a generated request id for caller-chosen options.
     */
    public RamAuthResult checkPermissionForSubUser(
            RamAuthRequest authRequest,
            String parentUid,
            String subuserId,
            AuthRequestOptions authRequestOptions
    )
            throws RamException {
        return checkPermissionForSubUser(
                authRequest, parentUid, subuserId, RequestIdGenerator.next(), authRequestOptions
        );
    }

    /**
     * Token counterpart of the overload that adds default options.
     */
    public RamAuthResult checkPermissionForToken(
            RamAuthRequest authRequest,
            String accessKeyId,
            DecodedStsToken decodedStsToken,
            String requestId
    )
            throws RamException, MalformedStsTokenException {
        return checkPermissionForToken(
                authRequest, accessKeyId, decodedStsToken, requestId, AuthRequestOptions.DEFAULT_OPTIONS
        );
    }

    /**
     * Token counterpart of the overload that adds a generated request id.
     */
    public RamAuthResult checkPermissionForToken(
            RamAuthRequest authRequest,
            String accessKeyId,
            DecodedStsToken decodedStsToken,
            AuthRequestOptions authRequestOptions
    )
            throws RamException, MalformedStsTokenException {
        return checkPermissionForToken(
                authRequest, accessKeyId, decodedStsToken, RequestIdGenerator.next(), authRequestOptions
        );
    }

    /**
     * Evaluates only the role's trust policy with evaluateRoleTrustedPolicy; unlike
     * checkPermissionInternal it applies no bypass step, builds no denied detail and records no
     * latency.
     */
    public RamAuthResult checkTrustedEntity(
            RamAuthRequest authRequest,
            String parentUid,
            String roleName,
            String requestId
    )
            throws RamException {
        // Uses asMapByPassCheck rather than asMap, so trust checks read the request in that form.
        Map<String, String> authMap = authRequest.asMapByPassCheck();

        ContextBuilder builder = new ContextBuilder()
                .usingCache(cache)
                .WithRamRoleTrustedPolicy(parentUid, roleName);
        DecisionContext context = builder.build();

        DecisionReport report = null;
        boolean enableRecordMatchedAllowPolicy = decisionReportEnabled;
        if (decisionReportEnabled) {
            report = new DecisionReport();
            report.setEngineVersion(Version.getSdkRelease());
            report.getAuthRequest().putAll(authMap);
            report.addAllSyncMessages(context.getRelevantSyncMessages());
            report.setServiceList(serviceListForDecisionReport);
            report.getPolicySets().addAll(context.getAllAttachedPolicySets());
        }

        Evaluator evaluator = newEvaluator(authMap, context, enableRecordMatchedAllowPolicy);
        PolicyEvaluator.Effect effect = evaluator.evaluateRoleTrustedPolicy();

        String reportString = "";
        if (decisionReportEnabled) {
            report.setMatchedPolicies(evaluator.getMatchedPolicyInfo());
            reportString = report.toString();
        }
        // The two-argument result carries no denied detail.
        return new RamAuthResult(effect, reportString);
    }

    /**
     * Evaluates only the resource owner's control policies; the result is EXPLICIT_DENY or
     * UNDETERMINED, never ALLOW or plain DENY.
     */
    public RamAuthResult checkControlPolicyOnAccount(
            RamAuthRequest authRequest,
            String requestId
    )
            throws RamException {
        // With control policies disabled there is nothing to evaluate, so the answer is
        // UNDETERMINED with an empty report.
        if (!controlPolicyEnabled) {
            return new RamAuthResult(PolicyEvaluator.Effect.UNDETERMINED, "");
        }

        Map<String, String> authRequestMap = authRequest.asMap();
        // Required here because there is no principal to fall back on; a null value throws, while
        // an empty string is passed on.
        String resourceOwnerId = authRequestMap.get("acs:ResourceOwnerId");
        if (resourceOwnerId == null) {
            String errorMsg =
                    "ResourceOwnerId not found. Please add \"acs:ResourceOwnerId\" in authRequest";
            throw new RamException(errorMsg);
        }

        ContextBuilder builder = new ContextBuilder()
                .usingCache(cache)
                .withControlPolicies(resourceOwnerId);
        DecisionContext context = builder.build();

        // No principal is involved, so PrincipalInfo is built from empty strings.
        RamAuthResult ramAuthResult = checkPermissionInternal(
                authRequestMap,
                new PrincipalInfo("", "", ""),
                context
        );
        // Only an explicit deny from a control policy is meaningful; ALLOW or DENY become
        // UNDETERMINED, keeping the report and dropping the denied detail.
        if (!ramAuthResult.getEffect().equals(PolicyEvaluator.Effect.EXPLICIT_DENY)) {
            return new RamAuthResult(PolicyEvaluator.Effect.UNDETERMINED, ramAuthResult.getDecisionReport());
        }

        return ramAuthResult;
    }

    /**
     * Builds the same context a sub-user check would use and reports whether any of its statements
     * has a condition on conditionKey.
     */
    public boolean isNeedConditionKeyWhenCheckForSubUser(
            RamAuthRequest authRequest,
            String parentUid,
            String subuserId,
            String conditionKey,
            AuthRequestOptions authRequestOptions,
            String requestId
    )
            throws RamException {
        DecisionContext context = buildContextForSubUser(
                authRequest.asMap(), parentUid, subuserId, authRequestOptions
        );

        return isPreparedPolicyHasConditionKey(context.getPreparedPolicyDocuments(), conditionKey);
    }

    /**
     * The token context build also writes the token keys into the map obtained from asMap.
     */
    public boolean isNeedConditionKeyWhenCheckForToken(
            RamAuthRequest authRequest,
            String accessKeyId,
            DecodedStsToken decodedStsToken,
            String conditionKey,
            AuthRequestOptions authRequestOptions,
            String requestId
    )
            throws RamException {
        Map<String, String> authRequestMap = authRequest.asMap();

        DecisionContext context = buildContextForToken(
                authRequestMap, accessKeyId, decodedStsToken, authRequestOptions
        );

        return isPreparedPolicyHasConditionKey(context.getPreparedPolicyDocuments(), conditionKey);
    }

    /**
     * Returns false when control policies are disabled; unlike checkControlPolicyOnAccount, an
     * empty ResourceOwnerId also throws.
     */
    public boolean isNeedConditionKeyWhenCheckForAccount(
            RamAuthRequest authRequest,
            String conditionKey,
            String requestId
    )
            throws RamException {
        if (!controlPolicyEnabled) {
            return false;
        }

        Map<String, String> authRequestMap = authRequest.asMap();

        String resourceOwnerId = authRequestMap.get("acs:ResourceOwnerId");
        if (resourceOwnerId == null || resourceOwnerId.isEmpty()) {
            String errorMsg =
                    "ResourceOwnerId not found. Please add \"acs:ResourceOwnerId\" in authRequest";
            throw new RamException(errorMsg);
        }

        ContextBuilder builder = new ContextBuilder()
                .usingCache(cache)
                .withControlPolicies(resourceOwnerId);
        DecisionContext context = builder.build();

        return isPreparedPolicyHasConditionKey(context.getPreparedPolicyDocuments(), conditionKey);
    }

    /**
     * Scans only the role's trust policy for the condition key.
     */
    public boolean isNeedConditionKeyWhenCheckTrustedEntity(
            RamAuthRequest authRequest,
            String parentUid,
            String roleName,
            String conditionKey,
            String requestId
    )
            throws RamException {
        ContextBuilder builder = new ContextBuilder()
                .usingCache(cache)
                .WithRamRoleTrustedPolicy(parentUid, roleName);
        DecisionContext context = builder.build();
        return isPreparedPolicyHasConditionKey(context.getPreparedPolicyDocuments(), conditionKey);
    }

    /**
     * Returns true at the first statement in any prepared document with a condition on the key; an
     * empty map or documents without that key give false.
     */
    private boolean isPreparedPolicyHasConditionKey(
            Map<String, PreparedPolicyDocument> preparedPolicyDocumentMap, String conditionKey
    ) {
        for (PreparedPolicyDocument policyDocument : preparedPolicyDocumentMap.values()) {
            for (PreparedPolicyDocument.Statement statement : policyDocument.getStatements()) {
                if (statement.getConditionByKey(conditionKey) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Main sub-user check: converts the request once so context building and evaluation read the
     * same map.
     */
    public RamAuthResult checkPermissionForSubUser(
            RamAuthRequest authRequest,
            String parentUid,
            String subuserId,
            String requestId,
            AuthRequestOptions authRequestOptions
    )
            throws RamException {

        Map<String, String> authRequestMap = authRequest.asMap();

        DecisionContext context = buildContextForSubUser(
                authRequestMap, parentUid, subuserId, authRequestOptions
        );

        // Records the parent uid as owner and the sub-user id, typed "SubUser", for reports and
        // denied details.
        PrincipalInfo principalInfo = new PrincipalInfo(parentUid, subuserId, "SubUser");

        return checkPermissionInternal(authRequestMap, principalInfo, context);
    }

    /**
     * Main token check: the map is amended with the token keys during context building before
     * evaluation reads it.
     */
    public RamAuthResult checkPermissionForToken(
            RamAuthRequest authRequest,
            String accessKeyId,
            DecodedStsToken decodedStsToken,
            String requestId,
            AuthRequestOptions authRequestOptions
    )
            throws RamException, MalformedStsTokenException {

        Map<String, String> authRequestMap = authRequest.asMap();

        DecisionContext context = buildContextForToken(
                authRequestMap, accessKeyId, decodedStsToken, authRequestOptions
        );

        // build PrincipalInfo
        PrincipalInfo principalInfo = new PrincipalInfo(Long.toString(decodedStsToken.getAccountUid()),
                Long.toString(decodedStsToken.getGrantorId()), "AssumedRoleUser", decodedStsToken.getRoleName(), decodedStsToken.getGrantee());
        // The PrincipalInfo built above labels every token type "AssumedRoleUser", so reports and
        // denied details show that type for federated and impersonated tokens as well.
        return checkPermissionInternal(authRequestMap, principalInfo, context);
    }

    public CoreCheckerMetrics getCheckerMetrics() {
        return checkerMetrics;
    }

    /**
     * Hands the shared metrics object to the registry, which then reads its latency statistics
     * when building heartbeat feedback.
     */
    public void registerHeartbeatInfoProviders(HeartbeatInfoProviderRegistry registry) {
        registry.addFeedbackInfoProvider(getCheckerMetrics());
    }

    /**
     * Holds two latency statistics with different units: context building in milliseconds and
     * evaluation in nanoseconds.
     */
    static class CoreCheckerMetrics implements FeedbackInfoProvider {

        private final LatencyStatistics contextBuilderLatency
                = new LatencyStatistics("Milliseconds");
        private final LatencyStatistics evaluateLatency
                = new LatencyStatistics("NanoSeconds");

        private static final String SECTION_NAME = "Counter";
        private static final String CONTEXT_BUILD_LATENCY = "ContextBuildLatency";
        private static final String EVALUATE_LATENCY = "EvaluateLatency";

        public LatencyStatistics getContextBuilderLatency() {
            return contextBuilderLatency;
        }

        public LatencyStatistics getEvaluateLatency() {
            return evaluateLatency;
        }

        /**
         * Both statistics go under the "Counter" section, one entry each, built from their current
         * values at call time.
         */
        @Override
        public FeedbackInfo getFeedbackInfo() {
            FeedbackInfo fb = new FeedbackInfo();
            fb.put(SECTION_NAME, CONTEXT_BUILD_LATENCY, contextBuilderLatency.buildJsonNode());
            fb.put(SECTION_NAME, EVALUATE_LATENCY, evaluateLatency.buildJsonNode());
            return fb;
        }
    }
}
