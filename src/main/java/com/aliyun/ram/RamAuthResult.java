/*
 * Immutable outcome of an authorization check: the effect, an optional decision report, and the
 * access-denied detail both as an object and as text.
 */
package com.aliyun.ram;

import com.aliyun.ram.evaluator.PolicyEvaluator.Effect;

public class RamAuthResult {

    private final Effect effect;
    private final String decisionReport;
    private final AccessDeniedDetail accessDeniedDetail;
    private final String accessDeniedDetailString;

    public Effect getEffect() {
        return effect;
    }
    public String getDecisionReport() {
        return decisionReport;
    }
    public String getAccessDeniedDetailString() {
        return accessDeniedDetailString;
    }

    public AccessDeniedDetail getAccessDeniedDetail() {
        return accessDeniedDetail;
    }

    public RamAuthResult(Effect effect, String decisionReport, AccessDeniedDetail accessDeniedDetail, String accessDeniedDetailString) {
        this.effect = effect;
        this.decisionReport = decisionReport;
        this.accessDeniedDetail = accessDeniedDetail;
        this.accessDeniedDetailString = accessDeniedDetailString;
    }

    /**
     * Leaves the detail object null and the detail text empty. The one-argument form also leaves
     * the report null. With these two forms, getDecisionReport and getAccessDeniedDetail can
     * return null, but getAccessDeniedDetailString returns "".
     */
    public RamAuthResult(Effect effect, String decisionReport) {
        this(effect, decisionReport,null,"");
    }

    public RamAuthResult(Effect effect) {
        this(effect, null,null,"");
    }

}
