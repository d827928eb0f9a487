/*
 * Generates two SAS macro calls, one that validates an economic input library and one that
 * converts it into read-var, read-ref, history, current and scenario datasets. writeEconomicData
 * first checks the dataset name and run date, then records the output dataset names as config
 * entries through the base helper. After that it appends the validation call followed by the
 * conversion call to sasJobs. The code buffer receives only error messages. Both calls share the
 * run date formatted as ddMMMyyyy and end with an abort-on-errors argument.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.util.CodeGenUtils;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.risk.modimp.codegen.util.EconDatasets;
import com.ralnoro.text.Message;
import com.ralnoro.util.anno.NotNull;

import java.sql.Date;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * A generator used to generate SAS code for splitting the economic dataset.
 */
public class EconSplitGenerator extends CodeGenBaseHelper {
  
  Logger log = Logger.getLogger(this.getClass());
  
  public EconSplitGenerator(CodeGenContext cgContext, boolean isDebugOn, boolean hasPreExecutionProgram) {
    super(cgContext, isDebugOn, hasPreExecutionProgram);
  }
  
  /**
   * Returns false after writing an error into code when the economic data name is empty or the run
   * date is null. Otherwise it appends both macro calls to sasJobs and returns true.
   */
  public boolean writeEconomicData(StringBuilder code, 
                                   StringBuilder sasJobs, 
                                   String outputDataLib,
                                   String econInputLib,
                                   @NotNull EconDatasets econDatasets,
                                   String interval,
                                   Date runAsOfDate,
                                   int maxHorizon,
                                   String scenarioVersion,
                                   String scenarioName,
                                   boolean isMSAConfigPresent) throws Exception {
    
    if (isEmpty(econDatasets.getEconomicDataName())) {
      writeErrorMsgUserLog(CodeGenErrorType.economicDatasetNoName, code);
      return false;
    }
    
    String econReadVarDS = econDatasets.getReadVarDatasetName();
    String econReadRefDS = econDatasets.getReadRefDatasetName();
    
    if (runAsOfDate == null) {
      writeErrorMsgUserLog(CodeGenErrorType.noRunDate, code);
      return false;
    }
    
    // Config is recorded before any code is built. The scenario entry always uses outputDataLib,
    // regardless of isMSAConfigPresent.
    recordConfigEconData(outputDataLib, econInputLib, econDatasets);
    // With the English locale the month comes out as a three-letter English abbreviation, the form
    // SAS date literals use, whatever the JVM default locale is.
    SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH);
    // The validation error dataset is always qualified with the output library.
    String fullEconVildationErrDS = outputDataLib + "." + econDatasets.getValidationErrorDatasetName();
    
    writeInfoMsgUserLog(CodeGenSteps.cgEconValidationCodeGen.getMessage(), null);
    
    String validateCode =  generateCodeToValidateEconData(econInputLib, 
                                                          dateFormat.format(runAsOfDate),
                                                          maxHorizon,
                                                          interval,
                                                          fullEconVildationErrDS);
    
    String econHistData =  econDatasets.getHistoryDatasetName();
    String econCurrData =  econDatasets.getCurrentDatasetName();
    String econScenarioData =  econDatasets.getScenarioDatasetName();
    
    // With MSA config the scenario dataset name is passed as it stands; otherwise it is prefixed
    // with "<outputDataLib>.".
    econScenarioData = isMSAConfigPresent ? econScenarioData : outputDataLib + "." + econScenarioData;
    
    String envName = getEnvFullNameForVarsCheck();
    writeInfoMsgUserLog(CodeGenSteps.cgEconTransformationCodeGen.getMessage(), null);
    String indent = "                              ";

    // The run date is placed into the pattern itself; the quoting around it is read by the formatter
    String macroFmt =  "   %rskmimpl_convert_econdata(MODIMP_ECONDATA_LIB={0},\n" + indent +
                       "MODIMP_RUNASOFDATE=%nrstr('''" + dateFormat.format(runAsOfDate) + "'''d)" + ",\n" + indent +
                       "MODIMP_OUTPUT_READVARS_DATASET={1}.{2} " + ",\n" + indent +
                       "MODIMP_OUTPUT_READREFS_DATASET={1}.{3} " + ",\n" + indent +
                       "MODIMP_OUTPUT_ECONDATA_HISTORY={1}.{4}"  + ",\n" + indent +
                       "MODIMP_OUTPUT_ECONDATA_CURRENT={1}.{5}"  + ",\n" + indent +
                       "MODIMP_OUTPUT_ECONDATA_SCENARIOS={6}"  + ",\n" + indent +
                       "MODIMP_SCENARIO_VERSION={7}"  + ",\n" + indent +
                       "MODIMP_SCENARIO_NAME={8}"  + ",\n" + indent +
                       "MODIMP_BASE_ENV={9}";
    
