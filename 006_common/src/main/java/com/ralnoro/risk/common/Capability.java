package com.ralnoro.risk.common;

/**
 * A capability represents an activity that a logged in user can execute in the application.   
 * There is either a view type or execute type capability.   
 * The view type identifies a user's ability to view a component activity in the application.
 * For example, viewing a calendar link in the application or a specific application page to view data.
 * The execute type identifies a specific activity available to a user.  
 * For example, viewing the rows of data in an object browser table.
 *
 */
public class Capability 
{
	/**
	 * The constructor takes name first and identifier second; swapping the arguments still
	 * compiles.
	 */
	private String _identifier;
	private String _name;
	private String _type;
	
	/**
	 * Construct a new capability based on the specified name, identifier, and type values.
	 * @param name
	 * @param identifier
	 * @param type
	 */
	public Capability(String name, String identifier, String type)
	{
		_name = name;
		_type = type;
		_identifier = identifier;
	}
	
	/**
	 * Returns the identifier used to uniquely name this capability within the bounds of an application.
	 * @return the application action identifier.
	 */
	public String getApplicationActionIdentifier()
	{
		return _identifier;
	}
	
	/**
	 * Returns the human-readable name for this capability appropriate for locale.
	 * @return the application action's descriptive name.
	 */
	public String getApplicationActionName()
	{
		return _name;
	}
	
	/**
	 * Returns the enumerated type identifying the type of activity the object represents.
	 * @return the capability activity type, either view or execute.
	 */
	public String getActionType()
	{
		return _type;
	}
	
	@Override
	public String toString() 
	{
		return _name + ": ID=" + _identifier + ", TYPE=" + _type; 
	}
	
	@Override
	public int hashCode() 
	{
		// Throws NullPointerException if any of the three fields is null, because the constructor
		// does not check them.
		return _identifier.hashCode() + _name.hashCode() + _type.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		// Also rejects null, since instanceof is false for null.
		if (!(obj instanceof Capability))
			return false;
		
		Capability other = (Capability)obj;
		// All three fields must match, the same fields hashCode adds together, so equal
		// capabilities always hash alike.
		return other.getActionType().equals(_type) && 
			other.getApplicationActionIdentifier().equals(_identifier) && 
			other.getApplicationActionName().equals(_name);
	}
}
