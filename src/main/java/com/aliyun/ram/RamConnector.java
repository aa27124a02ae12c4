package com.aliyun.ram;

import com.aliyun.ram.PolicyBinaryProto.PolicyBinary;
import com.aliyun.ram.RamRpcProto.GetPolicyRequest;
import com.aliyun.ram.RamRpcProto.GetPolicyRequest.Backlog;
import com.aliyun.ram.RamRpcProto.GetPolicyResponse;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class connects to a RAM server to load required policies
 */
public class RamConnector {
    final Logger logger = LoggerFactory.getLogger(RamConnector.class);

    private static final String GET_POLICY_ACTION = "GetPolicySyncMessagesByKeys";
    private static final String GET_PUBKEY_ACTION = "GetPubKey";
    private static int JAVA_SDK_VERSION = 3;
    private String ramUrl;
    private HttpClient httpClient;
    private List<String> serverNames;
    BacklogMgr backlogMgr;

    /**
     * @param ramUrl     Address of RAM server
     * @param timeOut    Socket timeout and http connection timeout
     */
    public RamConnector(String ramUrl, List<String> serverNames, int timeOut, int maxConnections) {
        this.ramUrl = ramUrl;
        //init HttpClient
        MultiThreadedHttpConnectionManager cm = new MultiThreadedHttpConnectionManager();
        // The total limit spans all hosts; the per-host limit stays at the manager's default.
        cm.getParams().setMaxTotalConnections(maxConnections);
        // timeOut, in milliseconds, bounds both connecting and each socket read.
        cm.getParams().setConnectionTimeout(timeOut);
        cm.getParams().setSoTimeout(timeOut);
        // A multi-threaded manager lets one connector serve concurrent callers from a shared pool.
        httpClient = new HttpClient(cm);
        httpClient.getParams().setParameter(HttpMethodParams.USER_AGENT, "RamJavaSdk/1.0");

        this.serverNames = serverNames;
        this.backlogMgr = BacklogMgr.getInstance();
    }

    public String getPubKey(int version) throws RamException {
        // GetPubKey sends an empty body; version is only logged, not sent.
        byte[] request = new byte[0];
        byte[] response = null;
        try {
            logger.debug("get sts public key from ram slave node: " + version);
            response = this.sendRequest(request, GET_PUBKEY_ACTION);
        } catch (IOException e) {
            throw new RamException("Fail to get sts public key from ram slave node: " + ramUrl);
        }
        return new String(response);
    }

    /**
     * This method send get policy request to RAM API
     * Http status code must be 200, or RamException would be thrown.
     *
     * @param serviceName key of the policy message to fetch
     * @return decoded policy binary, empty if the server returned no policy.
     */
    public PolicyBinary getPolicy(String serviceName) throws RamException {
        GetPolicyRequest.Builder builder = GetPolicyRequest.newBuilder();
        builder.addMsgKey(serviceName);
        builder.addAllServiceName(this.serverNames);
        builder.setVersion(JAVA_SDK_VERSION);
        // Each policy request carries the current backlog delta from backlogMgr.
        Backlog delta = backlogMgr.getDelta();
        builder.setBacklog(delta);

        GetPolicyRequest request = builder.build();
        byte[] requestBytes = request.toByteArray();
        byte[] responseBytes = new byte[0];
        try {
            logger.debug("getting policy from server:{}", serviceName);
            responseBytes = this.sendRequest(requestBytes, GET_POLICY_ACTION);
        } catch (IOException e) {
            throw new RamException("Failed to get policy from server: " + this.ramUrl, e);
        }

        PolicyBinary pb = null;
        try {
            GetPolicyResponse response = GetPolicyResponse.parseFrom(responseBytes);
            // check if we have policy for this service
            if (response.getPolicySyncMessageCount() == 0) {
                pb = PolicyBinary.newBuilder().build();
            } else {
                // One key is requested, so only the first message is read.
                pb = PolicyBinary.parseFrom(response.getPolicySyncMessage(0).getPolicyMessageValue().getPolicy());
            }
        } catch (InvalidProtocolBufferException e) {
            throw new RamException("Failed to decode policy in response");
        }

        return pb;
    }

    /**
     * This method base64 content then send request to RAM API Address
     *
     * @param content    content to send
     * @param servicePath service path of request
     * @return response body
     * throws RamException if response status not 200 or other error happened
     */
    private byte[] sendRequest(byte[] content, String servicePath) throws IOException, RamException {
        //concat url
        String actionUrl = this.ramUrl.trim() + "/api/" + servicePath;
        // false disables chunking, giving one unbroken Base64 line: 3 bytes become 4 characters,
        // and 0 bytes give an empty body.
        byte[] encodedContent = Base64.encodeBase64(content, false);
        //create post method
        PostMethod post = new PostMethod(actionUrl);
        RequestEntity entity = new ByteArrayRequestEntity(encodedContent);
        post.setRequestEntity(entity);

        try {
            //send request abd get return value
            int statusCode = this.httpClient.executeMethod(post);
            if (statusCode == HttpStatus.SC_OK) {
                // The body is read fully here, before the finally block frees the connection.
                return post.getResponseBody();
            }
            //if status code is not 200. throw exception
            throw new RamException("Failed to get policy from server. httpcode:" + statusCode + " response:" + post.getResponseBodyAsString());

        } finally {
            // Runs on every path and returns the connection to the pool; skipping it would exhaust
            // the pool after maxConnections requests.
            post.releaseConnection();
        }
    }
}
