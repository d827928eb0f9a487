/*
 * Evaluates a binary arithmetic node using java.math.BigDecimal. Both sides are evaluated left
 * first, a null result counts as 0, and each value is parsed from its toString. Division and
 * negative whole powers are rounded to DECIMAL128, and fractional powers go through double. A
 * value that cannot be parsed as a number produces a RuntimeException with the message "#VALUE!".
 * print adds parentheses only around nested nodes, and collect recurses into both sides.
 */
package com.ralnoro.stress.parser.expression;

import com.ralnoro.stress.parser.IContext;
import com.ralnoro.stress.parser.TokenType;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Operator Expression has a left hand side, a right hand side and an operator.  The operator is one of +, -, *, / or ^.
 */
public class OperatorExpression extends AExpression {

    private AExpression left;
    private AExpression right;
    private TokenType operator;

    public OperatorExpression (AExpression left, TokenType operator, AExpression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public String print (IContext fnContext, String builder) {
        boolean isRoot = builder == null;
        // Nested operator nodes are wrapped, so 1 + 2 * 3 parsed as 1 plus (2 * 3) prints as 1 +
        // (2 * 3).
        builder = isRoot ? "" : builder + "(";
        builder = left.print(fnContext, builder);
        builder += " " + operator.getPunctuator() + " ";
        builder = right.print(fnContext, builder);
        return builder += isRoot ? "" : ")";
    }

    public String toString (Integer tab) {
        tab = tab != null ? tab : 0;
        String buff = "OPERATOR:" + operator.getPunctuator();
        // Unlike the other nodes, the children carry no LEFT or RIGHT label, so they are told
        // apart only by order.
        buff += tab(tab) + "|--" + left.toString(tab + 1);
        buff += tab(tab) + "|--" + right.toString(tab + 1);
        return buff;
    }

    public Object evaluate (IContext fnContext) {
        Object leftValue = left.evaluate(fnContext);
        Object rightValue = right.evaluate(fnContext);
        // Substituting 0 lets a missing value take part in arithmetic, so null + 5 gives 5 instead
        // of failing on toString.
        leftValue = leftValue != null ? leftValue : 0;
        rightValue = rightValue != null ? rightValue : 0;

        try {
            // Any operand whose text is not numeric, such as a Boolean true, throws
            // NumberFormatException here and ends in the "#VALUE!" error below.
            BigDecimal leftBig = new BigDecimal(leftValue.toString());
            BigDecimal rightBig = new BigDecimal(rightValue.toString());
            switch (operator) {
                case PLUS:
                    return leftBig.add(rightBig);
                case MINUS:
                    return leftBig.subtract(rightBig);
                case ASTERISK:
                    return leftBig.multiply(rightBig);
                case SLASH:
                    // rounded so that non-terminating quotients such as 1 / 3 do not fail
                    return leftBig.divide(rightBig, MathContext.DECIMAL128);
                case CARET:
                    // A whole exponent is applied exactly (a negative one is rounded to DECIMAL128);
                    // a fractional exponent is computed in double precision.
                    if (rightBig.signum() == 0 || rightBig.stripTrailingZeros().scale() <= 0) {
                        // Worked cases: 2 ^ 3 gives 8 exactly; 2 ^ -2 gives 0.25; 2 ^ 3.0 takes
                        // this path because stripping zeros leaves scale 0; any zero exponent,
                        // such as 0.00, gives 1.
                        int exponent = rightBig.intValue();
                        return exponent >= 0 ? leftBig.pow(exponent) : leftBig.pow(exponent, MathContext.DECIMAL128);
                    }
                    // The double result loses BigDecimal precision, so 4 ^ 0.5 gives 2.0. A
                    // negative base such as (-8) ^ 0.5 yields NaN, which BigDecimal.valueOf
                    // rejects with NumberFormatException, so it also ends as "#VALUE!".
                    return BigDecimal.valueOf(Math.pow(leftBig.doubleValue(), rightBig.doubleValue()));
                default:
                    return null;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // The parse failure is printed but not attached as a cause, so callers see only the
            // "#VALUE!" message.
            throw new RuntimeException("#VALUE!");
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
        obj.put("type", "OPERATOR");
        obj.put("left", left.toJson());
        obj.put("operator", operator.getName());
        obj.put("right", right.toJson());
        return obj;
    }

}
