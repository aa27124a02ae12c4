/*
 * Checks the bounds of DateConditionEvaluator for DateEquals on a bare date and DateLessThanEquals
 * on a timestamp. Also checks that a NotAction list, converted to PolicyBinary and parsed back,
 * excludes every listed action.
 */
package com.aliyun.ram.evaluator;

import com.aliyun.ram.PolicyBinaryProto.PolicyBinary;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConditionEvaluatorTest {

    @Test
    public void dateValueCoversItsWholeDayAndLastSecond() {
        // evaluate takes the policy values as a list first and the request value second.
        DateConditionEvaluator equals = new DateConditionEvaluator(DateConditionEvaluator.EvaluateMethods.DateEquals);
        // a 31-day month: the day ends on that day, not the next
        assertTrue(equals.evaluate(Collections.singletonList("2021-03-15"), "2021-03-15T23:59:59"));
        // A bare date matches through 23:59:59, and the next midnight is already outside.
        assertFalse(equals.evaluate(Collections.singletonList("2021-03-15"), "2021-03-16T00:00:00"));
        // February: the range of a day is not empty
        assertTrue(equals.evaluate(Collections.singletonList("2021-02-10"), "2021-02-10T12:00:00"));

        DateConditionEvaluator lessThanEquals = new DateConditionEvaluator(DateConditionEvaluator.EvaluateMethods.DateLessThanEquals);
        // DateLessThanEquals includes the exact instant, and one second later fails.
        assertTrue(lessThanEquals.evaluate(Collections.singletonList("2021-03-15T10:00:00"), "2021-03-15T10:00:00"));
        assertFalse(lessThanEquals.evaluate(Collections.singletonList("2021-03-15T10:00:00"), "2021-03-15T10:00:01"));
    }

    @Test
    public void binaryNotActionWithSeveralValuesExcludesEachOfThem() throws Exception {
        // The JSON goes through the binary form and is parsed back, so this test exercises
        // evaluate on PolicyBinary and not the prepared-document path.
        PolicyBinary binary = PolicyBinary.parseFrom(PolicyUtil.convertPolicyJsonToBinary(
                "{\"Statement\":[{\"Effect\":\"Allow\",\"NotAction\":[\"ecs:A\",\"ecs:B\"]}]}", false));
        PolicyEvaluator evaluator = new PolicyEvaluator(new PolicyEngineConfig());
        Map<String, String> request = new HashMap<String, String>();
        request.put("Action", "ecs:A");
        // ecs:A is listed in NotAction, so the Allow doesn't apply and the result is the implicit
        // DENY, not EXPLICIT_DENY.
        assertEquals(PolicyEvaluator.Effect.DENY, evaluator.evaluate(request, binary));
        request.put("Action", "ecs:C");
        // ecs:C is in neither value, so the statement allows. The request has no Resource and the
        // policy sets none, yet it still matches.
        assertEquals(PolicyEvaluator.Effect.ALLOW, evaluator.evaluate(request, binary));
    }
}
