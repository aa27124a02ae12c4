/*
 * Sends every permission check and token decode to a remote RAM HTTP API and turns the JSON
 * replies into effects, results or a decoded token. Each public overload fills in a default
 * request id where the caller gave none: an empty string for the ones returning an Effect or
 * taking a plain RamAuthRequestList, and a generated id for most others. The overload then calls
 * the extension processor's pre-hook and builds a fastjson body. invokeMethod adds the
 * access-denied-detail flag, and the inner RamClient POSTs the body to ramUrl/api/<method>.
 * Replies are parsed with Jackson into RamAuthResponse objects, or with fastjson for token
 * decoding. The only shared state is the single RamClient with its connection pool and two
 * settings fixed at construction; shutdown closes the extension processor first and then the pool.
 */
package com.aliyun.ram;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.ram.common.ConfigItemKeyEnum;
import com.aliyun.ram.common.JacksonObjectMapperFactory;
import com.aliyun.ram.common.RequestIdGenerator;
import com.aliyun.ram.evaluator.PolicyEvaluator;
import com.aliyun.ram.ext.RamAuthExtBatchProcessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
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
 * Instances come from the protected constructor, which reads every setting from a RamBuilderLite;
 * all per-call data lives in locals, so concurrent calls share only the HTTP client and the two
 * final settings.
 */
public class RamAuthCheckerImplLite implements RamAuthChecker {

    // 下面这些结果码是来自 RAM 服务的
    // 鉴权通过
    private final int CHECK_CODE_PASS = 2001;
    // STS Token 合法
    private final int CHECK_CODE_ValidToken = 2002;
    // NoPermission
    private final int CHECK_CODE_NoPermission = 4001;
    // 畸形 token
    private final int CHECK_CODE_MalformedToken = 4002;
    // 过期 token
    private final int CHECK_CODE_TokenExpired = 4003;
    // 显式拒绝
    private final int CHECK_CODE_ExplicitDeny = 4004;

    private static final Logger logger = LoggerFactory.getLogger(RamAuthCheckerImplLite.class);
    /**
     * Passed to HttpClient as the http.useragent parameter, so every POST made through RamClient
     * carries it.
     */
    private final String USER_AGENT = "RamJavaSdkLite/1.0";

    /**
     * When true, check requests send VerifySTSToken=false; decodedStsToken ignores this flag and
     * always sends true.
     */
    private final boolean stsTokenVerificationDisabled;

    /**
     * The pre-hooks run before each request is serialized and sent, and receive the same request
     * objects and request id; if a hook throws, no HTTP call is made for that check. Its shutdown
     * is called from shutdown().
     */
    private final RamAuthExtBatchProcessor ramAuthExtBatchProcessor;

    /**
     * Created once in the constructor and shared by every call.
     */
    private RamClient ramClient;

    /**
     * A non-static inner class, so it can read the outer instance's USER_AGENT; it holds one
     * HttpClient backed by a pooled, multithreaded connection manager.
     */
    private class RamClient {
        private HttpClient client;
        private String ramUrl;
        /**
         * Fixed headers built once in the constructor and added to every POST; no method changes
         * the list after construction.
         */
        private List<Header> headers;

        /**
         * timeOut is used both as the connection timeout and the socket read timeout, in the
         * milliseconds Commons HttpClient expects. maxConnections caps both the per-host and the
         * total pool, so for a single RAM host the two limits match. For example, 20 allows 20
         * concurrent requests, and a 21st waits for a connection to be released.
         */
        public RamClient(String ramUrl, int timeOut, int maxConnections) {
            // The multithreaded manager lets concurrent checks share one HttpClient instead of
            // opening a client per call.
            MultiThreadedHttpConnectionManager m = new MultiThreadedHttpConnectionManager();
            m.getParams().setDefaultMaxConnectionsPerHost(maxConnections);
            m.getParams().setMaxTotalConnections(maxConnections);
            m.getParams().setConnectionTimeout(timeOut);
            m.getParams().setSoTimeout(timeOut);
            client = new HttpClient(m);
            client.getParams().setParameter("http.useragent", USER_AGENT);

            this.ramUrl = ramUrl;

            // Only the signature method and version headers carry fixed values here; the
            // per-request timestamp is added in doRequest, not stored in this list.
            headers = new ArrayList<Header>();
            headers.add(new Header("RAM-SignatureMethod", "HmacSHA1"));

            headers.add(new Header("RAM-SignatureVersion", "1.0"));
            headers.add(new Header("RAM-Signature", ""));
            headers.add(new Header("RAM-AccessKeyId", ""));
        }

        /**
         * Returns the shared list itself, not a copy, so callers must only read it.
         */
        private List<Header> getHeaders() {
            return headers;
        }

        /**
         * Builds the URL as ramUrl, then /api/, then methodName, so a method name M is posted to
         * R/api/M for a ramUrl of R. It returns the response body text. The HTTP status is not
         * inspected; whatever body comes back goes to the caller's JSON parsing, which decides
         * success.
         */
        public String doRequest(String methodName, String requestString) throws IOException {
            String apiUrl = String.format("%s/api/%s", ramUrl, methodName);
            PostMethod method = new PostMethod(apiUrl);
            // Computed per call in whole seconds by integer division; for example, 12345678 ms
            // becomes 12345.
            method.addRequestHeader(new Header("RAM-Timestamp", String.valueOf(System.currentTimeMillis() / 1000)));

            List<Header> headerList = getHeaders();
            for (Header header : headerList) {
                method.addRequestHeader(header);
            }
            // Both the content charset and the entity encoding are UTF-8, so non-ASCII values in
            // request maps are encoded the same way on both layers.
            method.getParams().setContentCharset("UTF-8");
            method.setRequestEntity(new StringRequestEntity(requestString, "application/json", "UTF-8"));
            try {
                // An IOException from sending or from reading the body propagates to the caller,
                // and every caller wraps it in RamException.
                client.executeMethod(method);
                // The body is read before the finally block runs, so the returned string does not
                // depend on the connection after it is released.
                return method.getResponseBodyAsString();
            } finally {
                // Returning the connection to the pool on success and on failure keeps the
                // maxConnections limit from being used up by finished requests, which would make
                // later calls wait.
                method.releaseConnection();
            }
        }
    }

