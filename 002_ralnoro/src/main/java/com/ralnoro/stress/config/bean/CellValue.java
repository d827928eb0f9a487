package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.AccessDenyWriteReason;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A cell value.
 * 
 */
public class CellValue implements Serializable{
	private static final long serialVersionUID = -5766110259051685047L;

	private String dataKey;
	private CellValueDetail comment = null;
	private CellValueDetail validationError = null;
	private CellValueDetail value = null;

    /**
     * Holds the previous value so that it can be restored by popValue.
     */
    @JsonIgnore
    private CellValueDetail  prevValue = null;
	private DataPointValue.DataPointSource dataPointSource ;
	
	/**
	 * This a holder for the source i.e. Line Item Name and Time period of the data.
	 * this will be used to display warning message in tread UI as to what cell was not read-only by changed
	 * For string value it will be value as is. If its undefined it will be set to datakey.
	 */
	private String source = null;
	
	private AccessDenyWriteReason readOnlyReason;
	
	/**
	 * constructor
	 */
	public CellValue() {
	}
	
	/**
	 * constructor
	 * @param dataKey
	 * @param value
	 * @param comment
	 * @param source
	 */
	public CellValue(String dataKey, CellValueDetail value,
			CellValueDetail comment, String... source) {
		super();
		this.dataKey = dataKey;
		this.value = value;
		this.comment = comment;
		// The source is taken only when exactly one is given. Giving none, or more than one,
		// leaves it null, and getSource then falls back to dataKey.
		if (source.length == 1) {
			this.source = source[0];
		}
	}

	public String getDataKey() {
		return dataKey;
	}
	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}
	public CellValueDetail getComment() {
		return comment;
	}
	public void setComment(CellValueDetail comment) {
		this.comment = comment;
	}
	/**
	 * @return the validationError
	 */
	public CellValueDetail getValidationError() {
		return validationError;
	}
	/**
	 * @param validationError the validationError to set
	 */
	public void setValidationError(CellValueDetail validationError) {
		this.validationError = validationError;
	}
	public CellValueDetail getValue() {
		return value;
	}
	public void setValue(CellValueDetail value) {
		this.value = value;
	}

	/**
	 * 
	 * Sets the value and keeps track of the old value so that it can be reversed with popValue.
	 * @param value	the new value that is set
	 */
	public void pushValue(CellValueDetail value) {
	    // The current value is saved only when it is non-null and different from the new one. So
	    // pushing the same value twice keeps the older saved value, and a push onto an empty cell
	    // leaves the saved value as it was.
	    if (this.value != null && !this.value.equals(value)) {
	        this.prevValue = this.value;
	    }
        setValue(value);
	}
	/**
	 * Pops the value back to what it was before
	 */
	public void popValue() {
        // There is only one level of undo. prevValue is not cleared, so popping twice, or popping
        // with nothing saved, sets value to the saved value or to null.
        this.value = this.prevValue;
	}


	public void setDataPointSource(DataPointValue.DataPointSource dataPointSource) {
		this.dataPointSource = dataPointSource;
	}
	
	public DataPointValue.DataPointSource getDataPointSource() {
		return dataPointSource;
	}
	
	@Override
	public String toString() {
			return Utils.toLogString(this);
	}

	/**
	 * Set a different link for source.
	 * @param source
	 */
	public void setSource(String source) {
		this.source = source;
	}
	/**
	 * @return This will be used to map the cell to its source link. if the source doesn't have a value then it will be the value in data key.
	 */
	public String getSource() {
		// Never returns null unless dataKey is null as well.
		return (source !=null)?source:this.dataKey;
	}
	/**
	 * @param isReadOnly ignored
	 */
	public void setReadOnly(Boolean isReadOnly) {
		// no op
		// You cannot set readonly. It can be derived from other fields.
		return;
	}
	/**
	 * 
	 * @return whether the cell is read only, derived from the read-only reason (deny write or history).
	 */
	public Boolean isReadOnly() {
		// Read-only is true only for DENY_WRITE or HISTORY. A null reason or any other reason
		// gives false.
		return (this.readOnlyReason == AccessDenyWriteReason.DENY_WRITE || this.readOnlyReason == AccessDenyWriteReason.HISTORY);
	}
	
	/**
	 * @param readOnlyReason the readOnlyReason to set
	 */
	public void setReadOnlyReason(AccessDenyWriteReason readOnlyReason) {
		this.readOnlyReason = readOnlyReason;
	}
	
	/**
	 * @return the readOnlyReason
	 */
	public AccessDenyWriteReason getReadOnlyReason() {
		return readOnlyReason;
	}

    /**
     * To check if cell value is empty or not . This is needed in get cells 
     * @return  true if value, comment and validation error are all null
     */
	@JsonIgnore
	public boolean isEmpty() {
		return comment==null && validationError==null &&  value==null;
	}
	
	/**
	 * source, prevValue and readOnlyReason are left out of both hashCode and equals, so cells that
	 * differ only in those fields are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((comment == null) ? 0 : comment.hashCode());
		result = prime * result + ((dataKey == null) ? 0 : dataKey.hashCode());
		result = prime * result + ((dataPointSource == null) ? 0 : dataPointSource.hashCode());
		result = prime * result
				+ ((validationError == null) ? 0 : validationError.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CellValue other = (CellValue) obj;
		if (comment == null) {
			if (other.comment != null)
				return false;
		} else if (!comment.equals(other.comment))
			return false;
		if (dataKey == null) {
			if (other.dataKey != null)
				return false;
		} else if (!dataKey.equals(other.dataKey))
			return false;
		// Enum constants are singletons, so the reference comparison is exact and handles null on
		// either side.
		if (dataPointSource != other.dataPointSource)
			return false;
		if (validationError == null) {
			if (other.validationError != null)
				return false;
		} else if (!validationError.equals(other.validationError))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

}
