/*
 * Holds one permission-check answer read from or written to JSON, and converts between its numeric
 * result code (kept as a string) and the evaluator's Effect. fromEffect writes a code and message
 * for an effect that has already been evaluated. getEffect reads the code back and accepts only
 * 2001, 4001 and 4004. The denied-detail text and the denied-detail object are separate fields,
 * and each is filled only through its own setter.
 */
package com.aliyun.ram;

import com.aliyun.ram.evaluator.PolicyEvaluator.Effect;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RamAuthResponse {
    @JsonProperty("ID")
    private String id;
    @JsonProperty("CheckPermissionResult")
    private String checkPermissionResult;

    @JsonProperty("CheckPermissionMessage")
    private String checkPermissionMessage;

    @JsonProperty("AccessDeniedDetail")
    private String accessDeniedDetailString="";
    /**
     * Has no JsonProperty name and starts as null; only setAccessDeniedDetail fills it.
     */
    private AccessDeniedDetailImpl accessDeniedDetail = null;

    private final int CHECK_CODE_PASS = 2001;
    private final int CHECK_CODE_ValidToken = 2002;
    private final int CHECK_CODE_NoPermission = 4001;
    private final int CHECK_CODE_MalformedToken= 4002;
    private final int CHECK_CODE_TokenExpired= 4003;
    private final int CHECK_CODE_ExplicitDeny= 4004;


    public RamAuthResponse() {
    }
    /**
     * Maps ALLOW to 2001/PASS, DENY to 4001/NoPermission and EXPLICIT_DENY to 4004/ExplicitDeny,
     * which are the codes getEffect maps back to the same effects. The ID and detail fields stay
     * unset. A null effect throws NullPointerException at the switch and never reaches the default
     * branch.
     */
    public static RamAuthResponse fromEffect(Effect effect) {
        RamAuthResponse response = new RamAuthResponse();
        switch (effect) {
            case ALLOW:
                response.setCheckPermissionResult("2001");
                response.setCheckPermissionMessage("PASS");
                break;
            case DENY:
                response.setCheckPermissionResult("4001");
                response.setCheckPermissionMessage("NoPermission");
                break;
            case EXPLICIT_DENY:
                response.setCheckPermissionResult("4004");
                response.setCheckPermissionMessage("ExplicitDeny");
                break;
            default:
                throw new IllegalArgumentException("bad argument value of effect: " + effect);
        }
        return response;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCheckPermissionResult() {
        return checkPermissionResult;
    }

    public void setCheckPermissionResult(String checkPermissionResult) {
        this.checkPermissionResult = checkPermissionResult;
    }

    public String getCheckPermissionMessage() {
        return checkPermissionMessage;
    }

    public void setCheckPermissionMessage(String checkPermissionMessage) {
        this.checkPermissionMessage = checkPermissionMessage;
    }

    public void  setAccessDeniedDetailString(String accessDeniedDetailString) {
        this.accessDeniedDetailString = accessDeniedDetailString;
    }
    public String  getAccessDeniedDetailString() {
        return accessDeniedDetailString;
    }

    public void setAccessDeniedDetail(AccessDeniedDetailImpl accessDeniedDetail) {
        this.accessDeniedDetail = accessDeniedDetail;
    }
    /**
     * Returns the stored implementation under the AccessDeniedDetail type; the result is null
     * until the setter has been called.
     */
    public AccessDeniedDetail getAccessDeniedDetail() {
        return accessDeniedDetail;
    }
    /**
     * Parses the result string as a decimal int, so a null or non-numeric value throws
     * NumberFormatException rather than RamException. For example, "4004" yields EXPLICIT_DENY.
     * "2002" parses but matches no case, so ret stays null and the method throws the RamException
     * below.
     */
    public Effect getEffect() throws RamException {
        int retCode = Integer.parseInt(checkPermissionResult);
        Effect ret = null;
        switch (retCode) {
            case CHECK_CODE_PASS:
                ret = Effect.ALLOW;
                break;
            case CHECK_CODE_NoPermission:
                ret = Effect.DENY;
                break;
            case CHECK_CODE_ExplicitDeny:
                ret = Effect.EXPLICIT_DENY;
                break;
            default:
                break;
        }
        if (ret != null) {
            return ret;
        }
        throw new RamException(String.format("unknown CheckPermissionResult %s", checkPermissionResult));
    }
}
