/*
 * Decides whether a request, given as a map from key to text value, is allowed by policy
 * statements. The constructor fills a table from operator name to condition evaluator. Each
 * evaluate method walks the statements in order, and a statement matches only when every condition
 * passes the evaluator for its operator, tested against the request value stored under the
 * condition's key. A matching Deny statement ends evaluation with EXPLICIT_DENY, while another
 * matching statement turns the default DENY into ALLOW. Config flags change how empty value lists,
 * unknown operators and effect names are treated.
 */
package com.aliyun.ram.evaluator;

import com.aliyun.ram.PolicyBinaryProto.PolicyBinary;
import com.aliyun.ram.PolicyBinaryProto.PolicyBinary.Statement;
import com.aliyun.ram.PolicyBinaryProto.PolicyBinary.Statement.Condition;
import com.aliyun.ram.PolicyBinaryProto.PolicyBinarySet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolicyEvaluator {

    /**
     * DENY is the result when no statement grants access; EXPLICIT_DENY means a matching statement
     * had effect Deny, which stops evaluation at once.
     */
    public enum Effect {
        ALLOW,
        DENY,
        EXPLICIT_DENY,
        UNDETERMINED
    };

    private final PolicyEngineConfig config;
    /**
     * Looked up by the exact operator string from each condition, so lookup is case-sensitive; an
     * operator with no entry is handled by the illegal-operator flag in the evaluate methods.
     */
    private Map<String, BaseEvaluator> conditionEvaluator;
    /**
     * The six operators that PolicyUtil builds from the Action, Resource and Principal fields;
     * only these are skipped when their value list is empty and null-value-list matching is off.
     */
    private List<String> reservedConditionOperators;

    /**
     * Pairs the effect with a zero-based statement index: the Deny statement that ended
     * evaluation, the last Allow statement matched under exact matching, or -1 when neither
     * applies.
     */
    public static class Result {
        private final PolicyEvaluator.Effect effect;

        /**
         * the start with 0
         */
        private final int matchedStatementIndex;

        public Result(final PolicyEvaluator.Effect effect, final int matchedStatementIndex) {
            this.effect = effect;
            this.matchedStatementIndex = matchedStatementIndex;
        }

        public PolicyEvaluator.Effect getEffect() {
            return effect;
        }

        public int getMatchedStatementIndex() {
            return matchedStatementIndex;
        }
    }

    /**
     * The Action operators take the config's action-ignore-case flag as their third argument,
     * while Resource and Principal operators pass false; the second argument is true for each
     * Equals operator and false for each NotEquals operator.
     */
    public PolicyEvaluator(final PolicyEngineConfig config) {
        this.config = config;
        this.conditionEvaluator = new HashMap<String, BaseEvaluator>();
        this.reservedConditionOperators = Arrays.asList(
                "ActionEquals", "ActionNotEquals",
                "ResourceEquals", "ResourceNotEquals",
                "PrincipalEquals", "PrincipalNotEquals");

        this.conditionEvaluator.put("ActionEquals",
                new ArnConditionEvaluator(2, true, config.isActionIgnoreCase()));
        this.conditionEvaluator.put("ActionNotEquals",
                new ArnConditionEvaluator(2, false, config.isActionIgnoreCase()));
        this.conditionEvaluator.put("ResourceEquals",
                new ArnConditionEvaluator(4, true, false));
        this.conditionEvaluator.put("ResourceNotEquals",
                new ArnConditionEvaluator(4, false, false));
        this.conditionEvaluator.put("PrincipalEquals",
                new ArnConditionEvaluator(1, true, false));
        this.conditionEvaluator.put("PrincipalNotEquals",
                new ArnConditionEvaluator(1, false, false));

        this.conditionEvaluator.put("Bool", new BoolConditionEvaluator());

        this.conditionEvaluator.put("DateEquals",
                new DateConditionEvaluator(DateConditionEvaluator.EvaluateMethods.DateEquals));
        this.conditionEvaluator.put("DateNotEquals",
                new DateConditionEvaluator(DateConditionEvaluator.EvaluateMethods.DateNotEquals));
        this.conditionEvaluator.put("DateLessThan",
                new DateConditionEvaluator(DateConditionEvaluator.EvaluateMethods.DateLessThan));
        this.conditionEvaluator.put("DateLessThanEquals",
                new DateConditionEvaluator(DateConditionEvaluator.EvaluateMethods.DateLessThanEquals));
        this.conditionEvaluator.put("DateGreaterThan",
                new DateConditionEvaluator(DateConditionEvaluator.EvaluateMethods.DateGreaterThan));
        this.conditionEvaluator.put("DateGreaterThanEquals",
                new DateConditionEvaluator(DateConditionEvaluator.EvaluateMethods.DateGreaterThanEquals));

        this.conditionEvaluator.put("IpAddress",
                new IpConditionEvaluator(true, false));
        this.conditionEvaluator.put("NotIpAddress",
                new IpConditionEvaluator(false, false));
        // The IncludeBorder variants differ from the plain IP operators only by passing true as
        // the second argument.
        this.conditionEvaluator.put("IpAddressIncludeBorder",
                new IpConditionEvaluator(true, true));
        this.conditionEvaluator.put("NotIpAddressIncludeBorder",
                new IpConditionEvaluator(false, true));

        this.conditionEvaluator.put("NumericEquals",
                new NumericConditionEvaluator(NumericConditionEvaluator.EvaluateMethods.NumericEquals));
        this.conditionEvaluator.put("NumericNotEquals",
                new NumericConditionEvaluator(NumericConditionEvaluator.EvaluateMethods.NumericNotEquals));
        this.conditionEvaluator.put("NumericLessThan",
                new NumericConditionEvaluator(NumericConditionEvaluator.EvaluateMethods.NumericLessThan));
        this.conditionEvaluator.put("NumericLessThanEquals",
                new NumericConditionEvaluator(NumericConditionEvaluator.EvaluateMethods.NumericLessThanEquals));
        this.conditionEvaluator.put("NumericGreaterThan",
                new NumericConditionEvaluator(NumericConditionEvaluator.EvaluateMethods.NumericGreaterThan));
        this.conditionEvaluator.put("NumericGreaterThanEquals",
                new NumericConditionEvaluator(NumericConditionEvaluator.EvaluateMethods.NumericGreaterThanEquals));

        this.conditionEvaluator.put("StringEquals",
                new StringConditionEvaluator(StringConditionEvaluator.EvaluateMethods.StringEquals));
        this.conditionEvaluator.put("StringNotEquals",
                new StringConditionEvaluator(StringConditionEvaluator.EvaluateMethods.StringNotEquals));
        this.conditionEvaluator.put("StringEqualsIgnoreCase",
                new StringConditionEvaluator(StringConditionEvaluator.EvaluateMethods.StringEqualsIgnoreCase));
        this.conditionEvaluator.put("StringNotEqualsIgnoreCase",
                new StringConditionEvaluator(StringConditionEvaluator.EvaluateMethods.StringNotEqualsIgnoreCase));
        this.conditionEvaluator.put("StringLike",
                new StringConditionEvaluator(StringConditionEvaluator.EvaluateMethods.StringLike));
        this.conditionEvaluator.put("StringNotLike",
                new StringConditionEvaluator(StringConditionEvaluator.EvaluateMethods.StringNotLike));
    }

    /**
     * Evaluates one binary policy and returns DENY, ALLOW or EXPLICIT_DENY; the set overload below
     * calls this once per policy.
     */
    public PolicyEvaluator.Effect evaluate(
            final Map<String, String> request,
            final PolicyBinary pb) {

        // With no statements, or with none matching, the result stays DENY.
        Effect effect = Effect.DENY;

        for (Statement st : pb.getStatementList()) {
            // Starts as true, so a statement with no conditions matches every request.
            boolean stMatch = true;
            for (Condition con : st.getConditionList()) {
                // When null-value-list matching is off, a reserved operator with an empty list
                // counts as passing. For example, "Resource": [] becomes ResourceEquals with no
                // values, and the statement then matches on its other conditions alone.
                if (!this.config.isMatchNullValueListEnabled() && (con.getValueList().getValueList().isEmpty()) && reservedConditionOperators.contains(con.getOperator())) {
                    continue;
                }

                // A missing key fails the condition whatever the operator, so even ActionNotEquals
                // fails when the request has no "Action" entry.
                boolean findKey = request.containsKey(con.getKey());
                String text = request.get(con.getKey());
                BaseEvaluator e = this.conditionEvaluator.get(con.getOperator());

                // An unknown operator fails the whole statement when the flag is on; otherwise the
                // condition is skipped as if it had passed.
                if (e == null) {
                    if (this.config.isFailMatchForIllegalOperatorEnabled()) {
                        stMatch = false;
                        break;
                    }
                } else {
                    boolean conMatch = false;
                    Condition.ValueList expr = con.getValueList();
                    if (findKey && e.evaluate(expr, text)) {
                        conMatch = true;
                    }
                    if (!conMatch) {
                        stMatch = false;
                        break;
                    }
                }
            }
            if (stMatch) {
                String e = st.getEffect();
                // With exact matching, an effect that is neither Allow nor Deny (compared ignoring
                // case) leaves the result unchanged; without it, any effect other than Deny grants
                // access.
                if (this.config.isExactlyMatchAllowEnabled()) {
                    if (e.equalsIgnoreCase("Allow")) {
                        effect = Effect.ALLOW;
                    } else if (e.equalsIgnoreCase("Deny")) {
                        // Returns before later statements are read, so a matching Deny overrides
                        // any Allow already seen.
                        return Effect.EXPLICIT_DENY;
                    }
                } else {
                    if (e.equalsIgnoreCase("Deny")) {
                        return Effect.EXPLICIT_DENY;
                    }
                    effect = Effect.ALLOW;
                }
            }
        }
        return effect;
    }

    /**
     * Same matching rules as the binary overload, read from a prepared document whose value lists
     * are plain string lists; it also reports which statement decided the result.
     */
    public Result evaluatePreparedPolicyDocument(
        final Map<String, String> request,
        final PreparedPolicyDocument preparedPolicyDocument) {

        Effect effect = Effect.DENY;

        // -1 when no allow statement index is recorded
        int firstAllow = -1;

        // the statement index, start with 0
        int stIndex = -1;

        for (PreparedPolicyDocument.Statement statement : preparedPolicyDocument.getStatements()) {
            // Incremented before any early return, so the first statement has index 0 and a
            // returned index always names the statement just examined.
            stIndex++;

            boolean stMatch = true;
            for (PreparedPolicyDocument.Condition condition : statement.getConditions()) {
                if (!this.config.isMatchNullValueListEnabled() && (condition.getValueList().isEmpty()) && reservedConditionOperators.contains(condition.getOperator())) {
                    continue;
                }

                boolean findKey = request.containsKey(condition.getKey());
                String text = request.get(condition.getKey());
                BaseEvaluator e = this.conditionEvaluator.get(condition.getOperator());

                if (e == null) {
                    if (this.config.isFailMatchForIllegalOperatorEnabled()) {
                        stMatch = false;
                        break;
                    }
                } else {
                    boolean conMatch = false;
                    List<String> valueList = condition.getValueList();
                    if (findKey && e.evaluate(valueList, text)) {
                        conMatch = true;
                    }
                    if (!conMatch) {
                        stMatch = false;
                        break;
                    }
                }
            }

            if (stMatch) {
                String e = statement.getEffect();
                if (this.config.isExactlyMatchAllowEnabled()) {
                    if (e.equalsIgnoreCase("Allow")) {
                        effect = Effect.ALLOW;
                        // Overwritten on each later matching Allow, so it ends as the last such
                        // index, not the first.
                        firstAllow = stIndex;
                    } else if (e.equalsIgnoreCase("Deny")) {
                        return new Result(Effect.EXPLICIT_DENY, stIndex);
                    }
                } else {
                    if (e.equalsIgnoreCase("Deny")) {
                        return new Result(Effect.EXPLICIT_DENY, stIndex);
                    }
                    // Here no index is recorded, so an ALLOW result carries index -1 unless exact
                    // matching is on.
                    effect = Effect.ALLOW;
                }
            }
        }
        return new Result(effect, firstAllow);
    }

    /**
     * Combines several binary policies: any explicit deny wins at once, and otherwise one ALLOW is
     * enough.
     */
    public PolicyEvaluator.Effect evaluate(
        final Map<String, String> request,
        final PolicyBinarySet pbs) {

        Effect retEffect = Effect.DENY;
        int pbsize = pbs.getPolicyBinarysCount();
        for (int j = 0; j < pbsize; ++j) {
            PolicyBinary pb = pbs.getPolicyBinarys(j);
            Effect ef = evaluate(request, pb);
            if (ef.equals(Effect.EXPLICIT_DENY)) {
                return Effect.EXPLICIT_DENY;
            }else if(ef.equals(Effect.ALLOW)) {
                retEffect = Effect.ALLOW;
            }
        }
        return retEffect;
    }

}
