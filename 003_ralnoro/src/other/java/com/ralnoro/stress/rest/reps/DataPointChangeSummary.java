/*
 * Summarizes data point changes as a total record count, a record count for each load source and
 * the changed values of a sheet. It has no setters, so its values are fixed at construction, and
 * JSON writes the keys in the order listed in @JsonPropertyOrder.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.config.bean.DataPointValue;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({"totalRecordCount", "worksheetRecordCount", "projectDataLoadRecordCount", "globalDataLoadRecordCount", "modelGroupRunLoadRecordCount", "sheetChanges"})
public class DataPointChangeSummary {

	int totalRecordCount=0;
	int worksheetRecordCount=0;
	int projectDataLoadRecordCount=0;
	int globalDataLoadRecordCount=0;	
	int modelGroupRunLoadRecordCount=0;
	List<DataPointValue> sheetChanges = new ArrayList<DataPointValue>();

	
	// Arguments come in a different order from the fields: the third, sheetChangesRecordCount,
	// fills worksheetRecordCount, and the sixth fills modelGroupRunLoadRecordCount. The total is
	// stored as passed and is not summed from the other counts.
	public DataPointChangeSummary(List<DataPointValue> sheetChanges, int totalRecordCount, int sheetChangesRecordCount, int projectDataLoadRecordCount, int GlobalDataLoadRecordCount, int modelGroupRunLoadRecordCount){
		// Replaces the initial empty list, so a null argument leaves sheetChanges null.
		this.sheetChanges = sheetChanges;
		this.totalRecordCount = totalRecordCount;
		this.worksheetRecordCount = sheetChangesRecordCount;
		this.modelGroupRunLoadRecordCount = modelGroupRunLoadRecordCount;
		this.projectDataLoadRecordCount = projectDataLoadRecordCount;
		this.globalDataLoadRecordCount = GlobalDataLoadRecordCount;
	}

	
	
	public List<DataPointValue> getSheetChanges() {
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
}
