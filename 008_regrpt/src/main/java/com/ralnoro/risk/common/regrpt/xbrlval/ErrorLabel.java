package com.ralnoro.risk.common.regrpt.xbrlval;

/**
 * The label (short text) and error message of a validation, read from the validation's label and
 * error files. The label starts as the default label of the context's locale and the message as
 * empty, so results whose files hold no entry still print.
 */
public class ErrorLabel {

	private String label;
	private String errorMessage;

	public ErrorLabel(RegulatoryContext context) {
		this.label = ResourceBundleEnum.DEFAULT_LABEL.getResource(context);
		this.errorMessage = "";
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		// With the defaults this prints the default label followed by ": ".
		return label + ": " + errorMessage;
	}
}
