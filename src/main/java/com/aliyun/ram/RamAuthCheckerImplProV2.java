/*
 * Implements RamAuthChecker by wrapping a CoreRamAuthChecker. The static create method turns a
 * RamBuilder into a configured instance; the setters stage settings; start() builds the
 * sync-message cache, core checker, heartbeat, sampling and governance reporters from those
 * settings. Sub-user and token checks end in one of the *WithMetricsRecorded methods. These bump
 * the CheckMetrics counters, call the core checker, pass an AuthSample to the sample report
 * manager and may hand a report object to the ItgovDataReportManager before returning the core
 * result. The other overloads only fill in a generated request id, default options, a decoded STS
 * token or a per-item loop. start() may run only once and must run before any check or shutdown().
 */
package com.aliyun.ram;

import com.aliyun.itgov.sdk.common.log.impl.SlsLogReporterImpl;
import com.aliyun.itgov.sdk.common.log.service.SlsLogReporter;
import com.aliyun.itgov.sdk.common.log.service.SlsLogSender;
import com.aliyun.itgov.sdk.common.log.util.SlsLogLevel;
import com.aliyun.ram.authsample.AuthSample;
import com.aliyun.ram.authsample.AuthSampleBuffer;
import com.aliyun.ram.authsample.AuthSampleBuilder;
import com.aliyun.ram.authsample.AuthSampleReportManager;
import com.aliyun.ram.authsample.AuthSampleSender;
import com.aliyun.ram.common.CheckPermissionActionEnum;
import com.aliyun.ram.common.ConfigItemKeyEnum;
import com.aliyun.ram.common.RequestIdGenerator;
import com.aliyun.ram.evaluator.PolicyEngineConfig;
import com.aliyun.ram.evaluator.PolicyEvaluator.Effect;
import com.aliyun.ram.heartbeat.BasicClientInfoProvider;
import com.aliyun.ram.heartbeat.Counter;
import com.aliyun.ram.heartbeat.FeedbackInfo;
import com.aliyun.ram.heartbeat.FeedbackInfoProvider;
import com.aliyun.ram.heartbeat.HeartbeatClient;
import com.aliyun.ram.heartbeat.HeartbeatInfoProviderRegistry;
import com.aliyun.ram.heartbeat.HeartbeatManager;
import com.aliyun.ram.heartbeat.LatencyStatistics;
import com.aliyun.ram.heartbeat.RemoteErrorLogger;
import com.aliyun.ram.heartbeat.RemoteErrorLoggerFactory;
import com.aliyun.ram.itgov.ItgovDataReportManager;
import com.aliyun.ram.itgov.model.AuthReportInfo;
import com.aliyun.ram.itgov.model.ItgovConfig;
import com.aliyun.ram.itgov.model.MultiVersionReportInfo;
import com.aliyun.ram.ramslave.RamSlaveClient;
import com.aliyun.ram.ramslave.RamSlaveClientImpl;
import com.aliyun.ram.sync_message.Preprocessor;
import com.aliyun.ram.sync_message.Role;
import com.aliyun.ram.sync_message.SyncMessageCache;
import com.aliyun.ram.sync_message.SyncMessageClient;
import com.aliyun.ram.sync_message.SyncMessageObject;
import com.aliyun.ram.util.RamAuthSlsLogSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The metrics: checkForSubUserLatency and checkForTokenLatency are used to record latency of core checker.
 */
public class RamAuthCheckerImplProV2 implements RamAuthChecker {
    private static Logger logger = LoggerFactory.getLogger(RamAuthCheckerImplProV2.class);

    private final RemoteErrorLogger remoteErrorLogger = RemoteErrorLoggerFactory.create(RamAuthCheckerImplProV2.class);

    /**
     * Holds the same object as syncMessageClient and heartbeatClient when the first constructor is
     * used. It is null with the second constructor, so registerHeartbeatInfoProviders then skips
     * its providers.
     */
    private final RamSlaveClient ramSlaveClient;

    private final SyncMessageClient syncMessageClient;

    private final HeartbeatClient heartbeatClient;

    /**
     * Null when create() could not build a sender, or when sampling and measurement reporting were
     * both off. In that case start() builds the sample report manager but never starts it, and no
     * measurement manager is created.
     */
    private final AuthSampleSender authSampleSender;

    /**
     * Decodes the raw access key id and security token in every token entry point that does not
     * already receive a DecodedStsToken.
     */
    private final StsTokenVerifier stsTokenVerifier;

    /**
     * This field and the settings below are read only inside start(). Changing them afterwards
     * leaves the running cache, core checker and reporters as they were. The defaults here apply
     * when neither create() nor the caller sets a value.
     */
    private List<String> serviceList = Collections.emptyList();
    private BasicClientInfo basicClientInfo = null;
    /**
     * Passed as the capacity argument of the SyncMessageCache built in start().
     */
    private int maxCacheSize = 1000;
    private boolean decisionReportEnabled = false;
    private boolean controlPolicyEnabled = true;
    private boolean authSamplingEnabled = true;
    /**
     * 60000 ms, so one heartbeat cycle per minute unless create() copies the builder's value.
     */
    private int heartbeatSendCycleMillis = 60000;
    /**
     * 5 * 60 * 1000 = 300000 ms. create() does not set it, so this default reaches the sample
     * report manager unless setAuthSampleSendCycleMillis is called before start().
     */
    private int authSampleSendCycleMillis = 5 * 60 * 1000;
    /**
     * Handed to the AuthSampleBuffer in start(). create() never sets it, so 0.1 stays unless the
     * setter is called before start().
     */
    private double authSampleProbability = 0.1;
    /**
     * Run by shutdown() in insertion order. create() adds the client shutdown first; start() then
     * appends the governance manager shutdown and, if sampling runs, the sample manager shutdown.
     */
    private LinkedList<Runnable> shutdownHooks = new LinkedList<Runnable>();
    private boolean checkPermissionForSubUserCompatibleModeEnabled = false;

    /**
     * Set by the first start() call; any later call throws.
     */
    private boolean started = false;
    /**
     * Assigned only in start(); shutdown() and getSyncMessageByKey dereference it, so both need
     * start() to have run.
     */
    private SyncMessageCache syncMessageCache;
    /**
     * Assigned only in start(); every check, batch and condition-key method dereferences it, so
     * calling them before start() throws NullPointerException.
     */
    private CoreRamAuthChecker coreChecker;
    /**
     * Exists from construction, so the counters can be incremented at once. start() registers it
     * as a heartbeat feedback provider, and each heartbeat drains its counters.
     */
    private final CheckMetrics checkMetrics = new CheckMetrics();

    private HeartbeatInfoProviderRegistry providerRegistry;
    private HeartbeatManager heartbeatManager;
    private AuthSampleReportManager reportManager;

    private PolicyEngineConfig policyEngineConfig;

    /**
     * Starts as an empty config. create() replaces it with the builder's config before start(),
     * which reads it to build the measurement manager and the ItgovDataReportManager.
     */
    private ItgovConfig itgovConfig = new ItgovConfig();
    /**
     * Set only by initItgovLogRemoteReporter when remote data reporting is on. It may stay null,
     * and start() passes it on as it is.
     */
    private SlsLogReporter slsLogReportManager;
    /**
     * Built in start(). The report helpers and configItem check it for null, so reporting is
     * skipped before start().
     */
    private ItgovDataReportManager itgovDataReportManager;

    /**
     * inner used, create instance with builder
     */
    public static RamAuthCheckerImplProV2 create(RamBuilder ramBuilder) {
        // The builder's timeout is normalised to milliseconds, for example 3 seconds becomes 3000
        // ms.
        long timeout = ramBuilder.getConnectionTimeOutTimeUnit()
                .toMillis(ramBuilder.getConnectionTimeOut());
        String ramUrl = ramBuilder.getRamUrl();
        BasicClientInfo basicClientInfo = new BasicClientInfo(ramBuilder.getServiceNames());
        // The millisecond value is narrowed to int here. A timeout above Integer.MAX_VALUE ms does
        // not fit, and the cast keeps only its low 32 bits.
        RamSlaveClientImpl ramSlaveClient = new RamSlaveClientImpl(ramUrl, (int) timeout,
                ramBuilder.getMaxConnections());
        // The same BasicClientInfo is shared with the sender and the checker, so all of them
        // report one instance id.
        ramSlaveClient.setBasicClientInfo(basicClientInfo);

        RamSlaveClient client;
        // When the builder carries an injector, the client it returns replaces the raw client
        // everywhere below: in the token verifier, in the checker and in the shutdown hook.
        if (ramBuilder.injector != null) {
            client = ramBuilder.getRamSlaveClientInjector().inject(ramSlaveClient);
        } else {
            client = ramSlaveClient;
        }

        final RamSlaveClient ramClient = client;
        StsTokenVerifier stsTokenVerifier = new StsTokenVerifier(ramClient,
                ramBuilder.isStsTokenExpirationCheckDisabled());

        AuthSampleSender sender = null;
        // A sender is needed for plain sampling or for measurement data reporting. For example,
        // sampling off but remote and measurement reporting both on still builds a sender, which
        // initMeasurementDataReportManager then uses.
        if (ramBuilder.isAuthSamplingEnabled() || (ramBuilder.getItgovConfig().isEnableItgovRemoteDataReport() && ramBuilder.getItgovConfig().isEnableMeasurementDataReport())) {
            try {
                sender = AuthSampleSender.createFromRamUrl(ramUrl);
                sender.setBasicClientInfo(basicClientInfo);
                logger.info("init AuthSampleSender success, ramUrl:{}, project:{}, logstore:{}", ramUrl, sender.getSlsProject(), sender.getSlsLogstore());
            } catch (RamException e) {
                // A failure is only logged: sender stays null, and sampling and measurement
                // reporting are both turned off further down.
                logger.warn("create AuthSampleSender from ram url failed, can not report auth samples, url:{}", ramUrl, e);
            }
        } else {
            logger.warn("auth sampling options is disabled");
        }

        PolicyEngineConfig policyEngineConfig = new PolicyEngineConfig(ramBuilder);

        final RamAuthCheckerImplProV2 checker =
                new RamAuthCheckerImplProV2(client, sender, stsTokenVerifier);
        checker.setServiceList(ramBuilder.getServiceNames());
        checker.setBasicClientInfo(basicClientInfo);
        checker.setHeartbeatSendCycleMillis(ramBuilder.getHeartbeatSendCycleMillis());
        checker.setMaxCacheSize(ramBuilder.getMaxCapacity());
        checker.setDecisionReportEnabled(ramBuilder.isDecisionReportEnabled());
        checker.setControlPolicyEnabled(ramBuilder.isControlPolicyEnabled());
        checker.setPolicyEngineConfig(policyEngineConfig);
        // Sampling counts as enabled only when the builder asks for it and a sender was actually
        // built.
        checker.setAuthSamplingEnabled(ramBuilder.isAuthSamplingEnabled() && sender != null);
        checker.setCheckPermissionForSubUserCompatibleModeEnabled(
                ramBuilder.isCheckPermissionForSubUserCompatibleModeEnabled());
        // The hook captures ramClient, the possibly injected client, so shutdown reaches whatever
        // the injector returned.
        checker.addShutdownHook(new Runnable() {
            @Override
            public void run() {
                ramClient.shutdown();
            }
        });

        // The governance config and the SLS reporter must be in place before start(), which reads
        // both when it builds the ItgovDataReportManager.
        checker.setItgovConfig(ramBuilder.getItgovConfig());

        initItgovLogRemoteReporter(ramBuilder, ramUrl, basicClientInfo, checker);


        // create() already starts the checker, so a caller of create() that calls start() again
        // gets IllegalStateException.
        checker.start();
        logger.info(
                "Created RamAuthChecker (V2) instance {} with serivce names: {}, connecting to ram url: {}, sdk version: {}",
                basicClientInfo.getInstanceId(),
                ramBuilder.getServiceNames(),
                ramBuilder.getRamUrl(),
                basicClientInfo.getSdkRelease());
        return checker;
    }

