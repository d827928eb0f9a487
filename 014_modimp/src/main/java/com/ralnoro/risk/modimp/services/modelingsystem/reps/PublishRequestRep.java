/*
 * Carries the inputs for publishing a modeling system from a run. They are the source run instance
 * ID, the export file name, and the name, version and description to give the published system.
 * Two options control whether the post-execution program is included and whether the result is
 * copied to the import area. The accessors read and write the fields with no checks, and version
 * starts at API_VERSION.
 */
package com.ralnoro.risk.modimp.services.modelingsystem.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * REST representation of a request to publish a modeling system.
 *
 *
 */
@ApiModel(description = "Request to publish (export) modeling system")
public class PublishRequestRep {

	static public final int API_VERSION = 1;
	static public final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.modeling.system.export.request";
	static public final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";
	
	@ApiModelProperty(value = "Media type version. Supported values in the set {"+API_VERSION+"}.", readOnly = true)
	private Integer version = API_VERSION;

	/**
	 * This is a primitive int, so an omitted ID reads as 0.
	 */
	@ApiModelProperty(value="ID of run from which to publish modeling system")
	private int sourceRunInstanceId;

	@ApiModelProperty(value="File name for published modeling system")
	private String exportFilename;

	@ApiModelProperty(value="Name for published modeling system")
	private String systemName;

	@ApiModelProperty(value="Version for published modeling system")
	private String systemVersion;

	@ApiModelProperty(value="Description for published modeling system")
	private String systemDescription;

	/**
	 * This is a boxed Boolean, so it can be null when absent, unlike copyToImportArea, which
	 * defaults to false.
	 */
	@ApiModelProperty(value="If true post-exectuion program will be included")
	private Boolean includePostExecProgram;

	@ApiModelProperty(value="If true published system will be copied to the import area")
	private boolean copyToImportArea;

	

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public int getSourceRunInstanceId() {
		return sourceRunInstanceId;
	}

	public void setSourceRunInstanceId(int sourceRunInstanceId) {
		this.sourceRunInstanceId = sourceRunInstanceId;
	}


	public String getExportFilename() {
		return exportFilename;
	}

	public void setExportFilename(String exportFilename) {
		this.exportFilename = exportFilename;
	}

	public String getSystemName() {
		return systemName;
	}
	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public String getSystemVersion() {
		return systemVersion;
	}
	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}

	public String getSystemDescription() {
		return systemDescription;
	}
	public void setSystemDescription(String systemDescription) {
		this.systemDescription = systemDescription;
	}


	
	public Boolean getIncludePostExecProgram() {
		return includePostExecProgram;
	}

	public void setIncludePostExecProgram(Boolean includePostExecProgram) {
		this.includePostExecProgram = includePostExecProgram;
	}

	/**
	 * The getter uses a get prefix even though the field is a primitive boolean.
	 */
	public boolean getCopyToImportArea() {
		return copyToImportArea;
	}

	public void setCopyToImportArea(boolean copyToImportArea) {
		this.copyToImportArea = copyToImportArea;
	}
}
