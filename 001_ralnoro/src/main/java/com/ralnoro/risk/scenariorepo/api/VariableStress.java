/*
 * Holds one variable's stress settings: its name, a perturbation type, a rule type, and rule and
 * change values kept as unparsed strings.
 */
package com.ralnoro.risk.scenariorepo.api;

public class VariableStress
{
	private String variable;

	private PerturbType pertType;

	private RuleType ruleType;

	private String ruleValue;

	private String changeValue;

	/**
	 * Only the name is set here; the type and value fields stay null until their setters are
	 * called.
	 */
	public VariableStress(String name)
	{
		this.variable = name;
	}

	public String getVariable()
	{
		return this.variable;
	}

	public void setVariable(String variable)
	{
		this.variable = variable;
	}

	public PerturbType getPertType()
	{
		return this.pertType;
	}

	public void setPertType(PerturbType type)
	{
		this.pertType = type;
	}

	public RuleType getRuleType()
	{
		return this.ruleType;
	}

	public void setRuleType(RuleType type)
	{
		this.ruleType = type;
	}

	public String getRuleValue()
	{
		return this.ruleValue;
	}

	public void setRuleValue(String ruleValue)
	{
		this.ruleValue = ruleValue;
	}

	public String getChangeValue()
	{
		return this.changeValue;
	}

	public void setChangeValue(String changeValue)
	{
		this.changeValue = changeValue;
	}
}
