/*
 * Output variable resource: name and label, rollup type, comp type, output variable type string,
 * monetary and foreign-exchange flags, and an array length that may be null. Instances are matched
 * by name through getCompareId.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;

import org.codehaus.jackson.annotate.JsonIgnore;

public class OutputVariableRep implements ComparableRep {
	public static final String OUTPUT_VARIABLE_MEDIA_TYPE = "application/vnd.sas.modimp.rest.output.variable";

	/**
	 * These limits are declared for callers; no setter here checks them.
	 */
	public static final int NAME_MAX_LENGTH = 32;
	public static final int LABEL_MAX_LENGTH = 256;

	private String name;
	private String label;
	/**
	 * Defaults for a new instance are rollupType regular, monetary true, foreignExchange false and
	 * compType value; JSON input that omits these keeps the defaults.
	 */
	private OutVarRollUpType rollupType = OutVarRollUpType.regular;
	/**
	 * rollupTypeName and compTypeName are separate strings that the code never derives from their
	 * enums, so setting an enum leaves its name unchanged.
	 */
	private String rollupTypeName;
	private String outvartype;
	private boolean monetary = true;
	private boolean foreignExchange;
	private CompType compType = CompType.value;
	private String compTypeName;

	/**
	 * An Integer, so unlike the int and boolean fields it can be null, and it reads null until
	 * set.
	 */
	private Integer arrayLength;

	public String getName() {
		return name;
	}

	public void setName(String modelGroupName) {
		this.name = modelGroupName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public OutVarRollUpType getRollupType() {
		return rollupType;
	}

	public void setRollupType(OutVarRollUpType rollupMethodType) {
		this.rollupType = rollupMethodType;
	}

	public String getRollupTypeName() {
		return this.rollupTypeName;
	}

	public void setRollupTypeName(String rollupTypeName) {
		this.rollupTypeName = rollupTypeName;
	}

	public void setOutvartype(String outvartype) {
		this.outvartype = outvartype;
	}

	public String getOutvartype() {
		return outvartype;
	}

	public boolean isMonetary() {
		return monetary;
	}

	public void setMonetary(boolean monetary) {
		this.monetary = monetary;
	}

	public boolean isForeignExchange() {
		return foreignExchange;
	}

	public void setForeignExchange(boolean foreignExchange) {
		this.foreignExchange = foreignExchange;
	}

	public CompType getCompType() {
		return compType;
	}

	public void setCompType(CompType compType) {
		this.compType = compType;
	}

	public String getCompTypeName() {
		return this.compTypeName;
	}

	public void setCompTypeName(String compTypeName) {
		this.compTypeName = compTypeName;
	}

	public Integer getArrayLength() {
		return arrayLength;
	}

	public void setArrayLength(Integer arrayLength) {
		this.arrayLength = arrayLength;
	}

	/**
	 * Prints only name, label, rollupType and monetary.
	 */
	@Override
	public String toString() {
		return "OutputVariableRep [name=" + name + ", label=" + label + ", rollupType=" + rollupType + ", monetary="
				+ monetary + "]";
	}

	@Override
	@JsonIgnore
	public String getCompareId() {
		return name;
	}

}
