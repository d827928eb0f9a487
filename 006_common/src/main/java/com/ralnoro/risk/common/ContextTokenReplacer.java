package com.ralnoro.risk.common;

import java.util.Map;

/**
 * A contract for an object that can replace tokens in a string based on a specified context map. 
 * 
 *
 */
public interface ContextTokenReplacer 
{
	/**
	 * The session is passed along, but implementations may ignore it.
	 */
	String replaceTokens(RiskSession session, String text, Map<String, Object> context) 
		throws Exception;
}
