package com.ralnoro.stress.config.bean;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Basic sheet bean, holding the sheet's validation state and its CPS scope information.
 */
@JsonSerialize
@JsonPropertyOrder( { "sheetKey", "sheetName", "scenarios" })
public class Sheet implements Serializable {

    private static final long serialVersionUID = -8323366679283522724L;
    private int sheetKey;
    private String sheetName;
    private SheetCategory category;
    private int projectKey;

    // May be null until a validation has been recorded; no default status is assigned.
    private com.ralnoro.stress.rest.reps.JobStatus validationStatus; 
    private java.sql.Timestamp validationTime;

    // CPS scope bean 
    private String cpsScopeCode;
    private String cpsScopeId;
    private java.util.Date startDate;
    private java.util.Date endDate;

    public SheetCategory getCategory() {
        return this.category;
    }

    public void setCategory(SheetCategory category) {
        this.category = category;
    }

    public int getProjectKey() {
        return this.projectKey;
    }

    public void setProjectKey(int projectKey) {
        this.projectKey = projectKey;
    }

    public int getSheetKey() {
        return this.sheetKey;
    }

    public void setSheetKey(int sheetKey) {
        this.sheetKey = sheetKey;
    }

    public String getSheetName() {
        return this.sheetName;
    }

    public void setSheetName(String name) {
        this.sheetName = name;
    }

    @Override
    public String toString() {
        // Only the key and name appear here; the validation state and the scope fields are left
        // out of the log text.
        return this.getClass().getSimpleName() + " : key = " + this.sheetKey + " name = " + this.sheetName;
    }
    /**
     * Set the validation status
     * @param validationStatus the validation status
     */
    public void setValidationStatus(com.ralnoro.stress.rest.reps.JobStatus validationStatus) {
        this.validationStatus = validationStatus;
    }
    /**
     * Get the validation status of the sheet
     * @return the validation status
     */
    public com.ralnoro.stress.rest.reps.JobStatus getValidationStatus() {
        return this.validationStatus;
    }

    /**
     * Set the validation time
     * @param validationTime the validation time of the sheet
     */
    public void setValidationTime(java.sql.Timestamp validationTime) {
        this.validationTime = validationTime;
    }

    /**
     * @see java.sql.Timestamp
     * @return validation time of the sheet
     */
    public java.sql.Timestamp getValidationTime() {
        return validationTime;
    }

    /**
     * @return CPS scope code
     */
    @JsonIgnore
    public String getCPSScopeCode() {
        // Kept out of JSON output by the annotation above; the start and end dates, which have no
        // such annotation, are still serialized.
        return this.cpsScopeCode;
    }

    public void setCPSScopeCode(String cpsScopeCode) {
        this.cpsScopeCode = cpsScopeCode;
    }

    /**
     * @return CPS scope Id
     */
    @JsonIgnore
    public String getCPSScopeId() {
        // Like the scope code, this is excluded from JSON output but still carried by Java
        // serialization.
        return this.cpsScopeId;
    }

    public void setCPSScopeId(String cpsId) {
        this.cpsScopeId = cpsId;
    }

    /**
     * @return CPS scope start date
     */
    public java.util.Date getStartDate() {
        return startDate;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startDate = startDate;
    }

    /**
     * @return CPS scope end date
     */
    public java.util.Date getEndDate() {
        return endDate;
    }

    public void setEndDate(java.util.Date endDate) {
        this.endDate = endDate;
    }
}
