package com.ralnoro.risk.common.regrpt.xbrlval.assertion;

import com.ralnoro.risk.common.regrpt.validation.common.Expression;
import com.ralnoro.risk.common.regrpt.validation.common.ExpressionMemberVariable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to represent the Xpath assertion .
 * 
 *
 */
public class XpathAssertionExpression implements Expression {
	/**
	 * Expression String.
	 */
	private String expression;
	/**
	 * Member list.
	 */
	private List<ExpressionMemberVariable> memberList;
	/**
	 * Constant for member list REG EXP.
	 */
	private final String REF_VAR_SEARCH_REGEXP = "\\$\\w+";

	/**
	 * Constructor for the XpathAssertionExpression.
	 * 
	 * @param locExpression
	 */
	public XpathAssertionExpression(String locExpression) {
		// The member list is taken from this text only once; setExpression later does not rebuild
		// it.
		expression = locExpression;
		memberList = new ArrayList<ExpressionMemberVariable>();
		populateMemberList();
	}

	/**
	 * Expression member getter.
	 */
	public List<ExpressionMemberVariable> getMemberList() {
		return memberList;
	}

	/**
	 * Populates the member list for the expression.
	 */
	private void populateMemberList() {
		// Duplicates are dropped but first-appearance order is kept, so "$a + $b - $a" gives [$a,
		// $b].
		Set<String> memberSet = new HashSet<String>();
		final Pattern pattern = Pattern.compile(REF_VAR_SEARCH_REGEXP);
		final Matcher matcher = pattern.matcher(expression);
		// \w+ stops at the first non-word character, so "$eba-x" yields "$eba" only.
		while (matcher.find()) {
			String member = matcher.group();
			if (!memberSet.contains(member)) {
				memberList.add(new XpathExpressionMemberVariable(member));
				memberSet.add(member);
			}
		}
	}
	/**
	 * toString method from Object.
	 */
	@Override
	public String toString() {
		return expression + "--" + memberList.toString();
	}

	/**
	 * Expression getter.
	 */
	public String getExpression() {
		return expression;
	}
	/**
	 * Expression setter.
	 */
	public void setExpression(String expression) {
		this.expression = expression;
	}

}
