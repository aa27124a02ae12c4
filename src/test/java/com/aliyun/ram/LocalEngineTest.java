/*
 * Exercises the checker that RamBuilder builds by default against the shared stub policy sync
 * server. It asserts the effect each call form returns for the stub account's sub-users, its role
 * tokens and its federated tokens. One checker is built per class with decision reports on and is
 * shared by every test, so no test may change its configuration. The one test that needs its own
 * lifecycle builds and shuts down a second checker. Each assertion pins an outcome of the stub
 * data, so changing that data means revisiting these expectations.
 */
package com.aliyun.ram;

import com.aliyun.ram.evaluator.PolicyEvaluator.Effect;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.StubServer;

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
import static com.aliyun.ram.StubFixture.roleToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The local engine as a caller builds it: RamBuilder against the stub policy sync server.
 */
public class LocalEngineTest {
    private static StubServer server;
    private static RamAuthChecker checker;

    @BeforeClass
    public static void build() throws Exception {
        server = StubFixture.shared();
        // Decision reports must be enabled here, or getDecisionReport in subUserAllowAndDeny would
        // have nothing to contain.
        checker = RamBuilder.newBuilder(server.getRamUrl(), Collections.<String>emptyList())
                .withDecisionReportEnabled(true).build();
    }

    @AfterClass
    public static void shutdown() throws Exception {
        // Stops only the class-wide checker; the shared stub server stays running for the other
        // test classes.
        checker.shutdown();
    }

    /**
     * Discards everything but the effect, for assertions that only care about allow or deny.
     */
    private static Effect subUser(RamAuthRequest request, String user) throws Exception {
        return checker.checkPermissionForSubUser(request, ACCOUNT, user).getEffect();
    }

    @Test
    public void subUserAllowAndDeny() throws Exception {
        assertEquals(Effect.ALLOW, subUser(instanceRequest("ecs:DescribeInstances"), ALICE));
        assertEquals(Effect.ALLOW, subUser(request("oss:GetObject", "acs:oss:*:" + ACCOUNT + ":bucket/b"), BOB));
        // Nothing grants bob rds access, so the result is the implicit DENY rather than
        // EXPLICIT_DENY.
        assertEquals(Effect.DENY, subUser(request("rds:DescribeDBInstances", "*"), BOB));
        // A user id that is neither alice nor bob gets plain DENY, not an exception.
        assertEquals(Effect.DENY, subUser(instanceRequest("ecs:DescribeInstances"), "2999"));
        // The four-argument form takes a request id and returns the full result; for an explicit
        // deny, the denial detail and the decision report are filled in, and the report is
        // expected to mention Policy:3.
        RamAuthResult explicit = checker.checkPermissionForSubUser(instanceRequest("ecs:DeleteInstance"), ACCOUNT, ALICE, "req-1");
        assertEquals(Effect.EXPLICIT_DENY, explicit.getEffect());
        assertNotNull(explicit.getAccessDeniedDetail());
        assertTrue(explicit.getAccessDeniedDetailString().contains("ExplicitDeny"));
        assertTrue(explicit.getDecisionReport().contains("Policy:3"));
    }

    @Test
    public void controlPolicyDeniesWhatTheUserMay() throws Exception {
        // Alice's own policies allow stopping too: StsWrapperTest gets ALLOW for the same stop
        // once control policies are switched off, so only the control policy blocks StopInstance
        // here.
        assertEquals(Effect.ALLOW, subUser(instanceRequest("ecs:StartInstance"), ALICE));
        assertEquals(Effect.EXPLICIT_DENY, subUser(instanceRequest("ecs:StopInstance"), ALICE));
    }

    @Test
    public void resourceGroupScopeAppliesOnlyWithTheGroupId() throws Exception {
        // The same request object is reused, so each putOtherCondition changes the context of the
        // next check: no group id denies, rg-001 allows, and rg-002 is outside the granted scope
        // again.
        RamAuthRequest vpc = request("vpc:CreateVpc", "*");
        assertEquals(Effect.DENY, subUser(vpc, ALICE));
        vpc.putOtherCondition("acs:ResourceGroupId", "rg-001");
        assertEquals(Effect.ALLOW, subUser(vpc, ALICE));
        vpc.putOtherCondition("acs:ResourceGroupId", "rg-002");
        assertEquals(Effect.DENY, subUser(vpc, ALICE));
    }

