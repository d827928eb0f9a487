package com.ralnoro.stress.rest.reps.slam;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

/**
 * Enumeration to hold the allowable values for posting types. This type determines if a posting results in a credit posting
 * or a debit posting in the subledger.
 */
public enum PostingType implements EnumWithCode<PostingType, String> {
	/** Denotes a 'credit' posting. */
	Credit("CREDIT"),
	/** Denotes a 'debit' posting. */
	Debit("DEBIT");

	private String code;
	
	private PostingType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
	
    /**
     * Returns the appropriate enumeration for the code. Returns <code>null</code>
     * if no such code exists.
     * 
     * @param code The code for PostingType.
     * 
     * @return Associated PostingType, or <code>null</code> if invalid code.
     */
	public static PostingType valueOfCode(String code) {
		// Returns null for unknown codes, including null, rather than throwing.
		return Utils.valueOfCode(code, PostingType.values(), null);
	}
}
