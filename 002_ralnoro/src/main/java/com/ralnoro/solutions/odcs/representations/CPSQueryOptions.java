/*
 * Carries the options of a query request as a value object that Jackson fills through the
 * annotated constructor. Each of the seventeen JSON-named parameters, plus version, is copied
 * unchanged into its field and exposed by a getter, with no setters and no checks on the values.
 * Unlike the other representations here, it extends CPSVersionRepresentation and defines no
 * media-type strings. hashCode and equals combine the superclass's result with all seventeen
 * fields, and toString lists them before the superclass's text, so the three methods have to be
 * edited together when a field is added or removed.
 */
package com.ralnoro.solutions.odcs.representations;

import com.ralnoro.solutions.representations.CPSVersionRepresentation;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown JSON properties are skipped rather than failing deserialization, so requests carrying
 * extra options still map onto this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CPSQueryOptions extends CPSVersionRepresentation {

	/**
	 * Only a version number is declared here; this class has no media-type string constants.
	 */
	public static final int MEDIA_TYPE_VERSION = 1;

	private String logRequest;
	private boolean returnAxes;
	private boolean returnSlices;
	private boolean returnCellTypes;
	private boolean returnCellTypesRollupFormulaInfo;
	private boolean returnCellTypesTimeRollupFormulaInfo;
	/**
	 * The three override arrays are separate fields, and nothing in this class checks that they
	 * have equal lengths or line up by position.
	 */
	private String[] cellTypeOverrideDimensionTypeIds;
	private String[] cellTypeOverrideOldMemberIds;
	private String[] cellTypeOverrideNewMemberIds;
	private boolean goalSeeking;
	/**
	 * Kept as a plain int. equals compares it with ==, so two masks match only when every bit
	 * matches.
	 */
	private int visibilityRulesBitMask;
	private String filterMemberCombinationRules;
	private String formSetId;
	private String formId;
	/**
	 * Both index arrays are stored by reference and are hashed and compared by their contents
	 * through the Arrays methods, not by identity.
	 */
	private int[] ignoreZeroAxisIndices;
	private int[] ignoreNaNAxisIndices;
	private boolean applyCellVisibility;

	/**
	 * Jackson deserializes through this constructor and matches each parameter to the JSON
	 * property named in its annotation. Properties missing from the payload leave object and array
	 * parameters null and primitives at false or 0, and nothing here replaces them with defaults.
	 */
	@JsonCreator
	public CPSQueryOptions(
			@JsonProperty("logRequest") 
			final String logRequest,
			@JsonProperty("returnAxes") 
			final boolean returnAxes,
			@JsonProperty("returnSlices") 
			final boolean returnSlices,
			@JsonProperty("returnCellTypes") 
			final boolean returnCellTypes,
			@JsonProperty("returnCellTypesRollupFormulaInfo") 
			final boolean returnCellTypesRollupFormulaInfo,
			@JsonProperty("returnCellTypesTimeRollupFormulaInfo") 
			final boolean returnCellTypesTimeRollupFormulaInfo,
			@JsonProperty("cellTypeOverrideDimensionTypeIds") 
			final String[] cellTypeOverrideDimensionTypeIds,
			@JsonProperty("cellTypeOverrideOldMemberIds") 
			final String[] cellTypeOverrideOldMemberIds,
			@JsonProperty("cellTypeOverrideNewMemberIds") 
			final String[] cellTypeOverrideNewMemberIds,
			@JsonProperty("goalSeeking") 
			final boolean goalSeeking,
			@JsonProperty("visibilityRulesBitMask") 
			final int visibilityRulesBitMask,
			@JsonProperty("filterMemberCombinationRules") 
			final String filterMemberCombinationRules,
			@JsonProperty("formSetId") 
			final String formSetId,
			@JsonProperty("formId")
			final String formId,
			@JsonProperty("ignoreZeroAxisIndices") 
			final int[] ignoreZeroAxisIndices,
			@JsonProperty("ignoreNaNAxisIndices") 
			final int[] ignoreNaNAxisIndices,
			@JsonProperty("applyCellVisibility") 
			final boolean applyCellVisibility, 
			@JsonProperty("version") 
			final int version) {

		this.logRequest = logRequest;
		this.returnAxes = returnAxes;
		this.returnSlices = returnSlices;
		this.returnCellTypes = returnCellTypes;
		this.returnCellTypesRollupFormulaInfo = returnCellTypesRollupFormulaInfo;
		this.returnCellTypesTimeRollupFormulaInfo = returnCellTypesTimeRollupFormulaInfo;
		this.cellTypeOverrideDimensionTypeIds = cellTypeOverrideDimensionTypeIds;
		this.cellTypeOverrideOldMemberIds = cellTypeOverrideOldMemberIds;
		this.cellTypeOverrideNewMemberIds = cellTypeOverrideNewMemberIds;
		this.goalSeeking = goalSeeking;
		this.visibilityRulesBitMask = visibilityRulesBitMask;
		this.filterMemberCombinationRules = filterMemberCombinationRules;
		this.formSetId = formSetId;
		this.formId = formId;
		this.ignoreZeroAxisIndices = ignoreZeroAxisIndices;
		this.ignoreNaNAxisIndices = ignoreNaNAxisIndices;
		this.applyCellVisibility = applyCellVisibility;
		// version goes into a field inherited from the superclass; it is not hashed or compared
		// directly in this class.
		this.version = version;
	}


	public String getLogRequest() {
		return this.logRequest; 
	}

	public boolean isReturnAxes() {
		return this.returnAxes; 
	}

	public boolean isReturnSlices() {
		return this.returnSlices; 
	}

	public boolean isReturnCellTypes() {
		return this.returnCellTypes; 
	}

	public boolean isReturnCellTypesRollupFormulaInfo() {
		return this.returnCellTypesRollupFormulaInfo; 
	}

	public boolean isReturnCellTypesTimeRollupFormulaInfo() {
		return this.returnCellTypesTimeRollupFormulaInfo; 
	}

	public String[] getCellTypeOverrideDimensionTypeIds() {
		return this.cellTypeOverrideDimensionTypeIds; 
	}

	public String[] getCellTypeOverrideOldMemberIds() {
		return this.cellTypeOverrideOldMemberIds; 
	}

	public String[] getCellTypeOverrideNewMemberIds() {
		return this.cellTypeOverrideNewMemberIds; 
	}

	public boolean isGoalSeeking() {
		return this.goalSeeking; 
	}

	public int getVisibilityRulesBitMask() {
		return this.visibilityRulesBitMask; 
	}

	public String getFilterMemberCombinationRules() {
		return this.filterMemberCombinationRules; 
	}

	public String getFormSetId() {
		return this.formSetId; 
	}

	public String getFormId() {
		return this.formId; 
	}

	/**
	 * Returns the stored array itself, not a copy, so changes made through it show up in this
	 * object's hashCode, equals and toString.
	 */
	public int[] getIgnoreZeroAxisIndices() {
		return this.ignoreZeroAxisIndices; 
	}

	public int[] getIgnoreNaNAxisIndices() {
		return this.ignoreNaNAxisIndices; 
	}

	public boolean isApplyCellVisibility() {
		return this.applyCellVisibility; 
	}

	@Override
	public int hashCode() {
		// Starts at 17 and, for each field, multiplies by 37 and adds that field's hash, letting
		// int overflow wrap. Booleans and ints are boxed for Guava's single-argument
		// Objects.hashCode, which returns 31 plus the value's hash. So returnAxes adds 1262 when
		// true and 1268 when false, and a null string adds 31.
		final int prime = 37;
		int result = 17;
		result = prime * result + super.hashCode();
		result = prime * result + com.google.common.base.Objects.hashCode(this.logRequest);
		result = prime * result + com.google.common.base.Objects.hashCode(this.returnAxes);
		result = prime * result + com.google.common.base.Objects.hashCode(this.returnSlices);
		result = prime * result + com.google.common.base.Objects.hashCode(this.returnCellTypes);
		result = prime * result + com.google.common.base.Objects.hashCode(this.returnCellTypesRollupFormulaInfo);
		result = prime * result + com.google.common.base.Objects.hashCode(this.returnCellTypesTimeRollupFormulaInfo);
		// The String and int arrays go through Arrays.hashCode so their element contents count; a
		// null array hashes to 0.
		result = prime * result + Arrays.hashCode(this.cellTypeOverrideDimensionTypeIds);
		result = prime * result + Arrays.hashCode(this.cellTypeOverrideOldMemberIds);
		result = prime * result + Arrays.hashCode(this.cellTypeOverrideNewMemberIds);
		result = prime * result + com.google.common.base.Objects.hashCode(this.goalSeeking);
		result = prime * result + com.google.common.base.Objects.hashCode(this.visibilityRulesBitMask);
		result = prime * result + com.google.common.base.Objects.hashCode(this.filterMemberCombinationRules);
		result = prime * result + com.google.common.base.Objects.hashCode(this.formSetId);
		result = prime * result + com.google.common.base.Objects.hashCode(this.formId);
		result = prime * result + Arrays.hashCode(this.ignoreZeroAxisIndices);
		result = prime * result + Arrays.hashCode(this.ignoreNaNAxisIndices);
		result = prime * result + com.google.common.base.Objects.hashCode(this.applyCellVisibility);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		// Rejects null, accepts the same reference, then requires the exact same runtime class and
		// a matching superclass before comparing fields, so the cast below cannot fail.
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (obj.getClass() != getClass()) {
			return false;
		}
		if (!super.equals(obj)) {
			return false;
		}

		final CPSQueryOptions k = (CPSQueryOptions) obj;
		// Short-circuits at the first mismatch. Guava's Objects.equal treats two null strings as
		// equal, and Arrays.equals treats two null arrays as equal but a null and an empty array
		// as different.
		return com.google.common.base.Objects.equal(this.logRequest, k.logRequest)
				&& this.returnAxes == k.returnAxes
				&& this.returnSlices == k.returnSlices
				&& this.returnCellTypes == k.returnCellTypes
				&& this.returnCellTypesRollupFormulaInfo == k.returnCellTypesRollupFormulaInfo
				&& this.returnCellTypesTimeRollupFormulaInfo == k.returnCellTypesTimeRollupFormulaInfo
				&& Arrays.equals(this.cellTypeOverrideDimensionTypeIds, k.cellTypeOverrideDimensionTypeIds)
				&& Arrays.equals(this.cellTypeOverrideOldMemberIds, k.cellTypeOverrideOldMemberIds)
				&& Arrays.equals(this.cellTypeOverrideNewMemberIds, k.cellTypeOverrideNewMemberIds)
				&& this.goalSeeking == k.goalSeeking
				&& this.visibilityRulesBitMask == k.visibilityRulesBitMask
				&& com.google.common.base.Objects.equal(this.filterMemberCombinationRules, k.filterMemberCombinationRules)
				&& com.google.common.base.Objects.equal(this.formSetId, k.formSetId)
				&& com.google.common.base.Objects.equal(this.formId, k.formId)
				&& Arrays.equals(this.ignoreZeroAxisIndices, k.ignoreZeroAxisIndices)
				&& Arrays.equals(this.ignoreNaNAxisIndices, k.ignoreNaNAxisIndices)
				&& this.applyCellVisibility == k.applyCellVisibility;
	}

	@Override
	public String toString() {
		// The builder starts with room for 150 chars and grows as needed. Arrays.toString prints a
		// null array as null and an empty one as [].
		StringBuilder sb = new StringBuilder(150);
		sb.append("QueryOptions [logRequest=").append(this.logRequest);
		sb.append(", returnAxes=").append(this.returnAxes);
		sb.append(", returnSlices=").append(this.returnSlices);
		sb.append(", returnCellTypes=").append(this.returnCellTypes);
		sb.append(", returnCellTypesRollupFormulaInfo=").append(this.returnCellTypesRollupFormulaInfo);
		sb.append(", returnCellTypesTimeRollupFormulaInfo=").append(this.returnCellTypesTimeRollupFormulaInfo);
		sb.append(", cellTypeOverrideDimensionTypeIds=").append(Arrays.toString(this.cellTypeOverrideDimensionTypeIds));
		sb.append(", cellTypeOverrideOldMemberIds=").append(Arrays.toString(this.cellTypeOverrideOldMemberIds));
		sb.append(", cellTypeOverrideNewMemberIds=").append(Arrays.toString(this.cellTypeOverrideNewMemberIds));
		sb.append(", goalSeeking=").append(this.goalSeeking);
		sb.append(", visibilityRulesBitMask=").append(this.visibilityRulesBitMask);
		sb.append(", filterMemberCombinationRules=").append(this.filterMemberCombinationRules);
		sb.append(", formSetId=").append(this.formSetId);
		sb.append(", formId=").append(this.formId);
		sb.append(", ignoreZeroAxisIndices=").append(Arrays.toString(this.ignoreZeroAxisIndices));
		sb.append(", ignoreNaNAxisIndices=").append(Arrays.toString(this.ignoreNaNAxisIndices));
		sb.append(", applyCellVisibility=").append(this.applyCellVisibility);
		// The superclass's text lands directly after applyCellVisibility, before the closing
		// bracket.
		sb.append(super.toString());
		sb.append("]");
		return sb.toString();
	}
}
