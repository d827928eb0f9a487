package com.ralnoro.stress.parser.expression;

import com.ralnoro.stress.parser.IContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the expression tree. Each subclass renders itself three ways (print, toString, toJson),
 * evaluates against an IContext, and extends collect to walk its children.
 */
public abstract class AExpression {

    /**
     * Returns the string equivalent of the expression tree.
     */
    public String print () {
        // A null builder marks the root node, so the top-level expression is printed without
        // surrounding parentheses.
        return print(null, null);
    }
    public abstract String print (IContext fnContext, String builder);

    /**
     * <p>Returns the string representation of the expression tree.  This is a debugging tool for when you are trying to understand
     * what exactly the parser has done with the expression you passed it.</p>
     */
    public String toString () {
        return toString(null);
    }
    public abstract String toString (Integer tab);

    /**
     * Evaluates the Expression into a single value.
     */
    public abstract Object evaluate (IContext fnContext);

    /**
     * Returns a newline plus size + 1 tabs, so a null or zero size still indents one level. For
     * example, size 2 gives "\n\t\t\t".
     */
    protected String tab (Integer size) {
        if (size == null) {
            size = 0;
        }
        String tab = "\t";
        for (int i = 0; i < size; i++) {
            tab += "\t";
        }
        return "\n" + tab;
    }

    /**
     * Returns a list of all Expressions of a given type.
     */
    public List<AExpression> collect (Class<? extends AExpression> klass) {
        List<AExpression> list = new ArrayList<AExpression>();
        // Only this node is tested here. Subclasses with children append their children's matches
        // after it, giving a pre-order list.
        if (klass.isInstance(this)) {
            list.add(this);
        }
        return list;
    }

    public abstract JSONObject toJson () throws JSONException;

    public String toJsonString () {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            // The checked JSONException is wrapped so callers of the string forms need not declare
            // it.
            throw new RuntimeException(e);
        }
    }
    public String toJsonString (int indent) {
        try {
            return toJson().toString(indent);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

}
