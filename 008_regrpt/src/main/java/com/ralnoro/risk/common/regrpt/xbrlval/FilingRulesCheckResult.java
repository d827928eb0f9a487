package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.validation.input.Result;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactValue;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.XbrlAssertion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * The Class FilingRulesCheckResult.
 *
 */
public class FilingRulesCheckResult implements Result {

  /** The assertion skipped. */
  private boolean assertionSkipped = false;

  /** The assertion passed. */
  private boolean assertionPassed = false;

  /** The assertion deactivated. */
  private boolean assertionDeactivated = false;

  /** The assertion bypassed. */
  private boolean assertionBypassed = false;

  /** The context. */
  private RegulatoryContext context;

  /** The error label. */
  private ErrorLabel errorLabel;

  /** The business message. */
  private String businessMessage;
  
  private String metric;
  
  private String contextRef;
  
  private String fileName;
  
  private String validationId;

  /**
   * Instantiates a new filing rules check result.
   *
   * @param paramContext the param context
   */
  public FilingRulesCheckResult(RegulatoryContext paramContext) {
    // A new result starts as passed, not skipped, not deactivated and not bypassed, with empty
    // metric and context ref, so toString and getCsvString print "" rather than "null" for them.
    // The file name and validation id stay null until set.
    context = paramContext;
    // The error label is built from the context here, so toString and getCsvString can call it
    // before any setErrorLabel call.
    errorLabel = new ErrorLabel(context);
    assertionPassed = true;
    assertionBypassed = false;
    assertionSkipped = false;
    assertionDeactivated = false;
    metric = "";
    contextRef = "";
  }

  /**
   * Extract file name.
   *
   * @param fileName the file name
   * @return the string
   */
  private String extractFileName(String fileName) {
    File locFile = new File(fileName);
    return locFile.getName();
  }
  
  
  
  /**
   * Gets the metric.
   *
   * @return the metric
   */
  public String getMetric() {
    return metric;
  }



  /**
   * Sets the metric.
   *
   * @param metric the new metric
   */
  public void setMetric(String metric) {
    this.metric = metric;
  }



  /**
   * Gets the context ref.
   *
   * @return the context ref
   */
  public String getContextRef() {
    return contextRef;
  }



  /**
   * Sets the context ref.
   *
   * @param contextRef the new context ref
   */
  public void setContextRef(String contextRef) {
    this.contextRef = contextRef;
  }



  /**
   * Gets the file name.
   *
   * @return the file name
   */
  public String getFileName() {
    return fileName;
  }



  /**
   * Sets the file name.
   *
   * @param fileName the new file name
   */
  public void setFileName(String fileName) {
    this.fileName = fileName;
  }



  /**
   * Gets the validation id.
   *
   * @return the validation id
   */
  public String getValidationId() {
    return validationId;
  }



  /**
   * Sets the validation id.
   *
   * @param validationId the new validation id
   */
  public void setValidationId(String validationId) {
    this.validationId = validationId;
  }



  /* (non-Javadoc)
   * @see com.ralnoro.risk.common.regrpt.validation.input.Result#setErrorLabel(com.ralnoro.risk.common.regrpt.xbrlval.ErrorLabel)
   */
  @Override
  public void setErrorLabel(ErrorLabel errorLabel) {
    // A null label is ignored, so the error label set in the constructor is never replaced by
    // null.
    if (errorLabel != null) {
      this.errorLabel = errorLabel;
    }
  }

  /**
   * Sets the business message.
   *
   * @param message the new business message
   */
  public void setBusinessMessage(String message) {
    this.businessMessage = message;
  }

  /* (non-Javadoc)
   * @see com.ralnoro.risk.common.regrpt.validation.input.Result#getAssertionId()
   */
  @Override
  public String getAssertionId() {
    // The assertion id is the validation id; this result keeps no separate assertion id.
    return this.validationId;
  }

  /* (non-Javadoc)
   * @see com.ralnoro.risk.common.regrpt.validation.input.Result#isImplementedInXbrl()
   */
  @Override
  public boolean isImplementedInXbrl() {
    // These results always report that they are not implemented in XBRL, and setImplementedInXbrl
    // does not change that.
    return false;
  }

  /* (non-Javadoc)
   * @see com.ralnoro.risk.common.regrpt.validation.input.Result#isAssertionSkipped()
   */
  @Override
  public boolean isAssertionSkipped() {
    return this.assertionSkipped;
  }

  /**
   * Checks if is assertion bypassed.
   *
   * @return true, if is assertion bypassed
   */
  public boolean isAssertionBypassed() {
    return this.assertionBypassed;
  }

  /**
   * Sets the assertion bypassed.
   *
   * @param assertionBypassed the new assertion bypassed
   */
  public void setAssertionBypassed(boolean assertionBypassed) {
    this.assertionBypassed = assertionBypassed;
  }

  /**
   * Sets the assertion skipped.
   *
   * @param assertionSkipped the new assertion skipped
   */
  public void setAssertionSkipped(boolean assertionSkipped) {
    this.assertionSkipped = assertionSkipped;
  }

  /* (non-Javadoc)
   * @see com.ralnoro.risk.common.regrpt.validation.input.Result#isAssertionPassed()
   */
  @Override
  public boolean isAssertionPassed() {
    return this.assertionPassed;
  }

  /**
   * Sets the assertion passed.
   *
   * @param assertionPassed the new assertion passed
   */
  public void setAssertionPassed(boolean assertionPassed) {
    this.assertionPassed = assertionPassed;
  }

  /* (non-Javadoc)
   * @see com.ralnoro.risk.common.regrpt.validation.input.Result#isAssertionDeactivated()
   */
  @Override
  public boolean isAssertionDeactivated() {
    return assertionDeactivated;
  }

