/*
 * Describes one column mapping of a subledger: which event column feeds which subledger column, at
 * which mapping level and level value, and whether the input is the event column or a constant.
 * The natural order groups mappings by level, then by level value, then by target column, then by
 * source column, with null fields first at each step. A list sorted this way therefore reads level
 * by level, and within a level target column by target column.
 */
package com.ralnoro.stress.rest.reps.slam;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Maps an event column to a subledger column at a mapping level, taking its input from the column
 * or from a text or number constant; the posting amount flag ("Y" or "N") marks the column that
 * holds the amount. Mappings sort by mapping level, level value, subledger column and event
 * column.
 *
 * @see Subledger
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventMapping extends SubledgerItem implements Serializable, Comparable<EventMapping> {
	private static final long serialVersionUID = 1L;

	private String eventColumnName;
	private String subledgerColumnName;
	private MappingLevel mappingLevel;
	private String levelValue;
	private EventInputType inputType;
	private String inputText;
	private String inputNumber;
	private String postingAmountFlag;

	public EventMapping() {
	}

	public EventMapping(String eventColumnName, String subledgerColumnName, MappingLevel mappingLevel,
			String levelValue, EventInputType inputType, String inputText, String inputNumber, String postingAmountFlag) {
		this.eventColumnName = eventColumnName;
		this.subledgerColumnName = subledgerColumnName;
		this.mappingLevel = mappingLevel;
		this.levelValue = levelValue;
		this.inputType = inputType;
		this.inputText = inputText;
		this.inputNumber = inputNumber;
		this.postingAmountFlag = postingAmountFlag;
	}

	public String getEventColumnName() {
		return eventColumnName;
	}
	public void setEventColumnName(String eventColumnName) {
		this.eventColumnName = eventColumnName;
	}
	public String getSubledgerColumnName() {
		return subledgerColumnName;
	}
	public void setSubledgerColumnName(String subledgerColumnName) {
		this.subledgerColumnName = subledgerColumnName;
	}
	public MappingLevel getMappingLevel() {
		return mappingLevel;
	}
	public void setMappingLevel(MappingLevel mappingLevel) {
		this.mappingLevel = mappingLevel;
	}
	public String getLevelValue() {
		return levelValue;
	}
	public void setLevelValue(String levelValue) {
		this.levelValue = levelValue;
	}
	public EventInputType getInputType() {
		return inputType;
	}
	public void setInputType(EventInputType inputType) {
		this.inputType = inputType;
	}
	public String getInputText() {
		return inputText;
	}
	public void setInputText(String inputText) {
		this.inputText = inputText;
	}
	public String getInputNumber() {
		return inputNumber;
	}
	public void setInputNumber(String inputNumber) {
		this.inputNumber = inputNumber;
	}
	public String getPostingAmountFlag() {
		return postingAmountFlag;
	}
	public void setPostingAmountFlag(String postingAmountFlag) {
		this.postingAmountFlag = postingAmountFlag;
	}

	/**
	 * equals is not overridden, so two mappings that tie here are still different objects to
	 * equals; a TreeSet or TreeMap would keep only one of them.
	 */
	@Override
	public int compareTo(EventMapping that) {
		// Each later key is tried only while all earlier keys tie. For example, two mappings with
		// the same level and level value are ordered by subledger column, and only when that also
		// ties are they ordered by event column.
		int c = compare(mappingLevel, that.mappingLevel);
		if (c == 0) c = compare(levelValue, that.levelValue);
		if (c == 0) c = compare(subledgerColumnName, that.subledgerColumnName);
		if (c == 0) c = compare(eventColumnName, that.eventColumnName);
		return c;
	}

	/**
	 * Compares with nulls allowed: null sorts before any value and two nulls tie, so compare(null,
	 * "A") is -1 and compare("A", null) is 1. Two non-null values use their own compareTo; for the
	 * level this is the natural order of MappingLevel.
	 */
	private static <T extends Comparable<T>> int compare(T a, T b) {
		if (a == null || b == null) {
			return (a == null) ? ((b == null) ? 0 : -1) : 1;
		}
		return a.compareTo(b);
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
