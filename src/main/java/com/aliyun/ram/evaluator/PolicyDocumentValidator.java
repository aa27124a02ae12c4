/*
 * Checks the grammar of a parsed PolicyDocument and throws IllegalPolicyGrammarException at the
 * first problem found. The statement list must be non-empty, and each statement needs an Allow or
 * Deny effect. Its optional Action, Resource and Principal fields, and their Not forms, must hold
 * strings. Condition values are checked by a per-operator validator looked up in a map built by
 * the constructor. Each validator accepts either a single value or an array whose elements all
 * pass its single-value test.
 */
package com.aliyun.ram.evaluator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class PolicyDocumentValidator {
  /**
   * Filled once in the constructor. Lookup uses the exact, case-sensitive name, so any name not
   * stored here, such as ActionEquals or numericequals, is rejected.
   */
  private final HashMap<String, ValueTypeValidator> valueValidatorByOperator;
  /**
   * Instance field initializers run before the constructor body, so these validators already exist
   * when the constructor stores them in the map.
   */
  private final ValueTypeValidator stringTypeValidator = new ValueTypeValidator() {
    @Override
    public boolean isValidSingleValueType(JsonNode valueNode) {
      // Only JSON strings pass: the literal 5 or true is rejected, while "5" is accepted.
      return valueNode.isTextual();
    }
  };
  private final ValueTypeValidator booleanTypeValidator = new ValueTypeValidator() {
    @Override
    public boolean isValidSingleValueType(JsonNode valueNode) {
      // The comparison is case-sensitive, so both "True" and the JSON boolean true are rejected.
      return valueNode.isTextual() &&
          (valueNode.textValue().equals("true") || valueNode.textValue().equals("false"));
    }
  };
  private final ValueTypeValidator numericTypeValidator = new ValueTypeValidator() {
    // Accepts forms such as "7", "-.5", "3." and "+2.5E-3". Rejects "", ".", "1e", "NaN" and
    // "Infinity", because each alternative needs at least one digit and an exponent needs digits
    // after the e.
    final String numberPattern = "^[+-]?([0-9]*[\\.]?[0-9]+|[0-9]+[\\.]?[0-9]*)([eE][+-]?[0-9]+)?$";
    @Override
    public boolean isValidSingleValueType(JsonNode valueNode) {
      return valueNode.isTextual() &&
          Pattern.matches(numberPattern, valueNode.textValue());
    }
  };

  /**
   * A string node never reaches the array branch. A node that is neither a passing value nor an
   * array, such as an object, ends at the final false.
   */
  private static abstract class ValueTypeValidator {
    public boolean isValidValueType(JsonNode valueNode) {
      if (valueNode == null) {
        return false;
      }

      if (isValidSingleValueType(valueNode)) {
        return true;
      }

      if (valueNode.isArray()) {
        ArrayNode valueList = (ArrayNode)valueNode;
        // An empty array passes because the loop has nothing to reject. A nested array fails
        // because none of the single-value tests accepts an array node.
        for (JsonNode elemNode : valueList) {
          if (!isValidSingleValueType(elemNode)) {
            return false;
          }
        }
        return true;
      }
      return false;
    }

    public abstract boolean isValidSingleValueType(JsonNode valueNode);
  }

  public PolicyDocumentValidator() {
    valueValidatorByOperator = new HashMap<String, ValueTypeValidator>();
    valueValidatorByOperator.put(OperatorNames.StringEquals, stringTypeValidator);
    valueValidatorByOperator.put(OperatorNames.StringNotEquals, stringTypeValidator);
    valueValidatorByOperator.put(OperatorNames.StringEqualsIgnoreCase, stringTypeValidator);
    valueValidatorByOperator.put(OperatorNames.StringNotEqualsIgnoreCase, stringTypeValidator);
    valueValidatorByOperator.put(OperatorNames.StringLike, stringTypeValidator);
    valueValidatorByOperator.put(OperatorNames.StringNotLike, stringTypeValidator);
    valueValidatorByOperator.put(OperatorNames.Bool, booleanTypeValidator);
    valueValidatorByOperator.put(OperatorNames.IpAddress, stringTypeValidator);
    valueValidatorByOperator.put(OperatorNames.NotIpAddress, stringTypeValidator);
    valueValidatorByOperator.put(OperatorNames.IpAddressIncludeBorder, stringTypeValidator);
    valueValidatorByOperator.put(OperatorNames.NotIpAddressIncludeBorder, stringTypeValidator);
    valueValidatorByOperator.put(OperatorNames.DateEquals, stringTypeValidator);
    valueValidatorByOperator.put(OperatorNames.DateNotEquals, stringTypeValidator);
    valueValidatorByOperator.put(OperatorNames.DateLessThan, stringTypeValidator);
    valueValidatorByOperator.put(OperatorNames.DateLessThanEquals, stringTypeValidator);
    valueValidatorByOperator.put(OperatorNames.DateGreaterThan, stringTypeValidator);
    valueValidatorByOperator.put(OperatorNames.DateGreaterThanEquals, stringTypeValidator);
    valueValidatorByOperator.put(OperatorNames.NumericEquals, numericTypeValidator);
    valueValidatorByOperator.put(OperatorNames.NumericNotEquals, numericTypeValidator);
    valueValidatorByOperator.put(OperatorNames.NumericLessThan, numericTypeValidator);
    valueValidatorByOperator.put(OperatorNames.NumericLessThanEquals, numericTypeValidator);
    valueValidatorByOperator.put(OperatorNames.NumericGreaterThan, numericTypeValidator);
    valueValidatorByOperator.put(OperatorNames.NumericGreaterThanEquals, numericTypeValidator);
  }

  public void validate(PolicyDocument pd) throws IllegalPolicyGrammarException {
    List<PolicyDocument.Statement> statements = pd.getStatements();
    // A missing Statement property leaves the list null, which is rejected the same way as an
    // empty array.
    if (statements == null || statements.isEmpty()) {
      throw new IllegalPolicyGrammarException("the Statement can not be empty");
    }

    // Checking stops at the first failure, so the statements after a bad one are not examined.
    for (PolicyDocument.Statement statement : statements) {
      // Null is tested first so the equalsIgnoreCase calls cannot throw, and those calls let
      // spellings such as "allow" or "DENY" through.
      if ((statement.getEffect() == null)
          || !(statement.getEffect().equalsIgnoreCase("Allow") || statement.getEffect().equalsIgnoreCase("Deny"))
      ) {
        throw new IllegalPolicyGrammarException("the Effect must be either 'Allow' or 'Deny' ignoring case");
      }

      // Each of the six target fields is optional here, and only a field that is present must be a
      // string or an array of strings. Nothing requires Action or NotAction to be present, and
      // nothing forbids both.
      if (statement.getAction() != null &&!stringTypeValidator.isValidValueType(statement.getAction())) {
        throw new IllegalPolicyGrammarException("invalid value type of Action");
      }

      if (statement.getResource() != null && !stringTypeValidator.isValidValueType(statement.getResource())) {
        throw new IllegalPolicyGrammarException("invalid value type of Resource");
      }

      if (statement.getPrincipal() != null && !stringTypeValidator.isValidValueType(statement.getPrincipal())) {
        throw new IllegalPolicyGrammarException("invalid value type of Principal");
      }

      if (statement.getNotAction() != null &&!stringTypeValidator.isValidValueType(statement.getNotAction())) {
        throw new IllegalPolicyGrammarException("invalid value type of NotAction");
      }

      if (statement.getNotResource() != null && !stringTypeValidator.isValidValueType(statement.getNotResource())) {
        throw new IllegalPolicyGrammarException("invalid value type of NotResource");
      }

      if (statement.getNotPrincipal() != null && !stringTypeValidator.isValidValueType(statement.getNotPrincipal())) {
        throw new IllegalPolicyGrammarException("invalid value type of NotPrincipal");
      }

      Map<String, Map<String, JsonNode>> conditions = statement.getConditions();
      if (conditions != null) {
        for (Map.Entry<String, Map<String, JsonNode>> condMapEntry : conditions.entrySet()) {
          String operatorName = condMapEntry.getKey();
          Map<String, JsonNode> operatorKeyValueMap = condMapEntry.getValue();
          // An unknown operator is reported before its key-value map is looked at.
          ValueTypeValidator valueValiator = valueValidatorByOperator.get(operatorName);
          if (valueValiator == null) {
            throw new IllegalPolicyGrammarException("invalid operator " + operatorName);
          }
          // A null inner map is rejected, while an empty one passes because it has no keys to
          // check.
          if (operatorKeyValueMap == null) {
            throw new IllegalPolicyGrammarException("invalid value type in Condition " + operatorName);
          }

          for (Map.Entry<String, JsonNode> entry : operatorKeyValueMap.entrySet()) {
            // The message names both operator and key. For example, the value "abc" under key k of
            // NumericEquals gives "invalid value type in Condition NumericEquals/k".
            if (!valueValiator.isValidValueType(entry.getValue())) {
              throw new IllegalPolicyGrammarException("invalid value type in Condition " + operatorName + "/" + entry.getKey());
            }
          }
        }
      }
    }
  }
}
