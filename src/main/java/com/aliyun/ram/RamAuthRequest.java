/*
 * Turns typed request fields plus free-form conditions into one string map for policy evaluation.
 * asMap insists that all five typed fields are set and stamps the current UTC time;
 * asMapByPassCheck writes only the fields that are set and adds no time. Both write into the same
 * authRequestMap that putOtherCondition fills and return that very map, so a typed field
 * overwrites an extra condition under the same key.
 */
package com.aliyun.ram;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class RamAuthRequest {
    private static final String ACTION_KEY = "Action";
    private static final String RESOURCE_KEY = "Resource";
    private static final String SOURCE_IP_KEY = "acs:SourceIp";
    private static final String SECURE_TRANSPORT_KEY = "acs:SecureTransport";
    private static final String CURRENT_TIME_KEY = "acs:CurrentTime";
    private static final String MFA_PRESENT_KEY = "acs:MFAPresent";

    String action;

    String resource;

    String sourceIp;

    Boolean isSecureTransport;

    Boolean isMFAPresent;

    Map<String, String> authRequestMap = new HashMap<String, String>();

    String popContext;

    /**
     * A new SimpleDateFormat is built per call because that class is not thread-safe; output has
     * second precision and a literal Z, as UTC.
     */
    private static String getUTCdatetimeAsString() {
        final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * A null key or value throws NullPointerException; a repeated key replaces the earlier value.
     */
    public void putOtherCondition(String key, String value) {
        checkNotNull(key);
        checkNotNull(value);
        authRequestMap.put(key, value);
    }

    private void checkNotNull(Object o) throws NullPointerException {
        if (o == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Any unset field throws NullPointerException before the map is touched; a Boolean true is
     * stored as "true".
     */
    public Map<String, String> asMap() {
        checkNotNull(action);
        checkNotNull(resource);
        checkNotNull(sourceIp);
        checkNotNull(isMFAPresent);
        checkNotNull(isSecureTransport);

        authRequestMap.put(ACTION_KEY, action);
        authRequestMap.put(RESOURCE_KEY, resource);
        authRequestMap.put(SOURCE_IP_KEY, sourceIp);
        authRequestMap.put(SECURE_TRANSPORT_KEY, isSecureTransport.toString());
        authRequestMap.put(MFA_PRESENT_KEY, isMFAPresent.toString());
        // The time is taken at this call, so calling asMap again refreshes it in the same shared
        // map.
        authRequestMap.put(CURRENT_TIME_KEY, getUTCdatetimeAsString());
        return authRequestMap;
    }

    /**
     * Nothing is removed, so keys written by an earlier asMap call, including the current time,
     * stay in the map.
     */
    public Map<String, String> asMapByPassCheck() {
        if (action != null) {
            authRequestMap.put(ACTION_KEY, action);
        }
        if (resource != null) {
            authRequestMap.put(RESOURCE_KEY, resource);
        }
        if (sourceIp != null) {
            authRequestMap.put(SOURCE_IP_KEY, sourceIp);
        }
        if (isMFAPresent != null) {
            authRequestMap.put(MFA_PRESENT_KEY, isMFAPresent.toString());
        }
        if (isSecureTransport != null) {
            authRequestMap.put(SECURE_TRANSPORT_KEY, isSecureTransport.toString());
        }
        return authRequestMap;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    public Boolean getSecureTransport() {
        return isSecureTransport;
    }

    public void setSecureTransport(Boolean secureTransport) {
        isSecureTransport = secureTransport;
    }

    public Boolean getMFAPresent() {
        return isMFAPresent;
    }

    public void setMFAPresent(Boolean MFAPresent) {
        isMFAPresent = MFAPresent;
    }

    public Map<String, String> getAuthRequestMap() {
        return authRequestMap;
    }

    /**
     * Later puts go into the caller's map; a null map makes the next put throw.
     */
    @Deprecated
    public void setAuthRequestMap(Map<String, String> authRequestMap) {
        this.authRequestMap = authRequestMap;
    }

    public String getPopContext() {
        return popContext;
    }

    public void setPopContext(String popContext) {
        this.popContext = popContext;
    }

}