    // Placeholders {0} to {9} follow the array order. Only the scenario name goes through
    // CodeGenUtils.bquote; every other value is inserted as given.
    String transformCode = Message.format(macroFmt, new Object[] {
                             econInputLib,       
                             outputDataLib,
                             econReadVarDS,
                             econReadRefDS,
                             econHistData,
                             econCurrData,
                             econScenarioData,
                             scenarioVersion,
                             CodeGenUtils.bquote(scenarioName),
                             envName});
    // Optional arguments go after the mandatory ones. The interval is added only when non-empty,
    // and the horizon only when positive, whereas the validation call always passes maxHorizon,
    // even 0.
    if (! isEmpty(interval)) {
      transformCode += ",\n" + indent + "MODIMP_ECONDATA_INTERVAL=" + interval;
    }
    
    if (maxHorizon > 0) {
      transformCode += ",\n" + indent + "MODIMP_MAXHORIZON=" + Integer.toString(maxHorizon);
    }
    
    // This argument closes the macro call with ");" and a newline, so every optional argument must
    // be appended before it.
    transformCode += ",\n" + indent + "MODIMP_ABORT_ON_ERRORS=YES);\n";
    
    // A blank line precedes each call, and validation always comes before conversion, so the
    // conversion runs on data that has already been checked.
    sasJobs.append("\n");
    sasJobs.append(validateCode);
    sasJobs.append("\n");
    sasJobs.append(transformCode);
    
    return true;
  }
  
  /**
   * Writes five entries, all qualified with dataOutlib, covering history, current, scenario,
   * read-ref and read-var datasets.
   */
  protected void recordConfigEconData (String dataOutlib, String econInputLib, EconDatasets econDatasets) {
    
    String econHistData =  econDatasets.getHistoryDatasetName();
    String econCurrData =  econDatasets.getCurrentDatasetName();
    String econScenarioData =  econDatasets.getScenarioDatasetName();
    String econReadRef = econDatasets.getReadRefDatasetName();
    String econReadVar = econDatasets.getReadVarDatasetName();
    
    ConfigEntry ce[] = {
        new ConfigEntry(ConfigEntryKeys.ECONDATA_HISTORY, dataOutlib, econHistData),
        new ConfigEntry(ConfigEntryKeys.ECONDATA_CURRENT, dataOutlib, econCurrData),
        new ConfigEntry(ConfigEntryKeys.ECONDATA_SCENARIO, dataOutlib, econScenarioData),
        new ConfigEntry(ConfigEntryKeys.RISK_READ_VAR_REF_DS, dataOutlib, econReadRef),
        new ConfigEntry(ConfigEntryKeys.RISK_READ_VAR_RF_DS, dataOutlib, econReadVar)
      
    };
    
    addCodeGenConfigs(ce);
  }
  
  /**
   * generate SAS code to validate economic incoming data.
   */
  private String generateCodeToValidateEconData(String econInputLib,
                                                 String runAsOfDate,
                                                 int maxHorizon,
                                                 String interval,
                                                 String errorDS) {
    String indent = "                               ";
    String macroFmt =  "   %rskmimpl_validate_econdata(MIM_ECONDATA_LIB={0},\n" + indent +
        "MIM_RUNASOFDATE=%nrstr('''" + runAsOfDate + "'''d)" + ",\n" + indent +
        "MIM_MAXHORIZON={1}" + ",\n" + indent +
        "MIM_ERRORDATA={2}";    
    String code = MessageFormat.format(macroFmt,
                                       econInputLib,       
                                       Integer.toString(maxHorizon),
                                       errorDS);
    
    // The interval argument is added only when non-empty, matching the rule in the conversion
    // call.
    if (! isEmpty(interval)) {
      code += ",\n" + indent + "MIM_ECONDATA_INTERVAL=" + interval;
    }
    
    code += ",\n" + indent + "MIM_ABORT_ON_ERRORS=YES);\n";
    return code;
  }
}
