package com.ralnoro.risk.common;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * An implementation of {@link ContextTokenReplacer} that uses the Velocity Engine to replace all
 * tokens within a specified string based on a map of context objects. 
 * 
 *
 */
public class DefaultContextTokenReplacer implements ContextTokenReplacer 
{
	/**
	 * Used as the template name given to Velocity, which shows in its log and error messages.
	 */
	private static final String LOG = "LOG";
	
	private VelocityEngine _velocityEngine;
	

	/* (non-Javadoc)
	 * @see com.ralnoro.risk.common.ContextTokenReplacer#replaceTokens(com.ralnoro.risk.common.RiskSession, java.lang.String, java.util.Map)
	 */
	@Override
	public String replaceTokens(RiskSession session, String token, Map<String, Object> context)
			throws Exception 
	{
		// A new writer and context are made on each call, so nothing carries over between calls.
		StringWriter w = new StringWriter();
		VelocityContext vc = new VelocityContext(context);
		// The engine must be set first; otherwise this throws NullPointerException. Velocity
		// syntax errors propagate as exceptions.
		_velocityEngine.evaluate(vc, w, LOG, token);
		return w.toString();
	}
	
	public void setVelocityEngine(VelocityEngine velocityEngine)
	{
		this._velocityEngine = velocityEngine;
	}	
}
