/*
 * Holds the outcome of evaluating one XBRL assertion and renders it either as a readable block or
 * as CSV rows. The RegulatoryContext given at construction supplies the default ErrorLabel, the
 * locale for CSV headers and the table group lookup. setAssertion must be called before
 * getAssertionId, toString or getCsvString, because they dereference the assertion. Callers set
 * the passed, skipped, deactivated and bypassed flags, and getCsvString folds them into one status
 * word per row. Normal rows come from the facts in the expression member value map, while bypassed
 * results build rows from metrics found in the fact execution context filters.
 */
package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.validation.input.Result;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.ExecutionContext;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.Fact;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactFilter;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactValue;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.XbrlAssertion;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// $COVERAGE-OFF$
public class ValidationResult implements Result {

  private XbrlAssertion assertion;
  private boolean assertionSkipped;
  private boolean assertionPassed;
  private boolean assertionDeactivated;
  private boolean assertionBypassed;
  /**
   * Maps each assertion variable name to its evaluated value; it may stay null, which toString and
   * getMetricStringList both handle.
   */
  private Map<String, FactValue> expressionMemberValueMap;
  private RegulatoryContext context;
  private ErrorLabel errorLabel;
  private String businessMessage;

  private List<String> reportList;
  /**
   * Read only when the assertion is bypassed, to collect metric names from the filters of each
   * execution context.
   */
  private Map<String, List<ExecutionContext>> factExecCtxMap;

  /**
   * Separator that splits a filter value into a prefix and a metric name.
   */
  public final static String regex = ":";

  /**
   * A filter value counts as a metric only when the part before the separator contains this
   * marker.
   */
  public final static String METRIC = "_met";

  /**
   * Six fields, each followed by a comma; the fourth field is itself "context,metric", so every
   * CSV line holds seven columns plus a trailing comma.
   */
  public static final String FIELD_LEVEL_FORMAT = "%s,%s,%s,%s,%s,%s,";

  public static final String QUOTED_STRING = "\"%s\"";

  public static final String CONTEXT_METRIC_FORMAT = "%s,%s";

  public static final String QUOTE = "\"";

  /**
   * Passed starts true, so a result that nobody marks as failed reports PASSED; the execution
   * context map starts empty rather than null.
   */
  public ValidationResult(RegulatoryContext paramContext) {
    context = paramContext;
    this.errorLabel = new ErrorLabel(context);
    this.assertionPassed = true; // true by default
    this.assertionBypassed = false; // false by default
    this.assertionSkipped = false;
    this.assertionDeactivated = false;
    factExecCtxMap = new HashMap<String, List<ExecutionContext>>();
  }

  @Override
  public void setErrorLabel(ErrorLabel errorLabel) {
    // A null argument is ignored, so the label built from the context in the constructor stays in
    // place.
    if (errorLabel != null) {
      this.errorLabel = errorLabel;
    }
  }

  public ErrorLabel getErrorLabel() {
    return errorLabel;
  }

  public void setBusinessMessage(String message) {
    this.businessMessage = message;
  }

  /**
   * Keeps only the last path segment, e.g. "dir/sub/set.xml" gives "set.xml", which is the form
   * the table group lookup and the printout use.
   */
  private String extractFileName(String fileName) {
    File locFile = new File(fileName);
    return locFile.getName();
  }

  @Override
  public String getAssertionId() {
    return assertion.getId();
  }

  @Override
  public String getValFileName() {
    return assertion.getValFileName();
  }

  @Override
  public XbrlAssertion getAssertion() {
    return assertion;
  }

  public void setAssertion(XbrlAssertion assertion) {
    this.assertion = assertion;
    TableGroupSplitter splitter = new TableGroupSplitter(context);

    // The report list is computed once here; getCsvString repeats the same lookup itself rather
    // than reading this field.
    this.reportList = splitter.getTableGroupId(extractFileName(assertion.getMasterAssertionSetFile()));
  }

  @Override
  public List<String> getReportList() {
    return reportList;
  }

  @Override
  public boolean isAssertionSkipped() {
    return assertionSkipped;
  }

  public boolean isAssertionBypassed() {
    return assertionBypassed;
  }

  public void setAssertionBypassed(boolean assertionBypassed) {
    this.assertionBypassed = assertionBypassed;
  }

  public void setAssertionSkipped(boolean assertionSkipped) {
    this.assertionSkipped = assertionSkipped;
  }

  @Override
  public boolean isAssertionPassed() {
    return assertionPassed;
  }

  public void setAssertionPassed(boolean assertionPassed) throws ValidationException {
    this.assertionPassed = assertionPassed;
  }

  @Override
  public boolean isAssertionDeactivated() {
    return assertionDeactivated;
  }

  public void setAssertionDeactivated(boolean assertionDeactivated) {
    this.assertionDeactivated = assertionDeactivated;
  }

