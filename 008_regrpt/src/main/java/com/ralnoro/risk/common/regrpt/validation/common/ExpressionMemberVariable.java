package com.ralnoro.risk.common.regrpt.validation.common;

/**
 * A variable named in an assertion expression.
 */
public interface ExpressionMemberVariable {

	/** The name as written in the expression, e.g. "$a". */
	String getName();

	/** The name without its variable marker, e.g. "a". */
	String getPureName();
}
