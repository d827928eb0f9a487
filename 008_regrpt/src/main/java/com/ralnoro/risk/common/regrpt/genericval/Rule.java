package com.ralnoro.risk.common.regrpt.genericval;

/**
 * A generic validation's formula and the part of the reports it applies to.
 */
public class Rule {

	private final Expression expr;
	private final Scope scope;

	/**
	 * Neither argument is checked, so a rule can hold a null expression or scope.
	 */
	public Rule(Expression expr, Scope scope) {
		this.expr = expr;
		this.scope = scope;
	}

	public Expression getExpr() {
		return expr;
	}

	public Scope getScope() {
		return scope;
	}

	@Override
	public String toString() {
		return "Rule [expr=" + expr + ", scope=" + scope + "]";
	}
}
