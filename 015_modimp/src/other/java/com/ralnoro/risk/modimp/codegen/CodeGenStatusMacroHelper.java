/*
 * Builds the text of one %rskmimpl_jobstatus macro call for a step, with its database key, simple
 * key and localized description, plus a failure flag when the step had errors.
 */
package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.util.Messages;

public class CodeGenStatusMacroHelper {
	private static final String INDENT = "   ";
	
	public String generateStatusMacroCode(CodeExecutionStepType step, boolean hasErrors) {
		StringBuilder sascode = new StringBuilder(1000);
		sascode.append("\n");
		sascode.append(INDENT).append("%rskmimpl_jobstatus(");
		
		String rbkey = step.getResourceKey();
		// A null or blank resource key, or a null lookup result, leaves the quoted description
		// empty.
		String text = "";
		if (rbkey == null || rbkey.trim().length() == 0)
			text = "";
		else 
			text = Messages.getString(rbkey);
		if (text == null)
			text = "";
		
		sascode.append( " mimpl_jobstep=  ");
		sascode.append(step.getDBKey()).append(" ");
		sascode.append( ", mimpl_action=  ");
		sascode.append(step.getSimpleKey()).append("  ");
		sascode.append("\n").append(INDENT);
		sascode.append( "  , mimpl_desc= \"");
		sascode.append(text).append("\" ");
		// With errors the call ends in ", mimpl_jfailure= 1);"; without them that argument is left
		// out entirely.
		if (hasErrors) {
			sascode.append(", mimpl_jfailure=");
			sascode.append(" 1");
		}
		
		sascode.append(");")
			.append("\n\n");
			
		return sascode.toString();
	}
}
