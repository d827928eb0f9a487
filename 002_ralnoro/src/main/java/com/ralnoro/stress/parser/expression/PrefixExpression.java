/*
 * A unary node that applies a MINUS, PLUS or BANG token to the value of one child expression, and
 * can also print, dump, collect and serialize itself. MINUS and PLUS return a java.math.BigDecimal
 * built from the child value's text, and BANG returns the negated Boolean.
 */
package com.ralnoro.stress.parser.expression;

import com.ralnoro.stress.parser.IContext;
import com.ralnoro.stress.parser.TokenType;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefixExpression extends AExpression {

	private TokenType operator;
	private AExpression right;

	public PrefixExpression(TokenType operator, AExpression right) {
		this.operator = operator;
		this.right = right;
	}

	public String print(IContext fnContext, String builder) {
		boolean isRoot = builder == null;
		// When the text so far ends in ", ", the operator sits in an argument position and is
		// printed without parentheses, giving f(1, -x) rather than f(1, (-x)).
		boolean skipParens = builder != null && builder.indexOf(", ", builder.length() - 2) != -1;
		builder = isRoot ? "" : builder + (skipParens ? "" : "(");
		builder = builder + operator.getPunctuator();
		builder = right.print(fnContext, builder);
		return builder + (isRoot || skipParens ? "" : ")");

	}

	public String toString(Integer tab) {
		tab = tab != null ? tab : 0;

		String buff = "PRE-OPERATOR:" + operator.getPunctuator();
		buff = buff + tab(tab) + "|--" + right.toString(tab + 1);
		return buff;
	}


	public Object evaluate(IContext fnContext) {

		Object rightValue = right.evaluate(fnContext);
		if (rightValue != null)
			switch (operator) {
			case MINUS:
				return new BigDecimal(rightValue.toString()).negate();
			case PLUS:
				// Unary plus leaves the value as it is, so +(-3) gives -3.
				return new BigDecimal(rightValue.toString());
			case BANG:
				// Boolean.valueOf gives true only for the text true in any case, so any other
				// value, even 1, negates to true.
				return !Boolean.valueOf(rightValue.toString());
			}

		// A null child value, or an operator not listed in the switch, yields null.
		return null;

	}

	public List<AExpression> collect(Class<? extends AExpression> klass) {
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

	public Object getName() {
		return null;
	}
}
