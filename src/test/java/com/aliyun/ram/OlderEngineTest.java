/*
 * Builds one checker with the V2 engine off and only "ecs" in its list, shared by all tests and
 * shut down after them. It checks that the older engine reaches the same sub-user and token
 * effects for the stub data as the default engine. It also pins what is special to this engine:
 * the per-user policy text it exposes and the batch list form it rejects.
 */
package com.aliyun.ram;

import com.aliyun.ram.evaluator.PolicyEvaluator.Effect;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.StubServer;

import java.util.Collections;

import static com.aliyun.ram.StubFixture.ACCOUNT;
import static com.aliyun.ram.StubFixture.AK;
import static com.aliyun.ram.StubFixture.ALICE;
import static com.aliyun.ram.StubFixture.ALLOW_ALL;
import static com.aliyun.ram.StubFixture.BOB;
import static com.aliyun.ram.StubFixture.instanceRequest;
import static com.aliyun.ram.StubFixture.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The older engine (withV2AuthEngineEnabled(false)), fed by GetPolicySyncMessagesByKeys.
 */
public class OlderEngineTest {
    private static StubServer server;
    private static RamAuthChecker checker;

    @BeforeClass
    public static void build() throws Exception {
        server = StubFixture.shared();
        checker = RamBuilder.newBuilder(server.getRamUrl(), Collections.singletonList("ecs"))
                .withV2AuthEngineEnabled(false).build();
    }

    @AfterClass
    public static void shutdown() throws Exception {
        checker.shutdown();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void userAndGroupPolicies() throws Exception {
        assertEquals(Effect.ALLOW, checker.checkPermissionForSubUser(instanceRequest("ecs:DescribeInstances"), ACCOUNT, ALICE).getEffect());
        assertEquals(Effect.EXPLICIT_DENY, checker.checkPermissionForSubUser(instanceRequest("ecs:DeleteInstance"), ACCOUNT, ALICE).getEffect());
        assertEquals(Effect.ALLOW, checker.checkPermissonForSubUser(request("oss:GetObject", "*"), Long.parseLong(ACCOUNT), Long.parseLong(BOB), "r"));
        assertEquals(Effect.DENY, checker.checkPermissonForSubUser(request("rds:DescribeDBInstances", "*"), Long.parseLong(ACCOUNT), Long.parseLong(BOB), "r"));
        // The cast holds only if the builder returns RamAuthCheckerImplPro when the V2 engine is
        // off. The policy text returned for bob must include the oss:Get* grant behind the ALLOW
        // above.
        String policy = ((RamAuthCheckerImplPro) checker).getPolicyString(Long.parseLong(ACCOUNT), Long.parseLong(BOB));
        assertTrue(policy, policy.contains("oss:Get*") && policy.contains("\"Statement\""));
    }

    @Test
    public void tokensNeedBothTheSessionAndTheUserPolicy() throws Exception {
        // Bob's federated token with an allow-all session policy leaves bob's own grants to
        // decide: GetObject passes, PutObject does not.
        String token = StubFixture.token(server, 1, "FederatedUser", BOB, "", ALLOW_ALL, 60000);
        assertEquals(Effect.ALLOW, checker.checkPermissionForToken(request("oss:GetObject", "*"), AK, token).getEffect());
        assertEquals(Effect.DENY, checker.checkPermissionForToken(request("oss:PutObject", "*"), AK, token).getEffect());
        String narrow = StubFixture.token(server, 2, "FederatedUser", BOB, "",
                "{\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"oss:List*\",\"Resource\":\"*\"}]}", 60000);
        // Both the session policy and bob's policy must allow; oss:List* leaves out GetObject, so
        // it is denied even though bob may read.
        assertEquals(Effect.DENY, checker.checkPermissionForToken(request("oss:GetObject", "*"), AK, narrow).getEffect());
        // The condition compares oss:MaxKeys numerically against 100, while the request supplies
        // the value as a string: 50 is below and allowed, 500 is above and denied.
        String numeric = StubFixture.token(server, 1, "FederatedUser", BOB, "", "{\"Statement\":[{\"Effect\":\"Allow\",\"Action\":"
                + "\"oss:*\",\"Resource\":\"*\",\"Condition\":{\"NumericLessThan\":{\"oss:MaxKeys\":100}}}]}", 60000);
        for (String[] maxKeys : new String[][]{{"50", "ALLOW"}, {"500", "DENY"}}) {
            RamAuthRequest listing = request("oss:GetObject", "*");
            listing.putOtherCondition("oss:MaxKeys", maxKeys[0]);
            // Compares by enum name so the table can hold the expected effect as text.
            assertEquals(maxKeys[1], checker.checkPermissionForToken(listing, AK, numeric).getEffect().name());
        }
    }

    @Test
    public void batchFormsAreNotImplemented() throws Exception {
        try {
            // With the older engine the list batch form throws a RamException whose message says
            // it is not implemented; an empty list is enough to reach that.
            checker.batchCheckPermissionForSubUser(new RamAuthRequestList(), Long.parseLong(ACCOUNT), Long.parseLong(ALICE));
            fail();
        } catch (RamException e) {
            assertTrue(e.getMessage().contains("not impl"));
        }
    }
}
