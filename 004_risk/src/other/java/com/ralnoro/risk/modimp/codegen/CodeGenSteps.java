/*
 * Maps each code-generation step to a message-bundle key and turns that key into log text. Each
 * lookup method falls back to the constant's name() when the key is null or blank, or when the
 * lookup throws. The failure variants put the bundle text for cgActionFailure in front of the
 * step's own message. Varargs overloads fill the looked-up text with String.format.
 */
package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.util.Messages;

import java.util.Arrays;

public enum CodeGenSteps {
	
 /**
  * Constants built with a second argument of true have primaryStep set. All others use the
  * one-argument constructor and leave it false.
  */
 cgStarted("code_gen.logmsg.started.fmt.txt", true),
 codeGenFinishedSuccess("code_gen.logmsg.completed.success.fmt.txt", true),
 codeGenFinishedFailed("code_gen.logmsg.completed.failure.fmt.txt", true),
	
 cgOutputDirCreate("code_gen.logmsg.createOutDir.txt", true),
 cgLibrefBundle("code_gen.logmsg.librefBundle.txt", true),
 cgLibrefCode("code_gen.logmsg.librefCode.fmt.txt"),
 cgLibref("code_gen.logmsg.librefCreate.fmt.txt"),
 cgHeaderB("code_gen.logmsg.headerCode.txt", true),
 cgGroupHeaderB("code_gen.logmsg.groupHeaderCode.fmt.txt", true),

cgInitB("code_gen.logmsg.initBlockCode.txt", true),
cgEnvReadVars("code_gen.logmsg.envSetupCode.txt", true),

 cgValidateEcon("code_gen.logmsg.validateEcon.txt"),
 cgValidateEconMacroExec("code_gen.logmsg.validateEcon.executeMacro.txt"), 
 cgValidateEconVerifyPass("code_gen.logmsg.validateEcon.verifyPass.txt"),

 cgSplitEcon("code_gen.logmsg.splitEcon.txt", true),
 cgSplitEconMacroExec("code_gen.logmsg.splitEcon.executeMacro.txt"),
 cgSplitValidateSuccess("code_gen.logmsg.splitEcon.validateConvert.txt"),
 cgSplitValidateRowEntry("code_gen.logmsg.splitEcon.validateErrors.fmt.txt"),
	
 cgPortfolioExists("code_gen.logmsg.checkPortfolio.txt"),

 cgWriteInstVars("code_gen.logmsg.writeInstVars.fmt.txt", true),
 cgWriteOutputVars("code_gen.logmsg.writeOutVars.fmt.txt", true),
 cgNoCodeGenRequired("code_gen.logmsg.transmatCode.txt"), 

 cgEnvConfig("code_gen.logmsg.envConfig.txt", true),
 cgEnvProject("code_gen.logmsg.projectDefinedCode.txt"),					
 cgEnvTransmat("code_gen.logmsg.transmatCode.txt"),

 /*  Short version of what is needed to compile - */
 cgCompile("code_gen.logmsg.procCompileCode.txt", true),
 cgCompileModeGroup("code_gen.logmsg.procCompileCode.modelGroup.fmt.txt"),
 /*  Long version of what is needed to compile */
 cgModelGroupCodeGen("code_gen.logmsg.modelGroupCode.txt", true),
 cgModelGroupToModel("code_gen.logmsg.modelGroupToModelDS.fmt.txt"),
 cgProductToModelGroup("code_gen.logmsg.productToModelGroupDS.fmt.txt"),
 cgValidateMapping("code_gen.logmsg.validateMapping.txt"),
 cgPortfolioKeyRetrieve("code_gen.logmsg.portfolioKeyGet.txt"),
 cgPortfolioKeyRetrieveSuccess("code_gen.logmsg.portfolioKeyGet.success.fmt.txt"),
 
 cgModelGenFailure("code_gen.logmsg.modelGenerationFailed.fmt.txt"),

 cgModelGenSuccess("code_gen.logmsg.modelGenerationSuccess.fmt.txt"),
	
 cgRetrieveFilePath("code_gen.logmsg.retrieveFilePath.txt"),	
	
 sasProgramBeginWrite("code_gen.logmsg.programWrite.txt", true),
 
 cgProgramWriteSegment("code_gen.logmsg.programSegementWrite.txt"),
 
 cgLookupRiskVarTypes("code_gen.logmsg.lookupRiskVarTypes.txt"),
 
 cgWriteLoanDataset("code_gen.logmsg.loanStatementCode.fmt.txt", true),

 cgCreateConfigDataset("code_gen.logmsg.writeConfigDataset.fmt.txt"),	
	
 cgWriteConfigDataset("code_gen.logmsg.writeConfigEntry.txt"),
 
