/*
 * BaseMapper for plain Variable objects; each call creates a new, empty Variable.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.risk.scenariorepo.api.Variable;

class VariableMapper extends BaseMapper<Variable> {

	@Override
	public Variable makeVariable() {
		return new Variable();
	}

}
