package com.ralnoro.stress.rest.reps.slam;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Base class for POJOs that are contained by a {@link Subledger}.
 */
public abstract class SubledgerItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Used for marshalling inbound parsing data from parsing of file (loads).
	 */
	@JsonIgnore
	private String rowNum;
	
    /**
     * Returns the file row number for the first inbound parsed file row from 
     * which this POJO is derived.
     * 
     * @return The file row number.
     */
	public String getRowNum() {
		return rowNum;
	}
	
    /**
     * Sets the file row number for the first inbound parsed file row from 
     * which this POJO is derived.
     * 
     * @param rowNum The file row number.
     */
	public void setRowNum(String rowNum) {
		this.rowNum = rowNum;
	}
}