    private static void initItgovLogRemoteReporter(RamBuilder ramBuilder, String ramUrl, BasicClientInfo basicClientInfo, RamAuthCheckerImplProV2 checker) {
        ItgovConfig itgovConfig = ramBuilder.getItgovConfig();
        // The builder's ticker is copied only when the governance config has none, so a ticker
        // already set on the config wins.
        if (ramBuilder.getTicker() != null && itgovConfig.getTicker() == null) {
            itgovConfig.setTicker(ramBuilder.getTicker());
        }

        // With remote data reporting off, nothing is set here and slsLogReportManager keeps its
        // default null.
        if (ramBuilder.getItgovConfig().isEnableItgovRemoteDataReport()) {
            try {
                SlsLogSender slsLogSender = RamAuthSlsLogSender.createFromRamUrl(ramUrl);
                // Buffer size, send interval, QPS and single-report size come from the governance
                // config; the log level and the last argument are fixed here.
                SlsLogReporterImpl slsLogReporter = new SlsLogReporterImpl(slsLogSender,
                    itgovConfig.getMaxItgovSlsReportBufferSize(), itgovConfig.getItgovSlsSendIntervalMs(),
                    itgovConfig.getItgovSlsReportQps(), itgovConfig.getItgovSlsSingleReportMaxSize(), SlsLogLevel.WARNING,
                    100);

                checker.setSlsLogReportManager(slsLogReporter);
                logger.warn("create RamAuthSlsLogSender from ram url success, url:{}", ramUrl);
            } catch (RamException e) {
                logger.warn("create RamAuthSlsLogSender from ram url failed, can not report auth samples, url:{}", ramUrl, e);
                // Set explicitly to null after a failure, so start() hands the
                // ItgovDataReportManager no SLS reporter.
                checker.setSlsLogReportManager(null);

            }
        }
    }

    /**
     * One client fills all three roles, which compiles only because RamSlaveClient is assignable
     * to both SyncMessageClient and HeartbeatClient.
     */
    public RamAuthCheckerImplProV2(RamSlaveClient ramSlaveClient, AuthSampleSender authSampleSender,
            StsTokenVerifier stsTokenVerifier) {
        this.ramSlaveClient = ramSlaveClient;
        this.syncMessageClient = ramSlaveClient;
        this.heartbeatClient = ramSlaveClient;
        this.authSampleSender = authSampleSender;
        this.stsTokenVerifier = stsTokenVerifier;
    }

    /**
     * Takes the sync and heartbeat roles from separate objects and leaves ramSlaveClient null, so
     * its heartbeat providers are never registered.
     */
    public RamAuthCheckerImplProV2(SyncMessageClient syncMessageClient,
            HeartbeatClient heartbeatClient, AuthSampleSender authSampleSender, StsTokenVerifier tokenVerifier) {
        this.syncMessageClient = syncMessageClient;
        this.heartbeatClient = heartbeatClient;
        this.authSampleSender = authSampleSender;
        this.stsTokenVerifier = tokenVerifier;
        this.ramSlaveClient = null;
    }



    public void setServiceList(List<String> serviceList) {
        this.serviceList = serviceList;
    }

    public void setBasicClientInfo(BasicClientInfo basicClientInfo) {
        this.basicClientInfo = basicClientInfo;
    }

    public void setMaxCacheSize(int maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
    }



    public void setHeartbeatSendCycleMillis(int heartbeatSendCycleMillis) {
        this.heartbeatSendCycleMillis = heartbeatSendCycleMillis;
    }



    public void setAuthSampleSendCycleMillis(int authSampleSendCycleMillis) {
        this.authSampleSendCycleMillis = authSampleSendCycleMillis;
    }

    public void setDecisionReportEnabled(boolean decisionReportEnabled) {
        this.decisionReportEnabled = decisionReportEnabled;
    }

    public void setControlPolicyEnabled(boolean controlPolicyEnabled) {
        this.controlPolicyEnabled = controlPolicyEnabled;
    }

    public void setPolicyEngineConfig(PolicyEngineConfig policyEngineConfig) {
        this.policyEngineConfig = policyEngineConfig;
    }

    public void setCheckPermissionForSubUserCompatibleModeEnabled(boolean compatibleModeEnabled) {
        this.checkPermissionForSubUserCompatibleModeEnabled = compatibleModeEnabled;
    }

    public void setAuthSamplingEnabled(boolean authSamplingEnabled) {
        this.authSamplingEnabled = authSamplingEnabled;
    }

    public void setAuthSampleProbability(double authSampleProbability) {
        this.authSampleProbability = authSampleProbability;
    }

    /**
     *convert authRequestMap to RamAuthRequestList
     */
    private RamAuthRequestList convertAuthRequestMapToRequestList(
            Map<String, RamAuthRequest> authRequests) {
        // Each map key becomes the id stored with its request; the entries are added in the map's
        // own iteration order.
        RamAuthRequestList authRequestList = new RamAuthRequestList();
        for (Map.Entry<String, RamAuthRequest> entry : authRequests.entrySet()) {
            authRequestList.add(entry.getValue(), entry.getKey());
        }
        return authRequestList;
    }

    /**
     * convert RamAuthResponseList to BatchRamAuthResult
     */
    private BatchRamAuthResult convertAuthResponseListToBatchRamAuthResult(
            RamAuthResponseList responseList) {
        // One RamAuthResult is built per entry of the effect map, with an empty second argument
        // and the denied detail of the response that has the same id. A key without a matching
        // response makes getAccessDeniedDetail fail with NullPointerException.
        Map<String, Effect> effectMap = responseList.getEffectMap();
        Map<String, RamAuthResult> resultMap = new HashMap<String, RamAuthResult>();

        for (Map.Entry<String, Effect> entry : effectMap.entrySet()) {
            RamAuthResponse response = responseList.getRamAuthResponseById(entry.getKey());
            resultMap.put(entry.getKey(),
                    new RamAuthResult(entry.getValue(), "",
                            response.getAccessDeniedDetail(), response.getAccessDeniedDetailString()));
        }

        return new BatchRamAuthResult(resultMap);
    }

    public void addShutdownHook(Runnable shutdownHook) {
        // Hooks are only appended, with no duplicate check, so adding the same Runnable twice runs
        // it twice at shutdown.
        shutdownHooks.add(shutdownHook);
    }

