/*
 * Evaluation flags, stored in DecisionContext and reported by name.
 */
package com.aliyun.ram.decision;

public enum EvaluationFlag {

    SkipControlPolicyForSLR
}
