/*
 * Load failure raised when a text value does not match any allowed option of an enumeration. The
 * full constructor builds its message from a formatted pattern, then records the error type,
 * associated object, enum name, bad value and allowed values in the inherited attribute map, where
 * the getters below read them back.
 */
package com.ralnoro.risk.modinv.beans.exceptions;

import com.ralnoro.risk.modinv.util.Messages;

import java.util.Map;

public class MimLoadEnumException extends MimLoadDataException
{
	public static final String ENUM_NAME_KEY = "mimEnumName";
	public static final String INVALID_DATA_KEY = "mimEnumInvalidValue";
	public static final String VALID_OPTIONS_KEY = "mimEnumValidOptions";
	
	Map<String,Object> attributes = null;
	
	/**
	 * Looks up the format pattern through Messages and fills it with the error type's constant
	 * name, the enum name, the rejected value and the allowed values; errorType must be non-null
	 * because toString is called on it.
	 */
	protected static final String getErrorMessage(MimLoadDataErrorType errorType, String enumName, String invalidValue, String validValues)
	{
		String pattern = Messages.getString("MimLoadData.error.loadEnumFailure.fmt");
		String error = String.format(pattern, errorType.toString(), enumName, invalidValue, validValues);
		return error;
	}
	
	public MimLoadEnumException(MimLoadDataErrorType led)
	{
		super(led);
	}

	public MimLoadEnumException(Exception cause, 
								MimLoadDataErrorType errorType,
								String assocObjectName,
								String assocObjectType,
								String enumName,
								String invalidValue,
								String validValues)
	{
		// The message has to be computed by a static call here because the superclass constructor
		// must run before anything else in this constructor.
		super(getErrorMessage(errorType, enumName, invalidValue, validValues), cause);
		// Needed because the message-and-cause superclass constructor does not record an error
		// type.
		this.setLoadErrorType(errorType);
		this.setObjectName(assocObjectName);
		this.setObjectType(assocObjectType);
		this.setEnumName(enumName);
		this.setInvalidValue(invalidValue);
		this.setValidValues(validValues);
	}

	public MimLoadEnumException()
	{
	}

	public MimLoadEnumException(String message)
	{
		super(message);
	}

	public MimLoadEnumException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public MimLoadEnumException(Throwable cause)
	{
		super(cause);
	}
	/**
	 * Enum name retrieval
	 * @return
	 */
	public String getEnumName()
	{
		return (String)this.getAttributes().get(ENUM_NAME_KEY);
	}
	/**
	 * Invalid String representing the data - retrieval
	 * @return
	 */
	public String getInvalidValue()
	{
		return (String)this.getAttributes().get(INVALID_DATA_KEY);
	}
	
	/**
	 * String representation of the valid values we were looking for
	 * @return
	 */
	public String getValidValues()
	{
		return (String)this.getAttributes().get(VALID_OPTIONS_KEY);
	}
	
	/**
	 * Enum name
	 * @param name
	 */
	public void setEnumName(String name)
	{
		this.getAttributes().put(ENUM_NAME_KEY, name);
	}
	
	/**
	 * Invalid text to load into the enum
	 * @param invalidText
	 */
	public void setInvalidValue(String invalidText)
	{
		this.getAttributes().put(INVALID_DATA_KEY, invalidText);
	}
	
	/**
	 * String representation of the valid values we were looking for
	 * @param validTypes
	 */
	public void setValidValues(String validTypes)
	{
		this.getAttributes().put(VALID_OPTIONS_KEY, validTypes);
	}
	
}
