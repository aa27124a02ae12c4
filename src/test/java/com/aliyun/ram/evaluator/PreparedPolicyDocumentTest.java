/*
 * Drives PolicyEvaluator.evaluatePreparedPolicyDocument over small JSON policies prepared with
 * PreparedPolicyDocument.prepare. It checks three outcomes: ALLOW, EXPLICIT_DENY from a matching
 * Deny, and plain DENY when no statement matches. It also covers NotAction and NotResource, one
 * operator from each condition family, the documents prepare rejects, condition lookup by key,
 * trimming statements by service, and the PolicyDocument JSON and binary forms. Requests are built
 * as string maps by the varargs helper.
 */
package com.aliyun.ram.evaluator;

import com.aliyun.ram.PolicyDocument;
import com.aliyun.ram.evaluator.PolicyEvaluator.Effect;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PreparedPolicyDocumentTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own evaluator on a
     * default PolicyEngineConfig.
     */
    private final PolicyEvaluator evaluator = new PolicyEvaluator(new PolicyEngineConfig());

    /**
     * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException at the
     * last key, and a repeated key keeps its last value.
     */
    private static Map<String, String> request(String... keyValues) {
        Map<String, String> request = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            request.put(keyValues[i], keyValues[i + 1]);
        }
        return request;
    }

    private PolicyEvaluator.Result evaluate(String policy, Map<String, String> request) throws Exception {
        // The policy is prepared again on each call, so a grammar error surfaces here as the
        // exception from prepare.
        return evaluator.evaluatePreparedPolicyDocument(request, PreparedPolicyDocument.prepare(policy));
    }

    @Test
    public void allowExplicitDenyAndImplicitDeny() throws Exception {
        String policy = "{\"Version\":\"1\",\"Statement\":["
                + "{\"Effect\":\"Allow\",\"Action\":\"ecs:Describe*\",\"Resource\":\"acs:ecs:*:123:instance/*\"},"
                + "{\"Effect\":\"Deny\",\"Action\":[\"ecs:DescribeSecret?\"],\"Resource\":\"*\"}]}";
        PolicyEvaluator.Result allowed = evaluate(policy, request("Action", "ecs:DescribeInstances", "Resource", "acs:ecs:cn-hangzhou:123:instance/i-1"));
        assertEquals(Effect.ALLOW, allowed.getEffect());
        // Statement 0 matches because Describe* covers DescribeInstances and the resource lies in
        // account 123. The index is zero-based.
        assertEquals(0, allowed.getMatchedStatementIndex());
        PolicyEvaluator.Result denied = evaluate(policy, request("Action", "ecs:DescribeSecrets", "Resource", "acs:ecs:cn-hangzhou:123:instance/i-1"));
        assertEquals(Effect.EXPLICIT_DENY, denied.getEffect());
        // The ? takes the final s of DescribeSecrets. The Deny at index 1 wins even though the
        // Allow at index 0 matches the same request.
        assertEquals(1, denied.getMatchedStatementIndex());
        // Account 456 misses the Allow's resource, and DescribeInstances misses the Deny's action,
        // so nothing matches.
        assertEquals(Effect.DENY, evaluate(policy, request("Action", "ecs:DescribeInstances", "Resource", "acs:ecs:cn-hangzhou:456:instance/i-1")).getEffect());
        assertEquals(Effect.DENY, evaluate(policy, request("Action", "oss:GetObject", "Resource", "acs:ecs:cn-hangzhou:123:instance/i-1")).getEffect());
    }

    @Test
    public void notActionAndNotResource() throws Exception {
        String policy = "{\"Statement\":[{\"Effect\":\"Allow\",\"NotAction\":[\"ecs:*\",\"rds:*\"],\"NotResource\":\"acs:oss:*:*:secret/*\"}]}";
        assertEquals(Effect.ALLOW, evaluate(policy, request("Action", "oss:GetObject", "Resource", "acs:oss:r:1:bucket/a")).getEffect());
        assertEquals(Effect.DENY, evaluate(policy, request("Action", "rds:Describe", "Resource", "acs:oss:r:1:bucket/a")).getEffect());
        assertEquals(Effect.DENY, evaluate(policy, request("Action", "oss:GetObject", "Resource", "acs:oss:r:1:secret/a")).getEffect());
    }

    @Test
    public void eachConditionFamily() throws Exception {
        // One Allow statement carries six operators, and every one of them must hold.
        String policy = "{\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"*\",\"Condition\":{"
                + "\"StringLike\":{\"acs:UserAgent\":\"cli/?.*\"},"
                + "\"StringNotEqualsIgnoreCase\":{\"app\":[\"BLOCKED\"]},"
                + "\"NumericLessThanEquals\":{\"size\":\"10\"},"
                + "\"DateLessThanEquals\":{\"acs:CurrentTime\":\"2030-01-31T12:00:00\"},"
                + "\"Bool\":{\"acs:SecureTransport\":\"true\"},"
                + "\"IpAddressIncludeBorder\":{\"acs:SourceIp\":\"10.0.0.0/24\"}}}]}";
        Map<String, String> ok = request("Action", "ecs:Run", "acs:UserAgent", "cli/3.x", "app", "web", "size", "10",
                "acs:CurrentTime", "2030-01-31T12:00:00", "acs:SecureTransport", "true", "acs:SourceIp", "10.0.0.7");
        assertEquals(Effect.ALLOW, evaluate(policy, ok).getEffect());
        String[][] breaking = {{"acs:UserAgent", "cli/3"}, {"app", "blocked"}, {"size", "10.5"},
                {"acs:CurrentTime", "2030-01-31T12:00:01"}, {"acs:SecureTransport", "false"}, {"acs:SourceIp", "10.0.1.7"}};
        for (String[] change : breaking) {
            // A fresh copy for each change, so only one condition fails at a time.
            Map<String, String> bad = new HashMap<String, String>(ok);
            bad.put(change[0], change[1]);
            // The changed key is the assertion message, so a failure names the operator that let
            // the request through.
            assertEquals(change[0], Effect.DENY, evaluate(policy, bad).getEffect());
        }
        Map<String, String> missingKey = new HashMap<String, String>(ok);
        missingKey.remove("app");
        // With app absent, StringNotEqualsIgnoreCase does not hold, so a missing key fails the
        // condition rather than passing it.
        assertEquals(Effect.DENY, evaluate(policy, missingKey).getEffect());
    }

    @Test
    public void prepareRejectsIllegalDocuments() {
        // These are, in order: text that isn't JSON, an empty Statement list, an Effect other than
        // Allow or Deny, an unknown operator, and a non-numeric value for a Numeric operator.
        String[] illegal = {"not json", "{\"Statement\":[]}", "{\"Statement\":[{\"Effect\":\"Maybe\",\"Action\":\"*\"}]}",
                "{\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"*\",\"Condition\":{\"StringSortOf\":{\"k\":\"v\"}}}]}",
                "{\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"*\",\"Condition\":{\"NumericEquals\":{\"k\":\"ten\"}}}]}"};
        for (String policy : illegal) {
            try {
                PreparedPolicyDocument.prepare(policy);
                fail("accepted " + policy);
            } catch (IllegalPolicyGrammarException expected) {
            }
        }
    }

    @Test
    public void conditionByKeyAndShrinkByServices() throws Exception {
        // Statement 0 has two actions and a condition, statement 1 has one action and no
        // condition, and statement 2 is a Deny by NotAction.
        PreparedPolicyDocument document = PreparedPolicyDocument.prepare("{\"Statement\":["
                + "{\"Effect\":\"Allow\",\"Action\":[\"ecs:*\",\"vpc:Describe*\"],\"Condition\":{\"IpAddress\":{\"acs:SourceIp\":\"10.0.0.0/8\"}}},"
                + "{\"Effect\":\"Allow\",\"Action\":\"oss:GetObject\"},"
                + "{\"Effect\":\"Deny\",\"NotAction\":\"ram:*\"}]}");
        assertEquals("10.0.0.0/8", document.getStatements().get(0).getConditionByKey("acs:SourceIp").getValueList().get(0));
        // A statement without a condition on that key gives null.
        assertNull(document.getStatements().get(1).getConditionByKey("acs:SourceIp"));

        // An empty service list keeps every statement.
        assertEquals(3, PreparedPolicyDocument.shrinkStatementsByServices(Collections.<String>emptyList(), document).getStatements().size());
        // For oss, statement 0, which covers only ecs and vpc, is dropped. The oss:GetObject Allow
        // and the NotAction Deny stay in their order, since oss lies outside ram:*.
        PreparedPolicyDocument forOss = PreparedPolicyDocument.shrinkStatementsByServices(Arrays.asList("oss"), document);
        assertEquals(Arrays.asList("Allow", "Deny"), Arrays.asList(forOss.getStatements().get(0).getEffect(), forOss.getStatements().get(1).getEffect()));
        // The kept statement's action list is its first condition, and its first value is
        // oss:GetObject.
        assertEquals("oss:GetObject", forOss.getStatements().get(0).getConditions().get(0).getValueList().get(0));
        // VPC in upper case still keeps statement 0, so service names match ignoring case, and
        // with oss added all three statements remain.
        assertEquals(3, PreparedPolicyDocument.shrinkStatementsByServices(Arrays.asList("VPC", "oss"), document).getStatements().size());
    }

    @Test
    public void rootPolicyDocumentBindsStatement() throws Exception {
        String json = "{\"Version\":\"1\",\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"ecs:Describe*\",\"Resource\":\"*\"}]}";
        // The document parsed from JSON gives a one-statement binary form and JSON that, prepared
        // again, still allows ecs:DescribeInstances on any resource.
        PolicyDocument document = PolicyDocument.fromJson(json);
        assertEquals(1, document.toBinary().getStatementCount());
        assertTrue(document.toJson().contains("\"Statement\""));
        assertEquals(Effect.ALLOW, evaluate(document.toJson(), request("Action", "ecs:DescribeInstances", "Resource", "x")).getEffect());
    }
}