  @Override
  public Map<String, FactValue> getExpressionMemberValueMap() {
    return expressionMemberValueMap;
  }

  public void setExpressionMemberValueMap(Map<String, FactValue> expressionMemberValueMap) {
    this.expressionMemberValueMap = expressionMemberValueMap;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append("{\n");
    result.append(String.format("Id: [%s]\n", assertion.getId()));
    result.append(String.format("Label: [%s]\n", errorLabel.getLabel()));
    result.append(String.format("Validation File: [%s]\n", extractFileName(assertion.getValFileName())));
    result.append(String.format("Assertion Set: [%s]\n", extractFileName(assertion.getMasterAssertionSetFile())));
    result.append(String.format("Assertion Skipped ?: [%b]\n", assertionSkipped));
    result.append(String.format("Assertion Deactivated ?: [%b]\n", assertionDeactivated));
    result.append(String.format("Assertion Bypassed ?: [%b]\n", assertionBypassed));
    result.append(String.format("Test: [%s]\n", assertion.getAssertExpressionString()));
    if (businessMessage != null) {
      result.append(String.format("Business Exception Message: [%s]\n", businessMessage));
    }

    // The pass state, the failure message and the variables are printed only for an assertion that
    // was actually evaluated.
    if (!assertionSkipped && !assertionDeactivated) {
      result.append(String.format("Assertion Passed ?: [%b]\n", assertionPassed));
      if (!assertionPassed) {
        result.append(String.format("Message: [%s]\n", errorLabel.getErrorMessage()));
      }
      if (expressionMemberValueMap != null) {
        for (Map.Entry<String, FactValue> key : expressionMemberValueMap.entrySet()) {
          result.append("(\n"); //$NON-NLS-1$
          result.append(String.format("\tVariable: [%s]\n", key.getKey()));
          result.append(String.format("\tValue: [%s]\n", key.getValue()));
          result.append(")\n"); //$NON-NLS-1$
        }
      }
    }
    result.append("}");
    return result.toString();
  }

  /**
   * Built from locale resources in the same column order as the rows: table, id, status, context,
   * metric, label, message.
   */
  public static String getCsvHeader(RegulatoryContext passedContext) {
    String contextMetricString =
            String.format(CONTEXT_METRIC_FORMAT,
                    ResourceBundleEnum.CSV_HEAD_CONTEXT.getResource(passedContext.getLocale()),
                    ResourceBundleEnum.CSV_HEAD_METRIC.getResource(passedContext.getLocale()));

    String csvHeader =
            String.format(FIELD_LEVEL_FORMAT,
                    ResourceBundleEnum.CSV_HEAD_TABLE.getResource(passedContext.getLocale()),
                    ResourceBundleEnum.CSV_HEAD_ID.getResource(passedContext.getLocale()),
                    ResourceBundleEnum.CSV_HEAD_STATUS.getResource(passedContext.getLocale()),
                    contextMetricString,
                    ResourceBundleEnum.CSV_HEAD_LABEL.getResource(passedContext.getLocale()),
                    ResourceBundleEnum.CSV_HEAD_MESSAGE.getResource(passedContext.getLocale()));

    return csvHeader;

  }

  /**
   * The method returns each validation details as comma separated string
   * 
   * @return the CSV lines for this validation result
   */
  @Override
  public String getCsvString() {
    StringBuilder csvString = new StringBuilder();
    String errorMessage = getMessage();
    // Later checks override earlier ones: deactivated beats skipped, and bypassed beats
    // everything. For example, skipped and deactivated both true gives DEACTIVATED, and bypassed
    // gives SKIPPED whatever else is set.
    String assertionStatus = isAssertionPassed() ? "PASSED" : "FAILED";
    TableGroupSplitter splitter = new TableGroupSplitter(context);

    List<String> tableGroupIdList = splitter.getTableGroupId(extractFileName(assertion.getMasterAssertionSetFile()));

    if (isAssertionSkipped()) {
      assertionStatus = "SKIPPED";
    }

    if (isAssertionDeactivated()) {
      assertionStatus = "DEACTIVATED";
    }

    if (isAssertionBypassed()) {
      assertionStatus = "SKIPPED";
      // Bypassed results take their metric column from filter values rather than from facts, and
      // return early so the normal rows are not also added.
      csvString = appendSkippedValidations(csvString, tableGroupIdList, assertionStatus, errorMessage);
      return csvString.toString();
    }
    // Emits one line per table group per metric string, so two table groups and three facts give
    // six lines.
    for (String tableGroupId : tableGroupIdList) {
      for (String metricContext : getMetricStringList()) {
        csvString.append(String.format(FIELD_LEVEL_FORMAT, tableGroupId.toUpperCase(), assertion.getId(),
                assertionStatus, metricContext, addQuotes(errorLabel.getLabel()), addQuotes(errorMessage)));

        csvString.append("\n");
      }
    }

    return csvString.toString();
  }

