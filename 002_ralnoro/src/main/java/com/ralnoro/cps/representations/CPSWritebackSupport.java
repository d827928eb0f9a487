/*
 * Carries the writeback inputs as a JSON-mapped value object. Jackson builds it in one of two
 * ways: through the no-argument constructor and the setters, or through the property constructor,
 * whose arguments are bound by name; unknown JSON properties are ignored. equals and hashCode both
 * start from the base-class result. They then compare arrays by content and the remaining fields
 * null-safely.
 */
package com.ralnoro.cps.representations;

import com.google.common.base.Objects;
import com.ralnoro.solutions.odcs.representations.CPSMemberSelectionHierarchyRule;
import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An object containing all of the information necessary to determine whether or not a dimension, hierarchy, or
 * member should be writeback-enabled. This object contains information from both a project and a table.
 */

@JsonIgnoreProperties(ignoreUnknown=true)
public class CPSWritebackSupport extends CPSBaseRepresentation {
    public static final int MEDIA_TYPE_VERSION = 1;
	public static final String MEDIA_TYPE_BASE_VALUE="application/vnd.sas.planning.cube.writeback.support";
	/**
	 * The JSON media type is the base value with the structured-syntax suffix "+json" appended.
	 */
	public static final String MEDIA_TYPE_JSON_VALUE=MEDIA_TYPE_BASE_VALUE+"+json";
	public static final String MEDIA_TYPE_COLLECTTION = "application/vnd.sas.collection+json";
	
    private int applicationId;
    private int token;
    private String userId;
    /**
     * The constructor, setters and getters pass arrays and lists through by reference without
     * copying. A later change to the caller's array therefore shows up in this object's equals,
     * hashCode and toString.
     */
    private String[] tableIds;
    private List<Map<String, CPSMemberSelectionHierarchyRule>> memberSelectionHierarchyRulesByDimensionType;
    private boolean[] writeToParentEnabled;
    private List<Set<String>> dimensionTypesNotInTable;
	
    @JsonCreator
    public CPSWritebackSupport() {
        super();
    }

    /**
     * Each argument takes the JSON property of the same name, and version is included so it
     * survives a round trip.
     */
    @JsonCreator
    public CPSWritebackSupport(
            @JsonProperty("applicationId")
            int applicationId,
            @JsonProperty("token")
            int token, 
            @JsonProperty("userId")
            String userId,
            @JsonProperty("tableIds")
            String[] tableIds,
            @JsonProperty("memberSelectionHierarchyRulesByDimensionType")
            List<Map<String, CPSMemberSelectionHierarchyRule>> memberSelectionHierarchyRulesByDimensionType,
            @JsonProperty("writeToParentEnabled")
            boolean[] writeToParentEnabled,
            @JsonProperty("dimensionTypesNotInTable")
            List<Set<String>> dimensionTypesNotInTable,
            @JsonProperty("version")
            int version) {
        super();
        this.applicationId = applicationId;
        this.token = token;
        this.userId = userId;
        this.tableIds = tableIds;
        this.memberSelectionHierarchyRulesByDimensionType = memberSelectionHierarchyRulesByDimensionType;
        this.writeToParentEnabled = writeToParentEnabled;
        this.dimensionTypesNotInTable = dimensionTypesNotInTable;
        // version is not declared in this class, so it is an inherited field; here only this
        // constructor assigns it.
        this.version = version;
    }

    public int getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(int applicationId) {
        this.applicationId = applicationId;
    }

    public int getToken() {
        return token;
    }

    public void setToken(int token) {
        this.token = token;
    }
    
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String[] getTableIds() {
        return tableIds;
    }

    public void setTableIds(String[] tableIds) {
        this.tableIds = tableIds;
    }

    public List<Map<String, CPSMemberSelectionHierarchyRule>> getMemberSelectionHierarchyRulesByDimensionType() {
        return memberSelectionHierarchyRulesByDimensionType;
    }

    public void setMemberSelectionHierarchyRulesByDimensionType(
            List<Map<String, CPSMemberSelectionHierarchyRule>> memberSelectionHierarchyRulesByDimensionType) {
        this.memberSelectionHierarchyRulesByDimensionType = memberSelectionHierarchyRulesByDimensionType;
    }

    public boolean[] getWriteToParentEnabled() {
        return writeToParentEnabled;
    }

    public void setWriteToParentEnabled(boolean[] writeToParentEnabled) {
        this.writeToParentEnabled = writeToParentEnabled;
    }

    public List<Set<String>> getDimensionTypesNotInTable() {
        return dimensionTypesNotInTable;
    }

    public void setDimensionTypesNotInTable(List<Set<String>> dimensionTypesNotInTable) {
        this.dimensionTypesNotInTable = dimensionTypesNotInTable;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Each field is folded in as result = 31 * result + h, in a fixed order. Arrays use
        // Arrays.hashCode, so content decides the hash, which matches the Arrays.equals checks in
        // equals.
        int result = super.hashCode();
        result = prime * result + applicationId;
        // This is Guava's varargs Objects.hashCode, so a null list hashes as the hash of a
        // one-element array holding null: 31 * 1 + 0 = 31, with no exception.
        result = prime * result + Objects.hashCode(dimensionTypesNotInTable);
        result = prime * result + Arrays.hashCode(writeToParentEnabled);
        result = prime * result + Objects.hashCode(memberSelectionHierarchyRulesByDimensionType);
        result = prime * result + Arrays.hashCode(tableIds);
        result = prime * result + token;
        result = prime * result + (userId == null ? 0 : userId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The base-class check runs first, so inherited state must match before any field of this
        // class is compared.
        if (!super.equals(obj))
            return false;
        // getClass is used instead of instanceof, so an instance of a subclass never equals an
        // instance of this class.
        if (getClass() != obj.getClass())
            return false;
        CPSWritebackSupport other = (CPSWritebackSupport) obj;
        if (applicationId != other.applicationId)
            return false;
        if (!Objects.equal(dimensionTypesNotInTable, other.dimensionTypesNotInTable))
            return false;
        if (!Arrays.equals(writeToParentEnabled, other.writeToParentEnabled))
            return false;
        if (!Objects.equal(memberSelectionHierarchyRulesByDimensionType,
                other.memberSelectionHierarchyRulesByDimensionType))
            return false;
        if (!Arrays.equals(tableIds, other.tableIds))
            return false;
        if (token != other.token)
            return false;
        // A null userId equals only another null userId.
        if (userId == null) {
            if (other.userId != null)
                return false;
        } else if (!userId.equals(other.userId))
            return false;
        return true;
    }

    /**
     * A null list field is shown as null.
     */
    @Override
    public String toString() {
        // Arrays are printed element by element with Arrays.toString. The label at the start is
        // WritebackSupport as written, not the class name.
        return "WritebackSupport [applicationId=" + applicationId + ", token=" + token + ", userId=" + userId
                + ", tableIds=" + Arrays.toString(tableIds) + ", memberSelectionHierarchyRulesByDimensionType="
                + String.valueOf(memberSelectionHierarchyRulesByDimensionType) + ", writeToParentEnabled=" + Arrays.toString(writeToParentEnabled) + ", dimensionTypesNotInTable=" + String.valueOf(dimensionTypesNotInTable)
                + "]";
    }
}
