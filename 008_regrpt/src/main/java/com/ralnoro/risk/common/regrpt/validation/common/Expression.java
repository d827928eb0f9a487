package com.ralnoro.risk.common.regrpt.validation.common;

import java.util.List;

/**
 * An assertion expression and the variables it refers to.
 */
public interface Expression {

	/**
	 * Each variable gives its name as written and without its marker.
	 */
	List<ExpressionMemberVariable> getMemberList();
}
