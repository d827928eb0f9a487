/*
 * Signals a missing capability as a RiskException whose message is a fixed code, records the
 * required capability name under the "capability" key in extended data, and sets type
 * "authorization".
 */
package com.ralnoro.risk.common;

import java.util.HashMap;
import java.util.Map;

public class AuthorizationException extends RiskException 
{
	private static final long serialVersionUID = -5771754000580086215L;
	private static final String CODE = "rmx.authorization.failed";
	private static final String TYPE = "authorization";

	public AuthorizationException(String requiredCapabilityName) 
	{
		super(CODE);
		Map extendedData = new HashMap();
		extendedData.put("capability", requiredCapabilityName);
		setExtendedData(extendedData);
		// Replaces the inherited default type "general".
		setType(TYPE);
	}
}
