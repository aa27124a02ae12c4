/*
 * Checks a request value against the list of strings in a condition, using the comparison fixed
 * when the evaluator is built. evaluate decides whether a Not method inverts the result.
 * anyMatches walks the list and stops at the first string that matches. matches picks exact,
 * case-insensitive or pattern comparison, and likeMatch matches patterns by recursive
 * backtracking.
 */
package com.aliyun.ram.evaluator;

import com.aliyun.ram.PolicyBinaryProto.PolicyBinary.Statement.Condition.ValueList;

import java.util.List;

/**
 * Compares a request value with a condition's strings. The positive methods pass when one value
 * matches; the Not methods pass when none does, so an empty list passes only for them. Like
 * values take '*' for any run of characters and '?' for one character.
 */
public class StringConditionEvaluator implements BaseEvaluator {

    public enum EvaluateMethods {
        StringEquals,
        StringNotEquals,
        StringEqualsIgnoreCase,
        StringNotEqualsIgnoreCase,
        StringLike,
        StringNotLike
    }

    private EvaluateMethods method;

    /**
     * Package-private, so instances come only from this package; the method can only be set here.
     */
    StringConditionEvaluator(EvaluateMethods method) {
        this.method = method;
    }

    /**
     * Unwraps the protobuf ValueList to its plain list of strings.
     */
    public boolean evaluate(ValueList expr, String text) {
        return evaluate(expr.getValueList(), text);
    }

    /**
     * Example: StringNotEquals with ["a","b"] and "c" finds no match, so it returns true.
     */
    public boolean evaluate(List<String> expr, String text) {
        switch (method) {
            case StringEquals:
            case StringEqualsIgnoreCase:
            case StringLike:
                return anyMatches(expr, text);
            case StringNotEquals:
            case StringNotEqualsIgnoreCase:
            case StringNotLike:
                return !anyMatches(expr, text);
            default:
                return false;
        }
    }

    private boolean anyMatches(List<String> expr, String text) {
        for (String expression : expr) {
            if (matches(expression, text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * StringLike and StringNotLike both reach the default branch.
     */
    private boolean matches(String expression, String text) {
        switch (method) {
            case StringEquals:
            case StringNotEquals:
                return expression.equals(text);
            case StringEqualsIgnoreCase:
            case StringNotEqualsIgnoreCase:
                return expression.equalsIgnoreCase(text);
            default:
                return likeMatch(expression, 0, text, 0);
        }
    }

    /**
     * Tells whether the pattern from position p matches the whole text from position t.
     */
    private static boolean likeMatch(String pattern, int p, String text, int t) {
        // A match needs the pattern and the text to run out together.
        if (p == pattern.length()) {
            return t == text.length();
        }
        char c = pattern.charAt(p);
        if (c == '*') {
            // Tries every length for the '*' run, from empty (i = t) to the rest of the text. For
            // example, "a*c" against "abc" fails at i = 1 and succeeds at i = 2.
            for (int i = t; i <= text.length(); i++) {
                if (likeMatch(pattern, p + 1, text, i)) {
                    return true;
                }
            }
            return false;
        }
        // A literal or '?' uses up exactly one character, and no escape makes '*' or '?' literal.
        return t < text.length() && (c == '?' || c == text.charAt(t)) && likeMatch(pattern, p + 1, text, t + 1);
    }
}
