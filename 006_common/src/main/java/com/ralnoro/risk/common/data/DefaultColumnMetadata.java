/*
 * Holds the descriptive properties of one table column: name, label, type, format and informat
 * strings with their width, length and decimal sizes, display size, and position index. The
 * constructor sets name, label, type and index, and the other fields stay null or zero until their
 * setters run. Equality and hashing compare every property except the index, so the same column at
 * two positions compares equal.
 */
package com.ralnoro.risk.common.data;

import com.ralnoro.risk.common.util.Objects;

public class DefaultColumnMetadata implements ColumnMetadata {
	
	private String _name;
	private String _label;
	/**
	 * The constructor always assigns _type, even when it is passed null, so this default does not
	 * survive construction.
	 */
	private String _type = "N";

	private String _format;
	private String _informat;
	private int _displaySize;
	private int _formatWidth;
	private int _informatWidth;
	private int _formatLength;
	private int _informatLength;
	private int _informatDecimal;
	private int _formatDecimal;
	/**
	 * Position of the column; equals and hashCode both leave it out.
	 */
	private int _index;
	
	public DefaultColumnMetadata(String name, String label, String type, int index) {
		_name = name;
		_label = label;
		_type = type;
		_index = index;
	}
	
	public void setDisplaySize(int size) {
		_displaySize = size;
	}
	public void setFormatWidth(int width) {
		_formatWidth = width;
	}
	public void setInformatWidth(int width) {
		_informatWidth = width;
	}
	public void setFormatLength(int length) {
		_formatLength = length;
	}
	public void setInformatLength(int length) {
		_informatLength = length;
	}
	public void setFormatDecimal(int decimal) {
		_formatDecimal = decimal;
	}
	public void setInformatDecimal(int decimal) {
		_informatDecimal = decimal;
	}
	public void setFormat(String format) {
		_format = format;
	}
	public void setInformat(String informat) {
		_informat = informat;
	}
	/**
	 * Changing the index leaves hashCode unchanged, so an instance already stored in a hash-based
	 * collection can still be found after a move.
	 */
	public void setIndex(int index) {
		_index = index;
	}
	
	public String getFormat() {
		return _format;
	}

	public String getInformat() {
		return _informat;
	}

	public String getLabel() {
		return _label;
	}

	public String getName() {
		return _name;
	}

	public String getType() {
		return _type;
	}

	public int getDisplaySize() {
		return _displaySize;
	}
	public int getFormatWidth() {
		return _formatWidth;
	}

	public int getInformatWidth() {
		return _informatWidth;
	}

	public int getFormatLength() {
		return _formatLength;
	}

	public int getInformatLength() {
		return _informatLength;
	}

	public int getFormatDecimal() {
		return _formatDecimal;
	}

	public int getInformatDecimal() {
		return _informatDecimal;
	}

	public int getIndex() {
		return _index;
	}
	
	
	/**
	 * Every field that equals compares is summed; _index is left out, as equals leaves it out.
	 */
	public int hashCode() {

		// The string hashes and int sizes are simply added, so the result does not depend on which
		// field holds which value. For example, name "A" with label "B" and name "B" with label
		// "A" both add up to 65 + 66 = 131; equals still tells them apart.
		int hashCode = 0;
		if (_name != null) hashCode += _name.hashCode();
		if (_label != null) hashCode += _label.hashCode();
	    if (_format != null) hashCode += _format.hashCode();
	    if (_informat != null) hashCode += _informat.hashCode();
	    if (_type != null) hashCode += _type.hashCode();
	    hashCode += _informatDecimal;
	    hashCode += _formatDecimal;
	    hashCode += _informatLength;
	    hashCode += _formatLength;
	    hashCode += _informatWidth;
	    hashCode += _formatWidth;
	    hashCode += _displaySize;
	    
		return hashCode;
	}

	 public boolean equals(Object o) {
	     // A null argument fails this instanceof test and returns false, and a subclass instance
	     // passes it.
	     if(!(o instanceof DefaultColumnMetadata)) return false;
	     DefaultColumnMetadata other = (DefaultColumnMetadata) o;
	     
	     return Objects.bothNullOrEqual(other._name, _name)
	         && Objects.bothNullOrEqual(other._label, _label)
             && Objects.bothNullOrEqual(other._format, _format)
             && Objects.bothNullOrEqual(other._informat, _informat)
             && Objects.bothNullOrEqual(other._type, _type)
             && other._displaySize == _displaySize
             && other._formatDecimal == _formatDecimal
             && other._formatLength == _formatLength
             && other._formatWidth == _formatWidth
             && other._informatDecimal == _informatDecimal
             && other._informatLength == _informatLength
             && other._informatWidth == _informatWidth;
	 }		
}
