package com.ralnoro.stress.util;

/**
 * Interface for defining an enumeration with a much shorter code to use
 * in the database and REST API.
 *
 * @param <T> An enumeration implementing this interface pass itself as
 * the type in this parameter.
 *
 * @param <T2> The type to use for the code of the enumeration
 */
public interface EnumWithCode<T,T2> {

	/**
	 * Short code stored in the database and used in the REST API in place of the enum name.
	 */
	public T2 getCode();
	
}
