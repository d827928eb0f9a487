/*
 * Applies a postfix operator token to a single operand. Print writes the operand followed by the
 * operator's punctuator, as "x!" at top level and "(x!)" when nested. Evaluate handles only BANG,
 * returning the operand's value unchanged; any other operator yields null. Collect and toJson
 * include the operand under "left".
 */
package com.ralnoro.stress.parser.expression;

import com.ralnoro.stress.parser.IContext;
import com.ralnoro.stress.parser.TokenType;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostfixExpression extends AExpression {

  private AExpression left;
  private TokenType operator;

  public PostfixExpression(AExpression left, TokenType operator) {
    super();
    this.left = left;
    this.operator = operator;
  }

  public String print(IContext fnContext, String buff) {
    boolean isRoot = buff == null;
    buff = isRoot ? "" : buff + '(';
    buff = left.print(fnContext, buff);
    buff += operator.getPunctuator();
    buff += isRoot ? "" : ')';
    return buff;
  }

  public String toString(Integer depth) {
    depth = depth != null ? depth : 0;
    String buff = "POST-OPERATOR:";
    buff += tab(depth) + "|--(VALUE)" + left.toString(depth + 1);
    buff += tab(depth) + "|--(OPERATOR)" + operator.getPunctuator();
    return buff;
  }

  public Object evaluate(IContext fnContext) {
    // The operand is evaluated before the operator is checked, so it runs even when the result is
    // null.
    Object leftValue = left.evaluate(fnContext);

    switch (operator) {
      case BANG:
        // The value passes through untouched; for example, an operand of 5 returns 5.
        return leftValue;
    }
    return null;
  }

  public List<AExpression> collect(Class<? extends AExpression> klass) {
    List<AExpression> hits = super.collect(klass);
    hits.addAll(left.collect(klass));
    return hits;
  }

  public JSONObject toJson() throws JSONException {
    JSONObject obj = new JSONObject();
    obj.put("type", "POSTFIX");
    obj.put("left", left.toJson());
    // JSON records the operator's name, while print and toString use its punctuator.
    obj.put("operator", operator.getName());
    return obj;
  }

  public Object getName() {
    return null;
  }
}
