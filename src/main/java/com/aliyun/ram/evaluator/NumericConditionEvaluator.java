/*
 * Compares a numeric request value against a list of numeric strings, using one of six comparison
 * modes fixed at construction. The text and each expression are parsed as Double. Equality uses an
 * absolute tolerance of 1e-10, while the strict less-than and greater-than tests use none. Every
 * mode succeeds at the first expression that satisfies it, except NumericNotEquals, which succeeds
 * only when no expression is equal.
 */
package com.aliyun.ram.evaluator;

import com.aliyun.ram.PolicyBinaryProto;

import java.util.List;

public class NumericConditionEvaluator implements BaseEvaluator {

  public enum EvaluateMethods {
    NumericEquals,
    NumericNotEquals,
    NumericLessThan,
    NumericLessThanEquals,
    NumericGreaterThan,
    NumericGreaterThanEquals,
  }

  private EvaluateMethods method;

  NumericConditionEvaluator(EvaluateMethods method) {
    this.method = method;
  }

  public boolean evaluate(PolicyBinaryProto.PolicyBinary.Statement.Condition.ValueList expr, String text) {
    return evaluate(expr.getValueList(), text);
  }

  public boolean evaluate(List<String> expr, String text) {
    // new Double throws NumberFormatException for non-numeric text and NullPointerException for
    // null. The string "NaN" does parse, and Double.equals treats NaN as equal to NaN, so such
    // input returns false here.
    Double t = new Double(text);
    if (t.equals(Double.NaN)) return false;

    switch (method) {
      case NumericEquals:
        for(String expression: expr) {
          Double e = new Double(expression);
          // A NaN expression ends evaluation with false at once, in every mode including
          // NumericNotEquals, and the expressions after it are not checked.
          if (e.equals(Double.NaN)) return false;
          if (doubleEqual(t, e)) return true;
        }
        return false;
      case NumericNotEquals:
        for(String expression: expr) {
          Double e = new Double(expression);
          if (e.equals(Double.NaN)) return false;
          if (doubleEqual(t, e)) return false;
        }
        // An empty list yields true in this mode and false in every other mode.
        return true;
      case NumericLessThan:
        for(String expression: expr) {
          Double e = new Double(expression);
          if (e.equals(Double.NaN)) return false;
          // No tolerance applies to the strict tests: t = 1.0 and e = 1.00000000001 count as equal
          // under doubleEqual, yet t < e also holds.
          if (t < e) return true;
        }
        return false;
      case NumericLessThanEquals:
        for(String expression: expr) {
          Double e = new Double(expression);
          if (e.equals(Double.NaN)) return false;
          if (doubleEqual(t, e) || t < e) return true;
        }
        return false;
      case NumericGreaterThan:
        for(String expression: expr) {
          Double e = new Double(expression);
          if (e.equals(Double.NaN)) return false;
          if (t > e) return true;
        }
        return false;
      case NumericGreaterThanEquals:
        for(String expression: expr) {
          Double e = new Double(expression);
          if (e.equals(Double.NaN)) return false;
          if (doubleEqual(t, e) || t > e) return true;
        }
        return false;
    }
    return false;
  }

  private boolean doubleEqual(Double v1, Double v2) {
    // The tolerance is absolute, not relative: 1.00000000001 equals 1.0 because their difference,
    // 1e-11, is below 1e-10.
    return Math.abs(v1 - v2) < 0.0000000001;
  }
}
