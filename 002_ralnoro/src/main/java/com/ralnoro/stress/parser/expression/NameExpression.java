/*
 * Wraps one raw token and works out its kind from the text on every call to print and evaluate.
 * Text that parses as a number is a NUMBER, quoted text is a STRING, and TRUE or FALSE in any case
 * is a BOOLEAN. Anything else is a reference, which the context resolves.
 */
package com.ralnoro.stress.parser.expression;

import com.ibm.icu.math.BigDecimal;
import com.ralnoro.stress.parser.IContext;

import org.json.JSONException;
import org.json.JSONObject;

public class NameExpression extends AExpression {

	private Object name;

	private enum Type {
		STRING, BOOLEAN, REFERENCE, NUMBER
	}

	public NameExpression(Object name) {
		this.name = name;
	}

	public Object getName() {
		return name;
	}

	public String print(IContext fnContext, String builder) {
		builder = builder == null ? "" : builder;

		if (fnContext != null)
			switch (getType()) {

			case STRING:
			case NUMBER:
				return builder + name;
			case BOOLEAN:
				return builder + name.toString().toUpperCase();

			default:
				// references are printed as their evaluated value
				return builder + fnContext.evaluate(name);

			}
		else
			return builder + name;
	}

	public String toString(Integer tab) {
		return "NAME:" + name;
	}

	public Object evaluate(IContext fnContext) {
		switch (getType()) {
		case STRING:
			String nameStr = name.toString();
			// The first and last characters are the quotes that isQuoted found, so dropping them
			// turns 'abc' into abc.
			return nameStr.substring(1, nameStr.length() - 1);

		case BOOLEAN:
			return Boolean.parseBoolean(name.toString());

		case REFERENCE:
			return fnContext.evaluate(name);

		default:
			return Double.parseDouble(name.toString());
		}
	}

	/**
	 * Determines the type of this name from its text.
	 */
	private Type getType() {
		try {
			// Any text this BigDecimal accepts counts as a number, and that check runs before the
			// quote and boolean checks, so "-2.5" is NUMBER.
			new BigDecimal(name.toString());
			return Type.NUMBER;
		} catch (NumberFormatException ex) {
			if (isQuoted(name.toString()))
				return Type.STRING;

			if ("TRUE".equalsIgnoreCase(name.toString()) || "FALSE".equalsIgnoreCase(name.toString())) {
				return Type.BOOLEAN;
			} else {
				return Type.REFERENCE;
			}
		}

	}

	private boolean isQuoted(String str) {
		return str.length() >= 2
				&& (str.charAt(0) == '\"' || str.charAt(0) == '\'')
				&& (str.charAt(str.length() - 1) == '\"' || str
						.charAt(str.length() - 1) == '\'');
	}

	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("type", "NAME");
		obj.put("name", name);
		return obj;
	}

}