    public void start() {
        // The flag is set before anything is built, so a start() that fails part way cannot be
        // retried on the same instance.
        if (started) {
            throw new IllegalStateException(
                    "RamAuthCheckerImplProV2 started again, only allow start once");
        }
        started = true;

        // fall back to client info built from the service list
        if (basicClientInfo == null) {
            basicClientInfo = new BasicClientInfo(serviceList);
        }

        // A fresh registry is created here; the heartbeat manager reads its providers from it, and
        // registerHeartbeatInfoProviders fills it below.
        providerRegistry = new HeartbeatInfoProviderRegistry();

        heartbeatManager = new HeartbeatManager(heartbeatClient, heartbeatSendCycleMillis);
        heartbeatManager.setProviderRegistry(providerRegistry);

        // The sampling buffer has a fixed size of 10, unlike the measurement buffer, whose size
        // comes from the governance config.
        int bufferSize = 10;
        AuthSampleBuffer buffer = new AuthSampleBuffer(bufferSize, authSampleProbability);
        reportManager = new AuthSampleReportManager(buffer, authSampleSender, authSampleSendCycleMillis);

        // 15 * 60 * 1000 = 900000 ms between refreshes of a cached entry after it is written, and
        // 1000 ms between poller runs.
        int refreshAfterWriteMillis = 15 * 60 * 1000;
        int pollerCycleMillis = 1000;   // 1 second
        Preprocessor preprocessor = new Preprocessor(serviceList);

        // The cache gets the sync client, the capacity from maxCacheSize, both timings and a
        // preprocessor built from the service list.
        syncMessageCache = new SyncMessageCache(syncMessageClient, maxCacheSize, refreshAfterWriteMillis, pollerCycleMillis, preprocessor);

        // The core checker reads only from the cache; the flags and policy config staged by the
        // setters are copied into it here.
        coreChecker = new CoreRamAuthChecker(syncMessageCache);
        coreChecker.setControlPolicyEnabled(controlPolicyEnabled);
        coreChecker.setPolicyEngineConfig(policyEngineConfig);
        coreChecker.setDecisionReportEnabled(decisionReportEnabled);
        coreChecker.setServiceListForDecisionReport(serviceList);
        coreChecker.setCheckPermissionForSubUserCompatibleModeEnabled(
                checkPermissionForSubUserCompatibleModeEnabled);

        // The helper builds and starts the measurement manager only when measurement reporting is
        // on and a sender exists. Its result, possibly null, goes into the ItgovDataReportManager
        // together with the possibly null SLS reporter.
        AuthSampleReportManager authSampleReportManager = initMeasurementDataReportManager(authSampleSender, itgovConfig);
        this.itgovDataReportManager = new ItgovDataReportManager(itgovConfig, basicClientInfo, slsLogReportManager, authSampleReportManager, providerRegistry);

        // The hook reads the field when it runs, so a manager installed later through
        // setItgovDataReportManager is the one that gets shut down.
        addShutdownHook(new Runnable() {
            @Override
            public void run() {
                if (itgovDataReportManager != null) {
                    itgovDataReportManager.shutDown();
                }
            }
        });
        // Providers are added before heartbeatManager.start(), so they are already in the registry
        // when heartbeat sending begins.
        registerHeartbeatInfoProviders(providerRegistry);

        heartbeatManager.start();

        // The manager built above is started, and gets a shutdown hook, only when sampling is
        // enabled and a sender exists.
        if (authSamplingEnabled && authSampleSender != null) {
            reportManager.start(); // start the auth report

            addShutdownHook(new Runnable() {
                @Override
                public void run() {
                    // The exception is logged and swallowed, so shutdown() goes on with any later
                    // hooks.
                    try {
                        reportManager.shutdown();
                    } catch (InterruptedException e) {
                        logger.info("shutdown reportManager with exception", e);
                    }
                }
            });
        }
    }

    /**
     * 初始化信控测量数据上报
     */
    private static AuthSampleReportManager initMeasurementDataReportManager(AuthSampleSender sender, ItgovConfig itgovConfig) {
        // Returns null unless measurement reporting is on and a sender exists.
        if (itgovConfig.isEnableMeasurementDataReport() && sender != null) {
            // The interval is configured in seconds; for example 30 becomes 30000 ms, which is
            // then narrowed to int for the manager.
            long authSamplingIntervalTimeMillis = TimeUnit.SECONDS.toMillis(itgovConfig.getMeasurementSendIntervalSeconds());
            // The capacity is cast to int. The second argument is 1 here, where start() passes
            // authSampleProbability.
            AuthSampleBuffer buffer = new AuthSampleBuffer((int) itgovConfig.getMeasurementCacheCapacity(), 1);
            AuthSampleReportManager measurementReportManager = new AuthSampleReportManager(buffer, sender, (int) authSamplingIntervalTimeMillis);
            // It is started here and no shutdown hook is added for it in this class. The only
            // reference kept is the one passed to the ItgovDataReportManager.
            measurementReportManager.start(); // start the auth report
            logger.info("initMeasurementDataReportManager success, project:{}, logstore:{}, authSamplingIntervalTimeMillis:{}, bufferSize:{}", sender.getSlsProject(),
                    sender.getSlsLogstore(), authSamplingIntervalTimeMillis, itgovConfig.getMeasurementCacheCapacity());
            return measurementReportManager;
        }

        return null;
    }

    @Override
    public void shutdown() throws InterruptedException {
        // basicClientInfo is set by create() or start(), and syncMessageCache only by start().
        // Calling shutdown() before start() fails with NullPointerException at the cache.
        logger.info("shutdown called on RamAuthChecker instance {}", basicClientInfo.getInstanceId());

        // The cache stops first, then the heartbeat, then the hooks in insertion order: client
        // shutdown, governance manager, sample manager. A RuntimeException from a hook stops the
        // hooks after it.
        syncMessageCache.shutdown();

        if (heartbeatManager != null) {
            heartbeatManager.shutdown();
        }

        for (Runnable shutdownHook : shutdownHooks) {
            shutdownHook.run();
        }

        logger.info("shutdown finished for RamAuthChecker instance {}", basicClientInfo.getInstanceId());
    }

    /**
     * asynchronously report the authentication sample, won't block current thread
     */
    private void asyncReport(AuthSample sample) {
        // may be null before start()
        if (reportManager != null) {
            // start() always creates reportManager, so samples are forwarded to it even when
            // sampling is off and the manager was never started.
            reportManager.asyncReport(sample);
        }
    }

    public void registerHeartbeatInfoProviders(HeartbeatInfoProviderRegistry registry) {
        // CheckMetrics is itself a feedback provider, and each heartbeat drains its counters
        // through getFeedbackInfo.
        registry.addFeedbackInfoProvider(getCheckMetrics());    // to record check metrics
        registry.addFeedbackInfoProvider(new BasicClientInfoProvider(basicClientInfo));  // to send basic client info
        syncMessageCache.registerHeartbeatInfoProviders(registry);
        // When called from start() the argument is providerRegistry itself, so all providers land
        // in one registry. With another registry, the core checker and client providers still go
        // to providerRegistry.
        coreChecker.registerHeartbeatInfoProviders(providerRegistry);

        if (ramSlaveClient != null) {
            ramSlaveClient.registerHeartbeatInfoProviders(providerRegistry);
        }
    }

    public HeartbeatInfoProviderRegistry getProviderRegistry() {
        // Null until start() has run.
        return providerRegistry;
    }

    public RamAuthResult checkPermissionForSubUserWithMetricsRecorded(
            RamAuthRequest authRequest, String parentUid, String subuserId, String requestId)
            throws RamException {
        // Uses default options and enables the governance report.
        return checkPermissionForSubUserWithMetricsRecordedWithReport(authRequest, parentUid, subuserId, requestId,AuthRequestOptions.DEFAULT_OPTIONS, true);
    }

    public RamAuthResult checkPermissionForSubUserWithMetricsRecorded(
        RamAuthRequest authRequest, String parentUid, String subuserId, String requestId, AuthRequestOptions authRequestOptions)
        throws RamException {
        return checkPermissionForSubUserWithMetricsRecordedWithReport(authRequest, parentUid, subuserId, requestId, authRequestOptions, true);
    }

    public RamAuthResult checkPermissionForSubUserWithMetricsRecordedWithReport(
        RamAuthRequest authRequest, String parentUid, String subuserId, String requestId, AuthRequestOptions authRequestOptions, boolean enableReport)
        throws RamException {
        // The builder is prepared before the check, but a sample is built from it only after a
        // successful core call; a RamException on this path reports no sample.
        AuthSampleBuilder builder =
            AuthSampleBuilder.create().withRamAuthRequest(authRequest)
                .withSubUser(parentUid, subuserId).withRequetsId(requestId);
        // The total and sub-user counters rise before the core call, so they include checks that
        // later fail.
        checkMetrics.getCheckTotalCount().inc(1);
        checkMetrics.getCheckForSubUserCount().inc(1);
        // A null subuserId throws NullPointerException here, before the try, so checkFailCount is
        // not touched. Worked cases: parent "100" and sub-user "100" counts as same-id; sub-user
        // "300" counts as wrong-id; "2001" counts as neither.
        if (subuserId.equals(parentUid)) {
            checkMetrics.getCheckForSubUserIdSameWithParent().inc(1);
        } else if (!subuserId.startsWith("2")) {
            checkMetrics.getCheckForSubUserWithWrongIdCount().inc(1);
        }
        try {
            // Latency is measured as a wall-clock difference and recorded only when the core call
            // returns; an exception skips the update.
            long startMs = System.currentTimeMillis();
            RamAuthResult r = coreChecker
                .checkPermissionForSubUser(authRequest, parentUid, subuserId, requestId, authRequestOptions);
            long latency = System.currentTimeMillis() - startMs;
            checkMetrics.getCheckForSubUserLatency().update(latency);

            // Any effect other than ALLOW is counted as a deny.
            if (Effect.ALLOW.equals(r.getEffect())) {
                checkMetrics.getCheckPassCount().inc(1);
            } else {
                checkMetrics.getCheckDenyCount().inc(1);
            }

            // Report the sample to server
            AuthSample authSample = builder.buildWithEffect(r.getEffect());
            asyncReport(authSample);

            // enableReport false suppresses only the governance report; metrics and the sample are
            // still recorded.
            if (enableReport) {
                reportItgovData(authRequest, subuserId, r, authSample);
            }

            return r;
        } catch (RamException e) {
            // The failure is counted and the same exception is rethrown unchanged; no sample is
            // reported for it.
            checkMetrics.checkFailCount.inc(1);
            throw e;
        }

    }

