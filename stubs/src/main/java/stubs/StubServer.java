/*
 * The stub servers (not the library), on this machine only: a policy sync server (the sync API,
 * GetPubKey, AuthSDKHeartbeat, GetAuthSDKConfig) answered from the stub data file, the check
 * server and the older engine's policy API (CheckService) on the same port, and an HTTPS log
 * endpoint that records what the log client sends. It records every heartbeat and log batch
 * and prints each one.
 *
 *   StubServer <data file> <http port> <https port>
 *
 * The HTTPS listener uses stubs/data/localhost.p12 (password changeit), found beside the data file.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StubServer {
    static final ObjectMapper MAPPER = new ObjectMapper();
    private static final ThreadFactory STUB_THREADS = runnable -> new Thread(runnable, "stub-server");

    private final StubData data;
    private final StsKeys stsKeys;
    private final File keyStoreFile;
    private final int httpPort;
    private final int httpsPort;
    private final List<JsonNode> heartbeats = new CopyOnWriteArrayList<JsonNode>();
    private final List<JsonNode> logBatches = new CopyOnWriteArrayList<JsonNode>();
    private final CheckService checkService = new CheckService(this);
    private HttpServer httpServer;
    private HttpsServer httpsServer;

    public StubServer(File dataFile, int httpPort, int httpsPort) throws Exception {
        this.data = new StubData(dataFile);
        File dataDir = dataFile.getAbsoluteFile().getParentFile();
        this.stsKeys = new StsKeys(new File(dataDir, "sts-private-key.pem"));
        this.keyStoreFile = new File(dataDir, "localhost.p12");
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: StubServer <data file> <http port> <https port>");
            System.exit(2);
        }
        StubServer server = new StubServer(new File(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        server.start();
        System.out.println("stub server: ram url " + server.getRamUrl() + ", log endpoint " + server.getLogEndpoint());
    }

    public void start() throws Exception {
        httpServer = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        httpServer.createContext("/api/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                handleApi(exchange);
            }
        });
        httpServer.setExecutor(Executors.newCachedThreadPool(STUB_THREADS));
        httpServer.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keyStoreFile);
        try {
            keyStore.load(in, "changeit".toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        httpsServer = HttpsServer.create(new InetSocketAddress("localhost", httpsPort), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        httpsServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                JsonNode batch = MAPPER.readTree(readBody(exchange));
                logBatches.add(batch);
                System.out.println("log batch: " + batch);
                reply(exchange, 200, "{}");
            }
        });
        httpsServer.setExecutor(Executors.newCachedThreadPool(STUB_THREADS));
        httpsServer.start();
    }

    public void stop() throws InterruptedException {
        checkService.shutdown();
        httpServer.stop(0);
        httpsServer.stop(0);
    }

    public String getRamUrl() {
        return "http://localhost:" + httpServer.getAddress().getPort();
    }

    public String getLogEndpoint() {
        return "localhost:" + httpsServer.getAddress().getPort();
    }

    public StubData getData() {
        return data;
    }

    public StsKeys getStsKeys() {
        return stsKeys;
    }

    public List<JsonNode> getHeartbeats() {
        return Collections.unmodifiableList(heartbeats);
    }

    public List<JsonNode> getLogBatches() {
        return Collections.unmodifiableList(logBatches);
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/api/".length());
        byte[] body = readBody(exchange);
        try {
            if ("GetPubKey".equals(action)) {
                reply(exchange, 200, stsKeys.getPublicKeyPem());
                return;
            }
            Object answer = answer(action, body);
            if (answer == null) {
                reply(exchange, 404, "{\"Code\":\"InvalidAction\",\"Message\":\"" + action + "\"}");
            } else if (answer instanceof byte[]) {
                reply(exchange, 200, (byte[]) answer);
            } else {
                reply(exchange, 200, MAPPER.writeValueAsString(answer));
            }
        } catch (Exception e) {
            reply(exchange, 500, "{\"Code\":\"InternalError\",\"Message\":" + MAPPER.writeValueAsString(String.valueOf(e)) + "}");
        }
    }

    /**
     * The answer to one action, or null for an action this server does not know.
     */
    protected Object answer(String action, byte[] body) throws Exception {
        Object checked = checkService.answer(action, body);
        if (checked != null) {
            return checked;
        }
        JsonNode request = body.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(body);
        ObjectNode response = MAPPER.createObjectNode();
        response.put("RequestId", UUID.randomUUID().toString());
        if ("GetSyncMessageLatestVersionV2".equals(action)) {
            response.put("LatestVersion", latestVersion());
        } else if ("GetSyncMessagesRangeV2".equals(action)) {
            long first = request.path("Version").asLong();
            int count = request.path("Count").asInt(100);
            List<JsonNode> packets = new ArrayList<JsonNode>();
            for (JsonNode packet : data.syncMessages()) {
                if (packet.path("Version").asLong() >= first) {
                    packets.add(packet);
                }
            }
            packets.sort((a, b) -> Long.compare(a.path("Version").asLong(), b.path("Version").asLong()));
            packets = packets.subList(0, Math.min(count, packets.size()));
            response.put("LastVersion", packets.isEmpty() ? first - 1 : packets.get(packets.size() - 1).path("Version").asLong());
            response.set("SyncMessages", MAPPER.valueToTree(packets));
            response.put("ExpireSeconds", 900);
            response.put("IdleCycleSeconds", 1);
        } else if ("GetSyncMessagesByKeysV2".equals(action) || "GetSyncMessagesByKeysLEV2".equals(action)) {
            ArrayNode packets = response.putArray("SyncMessages");
            for (JsonNode key : request.path("Keys")) {
                packets.add(findPacket(key.asText()));
            }
            response.put("LatestVersion", latestVersion());
            response.put("ExpireSeconds", 900);
        } else if ("AuthSDKHeartbeat".equals(action)) {
            heartbeats.add(request);
            System.out.println("heartbeat: " + request);
            return MAPPER.createObjectNode();
        } else if ("GetAuthSDKConfig".equals(action)) {
            ObjectNode config = response.putObject("Config");
            config.put("SLS_AccessKeyId", "stub-log-key");
            config.put("SLS_AccessKeySecret", "stub-log-secret");
            config.put("SLS_LogProjectName", "stub-project");
            config.put("SLS_LogStoreName", "stub-logstore");
            config.put("SLS_Endpoint", getLogEndpoint());
            response.putObject("ConfigExtra").putArray("SLS_EndpointList").add(getLogEndpoint());
        } else {
            return null;
        }
        return response;
    }

    private long latestVersion() {
        long latest = 0;
        for (JsonNode packet : data.syncMessages()) {
            latest = Math.max(latest, packet.path("Version").asLong());
        }
        return latest;
    }

    /**
     * The highest version of the key, matched ignoring case, or a Nonexistent packet.
     */
    JsonNode findPacket(String key) {
        JsonNode found = null;
        for (JsonNode packet : data.syncMessages()) {
            if (packet.path("Key").asText().equalsIgnoreCase(key)
                    && (found == null || packet.path("Version").asLong() > found.path("Version").asLong())) {
                found = packet;
            }
        }
        if (found != null) {
            return found;
        }
        ObjectNode nonexistent = MAPPER.createObjectNode();
        nonexistent.put("Key", key);
        nonexistent.put("Type", key.contains(":") ? key.substring(0, key.indexOf(':')) : "");
        nonexistent.put("Status", "Nonexistent");
        nonexistent.put("Version", 0);
        return nonexistent;
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
