/*
 * Exercises the remote checker built by RamBuilderLite against a stub server shared through
 * StubFixture. It covers single, batch and multi-version sub-user checks, token checks and
 * decoding, tag-based auth with its gray controls, and resource-group gateway auth from
 * popContext. It also covers error reporting and log content when an extension fails, and the
 * resource-group checker RgRamAuthCheckerImplLite. One shared checker serves the plain tests;
 * tests that need tag, gateway or extension setup build their own and shut it down in finally.
 */
package com.aliyun.ram;

import com.aliyun.ram.arn.model.ArnResult;
import com.aliyun.ram.evaluator.PolicyEvaluator.Effect;
import com.aliyun.ram.ext.RamAuthExtProcessor;
import com.aliyun.ram.ext.rg.RgGwAuthBuilder;
import com.aliyun.ram.ext.tag.TagAuthBuilder;
import com.aliyuncs.DefaultAcsClient;
import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.aliyun.ram.StubFixture.ACCOUNT;
import static com.aliyun.ram.StubFixture.AK;
import static com.aliyun.ram.StubFixture.ALICE;
import static com.aliyun.ram.StubFixture.ALLOW_ALL;
import static com.aliyun.ram.StubFixture.BOB;
import static com.aliyun.ram.StubFixture.instanceRequest;
import static com.aliyun.ram.StubFixture.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The remote engine (RamBuilderLite and RgRamAuthCheckerImplLite) against the stub check server,
 * with tag and resource-group gateway auth.
 */
public class LiteTest {
    /**
     * Sub-user ids besides the fixture's ALICE and BOB, used for the tag and gateway cases.
     */
    private static final String CAROL = "2003";
    private static final String DAVE = "2004";
    private static StubServer server;
    private static RamAuthChecker lite;

    @BeforeClass
    public static void build() throws Exception {
        server = StubFixture.shared();
        // Set before any checker is built, pointing DefaultAcsClient's data-file property at the
        // stub server's data file so that SDK clients created afterwards read it.
        System.setProperty(DefaultAcsClient.DATA_FILE_PROPERTY, server.getData().getFile().getPath());
        // Built once for the class and shut down in the AfterClass method.
        lite = RamBuilderLite.newRamBuilderLite(server.getRamUrl()).build();
    }

    @AfterClass
    public static void shutdown() throws Exception {
        lite.shutdown();
    }

    /**
     * Builds an ECS instance ARN in the fixture account, always with action ecs:DescribeInstances.
     * For example, ("i-sh","cn-shanghai") gives acs:ecs:cn-shanghai:<ACCOUNT>:instance/i-sh.
     */
    private static RamAuthRequest instance(String id, String region) {
        return request("ecs:DescribeInstances", "acs:ecs:" + region + ":" + ACCOUNT + ":instance/" + id);
    }

    /**
     * Each call makes a new checker with its own builder, setting the tag builder's region first;
     * the caller owns the checker and must shut it down.
     */
    private static RamAuthChecker tagChecker(TagAuthBuilder tagAuth) {
        tagAuth.setRegionId("cn-hangzhou");
        RamBuilderLite builder = RamBuilderLite.newRamBuilderLite(server.getRamUrl());
        builder.setTagAuthBuilder(tagAuth);
        return builder.build();
    }

    /**
     * popContext travels Base64-encoded, so the tests encode plain JSON here, using the platform's
     * default charset.
     */
    private static String popContext(String json) {
        return Base64.encodeBase64String(json.getBytes());
    }

