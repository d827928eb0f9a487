package com.ralnoro.risk.common.util;

/**
 * Interface for a method that generates random String
 */
public interface RandomStringGenerator
{
	/**
	 * Return a string of length len
	 * @param len requested string length
	 * @return a new random string of length len
	 */
	public String randomString(int len);
}
