/*
 * Holds what one sheet cell shows: a data key; an optional value, comment and validation error as
 * CellValueDetail objects; the DataPointSource it came from; a source string; and a nullable
 * read-only flag. getSource falls back to the data key when no source is set. equals and hashCode
 * cover only comment, dataKey, dataPointSource, validationError and value, so two cells that
 * differ only in source or readOnly are equal.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

public class CellValue implements Serializable{

	private static final long serialVersionUID = -5766110259051685047L;
	
	private String dataKey;
	private CellValueDetail comment= null;
	private CellValueDetail validationError= null;
	private CellValueDetail value= null;
	private DataPointValue.DataPointSource dataPointSource;
	private String source= null;
	private Boolean readOnly;
    
	public CellValue() {
	}

	/**
	 * The trailing source varargs is used only when exactly one string is passed. Zero, two or
	 * more strings leave source null, and getSource then returns dataKey. Example: new
	 * CellValue(k, v, c) has no source, while new CellValue(k, v, c, "s") has source "s".
	 */
	public CellValue(String dataKey, CellValueDetail value,
			CellValueDetail comment, String ...source) {
		super();
		this.dataKey = dataKey;
		this.value = value;
		this.comment = comment;
		if(source.length==1)
			this.source=source[0];
	}

	public String getDataKey() {
		return dataKey;
	}

	public void setDataKey(String levelItemKeys) {
		this.dataKey = levelItemKeys;
	}

	public CellValueDetail getComment() {
		return comment;
	}

	public void setComment(CellValueDetail comment) {
		this.comment = comment;
	}

	public CellValueDetail getValidationError() {
		return validationError;
	}

	public void setValidationError(CellValueDetail validationError) {
		this.validationError = validationError;
	}

	public CellValueDetail getValue() {
		return value;
	}

	public void setValue(CellValueDetail value) {
		this.value = value;
	}
	
	public void setDataPointSource(DataPointValue.DataPointSource dataPointSource) {
		this.dataPointSource = dataPointSource;
	}

	public DataPointValue.DataPointSource getDataPointSource() {
		return dataPointSource;
	}

	@Override
	public String toString(){
		return Utils.toLogString(this);
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * Returns the explicit source when one is set and dataKey otherwise, so the result is null
	 * only when both are null.
	 */
	public String getSource() {
		return source!=null ? source : dataKey;
	}
	public void setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
	}
	/**
	 * Returns the boxed flag as stored. It stays null until setReadOnly is called, so unboxing it
	 * directly can throw.
	 */
	public Boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((comment == null) ? 0 : comment.hashCode());
		result = prime * result + ((dataKey == null) ? 0 : dataKey.hashCode());
		result = prime * result + ((dataPointSource == null) ? 0 : dataPointSource.hashCode());
		result = prime * result + ((validationError == null) ? 0 : validationError.hashCode());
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
		// Enum constants are singletons, so comparing by identity is enough here.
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
