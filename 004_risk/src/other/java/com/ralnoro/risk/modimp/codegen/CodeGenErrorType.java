/*
 * Lists the failures and warnings that code generation can report, each pairing a message resource
 * key with an integer abort code. A constant is attached to a CodeGenException through its
 * error-type attribute, and later read back for its key, its abort code or its message text. The
 * message text is looked up by key through Messages.getString, either in the default locale or a
 * given one. When arguments are given, they are substituted into that text.
 */
package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.text.Message;

import java.util.Locale;

public enum CodeGenErrorType {
	fatalFailure("code_gen.error.critical.txt", 4500),
	rootFailure("code_gen.error.rootfailure.txt", 4501),
	genericGenerationFailure("code_gen.error.generation.failed.txt", 4511),
	sasProgramFailedToWrite("code_gen.error.fileFailedToWrite.txt", 4502),
	noRiskEnvironment("code_gen.error.noRiskEnv.txt", 4503),
	hpRiskUIDatasetFailed("code_gen.error.hpriskCodeUI.txt", 4506),
	hpRiskMacroGenFailed("code_gen.error.hpriskCode.txt", 4507),
	portfolioDatasetDoesNotExist("code_gen.error.portfolioDataDoesNotExist.fmt.txt",4508),
	portfolioDatasetNotSpecified("code_gen.error.portfolioDataNotSpecified.portfolioData.noname.txt", 4509),
	noInstrumentVarDatasetSpecified("code_gen.error.writeInstVarDataset.noname.txt", 4510),
	ouputVarDatasetWriteError("code_gen.error.writeOutVars.fmt.txt", 4511),
	instVarDatasetWriteError("code_gen.error.writeInstVars.fmt.txt", 4512),
	modelGroupGenericFail("code_gen.error.modelGroupGeneric.fmt.txt", 4559),
	noProductToModelGroupMap("code_gen.warning.noProductModelGroupMapping.txt", 4561),
	noProductInMappingInstance("code_gen.error.noProductSet.txt", 4562),
	productKeyRetrieveError("code_gen.error.portfolioKeyGet.failed.fmt.txt", 4569),
	noModelGroupInMappingInstance("code_gen.error.noModelGroupSet.fmt.txt", 4563),
	noModelGroupMapping("code_gen.error.noModelGroupMapping.txt", 4564),
	noModelsInModelGroup("code_gen.error.noModelsInModelGroup.fmt.txt", 4565),
	invalidModelInModelGroup("code_gen.error.modelCorruptInModelGroup.fmt.txt", 4566),
	modelGroupMappingCreate("code_gen.error.modelGroupMappingWriteFail.txt", 4567),
	loanAndMappingGeneric("code_gen.error.loanDefinitionMapping.failed.txt", 4568),
	productModelGroupWriteError("code_gen.error.failed.write.productToModelGroup.txt", 4568),
	noMapDatasetGroupToModel("code_gen.warning.groupModelDatasetTargetUndefined.txt", 4570),
	noMapDatasetProductToGroup("code_gen.warning.productGroupDatasetTargetUndefined.txt", 4571),
	modelGroupRetrieveFailed("code_gen.error.modelGroupRetrievalFail.fmt.txt", 4572),
	librefNoPath("code_gen.error.librefFailNoPath.fmt.txt", 4640),
	librefDirDoesNotExist("code_gen.error.librefFailDirDoesNotExist.fmt.txt", 4641),
	librefCreateFailed("code_gen.error.librefCreateFailed.fmt.txt", 4642),
	librefBundleCreate("code_gen.error.libref.batch.failed.txt", 4643),
	librefNoPermission("code_gen.error.librefNoPermissions.fmt.txt", 4644),
	noRunDate("code_gen.warning.noRunDate.txt", 4700),
	economicDatasetDoesNotExist("code_gen.error.econDataDoesNotExist.fmt.txt", 4701),
	economicDatasetFailedConvert("code_gen.error.econSASConvertFailure.txt", 4702),
	economicDatasetMissingKeyColumn("code_gen.error.econSASConvertFailure.noConvertKey1.txt", 4703),
	economicDatasetMissingKeyColumnNoChars("code_gen.error.econSASConvertFailure.noConvertKey2.txt", 4704),
	economicDatasetMissingKeyColumnTooManyChars("code_gen.error.econSASConvertFailure.noConvertKey3.txt", 4705),
	economicDatasetNoScenarioColumn("code_gen.error.econSASConvertFailure.noScenarioName.txt", 4706),
	economicDatasetNoVariables("code_gen.error.econSASConvertFailure.noEconVars.txt", 4707),
	economicDatasetVarNameTooLong("code_gen.error.econSASConvertFailure.varNameTooLong.txt", 4708),
	economicRiskFactorVarDSNoName("code_gen.error.splitEcon.rfdata.noname.txt", 4709),
	economicReferenceVarDSNoName("code_gen.error.splitEcon.refdata.noname.txt", 4710),
	economicDatasetNoName("code_gen.error.splitEcon.edata.noname.txt", 4711),
	economicDatasetFailedValidate("code_gen.error.econSASValidationFailure.txt", 4712),
	economicDatasetErrors("code_gen.error.econDataErrors.txt", 4713),
	economicGenericErrors("code_gen.error.splitEcon.generic.txt", 4714),
	summaryReportGenFailed("code_gen.error.summaryReportFailed.txt", 4800),
	
