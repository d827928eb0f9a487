package com.ralnoro.risk.modinv.beans.exceptions;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a base exception class for all our SAS specific exceptions related to the Model Investigation
 */
public class MimLoadDataException extends Exception
{
	private static final long serialVersionUID = 7484123249093725591L;

	public static final String NAME_KEY = "mimObjectName";
	public static final String OBJECT_TYPE_KEY = "mimObjectType";
	public static final String OBJECT_TYPE_MODEL = "mimModel";
	public static final String OBJECT_TYPE_VAR = "mimVariable";
	public static final String LOAD_ERROR_TYPE_KEY = "mimLoadErrorKey";
	public static final String TABLE_NAME = "mimTableName";
	public static final String LIB_NAME = "mimLibrefName";
	public static final String LIB_PATH = "mimLibrefPath";
	public static final String COLUMN_NAME = "mimColumnName";
	public static final String COLUMN_VALUE = "mimColumnValue";
	public static final String DEBUG_VALUE = "mimDebugValue";
	public static final String DISPLAY_MESSAGE = "mimDisplayErrorMsg";
	
	/**
	 * These are key value attibrutes intended to convey information about
	 * our exceptions that are good for debugging - or associating with the 
	 * object the error occured on
	 */
	Map<String,Object> attributes = null;
	
	/**
	 * The error type is stored in the attribute map, not a field, so it shows up in
	 * getAttributes() and in the default debug text.
	 */
	public MimLoadDataException(MimLoadDataErrorType led)
	{
		this.setLoadErrorType(led);
	}

	/**
	 * The same text becomes both the exception message and the DISPLAY_MESSAGE attribute.
	 */
	public MimLoadDataException(MimLoadDataErrorType led, String displayErrorMessage)
	{
		super(displayErrorMessage);
		this.setLoadErrorType(led);
		this.setDisplayMessage(displayErrorMessage);
	}

	public MimLoadDataException(MimLoadDataErrorType led, Throwable cause)
	{
		super(cause);
		this.setLoadErrorType(led);
	}

	/**
	 * Constructors without an error type leave getLoadErrorType() returning null, and getErrorKey
	 * maps null to the generic key.
	 */
	public MimLoadDataException()
	{
	}

	public MimLoadDataException(String message)
	{
		super(message);
	}

	public MimLoadDataException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public MimLoadDataException(Throwable cause)
	{
		super(cause);
	}
	
	/**
	 * Final because constructors call it; an override would run before the subclass fields are set
	 * up.
	 */
	public final void setLoadErrorType(MimLoadDataErrorType ldet)
	{
		this.getAttributes().put(LOAD_ERROR_TYPE_KEY, ldet);
	}
	
	public final MimLoadDataErrorType getLoadErrorType()
	{
		return (MimLoadDataErrorType)this.getAttributes().get(LOAD_ERROR_TYPE_KEY);
	}
	
	/**
	 * Convenience method for getting our names
	 * @return
	 */
	public String getObjectName()
	{
		return (String)this.getAttributes().get(NAME_KEY);
	}
	
	public void setObjectName(String name)
	{
		this.getAttributes().put(NAME_KEY, name);
	}
	/**
	 * Uses our convenience constants for the {@link OBJECT_TYPE_KEY} bits
	 * @return
	 */
	public String getObjectType()
	{
		return (String)this.getAttributes().get(OBJECT_TYPE_KEY);
	}
	
	public void setObjectType(String type)
	{
		this.getAttributes().put(OBJECT_TYPE_KEY, type);
	}
	
	/**
	 * Lazily creates the attribute map
	 * @return
	 */
	public final Map<String,Object> getAttributes()
	{
		if(this.attributes == null)
		{
			this.attributes = new HashMap<String, Object>();
		}
		return this.attributes;
	}
	/**
	 * Convenience method for getting attributes
	 * @param name
	 * @return
	 */
	public final Object getAttribute(String name)
	{
		return this.getAttributes().get(name);
	}
	/**
	 * Convenience method for setting attributes
	 * @param name
	 * @param value
	 */
	public void setAttribute(String name, Object value)
	{
		this.getAttributes().put(name, value);
	}
	/**
	 * Convenience method for getting our messages done
	 * @return
	 */
	public final String getDisplayMessage()
	{
		return (String)this.getAttributes().get(DISPLAY_MESSAGE);
	}
	/**
	 * Convenience
	 * @param msg
	 */
	public final void setDisplayMessage(String msg)
	{
		this.getAttributes().put(DISPLAY_MESSAGE, msg);
	}
	/**
	 * Gets 'stack trace' or whatever debug text people have set
	 * @return
	 */
	public String getDebugText()
	{
		String txt = (String) this.getAttributes().get(DEBUG_VALUE);
		if(txt != null && txt.trim().length() > 0 )
		{
			return txt;
		}
		else
		{
			int capacity = 1000;
			StringBuilder sb = new StringBuilder(capacity);
			sb.append(this.getClass().getSimpleName() + ": ");
			sb.append(this.getMessage());
			sb.append(' ');
			sb.append(getAttributes());
			sb.append(' ');
			return sb.toString();
		}
	}
	
	/**
	 * Convenience method
	 * @param string
	 */
	public void setDebugText(String string)
	{
		this.getAttributes().put(DEBUG_VALUE, string);
	}
	/**
	 * Convenience method for determining if cause is SQL
	 * @return
	 */
	public boolean isCauseSQL()
	{
		Throwable parent = this.getCause();
		if(parent instanceof SQLException)
		{
			return true;
		}
		return false;
	}
}