    @Test
    public void policyConditions() throws Exception {
        RamAuthRequest rds = request("rds:DescribeDBInstances", "*");
        rds.putOtherCondition("rds:Engine", "mysql8.0");
        rds.putOtherCondition("rds:MaxRecords", "50");
        assertEquals(Effect.ALLOW, subUser(rds, ALICE));
        rds.setSourceIp("172.16.0.1");
        assertEquals(Effect.DENY, subUser(rds, ALICE));
        rds.setSourceIp("10.1.2.3");
        rds.setSecureTransport(false);
        assertEquals(Effect.DENY, subUser(rds, ALICE));
    }

    @Test
    public void tokensOfBothVersionsAndTypes() throws Exception {
        // Role tokens of both versions with an allow-all session policy still grant only what the
        // role itself may: oss writes pass and rds is denied.
        for (int version = 1; version <= 2; version++) {
            String token = roleToken(server, version, ALLOW_ALL);
            assertEquals(Effect.ALLOW, checker.checkPermissionForToken(request("oss:PutObject", "*"), AK, token).getEffect());
            assertEquals(Effect.DENY, checker.checkPermissionForToken(request("rds:DescribeDBInstances", "*"), AK, token).getEffect());
        }
        // the session policy narrows what the role's policies allow
        String narrow = roleToken(server, 2, "{\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"oss:List*\",\"Resource\":\"*\"}]}");
        // PutObject falls outside oss:List*, so it is denied even though the role allows it, while
        // ListObjects passes both layers.
        assertEquals(Effect.DENY, checker.checkPermissionForToken(request("oss:PutObject", "*"), AK, narrow).getEffect());
        assertEquals(Effect.ALLOW, checker.checkPermissionForToken(request("oss:ListObjects", "*"), AK, narrow).getEffect());

        // A federated token acts as bob, so even an allow-all session policy reaches only bob's
        // own grants: GetObject passes, PutObject does not.
        String federated = StubFixture.token(server, 1, "FederatedUser", BOB, "", ALLOW_ALL, 60000);
        assertEquals(Effect.ALLOW, checker.checkPermissionForToken(request("oss:GetObject", "*"), AK, federated).getEffect());
        assertEquals(Effect.DENY, checker.checkPermissionForToken(request("oss:PutObject", "*"), AK, federated).getEffect());
    }

    @Test
    public void badTokensAreRefused() throws Exception {
        RamAuthRequest request = request("oss:GetObject", "*");
        // A negative lifetime puts the expiry one second before issuing, so the token is already
        // expired.
        String expired = StubFixture.token(server, 2, "AssumedRoleUser", StubFixture.ROLE_ID, "ops-role", ALLOW_ALL, -1000);
        // Signed with a freshly generated RSA key instead of the stub server's STS key, so the
        // signature check must fail.
        String otherKey = new stubs.TokenIssuer(java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate())
                .issue(1, AK, ACCOUNT, "AssumedRoleUser", StubFixture.ROLE_ID, "ops-role", "s", ALLOW_ALL, System.currentTimeMillis() + 60000);
        // Each row holds the access key id, the token and the expected exception's simple name.
        // The third row pairs a valid token with a different access key id, and the last passes an
        // arbitrary string.
        String[][] cases = {{AK, expired, "ExpiredStsTokenException"}, {AK, otherKey, "MalformedStsTokenException"},
                {"STS.other", roleToken(server, 2, ALLOW_ALL), "AccessKeyIdNotMatchException"},
                {AK, "bm90IGEgdG9rZW4=", "MalformedStsTokenException"}};
        // The single catch expects every refusal to be a MalformedStsTokenException or a subclass;
        // any other exception escapes and fails the test, and the simple-name comparison tells the
        // subclasses apart.
        for (String[] c : cases) {
            try {
                checker.checkPermissionForToken(request, c[0], c[1]);
                fail("accepted " + c[2]);
            } catch (MalformedStsTokenException e) {
                assertEquals(c[2], e.getClass().getSimpleName());
            }
        }
    }