	objectCodeGenFailed("code_gen.logmsg.procCompileCode.modelFailure.toString.fmt.txt",4901),
	codeGenerationFailed("code_gen.error.procCompileCode.generic.failed.txt", 4902),
	gridOptionNNodesFailed("code_gen.error.grid.nodes.txt",4903 ),
	gridOptionsNThreadsFailed("code_gen.error.grid.threads.txt",4904 ),
	gridOptionsPrefixPathFailed("code_gen.error.grid.prefix.txt",4905 );


	/**
	 * These initial values are only placeholders, since every constant passes both a key and an
	 * abort code to the constructor, which overwrites them.
	 */
	private String resourceKey = "";
	private int sasAbortCode = -1;

	private CodeGenErrorType(String key, int abortCode) {
		this.resourceKey = key;
		sasAbortCode = abortCode;
	}

	public final String getKey() {
		return resourceKey;
	}

	/**
	 * The abort code is a plain integer carried alongside the key, independent of the message
	 * text, so it stays the same whatever locale the message is resolved in.
	 */
	public final int getSASAbortCode() {
		return sasAbortCode;
	}

	/**
	 * Returns the raw resource text for the key, with any placeholders left as written.
	 */
	public String getErrorMessage() {
		return Messages.getString(getKey());
	}

	/**
	 * A null args array returns the unformatted text, just as the no-argument overload does.
	 */
	public String getErrorMessage(Object[] args) {
		String msg = Messages.getString(getKey());
		if (args != null) {
			// The placeholder style in the resource text decides the formatter. For example,
			// "Dataset {0} is missing" with args {"WORK.X"} goes through Message.format. "Dataset
			// %s is missing" has no "{0}", so it goes through String.format. Text that uses only
			// "{1}" or later indexes has no "{0}" and so also takes the String.format branch.
			if (msg.indexOf("{0}") != -1) {
				msg = Message.format(msg, args);
			} else {
				msg = String.format(msg, args);
			}
		}
		return msg;
	}

	/**
	 * Unlike the overload without a locale, this one always uses String.format, so the localized
	 * text is expected to use %-style placeholders.
	 */
	public String getErrorMessage(Locale locale, Object[] args) {
		String msg = Messages.getString(getKey(), locale);
		if (args != null) {
			msg = String.format(msg, args);
		}
		return msg;
	}

}
