package com.ralnoro.risk.common.regrpt.rptrend.elements;

/**
 * A row or column of a rendered sheet: its report code and its index in the sheet.
 */
public class AxisLocator {

	private final String code;
	private final int id;

	public AxisLocator(String code, int id) {
		this.code = code;
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		// Prints as code@index, e.g. "0010@3" for code 0010 at index 3.
		return code + "@" + id;
	}
}
