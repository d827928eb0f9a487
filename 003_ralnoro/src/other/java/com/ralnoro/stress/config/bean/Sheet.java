/*
 * Serializable bean for a sheet in a project. It holds the sheet's key and name, its category, the
 * owning project key, and a validation status and time. The property order annotation makes
 * Jackson write sheetKey and sheetName first, with the remaining properties after them.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.rest.reps.JobStatus;

import java.io.Serializable;
import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
@JsonPropertyOrder(value = {"sheetKey", "sheetName", "scenarios"})
public class Sheet implements Serializable {
	private static final long serialVersionUID = -8323366679283522724L;
	private int sheetKey;
	private String sheetName;
	private SheetCategory category;
	private int projectKey;
	private JobStatus validationStatus;
	private Timestamp validationTime;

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
		// Shows only the key and name, for example "Sheet : key = 7 name = Q1"; getSimpleName
		// gives a subclass's own name.
		return (getClass().getSimpleName() + " : key = " + this.sheetKey + " name = " + this.sheetName);
	}

	public void setValidationStatus(JobStatus validationStatus) {
		this.validationStatus = validationStatus;
	}

	public JobStatus getValidationStatus() {
		return this.validationStatus;
	}


	public void setValidationTime(Timestamp validationTime) {
		this.validationTime = validationTime;
	}

	public Timestamp getValidationTime() {
		return this.validationTime;
	}
}
