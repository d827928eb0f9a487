/*
 * Lists the supported compression types; fromString matches a name ignoring case and returns null
 * for null or unknown input.
 */
package com.ralnoro.stress.rest.services.dataload;

public enum CompressionType
{
	None,
	Zip;
 
	public static CompressionType fromString(String s)
	{
		if (s==null)
			return null;
		else
		{
			s=s.toUpperCase();
			for (CompressionType t : values())
			{
				if (s.equals(t.name().toUpperCase()))
				{
					return t;
				}
			}
			
			return null;
		}
	}
}
