/*
 * Records the outcome of one GenericValidation run and exposes it through the Result interface. A
 * new instance counts as passed until setAssertionPassed or setResultString says otherwise. setVal
 * must come before toString, getCsvString, getAssertionId, severity or isImplementedInXbrl, since
 * each reads val without a null check. getCsvString turns the flags and val's fields into one CSV
 * line, while several Result members return null or false and three setters do nothing.
 */
package com.ralnoro.risk.common.regrpt.genericval;

import com.ralnoro.risk.common.regrpt.validation.input.Result;
import com.ralnoro.risk.common.regrpt.xbrlval.ErrorLabel;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationResult;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactValue;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.XbrlAssertion;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Records the GenVal execution of generic validations
 */
public class GenValResult implements Result {

	private GenericValidation val;
	private Context context; // context in which assertion needs to be executed
	private boolean isAssertionPassed;
	private boolean isAssertionSkipped;
	/**
	 * The passed, skipped and bypassed flags are independent; nothing here clears one when another
	 * is set, and getCsvString resolves the mix.
	 */
	private boolean isAssertionBypassed;
	private Map<String, List<CellValue>> values; // values used in assertion
													// formula
	private String message;

	private String MSG_FMT = "%s:%s";

	public GenValResult() {
		// assume success
		this.isAssertionPassed = true;
		this.isAssertionBypassed = false;
		this.isAssertionSkipped = false;
	}

	public GenericValidation getVal() {
		return val;
	}

	/**
	 * Overwrites the current message, so a setMessage call made before setVal is lost; e.g. id
	 * "v1" with formula "{a1} > 0" gives "v1:{a1} > 0".
	 */
	public void setVal(GenericValidation val) {
		this.val = val;
		this.message = String.format(MSG_FMT, val.getId(), val.getFormula());
	}

	@Override
	public boolean isAssertionPassed() {
		return isAssertionPassed;
	}

	public void setAssertionPassed(boolean isAssertionPassed) {
		this.isAssertionPassed = isAssertionPassed;
	}

	@Override
	public boolean isAssertionSkipped() {
		return isAssertionSkipped;
	}

	public void setAssertionSkipped(boolean isAssertionSkipped) {
		this.isAssertionSkipped = isAssertionSkipped;
	}

	public boolean isAssertionBypassed() {
		return isAssertionBypassed;
	}

	public void setAssertionBypassed(boolean isAssertionBypassed) {
		this.isAssertionBypassed = isAssertionBypassed;
	}

	public Map<String, List<CellValue>> getValues() {
		return values;
	}

