package com.ralnoro.risk.common.regrpt.xbrlrend;

/**
 * One dimension of a context: an explicit member value or a typed dimension with its value.
 */
public class DimensionData {

	private String dimension;
	private String value;
	/**
	 * The typed flag, value and typedDimension are set separately; nothing here keeps them in
	 * step.
	 */
	private boolean typed;
	private TypedDimension typedDimension;

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isTyped() {
		return typed;
	}

	public void setTyped(boolean typed) {
		this.typed = typed;
	}

	public TypedDimension getTypedDimension() {
		return typedDimension;
	}

	public void setTypedDimension(TypedDimension typedDimension) {
		this.typedDimension = typedDimension;
	}
}
