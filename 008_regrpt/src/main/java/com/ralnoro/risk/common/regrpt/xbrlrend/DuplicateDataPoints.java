package com.ralnoro.risk.common.regrpt.xbrlrend;

import com.ralnoro.risk.common.regrpt.rptrend.elements.Locator;
import com.ralnoro.risk.common.regrpt.xbrlval.ResourceBundleEnum;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Two cells, possibly of different reports, that give the same fact (same concept and context)
 * different values: the sustained one is written to the XBRL instance, the suppressed one is not.
 */
public class DuplicateDataPoints {

	/**
	 * Every field starts null; this class does not decide which cell is kept.
	 */
	private String sustainedRptId;
	private Locator sustainedLocator;
	private String sustainedValue;
	private String suppressedRptId;
	private Locator suppressedLocator;
	private String suppressedValue;

	public String getSustainedRptId() {
		return sustainedRptId;
	}

	public void setSustainedRptId(String sustainedRptId) {
		this.sustainedRptId = sustainedRptId;
	}

	public Locator getSustainedLocator() {
		return sustainedLocator;
	}

	public void setSustainedLocator(Locator sustainedLocator) {
		this.sustainedLocator = sustainedLocator;
	}

	public String getSustainedValue() {
		return sustainedValue;
	}

	public void setSustainedValue(String sustainedValue) {
		this.sustainedValue = sustainedValue;
	}

	public String getSuppressedRptId() {
		return suppressedRptId;
	}

	public void setSuppressedRptId(String suppressedRptId) {
		this.suppressedRptId = suppressedRptId;
	}

	public Locator getSuppressedLocator() {
		return suppressedLocator;
	}

	public void setSuppressedLocator(Locator suppressedLocator) {
		this.suppressedLocator = suppressedLocator;
	}

	public String getSuppressedValue() {
		return suppressedValue;
	}

	public void setSuppressedValue(String suppressedValue) {
		this.suppressedValue = suppressedValue;
	}

	/**
	 * The message shown on the suppressed cell: its value and the report, cell and value that
	 * were kept instead.
	 */
	public String getErrorMessage() {
		// Uses the JVM default locale. The pattern gets the suppressed value, then the sustained
		// report, cell and value; a missing sustained locator gives an empty cell.
		return MessageFormat.format(ResourceBundleEnum.DUP_DATA_PTS.getResource(Locale.getDefault()), suppressedValue,
				sustainedRptId, sustainedLocator == null ? "" : sustainedLocator.getCell(), sustainedValue);
	}

	@Override
	public String toString() {
		return "DuplicateDataPoints [sustained=" + sustainedRptId + " " + sustainedLocator + " " + sustainedValue
				+ ", suppressed=" + suppressedRptId + " " + suppressedLocator + " " + suppressedValue + "]";
	}
}
