package com.ralnoro.stress.rest.reps.slam;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * POJO encapsulating several of the properties of a SLAM subledger. This class is used as a 
 * plain old Java object (POJO) inside the {@link Subledger} object.
 * <p>This POJO contains some properties associated with a subledger. For instance:
 * <ul>
 * <li>{@link #DEFAULT_EVENT_COLUMN_NAME}
 * <li>{@link #JOURNAL_CCVS}
 * <li>{@link #JOURNAL_MEASURES}
 * </ul>
 *
 * @see Subledger
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeneralProperty extends SubledgerItem implements Serializable, Comparable<GeneralProperty> {
	/**
	 * Serialization version. Changing the fields without bumping it leaves old serialized forms
	 * readable with the wrong shape.
	 */
	private static final long serialVersionUID = 1L;
	
	// Enumerate a few common property names. The list is not exhaustive.
	
	/** Name for the cross-cutting variables used to populate an event journal. */
	public static final String EVENT_CCVS                    = "EVENT_CCVS";
	/** Name for the cross-cutting variables used to populate a posting journal. */
	public static final String JOURNAL_CCVS                  = "JOURNAL_CCVS";
	/** Name for the summary variables generated in a posting journal. */
	public static final String JOURNAL_MEASURES              = "JOURNAL_MEASURES";
	/** Name for the default column name used to populate the event ID. */
	public static final String DEFAULT_EVENT_COLUMN_NAME     = "DEFAULT_EVENT_COLUMN_NM";

	/** The list of required general properties. */
	public static final String[] REQUIRED_PROPERTIES = { EVENT_CCVS, JOURNAL_CCVS, DEFAULT_EVENT_COLUMN_NAME };
	
	private String propertyName;
	private String propertyValue;
	

	/**
	 * Jackson needs a no-argument constructor. Both fields start null.
	 */
	public GeneralProperty() {
		this(null, null);
	}

	 /**
     * Creates a {@link GeneralProperty}.
     * 
     * @param propertyName The name of the property. For instance, {@value #EVENT_CCVS}.
     * @param propertyValue The value of the property. For instance, the metadata path for the 
     *  cross-cutting variable. 
     */
	public GeneralProperty(String propertyName, String propertyValue) {
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
	}

    /**
     * Returns the name of the property. For instance, {@value #EVENT_CCVS}.
     * 
     * @return The name of the property. Possibly <code>null</code>.
     */
	public String getPropertyName() {
		return propertyName; 
	}
	
    /**
     * Sets the name of the property. For instance, {@value #EVENT_CCVS}.
     * 
     * @param propertyName The name of the property.
     */
	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName; 
	}
	
    /**
     * Returns the value of the property. For instance, the metadata path for the 
     * cross-cutting variable.
     * 
     * @return The value of the property. Possibly <code>null</code>.
     */
	public String getPropertyValue() {
		return propertyValue; 
	}
	
    /**
     * Sets the value of the property. For instance, the metadata path for the 
     * cross-cutting variable.
     * 
     * @param propertyValue The value of the property.
     */
	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue; 
	}
	
	/**
	 * Takes into account that {@link #propertyName} and/or {@link #propertyValue} can be <code>null</code> 
	 */
	@Override
	public int compareTo(GeneralProperty that) {
		// Names are compared first; a null name sorts before any non-null name, and two null
		// names tie.
		int c = compareNullable(propertyName, that.propertyName);
		// The names tie, so the values decide. The same null rule applies to the values.
		return (c != 0) ? c : compareNullable(propertyValue, that.propertyValue);
	}

	private static int compareNullable(String a, String b) {
		if (a == null) {
			return (b == null) ? 0 : -1;
		}
		return (b == null) ? 1 : a.compareTo(b);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((propertyName == null) ? 0 : propertyName.hashCode());
		result = prime * result + ((propertyValue == null) ? 0 : propertyValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Exact class match rather than instanceof, so a subclass instance never equals a
		// GeneralProperty.
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		// Object type will match at this point.
		GeneralProperty that = (GeneralProperty) obj;
		// Equality uses the same two fields as hashCode, which keeps the two consistent.
		return Utils.nullSafeEquals(this.propertyName, that.propertyName)
				&& 
			   Utils.nullSafeEquals(this.propertyValue, that.propertyValue);
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
