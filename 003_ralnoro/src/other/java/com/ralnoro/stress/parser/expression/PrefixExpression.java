/*
 * Applies a unary operator token to the single operand on its right. MINUS and PLUS parse the
 * operand's text as a BigDecimal. BANG negates the Boolean parse of the text, and other tokens
 * give null. print adds the punctuator before the operand and wraps nested nodes in parentheses,
 * except directly after a comma. collect and toJson descend into the operand.
 */
package com.ralnoro.stress.parser.expression;

import com.ralnoro.stress.parser.IContext;
import com.ralnoro.stress.parser.TokenType;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A PrefixExpression is an operator followed by an Expression.  For example, -(1 + 2) or -5.  There is no left, there is only a right.
 */
public class PrefixExpression extends AExpression {

    private TokenType operator;
    private AExpression right;

    /**
     * Creates an prefix Expression that looks like this:  operator right.  For example -(5 * 2).
     */
    public PrefixExpression (TokenType operator, AExpression right) {
        this.operator = operator;
        this.right = right;
    }

    public String print (IContext fnContext, String builder) {
        boolean isRoot = builder == null;
        // Parentheses are skipped when the text so far ends in ", ", which is the case for a call
        // argument after the first. So f(-1, -2) prints as f((-1), -2), because the first argument
        // follows "(" rather than ", ".
        boolean skipParens = builder != null && builder.indexOf(", ", builder.length() - 2) != -1;
        builder = isRoot ? "" : (builder + (skipParens? "" : "("));
        builder += operator.getPunctuator();
        builder = right.print(fnContext, builder);
        return builder += !isRoot && !skipParens ? ")" : "";
    }

    public String toString (Integer tab) {
        tab = tab != null ? tab : 0;
        String buff = "PRE-OPERATOR:" + operator.getPunctuator();
        buff += tab(tab) + "|--" + right.toString(tab + 1);
        return buff;
    }

    public Object evaluate (IContext fnContext) {
        Object rightValue = right.evaluate(fnContext);
        switch (operator) {
            case MINUS:
                // The operand's text must be numeric. Unlike in OperatorExpression, a
                // NumberFormatException is not caught here and reaches the caller.
                return new BigDecimal(rightValue.toString()).negate();
            case PLUS:
                // Unary plus leaves the value as it is, so +(-3) evaluates to -3.
                return new BigDecimal(rightValue.toString());
            case BANG:
                // Boolean.valueOf is true only for the text true in any case, so !"abc" and !1
                // both evaluate to true.
                return !Boolean.valueOf(rightValue.toString());
            default:
                return null;
        }
    }

    @Override
    public List<AExpression> collect (Class<? extends AExpression> klass) {
        List<AExpression> hits = super.collect(klass);
        hits.addAll(right.collect(klass));
        return hits;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "PREFIX");
        obj.put("operator", operator.getName());
        obj.put("right", right.toJson());
        return obj;
    }

}
