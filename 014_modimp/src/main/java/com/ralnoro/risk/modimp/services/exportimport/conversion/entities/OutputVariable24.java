/*
 * Holds one output variable's settings as a plain mutable bean: name, label, roll-up type, a
 * free-text type string, monetary and foreign-exchange flags, computation type and an optional
 * array length. Udl24 keeps a collection of these. Each getter returns its field unchanged and
 * each setter stores its argument with no checks.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import com.ralnoro.risk.modimp.services.model.reps.ComputationType;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;

public class OutputVariable24
{
	private String name;	

	private String label;	

	/**
	 * Starts as OutVarRollUpType.regular, so an object whose setter is never called still reports
	 * that value rather than null.
	 */
	private OutVarRollUpType rollupType = OutVarRollUpType.regular;

	private String outvartype;	

	/**
	 * Defaults to true, while foreignExchange defaults to false.
	 */
	private boolean monetary = true;

	private boolean foreignExchange;

	private ComputationType computationType = ComputationType.value;
	
	/**
	 * Length of the array when this holds an array of values.
	 */
	private Integer arrayLength;
	
	public String getName()
	{
		return name;
	}

	public void setName(String modelGroupName)
	{
		this.name = modelGroupName;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public OutVarRollUpType getRollupType()
	{
		return rollupType;
	}

	public void setRollupType(OutVarRollUpType rollupMethodType)
	{
		this.rollupType = rollupMethodType;
	}

    public void setOutvartype(String outvartype) {
        this.outvartype = outvartype;
    }
	
    public String getOutvartype() {
        return outvartype;
    }
	
	public boolean isMonetary()
	{
		return monetary;
	}

	public void setMonetary(boolean monetary)
	{
		this.monetary = monetary;
	}

	public boolean isForeignExchange()
	{
		return foreignExchange;
	}

	public void setForeignExchange(boolean foreignExchange)
	{
		this.foreignExchange = foreignExchange;
	}

	public ComputationType getComputationType()
	{
		return computationType;
	}

	public void setComputationType(ComputationType compType)
	{
		this.computationType = compType;
	}

	/**
	 * Null when no length was set, since the field is a boxed Integer; callers that unbox it must
	 * check first.
	 */
	public Integer getArrayLength()
	{
		return arrayLength;
	}

	public void setArrayLength(Integer arrayLength)
	{
		this.arrayLength = arrayLength;
	}

}
