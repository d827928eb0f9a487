package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.codegen.attribution.AttributionAnalysisCodeExecutionStepType;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionItemType;
import com.ralnoro.risk.modimp.util.Messages;

import org.apache.commons.lang.StringUtils;

/**
 * This is a helper class that is used for creating the mimpl_jobstatus macro
 * calls for code generation and execution, populating the fields from the
 * enum of known job statuses.
 *
 */
public class CodeGenStatusMacroHelper {

   /**
    * Three-space indent used for each generated macro call line.
    */
   private static final String INDENT = "   ";

   /** ===================================================================================== */
   /** ==============================Code Gen Execution============================= */
   /** ===================================================================================== */

   /**
    * create the actual sas code for identifying the various job steps
    */
   public String generateStatusMacroCode(CodeExecutionStepType step, boolean hasErrors, String runInstanceType) {
      // Emits one %rskmimpl_jobstatus call for a step of the code generation, run or
      // post-execution task.
      StringBuilder sascode = new StringBuilder(1000);

      sascode.append("\n");
      sascode.append(INDENT);
      sascode.append("%rskmimpl_jobstatus(");

      // look up the description text of the step
      String rbkey = step.getResourceKey();
      String text = "";
      // A blank resource key or a missing message leaves the description empty rather than writing
      // "null" into the SAS code.
      if (rbkey != null && rbkey.trim().length() != 0) {
         text = Messages.getString(rbkey);
      }
      if (text == null)
         text = "";

      // actual call to %rskmimpl_jobstatus
      sascode.append(" mimpl_jtask=");
      sascode.append(step.getTaskName());
      sascode.append(", mimpl_totalsteps=");
      sascode.append(step.getTotalSteps());
      sascode.append(", mimpl_jobstep=");
      sascode.append(step.getDbKey());
      sascode.append(", mimpl_action=");
      // Trailing spaces keep the action value apart from the newline and continuation that follow.
      sascode.append(step.getSimpleKey() + "  ");
      sascode.append("\n");
      sascode.append(INDENT);
      // The description is wrapped in double quotes and inserted unescaped, so a quote inside the
      // message text ends the argument early.
      sascode.append("  , mimpl_desc=\"");
      sascode.append(text);
      sascode.append("\"");

      // Only when errors exist is the failure flag added; otherwise the parameter is omitted
      // entirely.
      if (hasErrors) {
         sascode.append(", mimpl_jfailure=");
         sascode.append(" 1");
      }
	   
      // Blank run types are skipped so the macro keeps its own default.
      if (StringUtils.isNotBlank(runInstanceType)) {
         sascode.append(", mimpl_run_type=");
         sascode.append(runInstanceType);
      }
      
      /*
       * if code generation succeeded but no summary reported generated and run execution succeeded
       * but no results generated, we are overriding some of the parameters to force a failure for the job
       */ 
      if(step == CodeExecutionStepType.runExecWriteSummary || step == CodeExecutionStepType.runExecCompleted) {
         // For the summary and completed steps the macro also checks the job data set, so a run
         // that produced no results still fails the job.
         sascode.append(", mimpl_check_jobds=Yes");
      }

      sascode.append(");\n\n");

      return sascode.toString();
   }
   
   /** ===================================================================================== */
   /** ========================Attribution Analysis Execution===========================*/
   /** ===================================================================================== */


   /**
    * create the actual sas code for run a factor item in attribution analysis job
    * step.
    * 
    * @param stepNum - the step number of the factor item
    * @param totalSteps - total factor items for the analysis run
    * @param hasErrors - indicate if the factor item has error to report.
    * @param runInstanceType - type of run(e.g. runInstance or attributionAnalysis). Indicate which job status data set to use if there are
    * any error or failure to report
    * @param step - the AttributionAnalysisCodeExecutionStepType enum
    * @param factorItemName - the factor item name
    * @param statusDs - the name of data set stored error/failure status
    *
    * @return generated macro code
    */
   public String generateStatusMacroCode(String stepNum, String totalSteps, boolean hasErrors, String runInstanceType,
      AttributionAnalysisCodeExecutionStepType step, String factorItemName, String statusDs) {
      // Attribution variant: step number and count are given by the caller as text, since they
      // depend on the number of factor items.
      StringBuilder sascode = new StringBuilder(1000);

      sascode.append("\n");
      sascode.append(INDENT);
      sascode.append("%rskmimpl_jobstatus(");

      // format the desc to include substitutions
      Object[] args = null;
      // Without a factor item name the message is formatted with null args, leaving placeholders
      // as in the raw text.
      if (StringUtils.isNotEmpty(factorItemName))
         args = new Object[]{factorItemName};
      String text = step.getMessage(args);
      
      // use factor item name as action name
      String action = StringUtils.isEmpty(factorItemName) ? step.getSimpleKey() : factorItemName;

      // actual call to %rskmimpl_jobstatus
      sascode.append(" mimpl_jtask=");
      sascode.append(step.getTaskName());
      sascode.append(", mimpl_totalsteps=");
      sascode.append(totalSteps);
      sascode.append(", mimpl_jobstep=");
      sascode.append(stepNum);
      sascode.append(", mimpl_action=");
      sascode.append(action + "  ");
      sascode.append("\n");
      sascode.append(INDENT);
      sascode.append("  , mimpl_desc=\"");
      sascode.append(text);
      sascode.append("\"");

      if (hasErrors) {
         sascode.append(", mimpl_jfailure=");
         sascode.append(" 1");
      }

      if(StringUtils.isNotEmpty(runInstanceType)){
         sascode.append(", mimpl_run_type=");
         sascode.append(runInstanceType);
      }

      // Points the macro at a specific status data set when one is given.
      if(StringUtils.isNotEmpty(statusDs)){
         sascode.append(", mimpl_jobds=");
         sascode.append(statusDs);
      }      

      /*
       * steps after the run start, except for the common run item, check the job status
       * data set so that missing results force a failure for the job
       */ 
      if(step.getOrder() >  AttributionAnalysisCodeExecutionStepType.runExecStart.getOrder()
         && !AttributionItemType.run1Common.name().equalsIgnoreCase(factorItemName)){
         // Steps after run start check the job data set, except the common run item, identified by
         // a case-insensitive match of its name.
         sascode.append(", mimpl_check_jobds=Yes");
      }

      // Ends with a single newline, not the blank line the other overload adds.
      sascode.append(");\n");

      return sascode.toString();
   }

}
