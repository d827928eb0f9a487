/*
 * Load failure for a missing table, carrying the table name, libref name and libref path in the
 * shared attribute map under the same keys the variable table exception uses.
 */
package com.ralnoro.risk.modinv.beans.exceptions;

public class MimTableMissingException extends MimLoadDataException
{
	public MimTableMissingException(MimLoadDataErrorType led)
	{
		// A null type is replaced, so new MimTableMissingException(null) reports tableMissing.
		super(led == null ? MimLoadDataErrorType.tableMissing : led);
	}

	public MimTableMissingException()
	{

	}

	public MimTableMissingException(String message)
	{
		super(message);
	}

	public MimTableMissingException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public MimTableMissingException(Throwable cause)
	{
		super(cause);
	}
	
	public MimTableMissingException(MimLoadDataErrorType led, String tableName, String librefName, String librefPath)
	{
		// Here led is passed through unchanged, with no tableMissing default.
		super(led);
		this.setTableName(tableName);
		this.setLibrefName(librefName);
		this.setLibrefPath(librefPath);
	}
	
	public String getTableName()
	{
		return(String) this.getAttributes().get(TABLE_NAME);
	}
	
	/**
	 * Unlike the variable table setters, these store null values too, overwriting whatever was
	 * there.
	 */
	public void setTableName(String tableName)
	{
		this.getAttributes().put(TABLE_NAME, tableName);
	}
	
	public String getLibrefName()
	{
		return(String) this.getAttributes().get(LIB_NAME);
	}
	
	public void setLibrefName(String librefName)
	{
	
		 this.getAttributes().put(LIB_NAME, librefName);
	}
	
	public String getLibrefPath()
	{
		return(String) this.getAttributes().get(LIB_PATH);
	}
	
	public void setLibrefPath(String librefPath)
	{
	
		 this.getAttributes().put(LIB_PATH, librefPath);
	}
	
	
}