    @Test
    public void decodesTokens() throws Exception {
        // Decoding needs the matching access key id. The checked fields come from
        // StubFixture.token: role id 300001, role name ops-role, grantee session-1 and the session
        // policy text.
        DecodedStsToken decoded = checker.decodedStsToken(AK, roleToken(server, 2, ALLOW_ALL));
        assertEquals(Long.parseLong(ACCOUNT), decoded.getAccountUid());
        assertEquals("ops-role", decoded.getRoleName());
        assertEquals(300001L, decoded.getRoleId());
        assertEquals("session-1", decoded.getGrantee());
        assertEquals(DecodedStsToken.TokenType.AssumedRoleUser, decoded.getTokenType());
        assertTrue(decoded.getPolicy().contains("\"Statement\""));
    }

    @Test
    public void batchForms() throws Exception {
        // Three batch shapes are covered: a map wrapped in BatchRamAuthRequest, the same map
        // passed bare, and a RamAuthRequestList with caller-chosen ids and numeric account and
        // user ids.
        Map<String, RamAuthRequest> requests = new HashMap<String, RamAuthRequest>();
        requests.put("a", instanceRequest("ecs:DescribeInstances"));
        requests.put("b", instanceRequest("ecs:DeleteInstance"));
        Map<String, RamAuthResult> batch = checker.batchCheckPermissionForSubUser(new BatchRamAuthRequest(requests), ACCOUNT, ALICE)
                .getBatchRamAuthResult();
        assertEquals(Effect.ALLOW, batch.get("a").getEffect());
        assertEquals(Effect.EXPLICIT_DENY, batch.get("b").getEffect());
        // The bare-map overload returns the result map directly, without a wrapper.
        assertEquals(Effect.EXPLICIT_DENY, checker.batchCheckPermissionForSubUser(requests, ACCOUNT, ALICE).get("b").getEffect());

        RamAuthRequestList list = new RamAuthRequestList();
        list.add(instanceRequest("ecs:DescribeInstances"), "x");
        list.add(request("rds:DescribeDBInstances", "*"), "y");
        // The ids x and y given to add are the keys for looking up each effect afterwards.
        RamAuthResponseList responses = checker.batchCheckPermissionForSubUser(list, Long.parseLong(ACCOUNT), Long.parseLong(BOB));
        assertEquals(Effect.ALLOW, responses.getEffectById("x"));
        assertEquals(Effect.DENY, responses.getEffectById("y"));

        // Each token batch entry is judged like a single token check, role grants and session
        // policy together.
        String token = roleToken(server, 1, ALLOW_ALL);
        Map<String, RamAuthRequest> tokenRequests = new HashMap<String, RamAuthRequest>();
        tokenRequests.put("oss", request("oss:GetObject", "*"));
        tokenRequests.put("rds", request("rds:DescribeDBInstances", "*"));
        Map<String, RamAuthResult> tokenBatch = checker.batchCheckPermissionForToken(new BatchRamAuthRequest(tokenRequests), AK, token)
                .getBatchRamAuthResult();
        assertEquals(Effect.ALLOW, tokenBatch.get("oss").getEffect());
        assertEquals(Effect.DENY, tokenBatch.get("rds").getEffect());
    }

