/*
 * Models an operand followed by a postfix operator token. In evaluate only BANG is handled: it
 * evaluates the operand and returns that value unchanged, and any other token returns null. print
 * writes the operand and then the punctuator, adding parentheses only when the node is nested.
 * collect and toJson both descend into the single operand.
 */
package com.ralnoro.stress.parser.expression;

import com.ralnoro.stress.parser.IContext;
import com.ralnoro.stress.parser.TokenType;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The operand is stored as left because the operator follows it in the source text.
 */
public class PostfixExpression extends AExpression {

    private AExpression left;
    private TokenType operator;

    public PostfixExpression (AExpression left, TokenType operator) {
        this.left = left;
        this.operator = operator;
    }

    public String print (IContext fnContext, String builder) {
        boolean isRoot = builder == null;
        builder = isRoot ? "" : builder + "(";
        builder = left.print(fnContext, builder);
        // A root node prints as 5!, while the same node inside a larger expression prints as (5!).
        return builder += operator.getPunctuator() + (isRoot ? "" : ")");
    }

    public String toString (Integer tab) {
        tab = tab != null ? tab : 0;
        String buff = "POST-OPERATOR:";
        buff += tab(tab) + "|--(VALUE)" + left.toString(tab + 1);
        buff += tab(tab) + "|--(OPERATOR)" + operator.getPunctuator();
        return buff;
    }

    public Object evaluate (IContext fnContext) {
        // The operand is evaluated before the switch, so a token other than BANG still runs the
        // operand's evaluation before returning null.
        Object leftValue = left.evaluate(fnContext);
        switch (operator) {
            case BANG:
                return leftValue;
            default:
                return null;
        }
    }

    @Override
    public List<AExpression> collect (Class<? extends AExpression> klass) {
        List<AExpression> hits = super.collect(klass);
        hits.addAll(left.collect(klass));
        return hits;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "POSTFIX");
        obj.put("left", left.toJson());
        obj.put("operator", operator.getName());
        return obj;
    }

}
