/*
 * Builds the SAS call that drives a PDF execution summary report and appends it to the caller's
 * code buffer. Before the code is appended, the report name and path are recorded as configuration
 * entries through the inherited recordConfigDataSummary. The author is the current session user's
 * display name, or the login name if that is empty, escaped so that %nrstr keeps it literal. The
 * job start and finish times are passed as macro variable references, so they are not computed
 * here but resolve when the generated program runs.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.util.CodeGenLibrefs;
import com.ralnoro.risk.modimp.codegen.util.CodeGenOutputDatasets;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.text.Message;

public class JobSummaryReportGenerator extends CodeGenBaseHelper
{
   public JobSummaryReportGenerator(CodeGenContext cgContext, boolean debugOn, boolean hasPreExecutionProgram)
   {
      super(cgContext, debugOn, hasPreExecutionProgram);
   }

   /**
    * Records the summary report configuration and appends the report driver macro call to sasCode.
    *
    * @return always true
    */
   public boolean generateSummaryReport(CodeGenLibrefs librefs,
                                        CodeGenOutputDatasets outputDatasets,
                                        String summaryPDFFilePath,
                                        String summaryPDFFilePathForCode,
                                        String portfolioName,
                                        String portfolioVarKey,
                                        StringBuilder sasCode)
   {
      // The fixed name is only recorded in the configuration, while the macro receives
      // summaryPDFFilePathForCode rather than summaryPDFFilePath.
      String reportName = "MIPExecutionSummary.pdf";
      // The base report configuration comes from the summary-report libref, whereas the
      // job-specific execution summary configuration is read from the output library.
      String reportConfigDs =  librefs.getsummaryReportCfgLibname() + "." + "Execution_Summary_Report_Config";
      String executionSummaryConfigDs =  librefs.getOutputLibname() + "." + outputDatasets.getExecConfigSummaryDS();
      String createBy = RiskSessionHolder.getSession().getUser().getDisplayName();
      if(isEmpty(createBy))
      {
         createBy = RiskSessionHolder.getSession().getUser().getName();
      }
      // These are written literally as macro variable references, so the generated program has to
      // set job_start_time and job_end_time before this call resolves.
      String timeStart =  "&job_start_time";
      String timeFinish = "&job_end_time";
      String dataLib = librefs.getGeneratedDataLibname();
      String resultLib = librefs.getResultsLibname();
      
      ConfigEntry[] config =
      {new ConfigEntry(ConfigEntryKeys.JOB_SUMMARY_REPORT_NM, reportName),
       new ConfigEntry(ConfigEntryKeys.JOB_SUMMARY_REPORT_PATH, summaryPDFFilePath)};
      
      // The configuration is recorded before any code is built, under the cgSummaryB step message.
      this.recordConfigDataSummary(CodeGenSteps.cgSummaryB.getMessage(), config);
      String indent = "         ";
      // Placeholders {0} to {7} map by position to the argument array below. The path is wrapped
      // in %bquote, and the author goes through %nrbquote(%nrstr()) so that special characters in
      // a user name cannot end the argument early.
      String macroFmt = "\n%rskrpt_report_driver(\n"
                                   + indent + "RSKRPT_SUMMARY_REPORT_FILE=%bquote({0}),\n"
                                   + indent + "RSKRPT_AUTHOR=%nrbquote(%nrstr({1})),\n"
                                   + indent + "RSKRPT_JOB_TIME_START_={2},\n"
                                   + indent + "RSKRPT_JOB_TIME_FINISH_={3},\n"
                                   + indent + "RSKRPT_DATA_LIB={4},\n"
                                   + indent + "RSKRPT_RESULTS_LIB={5},\n"
                                   + indent + "RSKRPT_JOB_REPORT_CFG_DS={6},\n"
                                   + indent + "RSKRPT_BASE_REPORT_CFG_DS={7});\n";
      
      // Only the author is escaped here. For example, "O'Neil (ops)" becomes "O%'Neil %(ops%)"
      // before it is placed inside %nrstr.
      String macro = Message.format(macroFmt, new Object[] {summaryPDFFilePathForCode, maskForNrstr(createBy), timeStart, timeFinish, dataLib, resultLib,  executionSummaryConfigDs,  reportConfigDs});
      sasCode.append(macro);
      return true;
   }

   /**
    * Prefixes quotes, parentheses and percent signs with % so they stay literal inside %nrstr().
    */
   private static String maskForNrstr(String text)
   {
      // Each quote, parenthesis or percent sign gets a % in front of it, so "50%" becomes "50%%".
      // Other characters are copied unchanged. A null text throws NullPointerException at
      // text.length().
      StringBuilder sb = new StringBuilder(text.length());
      for (char c : text.toCharArray())
      {
         if (c == '\'' || c == '"' || c == '(' || c == ')' || c == '%')
         {
            sb.append('%');
         }
         sb.append(c);
      }
      return sb.toString();
   }

}
