/*
 * Part of the stub servers (not the library): the check server of RamAuthCheckerImplLite and
 * RgRamAuthCheckerImplLite, and the older engine's GetPolicySyncMessagesByKeys. Checks are
 * answered by the library's own local engine (RamBuilder against this stub's sync API), so every
 * answer is computed from the stub data.
 */
package stubs;

import com.aliyun.ram.DecodedStsToken;
import com.aliyun.ram.ExpiredStsTokenException;
import com.aliyun.ram.MalformedStsTokenException;
import com.aliyun.ram.MultiVersionRamAuthRequest;
import com.aliyun.ram.MultiVersionRamAuthRequestList;
import com.aliyun.ram.PolicyBinaryProto.PolicyBinary;
import com.aliyun.ram.RamAuthChecker;
import com.aliyun.ram.RamAuthRequest;
import com.aliyun.ram.RamAuthRequestList;
import com.aliyun.ram.RamAuthResponse;
import com.aliyun.ram.RamAuthResponseList;
import com.aliyun.ram.RamAuthResult;
import com.aliyun.ram.RamBuilder;
import com.aliyun.ram.RamRpcProto.GetPolicyRequest;
import com.aliyun.ram.RamRpcProto.GetPolicyResponse;
import com.aliyun.ram.evaluator.PolicyEvaluator.Effect;
import com.aliyun.ram.evaluator.PolicyUtil;
import com.aliyun.ram.itgov.model.ItgovConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.commons.codec.binary.Base64;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class CheckService {
    private final StubServer server;
    private RamAuthChecker engine;

    CheckService(StubServer server) {
        this.server = server;
    }

    private synchronized RamAuthChecker engine() {
        if (engine == null) {
            ItgovConfig noReports = new ItgovConfig();
            noReports.setEnableItgovRemoteDataReport(false);
            engine = RamBuilder.newBuilder(server.getRamUrl(), Collections.<String>emptyList())
                    .withAuthSamplingEnabled(false).itgovConfig(noReports).build();
        }
        return engine;
    }

    synchronized void shutdown() throws InterruptedException {
        if (engine != null) {
            engine.shutdown();
        }
    }

    /**
     * The answer to one action, or null for an action this service does not know.
     */
    Object answer(String action, byte[] body) throws Exception {
        if ("GetPolicySyncMessagesByKeys".equals(action)) {
            return getPolicy(GetPolicyRequest.parseFrom(Base64.decodeBase64(body)));
        }
        if (!action.matches("(Batch)?CheckPermissionFor(SubUser|Token)|DecodeSTSToken")) {
            return null;
        }
        JsonNode request = StubServer.MAPPER.readTree(body);
        JsonNode subUser = request.path("SubUserInfo");
        JsonNode sts = request.path("STSToken");
        String accessKeyId = sts.path("AccessKeyId").asText();
        String token = sts.path("SecurityToken").asText();
        ObjectNode response = StubServer.MAPPER.createObjectNode();
        if ("DecodeSTSToken".equals(action)) {
            return decode(accessKeyId, token);
        }
        try {
            if (action.startsWith("Batch")) {
                RamAuthResponseList list;
                if (request.has("AuthRequestList")) {
                    RamAuthRequestList requests = toList(request.path("AuthRequestList"));
                    list = subUser.isMissingNode() ? engine().batchCheckPermissionForToken(requests, accessKeyId, token)
                            : engine().batchCheckPermissionForSubUser(requests, subUser.path("ParentUid").asLong(), subUser.path("SubUserId").asLong());
                } else {
                    MultiVersionRamAuthRequestList requests = new MultiVersionRamAuthRequestList();
                    for (Iterator<Map.Entry<String, JsonNode>> it = request.path("MultiVersionAuthRequestList").fields(); it.hasNext(); ) {
                        Map.Entry<String, JsonNode> version = it.next();
                        requests.add(version.getKey(), toList(version.getValue()));
                    }
                    list = subUser.isMissingNode() ? engine().batchCheckPermissionForToken(requests, accessKeyId, token)
                            : engine().batchCheckPermissionForSubUser(requests, subUser.path("ParentUid").asLong(), subUser.path("SubUserId").asLong());
                }
                ArrayNode responses = response.putArray("AuthResponseList");
                for (RamAuthResponse one : list.getRamAuthResponseList()) {
                    ObjectNode node = responses.addObject();
                    node.put("ID", one.getId());
                    node.put("CheckPermissionResult", one.getCheckPermissionResult());
                    node.put("CheckPermissionMessage", one.getCheckPermissionMessage());
                    node.put("AccessDeniedDetail", one.getAccessDeniedDetailString());
                }
                return response;
            }
            RamAuthResult result;
            if (request.has("MultiVersionAuthRequest")) {
                MultiVersionRamAuthRequest versions = new MultiVersionRamAuthRequest();
                for (Iterator<Map.Entry<String, JsonNode>> it = request.path("MultiVersionAuthRequest").fields(); it.hasNext(); ) {
                    Map.Entry<String, JsonNode> version = it.next();
                    versions.add(version.getKey(), toRequest(version.getValue()));
                }
                result = subUser.isMissingNode() ? engine().checkPermissionForToken(versions, accessKeyId, token)
                        : engine().checkPermissionForSubUser(versions, subUser.path("ParentUid").asText(), subUser.path("SubUserId").asText());
            } else {
                RamAuthRequest one = toRequest(request.path("AuthRequest"));
                result = subUser.isMissingNode() ? engine().checkPermissionForToken(one, accessKeyId, token)
                        : engine().checkPermissionForSubUser(one, subUser.path("ParentUid").asText(), subUser.path("SubUserId").asText());
            }
            response.put("CheckPermissionResult", String.valueOf(code(result.getEffect())));
            response.put("CheckPermissionMessage", result.getEffect().name());
            response.put("AccessDeniedDetail", result.getAccessDeniedDetailString());
        } catch (MalformedStsTokenException e) {
            int code = e instanceof ExpiredStsTokenException ? 4003 : 4002;
            if (action.startsWith("Batch")) {
                ArrayNode responses = response.putArray("AuthResponseList");
                for (JsonNode one : request.path("AuthRequestList")) {
                    responses.addObject().put("ID", one.path("ID").asText()).put("CheckPermissionResult", String.valueOf(code));
                }
            } else {
                response.put("CheckPermissionResult", String.valueOf(code));
                response.put("CheckPermissionMessage", e.getMessage());
            }
        }
        return response;
    }

    private static int code(Effect effect) {
        return effect == Effect.ALLOW ? 2001 : effect == Effect.EXPLICIT_DENY ? 4004 : 4001;
    }

    private ObjectNode decode(String accessKeyId, String token) throws Exception {
        ObjectNode response = StubServer.MAPPER.createObjectNode();
        DecodedStsToken decoded;
        try {
            decoded = engine().decodedStsToken(accessKeyId, token);
        } catch (MalformedStsTokenException e) {
            return response.put("DecodeResult", e instanceof ExpiredStsTokenException ? 4003 : 4002);
        }
        response.put("DecodeResult", 2002);
        ObjectNode parameters = response.putObject("DecodedTokenParameters");
        parameters.put("AccountUID", String.valueOf(decoded.getAccountUid()));
        parameters.put("AccountBID", String.valueOf(decoded.getAccountBid()));
        parameters.put("TokenType", decoded.getTokenType() == null ? null : decoded.getTokenType().name());
        parameters.put("TokenPrincipalId", decoded.getTokenPrincipalId());
        parameters.put("TokenPrincipalName", decoded.getTokenPrincipalName());
        parameters.put("MultiFactorAuthenticated", decoded.isMfaAuthenticated());
        parameters.put("RoleId", String.valueOf(decoded.getRoleId()));
        parameters.put("RoleName", decoded.getRoleName());
        parameters.put("RoleSessionName", decoded.getGrantee());
        parameters.put("Policy", decoded.getPolicy());
        parameters.put("ExpireDate", decoded.getExpireDate());
        parameters.put("PlayerAccountId", String.valueOf(decoded.getPlayerUid()));
        return response;
    }

    private static RamAuthRequestList toList(JsonNode maps) {
        RamAuthRequestList list = new RamAuthRequestList();
        for (JsonNode map : maps) {
            list.add(toRequest(map), map.path("ID").asText());
        }
        return list;
    }

    private static RamAuthRequest toRequest(JsonNode map) {
        RamAuthRequest request = new RamAuthRequest();
        for (Iterator<Map.Entry<String, JsonNode>> it = map.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            String value = entry.getValue().asText();
            switch (entry.getKey()) {
                case "Action": request.setAction(value); break;
                case "Resource": request.setResource(value); break;
                case "acs:SourceIp": request.setSourceIp(value); break;
                case "acs:SecureTransport": request.setSecureTransport(Boolean.valueOf(value)); break;
                case "acs:MFAPresent": request.setMFAPresent(Boolean.valueOf(value)); break;
                case "acs:CurrentTime": break;
                default: request.putOtherCondition(entry.getKey(), value);
            }
        }
        return request;
    }

    /**
     * The older engine's policy of one ALIYUN$<account>->ALIYUN$<user> key: the statements of
     * the policies attached to the user and to the user's groups, in one PolicyBinary.
     */
    private byte[] getPolicy(GetPolicyRequest request) throws Exception {
        String[] ids = request.getMsgKey(0).replace("ALIYUN$", "").split("->");
        PolicyBinary.Builder merged = PolicyBinary.newBuilder().setVersion("1");
        addPolicies(merged, "UserPolicies:" + ids[0] + "->" + ids[1]);
        for (JsonNode group : value(server.findPacket("UserGroups:" + ids[1])).path("GroupRelations")) {
            addPolicies(merged, "GroupPolicies:" + ids[0] + "->" + group.path("GroupId").asText());
        }
        GetPolicyResponse.Builder response = GetPolicyResponse.newBuilder();
        response.addPolicySyncMessageBuilder().getPolicyMessageValueBuilder().setPolicy(merged.build().toByteString());
        return response.build().toByteArray();
    }

    private void addPolicies(PolicyBinary.Builder merged, String relationKey) throws Exception {
        for (JsonNode relation : value(server.findPacket(relationKey)).path("PolicyRelations")) {
            String document = value(server.findPacket("Policy:" + relation.path("PolicyId").asText())).path("PolicyDocument").asText();
            merged.addAllStatement(PolicyBinary.parseFrom(PolicyUtil.convertPolicyJsonToBinary(document, false)).getStatementList());
        }
    }

    private static JsonNode value(JsonNode packet) throws Exception {
        JsonNode value = packet.path("Value");
        return value.isTextual() ? StubServer.MAPPER.readTree(value.asText()) : value;
    }
}
