/*
 * Read-only JSON representation of a result-set axis, built by Jackson from a one-dimensional
 * array of dimension type ids, a two-dimensional array of member ids and a version number held by
 * CPSVersionRepresentation; equals, hashCode and toString each fold in the base class's result
 * along with the two arrays.
 */
package com.ralnoro.solutions.odcs.representations;

import com.ralnoro.solutions.representations.CPSVersionRepresentation;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This class is the representation of RsltSetCell.AxisDescriptors
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CPSAxisDescriptor extends CPSVersionRepresentation {

	public static final int MEDIA_TYPE_VERSION = 1;

	private String[] dimensionTypeIds;
	private String[][] memberIds;

	/**
	 * Stores the arrays as given, without copying; a property missing from the JSON leaves its
	 * array null and a missing version becomes 0, and equals and hashCode both accept null arrays.
	 */
	@JsonCreator
	public CPSAxisDescriptor(
			@JsonProperty("dimensionTypeIds") String[] dimensionTypeIds,
			@JsonProperty("memberIds") String[][] memberIds,
			@JsonProperty("version") int version) {
		super();
		this.dimensionTypeIds = dimensionTypeIds;
		this.memberIds = memberIds;
		this.version = version;
	}

	public String[] getDimensionTypeIds() {
		return dimensionTypeIds;
	}

	/**
	 * Returns the held array itself, so writing into it changes what equals and hashCode report
	 * for this object.
	 */
	public String[][] getMemberIds() {
		return memberIds;
	}

	@Override
	public int hashCode() {
		final int prime = 37;
		int result = 17;
		result = prime * result + super.hashCode();
		result = prime * result + Arrays.hashCode(dimensionTypeIds);
		// deepHashCode hashes the contents of each inner array, matching deepEquals below; plain
		// Arrays.hashCode would use the inner arrays' identities instead.
		result = prime * result + Arrays.deepHashCode(memberIds);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Fast checks
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (obj.getClass() != this.getClass()) {
			return false;
		}
		if (!super.equals(obj)) {
			return false;
		}

		CPSAxisDescriptor k = (CPSAxisDescriptor) obj;

		return Arrays.equals(dimensionTypeIds, k.dimensionTypeIds)
				&& Arrays.deepEquals(memberIds, k.memberIds);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(150);
		sb.append("AxisDescriptor [dimensionTypeIds=");
		sb.append(Arrays.toString(dimensionTypeIds));
		sb.append(", memberIds=");
		sb.append(Arrays.deepToString(memberIds));
		sb.append(super.toString());
		sb.append("]");
		return sb.toString();
	}
}
