/*
 * Builds the response returned for an import: a three-level tree of validation results plus log
 * file name, created id, links and a hasImports flag. Results arrive through addFromValidations,
 * which passes each validation to addDataItem and then recomputes hasImports. They can also arrive
 * through addDataItem directly, which leaves the flag alone. addDataItem finds or creates the
 * status group, then the data type group inside it, then adds the data item. The lookups work
 * because ValidationTypeRep and ValidationTypeItemRep are equal by status and data type alone.
 */
package com.ralnoro.risk.modimp.services.exportimport.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.common.ImportDataStatusType;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Represents a response containing an import log file for an import action
 *
 */
@ApiModel(description = "Import response")
@JsonPropertyOrder({"logFilename", "items", "hasImports","links"})
public class ImportResponseRep {
	/**
	 * Supported API version
	 */
	public static final int API_VERSION = 1;	
	/**
	 * The "accept" or "content type" header.
	 */
	public static final String MEDIA_TYPE = "application/vnd.sas.modimp.export.import.response";
	/**
	 * The "accept" or "content type" header.
	 */
	public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";
	/**
	 * The version of the response.
	 */
	@ApiModelProperty(value = "Media type version. Supported values in the set {" + API_VERSION + "}.",
			readOnly = true)
	private Integer version = API_VERSION;
	// Hidden from the API model here; the same list is documented through getValidations.
	@ApiModelProperty(hidden=true, value = "Validation states", required = true)
	private List<ValidationTypeRep> items;
	@ApiModelProperty("Log name")
	private String logFilename;
	// Excluded from JSON by @JsonIgnore, unlike logFilename.
	@JsonIgnore
	private String logName;
	@ApiModelProperty(hidden=true, value = "ID of the created object")
	private Integer createdId;
	// Stays false until setHasImports() finds an imported or noConflict status, or the public
	// setter sets it.
	@ApiModelProperty("If true some/all objects were imported")
	private boolean hasImports = false;
	/**
	 * Links
	 */
	@ApiModelProperty("Links")
	private List<Link> links = new ArrayList<>();

	
	// Creating the list here lets addDataItem call indexOf and add on it without a null check.
	public ImportResponseRep() {
		items = new ArrayList<>();
	}
	
	public List<ValidationTypeRep> getItems() {
		return items;
	}
	public void setItems(List<ValidationTypeRep> items) {
		this.items = items;
	}
	
	// getItems/setItems and getValidations/setValidations read and write the same list.
	@ApiModelProperty(value = "Validation states", required = true)
	public List<ValidationTypeRep> getValidations() {
		return items;
	}
	public void setValidations(List<ValidationTypeRep> items) {
		this.items = items;
	}
	
	public void addFromValidations(List<ImportDataValidationRep> importValidations) {
		for (ImportDataValidationRep importValidation : importValidations) {
			addDataItem(importValidation.getAnnotatedIdentifier(), importValidation.getEntityToImport(),
					importValidation.getImportStateMessage(), importValidation.getImportStateType(), 
					importValidation.getImportStateTypeName(), importValidation.getDataType(), 
					importValidation.getDataTypeName(), importValidation.getComparisons());
		}
		// Runs after all items are added so the scan sees every status group. It can only set the
		// flag to true, never clear it.
		setHasImports();
	}
	
	public void addDataItem(String identifier, Object entityToImport, String validationMessage, 
			ImportDataStatusType validationType, String validationName,
			ExportDataType dataType, String dataTypeName, List<RepComparisonRep> comparisons) {
		ValidationDataItemRep dataItem = new ValidationDataItemRep(identifier, entityToImport, validationMessage);
		dataItem.setComparisons(comparisons);
		// Probe built only for the lookup. If a group with the same status already exists, the
		// validationName passed here is dropped and the first stored name is kept.
		ValidationTypeRep valType = new ValidationTypeRep(validationType, validationName); 
		int index = items.indexOf(valType);
		// if validation status exists
		if (index != -1) {
			// get existing status
			ValidationTypeRep existValType = items.get(index);
			// Probe for the data type group. When a match is found it is replaced by the stored
			// instance, so new items land in the list already in the tree.
			ValidationTypeItemRep valTypeItem = new ValidationTypeItemRep(dataType, dataTypeName);
			index = existValType.getValidationItems().indexOf(valTypeItem);
			// if exists data type with the status
			if (index != -1) {
				// get existing data type and try to find data item with the identifier
				valTypeItem = existValType.getValidationItems().get(index);
				// Whether dataItem counts as present depends on ValidationDataItemRep's equals.
				index = valTypeItem.getDataItems().indexOf(dataItem);
				if (index == -1) {
					// add data item - does not exists
					valTypeItem.addDataItem(dataItem);
				} else {
					// A hidden entity's item is added even when an equal one exists, so the group
					// can hold repeats of it.
					if (dataItem.isEntityHidden()) {
						// if entity is hidden, add in any case
						valTypeItem.addDataItem(dataItem);
					}
				}

			} else {
				// add data type with data item start with status - does not exists
				existValType.addValidationItem(valTypeItem);
				index = valTypeItem.getDataItems().indexOf(dataItem);
				if (index == -1) {
					// add data item - does not exists
					valTypeItem.addDataItem(dataItem);
				} else {
					if (dataItem.isEntityHidden()) {
						valTypeItem.addDataItem(dataItem);
					}
				}
			}
		} else {
			// add status, data type with data item - does not exists
			ValidationTypeItemRep valTypeItem = new ValidationTypeItemRep(dataType, dataTypeName);
			valTypeItem.addDataItem(dataItem);
			valType.addValidationItem(valTypeItem);
			// Example: the first call for status imported and type X creates imported > X >
			// [item]. A second call with imported and type Y adds Y beside X under the same
			// status.
			items.add(valType);
		}
	}
	
	public String getLogFilename() {
		return logFilename;
	}
	public void setLogFilename(String logFilename) {
		this.logFilename = logFilename;
	}
	public String getLogName() {
		return logName;
	}
	public void setLogName(String logName) {
		this.logName = logName;
	}
	public Integer getCreatedId() {
		return createdId;
	}
	public void setCreatedId(Integer createdId) {
		this.createdId = createdId;
	}
	public boolean isHasImports() {
		return hasImports;
	}
	public void setHasImports(boolean hasImports) {
		this.hasImports = hasImports;
	}
	private void setHasImports() {
		for (ValidationTypeRep type : items) {
			ImportDataStatusType statusType = type.getValidationType();
			// Only imported and noConflict count as imports; any other status leaves the flag as
			// it was.
			if (statusType == ImportDataStatusType.imported || statusType == ImportDataStatusType.noConflict) {
				hasImports = true;
				break;
			}
		}
	}
	public Integer getVersion() {
		return version;
	}
	public void setVersion(Integer version) {
		this.version = version;
	}
	public void setLinks(List<Link> links) {
		this.links = links;
	}
	public List<Link> getLinks() {
		return links;
	}

}