    /**
     * The URL, timeout and pool size go to RamClient; the verification flag and the extension
     * processor are read once here and never change afterwards.
     */
    protected RamAuthCheckerImplLite(RamBuilderLite ramBuilderLite) {
        ramClient = new RamClient(ramBuilderLite.getRamUrl(),
                ramBuilderLite.getConnectionTimeOut(),
                ramBuilderLite.getMaxConnections());
        stsTokenVerificationDisabled = ramBuilderLite.isStsTokenVerificationDisabled();
        ramAuthExtBatchProcessor = ramBuilderLite.getRamAuthExtendProcessor();

    }

    /**
     * Adds a key to the caller's JSONObject before serializing it; every caller builds a fresh
     * object per call, so the added key never carries over to another request.
     */
    private String invokeMethod(String methodName, JSONObject request) throws IOException {
        // 在使用 DecodeSTSToken API 时，不会携带 RequireAccessDeniedDetail 关键字，其他所有 API 接口在进行鉴权的同时，会通过该关键字获取鉴权失败详情，进行异常处理
        if (!methodName.equals("DecodeSTSToken")) {
            // The value is the string "true", not a JSON boolean. DecodeSTSToken requests go out
            // without this key.
            request.put("RequireAccessDeniedDetail","true");
        }
        // Serialization must come after the put above, or the flag would be missing from the body.
        return ramClient.doRequest(methodName, request.toJSONString());
    }

    /**
     * 把鉴权失败信息的 key:value 对解析到 response.accessDeniedDetail 字段，以供使用
     */
    private void updateAccessDeniedDetail(RamAuthResponse response) {
        // A null or empty detail string leaves the response's accessDeniedDetail as
        // deserialization set it. A detail string that does not parse is logged at warn level and
        // swallowed, so a bad detail never fails the permission check; the raw string stays
        // available through getAccessDeniedDetailString.
        if (response.getAccessDeniedDetailString() != null && !response.getAccessDeniedDetailString().isEmpty()) {
            try {
                AccessDeniedDetailImpl detail =
                        JacksonObjectMapperFactory.create().readValue(response.getAccessDeniedDetailString(), AccessDeniedDetailImpl.class);
                response.setAccessDeniedDetail(detail);
            } catch (IOException e) {
                logger.warn("AccessDeniedDetailString is not empty but cannot Parse to Object due to {}", e.getMessage());
            }
        }
    }

    /**
     * 解析非批量鉴权 API 请求的响应体
     */
    private RamAuthResponse parseSingleResponse(String responseString) throws RamException {
        // A new mapper comes from the factory on each call, so no mapper state is shared between
        // requests.
        ObjectMapper objectMapper = JacksonObjectMapperFactory.create();
        try {
            // A body that Jackson cannot map, such as non-JSON text, becomes a RamException that
            // carries only Jackson's message.
            RamAuthResponse response = objectMapper.readValue(responseString, RamAuthResponse.class);
            // The detail is parsed before returning, so callers see the structured detail whenever
            // its string was valid JSON.
            updateAccessDeniedDetail(response);
            return response;
        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }
    }

    /**
     * 解析批量鉴权 API 请求的响应体
     */
    private RamAuthResponseList parseBatchResponse(String responseString) throws RamException {
        ObjectMapper objectMapper = JacksonObjectMapperFactory.create();
        JsonNode node;
        try {
            // The body is read as a tree first, so the presence of the list key can be checked
            // before typed mapping.
            node = objectMapper.readTree(responseString);

        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }

        // A well-formed reply without AuthResponseList, such as an error object, fails with the
        // fixed message "CheckPermission Failed" rather than producing an empty list.
        if (null == node.get("AuthResponseList")) {
            throw new RamException("CheckPermission Failed");
        }
        List<RamAuthResponse> responseList;
        try {
            // The array node is written back to text and read again as a typed list. A mapping
            // failure at this step also becomes a RamException.
            responseList = objectMapper.readValue(node.get("AuthResponseList").toString(),
                    new TypeReference<List<RamAuthResponse>>() {});
        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }
        // Each element gets its access-denied detail parsed; elements keep the order of the
        // service's array.
        for (RamAuthResponse response : responseList) {
            updateAccessDeniedDetail(response);
        }
        return new RamAuthResponseList(responseList);
    }

    /**
     * Shared core of the single sub-user checks that take a RamAuthRequest. It sends one
     * AuthRequest together with SubUserInfo to CheckPermissionForSubUser and returns the parsed
     * response; the pre-hook receives a one-element list.
     */
    private RamAuthResponse checkPermissionForSubUserInternal(RamAuthRequest authRequest,
                                                              long parentUid,
                                                              long subuserId,
                                                              String requestId)
            throws RamException {

        // 通知用户数据集成扩展
        // 检查子用户鉴权前的切面处理步骤
        ramAuthExtBatchProcessor.callPreCheckPermissionForSubUserProcessor(Collections.singletonList(authRequest),
                String.valueOf(parentUid),
                String.valueOf(subuserId),
                requestId);

        JSONObject jsonObjectSubUserInfo = new JSONObject();
        // Ids are sent as decimal strings; for example, parentUid 123 becomes "123".
        jsonObjectSubUserInfo.put("ParentUid", String.valueOf(parentUid));
        jsonObjectSubUserInfo.put("SubUserId", String.valueOf(subuserId));

        JSONObject jsonObject = new JSONObject();
        // The RequestId key is left out entirely when requestId is empty, which is what the
        // Effect-returning overloads pass. requestId must not be null, because isEmpty is called
        // on it.
        if (!requestId.isEmpty()) {
            jsonObject.put("RequestId", requestId);
        }
        jsonObject.put("AuthRequest", authRequest.asMap());
        jsonObject.put("SubUserInfo", jsonObjectSubUserInfo);

        String retString;
        try {
            retString = invokeMethod("CheckPermissionForSubUser", jsonObject);
        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }

        // The raw reply is logged at debug level before parsing, so it is visible even when
        // parsing then throws.
        logger.debug("[RamSDKTagAuthDebugLog]after checkPermissonForSubUser, params: response={}",
                retString);

        return parseSingleResponse(retString);
    }