    @Test
    public void singleBatchAndMultiVersionChecks() throws Exception {
        assertEquals(Effect.ALLOW, lite.checkPermissionForSubUser(instanceRequest("ecs:DescribeInstances"), ACCOUNT, ALICE).getEffect());
        // For alice, DeleteInstance comes back as an explicit deny, and the result carries that
        // reason as the "ExplicitDeny" type.
        RamAuthResult denied = lite.checkPermissionForSubUser(instanceRequest("ecs:DeleteInstance"), ACCOUNT, ALICE);
        assertEquals(Effect.EXPLICIT_DENY, denied.getEffect());
        assertEquals("ExplicitDeny", denied.getAccessDeniedDetail().getNoPermissionType());

        Map<String, RamAuthRequest> requests = new HashMap<String, RamAuthRequest>();
        requests.put("a", instanceRequest("ecs:DescribeInstances"));
        requests.put("b", request("rds:DescribeDBInstances", "*"));
        // In one batch for bob, each key gets its own result: the ECS instance is allowed, while
        // the rds action on "*" gets plain DENY rather than EXPLICIT_DENY.
        Map<String, RamAuthResult> batch = lite.batchCheckPermissionForSubUser(new BatchRamAuthRequest(requests), ACCOUNT, BOB).getBatchRamAuthResult();
        assertEquals(Effect.ALLOW, batch.get("a").getEffect());
        assertEquals(Effect.DENY, batch.get("b").getEffect());

        MultiVersionRamAuthRequest versions = new MultiVersionRamAuthRequest();
        versions.add("2023", instanceRequest("ecs:DescribeInstances"));
        versions.add("2024", request("ecs:DescribeInstances", "acs:ecs:cn-hangzhou:" + ACCOUNT + ":disk/d-1"));
        // The two versions name an instance and a disk; for the same request alice gets DENY and
        // bob ALLOW, so the combined result follows each user's policies over both resources.
        assertEquals(Effect.DENY, lite.checkPermissionForSubUser(versions, ACCOUNT, ALICE).getEffect());
        assertEquals(Effect.ALLOW, lite.checkPermissionForSubUser(versions, ACCOUNT, BOB).getEffect());
    }

    @Test
    public void tokenChecksAndDecoding() throws Exception {
        String token = StubFixture.roleToken(server, 2, ALLOW_ALL);
        assertEquals(Effect.ALLOW, lite.checkPermissionForToken(request("oss:PutObject", "*"), AK, token).getEffect());
        Map<String, RamAuthRequest> requests = Collections.singletonMap("r", request("rds:DescribeDBInstances", "*"));
        // The same token that gets ALLOW for oss:PutObject gets DENY for an rds action when
        // checked in a batch.
        assertEquals(Effect.DENY, lite.batchCheckPermissionForToken(new BatchRamAuthRequest(requests), AK, token)
                .getBatchRamAuthResult().get("r").getEffect());
        // Decoding gives back the role name, role id and account that the fixture put into the
        // token.
        DecodedStsToken decoded = lite.decodedStsToken(AK, token);
        assertEquals("ops-role", decoded.getRoleName());
        assertEquals(300001L, decoded.getRoleId());
        assertEquals(Long.parseLong(ACCOUNT), decoded.getAccountUid());

        // Issued with a negative lifetime offset, so it is already past expiry when it is checked.
        String expired = StubFixture.token(server, 1, "AssumedRoleUser", StubFixture.ROLE_ID, "ops-role", ALLOW_ALL, -1000);
        String[][] cases = {{"bm90IGEgdG9rZW4=", "MalformedStsTokenException"}, {expired, "ExpiredStsTokenException"}};
        for (String[] c : cases) {
            try {
                lite.checkPermissionForToken(request("oss:PutObject", "*"), AK, c[0]);
                fail(c[1]);
            } catch (MalformedStsTokenException e) {
                assertEquals(c[1], e.getClass().getSimpleName());
            }
        }
        // Decoding rejects the same malformed string that checking does.
        try {
            lite.decodedStsToken(AK, "bm90IGEgdG9rZW4=");
            fail();
        } catch (MalformedStsTokenException expected) {
        }
    }

