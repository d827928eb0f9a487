/*
 * Read-only description of one table column: its identity, type code, position, and format and
 * informat sizing.
 */
package com.ralnoro.risk.common.data;

public interface ColumnMetadata{
	String getName();

	String getType();

	String getFormat();

	String getInformat();
	
	String getLabel();

	int getIndex();
	
	int getDisplaySize();
	
	int getFormatWidth();
	
	int getInformatWidth();
	
	int getFormatLength();
	
	int getInformatLength();
	
	int getFormatDecimal();
	
	int getInformatDecimal();
}