    /**
     * Same flow as the sub-user core, but with an STSToken block in place of SubUserInfo. After
     * parsing, the malformed and expired result codes become exceptions, so callers only get an
     * effect for other codes.
     */
    private RamAuthResponse checkPermissionForTokenInternal(RamAuthRequest authRequest,
                                                            String accessKeyId,
                                                            String securityToken,
                                                            String requestId)
            throws RamException, MalformedStsTokenException {
        List<RamAuthRequest> ramAuthRequests = Collections.singletonList(authRequest);

        // 通知用户数据集成扩展
        // 检查 STS 鉴权前的切面处理步骤
        ramAuthExtBatchProcessor.callPreCheckPermissionForTokenProcessor(ramAuthRequests, accessKeyId, securityToken, requestId);

        JSONObject jsonObjectStsToken = new JSONObject();
        // Inverts the configured flag; with verification disabled the service is sent
        // VerifySTSToken=false.
        jsonObjectStsToken.put("VerifySTSToken", !stsTokenVerificationDisabled);
        jsonObjectStsToken.put("AccessKeyId", accessKeyId);
        jsonObjectStsToken.put("SecurityToken", securityToken);

        JSONObject jsonObject = new JSONObject();
        if (!requestId.isEmpty()) {
            jsonObject.put("RequestId", requestId);
        }
        jsonObject.put("AuthRequest", authRequest.asMap());
        jsonObject.put("STSToken", jsonObjectStsToken);

        String retString;
        try {
            retString = invokeMethod("CheckPermissionForToken", jsonObject);
        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }

        logger.debug("[RamSDKTagAuthDebugLog]after checkPermissonForToken, params: response={}",
                retString);
        RamAuthResponse response = parseSingleResponse(retString);
        // Has to run after parsing, because it reads the result code from the parsed response.
        checkForMalformedStsToken(response);
        return response;
    }

    @Override
    public PolicyEvaluator.Effect checkPermissonForSubUser(RamAuthRequest authRequest,
                                                           long parentUid, long subuserId) throws RamException {
        // Passes an empty request id, so the body carries no RequestId; the
        // RamAuthResult-returning overloads generate one instead.
        return checkPermissonForSubUser(authRequest, parentUid, subuserId, "");
    }

    @Override
    public PolicyEvaluator.Effect checkPermissonForSubUser(RamAuthRequest authRequest,
                                                           long parentUid, long subuserId,
                                                           String requestId) throws RamException {
        RamAuthResponse response = checkPermissionForSubUserInternal(authRequest, parentUid, subuserId, requestId);
        return response.getEffect();
    }

    @Override
    public PolicyEvaluator.Effect checkPermissonForSubUser(MultiVersionRamAuthRequest authRequest,
                                                           long parentUid, long subuserId) throws RamException {
        // Delegates with an empty request id to the overload below, which converts the numeric ids
        // to strings; the string overload then parses them back to long.
        return checkPermissonForSubUser(authRequest, parentUid, subuserId, "");

    }

    @Override
    public PolicyEvaluator.Effect checkPermissonForSubUser(MultiVersionRamAuthRequest authRequest,
                                                           long parentUid,
                                                           long subuserId,
                                                           String requestId) throws RamException {
        // Goes through the multi-version RamAuthResult path and keeps only the effect, dropping
        // any access-denied detail.
        RamAuthResult ramAuthResult = checkPermissionForSubUser(authRequest, String.valueOf(parentUid), String.valueOf(subuserId), requestId);
        return ramAuthResult.getEffect();
    }

    @Override
    public PolicyEvaluator.Effect checkPermissonForToken(RamAuthRequest authRequest,
                                                         String accessKeyId, String securityToken)
            throws RamException, MalformedStsTokenException {
        // Passes an empty request id, so no RequestId key is sent.
        return checkPermissonForToken(authRequest, accessKeyId, securityToken, "");
    }

    @Override
    public PolicyEvaluator.Effect checkPermissonForToken(RamAuthRequest authRequest,
                                                         String accessKeyId,
                                                         String securityToken, String requestId)
            throws RamException, MalformedStsTokenException{
        // Malformed or expired token codes surface as exceptions from the internal call rather
        // than as an effect.
        RamAuthResponse response = checkPermissionForTokenInternal(authRequest, accessKeyId, securityToken, requestId);
        return response.getEffect();
    }

    @Override
    public PolicyEvaluator.Effect checkPermissonForToken(MultiVersionRamAuthRequest authRequest,
                                                         String accessKeyId,
                                                         String securityToken)
            throws RamException, MalformedStsTokenException {
        // Passes an empty request id. The overload below goes through checkPermissionForToken for
        // multi-version requests, so malformed and expired handling applies there too.
        return checkPermissonForToken(authRequest, accessKeyId, securityToken, "");
    }

    @Override
    public PolicyEvaluator.Effect checkPermissonForToken(MultiVersionRamAuthRequest authRequest,
                                                         String accessKeyId,
                                                         String securityToken, String requestId)
            throws RamException, MalformedStsTokenException{
        RamAuthResult ramAuthResult = checkPermissionForToken(authRequest, accessKeyId, securityToken, requestId);
        return ramAuthResult.getEffect();
    }

    @Override
    public String getPolicyString(long parentUid, long subUserId) throws RamException {
        // This implementation holds no policy text, so the method always throws and callers must
        // handle the RamException.
        throw new RamException("no policy in RamAuthCheckerImplLite");
    }

    @Override
    public DecodedStsToken decodedStsToken(String stsAccessKeyId, String securityToken)
            throws MalformedStsTokenException, RamException {
        // Passes an empty request id, so the decode request carries no RequestId.
        return decodedStsToken(stsAccessKeyId, securityToken, "");
    }

