/*
 * Represents a function call in the expression tree. Evaluation first evaluates the func
 * expression and casts the result to IFunction, then evaluates each argument in list order against
 * the same context and hands the values array to execute. print writes the function text followed
 * by the arguments in parentheses, separated by commas. collect searches this node and the
 * arguments, but does not search the func expression. toJson produces a CALL object that nests the
 * func JSON and an args array in the same order.
 */
package com.ralnoro.stress.parser.expression;

import com.ralnoro.stress.parser.IContext;
import com.ralnoro.stress.parser.IFunction;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CallExpression contains a reference to the function being called and a list of arguments.  Evaluation will cause each of the arguments to be evaluated
 * and its result to be passed into the function, which is then executed.
 */
public class CallExpression extends AExpression {

    private AExpression func;
    private List<AExpression> args;

    public CallExpression (AExpression func, List<AExpression> args) {
        this.func = func;
        this.args = args;
    }

    public String print (IContext fnContext, String builder) {
        if (builder == null) {
            builder = "";
        }
        // The function part is printed first, so a name f with arguments a and b prints as f(a,
        // b).
        builder = func.print(fnContext, builder);
        builder += "(";
        for (int i = 0; i < args.size(); i++) {
            builder = args.get(i).print(fnContext, builder);
            // The separator is written only between arguments, so there is no trailing comma and
            // an empty list prints as f().
            if (i < args.size() - 1) {
                builder += ", ";
            }
        }
        return builder += ")";
    }

    public String toString (Integer tab) {
        tab = tab != null ? tab : 0;
        String buff = "CALL:";
        buff += tab(tab) + "|--(FUNCTION)" + func.toString(tab + 1);
        for (int i = 0; i < args.size(); i++) {
            buff += tab(tab) + "|--(ARG["+i+"])" + args.get(i).toString(tab + 1);
        }
        return buff;
    }

    public Object evaluate (IContext fnContext) {
        // The function is resolved before any argument is evaluated. A func value that is not an
        // IFunction fails here with a ClassCastException.
        IFunction func = (IFunction)this.func.evaluate(fnContext);
        // The array has the same size and order as args, so values[i] is the result of
        // args.get(i).
        Object[] values = new Object[args.size()];
        for (int i = 0; i < args.size(); i++) {
            values[i] = args.get(i).evaluate(fnContext);
        }
        return func.execute(values);
    }

    public List<AExpression> collect (Class<? extends AExpression> klass) {
        // Only the arguments are searched below. Matches inside the func expression are not
        // returned.
        List<AExpression> hits = super.collect(klass);
        for (int i = 0; i < args.size(); i++) {
            hits.addAll(args.get(i).collect(klass));
        }
        return hits;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "CALL");
        obj.put("func", func.toJson());
        JSONArray array = new JSONArray();
        for (int i = 0; i < args.size(); i++) {
            array.put(args.get(i).toJson());
        }
        obj.put("args", array);
        return obj;
    }

}
