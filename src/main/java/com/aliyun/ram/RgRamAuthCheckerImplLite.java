/*
 * Sends permission checks and security-token decodes to a remote authorization service as JSON
 * POST requests, and turns the replies into effects, result objects or decoded tokens. Each public
 * method builds a fastjson request body. It goes through invokeMethod, which adds a flag asking
 * for denial detail, and then to RamClient.doRequest, which posts to the base URL plus "/api/"
 * plus the method name. Replies are read with Jackson by parseSingleResponse or
 * parseBatchResponse, or with fastjson for token decoding. All calls share one pooled HTTP client
 * and the token-verification flag, both fixed at construction.
 */
package com.aliyun.ram;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.ram.common.JacksonObjectMapperFactory;
import com.aliyun.ram.common.RequestIdGenerator;
import com.aliyun.ram.evaluator.PolicyEvaluator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overloads come in two styles: the Permisson-spelled ones send no RequestId and return only an
 * effect, while the newer ones generate a request id, parse ids from strings and return
 * RamAuthResult values.
 */
public class RgRamAuthCheckerImplLite {
    private final int CHECK_CODE_PASS = 2001;

    /**
     * decodedStsToken requires the reply's DecodeResult to equal this value; any other result
     * raises MalformedStsTokenException.
     */
    private final int CHECK_CODE_ValidToken = 2002;

    private final int CHECK_CODE_NoPermission = 4001;

    private final int CHECK_CODE_MalformedToken = 4002;

    private final int CHECK_CODE_TokenExpired = 4003;

    private final int CHECK_CODE_ExplicitDeny = 4004;

    private static final Logger logger = LoggerFactory.getLogger(RgRamAuthCheckerImplLite.class);

    private final String USER_AGENT = "RamJavaSdkLite/1.0";

    /**
     * When true, single and batch token checks send VerifySTSToken false; decodedStsToken ignores
     * this flag and always asks for verification.
     */
    private final boolean stsTokenVerificationDisabled;

    /**
     * Holds the HTTP client, base URL and fixed headers; after construction the headers list is
     * only read, so concurrent requests share it.
     */
    private class RamClient {
        private HttpClient client;
        private String ramUrl;
        private List<Header> headers;

        /**
         * timeOut is used for both the connect timeout and the socket read timeout, in
         * milliseconds. maxConnections caps both the per-host and the total pool size, so against
         * one host it is a single limit: with 20, a 21st concurrent request waits for a connection
         * to be released.
         */
        public RamClient(String ramUrl, int timeOut, int maxConnections) {
            MultiThreadedHttpConnectionManager m = new MultiThreadedHttpConnectionManager();
            m.getParams().setDefaultMaxConnectionsPerHost(maxConnections);
            m.getParams().setMaxTotalConnections(maxConnections);
            m.getParams().setConnectionTimeout(timeOut);
            m.getParams().setSoTimeout(timeOut);

            this.client = new HttpClient(m);

            // Set once on the client, so every request carries this user agent.
            this.client.getParams().setParameter("http.useragent", USER_AGENT);
            this.ramUrl = ramUrl;

            // Built once and added to every request; the signature and access key id headers are
            // sent with empty values.
            headers = new ArrayList<Header>();
            headers.add(new Header("RAM-SignatureMethod", "HmacSHA1"));
            headers.add(new Header("RAM-SignatureVersion", "1.0"));
            headers.add(new Header("RAM-Signature", ""));
            headers.add(new Header("RAM-AccessKeyId", ""));
        }

        private List<Header> getHeaders() {
            return headers;
        }

