/*
 * Holds one control policy from a ControlPolicy sync message. Jackson fills the id, name, type and
 * raw document text from the capitalized keys, and preparedPolicyDocument is set only through its
 * setter from that text. Readers of the prepared document must allow for null, since the message
 * itself never fills it. Both document forms sit side by side, so the raw text stays available
 * after preparation.
 */
package com.aliyun.ram.sync_message;

import com.aliyun.ram.evaluator.PreparedPolicyDocument;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Decoded value of ControlPolicy messages. PolicyDocument arrives as JSON text; the preprocessor parses
 * it into preparedPolicyDocument.
 */
public class ControlPolicy extends SyncMessageObject {
    @JsonProperty("PolicyId")
    private String policyId;

    @JsonProperty("PolicyName")
    private String policyName;

    @JsonProperty("PolicyType")
    private String policyType;

    /**
     * The raw JSON text, kept as a string; nothing in this class parses it.
     */
    @JsonProperty("PolicyDocument")
    private String policyDocument;

    /**
     * Not read from the message. It stays null until the preparation filter succeeds.
     */
    @JsonIgnore
    private PreparedPolicyDocument preparedPolicyDocument;

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    public String getPolicyDocument() {
        return policyDocument;
    }

    public void setPolicyDocument(String policyDocument) {
        this.policyDocument = policyDocument;
    }

    /**
     * Null until setPreparedPolicyDocument has been called.
     */
    public PreparedPolicyDocument getPreparedPolicyDocument() {
        return preparedPolicyDocument;
    }

    public void setPreparedPolicyDocument(PreparedPolicyDocument preparedPolicyDocument) {
        this.preparedPolicyDocument = preparedPolicyDocument;
    }
}
