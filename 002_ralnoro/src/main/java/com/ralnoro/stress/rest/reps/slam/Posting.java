package com.ralnoro.stress.rest.reps.slam;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * POJO encapsulating several of the properties of a SLAM posting. This class is used as a 
 * plain old Java object (POJO).
 * <p>This POJO contains some properties associated with a posting. For instance:
 * <ul>
 * <li>{@link #generalLedgerAccountLiKey}
 * <li>{@link #mappedColumnName}
 * <li>{@link #type}
 * </ul>
 *
 * @see PostingGroup
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Posting extends SubledgerItem implements Serializable, Comparable<Posting> {
	private static final long serialVersionUID = 1L;

	private String     generalLedgerAccountLiKey;
	private PostingType type;
	private String      mappedColumnName;

	public Posting() {
		this(null, null, null);
	}

	 /**
     * Creates a {@link Posting}.
     * 
     * @param generalLedgerAccountLiKey Identifies the general ledger account used for the posting. 
	 *  For instance:
	 *  <ul>
     * 	<li>gl_account::1108010
	 *  <li>gl_adjustment_account::misc_adjustments
	 *  </ul>
     * @param type The type of accounting trigger. Enumerated types defined
     *        under {@link PostingType}. For instance, {@link PostingType#Credit}.
     * @param mappedColumnName The mapped column name.
     */
	public Posting(String generalLedgerAccountLiKey, PostingType type, String mappedColumnName) {
		this.generalLedgerAccountLiKey = generalLedgerAccountLiKey;
		this.type = type;
		this.mappedColumnName = mappedColumnName;
	}
	
    /**
     * Returns the general ledger account identifier used for the posting. Example:
     * </p>
     * gl_account::1108010
     * </p>
     * gl_adjustment_account::misc_adjustments
     * 
     * @return The general ledger account identifier used in the posting.
     */
	public String getGeneralLedgerAccountLiKey() {
		return generalLedgerAccountLiKey;
	}

    /**
     * Sets the general ledger account identifier used for the posting. Example:
     * </p>
     * gl_account::1108010
     * </p>
     * gl_adjustment_account::misc_adjustments
     * 
     * @param generalLedgerAccountLiKey The general ledger account identifier used
     *        for the posting.
     */
	public void setGeneralLedgerAccountLiKey(String generalLedgerAccountLiKey) {
		this.generalLedgerAccountLiKey = generalLedgerAccountLiKey;
	}

    /**
     * Returns the type of accounting trigger. Enumerated values defined
     * under {@link PostingType}. For instance, {@link PostingType#Credit}.
     * 
     * @return The posting type. Possibly <code>null</code>
     */
	public PostingType getType() {
		return type;
	}

    /**
     * Sets the type of accounting trigger. Enumerated values defined
     * under {@link PostingType}. For instance, {@link PostingType#Credit}.
     * 
     * @param type The posting type.
     */
	public void setType(PostingType type) {
		this.type = type;
	}
	
    /**
     * Returns the mapped column name. For instance, <code>USER</code>.
     * 
     * @return The mapped column name. Possibly <code>null</code>.
     */
	public String getMappedColumnName() {
		return mappedColumnName;
	}

    /**
     * Sets the mapped column name. For instance, <code>USER</code>.
     * 
     * @param mappedColumnName The mapped column name.
     */
	public void setMappedColumnName(String mappedColumnName) {
		this.mappedColumnName = mappedColumnName;
	}

	@Override
	public int compareTo(Posting that) {
		// Fields are compared in order: account key, then type, then column. A null sorts before
		// any non-null value for that field, and two nulls count as equal.
		int c = compareNullable(this.generalLedgerAccountLiKey, that.generalLedgerAccountLiKey);
		if (c == 0) {
			// Enum compareTo follows declaration order, so Credit sorts before Debit.
			c = compareNullable(this.type, that.type);
			if (c == 0) {
				c = compareNullable(this.mappedColumnName, that.mappedColumnName);
			}
		}
		return c;
	}

	private static <T extends Comparable<T>> int compareNullable(T a, T b) {
		if (a == null) {
			return (b == null) ? 0 : -1;
		}
		return (b == null) ? 1 : a.compareTo(b);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// hashCode combines the fields in a different order from compareTo. That is harmless, but
		// all three fields must stay in both equals and hashCode.
		result = prime
				* result
				+ ((generalLedgerAccountLiKey == null) ? 0
						: generalLedgerAccountLiKey.hashCode());
		result = prime
			* result
			+ ((mappedColumnName == null) ? 0 : mappedColumnName
					.hashCode());
		result = prime
				* result
				+ ((type == null) ? 0 : type.hashCode());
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
		Posting other = (Posting) obj;
		if (generalLedgerAccountLiKey == null) {
			if (other.generalLedgerAccountLiKey != null)
				return false;
		} else if (!generalLedgerAccountLiKey
				.equals(other.generalLedgerAccountLiKey))
			return false;
		if (mappedColumnName == null) {
			if (other.mappedColumnName != null)
				return false;
		} else if (!mappedColumnName.equals(other.mappedColumnName))
			return false;
		// Enum constants are singletons, so reference comparison is enough for type.
		if (type != other.type)
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