    @Override
    public DecodedStsToken decodedStsToken(String stsAccessKeyId, String securityToken, String requestId)
            throws MalformedStsTokenException, RamException {
        // 通知用户数据集成扩展
        // 解析 STSToken 鉴权前的切面处理步骤
        ramAuthExtBatchProcessor.callPreDecodedStsTokenForTokenProcessor(stsAccessKeyId, securityToken, requestId);

        JSONObject jsonObjectStsToken = new JSONObject();
        // Always asks the service to verify the token, whatever stsTokenVerificationDisabled says.
        jsonObjectStsToken.put("VerifySTSToken", true);
        jsonObjectStsToken.put("AccessKeyId", stsAccessKeyId);
        jsonObjectStsToken.put("SecurityToken", securityToken);

        JSONObject jsonObject = new JSONObject();
        if (!requestId.isEmpty()) {
            jsonObject.put("RequestId", requestId);
        }
        jsonObject.put("STSToken", jsonObjectStsToken);

        String retString;
        try {
            // invokeMethod skips the access-denied-detail flag for this method name.
            retString = invokeMethod("DecodeSTSToken", jsonObject);
        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }

        // This reply is parsed with fastjson, not Jackson; a body that is not a JSON object fails
        // inside fastjson with its own runtime exception, not a RamException.
        JSONObject responseJson = JSON.parseObject(retString);

        // Both keys must be present; a reply lacking either is reported as a malformed token.
        if (!responseJson.containsKey("DecodeResult") ||
                !responseJson.containsKey("DecodedTokenParameters")) {
            throw new MalformedStsTokenException("Decode sts token failed");
        }

        // Only code 2002 counts as success. Any other result, including 4003 for an expired token,
        // also raises MalformedStsTokenException here rather than the expired-token exception used
        // by the check paths.
        if (CHECK_CODE_ValidToken != responseJson.getIntValue("DecodeResult")) {
            throw new MalformedStsTokenException("Decode sts token failed");
        }

        // The nested parameters are read as a string and parsed again into the bean.
        DecodedTokenParameters decodedTokenParameters =
                JSON.parseObject(responseJson.getString("DecodedTokenParameters"),
                        DecodedTokenParameters.class);

        DecodedStsToken decodedStsToken = new DecodedStsToken();
        // AccountBID and AccountUID must be decimal strings; Long.parseLong throws an unchecked
        // NumberFormatException if either is missing or not numeric.
        decodedStsToken.setAccountBid(Long.parseLong(decodedTokenParameters.getAccountBID()));
        decodedStsToken.setAccountUid(Long.parseLong(decodedTokenParameters.getAccountUID()));
        // The grantor is always set to null in this implementation.
        decodedStsToken.setGrantorId(null);
        decodedStsToken.setExpireDate(decodedTokenParameters.getExpireDate());
        decodedStsToken.setMfaAuthenticated(decodedTokenParameters.getMultiFactorAuthenticated());
        // PlayerAccountId is optional; when it is absent the player uid is left unset instead of
        // failing the parse.
        if (null != decodedTokenParameters.getPlayerAccountId()) {
            decodedStsToken.setPlayerUid(Long.parseLong(decodedTokenParameters.getPlayerAccountId()));
        }
        decodedStsToken.setRoleName(decodedTokenParameters.getRoleName());
        decodedStsToken.setPolicy(decodedTokenParameters.getPolicy());
        // StringUtils.equals is null-safe, so a missing TokenType falls through to the final else.
        // An AssumedRoleUser token also needs a numeric RoleId.
        if (StringUtils.equals(decodedTokenParameters.getTokenType(), "AssumedRoleUser")) {
            decodedStsToken.setTokenType(DecodedStsToken.TokenType.AssumedRoleUser);
            decodedStsToken.setRoleId(Long.parseLong(decodedTokenParameters.getRoleId()));
            decodedStsToken.setTokenPrincipalId(decodedTokenParameters.getTokenPrincipalId());
            decodedStsToken.setTokenPrincipalName(decodedTokenParameters.getTokenPrincipalName());
        } else if (StringUtils.equals(decodedTokenParameters.getTokenType(), "ImpersonatedUser")) {
            decodedStsToken.setTokenType(DecodedStsToken.TokenType.ImpersonatedUser);
            // An ImpersonatedUser token needs a numeric UserId.
            decodedStsToken.setUserId(Long.parseLong(decodedTokenParameters.getUserId()));
            decodedStsToken.setTokenPrincipalId(decodedTokenParameters.getTokenPrincipalId());
            decodedStsToken.setTokenPrincipalName(decodedTokenParameters.getTokenPrincipalName());
        } else if (StringUtils.equals(decodedTokenParameters.getTokenType(), "FederatedUser")) {
            // Federated tokens get only the principal fields; no role id or user id is set.
            decodedStsToken.setTokenType(DecodedStsToken.TokenType.FederatedUser);
            decodedStsToken.setTokenPrincipalId(decodedTokenParameters.getTokenPrincipalId());
            decodedStsToken.setTokenPrincipalName(decodedTokenParameters.getTokenPrincipalName());
        } else {
            decodedStsToken.setTokenPrincipalId("Unknown");
            decodedStsToken.setTokenPrincipalName("Unknown");
            decodedStsToken.setTokenType(null);
        }
        return decodedStsToken;
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForSubUser(RamAuthRequestList ramAuthRequestList,
                                                              long parentUid, long subUserId)
            throws RamException {
        // Passes an empty request id, so no RequestId key is sent.
        return batchCheckPermissionForSubUser(ramAuthRequestList, parentUid, subUserId, "");
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForSubUser(RamAuthRequestList ramAuthRequestList,
                                                              long parentUid, long subUserId,
                                                              String requestId)
            throws RamException {
        // The pre-hook receives the whole list once, not one call per request.
        List<RamAuthRequest> requestList = ramAuthRequestList.getRamAuthRequestList();

        // 通知用户数据集成扩展
        // 批量检查子用户鉴权前的切面处理步骤
        ramAuthExtBatchProcessor.callPreCheckPermissionForSubUserProcessor(requestList,
                String.valueOf(parentUid),
                String.valueOf(subUserId),
                requestId);

        JSONObject jsonObjectSubUserInfo = new JSONObject();
        jsonObjectSubUserInfo.put("ParentUid", String.valueOf(parentUid));
        jsonObjectSubUserInfo.put("SubUserId", String.valueOf(subUserId));

        JSONObject jsonObject = new JSONObject();
        if (!requestId.isEmpty()) {
            jsonObject.put("RequestId", requestId);
        }
        jsonObject.put("SubUserInfo", jsonObjectSubUserInfo);
        JSONArray jsonArray = new JSONArray();
        // Each request's asMap entries go into a fresh JSONObject, one array element per request,
        // in list order; the whole list goes out in a single HTTP call.
        for (RamAuthRequest ramAuthRequest : ramAuthRequestList.getRamAuthRequestList()) {
            JSONObject tmp = new JSONObject();
            tmp.putAll(ramAuthRequest.asMap());
            jsonArray.add(tmp);
        }
        jsonObject.put("AuthRequestList", jsonArray);

        String retString;
        try {
            retString = invokeMethod("BatchCheckPermissionForSubUser", jsonObject);
        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }
        // The reply is not passed through the token-code check; per-request outcomes are read from
        // the list.
        return parseBatchResponse(retString);
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForSubUser(MultiVersionRamAuthRequestList ramAuthRequestList,
                                                              long parentUid, long subUserId)
            throws RamException {
        // Passes an empty request id, so no RequestId key is sent.
        return batchCheckPermissionForSubUser(ramAuthRequestList, parentUid, subUserId, "");
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForSubUser(MultiVersionRamAuthRequestList authRequests,
                                                              long parentUid, long subUserId,
                                                              String requestId)
            throws RamException {
        // First pass: one pre-hook call per version entry, made before any JSON is built. For
        // example, versions with 3 and 2 requests give two hook calls but only one HTTP request.
        for (Map.Entry<String, RamAuthRequestList> entry: authRequests.getMultiVersionRamAuthRequestList()
                .entrySet()) {
            List<RamAuthRequest> request = entry.getValue().getRamAuthRequestList();

            // 通知用户数据集成扩展
            // 批量检查子用户鉴权前的切面处理步骤
            ramAuthExtBatchProcessor.callPreCheckPermissionForSubUserProcessor(request,
                    String.valueOf(parentUid),
                    String.valueOf(subUserId),
                    requestId);
        }


        JSONObject jsonObjectSubUserInfo = new JSONObject();
        jsonObjectSubUserInfo.put("ParentUid", String.valueOf(parentUid));
        jsonObjectSubUserInfo.put("SubUserId", String.valueOf(subUserId));

        JSONObject jsonObject = new JSONObject();
        if (!requestId.isEmpty()) {
            jsonObject.put("RequestId", requestId);
        }

        // Second pass: each version key maps to its own array of request maps, sent under
        // MultiVersionAuthRequestList. Because this is a HashMap, the key order in the body need
        // not match the input order.
        Map<String, JSONArray> multiVersionRamAuthRequestListJsonMap = new HashMap<>();
        for (Map.Entry<String, RamAuthRequestList> entry: authRequests.getMultiVersionRamAuthRequestList()
                .entrySet()) {
            JSONArray jsonArray = new JSONArray();
            for (RamAuthRequest ramAuthRequest : entry.getValue().getRamAuthRequestList()) {
                JSONObject tmp = new JSONObject();
                tmp.putAll(ramAuthRequest.asMap());
                jsonArray.add(tmp);
            }
            multiVersionRamAuthRequestListJsonMap.put(entry.getKey(), jsonArray);
        }

        jsonObject.put("MultiVersionAuthRequestList", multiVersionRamAuthRequestListJsonMap);
        jsonObject.put("SubUserInfo", jsonObjectSubUserInfo);

        String retString;
        try {
            retString = invokeMethod("BatchCheckPermissionForSubUser", jsonObject);
        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }
        return parseBatchResponse(retString);
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForToken(RamAuthRequestList ramAuthRequestList,
                                                            String accessKeyId,
                                                            String securityToken)
            throws RamException, MalformedStsTokenException {
        // Passes an empty request id, so no RequestId key is sent.
        return batchCheckPermissionForToken(ramAuthRequestList, accessKeyId, securityToken, "");
    }

    /**
     * Sends all requests with one STSToken block in a single call. Unlike the single-token path,
     * the parsed list is not passed through checkForMalformedStsToken, so malformed or expired
     * token codes come back inside the list rather than as exceptions.
     */
    @Override
    public RamAuthResponseList batchCheckPermissionForToken(RamAuthRequestList ramAuthRequestList,
                                                            String accessKeyId,
                                                            String securityToken,
                                                            String requestId)
            throws RamException, MalformedStsTokenException {
        // 通知用户数据集成扩展
        // 批量检查 STSToken 鉴权前的切面处理步骤
        ramAuthExtBatchProcessor.callPreCheckPermissionForTokenProcessor(ramAuthRequestList.getRamAuthRequestList(), accessKeyId, securityToken, requestId);

        JSONObject jsonObjectStsToken = new JSONObject();
        jsonObjectStsToken.put("VerifySTSToken", !stsTokenVerificationDisabled);
        jsonObjectStsToken.put("AccessKeyId", accessKeyId);
        jsonObjectStsToken.put("SecurityToken", securityToken);

        // One fresh JSONObject per request, in list order, built from that request's asMap
        // entries.
        JSONArray jsonArray = new JSONArray();
        for (RamAuthRequest ramAuthRequest : ramAuthRequestList.getRamAuthRequestList()) {
            JSONObject tmp = new JSONObject();
            tmp.putAll(ramAuthRequest.asMap());
            jsonArray.add(tmp);
        }

        JSONObject jsonObject = new JSONObject();
        if (!requestId.isEmpty()) {
            jsonObject.put("RequestId", requestId);
        }
        jsonObject.put("STSToken", jsonObjectStsToken);
        jsonObject.put("AuthRequestList", jsonArray);

        String retString;
        try {
            retString = invokeMethod("BatchCheckPermissionForToken", jsonObject);
        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }

        return parseBatchResponse(retString);
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForToken(MultiVersionRamAuthRequestList authRequests,
                                                            String accessKeyId,
                                                            String securityToken)
            throws RamException, MalformedStsTokenException {
        // Unlike the RamAuthRequestList overload above, this one generates a request id, so the
        // body carries a RequestId.
        return batchCheckPermissionForToken(authRequests, accessKeyId, securityToken, generateUUID());
    }

    @Override
    public RamAuthResponseList batchCheckPermissionForToken(MultiVersionRamAuthRequestList authRequests,
                                                            String accessKeyId,
                                                            String securityToken,
                                                            String requestId)
            throws RamException, MalformedStsTokenException {
        // One pre-hook call per version entry, with that version's list, all before the body is
        // built.
        for (Map.Entry<String, RamAuthRequestList> entry: authRequests.getMultiVersionRamAuthRequestList()
                .entrySet()) {
            List<RamAuthRequest> request = entry.getValue().getRamAuthRequestList();

            // 通知用户数据集成扩展
            // 批量检查 STSToken 鉴权前的切面处理步骤
            ramAuthExtBatchProcessor.callPreCheckPermissionForTokenProcessor(request,
                    accessKeyId,
                    securityToken,
                    requestId);
        }

        JSONObject jsonObjectStsToken = new JSONObject();
        jsonObjectStsToken.put("VerifySTSToken", !stsTokenVerificationDisabled);
        jsonObjectStsToken.put("AccessKeyId", accessKeyId);
        jsonObjectStsToken.put("SecurityToken", securityToken);

        JSONObject jsonObject = new JSONObject();
        if (!requestId.isEmpty()) {
            jsonObject.put("RequestId", requestId);
        }

        // Each version key maps to its own array under MultiVersionAuthRequestList; one STSToken
        // block covers every version.
        Map<String, JSONArray> multiVersionRamAuthRequestListJsonMap = new HashMap<>();
        for (Map.Entry<String, RamAuthRequestList> entry: authRequests.getMultiVersionRamAuthRequestList()
                .entrySet()) {
            JSONArray jsonArray = new JSONArray();
            for (RamAuthRequest ramAuthRequest : entry.getValue().getRamAuthRequestList()) {
                JSONObject tmp = new JSONObject();
                tmp.putAll(ramAuthRequest.asMap());
                jsonArray.add(tmp);
            }
            multiVersionRamAuthRequestListJsonMap.put(entry.getKey(), jsonArray);
        }

        jsonObject.put("MultiVersionAuthRequestList", multiVersionRamAuthRequestListJsonMap);
        jsonObject.put("STSToken", jsonObjectStsToken);

        String retString;
        try {
            retString = invokeMethod("BatchCheckPermissionForToken", jsonObject);
        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }

        // As with the plain-list batch, token result codes are left inside the returned list
        // rather than thrown.
        return parseBatchResponse(retString);
    }

    /**
     * Compares the result code as text. For example, "4002" raises MalformedStsTokenException and
     * "4003" raises ExpiredStsTokenException. Other codes, such as 2001 or 4001, return normally,
     * and the response's effect carries the decision. The malformed check runs first.
     */
    private void checkForMalformedStsToken(RamAuthResponse authResponse) throws MalformedStsTokenException {
        String result = authResponse.getCheckPermissionResult();

        if (result.equals(String.valueOf(CHECK_CODE_MalformedToken))) {
            throw new MalformedStsTokenException(CHECK_CODE_MalformedToken + " MalformedToken");
        }

        if (result.equals(String.valueOf(CHECK_CODE_TokenExpired))) {
            throw new ExpiredStsTokenException(CHECK_CODE_TokenExpired + " TokenExpired");
        }
    }

    private String generateUUID() {
        // The generated id is sent as RequestId, since it is only left out when empty.
        return RequestIdGenerator.next();
    }

    /**
     * Each map key becomes the id of its request in the list, so the reply can be matched back to
     * the caller's keys. List order follows the map's iteration order.
     */
    private RamAuthRequestList convertAuthRequestMapToRequestList(Map<String, RamAuthRequest> authRequests) {
        RamAuthRequestList authRequestList = new RamAuthRequestList();
        for (Map.Entry<String, RamAuthRequest> entry: authRequests.entrySet()) {
            authRequestList.add(entry.getValue(), entry.getKey());
        }
        return authRequestList;
    }

    /**
     * Walks the effect map by id and looks up the matching response to copy its access-denied
     * detail. The second RamAuthResult argument is always an empty string. Every id in the effect
     * map is expected to resolve to a response.
     */
    private Map<String, RamAuthResult> convertAuthResponseListToResultMap(RamAuthResponseList responseList) {
        Map<String, PolicyEvaluator.Effect> effectMap = responseList.getEffectMap();
        HashMap<String, RamAuthResult> resultMap = new HashMap<>();
        for (Map.Entry<String, PolicyEvaluator.Effect> entry: effectMap.entrySet()) {
            RamAuthResponse response = responseList.getRamAuthResponseById(entry.getKey());
            resultMap.put(
                    entry.getKey(),
                    new RamAuthResult(entry.getValue(), "", response.getAccessDeniedDetail(), response.getAccessDeniedDetailString()));
        }
        return resultMap;
    }

    /**
     * Configuration changes are accepted but have no effect on this checker.
     */
    @Override
    public void configItem(ConfigItemKeyEnum itemKey, boolean value) {
        // no-ops
    }

    @Override
    public RamAuthResult checkPermissionForSubUser(RamAuthRequest authRequest, String parentUid, String subUserId)
            throws RamException {
        // Generates a request id, so unlike the Effect-returning overloads the body carries
        // RequestId.
        return checkPermissionForSubUser(authRequest, parentUid, subUserId, generateUUID());
    }

    @Override
    public RamAuthResult checkPermissionForSubUser(RamAuthRequest authRequest, String parentUid,
                                                   String subUserId, String requestId) throws RamException {
        RamAuthResponse response;

        // Ids arrive as decimal strings; a non-numeric id such as "abc" throws
        // NumberFormatException before the hook or any request runs.
        response = checkPermissionForSubUserInternal(authRequest, Long.parseLong(parentUid), Long.parseLong(subUserId), requestId);

        // Carries the effect together with both the parsed and the raw access-denied detail.
        return new RamAuthResult(response.getEffect(), "",
                response.getAccessDeniedDetail(), response.getAccessDeniedDetailString());
    }

    @Override
    public RamAuthResult checkPermissionForToken(RamAuthRequest authRequest,
                                                 String accessKeyId,
                                                 String securityToken)
            throws RamException, MalformedStsTokenException {
        // Generates a request id, so the body carries RequestId.
        return checkPermissionForToken(authRequest, accessKeyId, securityToken, generateUUID());
    }

    @Override
    public RamAuthResult checkPermissionForToken(RamAuthRequest authRequest,
                                                 String accessKeyId,
                                                 String securityToken,
                                                 String requestId)
            throws RamException, MalformedStsTokenException {
        RamAuthResponse response;

        // Malformed or expired token codes are thrown from here before a result is built.
        response = checkPermissionForTokenInternal(authRequest, accessKeyId, securityToken, requestId);

        return new RamAuthResult(response.getEffect(), "",
                response.getAccessDeniedDetail(), response.getAccessDeniedDetailString());
    }

    @Override
    public Map<String, RamAuthResult> batchCheckPermissionForSubUser(Map<String, RamAuthRequest> authRequests,
                                                                     String parentUid,
                                                                     String subUserId)
            throws RamException {
        // Generates a request id for the batch.
        return batchCheckPermissionForSubUser(authRequests, parentUid, subUserId, generateUUID());
    }

    @Override
    public Map<String, RamAuthResult> batchCheckPermissionForSubUser(Map<String, RamAuthRequest> authRequests,
                                                                     String parentUid,
                                                                     String subUserId,
                                                                     String requestId)
            throws RamException {
        // The map becomes a RamAuthRequestList keyed by the same ids, so the result map below is
        // keyed by the caller's ids.
        RamAuthRequestList authRequestList = convertAuthRequestMapToRequestList(authRequests);

        RamAuthResponseList responseList =
                batchCheckPermissionForSubUser(authRequestList, Long.parseLong(parentUid), Long.parseLong(subUserId), requestId);

        return convertAuthResponseListToResultMap(responseList);
    }

    @Override
    public Map<String, RamAuthResult> batchCheckPermissionForToken(Map<String, RamAuthRequest> authRequests,
                                                                   String accessKeyId,
                                                                   String securityToken)
            throws RamException, MalformedStsTokenException {
        return batchCheckPermissionForToken(authRequests, accessKeyId, securityToken, generateUUID());
    }

    @Override
    public Map<String, RamAuthResult> batchCheckPermissionForToken(Map<String, RamAuthRequest> authRequests,
                                                                   String accessKeyId,
                                                                   String securityToken, String requestId)
            throws RamException, MalformedStsTokenException {
        // Converts to an id-keyed list so the results can be re-keyed by the caller's ids after
        // the call.
        RamAuthRequestList authRequestList = convertAuthRequestMapToRequestList(authRequests);

        // Goes through the plain-list token batch, so token codes stay inside the results instead
        // of being thrown.
        RamAuthResponseList responseList =
                batchCheckPermissionForToken(authRequestList, accessKeyId, securityToken, requestId);

        return convertAuthResponseListToResultMap(responseList);

    }

    @Override
    public RamAuthResult checkPermissionForSubUser(MultiVersionRamAuthRequest authRequest,
                                                   String parentUid,
                                                   String subUserId)
            throws RamException {
        // Generates a request id, so the body carries RequestId.
        return checkPermissionForSubUser(authRequest, parentUid, subUserId, generateUUID());
    }

    @Override
    public RamAuthResult checkPermissionForSubUser(MultiVersionRamAuthRequest authRequest, String parentUid,
                                                   String subUserId, String requestId) throws RamException {
        // The pre-hook sees all versions' requests in one flattened list; the version keys are not
        // passed to it.
        List<RamAuthRequest> authRequestValues = new ArrayList<>(authRequest.getMultiVersionRamAuthRequest().values());
        // 通知用户数据集成扩展
        // 检查子用户鉴权前的切面处理步骤
        ramAuthExtBatchProcessor.callPreCheckPermissionForSubUserProcessor(authRequestValues,
                String.valueOf(Long.parseLong(parentUid)),
                String.valueOf(Long.parseLong(subUserId)),
                requestId);

        JSONObject jsonObjectSubUserInfo = new JSONObject();
        jsonObjectSubUserInfo.put("ParentUid", String.valueOf(Long.parseLong(parentUid)));
        jsonObjectSubUserInfo.put("SubUserId", String.valueOf(Long.parseLong(subUserId)));

        JSONObject jsonObject = new JSONObject();
        if (!requestId.isEmpty()) {
            jsonObject.put("RequestId", requestId);
        }
        // All versions go in one CheckPermissionForSubUser call under MultiVersionAuthRequest,
        // each version key mapped to that request's asMap.
        Map<String, Map<String, String>> multiVersionRamAuthRequestMap = new HashMap<>();
        for (Map.Entry<String, RamAuthRequest> entry: authRequest.getMultiVersionRamAuthRequest()
                .entrySet()) {
            multiVersionRamAuthRequestMap.put(entry.getKey(), entry.getValue().asMap());
        }
        jsonObject.put("MultiVersionAuthRequest", multiVersionRamAuthRequestMap);
        jsonObject.put("SubUserInfo", jsonObjectSubUserInfo);

        String retString;
        try {
            retString = invokeMethod("CheckPermissionForSubUser", jsonObject);
        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }
        RamAuthResponse response = parseSingleResponse(retString);
        // Logged only after parsing succeeds, unlike the RamAuthRequest path, which logs before
        // parsing.
        logger.debug("[RamSDKTagAuthDebugLog]after checkPermissonForSubUser, params: response={}",
                retString);
        // Built from the effect alone, so the access-denied detail parsed from the reply is not
        // passed on in this result.
        return new RamAuthResult(response.getEffect(), "");
    }

    @Override
    public BatchRamAuthResult batchCheckPermissionForSubUser(MultiVersionBatchRamAuthRequest authRequests,
                                                             String parentUid,
                                                             String subUserId)
            throws RamException {
        // Generates a request id for the batch.
        return batchCheckPermissionForSubUser(authRequests, parentUid, subUserId, generateUUID());
    }


    @Override
    public BatchRamAuthResult batchCheckPermissionForSubUser(MultiVersionBatchRamAuthRequest authRequests,
                                                             String parentUid,
                                                             String subUserId,
                                                             String requestId)
            throws RamException {
        // Each version's id-keyed map becomes a RamAuthRequestList under the same version key, and
        // the whole set goes out in one multi-version batch call.
        MultiVersionRamAuthRequestList authRequestListMap = new MultiVersionRamAuthRequestList();
        for (Map.Entry<String, Map<String, RamAuthRequest>> entry: authRequests.getMultiVersionBatchRamAuthRequest()
                .entrySet()) {
            RamAuthRequestList authRequestList = convertAuthRequestMapToRequestList(entry.getValue());
            authRequestListMap.add(entry.getKey(), authRequestList);
        }

        RamAuthResponseList responseList =
                batchCheckPermissionForSubUser(authRequestListMap, Long.parseLong(parentUid), Long.parseLong(subUserId), requestId);

        // Results are keyed by request id only; version keys are not part of the returned map.
        Map<String, RamAuthResult> ramAuthResultMap = convertAuthResponseListToResultMap(responseList);

        return new BatchRamAuthResult(ramAuthResultMap);
    }

    @Override
    public RamAuthResult checkPermissionForToken(MultiVersionRamAuthRequest authRequest,
                                                 String accessKeyId,
                                                 String securityToken) throws RamException, MalformedStsTokenException {
        // Generates a request id, so the body carries RequestId.
        return checkPermissionForToken(authRequest, accessKeyId, securityToken, generateUUID());
    }

    @Override
    public RamAuthResult checkPermissionForToken(MultiVersionRamAuthRequest authRequest,
                                                 String accessKeyId, String securityToken, String requestId)
            throws RamException, MalformedStsTokenException {
        // The pre-hook receives every version's request in one flattened list.
        List<RamAuthRequest> authRequestValues = new ArrayList<>(authRequest.getMultiVersionRamAuthRequest().values());
        // 通知用户数据集成扩展
        // 检查 STSToken 鉴权前的切面处理步骤
        ramAuthExtBatchProcessor.callPreCheckPermissionForTokenProcessor(authRequestValues, accessKeyId, securityToken, requestId);

        JSONObject jsonObjectStsToken = new JSONObject();
        jsonObjectStsToken.put("VerifySTSToken", !stsTokenVerificationDisabled);
        jsonObjectStsToken.put("AccessKeyId", accessKeyId);
        jsonObjectStsToken.put("SecurityToken", securityToken);

        JSONObject jsonObject = new JSONObject();
        if (!requestId.isEmpty()) {
            jsonObject.put("RequestId", requestId);
        }
        // Each version key maps to its request's asMap under MultiVersionAuthRequest, with one
        // STSToken block shared by all versions.
        Map<String, Map<String, String>> multiVersionRamAuthRequestMap = new HashMap<>();
        for (Map.Entry<String, RamAuthRequest> entry: authRequest.getMultiVersionRamAuthRequest()
                .entrySet()) {
            multiVersionRamAuthRequestMap.put(entry.getKey(), entry.getValue().asMap());
        }
        jsonObject.put("MultiVersionAuthRequest", multiVersionRamAuthRequestMap);
        jsonObject.put("STSToken", jsonObjectStsToken);

        String retString;
        try {
            retString = invokeMethod("CheckPermissionForToken", jsonObject);
        } catch (IOException e) {
            throw new RamException(e.getMessage());
        }
        RamAuthResponse response = parseSingleResponse(retString);
        // Runs after parsing, so malformed and expired token codes are thrown before the result is
        // built.
        checkForMalformedStsToken(response);
        logger.debug("[RamSDKTagAuthDebugLog]after checkPermissonForSubUser, params: response={}",
                retString);
        // Built from the effect alone, without the access-denied detail.
        return new RamAuthResult(response.getEffect(), "");
    }

    @Override
    public BatchRamAuthResult batchCheckPermissionForToken(MultiVersionBatchRamAuthRequest authRequests,
                                                           String accessKeyId,
                                                           String securityToken)
            throws RamException, MalformedStsTokenException {
        // Generates a request id for the batch.
        return batchCheckPermissionForToken(authRequests, accessKeyId, securityToken, generateUUID());
    }

    @Override
    public BatchRamAuthResult batchCheckPermissionForToken(MultiVersionBatchRamAuthRequest authRequests,
                                                           String accessKeyId,
                                                           String securityToken, String requestId)
            throws RamException, MalformedStsTokenException {
        // Converts each version's id-keyed map into a list under the same version key before the
        // single batch call.
        MultiVersionRamAuthRequestList authRequestListMap = new MultiVersionRamAuthRequestList();
        for (Map.Entry<String, Map<String, RamAuthRequest>> entry: authRequests.getMultiVersionBatchRamAuthRequest()
                .entrySet()) {
            RamAuthRequestList authRequestList = convertAuthRequestMapToRequestList(entry.getValue());
            authRequestListMap.add(entry.getKey(), authRequestList);
        }

        RamAuthResponseList responseList =
                batchCheckPermissionForToken(authRequestListMap, accessKeyId, securityToken, requestId);

        // Token codes are not thrown on this path; they stay in the per-id results.
        Map<String, RamAuthResult> ramAuthResultMap = convertAuthResponseListToResultMap(responseList);

        return new BatchRamAuthResult(ramAuthResultMap);
    }

    @Override
    public BatchRamAuthResult batchCheckPermissionForSubUser(BatchRamAuthRequest authRequests,
                                                             String parentUid,
                                                             String subUserId)
            throws RamException {
        // Generates a request id for the batch.
        return batchCheckPermissionForSubUser(authRequests, parentUid, subUserId, generateUUID());
    }

    @Override
    public BatchRamAuthResult batchCheckPermissionForSubUser(BatchRamAuthRequest authRequests,
                                                             String parentUid,
                                                             String subUserId,
                                                             String requestId)
            throws RamException {
        // Unwraps the id-keyed map and reuses the map overload, which parses the ids to long.
        Map<String, RamAuthResult> ramAuthResultMap =
                batchCheckPermissionForSubUser(authRequests.getBatchRamAuthRequest(), parentUid, subUserId, requestId);

        return new BatchRamAuthResult(ramAuthResultMap);
    }

    @Override
    public BatchRamAuthResult batchCheckPermissionForToken(BatchRamAuthRequest authRequests,
                                                           String accessKeyId,
                                                           String securityToken)
            throws RamException, MalformedStsTokenException {
        // Generates a request id for the batch.
        return batchCheckPermissionForToken(authRequests, accessKeyId, securityToken, generateUUID());
    }

    @Override
    public BatchRamAuthResult batchCheckPermissionForToken(BatchRamAuthRequest authRequests,
                                                           String accessKeyId,
                                                           String securityToken,
                                                           String requestId)
            throws RamException, MalformedStsTokenException {
        // Unwraps the id-keyed map and reuses the map overload for tokens.
        Map<String, RamAuthResult> ramAuthResultMap =
                batchCheckPermissionForToken(authRequests.getBatchRamAuthRequest(), accessKeyId, securityToken, requestId);

        return new BatchRamAuthResult(ramAuthResultMap);
    }

    @Override
    public void shutdown() throws InterruptedException {
        // Stops the extension processor first and then the HTTP pool; the cast holds because
        // RamClient always builds its client on a MultiThreadedHttpConnectionManager.
        ramAuthExtBatchProcessor.shutdown();
        ((MultiThreadedHttpConnectionManager) ramClient.client.getHttpConnectionManager()).shutdown();
    }
}
