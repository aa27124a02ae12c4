/*
 * Matches request strings against policy patterns in which '*' matches any run of characters and
 * '?' any single character, with colons splitting the text into sections. evaluate tries each
 * pattern in turn and returns match on the first hit, or !match if none hits, so match=false gives
 * a negated operator and an empty list returns !match. ArnMatchHere and ArnMatchStar recurse on
 * indices into the pattern and text, carrying the count of sections still left.
 */
package com.aliyun.ram.evaluator;

import com.aliyun.ram.PolicyBinaryProto.PolicyBinary.Statement.Condition.ValueList;

import java.util.List;

public class ArnConditionEvaluator implements BaseEvaluator {
    private int sectionNum;
    private boolean match;
    private boolean ignoreCase;
    /**
     * A sectionNum below 1 is raised to 1, which lets wildcards cross every colon.
     */
    public ArnConditionEvaluator(int sectionNum, boolean match, boolean ignoreCase) {
        if (sectionNum >= 1) {
            this.sectionNum = sectionNum;
        } else {
            this.sectionNum = 1; //default section num
        }
        this.ignoreCase = ignoreCase;
        this.match = match;
    }

    public boolean evaluate(ValueList expr, String text) {
        return evaluate(expr.getValueList(), text);
    }

    public boolean evaluate(List<String> expr, String text) {
        for (String expression : expr) {
            if (ArnMatch(expression, text, sectionNum)) {
                return match;
            }
        }
        return !match;
    }

    private boolean ArnMatch(String policyexp, String text, int sections) {

        if (ignoreCase){//忽略大小写比较
            policyexp = policyexp.toLowerCase();
            text = text.toLowerCase();
        }

        if (!policyexp.startsWith("*")) {
            return ArnMatchHere(policyexp, 0, text, 0, sections);
        }

        if (policyexp.length() == 1) {
            return true;//policy is *
        }
        return ArnMatchStar(policyexp, 1, text, 0, sections);
    }

    private boolean ArnMatchHere(String policyexp, int peIndex, String text, int textIndex, int sections) {
        if (policyexp.length() == peIndex) {
            return text.length() == textIndex;
        } else if (policyexp.charAt(peIndex) == '*') {
            return ArnMatchStar(policyexp, peIndex + 1, text, textIndex, sections);
        } else if (text.length() > textIndex &&
                (
                        policyexp.charAt(peIndex) == text.charAt(textIndex) ||
                        (policyexp.charAt(peIndex) == '?' && !(text.charAt(textIndex) == ':' && sections != 1))
                )) {

            // Only a literal colon lowers the section count, and until it reaches 1 neither '?'
            // nor '*' may consume a colon. Example with sections 2: pattern "a:*" matches "a:b:c",
            // because the literal colon drops the count to 1 and '*' then spans "b:c". Pattern
            // "*:c" fails on "a:b:c": the literal colon drops the count to 1, 'c' then fails
            // against 'b', and '*' may not consume that first colon.
            if (text.charAt(textIndex) == ':' && sections > 1) {
                return ArnMatchHere(policyexp, peIndex + 1, text, textIndex + 1, sections - 1);
            } else {
                return ArnMatchHere(policyexp, peIndex + 1, text, textIndex + 1, sections);
            }

        }
        return false;
    }

    private boolean ArnMatchStar(String policyexp, int peIndex, String text, int textIndex, int sections) {
        do { //deal with both * & ?*
            if (ArnMatchHere(policyexp, peIndex, text, textIndex, sections)) {
                return true;
            }
            if (text.length() != textIndex)  {
                if (text.charAt(textIndex++) == ':' && sections != 1) {
                    return false;
                }
            } else {
                return false;
            }
        } while (true);

    }

}
