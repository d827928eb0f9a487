package com.ralnoro.risk.common.regrpt.validation.input;

import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationResultList;

import java.io.InputStream;
import java.util.Locale;

/**
 * Validates one report instance against the validation rules of its taxonomy.
 */
public interface ValidationProcessor {

	void setLocale(Locale locale);

	/**
	 * Whether validations marked deactivated run as well.
	 */
	void executeDeactivatedValidations(boolean state);

	void setTaxonomyFilesDirectory(String directory);

	/**
	 * Sets the instance by file name; setReportStream supplies it as a stream instead, and both
	 * may fail with ValidationException.
	 */
	void setReportInstance(String xbrlInstanceFileName) throws ValidationException;

	void setReportStream(InputStream passedStream) throws ValidationException;

	void setValidationRule(String valFileName);

	void setTaxonomyRoot(String directory);

	/** Runs the assertion with the given id, or every assertion when the id is null. */
	ValidationResultList performOneAssertion(String validationId) throws ValidationException;

	ValidationResultList performAllAssertions() throws ValidationException;
}
