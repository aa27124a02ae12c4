/*
 * shared starts one server lazily and hands the same instance to every caller, while start gives a
 * fresh one each time. The request builders fill in a source ip, secure transport and MFA flag
 * that the stub policies' conditions test. token signs with the running server's own STS private
 * key, so the checker accepts its tokens unless a test alters them.
 */
package com.aliyun.ram;

import stubs.StubServer;
import stubs.TokenIssuer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Starts the stub servers on free ports over a copy of stubs/data, and builds requests and tokens
 * for the stub data's account 123456 (alice 2001, bob 2002, role ops-role 300001).
 */
public final class StubFixture {
    public static final String ACCOUNT = "123456";
    public static final String ALICE = "2001";
    public static final String BOB = "2002";
    public static final String ROLE_ID = "300001";
    public static final String AK = "STS.stub-key";
    public static final String ALLOW_ALL = "{\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"*\",\"Resource\":\"*\"}]}";

    /**
     * Created lazily by shared and guarded by the class lock.
     */
    private static StubServer shared;

    private StubFixture() {
    }

    /**
     * One server for the tests that do not change its data.
     */
    public static synchronized StubServer shared() throws Exception {
        // Because shared is synchronized, concurrent first callers still get a single server.
        if (shared == null) {
            shared = start();
        }
        return shared;
    }

    public static StubServer start() throws Exception {
        // A fresh temporary directory per server, so the server works on a copy; the source path
        // stubs/data is resolved against the working directory.
        Path dir = Files.createTempDirectory("stub-data");
        for (String name : new String[]{"stub-data.json", "sts-private-key.pem", "localhost.p12"}) {
            Files.copy(new File("stubs/data", name).toPath(), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        // Port arguments of 0 let the system pick free ports.
        StubServer server = new StubServer(dir.resolve("stub-data.json").toFile(), 0, 0);
        server.start();
        return server;
    }

    public static RamAuthRequest request(String action, String resource) {
        RamAuthRequest request = new RamAuthRequest();
        request.setAction(action);
        request.setResource(resource);
        // Defaults the stub policies' conditions accept; LocalEngineTest changes the source ip and
        // secure transport to get DENY.
        request.setSourceIp("10.1.2.3");
        request.setSecureTransport(true);
        request.setMFAPresent(false);
        return request;
    }

    public static RamAuthRequest instanceRequest(String action) {
        return request(action, "acs:ecs:cn-hangzhou:" + ACCOUNT + ":instance/i-1");
    }

    public static String roleToken(StubServer server, int version, String sessionPolicy) throws Exception {
        // Role tokens last one hour and act as ops-role 300001.
        return token(server, version, "AssumedRoleUser", ROLE_ID, "ops-role", sessionPolicy, 3600 * 1000L);
    }

    public static String token(StubServer server, int version, String type, String grantor, String roleName,
                               String sessionPolicy, long lifetimeMillis) throws Exception {
        // Signed with the server's STS private key, with AK as access key id and session-1 as
        // grantee. The expiry is now plus lifetimeMillis, so a negative lifetime gives a token
        // that is already expired.
        return new TokenIssuer(server.getStsKeys().getPrivateKey()).issue(version, AK, ACCOUNT, type, grantor, roleName,
                "session-1", sessionPolicy, System.currentTimeMillis() + lifetimeMillis);
    }
}
