/*
 * Groups validation type items under one import status, forming the top level of the import
 * response tree: status, then export data type, then data items. Equality and hash code use
 * validationType alone, so two instances with the same status but different names or items are
 * equal. ImportResponseRep relies on this to find an existing status group with a freshly built
 * probe.
 */
package com.ralnoro.risk.modimp.services.exportimport.reps;

import com.ralnoro.risk.modimp.services.exportimport.ImportDataStatusType;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

public class ValidationTypeRep {
//---------------------------- Constants -----------------------------------------------
	
	public static final String VALIDATION_TYPE = "validationType";
	/**
	 * These constants hold the three property names as strings.
	 */
	public static final String VALIDATION_NAME = "validationName";
	public static final String VALIDATION_ITEMS = "validationItems";
	
//--------------------------- Properties -----------------------------------------------
	
	@ApiModelProperty(value="Validation type", required = true)
	private ImportDataStatusType validationType;
	@ApiModelProperty(value="Validation name", required = true)
	private String validationName;
	@ApiModelProperty(value="Validation items", required = true)
    private List<ValidationTypeItemRep> validationItems;	
	
//--------------------------- Construction ---------------------------------------------	

	/**
	 * Empty constructor
	 */
	public ValidationTypeRep() {
	}
	
	/**
	 * Starts an empty item list. The no-argument constructor leaves validationItems null, so
	 * addValidationItem fails until setValidationItems runs.
	 */
	public ValidationTypeRep(ImportDataStatusType validationType, String validationName) {
		this.validationType = validationType;
		this.validationName = validationName;
		validationItems = new ArrayList<>();
	}

//--------------------------- Methods --------------------------------------------------

	public ImportDataStatusType getValidationType() {
		return validationType;
	}

	public void setValidationType(ImportDataStatusType validationType) {
		this.validationType = validationType;
	}

	public String getValidationName() {
		return validationName;
	}

	public void setValidationName(String validationName) {
		this.validationName = validationName;
	}

	public List<ValidationTypeItemRep> getValidationItems() {
		return validationItems;
	}

	public void setValidationItems(List<ValidationTypeItemRep> validationItems) {
		this.validationItems = validationItems;
	}
	
	/**
	 * Appends with no duplicate check; the caller first looks the data type up with indexOf.
	 */
	public void addValidationItem(ValidationTypeItemRep validationTypeItem) {
		validationItems.add(validationTypeItem);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null status hashes to 31; otherwise the result is 31 + validationType.hashCode().
		result = prime * result + ((validationType == null) ? 0 : validationType.hashCode());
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
		ValidationTypeRep other = (ValidationTypeRep) obj;
		// Status is compared by identity, consistent with hashCode; validationName and
		// validationItems play no part.
		if (validationType != other.validationType)
			return false;
		return true;
	}
	

}
