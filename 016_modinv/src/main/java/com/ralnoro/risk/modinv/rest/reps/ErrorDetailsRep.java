package com.ralnoro.risk.modinv.rest.reps;

import java.util.Arrays;
import java.util.HashMap;

/**
 * REST view of error details.
 * 
 */
public class ErrorDetailsRep {
	/**
	 * Keys callers may use in an Item map or as the primary field name.
	 */
	public static final String NAME_FIELD = "name";
	public static final String ID_FIELD = "id";

	private String primaryFieldName;
	/**
	 * One entry per failing item; null until set, which toString prints as "null".
	 */
	private Item [] items;

	/** Primary field name */
	public String getPrimaryFieldName() {
		return primaryFieldName;
	}

	/** Primary field name */
	public void setPrimaryFieldName(String primaryField) {
		this.primaryFieldName = primaryField;
	}

	/** Error information, one array element per item */
	public Item[] getItems() {
		return items;
	}

	/** Error information, one array element per item */
	public void setItems(Item[] items) {
		this.items = items;
	}

	@Override
	public String toString() {
		return "ErrorDetailsRep [primaryFieldName=" + primaryFieldName + ", items=" + Arrays.toString(items) + "]";
	}

	/**
	 * Error information for a single item, as field name to value
	 */
	public static class Item extends HashMap <String,String> {
	}
}
