package com.ralnoro.risk.common.regrpt.xbrlval.assertion;

import com.ralnoro.risk.common.regrpt.validation.common.ExpressionMemberVariable;

/**
 * Class Representing the XpathExpressionMemberVariable.
 * 
 * 
 */
public class XpathExpressionMemberVariable implements ExpressionMemberVariable {
	/**
	 * Name String.
	 */
	private String name;
	/**
	 * Constant Representing the variable begin token.
	 */
	private final String FACT_VAR_BEGIN_TOKEN = "$";
	/**
	 * Constant representing an empty String.
	 */
	private final String EMPTY ="";
	/**
	 * Constructor for the XpathExpressionMemberVariable.
	 */
	public XpathExpressionMemberVariable(String locName) {
		// The name is expected to keep its leading "$", as found by the pattern in
		// XpathAssertionExpression.
		name = locName;
	}

	/**
	 * Member Variable pure name getter.
	 */
	@Override
	public String getPureName() {
		// replace removes every "$" in the name, not only a leading one; "$abc" becomes "abc".
		return name.replace(FACT_VAR_BEGIN_TOKEN, EMPTY);
	}
	/**
	 * member Variable name getter.
	 */
	@Override
	public String getName() {
		return name;
	}
	/**
	 * toString method from Object.
	 */
	@Override
	public String toString() {
		return name;
	}
}