 /* Configuration Entries */
 cgConfigMapping("code_gen.logmsg.configentry.mappingDS.txt"),
 cgConfigHPRisk("code_gen.logmsg.configentry.hprisk.txt"),
 cgConfigLibrefs("code_gen.logmsg.configentry.libref.txt"),
 cgConfigReadVars("code_gen.logmsg.configentry.riskvar.txt"),
 cgConfigInputData("code_gen.logmsg.configentry.inputvalues.txt"),
 cgConfigEconData("code_gen.logmsg.configentry.econdata.txt"),
 	
 /* Code elements for execution */
 cgHpRiskExec("code_gen.logmsg.hprisk.code.txt"),
 cgHpRiskUIConfig("code_gen.logmsg.hprisk.uiconfig.txt"),
	
 cgSummaryB("code_gen.logmsg.summaryCode.txt", true),

 cgActionSuccess("code_gen.logmsg.success.txt"),
 cgActionFailure("code_gen.logmsg.failure.txt");

/**
 * Bundle key passed to Messages.getString. Every message method checks this for null or blank
 * before doing a lookup.
 */
String resourceKey = null;
/**
 * Only the two-argument constructor changes this from its default of false.
 */
boolean primaryStep = false;

CodeGenSteps(String key){
	resourceKey = key;
}

CodeGenSteps(String key, boolean b){
	this.resourceKey = key;
	this.primaryStep = b;
}

public String getKey() {
	return this.resourceKey;
}

/**
 * Returns the bundle text without any formatting. A call with no arguments resolves here rather
 * than to the varargs overload, because Java prefers fixed-arity methods.
 */
public String getMessage() {
	if ( resourceKey == null ){
		return this.name();
	} else {
		if (resourceKey.trim().length() == 0) 
			return this.name();
		String text = this.name();
		try {
			// If the lookup throws, text keeps the enum name, so a missing key still produces a
			// readable message.
			text = Messages.getString(resourceKey);
		} catch (Exception e) {
			// Do Nothing
		}
		return format(text);
	}	
}

/**
 * getMessage(false) binds to the boolean-only overload below, not the varargs one, again because
 * fixed arity wins.
 */
public String getFailureMessage() {
	return getMessage(false);
}

private String getMessage(boolean success) {
	String text = getMessage();
	// A blank message is returned without a tag, so a step with empty text never logs a bare
	// "Fail:".
	if (text.trim().length() == 0) return text;
	// These literal tags are used only when looking up the cgActionSuccess or cgActionFailure key
	// throws.
	String tag = success ? " Success: " : " Fail: ";
	try {
		if (success) tag = Messages.getString(CodeGenSteps.cgActionSuccess.getKey());
		else tag = Messages.getString(CodeGenSteps.cgActionFailure.getKey());
	} catch (Exception e){
		// Do Nothing
	}
	// If the failure tag resolves to "Fail:" and the text is "Compiling", the result is "Fail:
	// Compiling", with a single char space joining the two parts.
	return format(tag + ' ' + text);
}

/**
 * The params fill the format specifiers in the looked-up text. A null or empty params array
 * returns the text unformatted.
 */
public String getMessage(Object...params) {
	if ( resourceKey == null ){
		return this.name();
	} else {
		if (resourceKey.trim().length() == 0) 
			return this.name();
		String text = this.name();
		try {
			text = Messages.getString(resourceKey);
		} catch (Exception e) {
			// If the lookup fails, the parameters are shown after the name instead. For example,
			// cgLibref with "WORK" gives "cgLibref [WORK]".
			if (params != null) text = text + " " + Arrays.toString(params);
			return format(text);
		}
		// Skipping String.format here means a literal % in unparameterised text is returned as it
		// is rather than being read as a specifier.
		if ( params == null || params.length == 0) 
			return format(text);

		else return format(String.format(text, params) );
	}	
}

private String format(String text) {
	return text;
}

public String getFailureMessage(Object... params) {
	return getMessage(false, params) ;
}

public String getSuccessMessage(Object...params) {
	return "";
}

/**
 * Combines the parameter formatting of getMessage(Object...) with the success or failure tag from
 * getMessage(boolean).
 */
private String getMessage(boolean success, Object...params) {
	if ( resourceKey == null ){
		return this.name();
	} else {
		if (resourceKey.trim().length() == 0) 
			return this.name();
		
		String text = this.name();
		try {
			text = Messages.getString(resourceKey);
		} catch (Exception e) {
			if (params != null) text = text + " " + Arrays.toString(params);
			return format(text);
		}
		// String.format throws if the text has more specifiers than params, and ignores any extra
		// params. That exception is outside the try.
		if ( (params != null) && (params.length > 0) ) text = String.format(text, params) ;
		// Formatted text that is blank is returned untagged, as in getMessage(boolean).
		if (text.trim().length() == 0) 
			return text;
		else if (success) return format(Messages.getString(CodeGenSteps.cgActionSuccess.getKey()) + ' ' + text);
		else  return format(Messages.getString(CodeGenSteps.cgActionFailure.getKey()) + ' ' + text);
	}
}
	
}
