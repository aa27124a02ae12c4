/*
 * An Evaluator whose control-policy layer always allows, so evaluate in effect begins with the
 * token policy. Everything else, including request amendment and match recording, is inherited.
 */
package com.aliyun.ram.decision;

import com.aliyun.ram.RamException;
import com.aliyun.ram.evaluator.PolicyEngineConfig;
import com.aliyun.ram.evaluator.PolicyEvaluator;

import java.util.Map;

public class EvaluatorWithCPDisabled extends Evaluator {
    public EvaluatorWithCPDisabled(Map<String, String> authRequest, DecisionContext decisionContext, PolicyEngineConfig config) {
        super(authRequest, decisionContext, config);
    }

    public EvaluatorWithCPDisabled(Map<String, String> authRequest, DecisionContext decisionContext,
                                   PolicyEngineConfig config, boolean enableRecordMatchedAllowPolicy) {
        // The primitive flag is boxed into the parent's Boolean parameter.
        super(authRequest, decisionContext, config, enableRecordMatchedAllowPolicy);
    }

    @Override
    protected PolicyEvaluator.Effect evaluateControlPolicies() throws RamException {
        // Control policies are not evaluated.
        return PolicyEvaluator.Effect.ALLOW;
    }
}
