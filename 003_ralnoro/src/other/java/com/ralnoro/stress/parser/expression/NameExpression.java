package com.ralnoro.stress.parser.expression;

import com.ibm.icu.math.BigDecimal;
import com.ralnoro.stress.parser.IContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A NameExpression can represent a string literal, a number, a boolean or a reference.  Numbers, string literals and booleans are easy to evaluate since
 * they answer to their own name.  Calling evaluate on a NameExpression representing a reference will result in a call to the IContext.
 */
public class NameExpression extends AExpression {

    private enum Type {
        STRING, BOOLEAN, REFERENCE, NUMBER
    }

    private Object name;

    public NameExpression (Object name) {
        this.name = name;
    }

    public Object getName() {
        return name;
    }

    public String print (IContext fnContext, String builder) {
        if (builder == null) {
            builder = "";
        }
        // With a context, references are printed as their resolved values and booleans in upper
        // case. Without one, the raw name is printed.
        if (fnContext != null) {
            switch (getType()) {
                case STRING:
                case NUMBER:
                    return builder + name;
                case BOOLEAN:
                    return builder + name.toString().toUpperCase();
                default:
                    return builder + fnContext.evaluate(name);
            }
        } else {
            return builder + name;
        }
    }

    public String toString (Integer tab) {
        return "NAME:" + name;
    }

    public Object evaluate (IContext fnContext) {
        switch (getType()) {
            case STRING:
                String nameStr = name.toString();
                // Strips the first and last characters, meaning the enclosing quotes. Quote kinds
                // may be mixed, so 'abc" still counts as quoted.
                return nameStr.substring(1, nameStr.length() - 1);
            case BOOLEAN:
                return Boolean.parseBoolean(name.toString());
            case REFERENCE:
                return fnContext.evaluate(name);
            default:
                // Numbers are evaluated as BigDecimal, like the other arithmetic nodes.
                return new BigDecimal(name.toString());
        }
    }

    /**
     * The order decides the type: numeric text wins first, then quoted text, then TRUE/FALSE in
     * any case. Anything else is treated as a reference.
     */
    private Type getType () {
        try {
            new BigDecimal(name.toString());
            return Type.NUMBER;
        } catch (NumberFormatException e) {
            if (isQuoted(name.toString())) {
                return Type.STRING;
            } else if ("TRUE".equalsIgnoreCase(name.toString()) || "FALSE".equalsIgnoreCase(name.toString())) {
                return Type.BOOLEAN;
            } else {
                return Type.REFERENCE;
            }
        }
    }

    private boolean isQuoted (String str) {
        return str.length() >= 2
                && (str.charAt(0) == '"' || str.charAt(0) == '\'')
                && (str.charAt(str.length() - 1) == '"' || str.charAt(str.length() - 1) == '\'');
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "NAME");
        obj.put("name", name);
        return obj;
    }

}
