package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Presentation class for returning a Sheet and its validation status
 * 
 * 
 */
public class SheetArtifact extends Artifact {
    private static final long serialVersionUID = 5357409877806922156L;

    private JobStatus validationStatus;
    private int validationErrorsCount;
    private Timestamp validationTime;
    /**
     * Constructor for invocation by Jackson and POJOMapper 
     */
    public SheetArtifact() { }
    /**
     * Builds a sheet artifact and tags it with the object type "SheetArtifact", which the
     * no-argument constructor leaves unset.
     */
    public SheetArtifact(String name, int key, JobStatus status, 
                         int errCount, Timestamp time) {
        super(name, key);
        this.validationStatus = status;
        this.validationErrorsCount = errCount;
        this.validationTime = time;
        this.objectType="SheetArtifact";
    }
    
    /**
     * Convenience getter for sheetKey
     * @return
     */
    public int getSheetKey() {
    	// Reads the inherited artifact key, so the sheet key and the key are one value.
    	return key;
    }
    
    /**
     * Convenience setter for sheetKey
     * @param sheetKey
     */
    public void setSheetKey(int sheetKey) {
    	// Writes the inherited key, so any change here also changes what the base artifact reports
    	// as its key.
    	this.key = sheetKey;
    }
    
    /**
     * Convenience getter for sheetName
     * @return
     */
    public String getSheetName() {
    	return name;
    }
    
    /**
     * Convenience setter for sheetName
     * @param sheetName
     */
    public void setSheetName(String sheetName) {
    	// Writes the inherited name, so the sheet name and the artifact name always agree.
    	this.name = sheetName;
    }
    
    
    /**
     * Validation status for this Sheet
     * @return
     */
    public JobStatus getValidationStatus() {
        return validationStatus;
    }
    /**
     * Validation status for this Sheet
     * @param status
     */
    public void setValidationStatus(JobStatus status) {
        this.validationStatus = status;
    }
    /**
     * Number of validation errors for this Sheet
     * @return
     */
    public int getValidationErrorsCount() {
        return validationErrorsCount;
    }
    /**
     * Number of validation errors for this Sheet
     * @param errCount
     */
    public void setValidationErrorsCount(int errCount) {
        this.validationErrorsCount = errCount;
    }
    /**
     * Completion time for the validation of this sheet
     * @return
     */
    public Timestamp getValidationTime() {
        return validationTime;
    }
    /**
     * Completion time for the validation of this sheet
     * @param time
     */
    public void setValidationTime(Timestamp time) {
        this.validationTime = time;
    }
    /**
     * Kept out of JSON so the log text is not read as a property.
     */
    @JsonIgnore
    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
