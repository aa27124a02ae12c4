/*
 * Each test gets its own StubFixture server, started before the test and stopped after it. The
 * test rewrites one sync message in that server's JSON data file and then polls until the change
 * is seen. One test reads through a full RamAuthChecker and the other through a SyncMessageCache
 * over a RamSlaveClientImpl. Neither polling loop has its own limit, so each test ends when the
 * new value appears or when its JUnit timeout fails it.
 */
package com.aliyun.ram;

import com.aliyun.ram.evaluator.PolicyEvaluator.Effect;
import com.aliyun.ram.ramslave.RamSlaveClientImpl;
import com.aliyun.ram.sync_message.SyncMessageCache;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.StubServer;

import java.io.File;
import java.util.Collections;

import static com.aliyun.ram.StubFixture.ACCOUNT;
import static com.aliyun.ram.StubFixture.ALICE;
import static com.aliyun.ram.StubFixture.request;
import static org.junit.Assert.assertEquals;

/**
 * A sync message changed on the server reaches later checks without a restart.
 */
public class SyncRefreshTest {
    private final ObjectMapper mapper = new ObjectMapper();
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubFixture.start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Replaces the Value and Version of the message under key in the server's data file.
     */
    private void changeMessage(String key, long version, String policyDocument) throws Exception {
        // The data file is read, changed as a tree and written back whole, so all other packets
        // stay exactly as they were.
        File file = server.getData().getFile();
        ObjectNode root = (ObjectNode) mapper.readTree(file);
        for (com.fasterxml.jackson.databind.JsonNode packet : root.path("SyncMessages")) {
            // Keys are compared exactly and case-sensitively. A key that matches no packet changes
            // nothing, but the file is still written back.
            if (packet.path("Key").asText().equals(key)) {
                ((ObjectNode) packet).put("Version", version);
                ((ObjectNode) packet.path("Value")).put("PolicyDocument", policyDocument);
            }
        }
        mapper.writeValue(file, root);
    }

    @Test(timeout = 60000)
    public void aNewerVersionReachesTheCheckerByRange() throws Exception {
        RamAuthChecker checker = RamBuilder.newBuilder(server.getRamUrl(), Collections.<String>emptyList()).build();
        try {
            RamAuthRequest get = request("oss:GetObject", "*");
            assertEquals(Effect.ALLOW, checker.checkPermissionForSubUser(get, ACCOUNT, ALICE).getEffect());
            // The new document allows only oss:List*, so oss:GetObject on * no longer matches
            // anything and should fall to the implicit DENY once the checker picks up version
            // 1000.
            changeMessage("Policy:2", 1000, "{\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"oss:List*\",\"Resource\":\"*\"}]}");
            // The loop polls every 200 ms. The 60 s test timeout is its only bound.
            while (checker.checkPermissionForSubUser(get, ACCOUNT, ALICE).getEffect() != Effect.DENY) {
                Thread.sleep(200);
            }
        } finally {
            // This runs even when the assertion fails or the timeout interrupts the sleep.
            checker.shutdown();
        }
    }

    @Test(timeout = 30000)
    public void anExpiredKeyIsFetchedAgain() throws Exception {
        RamSlaveClientImpl client = new RamSlaveClientImpl(server.getRamUrl());
        SyncMessageCache cache = new SyncMessageCache(client, 100, 300, 100);
        try {
            // The first read must see version 1 from the server, so the later version 2 can only
            // come from a fresh fetch.
            assertEquals(1L, cache.get("policy:1").getHeader().getVersion());
            // below the latest version, so only the expired-key refresher can see it
            changeMessage("Policy:1", 2, "{\"Statement\":[{\"Effect\":\"Deny\",\"Action\":\"*\",\"Resource\":\"*\"}]}");
            // Seeing version 2, the value changeMessage wrote, proves the cached key was fetched
            // again and not served from the first read.
            while (cache.get("policy:1").getHeader().getVersion() != 2L) {
                Thread.sleep(100);
            }
        } finally {
            // The cache is shut down before the client it was built on.
            cache.shutdown();
            client.shutdown();
        }
    }
}
