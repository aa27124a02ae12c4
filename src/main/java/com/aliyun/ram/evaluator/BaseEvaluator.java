/*
 * Contract for condition evaluators: decide whether a request value satisfies a list of policy
 * values.
 */
package com.aliyun.ram.evaluator;

import com.aliyun.ram.PolicyBinaryProto.PolicyBinary.Statement.Condition.ValueList;

import java.util.List;

public interface BaseEvaluator {
    boolean evaluate(ValueList expr, String text);
    boolean evaluate(List<String> expr, String text);
}
