package com.ralnoro.stress.rest.reps.slam;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

/**
 * Enumeration to hold the allowable values for the mapping levels in subledger mapping tables.
 */
public enum MappingLevel implements EnumWithCode<MappingLevel, String> {
	/** Denotes a 'Common mapping' (i.e. one that applies to all values of the hierarchy level). */
	Common("COMMON"),
	/** Denotes an event class. */
	EventClass("EVENT_CLASS"),
	/** Denotes an event type. */
	EventType("EVENT_TYPE");
	
	/**
	 * Each code is the persisted or serialized form; renaming a constant does not change its code.
	 */
	private String code;
	
	private MappingLevel(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
	
    /**
     * Returns the appropriate enumeration for the code. Returns <code>null</code>
     * if no such code exists.
     * 
     * @param code The code for MappingLevel.
     * 
     * @return Associated MappingLevel, or <code>null</code> if invalid code.
     */
	public static MappingLevel valueOfCode(String code) {
		// An unknown code yields null rather than an exception, so callers must check the result.
		return Utils.valueOfCode(code, MappingLevel.values(), null);
	}
}
