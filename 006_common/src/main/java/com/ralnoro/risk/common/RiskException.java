package com.ralnoro.risk.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The root of all risk framework exceptions.  Each exception type contains an extended data map used to provide additional information about the exception as well as a generic type category.
 * The generic type category should be one of a few types that are reused. 
 *
 */
public class RiskException extends Exception 
{
	private static final long serialVersionUID = 2871403863466938216L;
	private static final String TYPE_GENERAL = "general";
	
	private Map<String, Object> _data;
	/**
	 * Every exception is "general" unless a subclass or caller sets another type.
	 */
	private String _type = TYPE_GENERAL;
	
	public RiskException() 
	{
		super();
	}

	public RiskException(String message) 
	{
		super(message);
	}

	public RiskException(Throwable cause) 
	{
		super(cause);
	}

	public RiskException(String message, Throwable cause) 
	{
		super(message, cause);
	}

	/**
	 * Merges into the existing data instead of replacing it; a null map throws
	 * NullPointerException.
	 */
	public void setExtendedData(Map data)
	{
		loadExtendedData();
		_data.putAll(data);
	}
	
	public void addExtendedDataItem(String key, Object value)
	{
		loadExtendedData();
		_data.put(key, value);
	}
	
	public Object getExtendedDataItem(String key)
	{
		loadExtendedData();
		return _data.get(key);
	}
	
	/**
	 * The map is created lazily, so exceptions that carry no data allocate nothing.
	 */
	private void loadExtendedData()
	{
		if (_data == null)
			_data = new HashMap();
	}
	
	public Map<String, Object> getExtendedData()
	{
		// Returns a copy, always non-null, so callers cannot change the exception's data.
		Map<String, Object> data = new HashMap<String, Object>();
		if (_data != null)
			data.putAll(_data);
		
		return data;
	}
	
	public String getType()
	{
		return _type;
	}
	
	public void setType(String type)
	{
		_type = type;
	}
}
