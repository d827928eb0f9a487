package com.ralnoro.risk.common.regrpt.validation.input;

import com.ralnoro.risk.common.regrpt.xbrlval.ErrorLabel;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactValue;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.XbrlAssertion;

import java.util.List;
import java.util.Map;

/**
 * The outcome of one validation (an XBRL assertion, a filing rule check or a generic validation)
 * as the result list, the CSV output and the report renderer read it.
 */
public interface Result {

	/**
	 * Passed, skipped and deactivated are separate flags; each implementation decides which wins
	 * when several are set.
	 */
	boolean isAssertionPassed();

	boolean isAssertionSkipped();

	boolean isAssertionDeactivated();

	String getAssertionId();

	String getValFileName();

	XbrlAssertion getAssertion();

	Map<String, FactValue> getExpressionMemberValueMap();

	/** The report (table group) ids the validation belongs to. */
	List<String> getReportList();

	String getMessage();

	/**
	 * An implementation may ignore the label and keep its own message.
	 */
	void setErrorLabel(ErrorLabel errorLabel);

	/** One or more CSV lines, each ending with a new line. */
	String getCsvString();

	boolean isImplementedInXbrl();

	void setImplementedInXbrl(boolean isImplementedInXbrl);

	String severity();

	void setSeverity(String severity);
}
