/*
 * Sends each RAM slave call as an HTTP POST to the base URL plus /api/ and the action name, using
 * one pooled HttpClient built in the constructor and closed by shutdown. Typed calls build a JSON
 * body and pass it to doRequest, which serializes it, times the HTTP exchange and parses the reply
 * into a response class. doRequestRaw sets the identity headers, executes the POST and turns
 * transport errors and non-2xx statuses into RamException. Failures after serialization are
 * counted in a shared RamApiMetrics, which tracks only the three sync-message fetch actions and
 * feeds the heartbeat once registered.
 */
package com.aliyun.ram.ramslave;

import com.aliyun.ram.BasicClientInfo;
import com.aliyun.ram.RamException;
import com.aliyun.ram.common.JacksonObjectMapperFactory;
import com.aliyun.ram.common.JsonBuilder;
import com.aliyun.ram.heartbeat.Counter;
import com.aliyun.ram.heartbeat.FeedbackInfo;
import com.aliyun.ram.heartbeat.FeedbackInfoProvider;
import com.aliyun.ram.heartbeat.HeartbeatInfoProviderRegistry;
import com.aliyun.ram.heartbeat.LatencyStatistics;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RamSlaveClientImpl implements RamSlaveClient {

    private static Logger logger = LoggerFactory.getLogger(RamSlaveClientImpl.class);

    /**
     * Caps how long a request waits to lease a pooled connection; the constructor applies it
     * whatever timeOutMs is given.
     */
    private static final int CONNECTION_REQUEST_TIMEOUT_MILLIS = 1000;

    /**
     * Created once in the constructor and used by every call until shutdown closes it.
     */
    private CloseableHttpClient httpClient;
    private String ramUrl;
    /**
     * Null until setBasicClientInfo is called; while it is null, requests go out without the
     * identity headers.
     */
    private BasicClientInfo basicClientInfo;
    /**
     * One metrics holder per client, written by doRequest and doRequestRaw and read when heartbeat
     * feedback is built.
     */
    private final RamApiMetrics ramApiMetrics = new RamApiMetrics();;

    /**
     * Uses the 1000 ms value for the connect and socket timeouts and a pool of 100 connections.
     */
    public RamSlaveClientImpl(String ramUrl) {
        this(ramUrl, CONNECTION_REQUEST_TIMEOUT_MILLIS, 100);
    }

    /**
     * timeOutMs bounds both connecting and waiting for response data, while the wait for a pooled
     * connection stays fixed at CONNECTION_REQUEST_TIMEOUT_MILLIS.
     */
    public RamSlaveClientImpl(String ramUrl, int timeOutMs, int maxConnections) {
        this.ramUrl = ramUrl;
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        // The total and per-route limits get the same value, so with a single RAM host all
        // maxConnections connections can serve that one route.
        cm.setMaxTotal(maxConnections);
        cm.setDefaultMaxPerRoute(maxConnections);
        RequestConfig config = RequestConfig.custom()
                .setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT_MILLIS)
                .setConnectTimeout(timeOutMs)
                .setSocketTimeout(timeOutMs)
                .build();
        this.httpClient = HttpClients.custom().setConnectionManager(cm).setDefaultRequestConfig(config).build();
    }

    /**
     * An IOException from close is only logged, not rethrown; make this the last call on the
     * client.
     */
    public void shutdown() {
        try {
            this.httpClient.close();
        } catch (IOException e) {
            logger.warn("RamSlaveClient close http client failed", e);
        }
    }


    @Override
    public GetSyncMessageLatestVersionV2Response getSyncMessageLatestVersionV2() throws RamException {
        // The request body is an empty JSON object.
        return doRequest("GetSyncMessageLatestVersionV2", JsonBuilder.dict().buildJsonNode(), GetSyncMessageLatestVersionV2Response.class);
    }

    @Override
    public GetSyncMessagesByKeysV2Response getSyncMessagesByKeysV2(List<String> keys) throws RamException {
        // The body is a JSON object whose Keys member holds the given keys as a JSON array.
        JsonNode requestNode = JsonBuilder.dict()
                .put("Keys", JsonBuilder.list().addAll(keys)).buildJsonNode();
        return doRequest("GetSyncMessagesByKeysV2", requestNode, GetSyncMessagesByKeysV2Response.class);
    }

    @Override
    public GetSyncMessagesByKeysV2Response getSyncMessagesByKeysLEV2(List<String> keys) throws RamException {
        // Same body shape and response type as getSyncMessagesByKeysV2; only the action name sent
        // to the server differs.
        JsonNode requestNode = JsonBuilder.dict()
                .put("Keys", JsonBuilder.list().addAll(keys)).buildJsonNode();
        return doRequest("GetSyncMessagesByKeysLEV2", requestNode, GetSyncMessagesByKeysV2Response.class);
    }

    @Override
    public GetSyncMessagesRangeV2Response getSyncMessagesRangeV2(long startVersion, int maxCount) throws RamException {
        // The body carries the start version as Version and the batch limit as Count, for example
        // {"Version": 42, "Count": 100}.
        JsonNode requestNode = JsonBuilder.dict()
                .put("Version", startVersion)
                .put("Count", maxCount)
                .buildJsonNode();
        return doRequest("GetSyncMessagesRangeV2", requestNode, GetSyncMessagesRangeV2Response.class);
    }

    @Override
    public HeartbeatResponse heartbeat(String feedbackInfoJson, String errorsInfoJson) throws RamException {
        // Both arguments are JSON texts that are already serialized, and they go in as the values
        // of Feedback and Errors.
        JsonNode requestNode = JsonBuilder.dict()
                .put("Feedback", feedbackInfoJson)
                .put("Errors", errorsInfoJson)
                .buildJsonNode();

        return doRequest("AuthSDKHeartbeat", requestNode, HeartbeatResponse.class);
    }

    @Override
    public GetAuthSdkConfigResponse getAuthSdkConfig() throws RamException {
        return doRequest("GetAuthSDKConfig", JsonBuilder.dict().buildJsonNode(), GetAuthSdkConfigResponse.class);
    }

    @Override
    public String getPubKey(int keyVersion) throws RamException {
        // Unlike the JSON actions, this posts an empty text/plain body, passes the version in the
        // query string and returns the reply text without parsing it; failures under the name
        // GetPubKey are not tallied, because RamApiMetrics has no counter for that name.
        String url = ramUrl.trim() + "/api/GetPubKey?version=" + Integer.toString(keyVersion);
        return doRequestRaw(url, "", "text/plain", "GetPubKey");
    }

    /**
     * Shared path for the JSON actions: it serializes requestNode, posts it to /api/ plus the
     * action, then maps the reply onto responseClass.
     */
    private <T> T doRequest(String action, JsonNode requestNode, Class<T> responseClass) throws RamException {
        // Only the three sync-message fetch actions have a LatencyStatistics; for any other action
        // this is null and the timing sample is dropped.
        LatencyStatistics latencyStatistics = getRamApiMetrics().getLatencyByName(action);

        String requestJson;
        try {
            requestJson = JacksonObjectMapperFactory.create().writeValueAsString(requestNode);
        } catch (JsonProcessingException e) {
            // A serialization failure throws before any network call and is not counted as an
            // error.
            throw new RamException("exception occur when serialize request", e);
        }
        // Timing starts after serialization, so the measured latency covers only the HTTP
        // exchange, not JSON encoding or decoding.
        long startMs = System.currentTimeMillis();

        String url = ramUrl.trim() + "/api/" + action;
        // If the exchange fails, doRequestRaw throws and no latency sample is recorded for this
        // call.
        String responseBody = doRequestRaw(url, requestJson, "application/json", action);

        long latency = System.currentTimeMillis() - startMs;
        if (latencyStatistics != null) {
            latencyStatistics.update(latency);
        }

        // Each of the three catch blocks below counts the error and wraps the cause; a reply whose
        // JSON does not fit responseClass lands in the first one.
        try {
            return JacksonObjectMapperFactory.create().readValue(responseBody, responseClass);
        } catch (JsonMappingException e) {
            getRamApiMetrics().incErrorCountByName(action);
            throw new RamException("exception occur when deserialize response", e);
        } catch (JsonProcessingException e) {
            getRamApiMetrics().incErrorCountByName(action);
            throw new RamException("exception occur when deserialize response", e);
        } catch (IOException e) {
            getRamApiMetrics().incErrorCountByName(action);
            throw new RamException("exception occur when deserialize response", e);
        }
    }

    /**
     * Posts requestBody to url and returns the reply body text; every failure path bumps the error
     * counter for action before it throws RamException.
     */
    private String doRequestRaw(String url, String requestBody, String contentType, String action) throws RamException {
        HttpPost httpPost = new HttpPost(url);
        // Identity headers are attached only after setBasicClientInfo; User-Agent and
        // RAM-SDK-Version both carry the SDK release string.
        if (basicClientInfo != null) {
            httpPost.addHeader("User-Agent", basicClientInfo.getSdkRelease());
            httpPost.addHeader("RAM-SDK-Version", basicClientInfo.getSdkRelease());
            httpPost.addHeader("RAM-SDK-HostName", basicClientInfo.getHostName());
            httpPost.addHeader("RAM-SDK-HostIp", basicClientInfo.getHostIp());
            httpPost.addHeader("RAM-SDK-InstanceId", basicClientInfo.getInstanceId());

        }

        // The body is encoded as UTF-8, and the Content-Type header gets charset=UTF-8 appended to
        // the given MIME type.
        StringEntity requestEntity = new StringEntity(requestBody, ContentType.create(contentType, Consts.UTF_8));
        httpPost.setEntity(requestEntity);

        CloseableHttpResponse response;
        try {
            // Failures such as timeouts or refused connections arrive here as IOException; no
            // response exists yet, so nothing needs closing.
            response = httpClient.execute(httpPost);
        } catch (ClientProtocolException e) {
            getRamApiMetrics().incErrorCountByName(action);
            throw new RamException("RamSlaveClient execute request failed: " + e.getMessage(), e);
        } catch (IOException e) {
            getRamApiMetrics().incErrorCountByName(action);
            throw new RamException("RamSlaveClient execute request failed: " + e.getMessage(), e);
        }

        try {
            HttpEntity responseEntity = response.getEntity();
            // The body is read before the status check so that the text of a failing reply can go
            // into the exception message.
            String responseBody = EntityUtils.toString(responseEntity, Consts.UTF_8);
            int statusCode = response.getStatusLine().getStatusCode();
            // Integer division keeps the hundreds digit: 200 and 204 give 2 and pass, while 302
            // gives 3 and 500 gives 5, and both are rejected.
            if (statusCode / 100 != 2) {
                getRamApiMetrics().incErrorCountByName(action);
                throw new RamException("RamSlaveClient got http status code: " + statusCode + ", response body: "
                        + responseBody);
            }
            return responseBody;
        } catch (ParseException e) {
            getRamApiMetrics().incErrorCountByName(action);
            throw new RamException("RamSlaveClient parse response failed: " + e.getMessage(), e);
        } catch (IOException e) {
            getRamApiMetrics().incErrorCountByName(action);
            throw new RamException("RamSlaveClient parse response failed: " + e.getMessage(), e);
        } finally {
            // The finally block always closes the response to release its pooled connection; if
            // close itself throws, that RamException replaces whatever the try block returned or
            // threw.
            try {
                response.close();
            } catch (IOException e) {
                getRamApiMetrics().incErrorCountByName(action);
                throw new RamException("RamSlaveClient close response failed: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public BasicClientInfo getBasicClientInfo() {
        return basicClientInfo;
    }

    @Override
    public void setBasicClientInfo(BasicClientInfo basicClientInfo) {
        this.basicClientInfo = basicClientInfo;
    }

    /**
     * Adds this client's RamApiMetrics to the registry as a feedback provider, so the registry can
     * collect its latency and error counts.
     */
    public void registerHeartbeatInfoProviders(HeartbeatInfoProviderRegistry registry) {
        registry.addFeedbackInfoProvider(getRamApiMetrics());
    }

    public RamApiMetrics getRamApiMetrics() {
        return ramApiMetrics;
    }

    /**
     * Per-action latency and error tallies, held in maps that are filled in the constructor and
     * only read afterwards, so their key sets stay fixed.
     */
    static class RamApiMetrics implements FeedbackInfoProvider {
        /**
         * Keyed by the action name exactly as passed to doRequest; for an action missing here the
         * getters return null.
         */
        private final Map<String, LatencyStatistics> clientApiStatistics = new HashMap<String, LatencyStatistics>();
        private final Map<String, Counter> clientApiErrorCount = new HashMap<String, Counter>();

        /**
         * All six metrics are reported under this one section of the FeedbackInfo.
         */
        private static final String SECTION_NAME = "Counter";

        private static final String GET_SYNC_MESSAGES_BY_KEYS_V2_LATENCY = "GetSyncMessagesByKeysV2Latency";
        private static final String GET_SYNC_MESSAGES_BY_KEYS_LE_V2_LATENCY = "GetSyncMessagesByKeysLEV2Latency";
        private static final String GET_SYNC_MESSAGES_BY_RANGE_V2_LATENCY = "GetSyncMessagesRangeV2Latency";

        private static final String GET_SYNC_MESSAGES_BY_KEYS_V2_ERRORS = "GetSyncMessagesByKeysV2Errors";
        private static final String GET_SYNC_MESSAGES_BY_KEYS_LE_V2_ERRORS = "GetSyncMessagesByKeysLEV2Errors";
        private static final String GET_SYNC_MESSAGES_BY_RANGE_V2_ERRORS = "GetSyncMessagesRangeV2Errors";

        /**
         * Registers a Milliseconds latency tracker and an error counter for each of the three
         * sync-message fetch actions; tracking another action needs entries in both maps and in
         * getFeedbackInfo.
         */
        RamApiMetrics() {
            clientApiStatistics.put("GetSyncMessagesByKeysV2", new LatencyStatistics("Milliseconds"));
            clientApiStatistics.put("GetSyncMessagesByKeysLEV2", new LatencyStatistics("Milliseconds"));
            clientApiStatistics.put("GetSyncMessagesRangeV2", new LatencyStatistics("Milliseconds"));

            clientApiErrorCount.put("GetSyncMessagesByKeysV2", new Counter());
            clientApiErrorCount.put("GetSyncMessagesByKeysLEV2", new Counter());
            clientApiErrorCount.put("GetSyncMessagesRangeV2", new Counter());
        }

        public LatencyStatistics getLatencyByName(String action) {
            return clientApiStatistics.get(action);
        }

        public Counter getErrorCounterByName(String action) {
            return clientApiErrorCount.get(action);
        }

        /**
         * Silently ignores actions without a counter, such as GetAuthSDKConfig, AuthSDKHeartbeat
         * or GetPubKey.
         */
        public void incErrorCountByName(String action) {
            Counter counter = clientApiErrorCount.get(action);
            if (counter != null) {
                counter.inc(1L);
            }
        }

        @Override
        public FeedbackInfo getFeedbackInfo() {
            FeedbackInfo fb = new FeedbackInfo();
            fb.put(SECTION_NAME, GET_SYNC_MESSAGES_BY_KEYS_V2_LATENCY,
                    getLatencyByName("GetSyncMessagesByKeysV2").buildJsonNode());
            fb.put(SECTION_NAME, GET_SYNC_MESSAGES_BY_KEYS_LE_V2_LATENCY,
                    getLatencyByName("GetSyncMessagesByKeysLEV2").buildJsonNode());
            fb.put(SECTION_NAME, GET_SYNC_MESSAGES_BY_RANGE_V2_LATENCY,
                    getLatencyByName("GetSyncMessagesRangeV2").buildJsonNode());

            fb.putLong(SECTION_NAME, GET_SYNC_MESSAGES_BY_KEYS_V2_ERRORS,
                    getErrorCounterByName("GetSyncMessagesByKeysV2").sumThenReset());
            fb.putLong(SECTION_NAME, GET_SYNC_MESSAGES_BY_KEYS_LE_V2_ERRORS,
                    getErrorCounterByName("GetSyncMessagesByKeysLEV2").sumThenReset());
            fb.putLong(SECTION_NAME, GET_SYNC_MESSAGES_BY_RANGE_V2_ERRORS,
                    getErrorCounterByName("GetSyncMessagesRangeV2").sumThenReset());
            return fb;
        }
    }

}
