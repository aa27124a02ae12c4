/*
 * Each test builds its own checker through builder, runs checks, shuts the checker down, then
 * reads what the shared stub server recorded. That server keeps every heartbeat and log batch from
 * all tests, so each test first notes the current count. It then inspects only the entries
 * recorded after that count.
 */
package com.aliyun.ram;

import com.aliyun.ram.common.ConfigItemKeyEnum;
import com.aliyun.ram.itgov.model.ItgovConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.StubServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.aliyun.ram.StubFixture.ACCOUNT;
import static com.aliyun.ram.StubFixture.ALICE;
import static com.aliyun.ram.StubFixture.BOB;
import static com.aliyun.ram.StubFixture.instanceRequest;
import static com.aliyun.ram.StubFixture.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Heartbeat, auth sampling and itgov reporting as the stub server receives them.
 */
public class ReportingTest {
    private static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = StubFixture.shared();
    }

    /**
     * Every checker gets an itgov config with a 200 ms send interval so reports go out quickly;
     * the two flags toggle auth sampling and itgov remote reporting.
     */
    private static RamBuilder builder(boolean sampling, boolean itgov) {
        ItgovConfig itgovConfig = new ItgovConfig();
        itgovConfig.setEnableItgovRemoteDataReport(itgov);
        itgovConfig.setItgovSlsSendIntervalMs(200);
        return RamBuilder.newBuilder(server.getRamUrl(), Collections.<String>emptyList())
                .withAuthSamplingEnabled(sampling).itgovConfig(itgovConfig);
    }

    /**
     * The log items the log endpoint received after the first skip batches, of one logstore.
     */
    private static List<JsonNode> logs(int skip, String logStore) {
        // path never returns null, so a batch lacking LogStore or Logs is skipped without
        // throwing; items from matching batches are collected in arrival order.
        List<JsonNode> logs = new ArrayList<JsonNode>();
        List<JsonNode> batches = server.getLogBatches();
        // skip is a count read earlier from getLogBatches, so subList stays in range as long as
        // batches are not removed.
        for (JsonNode batch : batches.subList(skip, batches.size())) {
            if (batch.path("LogStore").asText().equals(logStore)) {
                for (JsonNode item : batch.path("Logs")) {
                    logs.add(item);
                }
            }
        }
        return logs;
    }

    /**
     * The same action under two versions, 2023 on an instance and 2024 on a disk, as in
     * LocalEngineTest.
     */
    private static MultiVersionRamAuthRequest multiVersion() {
        MultiVersionRamAuthRequest request = new MultiVersionRamAuthRequest();
        request.add("2023", instanceRequest("ecs:DescribeInstances"));
        request.add("2024", request("ecs:DescribeInstances", "acs:ecs:cn-hangzhou:" + ACCOUNT + ":disk/d-1"));
        return request;
    }

    /**
     * The timeout bounds the polling loop below if heartbeats stop arriving.
     */
    @Test(timeout = 30000)
    public void heartbeatsCarryFeedbackAndErrors() throws Exception {
        int before = server.getHeartbeats().size();
        // A 100 ms cycle makes two heartbeats arrive within a fraction of a second.
        RamAuthChecker checker = builder(false, false).heartbeatSendCycleMillis(100).build();
        try {
            checker.checkPermissionForSubUser(instanceRequest("ecs:DescribeInstances"), ACCOUNT, ALICE);
            // Waits for two heartbeats after the baseline and reads the second, so at least one
            // full cycle has run since the checker started.
            while (server.getHeartbeats().size() < before + 2) {
                Thread.sleep(50);
            }
        } finally {
            // Shutdown sits in finally so the checker stops even when waiting is cut short.
            checker.shutdown();
        }
        JsonNode heartbeat = server.getHeartbeats().get(before + 1);
        ObjectMapper mapper = new ObjectMapper();
        // Feedback and Errors arrive as JSON text inside the heartbeat, so each is parsed a second
        // time.
        assertTrue(mapper.readTree(heartbeat.path("Feedback").asText()).has("Counter"));
        assertTrue(mapper.readTree(heartbeat.path("Errors").asText()).isContainerNode());
    }

    @Test
    public void authSamplesReachTheLogEndpoint() throws Exception {
        int before = server.getLogBatches().size();
        RamAuthChecker checker = builder(true, false).build();
        // Sampling need not pick every check, so a hundred calls give it room to send at least
        // one.
        for (int i = 0; i < 100; i++) {
            checker.checkPermissionForSubUser(instanceRequest("ecs:DescribeInstances"), ACCOUNT, ALICE);
        }
        // The logs are read right after shutdown; the assertions expect the samples to have
        // reached the server by then.
        checker.shutdown();
        List<JsonNode> samples = logs(before, "stub-logstore");
        assertTrue(samples.size() > 0);
        assertEquals("PutAuthSDKLog", samples.get(0).path("Action").asText());
        assertTrue(samples.get(0).path("Content").asText().contains("ecs:DescribeInstances"));
    }

    @Test
    public void itgovReportsFollowTheSwitch() throws Exception {
        int before = server.getLogBatches().size();
        RamAuthChecker checker = builder(false, true).build();
        // With itgov on, the multi-version check is expected to yield a detail record in the itgov
        // logstore, and the checks a PutAuthSDKLog entry in the stub logstore.
        checker.checkPermissionForSubUser(multiVersion(), ACCOUNT, BOB);
        checker.checkPermissionForSubUser(instanceRequest("ecs:DescribeInstances"), ACCOUNT, BOB);
        checker.shutdown();
        List<JsonNode> detail = logs(before, "ram_auth_sdk_related_detail_log");
        assertTrue(detail.toString(), detail.toString().contains("MultiVersionDimActionReportData"));
        assertTrue(logs(before, "stub-logstore").toString().contains("PutAuthSDKLog"));

        // A new baseline, so only the second checker's output is counted.
        before = server.getLogBatches().size();
        RamAuthChecker switchedOff = builder(false, true).build();
        // Turning the itgov switch off at runtime suppresses both kinds of records, though this
        // checker was built with itgov reporting on.
        switchedOff.configItem(ConfigItemKeyEnum.ITGOV_REMOTE_REPORT_SWITCH, false);
        switchedOff.checkPermissionForSubUser(multiVersion(), ACCOUNT, BOB);
        switchedOff.shutdown();
        assertEquals(0, logs(before, "ram_auth_sdk_related_detail_log").size());
        assertEquals(0, logs(before, "stub-logstore").size());
    }
}