  private StringBuilder appendSkippedValidations(StringBuilder csvString, List<String> tableGroupIdList,
          String assertionStatus, String errorMessage) {

    // A set drops metric names repeated across contexts; because it is a HashSet, the order of the
    // resulting rows is not fixed.
    Set<String> metricSet = new HashSet<String>();
    if (this.factExecCtxMap != null && !this.factExecCtxMap.isEmpty()) {

      Iterator<Map.Entry<String, List<ExecutionContext>>> itr = this.factExecCtxMap.entrySet().iterator();
      while (itr.hasNext()) {
        Map.Entry<String, List<ExecutionContext>> entry = itr.next();

        for (ExecutionContext execCtx : entry.getValue()) {
          String metric = null;
          List<FactFilter> FactFilterList = execCtx.getFilterList();

          for (FactFilter factFilter : FactFilterList) {
            for (String string : factFilter.getFilter().getValues()) {
              // A value such as "x_met:Y" splits into "x_met" and "Y", and "Y" becomes the metric.
              String[] parts = string.split(regex);
              if (parts[0].contains(METRIC)) {

                metric = parts[1];
                metricSet.add(metric);
              }

            }

          }

        }

      }

    }
    // When no metric was found, no rows are written, so a bypassed result can produce an empty
    // string.
    for (String tableGroupId : tableGroupIdList) {
      if (!metricSet.isEmpty()) {
        Iterator<String> itr = metricSet.iterator();
        while (itr.hasNext()) {
          String entry = itr.next();
          // The context column holds a single space, since a bypassed assertion has no evaluated
          // fact context.
          String metricContext = String.format(CONTEXT_METRIC_FORMAT, " ", entry);
          csvString.append(String.format(FIELD_LEVEL_FORMAT, tableGroupId.toUpperCase(), assertion.getId(),
                  assertionStatus, metricContext, addQuotes(errorLabel.getLabel()), addQuotes(errorMessage)));

          csvString.append("\n");
        }

      }
    }
    return csvString;
  }

  /**
   * Returns null or empty input unchanged, leaving the field unquoted. Otherwise it strips the
   * outer quotes, doubles the inner ones and then re-wraps the value. For example, "a"b" becomes
   * a"b, then a""b, then is wrapped as "a""b". Input that is already escaped, such as a""b, first
   * becomes a""""b and is collapsed back to a""b, so it is not doubled twice.
   */
  private String addQuotes(String label) {

    String returnValue = label;

    if (returnValue == null || label.length() == 0) {
      return returnValue;
    } else {

      // replace leading quotes with empty string
      returnValue = returnValue.replaceAll("^\"+", "");

      // replace trailing quotes with empty string
      returnValue = returnValue.replaceAll("\"+$", "");

      // replace remaining quotes with 2 quotes
      returnValue = returnValue.replaceAll(QUOTE, "\"\"");

      // replace quad quotes with 2 quotes
      returnValue = returnValue.replaceAll("\"\"\"\"", "\"\"");

      // add new trailing and leading quotes
      returnValue = String.format(QUOTED_STRING, returnValue);

      return returnValue;
    }
  }

  /**
   * Each fact contributes one "contextRef,name" entry. A variable with no facts, or a missing or
   * empty map, contributes a lone "," so that each table group still gets a row with empty context
   * and metric columns.
   */
  private List<String> getMetricStringList() {

    List<String> metricList = new ArrayList<String>();

    if (expressionMemberValueMap != null && !expressionMemberValueMap.isEmpty()) {

      for (Map.Entry<String, FactValue> key : expressionMemberValueMap.entrySet()) {

        if (key.getValue().getFactList().isEmpty()) {
          metricList.add(String.format(CONTEXT_METRIC_FORMAT, "", ""));

        } else {
          for (Fact fact : key.getValue().getFactList()) {
            metricList.add(String.format(CONTEXT_METRIC_FORMAT, fact.getContextRef(), fact.getName()));

          }
        }

      }
    } else {
      metricList.add(String.format(CONTEXT_METRIC_FORMAT, "", ""));

    }
    return metricList;
  }

  /**
   * - Returns the business message if set, otherwise the error message,
   * or an empty string if the assertion passed.
   * 
   * @return the error message
   */
  @Override
  public String getMessage() {
    // A set business message replaces the result even when the assertion passed, so a passed
    // result can still carry a message in its CSV row.
    String errorMessage = isAssertionPassed() ? "" : errorLabel.getErrorMessage();
    errorMessage = businessMessage == null ? errorMessage : businessMessage;
    return errorMessage;
  }

  /**
   * Replaces the map outright; null is accepted because appendSkippedValidations checks for it.
   */
  public void setFactExecCtxMap(Map<String, List<ExecutionContext>> factExecCtxMap) {
    this.factExecCtxMap = factExecCtxMap;
  }

}
// $COVERAGE-ON$
