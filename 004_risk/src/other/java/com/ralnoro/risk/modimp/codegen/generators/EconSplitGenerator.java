/*
 * Validates an economic input dataset in a SAS workspace and splits it into history, current,
 * scenario, read-variable, read-reference and error datasets. writeEconomicData first checks the
 * dataset names, that the input dataset exists and that a run date is given, and returns false at
 * the first failure. It then submits the validation macro and reads that macro's error dataset,
 * records the dataset layout for the configuration summary, and submits the split macro. Error
 * datasets are read over the SAS JDBC connection by getSASErrorMsgs, which makes one CodeGenError
 * from each row; failures go to the user log and the passed code buffer through inherited helpers.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenError;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.risk.modimp.codegen.util.EconDatasets;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.text.Message;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class EconSplitGenerator extends CodeGenBaseHelper {

	Logger	log					= Logger.getLogger(this.getClass());
	
	/**
	 * Instantiate Econ Generator
	 * @param cgContext
	 * @param isDebugOn
	 */
	public EconSplitGenerator(CodeGenContext cgContext, boolean isDebugOn )
	{
		super(cgContext, isDebugOn);
	}

	/**
	 * Generate the code to validate and split the economic data map file (that is, the EconInputData). This would include
	 * variables to read and reference data from the split file.
	 * 
	 * @param code
	 * @param outputDataLib
	 * @param econInputLib
	 * @param econDatasets
	 * @param interval
	 * @param runAsOfDate
	 * @param maxHorizon
	 * @return true if code successfully written, sets code passed in
	 * @throws Exception
	 */
	public boolean writeEconomicData(
		StringBuilder code, 
		String outputDataLib,
		String econInputLib, 
		EconDatasets econDatasets,  
		String interval,
		Date runAsOfDate,
		int maxHorizon) throws Exception
	{
		// Builds the input name with the library prefix only when a library is given: library
		// ECONIN and dataset MAP give "ECONIN.MAP", and an empty library gives "MAP".
		String econOrigDataFullDSName = 
			econDatasets == null							?	"" 
			: isEmpty(econInputLib)						?	econDatasets.getOriginalDatasetName() 
			: 	econInputLib + '.' + econDatasets.getOriginalDatasetName();
				
		if(isEmpty(econDatasets.getOriginalDatasetName()))
		{
			writeErrorMsgUserLog(CodeGenErrorType.economicDatasetNoName, code);					
			return false;
		}
		String econReadVarDS = econDatasets.getReadVarDatasetName();
		if(isEmpty(econReadVarDS))
		{
			writeErrorMsgUserLog(CodeGenErrorType.economicRiskFactorVarDSNoName, code);			
			return false;
		}
		String econReadRefDS = econDatasets.getReadRefDatasetName();
		if(isEmpty(econReadRefDS))
		{
			writeErrorMsgUserLog(CodeGenErrorType.economicReferenceVarDSNoName, code);			
			return false;
		}

		VariableUtil riskvarCG= new VariableUtil();
		
		// The existence check uses the qualified name, so a dataset in the wrong library counts as
		// missing.
		if (!getCodeGenContext().getDirectoryService().doesDatasetExist(econOrigDataFullDSName)) {
			// report the dataset name without its library prefix
			String econOrigDataShortDSName = econOrigDataFullDSName;
			// Only the library part before the first dot is removed: "ECONIN.MAP" is reported as
			// "MAP", and a name without a dot is reported unchanged.
			int dotIdx = econOrigDataFullDSName.indexOf('.');
			if (dotIdx != -1)
				econOrigDataShortDSName = econOrigDataFullDSName.substring(dotIdx+1);
			
			writeErrorMsgUserLog(new CodeGenError(
					CodeGenErrorType.economicReferenceVarDSNoName, 
					null, 
					new Object[] { 
							econOrigDataShortDSName
					}),
					code);
			return false;
		}
		
		if ( runAsOfDate == null )
		{
			writeErrorMsgUserLog(CodeGenErrorType.noRunDate, code);			
			return false;
		}		
		
		// The pattern gives a two-digit day, a three-letter English month abbreviation and a
		// four-digit year. Locale.ENGLISH keeps the month text the same on every host, so SAS can
		// read it as a date literal.
		SimpleDateFormat runAsOfDateFormat = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH);
		
		// Now validate the input econ data
		
		try
		{
			writeInfoMsgUserLog(CodeGenSteps.cgValidateEconMacroExec.getMessage(),null);
			// The SAS mprint option writes the generated macro statements to the SAS log, which
			// submitSASCode then copies to the user log.
			if(isDebugOn())
				submitSASCode("options mprint;");
			// These two macro calls are submitted in the same workspace session, before the
			// validation macro runs.
			submitSASCode("%rskmimpl; %rskmdinv;");
			validateEconData(econOrigDataFullDSName,
		              runAsOfDateFormat.format(runAsOfDate),
		              maxHorizon,
		              interval,
		              econDatasets.getValidationErrorDatasetName());
		}
		catch (Exception e)
		{
			CodeGenError genError =new CodeGenError(CodeGenErrorType.economicDatasetFailedValidate, (Exception)e);
			writeErrorMsgUserLog(genError, code);
			return false;
		}
		finally
		{
			try
			{
				writeInfoMsgUserLog(CodeGenSteps.cgValidateEconVerifyPass.getMessage(),null);
				// This finally block runs whether or not validation threw, so any rows in the
				// validation error dataset are still logged after a failure. It returns false only
				// when verification itself throws. Otherwise control goes on to the split step
				// when validation succeeded, and the catch's false stands when validation threw.
				if ( didValidationFail(econDatasets.getValidationErrorDatasetName(), code) )
					return false;
			}
			catch (Exception w)
			{
				Logger log = Logger.getLogger(this.getClass());
				log.error("Failed to verify economic data validation result." + w.getMessage(),w);
				CodeGenError genError =new CodeGenError(CodeGenErrorType.economicDatasetFailedValidate, (Exception)w);
				writeErrorMsgUserLog(genError, code);
				return false;
			}
		}
		

		
		String econHistData = econDatasets.getHistoryDatasetName();
		String econCurrData = econDatasets.getCurrentDatasetName();
		String econScenarioData = econDatasets.getScenarioDatasetName();
		String errorDS = econDatasets.getSplitErrorDatasetName();
		
		//persist data set info for econ config summary
		recordConfigEconData(outputDataLib, econInputLib, econDatasets); 
		
		// The run date is placed directly into the string as a SAS date literal quoted with
		// %nrstr. The placeholders refer to positions in the array below: {2} is the output
		// library, and {3}-{8} are the output dataset names.
		String macro = " %rskmimpl_convert_econdata( " +
		"MODIMP_ECONDATA={0}," + 
		"MODIMP_RUNASOFDATE=%nrstr('''" + runAsOfDateFormat.format(runAsOfDate) + "'''d)" +
		",MODIMP_OUTPUT_ECONDATA_HISTORY={2}.{6}" +
		",MODIMP_OUTPUT_ECONDATA_CURRENT={2}.{7}" +
		",MODIMP_OUTPUT_ECONDATA_SCENARIOS={2}.{8}" +
		",MODIMP_OUTPUT_READVARS_DATASET={2}.{3} " +
		",MODIMP_OUTPUT_READREFS_DATASET={2}.{4} " +
		",MODIMP_ERRORDATA={2}.{5}";

		macro = Message.format(macro, new Object[]
		{
		econOrigDataFullDSName,
		runAsOfDateFormat.format(runAsOfDate),
		outputDataLib,
		econReadVarDS,
		econReadRefDS,
		errorDS,
		econHistData,
		econCurrData,
		econScenarioData
		});
		// The optional arguments are added only when set. An empty interval and a maxHorizon of 0
		// leave only the closing ");quit;", while a maxHorizon of 12 adds ",MODIMP_MAXHORIZON=12".
		if (isEmpty(interval) == false)
			macro += ",MODIMP_ECONDATA_INTERVAL=" + interval;
		if (maxHorizon > 0)
			macro += ",MODIMP_MAXHORIZON=" + Integer.toString(maxHorizon);

		macro += ");quit;\n";
					
		try
		{
			writeInfoMsgUserLog(CodeGenSteps.cgSplitEconMacroExec.getMessage(),null);

			// Now split the econ data into history, current, scenario, read-var, read-ref and error datasets
			submitSASCode(macro);
			return true;
		}
		catch (Exception e)
		{
			CodeGenError failure = new CodeGenError(CodeGenErrorType.economicDatasetFailedConvert, (Exception)e, (String)null);
			writeErrorMsgUserLog(failure, code);
			return false;
		}
		finally
		{
			// This finally block is necessary, as an Exception can be thrown from didConvertFail() that should be logged but not stop processing.
			try
			{
				// This finally block runs after the return true above. If the split error dataset
				// has rows, its return false replaces that true. If the check throws, only a
				// warning is logged and the earlier return value stands.
				if ( didConvertFail(riskvarCG, errorDS, code) )
					return false;
			}
			catch (Exception e)
			{
				writeWarningMsgUserLog(Messages.getString("code_gen.logmsg.splitEcon.validate.check.fail.txt"), e); //$NON-NLS-1$
			}
		}		
	}

	

	/**
	 * Returns true when the given error dataset has at least one row. In that case it writes one
	 * convert-failure error, with every row attached as a cause.
	 */
	protected boolean didConvertFail(VariableUtil riskvarCG, String datasetName, StringBuilder code) throws Exception
	{
		writeInfoMsgUserLog(CodeGenSteps.cgSplitValidateSuccess.getMessage(),null);
		
		int errorCount=0;
		List<CodeGenError> errors = getSASErrorMsgs(datasetName);
	  	if ( errors.size() > 0 )
	  	{
			CodeGenError primaryFailure = new CodeGenError(CodeGenErrorType.economicDatasetFailedConvert);
			primaryFailure.setCauses(errors);
			writeErrorMsgUserLog(primaryFailure, code);
			errorCount = errors.size();
	  	}

	  	return (errorCount > 0 );
	}

	/**
	 * The original dataset is paired with the input library, and all six derived datasets are
	 * paired with the output library. All seven entries go into one summary step.
	 */
	protected void recordConfigEconData(String dataOutlib, String econInputLib, EconDatasets econDatasets)
	{
		String econInputDatasetName = econDatasets.getOriginalDatasetName();
		String econHistData 		= econDatasets.getHistoryDatasetName();
		String econCurrData 		= econDatasets.getCurrentDatasetName();
		String econScenarioData 	= econDatasets.getScenarioDatasetName();
		String econReadRef 			= econDatasets.getReadRefDatasetName();
		String econReadVar 			= econDatasets.getReadVarDatasetName();
		String errorDataset 		= econDatasets.getSplitErrorDatasetName();
		
		ConfigEntry[] configEntries = 	{ 
									new ConfigEntry(ConfigEntryKeys.ECONDATA_ORIG, econInputLib , econInputDatasetName), 
									new ConfigEntry(ConfigEntryKeys.ECONDATA_HISTORY, dataOutlib , econHistData),
									new ConfigEntry(ConfigEntryKeys.ECONDATA_CURRENT, dataOutlib , econCurrData),
									new ConfigEntry(ConfigEntryKeys.ECONDATA_SCENARIO, dataOutlib , econScenarioData),
									new ConfigEntry(ConfigEntryKeys.ECONDATA_ERROR, dataOutlib , errorDataset),
									new ConfigEntry(ConfigEntryKeys.RISK_READ_VAR_REF_DS, dataOutlib , econReadRef),
									new ConfigEntry(ConfigEntryKeys.RISK_READ_VAR_RF_DS, dataOutlib , econReadVar)									
		};
		
		recordConfigDataSummary(CodeGenSteps.cgConfigEconData.getMessage(), configEntries);
	}

	
	/**
	 * Creates a SubmitSASHelper for each call in the context's workspace. The SAS log is copied to
	 * the user log even when submission throws. Any failure while copying is dropped, so it cannot
	 * hide the submission's own exception.
	 */
	protected void submitSASCode(String code) throws Exception
	{
		WorkspaceServiceInterface workspace = getCodeGenContext().getWorkspaceServiceInterface();
		SubmitSASHelper sasHelper = new SubmitSASHelper(workspace,code);
		try
		{
			sasHelper.submitSASCode();
		}
		finally
		{
			try
			{
				sasHelper.writeLogs(getCGUserLog());
			}
			catch (Exception ignore) 
			{
				// log writing failures are ignored
			}
		}
	}

	/**
	 * Closes the result set before its statement; either may be null. A failure to close the
	 * result set is dropped, while a failure to close the statement is logged. Neither failure is
	 * rethrown.
	 */
	private void closeDB(Statement stmt, ResultSet rs)
	{
		if (rs != null)
		{
			try 
			{ 
				rs.close(); 
			} 
			catch (Exception e) 
			{ 
				// close failures are ignored
			}
		}
		if (stmt != null)
		{
			try 
			{ 
				stmt.close(); 
			} 
			catch (Exception e) 
			{ 
				Logger log = Logger.getLogger(this.getClass());
				log.error("JDBC Statement failed to close. " + e.getMessage(), e); //$NON-NLS-1$
			}
		}		
	}	
	
		
	private void validateEconData(
		String econOrigDataFullDSName,
		String runAsOfDate,
		int maxHorizon,
		String interval,
		String errorDS) throws Exception
	{	
	  	NumberFormat nf = NumberFormat.getIntegerInstance();
	  	nf.setGroupingUsed(false);
	  	
		// Unlike the split macro, MIM_MAXHORIZON is always passed here, even when it is 0 or
		// negative. The call ends with ");" and no quit.
		String macro1 = " %rskmimpl_validate_econdata( " +
		"MIM_ECONDATA={0}," +
		"MIM_RUNASOFDATE=%nrstr('''" + runAsOfDate + "'''d)" +
		",MIM_MAXHORIZON={2}" +
		",MIM_ERRORDATA={3}";
		
		String macro = Message.format(macro1, 
			new Object[] {
					econOrigDataFullDSName,
					runAsOfDate,
					Integer.toString(maxHorizon),
					errorDS
					});
		if (isEmpty(interval) == false)
			macro += ",MIM_ECONDATA_INTERVAL=" + interval;
		macro += ");\n";

		submitSASCode(macro);
	}	


	// Logs any validation errors found; the validation is always reported as passed
	protected boolean didValidationFail(String datasetName, StringBuilder code) throws Exception
	{
		List<CodeGenError> errors = getSASErrorMsgs(datasetName);
	  	if ( errors.size() > 0 )
	  	{
			CodeGenError primaryFailure = new CodeGenError(CodeGenErrorType.economicDatasetErrors);
			primaryFailure.setCauses(errors);
			writeErrorMsgUserLog(primaryFailure, code);			
	  	}
	
	  	return false;
	}



	/**
	 * Returns an empty list when the dataset does not exist, and otherwise one error for each row
	 * read with a plain select. The statement and result set are closed in the finally block
	 * whether or not reading throws.
	 */
	protected List<CodeGenError> getSASErrorMsgs(String datasetName) throws Exception {
		Statement errorStmt = null;
		ResultSet errorRS = null;
		List<CodeGenError> errorMsgs = new ArrayList<CodeGenError>();
		
		if (!getCodeGenContext().getDirectoryService().doesDatasetExist(datasetName)) {
			return errorMsgs;	// empty list of error messages - supposedly no errors 
		}

		try {
			errorStmt = getSASJDBCConnection().createStatement();
			String sql = "select * from "+datasetName;
			errorRS = JdbcHelper.submitQuery(errorStmt,sql);
			
			while (errorRS.next())
			{
				CodeGenError error = getCodeGenError(errorRS);
				errorMsgs.add(error);
			}
		} finally {
			closeDB(errorStmt,errorRS);
		}
		return errorMsgs;
	}


	/**
	 * Reads error_code and error_msg from the current row without moving the cursor.
	 */
	private CodeGenError getCodeGenError(ResultSet errorRS) throws SQLException
	{
		CodeGenErrorType errorType = null;
		int errorCode = errorRS.getInt("error_code");
		String errorMsg = errorRS.getString("error_msg");
		// wasNull refers to the last column read, which is error_msg, so a null message becomes an
		// empty string before trim.
		if (errorRS.wasNull()) // SQL can return a null String value.
			errorMsg = "";
		
		// Trim surrounding whitespace from the message
		errorMsg = errorMsg.trim();
		
		// Codes -2 through -8 each map to one error type. Any other code leaves the type null, and
		// only the row's message is kept.
		if(errorCode == -2)
		{
			errorType = CodeGenErrorType.noRunDate;
		}		

		if(errorCode == -3)
		{
			errorType = CodeGenErrorType.economicDatasetMissingKeyColumn;
		}		
		if(errorCode == -4)
		{
			errorType = CodeGenErrorType.economicDatasetMissingKeyColumnNoChars;
		}		
		if(errorCode == -5)
		{
			errorType = CodeGenErrorType.economicDatasetMissingKeyColumnTooManyChars;
		}		
		if(errorCode == -6)
		{
			errorType = CodeGenErrorType.economicDatasetNoScenarioColumn;
		}		
		if(errorCode == -7)
		{
			errorType = CodeGenErrorType.economicDatasetNoVariables;
		}
		if(errorCode == -8)
		{
			errorType = CodeGenErrorType.economicDatasetVarNameTooLong;
		}

		CodeGenError codeGenError = new CodeGenError(errorType,null,errorMsg);
		return codeGenError;
	}


}