    @Test
    public void tagAuthAddsResourceTagsForTheChosenUsers() throws Exception {
        TagAuthBuilder tagAuth = new TagAuthBuilder();
        RamAuthChecker checker = tagChecker(tagAuth);
        try {
            // CAROL's results follow each instance's tags and region: i-tagged with a "*" region
            // and i-sh in cn-shanghai are allowed, while i-dev in cn-hangzhou is denied.
            assertEquals(Effect.ALLOW, checker.checkPermissionForSubUser(instance("i-tagged", "*"), ACCOUNT, CAROL).getEffect());
            assertEquals(Effect.ALLOW, checker.checkPermissionForSubUser(instance("i-sh", "cn-shanghai"), ACCOUNT, CAROL).getEffect());
            assertEquals(Effect.DENY, checker.checkPermissionForSubUser(instance("i-dev", "cn-hangzhou"), ACCOUNT, CAROL).getEffect());
            Map<String, RamAuthRequest> sameTypeName = new HashMap<String, RamAuthRequest>();
            sameTypeName.put("ecs", instance("i-tagged", "cn-hangzhou"));
            // Both resources have type "instance" but different services (ecs and alikafka), and
            // both must come back ALLOW in one batch.
            sameTypeName.put("kafka", request("ecs:DescribeInstances", "acs:alikafka:cn-hangzhou:" + ACCOUNT + ":instance/k-prod"));
            for (RamAuthResult result : checker.batchCheckPermissionForSubUser(new BatchRamAuthRequest(sameTypeName), ACCOUNT, CAROL)
                    .getBatchRamAuthResult().values()) {
                assertEquals(Effect.ALLOW, result.getEffect());
            }
            try {
                // A resource that isn't an ARN surfaces as a RamException rather than as an
                // effect.
                checker.checkPermissionForSubUser(request("ecs:DescribeInstances", "not-an-arn"), ACCOUNT, CAROL);
                fail("bad ARN");
            } catch (RamException expected) {
            }

            // These steps depend on order, since each one changes the shared gray controller.
            // Turning the switch on alone gives DENY, and a ratio of 1.0 gives ALLOW. A ratio of 0
            // with CAROL among the gray ids gives ALLOW again, and adding CAROL to the blacklist
            // gives DENY even while she is still a gray id.
            tagAuth.getTagAuthGrayController().setGraySwitch(true);
            assertEquals(Effect.DENY, checker.checkPermissionForSubUser(instance("i-tagged", "cn-hangzhou"), ACCOUNT, CAROL).getEffect());
            tagAuth.getTagAuthGrayController().setGrayRatio(1.0);
            assertEquals(Effect.ALLOW, checker.checkPermissionForSubUser(instance("i-tagged", "cn-hangzhou"), ACCOUNT, CAROL).getEffect());
            tagAuth.getTagAuthGrayController().setGrayRatio(0);
            tagAuth.getTagAuthGrayController().setGrayIds(Arrays.asList(CAROL));
            assertEquals(Effect.ALLOW, checker.checkPermissionForSubUser(instance("i-tagged", "cn-hangzhou"), ACCOUNT, CAROL).getEffect());
            tagAuth.getTagAuthGrayController().setBlacklist(Arrays.asList(CAROL));
            assertEquals(Effect.DENY, checker.checkPermissionForSubUser(instance("i-tagged", "cn-hangzhou"), ACCOUNT, CAROL).getEffect());
        } finally {
            checker.shutdown();
        }
    }

    @Test
    public void unresolvedArnIsReportedAsUnresolved() throws Exception {
        TagAuthBuilder tagAuth = new TagAuthBuilder();
        // A resolve service that returns an empty map leaves every ARN unresolved.
        tagAuth.setArnResolveService(arns -> new HashMap<String, ArnResult>());
        RamAuthChecker checker = tagChecker(tagAuth);
        try {
            checker.checkPermissionForSubUser(instance("i-tagged", "cn-hangzhou"), ACCOUNT, CAROL);
            fail("unresolved ARN");
        } catch (RamException expected) {
            // The exception message is also passed as the assertion message, so it shows if the
            // check fails.
            assertTrue(expected.getMessage(), expected.getMessage().contains("is not resolved"));
        } finally {
            checker.shutdown();
        }
    }

