/*
 * Generates SAS code that first validates an economic dataset and then converts it into history,
 * current, scenario, read-var and read-ref datasets in the output library. writeEconomicData
 * checks three preconditions in order: a dataset name, a run-as-of date, and the dataset's
 * existence in the directory service. On the first failure it passes an error to
 * writeErrorMsgUserLog together with code, and returns false. The output dataset names are
 * recorded as configuration entries before the existence check. Both generated macro calls share
 * the run date, formatted in English ddMMMyyyy form, and are appended to sasJobs, with validation
 * placed ahead of conversion.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenError;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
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

public class EconSplitGenerator extends CodeGenBaseHelper
{
   Logger log = Logger.getLogger(getClass());
   
   public EconSplitGenerator(CodeGenContext cgContext, boolean isDebugOn, boolean hasPreExecutionProgram)
   {
      super(cgContext, isDebugOn, hasPreExecutionProgram);
   }

   /**
    * Returns false after logging an error when a precondition fails. Otherwise it returns true,
    * having appended only to sasJobs.
    */
   public boolean writeEconomicData(StringBuilder code,
                                    StringBuilder sasJobs,
                                    String outputDataLib,
                                    String econInputLib,
                                    @NotNull EconDatasets econDatasets,
                                    String interval,
                                    Date runAsOfDate,
                                    int maxHorizon,
                                    String scenarioVersion) throws Exception
   {
      if(isEmpty(econDatasets.getOriginalDatasetName()))
      {
         writeErrorMsgUserLog(CodeGenErrorType.economicDatasetNoName, code);
         return false;
      }
      
      String econReadVarDS = econDatasets.getReadVarDatasetName();
      String econReadRefDS = econDatasets.getReadRefDatasetName();
      // Both macro calls need the formatted run date, so a null date stops generation here.
      if(runAsOfDate == null)
      {
         writeErrorMsgUserLog(CodeGenErrorType.noRunDate, code);
         return false;
      }
      
      // Runs before the existence check, so these entries are added even when the method later
      // returns false because the dataset is missing.
      recordConfigEconData(outputDataLib, econInputLib, econDatasets);
      // With a library, the name is qualified, e.g. "ECONIN" and "MACRO" give "ECONIN.MACRO". With
      // an empty library, the dataset name is used as given.
      String econOrigDataFullDSName = isEmpty(econInputLib) ?  econDatasets.getOriginalDatasetName() : (econInputLib + '.' + econDatasets.getOriginalDatasetName());

      
      if(!getCodeGenContext().getDirectoryService().doesDatasetExist(econOrigDataFullDSName)) // dataset not found in the directory service
      {
         // Only the first dot is used to strip the library for the error message, so
         // "ECONIN.MACRO" reports "MACRO" and a name without a dot is reported whole.
         int dotIdx = econOrigDataFullDSName.indexOf('.');
         String econOrigDataShortDSName = econOrigDataFullDSName;
         if(dotIdx != -1)  // strip off library name.
         {
            econOrigDataShortDSName = econOrigDataFullDSName.substring(dotIdx + 1);
            
         }
         writeErrorMsgUserLog(new CodeGenError(CodeGenErrorType.economicDatasetDoesNotExist, null, new Object[] {econOrigDataShortDSName}), code);
         return false;        
      }
      
      // A fixed English locale keeps the month abbreviations the same whatever the JVM's default
      // locale is. java.sql.Date is accepted because it extends java.util.Date.
      SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH);
      
      String fullEconVildationErrDS = outputDataLib + "." +econDatasets.getValidationErrorDatasetName();
      
      writeInfoMsgUserLog(CodeGenSteps.cgEconValidationCodeGen.getMessage(), null);
      String validateCode = this.generateCodeToValidateEconData(econOrigDataFullDSName,
                                                                dateFormat.format(runAsOfDate),
                                                                maxHorizon,
                                                                interval,
                                                                fullEconVildationErrDS);
      
      String econHistData = econDatasets.getHistoryDatasetName();
      String econCurrData = econDatasets.getCurrentDatasetName();
      String econScenarioData = econDatasets.getScenarioDatasetName();
      String errorDS = econDatasets.getSplitErrorDatasetName();
      
      String transformCode = "";
      // The environment name is passed to the conversion macro as MODIMP_BASE_ENV.
      String envName = getEnvFullNameForVarsCheck();
      writeInfoMsgUserLog(CodeGenSteps.cgEconTransformationCodeGen.getMessage(), null);
      // {1} is the output library and is reused as the libref for all six output datasets. The
      // argument list is left open so that optional parameters can be appended before it is
      // closed.
      String macroFmt = "   %rskmimpl_convert_econdata( MODIMP_ECONDATA={0},"
                        + "MODIMP_RUNASOFDATE=%nrstr(\'\'\'" + dateFormat.format(runAsOfDate) + "\'\'\'d)"
                        + ",MODIMP_OUTPUT_READVARS_DATASET={1}.{2} "
                        +",MODIMP_OUTPUT_READREFS_DATASET={1}.{3} "
                        + ",MODIMP_ERRORDATA={1}.{4}"
                        + ",MODIMP_OUTPUT_ECONDATA_HISTORY={1}.{5}"
                        + ",MODIMP_OUTPUT_ECONDATA_CURRENT={1}.{6}"
                        + ",MODIMP_OUTPUT_ECONDATA_SCENARIOS={1}.{7}"
                        + ",MODIMP_SCENARIO_VERSION={8}"
                        + ",MODIMP_BASE_ENV={9}";
      
      transformCode = Message.format(macroFmt, new Object[] {econOrigDataFullDSName,
                                               outputDataLib,
                                               econReadVarDS,
                                               econReadRefDS,
                                               errorDS,
                                               econHistData,
                                               econCurrData,
                                               econScenarioData,
                                               scenarioVersion,
                                               envName});
      
      // Interval and horizon are omitted entirely when the interval is empty or the horizon is not
      // positive. Validation, by contrast, always passes its horizon.
      if(!isEmpty(interval))
      {
         transformCode += ",MODIMP_ECONDATA_INTERVAL=" + interval;
      }
      
      if(maxHorizon > 0)
      {
         transformCode += ",MODIMP_MAXHORIZON=" + Integer.toString(maxHorizon);
      }
      
      // This is the only place where the conversion call's parenthesis closes. It is followed by
      // quit;.
      transformCode += ",MODIMP_ABORT_ON_ERRORS=YES);quit;\n";

      // Validation code goes before the conversion in sasJobs, so with ABORT_ON_ERRORS=YES an
      // invalid dataset stops the job before conversion.
      sasJobs.append("\n");
      sasJobs.append(validateCode);
      sasJobs.append("\n");
      sasJobs.append(transformCode);
      
      return true;
   }

   /**
    * Each entry pairs a key with the output library and one dataset name. The read-ref dataset is
    * filed under RISK_READ_VAR_REF_DS and the read-var dataset under RISK_READ_VAR_RF_DS.
    */
   protected void recordConfigEconData(String dataOutlib, String econInputLib, EconDatasets econDatasets)
   {
      String econHistData = econDatasets.getHistoryDatasetName();
      String econCurrData = econDatasets.getCurrentDatasetName();
      String econScenarioData = econDatasets.getScenarioDatasetName();   
      String econReadRef = econDatasets.getReadRefDatasetName();
      String econReadVar = econDatasets.getReadVarDatasetName();   
      ConfigEntry[] ce =
     {new ConfigEntry(ConfigEntryKeys.ECONDATA_HISTORY, dataOutlib, econHistData),
      new ConfigEntry(ConfigEntryKeys.ECONDATA_CURRENT, dataOutlib, econCurrData),
      new ConfigEntry(ConfigEntryKeys.ECONDATA_SCENARIO, dataOutlib, econScenarioData),
      new ConfigEntry(ConfigEntryKeys.RISK_READ_VAR_REF_DS, dataOutlib, econReadRef ),
      new ConfigEntry(ConfigEntryKeys.RISK_READ_VAR_RF_DS, dataOutlib, econReadVar)
     };
      addCodeGenConfigs(ce); 
   }

   /**
    * Returns a single validation macro call in which errors are written to errorDS. The horizon is
    * always included, even when it is zero or negative.
    */
   private String generateCodeToValidateEconData(String econOrigDataFullDSName, String runAsOfDate,
                                                 int maxHorizon,
                                                 String interval,
                                                 String errorDS)
   {
      
     String macroFmt = "   %rskmimpl_validate_econdata( MIM_ECONDATA={0},"
                       + "MIM_RUNASOFDATE=%nrstr(\'\'\'" + runAsOfDate + "\'\'\'d)"
                       + ",MIM_MAXHORIZON={1}"
                       + ",MIM_ERRORDATA={2}";
     // The horizon is passed as a string so that MessageFormat does not apply locale number
     // grouping, which would turn 1200 into "1,200".
     String code = MessageFormat.format(macroFmt,  econOrigDataFullDSName, Integer.toString(maxHorizon), errorDS);
          
     // As in the conversion call, the interval parameter is added only when one is given.
     if(!isEmpty(interval))
     {
        code += ",MIM_ECONDATA_INTERVAL=" + interval;
     } 
     code += ",MIM_ABORT_ON_ERRORS=YES);\n";
     
      return code;
   }

}