    private void reportItgovData(RamAuthRequest authRequest, String subuserId, RamAuthResult r,
        AuthSample authSample) {
        // Reports only when the manager exists and its report switch is on; configItem flips that
        // switch at run time.
        if (itgovDataReportManager != null && itgovDataReportManager.isEnableReport()) {
            AuthReportInfo reportInfo = new AuthReportInfo(authSample.getRequestId());
            reportInfo.setAuthRequest(authRequest);
            reportInfo.setAuthResult(r);
            reportInfo.setAuthSample(authSample);
            reportInfo.setPrincipalId(subuserId);
            // The action enum is looked up from the sample's action value, so it follows whatever
            // the builder recorded from the request.
            reportInfo.setCheckPermissionAction(CheckPermissionActionEnum.fromValue(authSample.getAction()));
            itgovDataReportManager.report(reportInfo);
        }
    }

    public RamAuthResult checkPermissionForSubUserWithMetricsRecorded(
            MultiVersionRamAuthRequest multiVersionRamAuthRequest, String parentUid, String subuserId, String requestId)
            throws RamException {
        // The core checker resolves the target and effective versions for this principal before
        // any metric is counted; a RamException from this step is not counted as a failure.
        MultiVersionAuthRequestControlInfo multiVersionAuthRequestControlInfo = coreChecker.parseMultiVersionRamAuthRequest(subuserId, multiVersionRamAuthRequest, requestId);
        Map<String, RamAuthRequest> multiVersionRamAuthRequestMap = multiVersionRamAuthRequest.getMultiVersionRamAuthRequest();
         // A version missing from the map falls back to an empty RamAuthRequest, so the checks
         // below still run on it.
         RamAuthRequest authRequestTarget = new RamAuthRequest() ,authRequestEffective = new RamAuthRequest();
        if(multiVersionRamAuthRequestMap.containsKey(multiVersionAuthRequestControlInfo.getTargetVersion())){
            authRequestTarget = multiVersionRamAuthRequestMap.get(multiVersionAuthRequestControlInfo.getTargetVersion());
        }
        if(multiVersionRamAuthRequestMap.containsKey(multiVersionAuthRequestControlInfo.getEffectiveVersion())){
            authRequestEffective = multiVersionRamAuthRequestMap.get(multiVersionAuthRequestControlInfo.getEffectiveVersion());
        }

        // The sample describes the effective request, not the target one.
        AuthSampleBuilder builder =
            AuthSampleBuilder.create().withRamAuthRequest(authRequestEffective)
                .withSubUser(parentUid, subuserId).withRequetsId(requestId);
        checkMetrics.getCheckTotalCount().inc(1);
        checkMetrics.getCheckForSubUserCount().inc(1);
        if (subuserId.equals(parentUid)) {
            checkMetrics.getCheckForSubUserIdSameWithParent().inc(1);
        } else if (!subuserId.startsWith("2")) {
            checkMetrics.getCheckForSubUserWithWrongIdCount().inc(1);
        }
        try {

            // The target version is evaluated only when a migration is planned; otherwise
            // targetRes stays null and is reported as null. Its result never reaches the caller or
            // the pass/deny counters, but a RamException from it aborts the whole call.
            RamAuthResult targetRes = null;
            if(multiVersionAuthRequestControlInfo.isPlanToMigrate()){
                targetRes = coreChecker.checkPermissionForSubUser(authRequestTarget, parentUid, subuserId, requestId);
            }

            // This core overload takes no options argument, and no latency is recorded on the
            // multi-version path.
            RamAuthResult effectiveRes = coreChecker.checkPermissionForSubUser(authRequestEffective, parentUid, subuserId, requestId);


            if (Effect.ALLOW.equals(effectiveRes.getEffect())) {
                checkMetrics.getCheckPassCount().inc(1);
            } else {
                checkMetrics.getCheckDenyCount().inc(1);
            }

            // Report the sample to server
            AuthSample authSample = builder.buildWithEffect(effectiveRes.getEffect());
            asyncReport(authSample);

            // Unlike the single-version path, there is no enableReport flag; the report is sent
            // whenever the manager exists and is enabled.
            buildMultiVersionItgovReportInfo(multiVersionRamAuthRequest, multiVersionAuthRequestControlInfo, targetRes,
                effectiveRes, authSample);

            return effectiveRes;
        } catch (RamException e) {
            checkMetrics.checkFailCount.inc(1);
            throw e;
        }

    }

    private void buildMultiVersionItgovReportInfo(MultiVersionRamAuthRequest multiVersionRamAuthRequest,
        MultiVersionAuthRequestControlInfo multiVersionAuthRequestControlInfo, RamAuthResult targetRes,
        RamAuthResult effectiveRes, AuthSample authSample) {
        if (itgovDataReportManager != null && itgovDataReportManager.isEnableReport()) {
            MultiVersionReportInfo multiVersionReportInfo = new MultiVersionReportInfo(authSample.getRequestId());
            multiVersionReportInfo
                .setEffectiveVersion(multiVersionAuthRequestControlInfo.getEffectiveVersion());
            multiVersionReportInfo.setEffectiveResult(effectiveRes);
            multiVersionReportInfo.setTargetVersion(multiVersionAuthRequestControlInfo.getTargetVersion());
            multiVersionReportInfo.setTargetResult(targetRes);
            multiVersionReportInfo.setMvcTarget(multiVersionAuthRequestControlInfo.getMvcTarget());
            multiVersionReportInfo.setPlanToMigrate(multiVersionAuthRequestControlInfo.isPlanToMigrate());
            multiVersionReportInfo.setMultiVersionRamAuthRequest(multiVersionRamAuthRequest);
            // The plain auth request is set only when the effective version exists in the map;
            // otherwise it stays unset on the report.
            if (multiVersionRamAuthRequest.getMultiVersionRamAuthRequest().containsKey(multiVersionAuthRequestControlInfo.getEffectiveVersion())) {
                multiVersionReportInfo.setAuthRequest(
                    multiVersionRamAuthRequest.getMultiVersionRamAuthRequest()
                        .get(multiVersionAuthRequestControlInfo.getEffectiveVersion()));
            }
            // The principal comes from the control info computed by the core checker, not from the
            // caller's arguments.
            multiVersionReportInfo.setPrincipalId(multiVersionAuthRequestControlInfo.getPrincipalId());
            multiVersionReportInfo.setRequestId(authSample.getRequestId());
            multiVersionReportInfo.setAuthSample(authSample);
            multiVersionReportInfo.setCheckPermissionAction(CheckPermissionActionEnum.fromValue(authSample.getAction()));
            itgovDataReportManager.report(multiVersionReportInfo);

        }
    }

    public RamAuthResult checkPermissionForTokenWithMetricsRecorded(RamAuthRequest authRequest,
            DecodedStsToken decodedStsToken,
            String accessKeyId, String securityToken, String requestId)
            throws RamException, MalformedStsTokenException {
        // Uses default options and enables the governance report.
        return checkPermissionForTokenWithMetricsRecordedWithReport(authRequest,decodedStsToken,accessKeyId,securityToken,requestId,AuthRequestOptions.DEFAULT_OPTIONS, true);
    }

    public RamAuthResult checkPermissionForTokenWithMetricsRecorded(RamAuthRequest authRequest,
        DecodedStsToken decodedStsToken,
        String accessKeyId, String securityToken, String requestId, AuthRequestOptions authRequestOptions)
        throws RamException, MalformedStsTokenException {
        return checkPermissionForTokenWithMetricsRecordedWithReport(authRequest, decodedStsToken, accessKeyId, securityToken,requestId, authRequestOptions, true);
    }

    public RamAuthResult checkPermissionForTokenWithMetricsRecordedWithReport(RamAuthRequest authRequest,
        DecodedStsToken decodedStsToken,
        String accessKeyId, String securityToken, String requestId, AuthRequestOptions authRequestOptions, boolean enableReport)
        throws RamException, MalformedStsTokenException {

        // The raw key id and token go into the sample; the package-private overloads pass empty
        // strings for both.
        AuthSampleBuilder builder =
            AuthSampleBuilder.create().withRamAuthRequest(authRequest)
                .withStsToken(accessKeyId, securityToken).withRequetsId(requestId);
        checkMetrics.getCheckTotalCount().inc(1);
        checkMetrics.getCheckForTokenCount().inc(1);
        try {
            long startMs = System.currentTimeMillis();
            // The token has already been decoded by the caller, so decoding errors never reach
            // this try block.
            RamAuthResult r = coreChecker.checkPermissionForToken(authRequest, accessKeyId, decodedStsToken, requestId, authRequestOptions);
            long latency = System.currentTimeMillis() - startMs;
            checkMetrics.getCheckForTokenLatency().update(latency);
            if (Effect.ALLOW.equals(r.getEffect())) {
                checkMetrics.getCheckPassCount().inc(1);
            } else {
                checkMetrics.getCheckDenyCount().inc(1);
            }

            // Report the sample to server
            AuthSample authSample = builder.buildWithEffect(r.getEffect());
            asyncReport(authSample);

            if (enableReport) {
                // The principal recorded is the token's grantor id as a decimal string, for
                // example 12345 becomes "12345".
                reportItgovData(authRequest, Long.toString(decodedStsToken.getGrantorId()), r, authSample);
            }
            return r;
        } catch (RamException e) {
            checkMetrics.checkFailCount.inc(1);
            throw e;
        } catch (MalformedStsTokenException e) {
            checkMetrics.checkFailCount.inc(1);
            asyncReport(builder.buildWithTokenException(e));
            throw e;
        }
    }


