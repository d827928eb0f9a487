package com.ralnoro.stress.parser.function;

/**
 * Calculate a Std Dev.  Leverage VarFunction
 */
public class StdevFunction extends BaseFunction {

	public Object execute(Object... values) {
		
		// Argument checks and errors come from VarFunction.
		double variance = getDouble(new VarFunction().execute(values));
		
		return Math.sqrt(variance);
	}
}