        /**
         * The target URL is ramUrl followed by "/api/" and the method name, so base R and method
         * DecodeSTSToken give R/api/DecodeSTSToken. The HTTP status is not inspected: whatever
         * body comes back is returned, and the JSON parsers decide whether it is usable.
         */
        public String doRequest(String methodName, String requestString) throws IOException {
            String apiUrl = String.format("%s/api/%s", ramUrl, methodName);
            PostMethod method = new PostMethod(apiUrl);
            // Timestamp in whole seconds, made fresh per request; for example 1234567 ms becomes
            // "1234".
            method.addRequestHeader(new Header("RAM-Timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
            List<Header> headerList = getHeaders();
            for (Header header : headerList) {
                method.addRequestHeader(header);
            }

            method.getParams().setContentCharset("UTF-8");
            // The body is encoded as UTF-8 and sent as application/json, so non-ASCII values in
            // requests are not lost.
            method.setRequestEntity(new StringRequestEntity(requestString, "application/json", "UTF-8"));
            try {
                client.executeMethod(method);
                return method.getResponseBodyAsString();
            } finally {
                method.releaseConnection();
            }
        }
    }

    /**
     * The only client instance, shared by every call and closed by shutdown.
     */
    private RamClient ramClient;

    /**
     * Reads the URL, timeout, connection limit and verification flag from the builder once; later
     * changes to the builder have no effect.
     */
    public RgRamAuthCheckerImplLite(RamBuilderLite ramBuilderLite) {
        ramClient = new RamClient(ramBuilderLite.getRamUrl(), ramBuilderLite.getConnectionTimeOut(),
                ramBuilderLite.getMaxConnections());

        ramBuilderLite.getConnectionTimeOut();

        stsTokenVerificationDisabled = ramBuilderLite.isStsTokenVerificationDisabled();
    }

    /**
     * Modifies the caller's JSONObject in place. Every method except DecodeSTSToken gets
     * RequireAccessDeniedDetail set to "true", which asks the service for the denial detail that
     * updateAccessDeniedDetail later parses. IOException from the transport propagates to callers,
     * which wrap it in RamException.
     */
    private String invokeMethod(String methodName, JSONObject request) throws IOException {
        if (!methodName.equals("DecodeSTSToken")) {
            request.put("RequireAccessDeniedDetail", "true");
        }
        return ramClient.doRequest(methodName, request.toJSONString());
    }

    /**
     * A null or empty detail string leaves the response unchanged. A detail that cannot be parsed
     * is only logged as a warning, so a bad detail never fails the permission check itself.
     */
    private void updateAccessDeniedDetail(RamAuthResponse response) {
        if (response.getAccessDeniedDetailString() != null && !response.getAccessDeniedDetailString().isEmpty()) {
            try {
                ObjectMapper objectMapper = JacksonObjectMapperFactory.create();
                AccessDeniedDetailImpl detail = objectMapper.readValue(response.getAccessDeniedDetailString(),
                        AccessDeniedDetailImpl.class);
                response.setAccessDeniedDetail(detail);
            } catch (IOException e) {
                logger.warn("AccessDeniedDetailString is not empty but cannot Parse to Object due to {}", e.getMessage());
            }
        }
    }


    /**
     * The whole body is mapped onto RamAuthResponse. Any read error, including a body that is not
     * JSON, becomes a RamException carrying only the original message.
     */
    private RamAuthResponse parseSingleResponse(String responseString) throws RamException {
        ObjectMapper objectMapper = JacksonObjectMapperFactory.create();

        RamAuthResponse response = null;
        try {
            response = objectMapper.readValue(responseString, RamAuthResponse.class);
            updateAccessDeniedDetail(response);
        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }
        return response;
    }

    /**
     * Needs a top-level AuthResponseList field; for example a body of {} parses fine but still
     * ends in RamException "CheckPermission Failed". The array node is written back to text and
     * read again as a typed list.
     */
    private RamAuthResponseList parseBatchResponse(String responseString) throws RamException {
        ObjectMapper objectMapper = JacksonObjectMapperFactory.create();
        JsonNode node = null;
        try {
            node = objectMapper.readTree(responseString);
        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }

        if (node.get("AuthResponseList") != null) {
            List<RamAuthResponse> responseList = null;
            try {
                responseList = objectMapper.readValue(node.get("AuthResponseList").toString(),
                        new TypeReference<List<RamAuthResponse>>() {
                        });
            } catch (IOException e) {
                throw new RamException(e.getMessage());
            }

            // Each entry gets its denial detail parsed the same way as a single response.
            for (RamAuthResponse response : responseList) {
                updateAccessDeniedDetail(response);
            }

            return new RamAuthResponseList(responseList);
        } else {
            throw new RamException("CheckPermission Failed");
        }
    }

    /**
     * Both ids are sent as decimal strings, so 123 becomes "123". requestId must not be null,
     * because isEmpty is called on it; an empty string leaves RequestId out of the body.
     */
    private RamAuthResponse checkPermissionForSubUserInternal(RgRamAuthRequest authRequest,
            long parentUid, long subuserId, String requestId) throws RamException {
        JSONObject jsonObjectSubUserInfo = new JSONObject();
        jsonObjectSubUserInfo.put("ParentUid", String.valueOf(parentUid));
        jsonObjectSubUserInfo.put("SubUserId", String.valueOf(subuserId));
        JSONObject jsonObject = new JSONObject();
        if (!requestId.isEmpty())
        {
            jsonObject.put("RequestId", requestId);
        }
        jsonObject.put("AuthRequest", authRequest.asMap());
        jsonObject.put("SubUserInfo", jsonObjectSubUserInfo);

        String retString = null;
        try {
            retString = invokeMethod("CheckPermissionForSubUser", jsonObject);
        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }
        return parseSingleResponse(retString);
    }

    /**
     * The token's access key id and security token are sent with VerifySTSToken set to the
     * opposite of stsTokenVerificationDisabled.
     */
    private RamAuthResponse checkPermissionForTokenInternal(RgRamAuthRequest authRequest,
            String accessKeyId, String securityToken, String requestId) throws RamException, MalformedStsTokenException {

        JSONObject jsonObjectStsToken = new JSONObject();
        jsonObjectStsToken.put("VerifySTSToken", !stsTokenVerificationDisabled);
        jsonObjectStsToken.put("AccessKeyId", accessKeyId);
        jsonObjectStsToken.put("SecurityToken", securityToken);

        JSONObject jsonObject = new JSONObject();
        if (!requestId.isEmpty())
        {
            jsonObject.put("RequestId", requestId);
        }
        jsonObject.put("AuthRequest", authRequest.asMap());
        jsonObject.put("STSToken", jsonObjectStsToken);

        String retString = null;
        try {
            retString = invokeMethod("CheckPermissionForToken", jsonObject);
        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }

        RamAuthResponse response = parseSingleResponse(retString);


        // Result codes 4002 and 4003 are turned into exceptions here, so callers of the
        // single-token check never receive an effect for a malformed or expired token.
        checkForMalformedStsToken(response);
        return response;
    }

    /**
     * Passes an empty request id, so the body carries no RequestId.
     */
    public PolicyEvaluator.Effect checkPermissonForSubUser(RgRamAuthRequest authRequest, long parentUid, long subuserId)
            throws RamException {
        return checkPermissonForSubUser(authRequest, parentUid, subuserId, "");
    }

    public PolicyEvaluator.Effect checkPermissonForSubUser(RgRamAuthRequest authRequest, long parentUid, long subuserId,
            String requestId) throws RamException {
        RamAuthResponse response = checkPermissionForSubUserInternal(authRequest, parentUid, subuserId, requestId);
        return response.getEffect();
    }

    public PolicyEvaluator.Effect checkPermissonForToken(RgRamAuthRequest authRequest, String accessKeyId,
            String securityToken) throws RamException, MalformedStsTokenException {
        return checkPermissonForToken(authRequest, accessKeyId, securityToken, "");
    }

    public PolicyEvaluator.Effect checkPermissonForToken(RgRamAuthRequest authRequest, String accessKeyId,
            String securityToken, String requestId)
            throws RamException, MalformedStsTokenException {
        RamAuthResponse response = checkPermissionForTokenInternal(authRequest, accessKeyId, securityToken, requestId);
        return response.getEffect();
    }

    /**
     * Always throws; this checker keeps no policies locally.
     */
    public String getPolicyString(long parentUid, long subUserId) throws RamException {
        throw new RamException("no policy in RamAuthCheckerImplLite");
    }

    public DecodedStsToken decodedStsToken(String stsAccessKeyId, String securityToken)
            throws MalformedStsTokenException, RamException {
        return decodedStsToken(stsAccessKeyId, securityToken, "");
    }

    /**
     * Unlike the permission checks, verification is always requested here and the reply is read
     * with fastjson. A body that is not JSON would surface as fastjson's unchecked JSONException
     * rather than RamException.
     */
    public DecodedStsToken decodedStsToken(String stsAccessKeyId, String securityToken, String requestId)
            throws MalformedStsTokenException, RamException {
        JSONObject jsonObjectStsToken = new JSONObject();
        jsonObjectStsToken.put("VerifySTSToken", true);
        jsonObjectStsToken.put("AccessKeyId", stsAccessKeyId);
        jsonObjectStsToken.put("SecurityToken", securityToken);

        JSONObject jsonObject = new JSONObject();
        if (!requestId.isEmpty())
        {
            jsonObject.put("RequestId", requestId);
        }
        jsonObject.put("STSToken", jsonObjectStsToken);

        String retString = null;
        try {
            retString = invokeMethod("DecodeSTSToken", jsonObject);
        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }

        JSONObject responseJson = JSON.parseObject(retString);

        // Both keys must be present; a missing key and a wrong DecodeResult raise the same
        // message, so callers cannot tell the two cases apart.
        if (!responseJson.containsKey("DecodeResult") || !responseJson.containsKey("DecodedTokenParameters")) {
            throw new MalformedStsTokenException("Decode sts token failed");
        }
        // For example, a DecodeResult of 4002 fails here, while 2002 lets decoding continue.
        if (CHECK_CODE_ValidToken != responseJson.getIntValue("DecodeResult")) {
            throw new MalformedStsTokenException("Decode sts token failed");
        }
        // DecodedTokenParameters is read back as a string and parsed a second time into its own
        // type.
        DecodedTokenParameters decodedTokenParameters = JSON.parseObject(responseJson.getString("DecodedTokenParameters"),
                DecodedTokenParameters.class);
        DecodedStsToken decodedStsToken = new DecodedStsToken();
        // Account BID and UID must be decimal strings; a non-numeric or missing value makes
        // Long.parseLong throw an unchecked NumberFormatException.
        decodedStsToken.setAccountBid(Long.parseLong(decodedTokenParameters.getAccountBID()));
        decodedStsToken.setAccountUid(Long.parseLong(decodedTokenParameters.getAccountUID()));
        // Grantor id and player uid are always left null, since the decode reply does not provide
        // them here.
        decodedStsToken.setGrantorId(null);
        decodedStsToken.setExpireDate(decodedTokenParameters.getExpireDate());
        decodedStsToken.setMfaAuthenticated(decodedTokenParameters.getMultiFactorAuthenticated());
        decodedStsToken.setPlayerUid(null);
        decodedStsToken.setRoleName(decodedTokenParameters.getRoleName());
        decodedStsToken.setPolicy(decodedTokenParameters.getPolicy());

        // Token type is matched by exact, case-sensitive string equality. StringUtils.equals
        // accepts null, so a missing type falls into the last branch. AssumedRoleUser also needs a
        // numeric RoleId, and ImpersonatedUser a numeric UserId. FederatedUser copies only the
        // principal fields.
        if (StringUtils.equals(decodedTokenParameters.getTokenType(), "AssumedRoleUser")) {
            decodedStsToken.setTokenType(DecodedStsToken.TokenType.AssumedRoleUser);
            decodedStsToken.setRoleId(Long.parseLong(decodedTokenParameters.getRoleId()));
            decodedStsToken.setTokenPrincipalId(decodedTokenParameters.getTokenPrincipalId());
            decodedStsToken.setTokenPrincipalName(decodedTokenParameters.getTokenPrincipalName());
        } else if (StringUtils.equals(decodedTokenParameters.getTokenType(), "ImpersonatedUser")) {
            decodedStsToken.setTokenType(DecodedStsToken.TokenType.ImpersonatedUser);
            decodedStsToken.setUserId(Long.parseLong(decodedTokenParameters.getUserId()));
            decodedStsToken.setTokenPrincipalId(decodedTokenParameters.getTokenPrincipalId());
            decodedStsToken.setTokenPrincipalName(decodedTokenParameters.getTokenPrincipalName());
        } else if (StringUtils.equals(decodedTokenParameters.getTokenType(), "FederatedUser")) {
            decodedStsToken.setTokenType(DecodedStsToken.TokenType.FederatedUser);
            decodedStsToken.setTokenPrincipalId(decodedTokenParameters.getTokenPrincipalId());
            decodedStsToken.setTokenPrincipalName(decodedTokenParameters.getTokenPrincipalName());
        } else {
            // An unrecognised or missing type gives principal id and name "Unknown" and a null
            // token type, not an exception.
            decodedStsToken.setTokenPrincipalId("Unknown");
            decodedStsToken.setTokenPrincipalName("Unknown");
            decodedStsToken.setTokenType(null);
        }
        return decodedStsToken;
    }

    public RamAuthResponseList batchCheckPermissionForSubUser(RgRamAuthRequestList ramAuthRequestList, long parentUid,
            long subUserId) throws RamException {
        return batchCheckPermissionForSubUser(ramAuthRequestList, parentUid, subUserId, "");
    }

    /**
     * Sends one request for the whole list; the sub-user ids are formatted as in the single check.
     */
    public RamAuthResponseList batchCheckPermissionForSubUser(RgRamAuthRequestList ramAuthRequestList,
            long parentUid, long subUserId, String requestId) throws RamException {
        JSONObject jsonObjectSubUserInfo = new JSONObject();
        jsonObjectSubUserInfo.put("ParentUid", String.valueOf(parentUid));
        jsonObjectSubUserInfo.put("SubUserId", String.valueOf(subUserId));
        JSONObject jsonObject = new JSONObject();
        if (!requestId.isEmpty())
        {
            jsonObject.put("RequestId", requestId);
        }
        jsonObject.put("SubUserInfo", jsonObjectSubUserInfo);
        JSONArray jsonArray = new JSONArray();
        // Each request's map is copied into its own JSONObject, and the array keeps the list's
        // order.
        for (RgRamAuthRequest ramAuthRequest : ramAuthRequestList.getRamAuthRequestList()) {
            JSONObject tmp = new JSONObject();
            tmp.putAll(ramAuthRequest.asMap());
            jsonArray.add(tmp);
        }
        jsonObject.put("AuthRequestList", jsonArray);

        String retString = null;
        try {
            retString = invokeMethod("BatchCheckPermissionForSubUser", jsonObject);
        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }

        return parseBatchResponse(retString);
    }

    public RamAuthResponseList batchCheckPermissionForToken(RgRamAuthRequestList ramAuthRequestList, String accessKeyId,
            String securityToken) throws RamException, MalformedStsTokenException {
        return batchCheckPermissionForToken(ramAuthRequestList, accessKeyId, securityToken, "");
    }

    /**
     * Unlike the single token check, this path does not call checkForMalformedStsToken, so
     * per-entry 4002 or 4003 results stay in the returned list instead of being thrown.
     */
    public RamAuthResponseList batchCheckPermissionForToken(RgRamAuthRequestList ramAuthRequestList,
            String accessKeyId, String securityToken, String requestId) throws RamException, MalformedStsTokenException {
        JSONObject jsonObjectStsToken = new JSONObject();
        jsonObjectStsToken.put("VerifySTSToken", !stsTokenVerificationDisabled);
        jsonObjectStsToken.put("AccessKeyId", accessKeyId);
        jsonObjectStsToken.put("SecurityToken", securityToken);

        JSONArray jsonArray = new JSONArray();
        for (RgRamAuthRequest ramAuthRequest : ramAuthRequestList.getRamAuthRequestList()) {
            JSONObject tmp = new JSONObject();
            tmp.putAll(ramAuthRequest.asMap());
            jsonArray.add(tmp);
        }

        JSONObject jsonObject = new JSONObject();
        if (!requestId.isEmpty())
        {
            jsonObject.put("RequestId", requestId);
        }
        jsonObject.put("STSToken", jsonObjectStsToken);
        jsonObject.put("AuthRequestList", jsonArray);

        String retString = null;
        try {
            retString = invokeMethod("BatchCheckPermissionForToken", jsonObject);
        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }

        return parseBatchResponse(retString);
    }

    /**
     * Compares the result as a string, so a numeric 4002 only matches if the parsed response
     * yields the text "4002". Only MalformedStsTokenException is declared, so
     * ExpiredStsTokenException must be a subtype of it or unchecked.
     */
    private void checkForMalformedStsToken(RamAuthResponse authResponse) throws MalformedStsTokenException {
        String result = authResponse.getCheckPermissionResult();
        if (result.equals("4002")) {
            throw new MalformedStsTokenException("4002 MalformedToken");
        }
        if (result.equals("4003")) {
            throw new ExpiredStsTokenException("4003 TokenExpired");
        }
    }

    /**
     * Supplies a fresh request id for the overloads that do not take one.
     */
    private String generateUUID() {
        return RequestIdGenerator.next();
    }

    /**
     * Entries are added in the map's iteration order, each together with its key.
     */
    private RgRamAuthRequestList convertAuthRequestMapToRequestList(Map<String, RgRamAuthRequest> authRequests) {
        RgRamAuthRequestList authRequestList = new RgRamAuthRequestList();
        for (Map.Entry<String, RgRamAuthRequest> entry : authRequests.entrySet()) {
            authRequestList.add(entry.getValue(), entry.getKey());
        }
        return authRequestList;
    }

    /**
     * Builds one result for each key in the effect map, pairing that key's effect with the denial
     * detail of the response looked up by the same key. The second constructor argument is always
     * the empty string.
     */
    private Map<String, RamAuthResult> convertAuthResponseListToResultMap(RamAuthResponseList responseList) {
        Map<String, PolicyEvaluator.Effect> effectMap = responseList.getEffectMap();
        HashMap<String, RamAuthResult> resultMap = new HashMap<String, RamAuthResult>();
        for (Map.Entry<String, PolicyEvaluator.Effect> entry : effectMap.entrySet()) {
            RamAuthResponse response = responseList.getRamAuthResponseById(entry.getKey());
            resultMap.put(entry.getKey(), new RamAuthResult(entry.getValue(), "", response.getAccessDeniedDetail(),
                    response.getAccessDeniedDetailString()));
        }
        return resultMap;
    }

    /**
     * Ids arrive as strings and are parsed with Long.parseLong, so a value like "abc" throws
     * NumberFormatException before any request is sent.
     */
    public RamAuthResult checkPermissionForSubUser(RgRamAuthRequest authRequest, String parentUid, String subUserId)
            throws RamException {
        return checkPermissionForSubUser(authRequest, parentUid, subUserId, generateUUID());
    }

    public RamAuthResult checkPermissionForSubUser(RgRamAuthRequest authRequest, String parentUid, String subUserId,
            String requestId) throws RamException {
        RamAuthResponse response = checkPermissionForSubUserInternal(authRequest, Long.parseLong(parentUid),
                Long.parseLong(subUserId), requestId);
        RamAuthResult result = new RamAuthResult(response.getEffect(), "", response.getAccessDeniedDetail(),
                response.getAccessDeniedDetailString());
        return result;
    }

    public RamAuthResult checkPermissionForToken(RgRamAuthRequest authRequest, String accessKeyId,
            String securityToken) throws RamException, MalformedStsTokenException {
        return checkPermissionForToken(authRequest, accessKeyId, securityToken, generateUUID());
    }

    /**
     * Same exception behaviour as the single token check: 4002 and 4003 results are raised before
     * a RamAuthResult is built.
     */
    public RamAuthResult checkPermissionForToken(RgRamAuthRequest authRequest, String accessKeyId, String securityToken,
            String requestId) throws RamException, MalformedStsTokenException {
        RamAuthResponse response = checkPermissionForTokenInternal(authRequest, accessKeyId, securityToken, requestId);
        RamAuthResult result = new RamAuthResult(response.getEffect(), "", response.getAccessDeniedDetail(),
                response.getAccessDeniedDetailString());
        return result;
    }

    public Map<String, RamAuthResult> batchCheckPermissionForSubUser(Map<String, RgRamAuthRequest> authRequests,
            String parentUid,
            String subUserId) throws RamException {
        return batchCheckPermissionForSubUser(authRequests, parentUid, subUserId, generateUUID());
    }

    /**
     * Converts map to list, makes a single batch call and converts the responses back into a map
     * keyed the same way as the input.
     */
    public Map<String, RamAuthResult> batchCheckPermissionForSubUser(Map<String, RgRamAuthRequest> authRequests,
            String parentUid, String subUserId, String requestId) throws RamException {
        RgRamAuthRequestList authRequestList = convertAuthRequestMapToRequestList(authRequests);
        RamAuthResponseList responseList = batchCheckPermissionForSubUser(authRequestList, Long.parseLong(parentUid),
                Long.parseLong(subUserId), requestId);
        return convertAuthResponseListToResultMap(responseList);
    }

    public Map<String, RamAuthResult> batchCheckPermissionForToken(Map<String, RgRamAuthRequest> authRequests,
            String accessKeyId,
            String securityToken) throws RamException, MalformedStsTokenException {
        return batchCheckPermissionForToken(authRequests, accessKeyId, securityToken, generateUUID());
    }

    /**
     * Per-entry malformed or expired token results come back inside the map rather than as
     * exceptions, because the list-based batch call does not check them.
     */
    public Map<String, RamAuthResult> batchCheckPermissionForToken(Map<String, RgRamAuthRequest> authRequests,
            String accessKeyId, String securityToken, String requestId) throws RamException, MalformedStsTokenException {
        RgRamAuthRequestList authRequestList = convertAuthRequestMapToRequestList(authRequests);
        RamAuthResponseList responseList = batchCheckPermissionForToken(authRequestList, accessKeyId, securityToken,
                requestId);
        return convertAuthResponseListToResultMap(responseList);
    }

    /**
     * The cast is needed because getHttpConnectionManager returns the interface type; this closes
     * the connections of the pool that every request of this checker shares.
     */
    public void shutdown() throws InterruptedException {
        // 关闭连接池
        ((MultiThreadedHttpConnectionManager) ramClient.client.getHttpConnectionManager()).shutdown();
    }

}
