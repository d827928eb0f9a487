/*
 * A binary node that prints, dumps, evaluates and serializes its left and right children around
 * one operator token. Evaluation computes both sides and treats a null result as 0. It then turns
 * each result into a java.math.BigDecimal through its toString and applies PLUS, MINUS, ASTERISK,
 * SLASH or CARET. Any failure, such as non-numeric text or a zero divisor, comes out as an
 * IllegalArgumentException with the message #VALUE!.
 */
package com.ralnoro.stress.parser.expression;

import com.ralnoro.stress.parser.IContext;
import com.ralnoro.stress.parser.TokenType;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorExpression extends AExpression {

	private AExpression left;
	private AExpression right;
	private TokenType operator;

	public OperatorExpression(AExpression left, TokenType operator,
			AExpression right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public String print(IContext fnContext, String builder) {

		boolean isRoot = builder == null;

		// Only nested operators get parentheses: the outermost call, where builder is null, prints
		// a + b bare, while a nested call adds (a + b).
		builder = isRoot ? "" : builder + "(";
		builder = left.print(fnContext, builder);
		builder = builder + " " + operator.getPunctuator() + " ";
		builder = right.print(fnContext, builder);
		builder = builder + (isRoot ? "" : ")");

		return builder;
	}

	public String toString(Integer tab) {
		tab = tab != null ? tab : 0;

		String buff = "OPERATOR:" + operator.getPunctuator();
		buff = buff + tab(tab) + "|--" + left.toString(tab + 1);
		buff = buff + tab(tab) + "|--" + right.toString(tab + 1);
		return buff;

	}

	public Object evaluate(IContext fnContext) {

		Object leftValue = left.evaluate(fnContext);
		Object rightValue = right.evaluate(fnContext);

		// A side that evaluates to null counts as 0, so null + 5 gives 5.
		leftValue = leftValue == null ? 0 : leftValue;
		rightValue = rightValue == null ? 0 : rightValue;
		try{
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
			// Rounded to 34 digits, so 1 / 3 is not cut to 0; dividing by zero throws and becomes
			// #VALUE!.
			return leftBig.divide(rightBig, MathContext.DECIMAL128);
		case CARET:
			// A whole exponent is applied exactly (a negative one is rounded to DECIMAL128); a
			// fractional exponent is computed in double precision.
			if (rightBig.signum() == 0 || rightBig.stripTrailingZeros().scale() <= 0) {
				// For example, 2 ^ 3.0 strips to scale 0 and gives 8, and 2 ^ -1 gives 0.5 at
				// DECIMAL128 precision.
				int exponent = rightBig.intValue();
				return exponent >= 0 ? leftBig.pow(exponent) : leftBig.pow(exponent, MathContext.DECIMAL128);
			}
			return BigDecimal.valueOf(Math.pow(leftBig.doubleValue(), rightBig.doubleValue()));
		}
		}catch (Exception ex){
			throw new IllegalArgumentException("#VALUE!");
		}
		// Reached only for operator tokens the switch does not handle.
		return null;

	}

	/**
	 * Matches come from this node first, then from the left subtree, then from the right subtree.
	 */
	public List<AExpression> collect(Class<? extends AExpression> klass) {
		List<AExpression> hits = super.collect(klass);
		hits.addAll(left.collect(klass));
		hits.addAll(right.collect(klass));

		return hits;
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject obj = new JSONObject();
		obj.put("type", "OPERATOR");
		obj.put("left", left.toJson());
		obj.put("operator",operator.getName());
		obj.put("right", right.toJson());
		return obj;
	}

	public Object getName() {
		return null;
	}
}
