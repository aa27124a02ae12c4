/*
 * Parses a policy document's JSON once and runs it through the grammar validator. It then turns
 * each statement into an effect plus an ordered list of operator, key and value-list conditions.
 * prepare is the only way in and reports bad JSON or an empty document as
 * IllegalPolicyGrammarException. shrinkStatementsByServices can then make a smaller document that
 * keeps only the statements whose Action could name one of the given services.
 */
package com.aliyun.ram.evaluator;

import com.aliyun.ram.common.JacksonObjectMapperFactory;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A JSON policy document read and checked once, with each statement turned into the conditions
 * that PolicyEvaluator.evaluatePreparedPolicyDocument reads: Action, Resource and Principal
 * become the reserved operators on the keys "Action", "Resource" and "Principal", as PolicyUtil
 * does for the binary form, followed by the entries of the Condition block.
 */
public class PreparedPolicyDocument {

    /**
     * One test taken from a statement: the operator name, the key it reads (a request field such
     * as "Action" or a condition key), and the values to compare against, in document order.
     */
    public static class Condition {
        private final String operator;
        private final String key;
        private final List<String> valueList;

        Condition(String operator, String key, List<String> valueList) {
            this.operator = operator;
            this.key = key;
            this.valueList = valueList;
        }

        public String getOperator() {
            return operator;
        }

        public String getKey() {
            return key;
        }

        public List<String> getValueList() {
            return valueList;
        }
    }

    public static class Statement {
        private final String effect;
        /**
         * Filled only during prepare, in the order Action, NotAction, Resource, NotResource,
         * Principal, NotPrincipal, then the Condition block's operator and key entries.
         */
        private final List<Condition> conditions = new ArrayList<Condition>();

        Statement(String effect) {
            this.effect = effect;
        }

        public String getEffect() {
            return effect;
        }

        public List<Condition> getConditions() {
            return conditions;
        }

        /**
         * The first condition on the key, or null when the statement has none.
         */
        public Condition getConditionByKey(String key) {
            for (Condition condition : conditions) {
                if (condition.getKey().equals(key)) {
                    return condition;
                }
            }
            return null;
        }

        /**
         * A null node means the field was absent, and then no condition is added; a statement with
         * only Action and Resource ends up with just two conditions.
         */
        private void addCondition(String operator, String key, JsonNode values) {
            if (values != null) {
                conditions.add(new Condition(operator, key, textValues(values)));
            }
        }
    }

    /**
     * One validator instance is shared by all prepare calls.
     */
    private static final PolicyDocumentValidator validator = new PolicyDocumentValidator();

    private final List<Statement> statements;

    private PreparedPolicyDocument(List<Statement> statements) {
        this.statements = statements;
    }

    public List<Statement> getStatements() {
        return statements;
    }

    public static PreparedPolicyDocument prepare(String json) throws IllegalPolicyGrammarException {
        PolicyDocument policyDocument;
        try {
            // Jackson can return null rather than throw, for example for the JSON text null, which
            // the next check turns into a grammar error.
            policyDocument = JacksonObjectMapperFactory.create().readValue(json, PolicyDocument.class);
        } catch (IOException e) {
            throw new IllegalPolicyGrammarException("the policy document is not valid JSON", e);
        }
        if (policyDocument == null) {
            throw new IllegalPolicyGrammarException("the policy document is empty");
        }
        // Validation runs on the parsed document before any statement is converted, so an invalid
        // document yields no PreparedPolicyDocument.
        validator.validate(policyDocument);

        List<Statement> statements = new ArrayList<Statement>();
        for (PolicyDocument.Statement source : policyDocument.getStatements()) {
            Statement statement = new Statement(source.getEffect());
            statement.addCondition(OperatorNames.ActionEquals, "Action", source.getAction());
            statement.addCondition(OperatorNames.ActionNotEquals, "Action", source.getNotAction());
            statement.addCondition(OperatorNames.ResourceEquals, "Resource", source.getResource());
            statement.addCondition(OperatorNames.ResourceNotEquals, "Resource", source.getNotResource());
            statement.addCondition(OperatorNames.PrincipalEquals, "Principal", source.getPrincipal());
            statement.addCondition(OperatorNames.PrincipalNotEquals, "Principal", source.getNotPrincipal());
            if (source.getConditions() != null) {
                for (Map.Entry<String, Map<String, JsonNode>> operator : source.getConditions().entrySet()) {
                    for (Map.Entry<String, JsonNode> keyValues : operator.getValue().entrySet()) {
                        statement.addCondition(operator.getKey(), keyValues.getKey(), keyValues.getValue());
                    }
                }
            }
            statements.add(statement);
        }
        return new PreparedPolicyDocument(statements);
    }

    /**
     * Drops the statements whose Action names no listed service, so that a checker keeps only
     * what can apply to the services it serves. An empty list keeps every statement, and so do
     * statements without an Action (NotAction ones included).
     */
    public static PreparedPolicyDocument shrinkStatementsByServices(List<String> serviceNames,
                                                                    PreparedPolicyDocument document) {
        // Without services to filter by, the same document object is returned, not a copy.
        if (serviceNames == null || serviceNames.isEmpty()) {
            return document;
        }
        // Sections of 1 let the wildcards of an action's service part match the whole name.
        ArnConditionEvaluator serviceMatcher = new ArnConditionEvaluator(1, true, true);
        List<Statement> kept = new ArrayList<Statement>();
        for (Statement statement : document.getStatements()) {
            if (appliesToAnyService(statement, serviceNames, serviceMatcher)) {
                kept.add(statement);
            }
        }
        // A new document holds the kept statements in their original order, and the input document
        // is left as it was.
        return new PreparedPolicyDocument(kept);
    }

    /**
     * Only the first ActionEquals condition decides. The statement stays if any of its actions has
     * a service part matching any listed name, and is dropped otherwise; with no ActionEquals
     * condition it stays. For services ["ecs"], Action ["oss:GetObject","ecs:Describe*"] is kept
     * through "ecs" and Action "oss:*" is dropped. Action "*" has no colon, so "*" itself is the
     * service part and is matched against each name as a wildcard.
     */
    private static boolean appliesToAnyService(Statement statement, List<String> serviceNames,
                                               ArnConditionEvaluator serviceMatcher) {
        for (Condition condition : statement.getConditions()) {
            if (!OperatorNames.ActionEquals.equals(condition.getOperator())) {
                continue;
            }
            for (String action : condition.getValueList()) {
                // With no colon the whole action is the service part.
                int colon = action.indexOf(':');
                String servicePart = colon < 0 ? action : action.substring(0, colon);
                for (String serviceName : serviceNames) {
                    if (serviceMatcher.evaluate(Collections.singletonList(servicePart), serviceName)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * An array gives one entry per element, in order, and a single value gives a one-element list,
     * so "ecs:*" and ["ecs:*"] prepare alike.
     */
    private static List<String> textValues(JsonNode values) {
        List<String> valueList = new ArrayList<String>();
        if (values.isArray()) {
            for (JsonNode value : values) {
                valueList.add(value.textValue());
            }
        } else {
            valueList.add(values.textValue());
        }
        return valueList;
    }
}
