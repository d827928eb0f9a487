package com.ralnoro.risk.scenariorepo.api;

import org.apache.commons.lang.StringUtils;

public enum VariableType
{
	/**
	 * Codes 202, 203 and 204 are also used by ServerLocationType; the two enums' codes are
	 * independent of each other.
	 */
	SINGLE(201), ARRAY(202), GROUP(203), DRIVER(204), INSTRUMENT(301);

	/**
	 * Look up based on enum name (ignoring case)
	 * 
	 * @param name
	 *            enum name
	 * @return {@link VariableType}
	 */
	public static VariableType fromString(String name)
	{
		// Unlike ServerLocationType, this accepts no numeric codes and does not trim. A null name
		// gives a null from upperCase, and valueOf then throws NullPointerException.
		return VariableType.valueOf(StringUtils.upperCase(name));
	}

	/**
	 * Look up based on integer code
	 * 
	 * @param code
	 *            int code
	 * @return {@link VariableType}
	 */
	public static VariableType byCode(int code)
	{
		for (VariableType type : values())
		{
			if (code == type.getCode())
			{
				return type;
			}
		}
		throw new IllegalArgumentException();
	}

	private int code;

	private VariableType(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return this.code;
	}

	public boolean isCompound()
	{
		// SINGLE and INSTRUMENT are the only non-compound types.
		return this == ARRAY || this == GROUP || this == DRIVER;
	}
};
