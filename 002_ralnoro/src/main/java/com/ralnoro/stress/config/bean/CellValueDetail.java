package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One value of a cell (its number or formula, comment or validation error), who set it and when.
 * A formula is a value that starts with "=". Values the system made (aggregates, hierarchy
 * formulas, subtotals) say so.
 */
public class CellValueDetail implements Serializable {
	/**
	 * Kept fixed so stored instances still deserialize after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	/** How the system made a value that no user entered. */
	public enum SystemGenerated {
		/**
		 * Java serializes enum constants by name, so renaming a constant breaks reading of stored
		 * instances.
		 */
		Aggregated, HierarchyFormula, Subtotal
	}

	private String value;
	private String user;
	private Timestamp timestamp;
	private int propertyKey;
	private DataPointValue.DataPointScope dataPointScope;
	private SystemGenerated systemGenerated;

	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

	/** A formula is held as the value. */
	public void setFormula(String formula) {
		// There is only one field. setFormula and setValue overwrite each other, and getValue
		// returns whichever was set last.
		this.value = formula;
	}

	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public Timestamp getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}
	public int getPropertyKey() {
		return propertyKey;
	}
	public void setPropertyKey(int propertyKey) {
		this.propertyKey = propertyKey;
	}
	public DataPointValue.DataPointScope getDataPointScope() {
		return dataPointScope;
	}
	public void setDataPointScope(DataPointValue.DataPointScope dataPointScope) {
		this.dataPointScope = dataPointScope;
	}
	public SystemGenerated getSystemGenerated() {
		return systemGenerated;
	}
	public void setSystemGenerated(SystemGenerated systemGenerated) {
		this.systemGenerated = systemGenerated;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
