package com.ralnoro.risk.scenariorepo.api;

import org.apache.commons.lang.StringUtils;

/**
 * Where an import or export location lives. Each constant has a numeric code, so a location type
 * can be given by name or by code.
 */
public enum ServerLocationType
{
	/**
	 * location is library name as a library-member string
	 */
	LIBNAME(301),
	/**
	 * location is file path
	 */
	PATH(202),
	/**
	 * location is SHARED scope
	 */
	SHARED(203),
	/**
	 * location is WorkGroup name as a string
	 */
	WORKGROUP(204);

	/**
	 * Looks up a ServerLocationType by either name or code. Works with "204", "WORKGROUP",
	 * "workgroup".
	 * 
	 * @param location
	 *            {@link ServerLocationType}
	 * @return {@link ServerLocationType}
	 */
	public static ServerLocationType fromString(String location)
	{
		// Blank or null input is rejected before trimming, so only whitespace falls through to the
		// lookups and then fails.
		ServerLocationType rc = null;
		if (StringUtils.isEmpty(location))
		{
			throw new IllegalArgumentException();
		}
		// Upper-casing lets "workgroup" match WORKGROUP; it has no effect on numeric input such as
		// "204".
		location = location.trim().toUpperCase();
		try
		{
			rc = valueOf(location);
			return rc;
		}
		catch (IllegalArgumentException iae)
		{
			try
			{
				// A non-numeric string throws NumberFormatException, and an unknown code makes
				// byCode throw; both are caught and end up as the IllegalArgumentException below.
				Integer num = Integer.valueOf(location);
				if (num != null)
				{
					return byCode(num);
				}
			}
			catch (Exception qAEx)
			{ // we'll throw IllegalArgumentEx below
			}

			throw new IllegalArgumentException();
		}
	}

	/**
	 * Looks up a ServerLocationType by code. Works with 204.
	 * 
	 * @param code
	 *            integer value
	 * @return {@link ServerLocationType}
	 */
	public static ServerLocationType byCode(int code)
	{
		// Linear scan, which is fine for four constants. Codes must stay unique or the first match
		// wins.
		for (ServerLocationType item : values())
		{
			if (code == item.getCode())
			{
				return item;
			}
		}
		throw new IllegalArgumentException();
	}

	private int code;

	private ServerLocationType(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
