/*
 * Declares lookups of variables by filter expression, by a list of names or by a single key, plus
 * access to the stress context.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.commons.expr.Expression;
import com.ralnoro.risk.scenariorepo.beans.StressContext;
import com.ralnoro.risk.scenariorepo.beans.Variable;

import java.util.List;

public interface IVariableService {

	/**
	 * Returns the variables matching the given expression.
	 */
    List<Variable> getVariables(Expression filter);

	List<Variable> getVariables(final List<String> variableNames);

	StressContext getStressContext();
	
	Variable getVariable(String key);

}
