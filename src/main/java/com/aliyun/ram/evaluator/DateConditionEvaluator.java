/*
 * Evaluates date conditions by turning the request time and each policy value into Joda DateTimes
 * and comparing them. CommonEvaluate parses the text into one instant and the expression into a
 * range covering every instant its precision allows, then leaves the two comparison signs in
 * instance fields. evaluate calls it once per policy value and reads those fields straight away,
 * so each check depends on the call just before it. Each operator returns on its first matching
 * value, and DateNotEquals returns true only when no value matches.
 */
package com.aliyun.ram.evaluator;

import com.aliyun.ram.PolicyBinaryProto.PolicyBinary.Statement.Condition.ValueList;

import java.util.List;

import org.joda.time.DateTime;

public class DateConditionEvaluator implements BaseEvaluator {
    /**
     * compareToBegin compares the request time with a value's first instant and compareToEnd with its last. Each method
     * reads one or both.
     */
    public enum EvaluateMethods {
        DateEquals,
        DateNotEquals,
        DateLessThan,
        DateLessThanEquals,
        DateGreaterThan,
        DateGreaterThanEquals
    }

    /**
     * The method is fixed per instance and picks the branch evaluate runs.
     */
    DateConditionEvaluator(EvaluateMethods method) {
        this.method = method;
    }

    private EvaluateMethods method;

    public boolean evaluate(ValueList expr, String text) {
        return evaluate(expr.getValueList(), text);
    }

    public boolean evaluate(List<String> expr, String text) {
        // With an empty list every operator returns false except DateNotEquals, which returns
        // true.
        switch (method) {
            // A value of "2020" spans 2020-01-01T00:00:00 to 2020-12-31T23:59:59, so any request
            // time in 2020 equals it.
            case DateEquals:
                for (String expression : expr) {
                    CommonEvaluate(expression, text);
                    if (compareToBegin >= 0 && compareToEnd <= 0) {
                        return true;
                    }
                }
                return false;
            // DateNotEquals is the negation of DateEquals: it gives false on the first value whose
            // range holds the request.
            case DateNotEquals:
                for (String expression : expr) {
                    CommonEvaluate(expression, text);
                    if (compareToBegin >= 0 && compareToEnd <= 0) {
                        return false;
                    }
                }
                return true;
            case DateLessThan:
                for (String expression : expr) {
                    CommonEvaluate(expression, text);
                    // Strictly before the value's first instant: with the value "2020-06", a
                    // request on 2020-05-31 passes but one on 2020-06-01 does not.
                    if (compareToBegin < 0) {
                        return true;
                    }
                }
                return false;
            case DateLessThanEquals:
                for (String expression : expr) {
                    CommonEvaluate(expression, text);
                    // At or before the value's last instant.
                    if (compareToEnd <= 0) {
                        return true;
                    }
                }
                return false;
            case DateGreaterThan:
                for (String expression : expr) {
                    CommonEvaluate(expression, text);
                    // Strictly after the value's last instant, so with the value "2020" the
                    // request must fall in 2021 or later.
                    if (compareToEnd > 0) {
                        return true;
                    }
                }
                return false;
            case DateGreaterThanEquals:
                for (String expression : expr) {
                    CommonEvaluate(expression, text);
                    // At or after the value's first instant.
                    if (compareToBegin >= 0) {
                        return true;
                    }
                }
                return false;
            default:
                return false;

        }
    }

    /**
     * Signs of the latest comparison of the request time with the value's first and last instant,
     * written by CommonEvaluate.
     */
    private int compareToBegin;
    private int compareToEnd;

