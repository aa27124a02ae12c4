/*
 * Describes one decision as a JSON document: document and engine versions, services, principal,
 * the auth request and its amendments, attached policy sets, the sync messages consulted, matched
 * policies and evaluation flags. Callers fill the final collections through their getters and set
 * the other fields. toString() renders the whole report with a Jackson mapper.
 */
package com.aliyun.ram.decision;

import com.aliyun.ram.common.JacksonObjectMapperFactory;
import com.aliyun.ram.sync_message.SyncMessageHeader;
import com.aliyun.ram.sync_message.SyncMessageObject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DecisionReport {
    /**
     * Every new report starts with this document version unless setDocVersion replaces it.
     */
    public static final String DOC_VERSION = "1";

    @JsonProperty("DocVersion")
    private String docVersion = DOC_VERSION;

    @JsonProperty("EngineVersion")
    private String engineVersion;

    @JsonProperty("ServiceList")
    private List<String> serviceList;

    @JsonProperty("PrincipalInfo")
    private PrincipalInfo principalInfo;

    /**
     * The final maps and lists exist from construction, and the getters return them for callers to
     * fill.
     */
    @JsonProperty("AuthRequest")
    private final Map<String, String> authRequest = new HashMap<>();

    @JsonProperty("AuthRequestAmending")
    private final Map<String, String> authRequestAmending = new HashMap<>();

    @JsonProperty("PolicySets")
    private final List<AttachedPolicySet> policySets = new LinkedList<>();

    @JsonProperty("SyncMessages")
    private final List<SyncMessageInfo> syncMessages = new LinkedList<>();

    /**
     * Keeps only the key, version and status from a sync message header, not the message itself.
     */
    public static class SyncMessageInfo {

        @JsonProperty("Key")
        private final String key;

        @JsonProperty("Version")
        private final long version;

        @JsonProperty("Status")
        private final String status;

        public String getKey() {
            return key;
        }

        public long getVersion() {
            return version;
        }

        public String getStatus() {
            return status;
        }

        public SyncMessageInfo(String key, long version, String status) {
            this.key = key;
            this.version = version;
            this.status = status;
        }
    }

    @JsonProperty("MatchedPolicies")
    private List<MatchInfo> matchedPolicies = new LinkedList<>();

    @JsonProperty("EvaluationFlags")
    private final List<String> evaluationFlags = new LinkedList<>();

    public String getDocVersion() {
        return docVersion;
    }

    public void setDocVersion(String docVersion) {
        this.docVersion = docVersion;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    public void setEngineVersion(String engineVersion) {
        this.engineVersion = engineVersion;
    }

    public List<String> getServiceList() {
        return serviceList;
    }

    public void setServiceList(List<String> serviceList) {
        this.serviceList = serviceList;
    }

    public void setPrincipalInfo(PrincipalInfo principalInfo) {
        this.principalInfo = principalInfo;
    }

    public PrincipalInfo getPrincipalInfo() {
        return principalInfo;
    }

    public Map<String, String> getAuthRequest() {
        return authRequest;
    }

    public Map<String, String> getAuthRequestAmending() {
        return authRequestAmending;
    }

    public List<AttachedPolicySet> getPolicySets() {
        return policySets;
    }

    public List<SyncMessageInfo> getSyncMessages() {
        return syncMessages;
    }

    /**
     * Appends one entry per map value, built from that value's header. The map's own key is not
     * used. Entries follow the map's iteration order, and calling this twice appends duplicates.
     */
    public void addAllSyncMessages(Map<String, SyncMessageObject> syncMessages) {
        for (Map.Entry<String, SyncMessageObject> entry : syncMessages.entrySet()) {
            SyncMessageHeader header = entry.getValue().getHeader();
            this.syncMessages.add(new SyncMessageInfo(header.getKey(), header.getVersion(), header.getStatus()));
        }
    }

    public void setMatchedPolicies(List<MatchInfo> matchedPolicies) {
        this.matchedPolicies = matchedPolicies;
    }

    public List<MatchInfo> getMatchedPolicies() {
        return matchedPolicies;
    }

    public List<String> getEvaluationFlags() {
        return evaluationFlags;
    }

    /**
     * Builds a new mapper on each call and serializes this report. A JsonProcessingException is
     * rethrown as an unchecked IllegalArgumentException, so callers of toString() need no
     * checked-exception handling.
     */
    @Override
    public String toString() {
        ObjectMapper mapper = JacksonObjectMapperFactory.create();
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("DecisionReport toString() error", e);
        }
    }
}
