/*
 * Collects the candidate event type keys and event class member values for one key value, each
 * kept in its own CaseInsensitiveSet. Callers fill the sets through the two add methods and read
 * them back through the getters. Equality and hashing depend only on the contents of the two sets.
 */
package com.ralnoro.stress.rest.reps.slam;

import com.ralnoro.stress.util.CaseInsensitiveSet;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * POJO encapsulating the list of event types and class members associated with 
 * a key value, such as eventClass::sales.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LevelValueCandidates implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Both sets are created with the object, and no shown method replaces them, so the add methods
	 * always have a set to add to.
	 */
	private CaseInsensitiveSet candidateEventTypes    = new CaseInsensitiveSet();
	private CaseInsensitiveSet candidateEventClasses  = new CaseInsensitiveSet();
	
	public void addEventTypeLiKey(String eventTypeLiKey) {
		candidateEventTypes.add(eventTypeLiKey);
	}
	
	public void addEventClassMemberPropertyValue(String eventClassMpValue) {
		candidateEventClasses.add(eventClassMpValue);
	}

	/**
	 * Returns the field itself, so anything a caller adds to this set changes this object and its
	 * hash.
	 */
	public CaseInsensitiveSet getCandidateEventTypes() {
		return candidateEventTypes;
	}

	public CaseInsensitiveSet getCandidateEventClasses() {
		return candidateEventClasses;
	}

	/**
	 * Hashes the class set before the type set, and equals compares those same two sets, so equal
	 * objects get equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((candidateEventClasses == null) ? 0 : candidateEventClasses.hashCode());
		result = prime * result
				+ ((candidateEventTypes == null) ? 0 : candidateEventTypes.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LevelValueCandidates other = (LevelValueCandidates) obj;
		if (candidateEventClasses == null) {
			if (other.candidateEventClasses != null)
				return false;
		} else if (!candidateEventClasses.equals(other.candidateEventClasses))
			return false;
		if (candidateEventTypes == null) {
			if (other.candidateEventTypes != null)
				return false;
		} else if (!candidateEventTypes.equals(other.candidateEventTypes))
			return false;
		return true;
	}
}