    /**
     * Results go to compareToBegin and compareToEnd, which the caller reads right after the call.
     */
    public void CommonEvaluate(String expression, String text) {
        // Each instant starts at year 0, January 1, 00:00:00 and each parsed field is added to it,
        // so fields absent from the text keep those defaults; eEnd instead starts at December 31,
        // 23:59:59 and each parsed field pulls it back.
        DateTime requestTime = new DateTime(0, 1, 1, 0, 0, 0);
        DateTime eBegin = new DateTime(0, 1, 1, 0, 0, 0);
        DateTime eEnd = new DateTime(0, 12, 31, 23, 59, 59);
        int j;
        int len = text.length();
        // The loop walks the fixed layout yyyy-MM-ddTHH:mm:ss. Each branch fires only at its own
        // index and on digits in range, and any mismatch, or a '.' before fractions, ends parsing
        // with the fields read so far. Example: "2021-03-04T05" gives 2021-03-04T05:00:00.
        for (j = 0; j < len; ) {
            // Years must start with 19 or with 20 to 99, so 1900 to 9999 are accepted; month
            // (01-12), day (01-31), hour (00-23), minute and second (00-59) are range-checked
            // digit by digit.
            if (0 == j && 3 < len && ('1' == text.charAt(0) && '9' == text.charAt(1) ||
                    '2' <= text.charAt(0) && '9' >= text.charAt(0) && '0' <= text.charAt(1) && '9' >= text.charAt(1))
                    && '0' <= text.charAt(2) && '9' >= text.charAt(2) && '0' <= text.charAt(3) && '9' >= text.charAt(3)) {

                String year = text.substring(0, 4);
                int YEAR = Integer.parseInt(year);
                // Adding years to year 0 yields the year itself; months and days below add the
                // value minus one because the start is already month 1, day 1.
                requestTime = requestTime.plusYears(YEAR);
                j = j + 4;
            } else if (4 == j && '-' == text.charAt(4)) {
                j = j + 1;
            } else if (5 == j && 6 < len && ('0' == text.charAt(5) && '1' <= text.charAt(6) && '9' >= text.charAt(6) ||
                    '1' == text.charAt(5) && '0' <= text.charAt(6) && '2' >= text.charAt(6))) {

                String month = text.substring(5, 7);
                int MONTH = Integer.parseInt(month);
                requestTime = requestTime.plusMonths(MONTH - 1);
                j = j + 2;
            } else if (7 == j && '-' == text.charAt(7)) {
                j = j + 1;
            } else if (8 == j && 9 < len && ('0' == text.charAt(8) && '1' <= text.charAt(9) && '9' >= text.charAt(9) ||
                    '1' <= text.charAt(8) && '2' >= text.charAt(8) && '0' <= text.charAt(9) && '9' >= text.charAt(9) ||
                    '3' == text.charAt(8) && '0' <= text.charAt(9) && '1' >= text.charAt(9))) {

                String day = text.substring(8, 10);
                int DAY = Integer.parseInt(day);
                requestTime = requestTime.plusDays(DAY - 1);
                j = j + 2;
            } else if (10 == j && 'T' == text.charAt(10)) {
                j = j + 1;
            } else if (11 == j && 12 < len && ('0' <= text.charAt(11) && '1' >= text.charAt(11) && '0' <= text.charAt(12) &&
                    '9' >= text.charAt(12) || '2' == text.charAt(11) && '0' <= text.charAt(12) && '3' >= text.charAt(12))) {

                String hour = text.substring(11, 13);
                int HOUR = Integer.parseInt(hour);
                requestTime = requestTime.plusHours(HOUR);
                j = j + 2;
            } else if (13 == j && ':' == text.charAt(13)) {
                j = j + 1;
            } else if (14 == j && 15 < len && '0' <= text.charAt(14) && '5' >= text.charAt(14) &&
                    '0' <= text.charAt(15) && '9' >= text.charAt(15)) {

                String minute = text.substring(14, 16);
                int MINUTE = Integer.parseInt(minute);
                requestTime = requestTime.plusMinutes(MINUTE);
                j = j + 2;
            } else if (16 == j && ':' == text.charAt(16)) {
                j = j + 1;
            } else if (17 == j && 18 < len && '0' <= text.charAt(17) && '5' >= text.charAt(17) &&
                    '0' <= text.charAt(18) && '9' >= text.charAt(18)) {

                String second = text.substring(17, 19);
                int SECOND = Integer.parseInt(second);
                requestTime = requestTime.plusSeconds(SECOND);
                j = j + 2;
            } else if (19 == j && '.' == text.charAt(19)) {
                break;
            } else
                break;
        }

        // The expression walks the same layout, but each field updates both ends of its range.
        try {
            int length = expression.length();
            for (int i = 0; i < length;) {
                if (0 == i && 3 < length && ('1' == expression.charAt(0) && '9' == expression.charAt(1) ||
                        '2' <= expression.charAt(0) && '9' >= expression.charAt(0) && '0' <= expression.charAt(1) &&
                                '9' >= expression.charAt(1)) && '0' <= expression.charAt(2) && '9' >= expression.charAt(2) &&
                        '0' <= expression.charAt(3) && '9' >= expression.charAt(3)) {

                    String year = expression.substring(0, 4);
                    int YEAR = Integer.parseInt(year);
                    eBegin = eBegin.plusYears(YEAR);
                    // Both ends get the year, so a year-only value spans the whole year.
                    eEnd = eEnd.plusYears(YEAR);
                    i = i + 4;
                } else if (4 == i && '-' == expression.charAt(4)) {
                    i = i + 1;
                } else if (5 == i && 6 < length && ('0' == expression.charAt(5) && '1' <= expression.charAt(6) &&
                        '9' >= expression.charAt(6) || '1' == expression.charAt(5) && '0' <= expression.charAt(6) &&
                        '2' >= expression.charAt(6))) {

                    String month = expression.substring(5, 7);
                    int MONTH = Integer.parseInt(month);
                    eBegin = eBegin.plusMonths(MONTH - 1);
                    // eEnd moves from December back to the given month, and Joda clamps the day to
                    // that month's length, so "2020-02" ends at 2020-02-29T23:59:59.
                    eEnd = eEnd.plusMonths(MONTH - 12);
                    i = i + 2;
                } else if (7 == i && '-' == expression.charAt(7)) {
                    i = i + 1;
                } else if (8 == i && 9 < length && ('0' == expression.charAt(8) && '1' <= expression.charAt(9) &&
                        '9' >= expression.charAt(9) || '1' <= expression.charAt(8) && '2' >= expression.charAt(8) &&
                        '0' <= expression.charAt(9) && '9' >= expression.charAt(9) || '3' == expression.charAt(8) &&
                        '0' <= expression.charAt(9) && '1' >= expression.charAt(9))) {

                    String day = expression.substring(8, 10);
                    int DAY = Integer.parseInt(day);
                    eBegin = eBegin.plusDays(DAY - 1);
                    // Adding DAY minus the current day-of-month lands eEnd on the given day
                    // whatever month-end the clamp left it on; with "2020-02-15" that adds 15 - 29
                    // = -14, giving 2020-02-15T23:59:59.
                    eEnd = eEnd.plusDays(DAY - eEnd.getDayOfMonth());
                    i = i + 2;
                } else if (10 == i && 'T' == expression.charAt(10)) {
                    i = i + 1;
                } else if (11 == i && 12 < length && ('0' <= expression.charAt(11) && '1' >= expression.charAt(11) &&
                        '0' <= expression.charAt(12) && '9' >= expression.charAt(12) || '2' == expression.charAt(11) &&
                        '0' <= expression.charAt(12) && '3' >= expression.charAt(12))) {

                    String hour = expression.substring(11, 13);
                    int HOUR = Integer.parseInt(hour);
                    eBegin = eBegin.plusHours(HOUR);
                    // Hour, minute and second each subtract their maximum from eEnd, so a value
                    // ending "T10" ends at 10:59:59, and a full timestamp makes eEnd equal eBegin.
                    eEnd = eEnd.plusHours(HOUR - 23);
                    i = i + 2;
                } else if (13 == i && ':' == expression.charAt(13)) {
                    i = i + 1;
                } else if (14 == i && 15 < length && '0' <= expression.charAt(14) && '5' >= expression.charAt(14) &&
                        '0' <= expression.charAt(15) && '9' >= expression.charAt(15)) {

                    String minute = expression.substring(14, 16);
                    int MINUTE = Integer.parseInt(minute);
                    eBegin = eBegin.plusMinutes(MINUTE);
                    eEnd = eEnd.plusMinutes(MINUTE - 59);
                    i = i + 2;
                } else if (16 == i && ':' == expression.charAt(16)) {
                    i = i + 1;
                } else if (17 == i && 18 < length && '0' <= expression.charAt(17) && '5' >= expression.charAt(17) &&
                        '0' <= expression.charAt(18) && '9' >= expression.charAt(18)) {

                    String second = expression.substring(17, 19);
                    int SECOND = Integer.parseInt(second);
                    eBegin = eBegin.plusSeconds(SECOND);
                    eEnd = eEnd.plusSeconds(SECOND - 59);
                    i = i + 2;
                } else if (19 == i && '.' == expression.charAt(19)) {
                    break;
                } else
                    break;
            }
        }catch (Exception e) {
            return ;
        }
        // compareTo is negative, zero or positive as the request falls before, at or after each
        // end; the operators in evaluate read only these signs.
        compareToBegin = requestTime.compareTo(eBegin);
        compareToEnd = requestTime.compareTo(eEnd);
    }
}
