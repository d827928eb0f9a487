/*
 * Summarizes changed data point values together with record counts by source: worksheet, project
 * data load, global data load, model group run load and archive import. The annotation fixes the
 * JSON order with the total first and the change list last. Values are set once through the
 * constructor and read only through getters.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.config.bean.DataPointValue;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Serializable summary of data point changes with record counts by source.
 */
@JsonPropertyOrder({"totalRecordCount","worksheetRecordCount","projectDataLoadRecordCount","globalDataLoadRecordCount","modelGroupRunLoadRecordCount","archiveImportDataRecordCount","sheetChanges"})
public class DataPointChangeSummary { 
	// The fields are package-private with no setters, so code outside the package reads them only
	// through the getters.
	List<DataPointValue> sheetChanges = new ArrayList<DataPointValue>();
	int totalRecordCount = 0;
	int worksheetRecordCount = 0;
	int projectDataLoadRecordCount = 0;
	int globalDataLoadRecordCount = 0;
	int modelGroupRunLoadRecordCount = 0;
	int archiveImportDataRecordCount = 0;

	// Takes the total as given, rather than summing the per-source counts. The
	// sheetChangesRecordCount argument is stored as worksheetRecordCount, which is the name
	// written to JSON.
	public DataPointChangeSummary(List<DataPointValue> sheetChanges, int totalRecordCount, int sheetChangesRecordCount, int projectDataLoadRecordCount, int globalDataLoadRecordCount, int modelGroupRunLoadRecordCount, int archiveImportDataRecordCount) {
		this.sheetChanges = sheetChanges;
		this.totalRecordCount = totalRecordCount;
		this.worksheetRecordCount = sheetChangesRecordCount;
		this.modelGroupRunLoadRecordCount = modelGroupRunLoadRecordCount;
		this.projectDataLoadRecordCount = projectDataLoadRecordCount;
		this.globalDataLoadRecordCount = globalDataLoadRecordCount;		
		this.archiveImportDataRecordCount = archiveImportDataRecordCount;
	}

	public List<DataPointValue> getSheetChanges() {
		// Returns the list passed to the constructor itself, so changes made through it alter this
		// summary.
		return sheetChanges;
	}
	
	public int getTotalRecordCount() {
		return totalRecordCount;
	}

	public int getWorksheetRecordCount() {
		return worksheetRecordCount;
	}

	public int getModelGroupRunLoadRecordCount() {
		return modelGroupRunLoadRecordCount;
	}

	public int getProjectDataLoadRecordCount() {
		return projectDataLoadRecordCount;
	}

	public int getGlobalDataLoadRecordCount() {
		return globalDataLoadRecordCount;
	}

	public int getArchiveImportDataRecordCount() {
		return archiveImportDataRecordCount;
	}
}
