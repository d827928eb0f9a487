package com.ralnoro.risk.common.regrpt.rptrend.elements;

import java.util.AbstractMap;

/**
 * A code and its label, e.g. a sheet code and the sheet's label.
 */
public class KeyValue extends AbstractMap.SimpleEntry<String, String> {

	private static final long serialVersionUID = 1L;

	/**
	 * The code is the entry's key and the label its value; setValue can still change the label.
	 */
	public KeyValue(String key, String value) {
		super(key, value);
	}
}
