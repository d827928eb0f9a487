/*
 * Ternary node holding a condition and two arms. Evaluate computes the condition, then evaluates
 * and returns only the chosen arm. Print writes "c ? a : b", in parentheses when nested. ToString,
 * collect and toJson visit the condition, then the then-arm, then the else-arm.
 */
package com.ralnoro.stress.parser.expression;

import com.ralnoro.stress.parser.IContext;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConditionalExpression extends AExpression {

  private AExpression condition;
  private AExpression thenArm;
  private AExpression elseArm;

  public ConditionalExpression(AExpression condition, AExpression thenArm, AExpression elseArm) {
    super();
    this.condition = condition;
    this.thenArm = thenArm;
    this.elseArm = elseArm;
  }

  public String print(IContext fnContext, String buff) {
    boolean isRoot = buff == null;
    // A null buffer marks the top level, where no parentheses are added; any other buffer gets "("
    // here and ")" at the end.
    buff = isRoot ? "" : buff + '(';
    buff = condition.print(fnContext, buff);
    buff += " ? ";
    buff = thenArm.print(fnContext, buff);
    buff += " : ";
    buff = elseArm.print(fnContext, buff);
    buff += isRoot ? "" : ')';
    return buff;
  }

  public String toString(Integer depth) {
    depth = depth != null ? depth : 0;
    String buff = "CONDITIONAL:";
    buff += tab(depth) + "|--(CONDITION)" + condition.toString(depth + 1);
    buff += tab(depth) + "|--(THEN)" + thenArm.toString(depth + 1);
    buff += tab(depth) + "|--(ELSE)" + elseArm.toString(depth + 1);
    return buff;
  }

  public Object evaluate(IContext fnContext) {
    Object conditionValue = condition.evaluate(fnContext);
    // The condition must not evaluate to null, since toString is called on it. Only text equal to
    // "true", ignoring case, picks the then-arm; Boolean.TRUE and "TRUE" do, but "1" or "yes" take
    // the else-arm.
    if (Boolean.parseBoolean(conditionValue.toString())) {
      // The arm not taken is never evaluated, so its side effects and errors do not occur.
      return thenArm.evaluate(fnContext);
    } else {
      return elseArm.evaluate(fnContext);
    }
  }

  public List<AExpression> collect(Class<? extends AExpression> klass) {
    List<AExpression> hits = super.collect(klass);
    hits.addAll(condition.collect(klass));
    hits.addAll(thenArm.collect(klass));
    hits.addAll(elseArm.collect(klass));
    return hits;
  }

  public JSONObject toJson() throws JSONException {
    JSONObject obj = new JSONObject();
    obj.put("type", "CONDITIONAL");
    obj.put("condition", condition.toJson());
    obj.put("thenArm", thenArm.toJson());
    obj.put("elseArm", elseArm.toJson());
    return obj;
  }

  public Object getName() {
    return null;
  }

}
