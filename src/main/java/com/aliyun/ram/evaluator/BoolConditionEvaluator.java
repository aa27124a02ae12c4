/*
 * Checks a boolean condition. The request text must be exactly "true" or "false",
 * case-sensitively, and equal one of the policy values; any other text or an empty list gives
 * false.
 */
package com.aliyun.ram.evaluator;

import com.aliyun.ram.PolicyBinaryProto.PolicyBinary.Statement.Condition.ValueList;

import java.util.List;

public class BoolConditionEvaluator implements BaseEvaluator {

    public boolean evaluate(ValueList expr, String text) {
        return evaluate(expr.getValueList(), text);
    }

    public boolean evaluate(List<String> expr, String text) {
        if (text.equals("true") || text.equals("false")) {

            for (String expression : expr) {
                if (expression.equals(text)){
                    return true;
                }
            }
        }
        return false;
    }

}
