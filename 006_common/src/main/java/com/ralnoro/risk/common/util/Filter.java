package com.ralnoro.risk.common.util;

/**
 * Defines a filter that can be applied to a list of objects
 *
 * @param <T> the object type to be filtered
 */
public interface Filter<T>
{
	/**
	 * Return true if the filter should accept the object
	 * @param o the object to be filtered
	 * @return true if the filter should accept the object
	 */
	boolean accept(T o);
}