    @Test
    public void failingExtensionLogsNoToken() throws Exception {
        RamBuilderLite builder = RamBuilderLite.newRamBuilderLite(server.getRamUrl());
        RamAuthChecker checker = builder.build();
        // The proxy throws on every call. It is added through the builder's processor list after
        // build, and the checks below still reach it.
        builder.getRamAuthExtendProcessor().getAuthExtProcessors().add((RamAuthExtProcessor) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{RamAuthExtProcessor.class}, (proxy, method, args) -> {
                    throw new IllegalStateException("extension down");
                }));
        String token = StubFixture.roleToken(server, 2, ALLOW_ALL);
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        // Captures standard error so the failure log can be inspected; autoflush keeps the
        // captured bytes current.
        System.setErr(new PrintStream(logged, true));
        try {
            try {
                checker.checkPermissionForToken(request("oss:PutObject", "*"), AK, token);
                fail("extension failure");
            } catch (RamException expected) {
            }
            try {
                checker.decodedStsToken(AK, token);
                fail("extension failure");
            } catch (RamException expected) {
            }
        } finally {
            // Restored in finally so later tests log normally even when a fail call throws.
            System.setErr(err);
            checker.shutdown();
        }
        // The extension's error reaches the log, but the token text never does.
        assertTrue(logged.toString().contains("extension down"));
        assertFalse(logged.toString().contains(token));
    }

    @Test
    public void resourceGroupGatewayFillsTheGroupId() throws Exception {
        RamBuilderLite builder = RamBuilderLite.newRamBuilderLite(server.getRamUrl());
        RgGwAuthBuilder rgAuth = new RgGwAuthBuilder();
        rgAuth.setRegionId("cn-hangzhou");
        builder.setRgGwAuthBuilder(rgAuth);
        RamAuthChecker checker = builder.build();
        try {
            RamAuthRequest fromContext = instance("i-untagged", "cn-hangzhou");
            // With ProcessRmGw "1" and an RgInfo naming rg-001, DAVE is allowed on an untagged
            // instance.
            fromContext.setPopContext(popContext("{\"ProcessRmGw\":\"1\",\"RgInfo\":{\"Id\":\"rg-001\",\"Service\":\"ecs\",\"ResourceType\":\"instance\"}}"));
            assertEquals(Effect.ALLOW, checker.checkPermissionForSubUser(fromContext, ACCOUNT, DAVE).getEffect());

            for (String[] resource : new String[][]{{"i-tagged", "cn-hangzhou", "ALLOW"}, {"i-sh", "cn-shanghai", "ALLOW"}, {"i-dev", "cn-hangzhou", "DENY"}}) {
                RamAuthRequest fromTag = instance(resource[0], resource[1]);
                // Without RgInfo the results track each instance: i-tagged and i-sh are allowed
                // and i-dev is denied. The resource id serves as the assertion message.
                fromTag.setPopContext(popContext("{\"ProcessRmGw\":\"1\"}"));
                assertEquals(resource[0], resource[2], checker.checkPermissionForSubUser(fromTag, ACCOUNT, DAVE).getEffect().name());
            }

            RamAuthRequest garbled = instance("i-tagged", "cn-hangzhou");
            // A popContext whose decoded text isn't JSON makes the check throw RamException.
            garbled.setPopContext(popContext("{not json"));
            try {
                checker.checkPermissionForSubUser(garbled, ACCOUNT, DAVE);
                fail("garbled popContext");
            } catch (RamException expected) {
            }
        } finally {
            checker.shutdown();
        }
    }

    @Test
    public void rgCheckerSingleBatchAndDecode() throws Exception {
        // The resource-group checker takes a builder that hasn't been built, and this test does
        // not shut it down.
        RgRamAuthCheckerImplLite rgChecker = new RgRamAuthCheckerImplLite(RamBuilderLite.newRamBuilderLite(server.getRamUrl()));
        RgRamAuthRequest describe = new RgRamAuthRequest();
        describe.setAction("ecs:DescribeInstances");
        describe.setResource("acs:ecs:cn-hangzhou:" + ACCOUNT + ":instance/i-1");
        describe.setSourceIp("10.1.2.3");
        describe.setSecureTransport(true);
        describe.setMFAPresent(false);
        assertEquals(Effect.ALLOW, rgChecker.checkPermissionForSubUser(describe, ACCOUNT, ALICE).getEffect());
        // With acs:ResourceGroupId set to rg-001 as an extra condition, DAVE is allowed on the
        // same request.
        describe.putOtherCondition("acs:ResourceGroupId", "rg-001");
        assertEquals(Effect.ALLOW, rgChecker.checkPermissionForSubUser(describe, ACCOUNT, DAVE).getEffect());

        RgRamAuthRequestList list = new RgRamAuthRequestList();
        list.add(describe, "d");
        // The batch form takes numeric ids; an id offset from BOB's gets DENY for entry "d".
        assertEquals(Effect.DENY, rgChecker.batchCheckPermissionForSubUser(list, Long.parseLong(ACCOUNT), Long.parseLong(BOB) + 1000).getEffectById("d"));
        // Token decoding works through the resource-group checker too.
        assertEquals("ops-role", rgChecker.decodedStsToken(AK, StubFixture.roleToken(server, 1, ALLOW_ALL)).getRoleName());
    }
}
