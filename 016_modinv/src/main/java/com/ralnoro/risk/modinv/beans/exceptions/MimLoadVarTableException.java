/*
 * Load failure tied to a variable table: every constructor tags the exception with the variable
 * object type, and setFailure records the library, table, column and value where reading failed.
 */
package com.ralnoro.risk.modinv.beans.exceptions;

public class MimLoadVarTableException extends MimLoadDataException
{
	/**
	 * The error type is stored by the superclass constructor, and the variable object type is then
	 * added alongside it in the same attribute map.
	 */
	public MimLoadVarTableException(MimLoadDataErrorType led)
	{
		super(led);
		this.setObjectType(OBJECT_TYPE_VAR);
	}

	public MimLoadVarTableException(MimLoadDataErrorType led, Exception e)
	{
		super(led,e);
		this.setObjectType(OBJECT_TYPE_VAR);
	}

	public MimLoadVarTableException()
	{
		super();
		this.setObjectType(OBJECT_TYPE_VAR);
	}

	public MimLoadVarTableException(String message)
	{
		super(message);
		this.setObjectType(OBJECT_TYPE_VAR);
	}

	public MimLoadVarTableException(String message, Throwable cause)
	{
		super(message, cause);
		this.setObjectType(OBJECT_TYPE_VAR);
	}
	
	public MimLoadVarTableException(Throwable cause)
	{
		super(cause);
		this.setObjectType(OBJECT_TYPE_VAR);
	}

	/**
	 * Records where the failure happened; null values are skipped
	 */
	public void setFailure(String libName, String tableName, String columnName, String columnValue)
	{
		// Each field goes through its own setter, so a null argument leaves any value set earlier
		// under that key in place rather than clearing it.
		this.setColumnName(columnName);
		this.setColumnValue(columnValue);
		this.setTableName(tableName);
		this.setLibName(libName);
	}
	
	public void setColumnName(String columnName)
	{
		if(columnName != null)
		{
			this.setAttribute(COLUMN_NAME, columnName);
		}
	}

	/**
	 * Accepts any object and stores it as is under the column value key, so a numeric cell can be
	 * recorded without conversion.
	 */
	public void setColumnValue(Object columnValue)
	{
		if(columnValue != null)
		{
			this.setAttribute(COLUMN_VALUE, columnValue);
		}
	}
	
	public void setTableName(String tableName)
	{

		if(tableName != null)
		{
			this.setAttribute(TABLE_NAME, tableName);
		}
	}
	
	public void setLibName(String libname)
	{
		if(libname != null)
		{
			this.setAttribute(LIB_NAME, libname);
		}
	}
	
	public String getColumnName(String columnName)
	{

		return (String)this.getAttribute(COLUMN_NAME);
	}
	
	public String getColumnValue(Object columnValue)
	{

		return(String) this.getAttribute(COLUMN_VALUE);
	}
	
	public String getTableName(String tableName)
	{

		return (String)this.getAttribute(TABLE_NAME);
	}
	
	public Object getLibName(String libname)
	{

		return this.getAttribute(LIB_NAME);
	}
}
