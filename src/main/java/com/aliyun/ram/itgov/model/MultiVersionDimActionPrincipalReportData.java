/*
 * Holds one report record for an auth action and principal pair, carrying identifying fields,
 * effective and target version strings, a nested block of four counters and a list of samples.
 * Each sample holds a target and an effective RamAuthRequest with their result strings and a
 * request id. The record is filled through setters and the mutable sample list, then turned into
 * JSON by toJsonStr. The JSON key of every field comes from its JsonProperty value, so the
 * record's wire format does not follow the Java field names.
 */
package com.aliyun.ram.itgov.model;

import com.aliyun.ram.RamAuthRequest;
import com.aliyun.ram.common.JacksonObjectMapperFactory;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class MultiVersionDimActionPrincipalReportData {
    /**
     * JSON keys are the PascalCase annotation values; renaming a Java field leaves the JSON
     * unchanged, while editing an annotation value changes the format every reader of this JSON
     * sees.
     */
    @JsonProperty("AuthAction")
    private String authAction;

    /**
     * Boxed Long so an unset time stays null and is kept apart from zero; the same holds for
     * duration.
     */
    @JsonProperty("BeginTime")
    private Long beginTime;

    @JsonProperty("PrincipalId")
    private String principalId;

    @JsonProperty("MVCTarget")
    private String mvcTarget;

    @JsonProperty("EffectiveVersion")
    private String effectiveVersion;

    @JsonProperty("TargetVersion")
    private String targetVersion;

    @JsonProperty("Duration")
    private Long duration;

    @JsonProperty("HostName")
    private String hostName;

    @JsonProperty("SdkInstanceId")
    private String sdkInstanceId;

    /**
     * Starts as an empty statistics object rather than null, so callers can set counters through
     * getStatistics() right away; its four counters stay null until set.
     */
    @JsonProperty("Statistics")
    private MultiVersionDimActionPrincipalStatistics statistics = new MultiVersionDimActionPrincipalStatistics();

    /**
     * Starts as an empty mutable ArrayList so samples can be appended through getSamples().add;
     * calling setSamples replaces the list and may set it to null.
     */
    @JsonProperty("Samples")
    private List<MultiVersionDimActionPrincipalSample> samples = new ArrayList<>();

    /**
     * Counter block; it takes part in the outer equals and hashCode through its own equals and
     * hashCode, which compare all four counters.
     */
    public static class MultiVersionDimActionPrincipalStatistics {
        @JsonProperty("TotalAuthCnt")
        private Long totalAuthCnt;

        @JsonProperty("TotalMultiAuthCnt")
        private Long totalMultiAuthCnt;

        @JsonProperty("BreakChangeCnt")
        private Long breakChangeCnt;

        @JsonProperty("DoubleCheckCnt")
        private Long doubleCheckCnt;

        /**
         * Jackson pairs these public getters with the annotated private fields to write each
         * counter under its JsonProperty key.
         */
        public Long getTotalAuthCnt() {
            return totalAuthCnt;
        }

        public Long getTotalMultiAuthCnt() {
            return totalMultiAuthCnt;
        }

        public Long getBreakChangeCnt() {
            return breakChangeCnt;
        }

        public Long getDoubleCheckCnt() {
            return doubleCheckCnt;
        }

        /**
         * Setters let Jackson fill the counters when reading JSON, and let callers update them one
         * by one.
         */
        public void setTotalAuthCnt(Long totalAuthCnt) {
            this.totalAuthCnt = totalAuthCnt;
        }

        public void setTotalMultiAuthCnt(Long totalMultiAuthCnt) {
            this.totalMultiAuthCnt = totalMultiAuthCnt;
        }

        public void setBreakChangeCnt(Long breakChangeCnt) {
            this.breakChangeCnt = breakChangeCnt;
        }

        public void setDoubleCheckCnt(Long doubleCheckCnt) {
            this.doubleCheckCnt = doubleCheckCnt;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof MultiVersionDimActionPrincipalStatistics)) return false;
            final MultiVersionDimActionPrincipalStatistics other = (MultiVersionDimActionPrincipalStatistics) o;
            // Asking the other object's canEqual keeps equality symmetric if a subclass overrides
            // canEqual to refuse base instances.
            if (!other.canEqual(this)) return false;
            final Object this$totalAuthCnt = this.getTotalAuthCnt();
            final Object other$totalAuthCnt = other.getTotalAuthCnt();
            // Null-safe comparison: two nulls match, and null against a value does not; the same
            // rule applies to every field below.
            if (this$totalAuthCnt == null ? other$totalAuthCnt != null : !this$totalAuthCnt.equals(other$totalAuthCnt))
                return false;
            final Object this$totalMultiAuthCnt = this.getTotalMultiAuthCnt();
            final Object other$totalMultiAuthCnt = other.getTotalMultiAuthCnt();
            if (this$totalMultiAuthCnt == null ? other$totalMultiAuthCnt != null : !this$totalMultiAuthCnt.equals(other$totalMultiAuthCnt))
                return false;
            final Object this$breakChangeCnt = this.getBreakChangeCnt();
            final Object other$breakChangeCnt = other.getBreakChangeCnt();
            if (this$breakChangeCnt == null ? other$breakChangeCnt != null : !this$breakChangeCnt.equals(other$breakChangeCnt))
                return false;
            final Object this$doubleCheckCnt = this.getDoubleCheckCnt();
            final Object other$doubleCheckCnt = other.getDoubleCheckCnt();
            if (this$doubleCheckCnt == null ? other$doubleCheckCnt != null : !this$doubleCheckCnt.equals(other$doubleCheckCnt))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof MultiVersionDimActionPrincipalStatistics;
        }

        @Override
        public int hashCode() {
            // Starts at 1 and, for each field in order, multiplies by 59 and adds the field's hash
            // or 43 for null. With all four counters null: 1*59+43=102, 6061, 357642, 21100921.
            final int PRIME = 59;
            int result = 1;
            final Object $totalAuthCnt = this.getTotalAuthCnt();
            result = result * PRIME + ($totalAuthCnt == null ? 43 : $totalAuthCnt.hashCode());
            final Object $totalMultiAuthCnt = this.getTotalMultiAuthCnt();
            result = result * PRIME + ($totalMultiAuthCnt == null ? 43 : $totalMultiAuthCnt.hashCode());
            final Object $breakChangeCnt = this.getBreakChangeCnt();
            result = result * PRIME + ($breakChangeCnt == null ? 43 : $breakChangeCnt.hashCode());
            final Object $doubleCheckCnt = this.getDoubleCheckCnt();
            result = result * PRIME + ($doubleCheckCnt == null ? 43 : $doubleCheckCnt.hashCode());
            return result;
        }

        @Override
        public String toString() {
            // Prefixes the outer class name and prints null for any counter that was never set.
            return "MultiVersionDimActionPrincipalReportData.MultiVersionDimActionPrincipalStatistics(totalAuthCnt=" + this.getTotalAuthCnt() + ", totalMultiAuthCnt=" + this.getTotalMultiAuthCnt() + ", breakChangeCnt=" + this.getBreakChangeCnt() + ", doubleCheckCnt=" + this.getDoubleCheckCnt() + ")";
        }
    }


    /**
     * Pairs a target and an effective request with their result strings under one request id; the
     * equality of two samples depends on RamAuthRequest's own equals and hashCode for the two
     * request fields.
     */
    public static class MultiVersionDimActionPrincipalSample {
        @JsonProperty("TargetAuthRequestMap")
        private RamAuthRequest targetAuthRequestMap;

        @JsonProperty("EffectiveAuthRequestMap")
        private RamAuthRequest effectiveAuthRequestMap;

        @JsonProperty("TargetAuthResult")
        private String targetAuthResult;

        @JsonProperty("EffectiveAuthResult")
        private String effectiveAuthResult;

        @JsonProperty("RequestId")
        private String requestId;

        /**
         * Getters expose the request objects themselves, so changes made through them show up in
         * this sample and in its hash.
         */
        public RamAuthRequest getTargetAuthRequestMap() {
            return targetAuthRequestMap;
        }

        public RamAuthRequest getEffectiveAuthRequestMap() {
            return effectiveAuthRequestMap;
        }

        public String getTargetAuthResult() {
            return targetAuthResult;
        }

        public String getEffectiveAuthResult() {
            return effectiveAuthResult;
        }

        public String getRequestId() {
            return requestId;
        }

        public void setTargetAuthRequestMap(RamAuthRequest targetAuthRequestMap) {
            this.targetAuthRequestMap = targetAuthRequestMap;
        }

        public void setEffectiveAuthRequestMap(RamAuthRequest effectiveAuthRequestMap) {
            this.effectiveAuthRequestMap = effectiveAuthRequestMap;
        }

        public void setTargetAuthResult(String targetAuthResult) {
            this.targetAuthResult = targetAuthResult;
        }

        public void setEffectiveAuthResult(String effectiveAuthResult) {
            this.effectiveAuthResult = effectiveAuthResult;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        /**
         * Compares all five fields in declaration order and stops at the first mismatch.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof MultiVersionDimActionPrincipalSample))
                return false;
            final MultiVersionDimActionPrincipalSample other = (MultiVersionDimActionPrincipalSample) o;
            // Same symmetric canEqual check as in the counter block.
            if (!other.canEqual(this)) return false;
            final Object this$targetAuthRequestMap = this.getTargetAuthRequestMap();
            final Object other$targetAuthRequestMap = other.getTargetAuthRequestMap();
            if (this$targetAuthRequestMap == null ? other$targetAuthRequestMap != null : !this$targetAuthRequestMap.equals(other$targetAuthRequestMap))
                return false;
            final Object this$effectiveAuthRequestMap = this.getEffectiveAuthRequestMap();
            final Object other$effectiveAuthRequestMap = other.getEffectiveAuthRequestMap();
            if (this$effectiveAuthRequestMap == null ? other$effectiveAuthRequestMap != null : !this$effectiveAuthRequestMap.equals(other$effectiveAuthRequestMap))
                return false;
            final Object this$targetAuthResult = this.getTargetAuthResult();
            final Object other$targetAuthResult = other.getTargetAuthResult();
            if (this$targetAuthResult == null ? other$targetAuthResult != null : !this$targetAuthResult.equals(other$targetAuthResult))
                return false;
            final Object this$effectiveAuthResult = this.getEffectiveAuthResult();
            final Object other$effectiveAuthResult = other.getEffectiveAuthResult();
            if (this$effectiveAuthResult == null ? other$effectiveAuthResult != null : !this$effectiveAuthResult.equals(other$effectiveAuthResult))
                return false;
            final Object this$requestId = this.getRequestId();
            final Object other$requestId = other.getRequestId();
            if (this$requestId == null ? other$requestId != null : !this$requestId.equals(other$requestId))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof MultiVersionDimActionPrincipalSample;
        }

        @Override
        public int hashCode() {
            // Same 59 and 43 scheme over five fields. If all are null, the four-field value
            // 21100921 goes one step further to 21100921*59+43 = 1244954382, which still fits in
            // an int.
            final int PRIME = 59;
            int result = 1;
            final Object $targetAuthRequestMap = this.getTargetAuthRequestMap();
            result = result * PRIME + ($targetAuthRequestMap == null ? 43 : $targetAuthRequestMap.hashCode());
            final Object $effectiveAuthRequestMap = this.getEffectiveAuthRequestMap();
            result = result * PRIME + ($effectiveAuthRequestMap == null ? 43 : $effectiveAuthRequestMap.hashCode());
            final Object $targetAuthResult = this.getTargetAuthResult();
            result = result * PRIME + ($targetAuthResult == null ? 43 : $targetAuthResult.hashCode());
            final Object $effectiveAuthResult = this.getEffectiveAuthResult();
            result = result * PRIME + ($effectiveAuthResult == null ? 43 : $effectiveAuthResult.hashCode());
            final Object $requestId = this.getRequestId();
            result = result * PRIME + ($requestId == null ? 43 : $requestId.hashCode());
            return result;
        }

        @Override
        public String toString() {
            // Embeds whatever RamAuthRequest.toString returns for each request, so the text is
            // only as readable as that class makes it.
            return "MultiVersionDimActionPrincipalReportData.MultiVersionDimActionPrincipalSample(targetAuthRequestMap=" + this.getTargetAuthRequestMap() + ", effectiveAuthRequestMap=" + this.getEffectiveAuthRequestMap() + ", targetAuthResult=" + this.getTargetAuthResult() + ", effectiveAuthResult=" + this.getEffectiveAuthResult() + ", requestId=" + this.getRequestId() + ")";
        }
    }

    /**
     * Builds a new mapper from the factory on every call, then serializes the whole tree,
     * statistics and samples included, through the getters under the JsonProperty keys. A
     * JsonProcessingException from any nested value, such as a RamAuthRequest, is passed on to the
     * caller.
     */
    public String toJsonStr() throws JsonProcessingException {
        return JacksonObjectMapperFactory.create().writeValueAsString(this);
    }
}