  /**
   * Sets the assertion deactivated.
   *
   * @param assertionDeactivated the new assertion deactivated
   */
  public void setAssertionDeactivated(boolean assertionDeactivated) {
    this.assertionDeactivated = assertionDeactivated;
  }

  /* (non-Javadoc)
   * @see com.ralnoro.risk.common.regrpt.validation.input.Result#severity()
   */
  @Override
  public String severity() {
    // The severity is always null, and setSeverity does not change it.
    return null;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append("{\n");
    result.append(String.format("Id: [%s]\n", validationId));
    // The label and the validation file are printed for every result, whatever its status.
    result.append(String.format("Label: [%s]\n", errorLabel.getLabel()));
    result.append(String.format("Validation File: [%s]\n", fileName));
    result.append(String.format("Assertion Set: [%s]\n",fileName));
    result.append(String.format("Assertion Skipped ?: [%b]\n", this.assertionSkipped));
    result.append(String.format("Assertion Deactivated ?: [%b]\n", assertionDeactivated));
    result.append(String.format("Assertion Bypassed ?: [%b]\n", assertionBypassed));
    if (businessMessage != null) {
      result.append(String.format("Business Exception Message: [%s]\n", businessMessage));
    }
    // The passed flag, the failure message and the metric/context block are printed only when the
    // assertion was neither skipped nor deactivated.
    if (!assertionSkipped && !assertionDeactivated) {
      result.append(String.format("Assertion Passed ?: [%b]\n", assertionPassed));
      if (!assertionPassed) {
        result.append(String.format("Message: [%s]\n", errorLabel.getErrorMessage()));
      }
      result.append("(\n");
      result.append(String.format("\tMetric: [%s]\n", metric));
      result.append(String.format("\tContext: [%s]\n", contextRef));
      result.append(")\n");
    }
    result.append("}");
    return result.toString();
  }

  /* (non-Javadoc)
   * @see com.ralnoro.risk.common.regrpt.validation.input.Result#getCsvString()
   */
  @Override
  public String getCsvString() {
    StringBuilder csvString = new StringBuilder();
    // The label's error message is used only on failure; a business message, when set, replaces it
    // even for a passed result.
    String errorMessage = isAssertionPassed() ? "" : errorLabel.getErrorMessage();
    String assertionStatus = isAssertionPassed() ? "PASSED" : "FAILED";
    errorMessage = businessMessage == null ? errorMessage : businessMessage;
    // The status checks run in this order, so a later flag overrides an earlier one. A bypassed
    // result is written as SKIPPED even when it is also deactivated.
    if (isAssertionSkipped()) {
      assertionStatus = "SKIPPED";
    }
    if (isAssertionDeactivated()) {
      assertionStatus = "DEACTIVATED";
    }
    if (isAssertionBypassed()) {
      assertionStatus = "SKIPPED";
      
    }
    // The context ref comes before the metric, which fills two CSV columns. Neither is quoted, so
    // a comma inside either one shifts the later columns.
    String metricContext = String.format("%s,%s", contextRef, metric);
    // The row ends with a trailing comma before the newline. Only the label and the message are
    // quoted.
    csvString.append(String.format("%s,%s,%s,%s,%s,%s,", extractFileName(fileName), validationId,
        assertionStatus, metricContext,
        addQuotes(errorLabel.getLabel()), addQuotes(errorMessage)));
    csvString.append("\n");
    return csvString.toString();
  }

  /**
   * Adds the quotes.
   *
   * @param label the label
   * @return the string
   */
  private String addQuotes(String label) {
    String returnValue = label;
    // A value already starting or ending with a double quote, after trimming, is left as it is.
    // For example, "abc" stays the same while abc becomes "abc". Inner quotes are not escaped.
    if (!label.trim().startsWith("\"") && !label.trim().endsWith("\"")) {
      returnValue = String.format("\"%s\"", label);
    }
    return returnValue;
  }

  /* (non-Javadoc)
   * @see com.ralnoro.risk.common.regrpt.validation.input.Result#getValFileName()
   */
  @Override
  public String getValFileName() {
    return fileName;
  }

  /* (non-Javadoc)
   * @see com.ralnoro.risk.common.regrpt.validation.input.Result#getAssertion()
   */
  @Override
  public XbrlAssertion getAssertion() {
    return null;
  }

  /* (non-Javadoc)
   * @see com.ralnoro.risk.common.regrpt.validation.input.Result#getExpressionMemberValueMap()
   */
  @Override
  public Map<String, FactValue> getExpressionMemberValueMap() {
    return null;
  }

  /* (non-Javadoc)
   * @see com.ralnoro.risk.common.regrpt.validation.input.Result#getMessage()
   */
  @Override
  public String getMessage() {
    return businessMessage;
  }

  /* (non-Javadoc)
   * @see com.ralnoro.risk.common.regrpt.validation.input.Result#getReportList()
   */
  @Override
  public List<String> getReportList() {
    List<String> reportList = new ArrayList<String>();
    // The list always holds exactly one entry, the file name, which can be null if it was never
    // set.
    reportList.add(fileName);
    return reportList;
  }

  /* (non-Javadoc)
   * @see com.ralnoro.risk.common.regrpt.validation.input.Result#setImplementedInXbrl(boolean)
   */
  @Override
  public void setImplementedInXbrl(boolean isImplementedInXBRL) {

  }

  /* (non-Javadoc)
   * @see com.ralnoro.risk.common.regrpt.validation.input.Result#setSeverity(java.lang.String)
   */
  @Override
  public void setSeverity(String severity) {
  }

}
