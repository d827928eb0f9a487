/*
 * Builds and submits a SAS PROC SQL step that creates a table mapping each backtesting metric's
 * name and variable to the name of the computed method that produces it. createNameMappingDataSet
 * keeps only methods flagged as backtesting metrics whose description has the form
 * metric(variable), and turns each into one VALUES row. It wraps the rows in a create and an
 * insert statement and hands the whole program to SubmitSASHelper. generateComputedMethodName
 * builds the method name from a metric and an output variable, cut to 32 characters.
 */
package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BacktestingMetricHelper {
   /**
    * The 32-character metric_name and variable_name columns fit the identifiers that
    * METRIC_VARIABLE_PATTERN admits, which are at most 32 characters each.
    */
   private static final String CREATE_METRIC_NAME_TABLE =
      "create table %s (metric_name char(32), variable_name char(32), computed_method_name char(256));\n";
   private static final String INSERT_METRIC_NAME_TABLE =
      "insert into %s (metric_name, variable_name, computed_method_name)\n";
   private static final String INSERT_VALUE_FMT = "values(%s, %s, %s)\n";
   /**
    * Accepts a whole description made of an identifier of 1 to 32 characters, then a parenthesised
    * identifier of the same form, with no spaces: "auc(pd_score)" matches, while "auc( pd_score )"
    * and "auc(pd)x" do not.
    */
   public static final Pattern METRIC_VARIABLE_PATTERN = Pattern.compile(
      "^[a-zA-Z_][a-zA-Z_0-9]{0,31}\\([a-zA-Z_][a-zA-Z_0-9]{0,31}\\)$");

   /**
    * Returns without submitting anything when the list is null or empty, or when no method
    * qualifies; outputDataSet is placed unquoted into the SQL text.
    */
   public static void createNameMappingDataSet(String outputDataSet, List<MipProgramRep> methods,
      WorkspaceServiceInterface workspaceServiceInterface) throws Exception {
      if (CollectionUtils.isEmpty(methods))
         return;
      String insertValuesFmt = StringUtils.repeat("   ", 3) + "values(%s, %s, %s)\n";
      StringBuilder insetValueCode = new StringBuilder();
      for (MipProgramRep method : methods) {
         if (!method.getBacktestingMetric())
            continue;
         String description = method.getDescription();      
         if (StringUtils.isEmpty(description) || !METRIC_VARIABLE_PATTERN.matcher(description).matches())
            continue;
         // The pattern allows exactly one "(" and a final ")", so the split always gives two
         // parts: "AUC(PD_Score)" becomes "AUC" and "PD_Score)", then "auc" and "pd_score".
         String[] parts = description.split("\\(");
         String metricName = parts[0].toLowerCase();
         String variableName = parts[1].replaceAll("\\)", "").trim().toLowerCase();
         // Each qualifying method adds one values(...) line; PROC SQL accepts several VALUES
         // clauses after a single INSERT, closed by the lone semicolon written below.
         insetValueCode.append(
            String.format(insertValuesFmt, JdbcUtil.quote(metricName), JdbcUtil.quote(variableName), JdbcUtil.quote(method.getName().toLowerCase())));
      }
      // Without this check, a list with no qualifying method would still create the table and run
      // an INSERT with no VALUES rows.
      if (StringUtils.isNotEmpty(insetValueCode.toString().trim())) {
         StringBuilder code = new StringBuilder(insetValueCode.length() + 200);
         code.append("   Proc sql noprint;\n");
         code.append(StringUtils.repeat("   ", 2) + String.format(CREATE_METRIC_NAME_TABLE, outputDataSet));
         code.append(StringUtils.repeat("   ", 2) + String.format(INSERT_METRIC_NAME_TABLE, outputDataSet));
         code.append(insetValueCode.toString());
         code.append(StringUtils.repeat("   ", 2) + ";\n");
         code.append("   quit;\n");
         SubmitSASHelper sh = new SubmitSASHelper(workspaceServiceInterface, code.toString());
         sh.submitSASCode();
      }
   }
   
   /**
    * Example: metric "roc" and outVar "pd" give "roc_pd"; a longer join keeps only its first 32
    * characters, so two pairs sharing those characters get the same name.
    */
   public static String generateComputedMethodName(String metric, String outVar) {
      String methodName = metric + "_" + outVar;
      if (methodName.length() > 32)
         methodName = methodName.substring(0, 32);
      return methodName;
   }
}
