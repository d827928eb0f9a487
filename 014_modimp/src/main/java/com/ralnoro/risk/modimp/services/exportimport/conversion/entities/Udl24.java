/*
 * Pairs a code string with a collection of OutputVariable24; both are stored and returned exactly
 * as given, so a null collection passes through unchanged.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import java.util.Collection;

public class Udl24
{
	private String code;

	private Collection<OutputVariable24> outputVariables;
	
	public String getCode()
	{
		return code;
	}

	public void setCode(String text)
	{
		this.code = text;
	}

	public Collection<OutputVariable24> getOutputVariables()
	{
		return outputVariables;
	}

	public void setOutputVariables(Collection<OutputVariable24> outputVars)
	{
		this.outputVariables = outputVars;
	}
}