    public RamAuthResult checkPermissionForTokenWithMetricsRecorded(MultiVersionRamAuthRequest multiVersionRamAuthRequest,
            DecodedStsToken decodedStsToken,
            String accessKeyId, String securityToken, String requestId)
            throws RamException, MalformedStsTokenException {


        // Versions for token checks are resolved by the grantor id rendered as a string.
        String roleId = Long.toString(decodedStsToken.getGrantorId());
        MultiVersionAuthRequestControlInfo multiVersionAuthRequestControlInfo = coreChecker.parseMultiVersionRamAuthRequest(roleId, multiVersionRamAuthRequest, requestId);
        Map<String, RamAuthRequest> multiVersionRamAuthRequestMap = multiVersionRamAuthRequest.getMultiVersionRamAuthRequest();
        RamAuthRequest authRequestTarget = new RamAuthRequest() ,authRequestEffective = new RamAuthRequest();
        if(multiVersionRamAuthRequestMap.containsKey(multiVersionAuthRequestControlInfo.getTargetVersion())){
            authRequestTarget = multiVersionRamAuthRequestMap.get(multiVersionAuthRequestControlInfo.getTargetVersion());
        }
        if(multiVersionRamAuthRequestMap.containsKey(multiVersionAuthRequestControlInfo.getEffectiveVersion())){
            authRequestEffective = multiVersionRamAuthRequestMap.get(multiVersionAuthRequestControlInfo.getEffectiveVersion());
        }

        AuthSampleBuilder builder =
            AuthSampleBuilder.create().withRamAuthRequest(authRequestEffective)
                .withStsToken(accessKeyId, securityToken).withRequetsId(requestId);
        checkMetrics.getCheckTotalCount().inc(1);
        checkMetrics.getCheckForTokenCount().inc(1);
        try {
            RamAuthResult targetRes = null;
            // As in the sub-user variant, the target result is computed only for a planned
            // migration and is used only in the report.
            if(multiVersionAuthRequestControlInfo.isPlanToMigrate()){
                targetRes = coreChecker.checkPermissionForToken(authRequestTarget, accessKeyId, decodedStsToken, requestId);
            }

            RamAuthResult effectiveRes = coreChecker.checkPermissionForToken(authRequestEffective, accessKeyId, decodedStsToken, requestId);

            if (Effect.ALLOW.equals(effectiveRes.getEffect())) {
                checkMetrics.getCheckPassCount().inc(1);
            } else {
                checkMetrics.getCheckDenyCount().inc(1);
            }

            // Report the sample to server
            AuthSample authSample = builder.buildWithEffect(effectiveRes.getEffect());
            asyncReport(authSample);

            buildMultiVersionItgovReportInfo(multiVersionRamAuthRequest, multiVersionAuthRequestControlInfo, targetRes,
                effectiveRes, authSample);

            return effectiveRes;
        } catch (RamException e) {
            checkMetrics.checkFailCount.inc(1);
            throw e;
        } catch (MalformedStsTokenException e) {
            checkMetrics.checkFailCount.inc(1);
            asyncReport(builder.buildWithTokenException(e));
            throw e;
        }
    }

    private String generateUUID() {
        // Every call returns a new id from RequestIdGenerator, so each overload that lacks a
        // requestId gets its own id.
        return RequestIdGenerator.next();
    }

    @Override
    public Effect checkPermissonForSubUser(RamAuthRequest authRequest, long parentUid,
            long subuserId) throws RamException {
        // Both numeric ids are rendered as decimal strings, and the result is reduced to its
        // Effect.
        RamAuthResult result = checkPermissionForSubUserWithMetricsRecorded(authRequest,
                Long.toString(parentUid), Long.toString(subuserId), generateUUID());
        return result.getEffect();
    }

    /**
     * 判断RAM子账户是否有访问提的权限
     */
    @Override
    public Effect checkPermissonForSubUser(RamAuthRequest authRequest, long parentUid,
            long subuserId, String requestId) throws RamException {
        RamAuthResult result = checkPermissionForSubUserWithMetricsRecorded(authRequest,
                Long.toString(parentUid), Long.toString(subuserId), requestId);
        return result.getEffect();
    }

    @Override
    public Effect checkPermissonForSubUser(MultiVersionRamAuthRequest authRequest, long parentUid,
            long subuserId) throws RamException {
        RamAuthResult result = checkPermissionForSubUserWithMetricsRecorded(authRequest,
                Long.toString(parentUid), Long.toString(subuserId), generateUUID());
        return result.getEffect();
    }

    @Override
    public Effect checkPermissonForSubUser(MultiVersionRamAuthRequest authRequest, long parentUid,
            long subuserId, String requestId) throws RamException {
        RamAuthResult result = checkPermissionForSubUserWithMetricsRecorded(authRequest,
                Long.toString(parentUid), Long.toString(subuserId), requestId);
        return result.getEffect();
    }

    /**
     * 判断sts是否有访问权限
     *
     * @throws MalformedStsTokenException 解码sts token的时候出错
     */
    @Override
    public Effect checkPermissonForToken(RamAuthRequest authRequest, String accessKeyId,
            String securityToken) throws RamException, MalformedStsTokenException {
        // Decoding happens before the metrics method, so an exception from it reaches the caller
        // without touching any counter or sample.
        DecodedStsToken decodedStsToken = stsTokenVerifier.decodeStsToken(accessKeyId,
                securityToken);
        RamAuthResult result = checkPermissionForTokenWithMetricsRecorded(authRequest,decodedStsToken,
                accessKeyId, securityToken, generateUUID());

        return result.getEffect();
    }

    @Override
    public Effect checkPermissonForToken(RamAuthRequest authRequest, String accessKeyId,
            String securityToken, String requestId)
            throws RamException, MalformedStsTokenException {
        DecodedStsToken decodedStsToken = stsTokenVerifier.decodeStsToken(accessKeyId,
                securityToken);
        RamAuthResult result = checkPermissionForTokenWithMetricsRecorded(authRequest,decodedStsToken,
                accessKeyId, securityToken, requestId);

        return result.getEffect();
    }

    @Override
    public Effect checkPermissonForToken(MultiVersionRamAuthRequest authRequest, String accessKeyId,
            String securityToken) throws RamException, MalformedStsTokenException {
        DecodedStsToken decodedStsToken = stsTokenVerifier.decodeStsToken(accessKeyId,
                securityToken);
        RamAuthResult result = checkPermissionForTokenWithMetricsRecorded(authRequest,decodedStsToken,
                accessKeyId, securityToken, generateUUID());

        return result.getEffect();
    }

    @Override
    public Effect checkPermissonForToken(MultiVersionRamAuthRequest authRequest, String accessKeyId,
            String securityToken, String requestId)
            throws RamException, MalformedStsTokenException {
        DecodedStsToken decodedStsToken = stsTokenVerifier.decodeStsToken(accessKeyId,
                securityToken);
        RamAuthResult result = checkPermissionForTokenWithMetricsRecorded(authRequest,decodedStsToken,
                accessKeyId, securityToken, requestId);

        return result.getEffect();
    }

    @Override
    public String getPolicyString(long parentUid, long subUserId) throws RamException {
        // Always throws, whatever the arguments.
        throw new RuntimeException("getPolicyString no longer support from this version");
    }

    /**
     * 获取指定key的sync message，状态不合法时抛出RamException
     */
    private SyncMessageObject getSyncMessageByKey(String key) throws RamException {
        //从cache中拿到一个object，可能需要触发访问ram server
        SyncMessageObject object;
        try {
            // The cache may have to load the entry from the server; a RamException from it is
            // wrapped with a fixed message.
            object = syncMessageCache.get(key);
        } catch (RamException e) {
            throw new RamException("Failed to object from cache", e);
        }
        // Valid, nonexistent and deleted objects are all returned, so callers must check isValid
        // themselves, as getRoleInfoForSTS does; any other state throws.
        if (object.isValid() || object.isNonexistent() || object.isDeleted()) {
            return object;
        } else {
            String errorMsg = "loader returned bad value sync message , key: " + key;
            throw new RamException(errorMsg);
        }
    }

    @Override
    public DecodedStsToken decodedStsToken(String stsAccessKeyId, String securityToken)
            throws MalformedStsTokenException, RamException {
        // A request id is generated here, but the overload below does not pass it to the verifier.
        return decodedStsToken(stsAccessKeyId, securityToken, generateUUID());
    }

