/*
 * Exercises the checker that buildForSTS returns, on the shared stub server: role lookup and trust
 * policy checks, control policy checks on the account, per-request options, and queries on whether
 * a condition key affects a check. The checker is built once and shared by all tests. Shutdown
 * goes through a cast to RamAuthCheckerWrapperForSTS, so buildForSTS must return that class.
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
import static com.aliyun.ram.StubFixture.instanceRequest;
import static com.aliyun.ram.StubFixture.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * RamBuilder.buildForSTS: what a token service asks of the local engine.
 */
public class StsWrapperTest {
    private static StubServer server;
    private static RamAuthCheckerForSTS checker;

    @BeforeClass
    public static void build() throws Exception {
        server = StubFixture.shared();
        checker = RamBuilder.newBuilder(server.getRamUrl(), Collections.<String>emptyList()).buildForSTS();
    }

    @AfterClass
    public static void shutdown() throws Exception {
        ((RamAuthCheckerWrapperForSTS) checker).shutdown();
    }

    @Test
    public void roleInfoAndTrustPolicy() throws Exception {
        // The role id comes back as a string, unlike the numeric getRoleId of DecodedStsToken.
        RoleInfoForSTS role = checker.getRoleInfoForSTS(ACCOUNT, "ops-role");
        assertEquals("300001", role.getRoleId());
        assertEquals(3600, role.getMaxSessionDurationSeconds());
        try {
            // An unknown role name throws RoleNotValidException rather than returning a result.
            checker.getRoleInfoForSTS(ACCOUNT, "no-such-role");
            fail();
        } catch (RoleNotValidException expected) {
        }

        RamAuthRequest assume = new RamAuthRequest();
        assume.setAction("sts:AssumeRole");
        // The trust policy is matched on the Principal condition: the account's own root is
        // trusted, while root of account 999 gets plain DENY.
        assume.putOtherCondition("Principal", "acs:ram::" + ACCOUNT + ":root");
        assertEquals(Effect.ALLOW, checker.checkTrustedEntity(assume, ACCOUNT, "ops-role", "r").getEffect());
        assume.putOtherCondition("Principal", "acs:ram::999:root");
        assertEquals(Effect.DENY, checker.checkTrustedEntity(assume, ACCOUNT, "ops-role", "r").getEffect());
    }

    @Test
    public void controlPolicyOnAccountAndOptions() throws Exception {
        RamAuthRequest stop = instanceRequest("ecs:StopInstance");
        try {
            // The account-level check needs acs:ResourceOwnerId in the request; without it a
            // RamException is thrown.
            checker.checkControlPolicyOnAccount(stop, "r");
            fail("no resource owner");
        } catch (RamException expected) {
        }
        assertEquals(Effect.EXPLICIT_DENY, checkOnAccount("ecs:StopInstance"));
        // The control policy decides nothing about StartInstance, so the result is UNDETERMINED
        // rather than ALLOW.
        assertEquals(Effect.UNDETERMINED, checkOnAccount("ecs:StartInstance"));

        RamAuthRequest aliceStop = instanceRequest("ecs:StopInstance");
        // Disabling control policies in the options leaves alice's own ALLOW; default options keep
        // them on, and the same request is explicitly denied.
        AuthRequestOptions noControlPolicy = new AuthRequestOptions().withEnableControlPolicy(false);
        assertEquals(Effect.ALLOW, checker.checkPermissionForSubUser(aliceStop, ACCOUNT, ALICE, "r", noControlPolicy).getEffect());
        assertEquals(Effect.EXPLICIT_DENY, checker.checkPermissionForSubUser(aliceStop, ACCOUNT, ALICE, "r", new AuthRequestOptions()).getEffect());
    }

    private static Effect checkOnAccount(String action) throws Exception {
        RamAuthRequest request = instanceRequest(action);
        // Names the stub account as resource owner so the account-level check can run.
        request.putOtherCondition("acs:ResourceOwnerId", ACCOUNT);
        return checker.checkControlPolicyOnAccount(request, "r").getEffect();
    }

    @Test
    public void conditionKeysNeeded() throws Exception {
        RamAuthRequest rds = request("rds:DescribeDBInstances", "*");
        // Alice's rds grant depends on rds:Engine while bob's evaluation does not, so only alice's
        // check needs the key.
        assertTrue(checker.isNeedConditionKeyWhenCheckForSubUser(rds, ACCOUNT, ALICE, "rds:Engine", "r"));
        assertFalse(checker.isNeedConditionKeyWhenCheckForSubUser(rds, ACCOUNT, StubFixture.BOB, "rds:Engine", "r"));
        // A session policy conditioned on oss:Prefix makes that key needed for the token check,
        // while the allow-all session policy does not.
        String token = StubFixture.roleToken(server, 2,
                "{\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"*\",\"Resource\":\"*\",\"Condition\":{\"StringEquals\":{\"oss:Prefix\":\"a\"}}}]}");
        assertTrue(checker.isNeedConditionKeyWhenCheckForToken(rds, AK, token, "oss:Prefix", "r"));
        assertFalse(checker.isNeedConditionKeyWhenCheckForToken(rds, AK, StubFixture.roleToken(server, 2, ALLOW_ALL), "oss:Prefix", "r"));
        // ops-role's trust policy is judged on Principal, so that key is reported as needed.
        assertTrue(checker.isNeedConditionKeyWhenCheckTrustedEntity(rds, ACCOUNT, "ops-role", "Principal", "r"));
        RamAuthRequest owned = request("ecs:StopInstance", "*");
        owned.putOtherCondition("acs:ResourceOwnerId", ACCOUNT);
        // The account's control policy for StopInstance does not use acs:SourceIp.
        assertFalse(checker.isNeedConditionKeyWhenCheckOnAccount(owned, "acs:SourceIp", "r"));
    }
}