    @Test
    public void multiVersionChecksFollowThePrincipalsVersion() throws Exception {
        // Each version key carries its own request, and the principal's version picks which one is
        // evaluated: alice gets the disk request and bob the instance request.
        MultiVersionRamAuthRequest request = new MultiVersionRamAuthRequest();
        request.add("2023", instanceRequest("ecs:DescribeInstances"));
        request.add("2024", request("ecs:DescribeInstances", "acs:ecs:cn-hangzhou:" + ACCOUNT + ":disk/d-1"));
        // alice is moved to 2024 by PrincipalActionVersion; bob stays on the effective 2023
        assertEquals(Effect.DENY, checker.checkPermissionForSubUser(request, ACCOUNT, ALICE).getEffect());
        assertEquals(Effect.ALLOW, checker.checkPermissionForSubUser(request, ACCOUNT, BOB).getEffect());

        MultiVersionBatchRamAuthRequest batch = new MultiVersionBatchRamAuthRequest();
        // The batch and list forms take the same version keys, each mapping to an entry under the
        // shared id i.
        batch.add("2023", Collections.singletonMap("i", instanceRequest("ecs:DescribeInstances")));
        batch.add("2024", Collections.singletonMap("i", request("ecs:DescribeInstances", "acs:ecs:cn-hangzhou:" + ACCOUNT + ":disk/d-1")));
        assertEquals(Effect.DENY, checker.batchCheckPermissionForSubUser(batch, ACCOUNT, ALICE).getBatchRamAuthResult().get("i").getEffect());

        MultiVersionRamAuthRequestList versions = new MultiVersionRamAuthRequestList();
        RamAuthRequestList v2023 = new RamAuthRequestList();
        v2023.add(instanceRequest("ecs:DescribeInstances"), "i");
        RamAuthRequestList v2024 = new RamAuthRequestList();
        v2024.add(request("ecs:DescribeInstances", "acs:ecs:cn-hangzhou:" + ACCOUNT + ":disk/d-1"), "i");
        versions.add("2023", v2023);
        versions.add("2024", v2024);
        // Bob, on 2023, is judged by the instance entry and gets ALLOW.
        assertEquals(Effect.ALLOW, checker.batchCheckPermissionForSubUser(versions, Long.parseLong(ACCOUNT), Long.parseLong(BOB)).getEffectById("i"));
        // The token form of the multi-version request resolves to ALLOW for the role with an
        // allow-all session policy.
        assertEquals(Effect.ALLOW, checker.checkPermissionForToken(request, AK, roleToken(server, 2, ALLOW_ALL)).getEffect());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void deprecatedFormsReturnTheEffect() throws Exception {
        // The deprecated forms take numeric ids and return the Effect itself instead of a result
        // object.
        assertEquals(Effect.ALLOW, checker.checkPermissonForSubUser(instanceRequest("ecs:DescribeInstances"), Long.parseLong(ACCOUNT), Long.parseLong(ALICE), "r"));
        // Alice's explicit deny on DeleteInstance still applies through her federated token,
        // whatever the session policy allows.
        assertEquals(Effect.EXPLICIT_DENY, checker.checkPermissonForToken(request("ecs:DeleteInstance", "*"), AK,
                StubFixture.token(server, 1, "FederatedUser", ALICE, "", ALLOW_ALL, 60000)));
    }

    @Test
    public void shutdownStopsEveryThreadTheCheckerStarted() throws Exception {
        // Snapshot of live threads before the second checker exists, so any thread started
        // afterwards can be traced to it.
        java.util.Set<Thread> before = new java.util.HashSet<Thread>(Thread.getAllStackTraces().keySet());
        // A separate checker with its own lifecycle, so shutting it down leaves the class-wide one
        // untouched.
        RamAuthChecker own = RamBuilder.newBuilder(server.getRamUrl(), Arrays.asList("ecs")).build();
        assertEquals(Effect.ALLOW, own.checkPermissionForSubUser(instanceRequest("ecs:DescribeInstances"), ACCOUNT, ALICE).getEffect());
        own.shutdown();
        // Gives the checker's threads time to finish after shutdown; a thread still winding down
        // would otherwise be reported as running.
        Thread.sleep(500);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // the stub server's handlers and the JDK's keep-alive cleaners are not the checker's
            assertTrue("still running: " + thread.getName(), before.contains(thread) || !thread.isAlive()
                    || thread.getName().startsWith("stub-server") || thread.getName().startsWith("Keep-Alive"));
        }
    }
}
