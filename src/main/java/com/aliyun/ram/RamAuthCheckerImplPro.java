/*
 * Answers permission checks for sub-users and STS-token callers by evaluating a request's
 * attribute map against policies fetched through RamConnector and held in a Guava loading cache
 * keyed by parent and sub-user ids. Each public check runs an Impl method that fetches or decodes
 * policies and asks PolicyEvaluator for an Effect. The outcome is then wrapped in an AuthSample
 * that may be offered for sampled reporting and may be logged per request. Cache misses load on
 * the caller's thread, while refreshes run on a daemon thread pool. Sub-user outcomes, and token
 * outcomes that consult the grantor's policy, are counted in BacklogMgr; the String-id and
 * RamAuthResult overloads parse or wrap their arguments and delegate to the long-id forms.
 */
package com.aliyun.ram;

import com.aliyun.ram.PolicyBinaryProto.PolicyBinary;
import com.aliyun.ram.authsample.AuthSample;
import com.aliyun.ram.authsample.AuthSampleBuffer;
import com.aliyun.ram.authsample.AuthSampleBuilder;
import com.aliyun.ram.authsample.AuthSampleReportManager;
import com.aliyun.ram.authsample.AuthSampleSender;
import com.aliyun.ram.common.ConfigItemKeyEnum;
import com.aliyun.ram.common.RequestIdGenerator;
import com.aliyun.ram.evaluator.PolicyEngineConfig;
import com.aliyun.ram.evaluator.PolicyEvaluator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RamAuthCheckerImplPro implements RamAuthChecker {
	/**
	 * Prefixes both ids in every cache key that makePolicyKey builds.
	 */
	private static final String ALIYUN_PREFIX = "ALIYUN$";
	
	final Logger logger = LoggerFactory.getLogger(RamAuthCheckerImplPro.class);
	
    /**
     * Daemon threads, so idle refresher threads do not keep the JVM alive; the name format numbers
     * them RamCacheRefresher-pool-0, -1 and so on.
     */
    ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("RamCacheRefresher-pool-%d")
    		.setDaemon(true).build();

    
	/**
	 * Fixed pool sized by the builder's concurrency; it runs only the cache's background reloads,
	 * while first-time loads run on the reading thread.
	 */
	ExecutorService executorService;
	/**
	 * Maps a key from makePolicyKey to the policy binary that RamConnector returned for it; every
	 * check in this class reads policies through it.
	 */
	LoadingCache<String, PolicyBinary> cache;
	RamConnector ramConnector;
	PolicyEvaluator policyEvaluator;
	StsTokenVerifier stsTokenVerifier;
	/**
	 * Receives incPass or incDeny only from the sub-user check, and from the token check when that
	 * check falls through to the grantor's policy.
	 */
	BacklogMgr backlogMgr;
	
	/**
	 * Null when sampling is disabled or when the sample sender could not be built; asyncReport and
	 * shutdown both check for null.
	 */
	final AuthSampleReportManager reportManager;
	/**
	 * Read once at construction; when false, logCheckCallIfNeeded returns before serializing
	 * anything.
	 */
	final boolean requestLevelLoggingEnabled;
	

	/**
	 * Builds the collaborators from the RamBuilder in dependency order: first the refresh pool,
	 * then ramConnector, which both the cache loader and StsTokenVerifier fetch through, then the
	 * evaluator and the cache. A builder that asks for case-insensitive matching makes
	 * construction fail with RuntimeException before the cache exists.
	 */
	public RamAuthCheckerImplPro(RamBuilder ramBuilder) {
		
		executorService = Executors.newFixedThreadPool(ramBuilder.getConcurrency(),
				threadFactory);
		// The connection timeout is normalized to milliseconds, e.g. 5 SECONDS becomes 5000, and
		// then narrowed to int for RamConnector.
		long timeout = ramBuilder.getConnectionTimeOutTimeUnit()
				.toMillis(ramBuilder.getConnectionTimeOut());
		int maxConnections = ramBuilder.getMaxConnections();
		String ramUrl = ramBuilder.getRamUrl();
		List<String> serviceNames = ramBuilder.getServiceNames();

		ramConnector = new RamConnector(ramUrl, serviceNames, (int) timeout, maxConnections);
		
		PolicyEngineConfig policyEngineConfig = new PolicyEngineConfig(ramBuilder);
		// throw exception if isActionIgnoreCase is true
		if (policyEngineConfig.isActionIgnoreCase()) {
			throw new RuntimeException("Wrong ramBuilder config: " + 
					"PolicyActionConditionIgnoreCase is True, which is not supported in RamAuthCheckerImplPro V1");
		}
		
		policyEvaluator = new PolicyEvaluator(policyEngineConfig);
		backlogMgr = BacklogMgr.getInstance();
		
		// With no ticker from the builder, the system clock drives expiry and refresh; a supplied
		// ticker makes that timing follow its own time source instead.
		Ticker t;
		if (ramBuilder.getTicker() == null) {
			t = Ticker.systemTicker();
		}
		else {
			t = ramBuilder.getTicker();
		}
		// For example, with refresh after 5 minutes and expiry after 10, a read at minute 6
		// returns the cached policy and starts a background reload, while the first read after
		// minute 10 finds the entry expired and loads it synchronously. maximumSize evicts entries
		// once the cache grows past the builder's maximum capacity.
		cache = CacheBuilder.newBuilder()
				.expireAfterWrite(ramBuilder.cacheExpireTime, ramBuilder.cacheExpireTimeUnit)
				.refreshAfterWrite(ramBuilder.cacheRefreshTime, ramBuilder.cacheRefreshTimeUnit)
				.initialCapacity(ramBuilder.getCapacity()).ticker(t)
				.maximumSize(ramBuilder.getMaxCapacity())
				.build(new CacheLoader<String, PolicyBinary>() {
					// Runs on the reading thread on a miss or after expiry, so that read blocks on
					// the remote fetch; a failure here propagates out of cache.get in getPolicy.
					@Override
					public PolicyBinary load(String key) throws RamException {
						logger.debug("cache loading:{}", key);
						return ramConnector.getPolicy(key);
					}

					// 缓存刷新
					@Override
					public ListenableFuture<PolicyBinary> reload(final String key, PolicyBinary oldValue) {
						// Guava calls this when an entry older than the refresh time is read. The
						// fetch is handed to executorService, so the reader gets oldValue at once,
						// and the task's result replaces the entry when it completes.
						logger.debug("cache reloading:{}", key);
						ListenableFutureTask<PolicyBinary> task = ListenableFutureTask
								.create(new Callable<PolicyBinary>() {
									public PolicyBinary call() throws Exception {
										return ramConnector.getPolicy(key);
									}
								});
						// 异步加载
						executorService.execute(task);

						// Returning the pending task rather than its result is what keeps the
						// refresh asynchronous; if the fetch throws, Guava keeps serving oldValue.
						return task;
					}
				});
		// Token decoding goes through the same ramConnector; the builder flag can turn off the
		// token expiration check.
		stsTokenVerifier = new StsTokenVerifier(ramConnector, ramBuilder.isStsTokenExpirationCheckDisabled());
		
		// Built even when sampling is off, because the creation log below uses its instance id and
		// SDK release.
		BasicClientInfo basicClientInfo = new BasicClientInfo(ramBuilder);
		// The sampling interval is normalized to milliseconds before the report manager is created
		// and started.
		if (ramBuilder.isAuthSamplingEnabled()) {
			long authSamplingIntervalTimeMillis = ramBuilder.getAuthSamplingIntervalTimeUnit()
					.toMillis(ramBuilder.getAuthSamplingIntervalTime());
			reportManager = initAuthSampleReportManager(ramBuilder.getRamUrl(), basicClientInfo, authSamplingIntervalTimeMillis);
		}
		else {
			reportManager = null;
		}
		
		requestLevelLoggingEnabled = ramBuilder.isRequestLevelLoggingEnabled();
		
		logger.info("Created RamAuthChecker (V1) instance {} with serivce names: {}, connecting to ram url: {}, sdk version: {}",
				basicClientInfo.getInstanceId(), ramBuilder.getServiceNames(), ramBuilder.getRamUrl(), basicClientInfo.getSdkRelease());
	}

	/**
	 * Creates the sender from the RAM URL, attaches the client info and starts a report manager
	 * over a new buffer. A RamException from the sender turns sampling off by returning null, so
	 * construction of the checker does not fail.
	 */
	private AuthSampleReportManager initAuthSampleReportManager(String ramUrl, BasicClientInfo basicClientInfo,
			long authSamplingIntervalTimeMillis) {
		final AuthSampleSender sender;
		try {
			sender = AuthSampleSender.createFromRamUrl(ramUrl);
		} catch (RamException e) {
			logger.warn("create AuthSampleSender from ram url failed, can not report auth samples", e);
			return null;
		}
		sender.setBasicClientInfo(basicClientInfo);
		
		// Both values are fixed here and only passed to AuthSampleBuffer and the log line; the
		// builder has no say in them.
		int bufferSize = 10;
		double sampleProb = 0.1;

		AuthSampleBuffer buffer = new AuthSampleBuffer(bufferSize, sampleProb);
		// start() is called before returning, so reporting is already running when the constructor
		// assigns reportManager.
		AuthSampleReportManager reportManager = new AuthSampleReportManager(buffer, sender, (int) authSamplingIntervalTimeMillis );
		reportManager.start();
		logger.info("initAuthSampleReportManager success, " +
				"project:{}, logstore:{}, " +
				"authSamplingIntervalTimeMillis:{}, bufferSize:{}, sampleProb:{}", 
				sender.getSlsProject(), sender.getSlsLogstore(),
				authSamplingIntervalTimeMillis, bufferSize, sampleProb);
		return reportManager;
	}
	
	/**
	 * Returns false when there is no report manager, otherwise whatever the manager returns;
	 * callers pass that result to the request log as willReport.
	 */
	private boolean asyncReport(AuthSample sample) {
		if (reportManager != null) {
			return reportManager.asyncReport(sample);
		}
		return false;
	}
	
	/**
	 * Serializes the sample with Jackson only when request logging is on, using a new ObjectMapper
	 * on each call. If serialization fails, the log line still appears, with "(error)" as
	 * authInfo.
	 */
	private void logCheckCallIfNeeded(AuthSample sample, String apiName, boolean willReport) {
		if (!requestLevelLoggingEnabled) {
			return;
		}
		String sampleJson = "(error)";
		try {
			ObjectMapper mapper = new ObjectMapper();
			sampleJson = mapper.writeValueAsString(sample);
		} catch (JsonProcessingException e) {
			logger.warn("failed to encode AuthSample into json", e);
		}
		logger.info("RAM checkPermission API called, apiName: {}, willReport: {}, authInfo: {}",
				apiName,
				willReport,
				sampleJson);
	}
	
	/**
	 * Generates a request id and delegates to the four-argument form.
	 */
	public PolicyEvaluator.Effect checkPermissonForSubUser(RamAuthRequest authRequest,
															   long parentUid, long subuserId)
			throws RamException {
		return checkPermissonForSubUser(authRequest, parentUid, subuserId, generateUUID());
	}

	/**
	 * Fills the sample builder before the check so that both the success path and the failure path
	 * can build a sample from it. On success the sample carries the effect, is offered for
	 * reporting and is logged. On RamException it is only logged, with willReport false and never
	 * reported, and the same exception is rethrown.
	 */
	public PolicyEvaluator.Effect checkPermissonForSubUser(RamAuthRequest authRequest,
										 long parentUid, long subuserId, String requestId) throws RamException {
		AuthSampleBuilder builder = AuthSampleBuilder.create().withRamAuthRequest(authRequest)
				.withSubUser(parentUid, subuserId).withRequetsId(requestId);

		try {
			PolicyEvaluator.Effect effect = checkPermissonForSubUserImpl(authRequest, parentUid, subuserId, requestId);

			AuthSample sample = builder.buildWithEffect(effect);
			boolean willReport = asyncReport(sample);
			logCheckCallIfNeeded(sample, "checkPermissonForSubUser", willReport);

			return effect;
		}
		catch (RamException e) {
			logCheckCallIfNeeded(builder.buildWithInternalException(e), "checkPermissonForSubUser", false);
			throw e;
		}
	}


	/**
	 * Fetches the sub-user's policy through the cache and evaluates the request's attribute map
	 * against it; ALLOW counts as a pass and every other effect counts as a deny.
	 */
	public PolicyEvaluator.Effect checkPermissonForSubUserImpl(RamAuthRequest authRequest,
															   long parentUid, long subuserId, String requestId)
			throws RamException {

		PolicyBinary policy = getPolicy(parentUid, subuserId);
		PolicyEvaluator.Effect e = policyEvaluator.evaluate(authRequest.asMap(), policy);
		if (e == PolicyEvaluator.Effect.ALLOW) {
			backlogMgr.incPass();
		} else {
			backlogMgr.incDeny();
		}
		return e;
	}

	/**
	 * Generates a request id and delegates to the four-argument form.
	 */
	public PolicyEvaluator.Effect checkPermissonForToken(RamAuthRequest authRequest,
																	String accessKeyId, String securityToken)
			throws RamException, MalformedStsTokenException {
		return checkPermissonForToken(authRequest, accessKeyId, securityToken, generateUUID());
	}

	/**
	 * Same wrapper as the sub-user form, with a third outcome. A malformed token becomes a
	 * token-exception sample that, unlike an internal error, is offered for reporting before being
	 * logged and rethrown. A RamException is only logged, with willReport false.
	 */
	public PolicyEvaluator.Effect checkPermissonForToken(RamAuthRequest authRequest,
											String accessKeyId, String securityToken, String requestId)
			throws RamException, MalformedStsTokenException {
		AuthSampleBuilder builder = AuthSampleBuilder.create().withRamAuthRequest(authRequest)
				.withStsToken(accessKeyId, securityToken).withRequetsId(requestId);

		try {
			PolicyEvaluator.Effect effect = checkPermissonForTokenImpl(authRequest, accessKeyId, securityToken, requestId);
			AuthSample sample = builder.buildWithEffect(effect);
			boolean willReport = asyncReport(sample);
			logCheckCallIfNeeded(sample, "checkPermissonForToken", willReport);
			return effect;
		}
		catch (MalformedStsTokenException e) {
			// 处理无效 token 的情况，logger 的逻辑跟正常的判别权限结果有所不同
			AuthSample sample = builder.buildWithTokenException(e);
			boolean willReport = asyncReport(sample);
			logCheckCallIfNeeded(sample, "checkPermissonForToken", willReport);
			throw e;
		}
		catch (RamException e) {
			logCheckCallIfNeeded(builder.buildWithInternalException(e), "checkPermissonForToken", false);
			throw e;
		}
	}
	
    /**
     * Two-stage check: the token's own policy JSON is parsed to binary and evaluated first, and
     * any result other than ALLOW is returned at once, without touching the cache or the counters.
     * When the account uid equals the grantor id, the token policy's ALLOW stands. Otherwise the
     * grantor's cached policy decides and its result replaces the token's: for account 100 and
     * grantor 200 the key is ALIYUN$100->ALIYUN$200, and a DENY under that key makes the whole
     * check DENY.
     */
    public PolicyEvaluator.Effect checkPermissonForTokenImpl(RamAuthRequest authRequest,
                                                                    String accessKeyId, String securityToken, String requestId)
            throws RamException, MalformedStsTokenException {

    	// Decoding runs first, so a malformed token fails before any policy is parsed or fetched.
    	DecodedStsToken decodedStsToken = stsTokenVerifier.decodeStsToken(accessKeyId, securityToken);

    	PolicyBinary tokenPolicy = PolicyDocument.fromJson(decodedStsToken.getPolicy()).toBinary();
    	PolicyEvaluator.Effect tokenEffect = policyEvaluator.evaluate(authRequest.asMap(), tokenPolicy);
		if (tokenEffect != PolicyEvaluator.Effect.ALLOW) {
			return tokenEffect;
		}
		
		if (decodedStsToken.getAccountUid() == decodedStsToken.getGrantorId().longValue()) {
			// token says caller is Account owner, and if token policy allows the PolicyResult, it works
			return tokenEffect;
		} else {
			PolicyBinary userPolicy = getPolicy(decodedStsToken.getAccountUid(), decodedStsToken.getGrantorId());
	        PolicyEvaluator.Effect e = policyEvaluator.evaluate(authRequest.asMap(), userPolicy);
	        if (e == PolicyEvaluator.Effect.ALLOW) {
	            backlogMgr.incPass();
	        } else {
	            backlogMgr.incDeny();
	        }
	        return e;
		}
    }

    /**
     * Reads through the same cache as the checks, so it may trigger a remote load; the binary is
     * converted back to a document and rendered as JSON.
     */
    public String getPolicyString(long parentUid, long subUserId) throws RamException {
        PolicyDocument pd = PolicyDocument.fromBinary(getPolicy(parentUid, subUserId));
        return pd.toJson();
    }

	public DecodedStsToken decodedStsToken(String stsAccessKeyId, String securityToken)
			throws MalformedStsTokenException, RamException {
		return decodedStsToken(stsAccessKeyId, securityToken, "");
	}

	/**
	 * Only decodes the token; nothing is evaluated, sampled or logged.
	 */
	public DecodedStsToken decodedStsToken(String stsAccessKeyId, String securityToken, String requestId)
			throws MalformedStsTokenException, RamException {
		return stsTokenVerifier.decodeStsToken(stsAccessKeyId, securityToken);
	}
	
	/**
	 * A miss loads synchronously, and a stale entry may start a background reload. An
	 * ExecutionException from the cache is rethrown as RamException with the original as its
	 * cause.
	 */
	private PolicyBinary getPolicy(long parentUid, long subuserId) throws RamException {
		String key = makePolicyKey(parentUid, subuserId);

		try {
			return cache.get(key);
		} catch (ExecutionException e) {
			throw new RamException("Failed to get policy from cache", e);
		}
	}

	/**
	 * For example, parentUid 123 and subuserId 456 become ALIYUN$123->ALIYUN$456. The same pair
	 * always yields the same key, which is what lets repeated checks hit the cache.
	 */
	private String makePolicyKey(long parentUid, long subuserId) {
        String key = new StringBuilder()
                .append(ALIYUN_PREFIX).append(String.valueOf(parentUid))
                .append("->")
                .append(ALIYUN_PREFIX).append(String.valueOf(subuserId))
                .toString();
        return key;
    }
	
	public RamAuthResponseList batchCheckPermissionForSubUser(RamAuthRequestList ramAuthRequestList,
																			 long parentUid, long subUserId) throws RamException {
		throw new RamException("method not impl in RamAuthCheckerImplPro");
	}

	public RamAuthResponseList batchCheckPermissionForSubUser(RamAuthRequestList ramAuthRequestList,
																			 long parentUid, long subUserId, String request) throws RamException {
		throw new RamException("method not impl in RamAuthCheckerImplPro");
	}

	public RamAuthResponseList batchCheckPermissionForToken(RamAuthRequestList ramAuthRequestList,
																		   String accessKeyId, String securityToken) throws RamException, MalformedStsTokenException {
		throw new RamException("method not impl in RamAuthCheckerImplPro");
	}

	public RamAuthResponseList batchCheckPermissionForToken(RamAuthRequestList ramAuthRequestList,
																		   String accessKeyId, String securityToken, String request) throws RamException, MalformedStsTokenException {
		throw new RamException("method not impl in RamAuthCheckerImplPro");
	}

	/**
	 * The id comes from RequestIdGenerator.next(); every overload called without a request id gets
	 * its id here.
	 */
	private String generateUUID() {
		return RequestIdGenerator.next();
	}

	/**
	 * Copies each map entry into the list, passing the entry's value as the request and its key as
	 * the second argument to add; an empty map gives an empty list.
	 */
	private RamAuthRequestList convertAuthRequestMapToRequestList(Map<String, RamAuthRequest> authRequests) {
		RamAuthRequestList authRequestList = new RamAuthRequestList();
		Iterator<Map.Entry<String, RamAuthRequest>> iter = authRequests.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, RamAuthRequest> entry = iter.next();
			authRequestList.add(entry.getValue(), entry.getKey());
		}
		return authRequestList;
	}

	/**
	 * Rebuilds a key-to-result map from the response's effect map, pairing each effect with an
	 * empty message; being a HashMap, the result keeps no ordering.
	 */
	private Map<String, RamAuthResult> convertAuthResponseListToResultMap(RamAuthResponseList responseList) {
		Map<String, PolicyEvaluator.Effect> effectMap = responseList.getEffectMap();
		HashMap<String, RamAuthResult> resultMap = new HashMap<String, RamAuthResult>();
		Iterator<Map.Entry<String, PolicyEvaluator.Effect>> iter = effectMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, PolicyEvaluator.Effect> entry = iter.next();
			resultMap.put(entry.getKey(), new RamAuthResult(entry.getValue(), ""));
		}
		return resultMap;
	}
	@Override
	public RamAuthResult checkPermissionForSubUser(RamAuthRequest authRequest, String parentUid,
				String subUserId)
				throws RamException {
		return checkPermissionForSubUser(authRequest, parentUid, subUserId, generateUUID());
	}

	@Override

	public RamAuthResult checkPermissionForSubUser(RamAuthRequest authRequest, String parentUid,
				String subUserId, String requestId)
				throws RamException {

		// Ids are parsed with Long.parseLong, so a non-numeric id throws NumberFormatException
		// instead of RamException.
		PolicyEvaluator.Effect effect =checkPermissonForSubUser(authRequest, Long.parseLong(parentUid),
				Long.parseLong(subUserId), requestId);
		// Every RamAuthResult built in this class carries an empty message string.
		return new RamAuthResult(effect, "");
	}
	@Override
	public RamAuthResult checkPermissionForToken(RamAuthRequest authRequest, String accessKeyId,
				String securityToken)
			throws RamException, MalformedStsTokenException{
		return checkPermissionForToken(authRequest, accessKeyId, securityToken, generateUUID());
	};

	@Override
	public RamAuthResult checkPermissionForToken(RamAuthRequest authRequest, String accessKeyId,
				String securityToken, String requestId)
				throws RamException, MalformedStsTokenException{
		// Exceptions from the wrapped check propagate unchanged; only an effect is turned into a
		// RamAuthResult.
		PolicyEvaluator.Effect effect =checkPermissonForToken(authRequest, accessKeyId, securityToken, requestId);
		return new RamAuthResult(effect, "");
	};

	@Override
	public Map<String, RamAuthResult> batchCheckPermissionForSubUser(
				Map<String, RamAuthRequest> authRequests,
				String parentUid,
				String subUserId) throws RamException {
		return batchCheckPermissionForSubUser(authRequests, parentUid, subUserId, generateUUID());
	};

	@Override
	public Map<String, RamAuthResult> batchCheckPermissionForSubUser(
				Map<String, RamAuthRequest> authRequests,
				String parentUid,
				String subUserId, String requestId) throws RamException {
		RamAuthRequestList authRequestList = convertAuthRequestMapToRequestList(authRequests);
		RamAuthResponseList responseList = batchCheckPermissionForSubUser(authRequestList,
				Long.parseLong(parentUid), Long.parseLong(subUserId), requestId);
		return convertAuthResponseListToResultMap(responseList);
	};

	@Override
	public Map<String, RamAuthResult> batchCheckPermissionForToken(
				Map<String, RamAuthRequest> authRequests,
				String accessKeyId,
				String securityToken) throws RamException, MalformedStsTokenException{
		return batchCheckPermissionForToken(authRequests, accessKeyId, securityToken, generateUUID());
	};

	@Override
	public Map<String, RamAuthResult> batchCheckPermissionForToken(
				Map<String, RamAuthRequest> authRequests,
				String accessKeyId,
				String securityToken, String requestId) throws RamException, MalformedStsTokenException{
		RamAuthRequestList authRequestList = convertAuthRequestMapToRequestList(authRequests);
		RamAuthResponseList responseList = batchCheckPermissionForToken(authRequestList, accessKeyId, securityToken,
				requestId);
		return convertAuthResponseListToResultMap(responseList);
	};

	@Override
	public void configItem(ConfigItemKeyEnum itemKey, boolean value) {};

	@Override
	public BatchRamAuthResult batchCheckPermissionForSubUser(
				BatchRamAuthRequest authRequests,
				String parentUid,
				String subUserId) throws RamException {
		return batchCheckPermissionForSubUser(authRequests, parentUid, subUserId, generateUUID());
	};

	@Override
	public BatchRamAuthResult batchCheckPermissionForSubUser(
				BatchRamAuthRequest authRequests,
				String parentUid,
				String subUserId, String requestId) throws RamException {
		Map<String, RamAuthResult> ramAuthResultMap = batchCheckPermissionForSubUser(authRequests.getBatchRamAuthRequest(),
				parentUid, subUserId, requestId);
		return new BatchRamAuthResult(ramAuthResultMap);
	};

	@Override
	public BatchRamAuthResult batchCheckPermissionForToken(
				BatchRamAuthRequest authRequests,
				String accessKeyId,
				String securityToken) throws RamException, MalformedStsTokenException {
		return batchCheckPermissionForToken(authRequests, accessKeyId, securityToken, generateUUID());
	};

	@Override
	public BatchRamAuthResult batchCheckPermissionForToken(
				BatchRamAuthRequest authRequests,
				String accessKeyId,
				String securityToken, String requestId) throws RamException, MalformedStsTokenException {
		Map<String, RamAuthResult> ramAuthResultMap = batchCheckPermissionForToken(authRequests.getBatchRamAuthRequest(),
				accessKeyId, securityToken, requestId);
		return new BatchRamAuthResult(ramAuthResultMap);
	};

	/**
	 * Every MultiVersion overload from here down rejects the call with RamException without
	 * looking at its arguments.
	 */
	@Override
	public RamAuthResult checkPermissionForSubUser(MultiVersionRamAuthRequest authRequest, String parentUid,
			String subUserId) throws RamException {
		throw new RamException("multiversion authrequest not support");
	};

	@Override
	public RamAuthResult checkPermissionForSubUser(MultiVersionRamAuthRequest authRequest, String parentUid,
			String subUserId, String requestId) throws RamException {
		throw new RamException("multiversion authrequest not support");
	};
	
	@Override
	public BatchRamAuthResult batchCheckPermissionForSubUser(MultiVersionBatchRamAuthRequest authRequests,
			String parentUid, String subUserId) throws RamException {
		throw new RamException("multiversion authrequest not support");
	};
	
	@Override
	public BatchRamAuthResult batchCheckPermissionForSubUser(MultiVersionBatchRamAuthRequest authRequests,
			String parentUid, String subUserId, String requestId) throws RamException {
		throw new RamException("multiversion authrequest not support");
	};

	@Override
	public RamAuthResult checkPermissionForToken(MultiVersionRamAuthRequest authRequest,
			String accessKeyId, String securityToken) throws RamException, MalformedStsTokenException {
		throw new RamException("multiversion authrequest not support");
	};	
	@Override
	public RamAuthResult checkPermissionForToken(MultiVersionRamAuthRequest authRequest,
			String accessKeyId, String securityToken, String requestId) throws RamException,
			MalformedStsTokenException {
		throw new RamException("multiversion authrequest not support");
	};
	
	@Override
	public BatchRamAuthResult batchCheckPermissionForToken(MultiVersionBatchRamAuthRequest authRequests,
			String accessKeyId, String securityToken) throws RamException,
			MalformedStsTokenException {
		throw new RamException("multiversion authrequest not support");
	};
	@Override
	public BatchRamAuthResult batchCheckPermissionForToken(MultiVersionBatchRamAuthRequest authRequests,
			String accessKeyId, String securityToken, String requestId) throws RamException,
			MalformedStsTokenException {
		throw new RamException("multiversion authrequest not support");
	};
	@Override
	public PolicyEvaluator.Effect checkPermissonForSubUser(MultiVersionRamAuthRequest authRequest,
			long parentUid, long subuserId) throws RamException {
		throw new RamException("multiversion authrequest not support");
	};
	@Override
	public PolicyEvaluator.Effect checkPermissonForSubUser(MultiVersionRamAuthRequest authRequest,
			long parentUid, long subuserId, String requestId) throws RamException {
		throw new RamException("multiversion authrequest not support");
	};
	@Override
	public PolicyEvaluator.Effect checkPermissonForToken(MultiVersionRamAuthRequest authRequest,
			String accessKeyId, String securityToken) throws RamException, MalformedStsTokenException {
		throw new RamException("multiversion authrequest not support");
	};
	
	@Override
	public PolicyEvaluator.Effect checkPermissonForToken(MultiVersionRamAuthRequest authRequest,
			String accessKeyId, String securityToken, String requestId) throws RamException,
			MalformedStsTokenException {
		throw new RamException("multiversion authrequest not support");
	};
	@Override
	public RamAuthResponseList batchCheckPermissionForSubUser(
			MultiVersionRamAuthRequestList ramAuthRequestList, long parentUid, long subUserId)
			throws RamException {
		throw new RamException("multiversion authrequest not support");
	};
	@Override
	public RamAuthResponseList batchCheckPermissionForSubUser(
			MultiVersionRamAuthRequestList ramAuthRequestList, long parentUid, long subUserId,
			String requestId) throws RamException {
		throw new RamException("multiversion authrequest not support");
	};
	@Override
	public RamAuthResponseList batchCheckPermissionForToken(
			MultiVersionRamAuthRequestList ramAuthRequestList, String accessKeyId,
			String securityToken) throws RamException, MalformedStsTokenException {
		throw new RamException("multiversion authrequest not support");
	};
	@Override
	public RamAuthResponseList batchCheckPermissionForToken(
			MultiVersionRamAuthRequestList ramAuthRequestList, String accessKeyId,
			String securityToken, String requestId) throws RamException, MalformedStsTokenException {
		throw new RamException("multiversion authrequest not support");
	};

	@Override
	public void shutdown() throws InterruptedException {
		// The reload pool is stopped, and the sample report manager too when sampling was set up.
		executorService.shutdown();
		// reportManager is null both when sampling was off and when the sender could not be
		// created, so this one guard covers both cases.
		if (reportManager != null) {
			reportManager.shutdown();
		}
	}
}