	public void setValues(Map<String, List<CellValue>> values) {
		this.values = values;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	public void setResultString(String resultString) {
		try {
			// Only text that Integer.parseInt reads as zero passes, such as "0" or "+0"; "1" fails
			// directly, while "0.0", " 0" or null throw and fail in the catch.
			this.isAssertionPassed = (Integer.parseInt(resultString)) == 0;
		} catch (NumberFormatException ex) {
			// a non-numeric result counts as a failure
			this.isAssertionPassed = false;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Generic Validation execution log {\n");
		builder.append(String.format("\tId [%s]\n", val.getId()));
		builder.append(String.format("\tFormula [%s]\n", val.getFormula()));
		builder.append(String.format("\tSeverity [%s]\n", val.getSeverity()));
		builder.append(String.format("\tType [%s]\n", val.getType()));

		// val.getRule() is null when the GenericValidation came from the no-arg constructor or
		// from a row with an empty id, and this line then throws NullPointerException.
		builder.append(String.format("\tExpression [%s]\n", val.getRule().getExpr().getModifiedExpression()));
		builder.append(String.format("\tScope [%s]\n", val.getRule().getScope()));

		builder.append(String.format("\tContext [%s]\n", this.context == null ? "Not available" : this.context));
		builder.append(String.format("\tAssertion Passed [%s]\n", this.isAssertionPassed));
		builder.append(String.format("\tAssertion Skipped [%s]\n", this.isAssertionSkipped));
		builder.append(String.format("\tAssertion Bypassed [%s]\n", this.isAssertionBypassed));
		builder.append(String.format("\tValues [%s]\n", this.values == null ? "Not available" : this.values));
		builder.append(String.format("\tMessage [%s]\n", this.message));
		builder.append(String.format("\tNot implemented in XBRL [%b]", this.val.isNotImplementedInXbrl()));
		builder.append("}\n");
		return builder.toString();
	}

	/**
	 * Error labels are ignored; nothing in this class stores or reports one.
	 */
	@Override
	public void setErrorLabel(ErrorLabel errorLabel) {

	}

	public void setMessage(String passedMessage) {
		this.message = passedMessage;
	}

	@Override
	public String getCsvString() {
		// Later checks win: a skipped or bypassed result reports SKIPPED even if it also passed, and
		// a result that is neither passed, skipped nor bypassed leaves the status blank.
		String status = "";

		if (isAssertionPassed())
			status = "PASSED";
		if (isAssertionSkipped())
			status = "SKIPPED";
		if (isAssertionBypassed())
			status = "SKIPPED";

		// A null report list is treated as empty below, which leaves the table group blank.
		List<String> tableIds = val.getRule().getScope().getReports();
		StringBuilder tableGroupId = new StringBuilder();
		for (String tableId : tableIds == null ? Collections.<String>emptyList() : tableIds) {
			// Each id gets a trailing '_'; the cut at the last '_' below removes only the final
			// one, so ids with their own underscores keep them.
			tableGroupId.append(tableId + "_");
		}

		// Joins the scope's report ids with '_' in upper case, e.g. c_01 and c_02 become
		// C_01_C_02; with no reports the table group is empty.
		tableGroupId = new StringBuilder(tableGroupId.substring(0, Math.max(0, tableGroupId.lastIndexOf("_")))
				.toUpperCase());

		StringBuilder csvString = new StringBuilder();
		// Nine columns: table group, "eba_" plus the id, status, two empty fields, the quoted
		// message, a quoted empty field, the inverse of isNotImplementedInXbrl, and the quoted
		// severity.
		final String FIELD_LEVEL_FORMAT = "%s,%s,%s,%s,%s,%s,%s,%s,%s";
		csvString.append(String.format(FIELD_LEVEL_FORMAT, tableGroupId.toString(),
				"eba_" + val.getId(),
				status,
				"",
				"",
				ValidationResult.addQuotes(getMessage()), ValidationResult.addQuotes(""),
				!val.isNotImplementedInXbrl(),
				ValidationResult.addQuotes(val.getSeverity())));
		csvString.append("\n");
		return csvString.toString();
	}

	@Override
	public boolean isAssertionDeactivated() {
		return false;
	}

	@Override
	public String getAssertionId() {
		return this.val.getId();
	}

	/**
	 * This result keeps no file name, assertion, fact map or report list, so these four accessors
	 * return null; callers must check before use.
	 */
	@Override
	public String getValFileName() {
		return null;
	}

	@Override
	public XbrlAssertion getAssertion() {
		return null;
	}

	@Override
	public Map<String, FactValue> getExpressionMemberValueMap() {
		return null;
	}

	@Override
	public List<String> getReportList() {
		return null;
	}

	@Override
	public boolean isImplementedInXbrl() {
		return !val.isNotImplementedInXbrl();
	}

	/**
	 * Ignored: isImplementedInXbrl always derives its answer from val, so this setter cannot
	 * change it.
	 */
	@Override
	public void setImplementedInXbrl(boolean isImplementedInXBRL) {

	}

	/**
	 * Ignored as well: severity() reads val's severity each time.
	 */
	@Override
	public void setSeverity(String severity) {

	}

	@Override
	public String severity() {
		return val.getSeverity();
	}

}
