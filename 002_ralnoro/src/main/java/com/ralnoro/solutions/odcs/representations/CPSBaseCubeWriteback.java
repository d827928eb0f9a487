/*
 * Mutable JSON representation of a cube writeback: the ids of the virtual cube and related
 * objects, the dimension, member and currency selections, and the new values to write. Jackson
 * builds it through the annotated constructor, ignoring unknown properties, and each field also
 * has a public setter. equals and hashCode both cover all twelve fields with null-tolerant
 * comparisons, so two instances are equal exactly when every id matches and every selection and
 * value matches element by element.
 */
package com.ralnoro.solutions.odcs.representations;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Base REST representation for state information related to cube writebacks
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CPSBaseCubeWriteback {

	// VCube ID and ids of the related objects
	protected String virtualCubeId;
	protected String objectTypeName;
	protected String objectId;
	protected String formulaObjectId;
	protected String tableId;

	// Dimension, member and currency selections for the writeback
	protected String[] dimensionIds;
	protected String[] excludedDimensionIds;
    protected String[][] memberIds;
	protected String[][] readMemberIds;
	protected String[][] excludedMemberIds;
	protected String[] currencyIds;

	/**
	 * Compared with Arrays.equals, which matches doubles by their bit patterns: NaN equals NaN,
	 * but 0.0 and -0.0 count as different.
	 */
	protected double[] newValues;

	/**
	 * Assigns each argument directly, with no copies or checks; any property absent from the JSON
	 * stays null, and the object keeps the caller's arrays, so later changes to them show through
	 * here.
	 */
	@JsonCreator
	public CPSBaseCubeWriteback(
		@JsonProperty("virtualCubeId") String virtualCubeId,
		@JsonProperty("objectTypeName") String objectTypeName,
		@JsonProperty("objectId") String objectId,
		@JsonProperty("formulaObjectId") String formulaObjectId,
		@JsonProperty("tableId") String tableId,
		@JsonProperty("dimensionIds") String[] dimensionIds,
		@JsonProperty("excludedDimensionIds") String[] excludedDimensionIds,
		@JsonProperty("memberIds") String[][] memberIds,
		@JsonProperty("readMemberIds") String[][] readMemberIds,
		@JsonProperty("excludedMemberIds") String[][] excludedMemberIds,
		@JsonProperty("currencyIds") String[] currencyIds,
		@JsonProperty("newValues") double[] newValues) {
		this.virtualCubeId = virtualCubeId;
		this.objectTypeName = objectTypeName;
		this.objectId = objectId;
		this.formulaObjectId = formulaObjectId;
		this.tableId = tableId;
		this.dimensionIds = dimensionIds;
		this.excludedDimensionIds = excludedDimensionIds;
		this.memberIds = memberIds;
		this.readMemberIds = readMemberIds;
		this.excludedMemberIds = excludedMemberIds;
		this.currencyIds = currencyIds;
		this.newValues = newValues;
	}

	// getter and setters


	public String getVirtualCubeId() {
		return virtualCubeId;
	}

	/**
	 * Every setter changes a field that hashCode reads, so an instance already stored in a
	 * hash-based set or map must not be changed, or lookups will no longer find it.
	 */
	public void setVirtualCubeId(String vCubeId) {
		this.virtualCubeId = vCubeId;
	}

	public String getObjectTypeName() {
		return objectTypeName;
	}

	public void setObjectTypeName(String objectTypeName) {
		this.objectTypeName = objectTypeName;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getFormulaObjectId() {
		return formulaObjectId;
	}

	public void setFormulaObjectId(String formulaObjectId) {
		this.formulaObjectId = formulaObjectId;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}


	public String[] getDimensionIds() {
		return dimensionIds;
	}

	public void setDimensionIds(String[] dimensionIds) {
		this.dimensionIds = dimensionIds;
	}

	public String[] getExcludedDimensionIds() {
		return excludedDimensionIds;
	}

	public void setExcludedDimensionIds(String[] excludedDimensionIds) {
		this.excludedDimensionIds = excludedDimensionIds;
	}

	public String[][] getMemberIds() {
		return memberIds;
	}

	public void setMemberIds(String[][] memberIds) {
		this.memberIds = memberIds;
	}

	public String[][] getReadMemberIds() {
		return readMemberIds;
	}

	public void setReadMemberIds(String[][] readMemberIds) {
		this.readMemberIds = readMemberIds;
	}

	public String[][] getExcludedMemberIds() {
		return excludedMemberIds;
	}

	public void setExcludedMemberIds(String[][] excludedMemberIds) {
		this.excludedMemberIds = excludedMemberIds;
	}

	public String[] getCurrencyIds() {
		return currencyIds;
	}

	public void setCurrencyIds(String[] currencyIds) {
		this.currencyIds = currencyIds;
	}

	public double[] getNewValues() {
		return newValues;
	}

	public void setNewValues(double[] newValues) {
		this.newValues = newValues;
	}




	/**
	 * Mixes the fields in a fixed order with multiplier 31, adding 0 for a null string; a null
	 * array also adds 0 through Arrays.hashCode. With every field null, the result is 31 to the
	 * twelfth power, wrapped to int.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((formulaObjectId == null) ? 0 : formulaObjectId.hashCode());
		result = prime * result
				+ ((objectId == null) ? 0 : objectId.hashCode());
		result = prime * result
				+ ((objectTypeName == null) ? 0 : objectTypeName.hashCode());
		result = prime * result
				+ ((virtualCubeId == null) ? 0 : virtualCubeId.hashCode());
		result = prime * result + Arrays.hashCode(currencyIds);
		result = prime * result + Arrays.hashCode(dimensionIds);
		result = prime * result + Arrays.hashCode(excludedDimensionIds);
		// The two-dimensional selections use deepHashCode so equal contents held in different
		// inner arrays hash alike, matching deepEquals in equals.
		result = prime * result + Arrays.deepHashCode(excludedMemberIds);
		result = prime * result + Arrays.deepHashCode(memberIds);
		result = prime * result + Arrays.hashCode(newValues);
		result = prime * result + Arrays.deepHashCode(readMemberIds);
		result = prime * result + ((tableId == null) ? 0 : tableId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match: an instance of a subclass is never equal to a plain
		// CPSBaseCubeWriteback, even with identical fields, which keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		CPSBaseCubeWriteback other = (CPSBaseCubeWriteback) obj;
		// Each string field follows the same pattern: both null counts as equal, only one null as
		// unequal, otherwise String.equals, which is case-sensitive.
		if (formulaObjectId == null) {
			if (other.formulaObjectId != null)
				return false;
		} else if (!formulaObjectId.equals(other.formulaObjectId))
			return false;
		if (objectId == null) {
			if (other.objectId != null)
				return false;
		} else if (!objectId.equals(other.objectId))
			return false;
		if (objectTypeName == null) {
			if (other.objectTypeName != null)
				return false;
		} else if (!objectTypeName.equals(other.objectTypeName))
			return false;
		if (virtualCubeId == null) {
			if (other.virtualCubeId != null)
				return false;
		} else if (!virtualCubeId.equals(other.virtualCubeId))
			return false;
		if (!Arrays.equals(currencyIds, other.currencyIds))
			return false;
		if (!Arrays.equals(dimensionIds, other.dimensionIds))
			return false;
		if (!Arrays.equals(excludedDimensionIds, other.excludedDimensionIds))
			return false;
		// Element order matters: selections {"a","b"} and {"b","a"} are unequal.
		if (!Arrays.deepEquals(excludedMemberIds, other.excludedMemberIds))
			return false;
		if (!Arrays.deepEquals(memberIds, other.memberIds))
			return false;
		if (!Arrays.equals(newValues, other.newValues))
			return false;
		if (!Arrays.deepEquals(readMemberIds, other.readMemberIds))
			return false;
		if (tableId == null) {
			if (other.tableId != null)
				return false;
		} else if (!tableId.equals(other.tableId))
			return false;

		return true;
	}



    /**
     * super.toString() here is Object's, so the text ends with the class name and identity hash
     * code after the closing bracket.
     */
    @Override
	public String toString() {
		return "BaseCubeWriteback [vCubeId=" + virtualCubeId
				+ ", objectTypeName=" + objectTypeName + ", objectId=" + objectId
				+ ", formulaObjectId=" + formulaObjectId + ", tableId="
				+ tableId + ", dimensionIds="
				+ Arrays.toString(dimensionIds) + ", excludedDimensionIds="
				+ Arrays.toString(excludedDimensionIds) + ", memberIds="
				+ Arrays.toString(memberIds) + ", readMemberIds="
				+ Arrays.toString(readMemberIds) + ", excludedMemberIds="
				+ Arrays.toString(excludedMemberIds) + ", currencyIds="
				+ Arrays.toString(currencyIds) + ", newValues="
				+ Arrays.toString(newValues) + "]" + ","
				+ super.toString();
	}
}
