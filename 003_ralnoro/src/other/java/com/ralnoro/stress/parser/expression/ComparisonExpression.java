/*
 * Compares two evaluated operands and returns a Boolean, or null for comparisons it cannot make.
 * Both sides go through String.valueOf and are parsed as BigDecimal, so a numeric string such as
 * "2" and a number 2 can be compared. If either side fails to parse, the code uses Objects.equals
 * for equality tests only. print wraps a nested comparison in parentheses, and collect recurses
 * into both sides.
 */
package com.ralnoro.stress.parser.expression;

import com.ralnoro.stress.parser.IContext;
import com.ralnoro.stress.parser.TokenType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compares two values and returns a boolean.  If both sides of the comparison are numbers, they will be compared as such.  If they
 * can not be interpreted as numbers, only equality and inequality are checked, using equals.
 */
public class ComparisonExpression extends AExpression {

    private AExpression left;
    private AExpression right;
    private TokenType comparator;

    public ComparisonExpression (AExpression left, TokenType comparator, AExpression right) {
        this.left = left;
        this.comparator = comparator;
        this.right = right;
    }

    public String print (IContext fnContext, String builder) {
        // Only the outermost node is printed without parentheses. For example, a < b at the root
        // prints bare, but the same node inside another expression prints as (a < b).
        boolean isRoot = builder == null;
        builder = isRoot ? "" : builder + "(";
        builder = left.print(fnContext, builder);
        builder += " " + comparator.getPunctuator() + " ";
        builder = right.print(fnContext, builder);
        return builder += isRoot ? "" : ")";
    }

    public String toString (Integer tab) {
        tab = tab != null ? tab : 0;
        String buff = "COMPARISON:" + comparator.getPunctuator();
        buff += tab(tab) + "|--(LEFT)" + left.toString(tab + 1);
        buff += tab(tab) + "|--(RIGHT)" + right.toString(tab + 1);
        return buff;
    }

    public Object evaluate (IContext fnContext) {
        // Both sides are evaluated before any comparison, left first, even when the result is
        // later null.
        Object leftValue = left.evaluate(fnContext);
        Object rightValue = right.evaluate(fnContext);

        try {
            // A null operand is not a number and falls through to the equality checks below.
            BigDecimal leftBig = new BigDecimal(String.valueOf(leftValue));
            BigDecimal rightBig = new BigDecimal(String.valueOf(rightValue));
            // compareTo ignores scale, so 2.0 and 2 give a delta of 0 and compare as EQUAL,
            // although BigDecimal.equals would treat them as different.
            int delta = leftBig.compareTo(rightBig);
            switch (comparator) {
                case EQUAL:
                    return delta == 0;
                case NOT_EQUAL:
                    return delta != 0;
                case GREATER_THAN:
                    return delta > 0;
                case GREATER_THAN_EQUAL:
                    return delta >= 0;
                case LESS_THAN:
                    return delta < 0;
                case LESS_THAN_EQUAL:
                    return delta <= 0;
                default:
                    // Token types other than the six comparators give null instead of a Boolean.
                    return null;
            }
        } catch (NumberFormatException e) {
            // Here at least one side is not numeric. For example, "abc" == "abc" is true, while
            // "abc" < "abd" gives null. A number compared with a non-numeric string is compared by
            // its original object, so 2 == "x" is false.
            switch (comparator) {
                case EQUAL:
                    return Objects.equals(leftValue, rightValue);
                case NOT_EQUAL:
                    return !Objects.equals(leftValue, rightValue);
                default:
                    return null;
            }
        }

    }

    @Override
    public List<AExpression> collect (Class<? extends AExpression> klass) {
        List<AExpression> hits = super.collect(klass);
        hits.addAll(left.collect(klass));
        hits.addAll(right.collect(klass));
        return hits;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "COMPARISON");
        obj.put("left", left.toJson());
        // JSON stores the token name, while print and toString use the punctuator.
        obj.put("comparator", comparator.getName());
        obj.put("right", right.toJson());
        return obj;
    }

}
