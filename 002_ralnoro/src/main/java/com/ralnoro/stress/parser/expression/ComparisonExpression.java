/*
 * Compares two operand expressions with a TokenType comparator and returns a Boolean. Both
 * operands are evaluated first. If both texts parse as BigDecimal, all six ordering and equality
 * comparators apply. Otherwise only EQUAL and NOT_EQUAL are decided, by object equality, and every
 * other case returns null. Print writes the operands around the comparator's punctuator, and
 * parenthesises the result only when nested.
 */
package com.ralnoro.stress.parser.expression;

import com.ralnoro.stress.parser.IContext;
import com.ralnoro.stress.parser.TokenType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ComparisonExpression extends AExpression {

  private AExpression left;
  private AExpression right;
  private TokenType comparator;

  public ComparisonExpression(AExpression left, TokenType comparator, AExpression right) {
    super();
    this.left = left;
    this.comparator = comparator;
    this.right = right;
  }

  /**
   * (A > B)
   */
  public String print(IContext fnContext, String buff) {
    // Only a null buffer means top level; any non-null buffer, even "" as passed by
    // CallExpression, adds parentheses, so f(a > b) prints as "f((a > b))".
    boolean isRoot = buff == null;
    buff = isRoot ? "" : buff + '(';
    buff = left.print(fnContext, buff);
    buff += " " + comparator.getPunctuator() + " ";
    buff = right.print(fnContext, buff);
    buff += isRoot ? "" : ')';
    return buff;
  }

  public String toString(Integer depth) {
    depth = depth != null ? depth : 0;
    String buff = "COMPARISON:" + comparator.getPunctuator();
    buff += tab(depth) + "|--(LEFT)" + left.toString(depth + 1);
    buff += tab(depth) + "|--(RIGHT)" + right.toString(depth + 1);
    return buff;
  }

  public Object evaluate(IContext fnContext) {
    Object leftValue = left.evaluate(fnContext);
    Object rightValue = right.evaluate(fnContext);
    // Both sides are compared numerically when their text parses as BigDecimal, so "1.0" equals
    // "1"; a null side is not a number and falls through to the equality checks below.
    try {
      BigDecimal leftBig = new BigDecimal(String.valueOf(leftValue));
      BigDecimal rightBig = new BigDecimal(String.valueOf(rightValue));
      // The sign of compareTo selects the result; for example, 10 against 9.5 gives a positive
      // delta, so GREATER_THAN yields true.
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
      }
    } catch (NumberFormatException e) {
      // For non-numeric values, ordering comparators fall through to null; for example, "abc" <
      // "abd" yields null, not true.
      switch(comparator) {
        case EQUAL:
          // Objects.equals treats two nulls as equal and otherwise uses the left value's equals.
          return Objects.equals(leftValue, rightValue);
        case NOT_EQUAL:
          return !Objects.equals(leftValue, rightValue);
      }
    }
    // Also reached by a numeric comparison whose comparator is not among the six listed cases.
    return null;
  }
  

  public List<AExpression> collect(Class<? extends AExpression> klass) {
    List<AExpression> hits = super.collect(klass);
    hits.addAll(left.collect(klass));
    hits.addAll(right.collect(klass));
    return hits;
  }

  public JSONObject toJson() throws JSONException {
    JSONObject obj = new JSONObject();
    obj.put("type", "COMPARISON");
    obj.put("left", left.toJson());
    // JSON stores the comparator's name, while print and toString use its punctuator.
    obj.put("comparator", comparator.getName());
    obj.put("right", right.toJson());
    return obj;
  }

  public Object getName() {
    return null;
  }

}
