package com.ralnoro.stress.parser.expression;

import com.ralnoro.stress.parser.IContext;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ConditionalExpression has a condition, a then arm and an else arm which looks like this:  condition ? then : else
 * <br/><br/>
 * When we evaluate the Expression, we first evaluate the condition, which will be true or false.
 * If true, we resolve the then arm, if false, the else arm.
 */
public class ConditionalExpression extends AExpression {

    private AExpression condition;
    private AExpression thenArm;
    private AExpression elseArm;

    /**
     * Creates a new ConditionalExpression object with the given parts.
     */
    public ConditionalExpression (AExpression condition, AExpression thenArm, AExpression elseArm) {
        this.condition = condition;
        this.thenArm = thenArm;
        this.elseArm = elseArm;
    }

    public String print (IContext fnContext, String builder) {
        boolean isRoot = builder == null;
        // Non-root nodes are wrapped in parentheses so nesting survives printing. For example, a
        // nested conditional prints as "(c ? a : b)".
        builder = isRoot ? "" : builder + "(";
        builder = condition.print(fnContext, builder);
        builder += " ? ";
        builder = thenArm.print(fnContext, builder);
        builder += " : ";
        builder = elseArm.print(fnContext, builder);
        builder += isRoot ? "" : ")";
        return builder;
    }

    public String toString (Integer tab) {
        tab = tab != null ? tab : 0;
        String buff = "CONDITIONAL:";
        buff += tab(tab) + "|--(CONDITION)" + condition.toString(tab + 1);
        buff += tab(tab) + "|--(THEN)" + thenArm.toString(tab + 1);
        buff += tab(tab) + "|--(ELSE)" + elseArm.toString(tab + 1);
        return buff;
    }

    /**
     * Only the chosen arm is evaluated, so the other arm's references and calls are never
     * resolved.
     */
    public Object evaluate (IContext fnContext) {
        Object conditionValue = condition.evaluate(fnContext);
        // The condition is tested by its text. Any value whose toString is not "true"
        // (case-insensitive) selects the else arm, and a null condition throws.
        if (Boolean.parseBoolean(conditionValue.toString())) {
            return thenArm.evaluate(fnContext);
        } else {
            return elseArm.evaluate(fnContext);
        }
    }

    @Override
    public List<AExpression> collect (Class<? extends AExpression> klass) {
        List<AExpression> hits = super.collect(klass);
        hits.addAll(condition.collect(klass));
        hits.addAll(thenArm.collect(klass));
        hits.addAll(elseArm.collect(klass));
        return hits;
    }

    public JSONObject toJson () throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "CONDITIONAL");
        obj.put("condition", condition.toJson());
        obj.put("thenArm", thenArm.toJson());
        obj.put("elseArm", elseArm.toJson());
        return obj;
    }

}