    @Override
    public DecodedStsToken decodedStsToken(String stsAccessKeyId, String securityToken,
            String requestId)
            throws MalformedStsTokenException, RamException {
        // requestId is not forwarded; decoding depends only on the key id and the token.
        return stsTokenVerifier.decodeStsToken(stsAccessKeyId, securityToken);
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForSubUser(RamAuthRequestList ramAuthRequestList,
            long parentUid, long subUserId)
            throws RamException {
        // One generated id is shared by every item of the batch.
        return batchCheckPermissionForSubUser(ramAuthRequestList, parentUid, subUserId,
                generateUUID());
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForSubUser(RamAuthRequestList ramAuthRequestList,
            long parentUid, long subUserId, String requestId)
            throws RamException {
        List<RamAuthResponse> responseList = new ArrayList<RamAuthResponse>();
        for (RamAuthRequest authRequest : ramAuthRequestList.getRamAuthRequestList()) {
            // Each request must carry an "ID" entry. A missing one throws before that item is
            // checked, after earlier items were already checked and counted, and no partial list
            // is returned.
            String id = authRequest.getAuthRequestMap().get("ID");
            if (id == null) {
                throw new RamException(
                        "the argument ramAuthRequestList contains an auth request with no 'ID' field");
            }
            // Each item runs through the full metrics, sampling and reporting path with the same
            // requestId.
            RamAuthResult result =
                    checkPermissionForSubUser(authRequest, Long.toString(parentUid),
                            Long.toString(subUserId), requestId);
            // The response is built from the effect alone; the denied detail in the result is not
            // carried over.
            RamAuthResponse response = RamAuthResponse.fromEffect(result.getEffect());
            response.setId(id);
            responseList.add(response);
        }
        return new RamAuthResponseList(responseList);
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForSubUser(
            MultiVersionRamAuthRequestList ramAuthRequestList,
            long parentUid, long subUserId)
            throws RamException {
        return batchCheckPermissionForSubUser(ramAuthRequestList, parentUid, subUserId,
                generateUUID());
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForSubUser(
            MultiVersionRamAuthRequestList authRequests,
            long parentUid, long subUserId, String requestId)
            throws RamException {
        List<RamAuthResponse> responseList = new ArrayList<RamAuthResponse>();
        // The core checker splits the versioned list into one multi-version request per item.
        List<MultiVersionRamAuthRequest> listOfMultiVersionRequest = coreChecker.convertToListOfMultiVersionRamAuthRequestList(authRequests);
        for(MultiVersionRamAuthRequest multiVersionRamAuthRequest: listOfMultiVersionRequest){
            // The id comes from the first request in the map's iteration order. An empty map
            // throws NoSuchElementException, and a missing "ID" simply gives a null id here.
            String id = multiVersionRamAuthRequest.getMultiVersionRamAuthRequest().values().iterator().next().getAuthRequestMap().get("ID");
            RamAuthResult result =
                    checkPermissionForSubUser(multiVersionRamAuthRequest, Long.toString(parentUid),
                            Long.toString(subUserId), requestId);
            RamAuthResponse response = RamAuthResponse.fromEffect(result.getEffect());
            response.setId(id);
            responseList.add(response);
        }
        return new RamAuthResponseList(responseList);
    }

    /**
     * RAM鉴权接口，可批量判断。
     */
    @Override
    public RamAuthResponseList batchCheckPermissionForToken(RamAuthRequestList ramAuthRequestList,
            String accessKeyId, String securityToken)
            throws RamException, MalformedStsTokenException {
        return batchCheckPermissionForToken(ramAuthRequestList, accessKeyId, securityToken,
                generateUUID());
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForToken(RamAuthRequestList ramAuthRequestList,
            String accessKeyId, String securityToken,String requestId)
            throws RamException, MalformedStsTokenException {
        List<RamAuthResponse> responseList = new ArrayList<RamAuthResponse>();
        for (RamAuthRequest authRequest : ramAuthRequestList.getRamAuthRequestList()) {
            String id = authRequest.getAuthRequestMap().get("ID");
            if (id == null) {
                throw new RamException(
                        "the argument ramAuthRequestList contains an auth request with no 'ID' field");
            }
            // Each item goes through checkPermissionForToken, which decodes the token again for
            // every item.
            RamAuthResult result = checkPermissionForToken(authRequest, accessKeyId, securityToken,requestId);
            RamAuthResponse response = RamAuthResponse.fromEffect(result.getEffect());
            response.setId(id);
            responseList.add(response);
        }
        return new RamAuthResponseList(responseList);
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForToken(
            MultiVersionRamAuthRequestList ramAuthRequestList,
            String accessKeyId, String securityToken)
            throws RamException, MalformedStsTokenException {
        return batchCheckPermissionForToken(ramAuthRequestList, accessKeyId, securityToken,
                generateUUID());
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForToken(
            MultiVersionRamAuthRequestList authRequests,
            String accessKeyId, String securityToken, String requestId)
            throws RamException, MalformedStsTokenException {
        List<RamAuthResponse> responseList = new ArrayList<RamAuthResponse>();
        List<MultiVersionRamAuthRequest> listOfMultiVersionRequest = coreChecker.convertToListOfMultiVersionRamAuthRequestList(authRequests);
        for(MultiVersionRamAuthRequest multiVersionRamAuthRequest: listOfMultiVersionRequest){
            // The id is taken the same way as in the sub-user variant: from the first map value,
            // with no check for a missing "ID".
            String id = multiVersionRamAuthRequest.getMultiVersionRamAuthRequest().values().iterator().next().getAuthRequestMap().get("ID");
            RamAuthResult result =
                    checkPermissionForToken(multiVersionRamAuthRequest, accessKeyId, securityToken, requestId);
            RamAuthResponse response = RamAuthResponse.fromEffect(result.getEffect());
            response.setId(id);
            responseList.add(response);
        }
        return new RamAuthResponseList(responseList);
    }

    /**
     * 判断RAM子用户是否有访问权限
     */
    @Override
    public RamAuthResult checkPermissionForSubUser(RamAuthRequest authRequest, String parentUid,
            String subUserId) throws RamException {
        // Generates a request id and uses the default options.
        return checkPermissionForSubUserWithMetricsRecorded(authRequest, parentUid, subUserId,
                generateUUID());
    }

    @Override
    public RamAuthResult checkPermissionForSubUser(RamAuthRequest authRequest, String parentUid,
            String subuserId, String requestId) throws RamException {
        return checkPermissionForSubUserWithMetricsRecorded(authRequest, parentUid, subuserId,
                requestId);
    }

    public RamAuthResult checkPermissionForSubUser(RamAuthRequest authRequest, String parentUid,
        String subUserId, String requestId, AuthRequestOptions authRequestOptions) throws RamException {
        // Passes the caller's options through; the governance report stays enabled.
        return checkPermissionForSubUserWithMetricsRecorded(authRequest, parentUid, subUserId, requestId, authRequestOptions);
    }

    /**
     * checkPermissionForToken，判断角色是否有访问权限，只返回决策结果
     */
    @Override
    public RamAuthResult checkPermissionForToken(RamAuthRequest authRequest, String accessKeyId,
            String securityToken) throws RamException, MalformedStsTokenException {
        // Generates a request id for this call.
        return checkPermissionForToken(authRequest, accessKeyId, securityToken, generateUUID());
    }

    @Override
    public RamAuthResult checkPermissionForToken(RamAuthRequest authRequest, String accessKeyId,
            String securityToken, String requestId) throws RamException, MalformedStsTokenException {
        // Decodes the token, then runs the metrics path; a decoding error skips the counters.
        DecodedStsToken decodedStsToken = stsTokenVerifier.decodeStsToken(accessKeyId,
                securityToken);
        return checkPermissionForTokenWithMetricsRecorded(authRequest, decodedStsToken,
                accessKeyId, securityToken, requestId);
    }

    public RamAuthResult checkPermissionForToken(RamAuthRequest authRequest, String accessKeyId,
        String securityToken, String requestId, AuthRequestOptions authRequestOptions) throws RamException, MalformedStsTokenException {
        DecodedStsToken decodedStsToken = stsTokenVerifier.decodeStsToken(accessKeyId,
            securityToken);
        // Same as the overload above, but forwards the caller's options.
        return checkPermissionForTokenWithMetricsRecorded(authRequest, decodedStsToken,
            accessKeyId, securityToken, requestId, authRequestOptions);
    }

    public RamAuthResult checkTrustedEntity(RamAuthRequest authRequest, String parentUid, String roleName, String requestId)
        throws RamException {
        // Delegates straight to the core checker, with no metrics, sample or governance report.
        return coreChecker.checkTrustedEntity(authRequest, parentUid, roleName, requestId);
    }

    public RamAuthResult checkControlPolicyOnAccount(RamAuthRequest authRequest, String requestId)
        throws RamException {
        // Delegates straight to the core checker, with no metrics, sample or governance report.
        return coreChecker.checkControlPolicyOnAccount(authRequest, requestId);
    }

    /**
     * 获取RamAuthServiceSDK的RoleInfoForSTS，如果该角色信息不合法，抛出RoleNotValidException
     */
    public RoleInfoForSTS getRoleInfoForSTS(String parentUid, String roleName) throws RamException {
        // The cache key joins the parent uid and the role name, for example parent "123" and role
        // "admin" give "Role:123->admin".
        String key = "Role:" + parentUid + "->" + roleName;
        SyncMessageObject object = getSyncMessageByKey(key);
        // Nonexistent or deleted roles pass getSyncMessageByKey but are rejected here, with the
        // header status in the message.
        if (object.isValid() == false) {
            throw new RoleNotValidException(
                    "Get role failed, Role status: " + object.getHeader().getStatus());
        }
        // A valid object found under a Role key is cast to Role; any other type would fail with
        // ClassCastException.
        return new RoleInfoForSTS((Role) object);
    }

    RamAuthResult checkPermissionForToken(RamAuthRequest authRequest,
            DecodedStsToken decodedStsToken)
            throws RamException, MalformedStsTokenException {
        // The token is already decoded, so the key id and token are passed as empty strings and
        // the sample carries those empty values.
        return checkPermissionForTokenWithMetricsRecorded(authRequest, decodedStsToken, "", "",
            generateUUID());
    }

    RamAuthResult checkPermissionForToken(RamAuthRequest authRequest,
        DecodedStsToken decodedStsToken, AuthRequestOptions authRequestOptions)
        throws RamException, MalformedStsTokenException {
        return checkPermissionForTokenWithMetricsRecorded(authRequest, decodedStsToken, "", "",
            generateUUID(), authRequestOptions);
    }

    RamAuthResult checkPermissionForToken(RamAuthRequest authRequest,
            DecodedStsToken decodedStsToken, String requestId)
            throws RamException, MalformedStsTokenException {
        // As above, but with the caller's request id.
        return checkPermissionForTokenWithMetricsRecorded(authRequest, decodedStsToken, "", "",
                requestId);
    }

    public RamAuthResult checkPermissionForToken(

            RamAuthRequest authRequest,
            DecodedStsToken decodedStsToken, String accessKeyId, String securityToken,
            String requestId)
            throws RamException, MalformedStsTokenException {
        // Public entry for callers that decoded the token themselves and still want the raw values
        // recorded in the sample.
        return checkPermissionForTokenWithMetricsRecorded(authRequest, decodedStsToken,
                accessKeyId, securityToken, requestId);
    }

    @Override
    public Map<String, RamAuthResult> batchCheckPermissionForSubUser(
            Map<String, RamAuthRequest> authRequests, String parentUid, String subUserId) throws RamException {
        return batchCheckPermissionForSubUser(authRequests, parentUid, subUserId, generateUUID());
    }

    @Override
    public Map<String, RamAuthResult> batchCheckPermissionForSubUser(Map<String, RamAuthRequest> authRequests,
            String parentUid, String subUserId, String requestId) throws RamException {
        // Fills in the default options.
        return batchCheckPermissionForSubUser(authRequests, parentUid, subUserId, requestId, AuthRequestOptions.DEFAULT_OPTIONS);
    }

    public Map<String, RamAuthResult> batchCheckPermissionForSubUser(Map<String, RamAuthRequest> authRequests,
        String parentUid, String subUserId, String requestId, AuthRequestOptions authRequestOptions) throws RamException {
        // Results are keyed by the caller's map keys. The first RamException aborts the loop and
        // no partial map is returned.
        Map<String, RamAuthResult> resultMap = new HashMap<String, RamAuthResult>();
        for (Map.Entry<String, RamAuthRequest> entry : authRequests.entrySet()) {
            RamAuthResult result = checkPermissionForSubUserWithMetricsRecorded(entry.getValue(), parentUid, subUserId, requestId, authRequestOptions);
            resultMap.put(entry.getKey(), result);
        }

        return resultMap;
    }

    @Override
    public Map<String, RamAuthResult> batchCheckPermissionForToken(Map<String, RamAuthRequest> authRequests,
            String accessKeyId, String securityToken) throws RamException, MalformedStsTokenException {
        return batchCheckPermissionForToken(authRequests, accessKeyId, securityToken, generateUUID());
    }

    @Override
    public Map<String, RamAuthResult> batchCheckPermissionForToken(Map<String, RamAuthRequest> authRequests,
            String accessKeyId, String securityToken, String requestId)
            throws RamException, MalformedStsTokenException {
        // Fills in the default options.
        return batchCheckPermissionForToken(authRequests, accessKeyId, securityToken, requestId, AuthRequestOptions.DEFAULT_OPTIONS);
    }

    public Map<String, RamAuthResult> batchCheckPermissionForToken(Map<String, RamAuthRequest> authRequests,
        String accessKeyId, String securityToken, String requestId, AuthRequestOptions authRequestOptions)
        throws RamException, MalformedStsTokenException {
        // The token is decoded once for the whole map, unlike the list-based batch, which decodes
        // it per item.
        DecodedStsToken decodedStsToken = stsTokenVerifier.decodeStsToken(accessKeyId, securityToken);
        Map<String, RamAuthResult> resultMap = new HashMap<String, RamAuthResult>();
        for (Map.Entry<String, RamAuthRequest> entry : authRequests.entrySet()) {
            RamAuthResult result =
                checkPermissionForTokenWithMetricsRecorded(entry.getValue(), decodedStsToken,
                    accessKeyId, securityToken, requestId, authRequestOptions);
            resultMap.put(entry.getKey(), result);
        }

        return resultMap;
    }

    @Override
    public void configItem(ConfigItemKeyEnum itemKey, boolean value) {
        // Only the governance report switch is handled; other keys are ignored, and before start()
        // the call has no effect unless a manager was set directly.
        if (ConfigItemKeyEnum.ITGOV_REMOTE_REPORT_SWITCH == itemKey) {
            if (itgovDataReportManager != null) {
                itgovDataReportManager.setEnableReport(value);
            }
        }

    }

    RamAuthResult checkPermissionForToken(
            MultiVersionRamAuthRequest authRequest,
            DecodedStsToken decodedStsToken)
            throws RamException, MalformedStsTokenException {
        // Empty key id and token with a fresh request id, as in the single-version package-private
        // overloads.
        return checkPermissionForTokenWithMetricsRecorded(authRequest, decodedStsToken, "", "",
                generateUUID());
    }

    public BatchRamAuthResult batchCheckPermissionForToken(
        MultiVersionBatchRamAuthRequest authRequests,
        DecodedStsToken decodedStsToken)
        throws RamException, MalformedStsTokenException {
        // The core checker splits the versioned batch into one multi-version request per item.
        List<MultiVersionRamAuthRequest> listOfMultiVersionRequest = coreChecker
            .convertToListOfMultiVersionBatchRamAuthRequest(authRequests);
        BatchRamAuthResult batchRamAuthResult = new BatchRamAuthResult();
        for (MultiVersionRamAuthRequest multiVersionRamAuthRequest : listOfMultiVersionRequest) {
            // The id is read from the first request in the map's iteration order; an empty map
            // throws NoSuchElementException.
            String id = multiVersionRamAuthRequest.getMultiVersionRamAuthRequest().values().iterator().next()
                .getAuthRequestMap().get("ID");
            // This overload gives every item its own generated request id and empty key and token
            // values.
            RamAuthResult result = checkPermissionForToken(
                multiVersionRamAuthRequest, decodedStsToken);
            batchRamAuthResult.setBatchRamAuthResult(id, result);
        }
        return batchRamAuthResult;
    }

    /**
     *
     * 判断RAM子账户是否有操作权限
     */
    @Override
    public RamAuthResult checkPermissionForSubUser(MultiVersionRamAuthRequest authRequest,
            String parentUid, String subUserId) throws RamException {
        // Generates a request id for this call.
        return checkPermissionForSubUser(authRequest, parentUid, subUserId, generateUUID());
    }

    @Override
    public RamAuthResult checkPermissionForSubUser(MultiVersionRamAuthRequest authRequest,
                                                   String parentUid, String subUserId, String requestId) throws RamException {
        // Goes through the multi-version metrics path, which evaluates the target version only
        // when a migration is planned.
        return checkPermissionForSubUserWithMetricsRecorded(authRequest, parentUid, subUserId, requestId);
    }

    /**
     *
     * 批量判断RAM子账户是否有操作权限
     */
    @Override
    public BatchRamAuthResult batchCheckPermissionForSubUser(
        MultiVersionBatchRamAuthRequest authRequests,
        String parentUid, String subUserId) throws RamException {
        return batchCheckPermissionForSubUser(authRequests, parentUid, subUserId, generateUUID());
    }

    @Override
    public BatchRamAuthResult batchCheckPermissionForSubUser(
        MultiVersionBatchRamAuthRequest authRequests,
        String parentUid, String subUserId, String requestId) throws RamException {
        List<MultiVersionRamAuthRequest> listOfMultiVersionRequest = coreChecker
            .convertToListOfMultiVersionBatchRamAuthRequest(authRequests);
        BatchRamAuthResult batchRamAuthResult = new BatchRamAuthResult();
        for (MultiVersionRamAuthRequest multiVersionRamAuthRequest : listOfMultiVersionRequest) {
            String id = multiVersionRamAuthRequest.getMultiVersionRamAuthRequest().values().iterator().next()
                .getAuthRequestMap().get("ID");
            // Unlike the token-only variant above, all items share the caller's requestId.
            RamAuthResult result = checkPermissionForSubUser(
                multiVersionRamAuthRequest, parentUid, subUserId, requestId);
            batchRamAuthResult.setBatchRamAuthResult(id, result);
        }
        return batchRamAuthResult;
    }

    /**
     *
     * 判断sts是否有操作权限
     */
    @Override
    public RamAuthResult checkPermissionForToken(MultiVersionRamAuthRequest authRequest,
            String accessKeyId, String securityToken) throws RamException, MalformedStsTokenException {
        // Generates a request id for this call.
        return checkPermissionForToken(authRequest, accessKeyId, securityToken, generateUUID());
    }

    @Override
    public RamAuthResult checkPermissionForToken(MultiVersionRamAuthRequest authRequest,
                                                   String accessKeyId, String securityToken, String requestId) throws RamException, MalformedStsTokenException {
        // Decodes once for this request, then runs the multi-version metrics path.
        DecodedStsToken decodedStsToken = stsTokenVerifier.decodeStsToken(accessKeyId, securityToken);
        return checkPermissionForTokenWithMetricsRecorded(authRequest, decodedStsToken, accessKeyId, securityToken, requestId);
    }

    /**
     *
     * 批量判断sts是否有操作权限
     */
    @Override
    public BatchRamAuthResult batchCheckPermissionForToken(
        MultiVersionBatchRamAuthRequest authRequests,
        String accessKeyId, String securityToken) throws RamException, MalformedStsTokenException {
        // Generates a request id for this call.
        return batchCheckPermissionForToken(authRequests, accessKeyId, securityToken, generateUUID());
    }

    @Override
    public BatchRamAuthResult batchCheckPermissionForToken(
        MultiVersionBatchRamAuthRequest authRequests,
        String accessKeyId, String securityToken, String requestId) throws RamException, MalformedStsTokenException {
        List<MultiVersionRamAuthRequest> listOfMultiVersionRequest = coreChecker
            .convertToListOfMultiVersionBatchRamAuthRequest(authRequests);
        BatchRamAuthResult batchRamAuthResult = new BatchRamAuthResult();
        for (MultiVersionRamAuthRequest multiVersionRamAuthRequest : listOfMultiVersionRequest) {
            String id = multiVersionRamAuthRequest.getMultiVersionRamAuthRequest().values().iterator().next()
                .getAuthRequestMap().get("ID");
            // Each item re-enters checkPermissionForToken, so the token is decoded once per item.
            RamAuthResult result = checkPermissionForToken(
                multiVersionRamAuthRequest, accessKeyId, securityToken, requestId);
            batchRamAuthResult.setBatchRamAuthResult(id, result);
        }
        return batchRamAuthResult;
    }

    @Override
    public BatchRamAuthResult batchCheckPermissionForSubUser(
            BatchRamAuthRequest authRequests, String parentUid,
            String subUserId) throws RamException {
        // Generates a request id for this call.
        return batchCheckPermissionForSubUser(authRequests, parentUid, subUserId, generateUUID());
    }

    @Override
    public BatchRamAuthResult batchCheckPermissionForSubUser(
            BatchRamAuthRequest authRequests, String parentUid,
            String subUserId, String requestId) throws RamException {
        // Unwraps the batch into its map, runs the map-based batch with default options, and wraps
        // the result again.
        Map<String, RamAuthResult> ramAuthResultMap = batchCheckPermissionForSubUser(
                authRequests.getBatchRamAuthRequest(), parentUid, subUserId, requestId);
        return new BatchRamAuthResult(ramAuthResultMap);
    }

    @Override
    public BatchRamAuthResult batchCheckPermissionForToken(
            BatchRamAuthRequest authRequests, String accessKeyId,
            String securityToken) throws RamException, MalformedStsTokenException {
        // Generates a request id for this call.
        return batchCheckPermissionForToken(authRequests, accessKeyId, securityToken,
                generateUUID());
    }

    @Override
    public BatchRamAuthResult batchCheckPermissionForToken(
            BatchRamAuthRequest authRequests, String accessKeyId,
            String securityToken, String requestId)
            throws RamException, MalformedStsTokenException {
        // The map-based batch decodes the token once for every entry.
        Map<String, RamAuthResult> ramAuthResultMap = batchCheckPermissionForToken(
                authRequests.getBatchRamAuthRequest(), accessKeyId, securityToken, requestId);
        return new BatchRamAuthResult(ramAuthResultMap);
    }


    public boolean isNeedConditionKeyWhenCheckForSubUser(RamAuthRequest authRequest, String parentUid,
                                            String subuserId, String conditionKey, String requestId) throws RamException {
        // Fills in the default options before delegating to the core checker.
        return coreChecker.isNeedConditionKeyWhenCheckForSubUser(authRequest, parentUid,
            subuserId, conditionKey, AuthRequestOptions.DEFAULT_OPTIONS, requestId);
    }

    public boolean isNeedConditionKeyWhenCheckForToken(RamAuthRequest authRequest, String accessKeyId,
                                         DecodedStsToken decodedStsToken, String conditionKey, String requestId) throws RamException {
        // Fills in the default options before delegating to the core checker.
        return coreChecker.isNeedConditionKeyWhenCheckForToken(authRequest, accessKeyId,decodedStsToken,
            conditionKey, AuthRequestOptions.DEFAULT_OPTIONS, requestId);
    }

    public boolean isNeedConditionKeyWhenCheckForSubUser(RamAuthRequest authRequest, String parentUid,
        String subuserId, String conditionKey, AuthRequestOptions authRequestOptions, String requestId) throws RamException {
        return coreChecker.isNeedConditionKeyWhenCheckForSubUser(authRequest, parentUid,
            subuserId, conditionKey, authRequestOptions, requestId);
    }

    public boolean isNeedConditionKeyWhenCheckForToken(RamAuthRequest authRequest, String accessKeyId,
        DecodedStsToken decodedStsToken, String conditionKey, AuthRequestOptions authRequestOptions, String requestId) throws RamException {
        return coreChecker.isNeedConditionKeyWhenCheckForToken(authRequest, accessKeyId,decodedStsToken,
            conditionKey, authRequestOptions, requestId);
    }

    public boolean isNeedConditionKeyWhenCheckOnAccount(RamAuthRequest authRequest, String conditionKey, String requestId) throws RamException {
        // The core checker's method for this is named ...ForAccount.
        return coreChecker.isNeedConditionKeyWhenCheckForAccount(authRequest, conditionKey, requestId);
    }

    public boolean isNeedConditionKeyWhenCheckTrustedEntity(RamAuthRequest authRequest, String parentUid, String roleName,
                                      String conditionKey, String requestId) throws RamException {
        // Delegates straight to the core checker, with no metrics recorded.
        return coreChecker.isNeedConditionKeyWhenCheckTrustedEntity(authRequest, parentUid, roleName, conditionKey, requestId);
    }

    /**
     * Counters incremented by the check methods and drained on each heartbeat through
     * getFeedbackInfo.
     */
    static class CheckMetrics implements FeedbackInfoProvider {
        private final Counter checkTotalCount = new Counter();
        private final Counter checkFailCount = new Counter();
        private final Counter checkPassCount = new Counter();
        private final Counter checkDenyCount = new Counter();
        private final Counter checkForSubUserCount = new Counter();
        private final Counter checkForTokenCount = new Counter();
        private final Counter checkForSubUserWithWrongIdCount = new Counter();
        private final Counter checkForSubUserIdSameWithParent = new Counter();
        /**
         * Updated only by successful single-version checks; the multi-version paths never record
         * latency.
         */
        private final LatencyStatistics checkForSubUserLatency = new LatencyStatistics(
                "Milliseconds");
        private final LatencyStatistics checkForTokenLatency = new LatencyStatistics(
                "Milliseconds");

        /**
         * Every metric is written under this one section name.
         */
        private final static String SECTION_NAME = "Counter";

        private final static String CHECK_TOTAL_COUNT_NAME = "CheckTotalCount";
        private final static String CHECK_FAIL_COUNT_NAME = "CheckFailCount";
        private final static String CHECK_PASS_COUNT_NAME = "CheckPassCount";
        private final static String CHECK_DENY_COUNT_NAME = "CheckDenyCount";
        private final static String CHECK_FOR_SUBUSER_COUNT_NAME = "CheckForSubUserCount";
        private final static String CHECK_FOR_TOKEN_COUNT_NAME = "CheckForTokenCount";
        private final static String CHECK_FOR_SUBUSER_WITH_WRONG_ID_COUNT_NAME = "CheckForSubUserWithWrongIdCount";
        /**
         * The value is spelled as it stands; whatever reads the heartbeat data would see this
         * exact key.
         */
        private final static String CHECK_FOR_SUBUSER_SAME_ID_WITH_PRAENT = "CheckForSubUserSameIdWithParent";
        private final static String CHECK_FOR_SUBUSER_LATENCY_NAME = "CheckForSubUserLatency";
        private final static String CHECK_FOR_TOKEN_LATENCY_NAME = "CheckForTokenLatency";

        public Counter getCheckTotalCount() {
            return checkTotalCount;
        }

        public Counter getCheckFailCount() {
            return checkFailCount;
        }

        public Counter getCheckPassCount() {
            return checkPassCount;
        }

        public Counter getCheckDenyCount() {
            return checkDenyCount;
        }

        public Counter getCheckForSubUserCount() {
            return checkForSubUserCount;
        }

        public Counter getCheckForTokenCount() {
            return checkForTokenCount;
        }

        public Counter getCheckForSubUserWithWrongIdCount() {
            return checkForSubUserWithWrongIdCount;
        }

        public Counter getCheckForSubUserIdSameWithParent() {
            return checkForSubUserIdSameWithParent;
        }

        public LatencyStatistics getCheckForSubUserLatency() {
            return checkForSubUserLatency;
        }

        public LatencyStatistics getCheckForTokenLatency() {
            return checkForTokenLatency;
        }

        @Override
        public FeedbackInfo getFeedbackInfo() {
            FeedbackInfo fb = new FeedbackInfo();
            // sumThenReset makes each report hold only the counts since the previous report; for
            // example, 5 checks then a heartbeat report 5, and a following heartbeat with no
            // checks reports 0. Any other caller of getFeedbackInfo would consume those counts.
            fb.putLong(SECTION_NAME, CHECK_TOTAL_COUNT_NAME, checkTotalCount.sumThenReset());
            fb.putLong(SECTION_NAME, CHECK_FAIL_COUNT_NAME, checkFailCount.sumThenReset());
            fb.putLong(SECTION_NAME, CHECK_PASS_COUNT_NAME, checkPassCount.sumThenReset());
            fb.putLong(SECTION_NAME, CHECK_DENY_COUNT_NAME, checkDenyCount.sumThenReset());
            fb.putLong(SECTION_NAME, CHECK_FOR_SUBUSER_COUNT_NAME,
                    checkForSubUserCount.sumThenReset());
            fb.putLong(SECTION_NAME, CHECK_FOR_TOKEN_COUNT_NAME, checkForTokenCount.sumThenReset());

            fb.putLong(SECTION_NAME, CHECK_FOR_SUBUSER_WITH_WRONG_ID_COUNT_NAME,
                    checkForSubUserWithWrongIdCount.sumThenReset());
            fb.putLong(SECTION_NAME, CHECK_FOR_SUBUSER_SAME_ID_WITH_PRAENT,
                checkForSubUserIdSameWithParent.sumThenReset());

            // Latency is sent as a JSON node from LatencyStatistics; this method does not reset it
            // itself.
            fb.put(SECTION_NAME, CHECK_FOR_SUBUSER_LATENCY_NAME,
                    checkForSubUserLatency.buildJsonNode());
            fb.put(SECTION_NAME, CHECK_FOR_TOKEN_LATENCY_NAME,
                    checkForTokenLatency.buildJsonNode());

            return fb;
        }
    }

    public SlsLogReporter getSlsLogReportManager() {
        return slsLogReportManager;
    }

    public ItgovDataReportManager getItgovDataReportManager() {
        return itgovDataReportManager;
    }

    public void setSlsLogReportManager(SlsLogReporter slsLogReportManager) {
        // start() reads this field, so a reporter set after start() is never passed to the
        // ItgovDataReportManager.
        this.slsLogReportManager = slsLogReportManager;
    }

    public void setItgovDataReportManager(ItgovDataReportManager itgovDataReportManager) {
        // Replacing the manager after start() redirects later reports and configItem, and the
        // shutdown hook then stops the new manager instead.
        this.itgovDataReportManager = itgovDataReportManager;
    }

    public CheckMetrics getCheckMetrics() {
        return checkMetrics;
    }

    public ItgovConfig getItgovConfig() {
        return itgovConfig;
    }

    public void setItgovConfig(ItgovConfig itgovConfig) {
        // Only a config set before start() is used to build the measurement and governance
        // managers.
        this.itgovConfig = itgovConfig;
    }
}
