/*
 * Collects one authorization request and renders it in two forms: a RgAuthRequest that keeps
 * single-valued and set-valued conditions apart, or one flat map keyed by condition name. The core
 * fields are action, resource, source IP and the secure-transport and MFA flags. Extra conditions
 * go into both forms at once through putOtherCondition and putOtherSetCondition. The core fields
 * are written in only when asAuthRequest or asMap runs, each time with a fresh UTC timestamp.
 * convert2RamAuthRequest goes through asMap, so all five core fields must be set before it is
 * called or a NullPointerException is thrown.
 */
package com.aliyun.ram;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class RgRamAuthRequest {
    private static final String ACTION_KEY = "Action";
    private static final String RESOURCE_KEY = "Resource";
    private static final String SOURCE_IP_KEY = "acs:SourceIp";
    private static final String SECURE_TRANSPORT_KEY = "acs:SecureTransport";
    private static final String CURRENT_TIME_KEY = "acs:CurrentTime";
    private static final String MFA_PRESENT_KEY = "acs:MFAPresent";
    /**
     * These two keys are the only ones isSetKey treats as set-valued, so they must go through
     * putOtherSetCondition and every other key through putOtherCondition.
     */
    private static final String TRUSTED_PRINCIPAL_TYPES_KEY = "ram:TrustedPrincipalTypes";
    private static final String SERVICE_NAMES_KEY = "ram:ServiceNames";
    String action;
    String resource;
    String sourceIp;
    Boolean isSecureTransport;
    Boolean isMFAPresent;
    RgAuthRequest authRequest;
    /**
     * The flat view holds both String and List values and keeps its entries across calls, so each
     * asMap call overwrites the core keys and the timestamp in place.
     */
    Map<String, Object> authRequestMap;

    public RgRamAuthRequest () {
        authRequest = new RgAuthRequest();
        authRequestMap = new HashMap<String, Object> ();
    }

    /**
     * asMap runs first, which enforces non-null core fields and refreshes the time entry; the two
     * flags come back from their string form, so "true" becomes Boolean.TRUE.
     */
    public RamAuthRequest convert2RamAuthRequest() {
        RamAuthRequest ramAuthRequest = new RamAuthRequest();
        Map<String, Object> authRequestMap = this.asMap();
        ramAuthRequest.setAction(authRequestMap.get(ACTION_KEY).toString());
        ramAuthRequest.setResource(authRequestMap.get(RESOURCE_KEY).toString());
        ramAuthRequest.setSourceIp(authRequestMap.get(SOURCE_IP_KEY).toString());
        ramAuthRequest.setSecureTransport(Boolean.valueOf(authRequestMap.get(SECURE_TRANSPORT_KEY).toString()));
        ramAuthRequest.setMFAPresent(Boolean.valueOf(authRequestMap.get(MFA_PRESENT_KEY).toString()));

        // Only String values are forwarded, so lists added through putOtherSetCondition are
        // dropped, while acs:CurrentTime, being a string, is passed on as an ordinary condition.
        for (Map.Entry<String, Object> entry : authRequestMap.entrySet()) {
            if (!entry.getKey().equals(ACTION_KEY) && !entry.getKey().equals(RESOURCE_KEY) &&
                    !entry.getKey().equals(SOURCE_IP_KEY) && !entry.getKey().equals(SECURE_TRANSPORT_KEY) &&
                    !entry.getKey().equals(MFA_PRESENT_KEY) && entry.getValue() instanceof String) {
                ramAuthRequest.putOtherCondition(entry.getKey(), entry.getValue().toString());
            }
        }
        return ramAuthRequest;
    }

    /**
     * Produces text in the form yyyy-MM-ddTHH:mm:ssZ in UTC whatever the default time zone is; a
     * new SimpleDateFormat per call is never shared between threads.
     */
    private static String getUTCdatetimeAsString() {
        final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    private boolean isSetKey(String key) {
        return key.equals(TRUSTED_PRINCIPAL_TYPES_KEY) ||
                key.equals(SERVICE_NAMES_KEY);
    }

    /**
     * A null key or value throws NullPointerException and a set-valued key throws
     * IllegalArgumentException before anything is written; a repeated key replaces the earlier
     * value in the flat map.
     */
    public void putOtherCondition(String key, String value) {
        checkNotNull(key);
        checkNotNull(value);
        if (isSetKey(key)) {
            throw new IllegalArgumentException("putOtherCondition cannot support set key words");
        }
        this.authRequest.getSingleAuthRequest().put(key, value);
        this.authRequestMap.put(key, value);
    }

    /**
     * Mirrors putOtherCondition but accepts only the two set-valued keys and stores the list
     * itself in both views.
     */
    public void putOtherSetCondition(String key, List<String> values) {
        checkNotNull(key);
        checkNotNull(values);
        if (!isSetKey(key)) {
            throw new IllegalArgumentException("putOtherSetCondition cannot support single key words");
        }
        this.authRequest.getSetAuthRequest().put(key, values);
        this.authRequestMap.put(key, values);
    }

    private void checkNotNull(Object o) throws NullPointerException {
        if (o == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Throws NullPointerException for an empty list; a null list fails the same way on the isEmpty
     * call.
     */
    private void checkListNotNull(List<?> list) {
        if (list.isEmpty()) {
            throw new NullPointerException();
        }
    }

    /**
     * Writes the core fields and a fresh timestamp into the single-valued part of the shared
     * authRequest and returns that same object, not a copy.
     */
    public RgAuthRequest asAuthRequest() {
        checkNotNull(this.action);
        checkNotNull(this.resource);
        checkNotNull(this.sourceIp);
        checkNotNull(this.isMFAPresent);
        checkNotNull(this.isSecureTransport);
        this.authRequest.getSingleAuthRequest().put(ACTION_KEY, this.action);
        this.authRequest.getSingleAuthRequest().put(RESOURCE_KEY, this.resource);
        this.authRequest.getSingleAuthRequest().put(SOURCE_IP_KEY, this.sourceIp);
        this.authRequest.getSingleAuthRequest().put(SECURE_TRANSPORT_KEY, this.isSecureTransport.toString());
        this.authRequest.getSingleAuthRequest().put(MFA_PRESENT_KEY, this.isMFAPresent.toString());
        this.authRequest.getSingleAuthRequest().put(CURRENT_TIME_KEY, getUTCdatetimeAsString());

        return this.authRequest;
    }

    /**
     * The returned map is the live field, so changes the caller makes to it change this request.
     */
    public Map <String, Object> asMap() {
        checkNotNull(this.action);
        checkNotNull(this.resource);
        checkNotNull(this.sourceIp);
        checkNotNull(this.isMFAPresent);
        checkNotNull(this.isSecureTransport);
        this.authRequestMap.put(ACTION_KEY, this.action);
        this.authRequestMap.put(RESOURCE_KEY, this.resource);
        this.authRequestMap.put(SOURCE_IP_KEY, this.sourceIp);
        this.authRequestMap.put(SECURE_TRANSPORT_KEY, this.isSecureTransport.toString());
        this.authRequestMap.put(MFA_PRESENT_KEY, this.isMFAPresent.toString());
        this.authRequestMap.put(CURRENT_TIME_KEY, getUTCdatetimeAsString());

        return this.authRequestMap;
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

    /**
     * @deprecated use {@link #asMap()} instead.
     */
    @Deprecated
    public Map<String, String> getAuthRequestMap() {
        // Builds a new map of the String-valued entries only, leaving out set conditions; core
        // fields are present only after asMap or convert2RamAuthRequest has run.
        Map<String, String> oldAuthRequestMap = new HashMap<String, String> ();
        for (Map.Entry<String, Object> entry : this.authRequestMap.entrySet()) {
            if (entry.getValue() instanceof String) {
                oldAuthRequestMap.put(entry.getKey(), entry.getValue().toString());
            }
        }
        return oldAuthRequestMap;
    }

    /**
     * @deprecated use {@link #asMap()} instead.
     */
    @Deprecated
    public void setAuthRequestMap(Map<String, String> authRequestMap) {
        // Merges into the existing flat map instead of replacing it; keys are not checked by
        // isSetKey and nothing is written into authRequest.
        this.authRequestMap.putAll(authRequestMap);
    }

    public RgAuthRequest getAuthRequest() {
        return authRequest;
    }

    public void setAuthRequest(RgAuthRequest authRequest) {
        // Replacing authRequest leaves the flat map untouched, so the two views can then hold
        // different conditions.
        this.authRequest = authRequest;
    }
}
