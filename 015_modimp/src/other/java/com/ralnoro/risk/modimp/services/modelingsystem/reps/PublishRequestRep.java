/*
 * Holds the input for publishing a modeling system. It names the run instance to publish from and
 * the export file name. It also gives the name, version and description for the published system,
 * and carries two options. Values are set through plain setters and read back unchanged, and no
 * checks are made here.
 */
package com.ralnoro.risk.modimp.services.modelingsystem.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description="Request to publish (export) modeling system")
public class PublishRequestRep {
	public static final int API_VERSION = 1;
	public static final String MEDIA_TYPE = "application/vnd.sas.modimp.modeling.system.export.request";
	/**
	 * Appending +json gives the JSON form of the request media type.
	 */
	public static final String MEDIA_TYPE_JSON = MEDIA_TYPE+"+json";
	
	@ApiModelProperty(value="Media type version. Supported values in the set {1}.", 
			readOnly=true)
	private Integer version = Integer.valueOf(API_VERSION);

	@ApiModelProperty("ID of run from which to publish modeling system")
	private int sourceRunInstanceId;

	@ApiModelProperty("File name for published modeling system")
	private String exportFilename;
	
	@ApiModelProperty("Name for published modeling system")
	private String systemName;
	
	@ApiModelProperty("Version for published modeling system")
	private String systemVersion;

	@ApiModelProperty("Description for published modeling system")
	private String systemDescription;

	@ApiModelProperty("If true post-exectuion program will be included")
	private Boolean includePostExecProgram;

	@ApiModelProperty("If true published system will be copied to the import area")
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
	 * Uses the get prefix rather than is, and bean tools accept that for a primitive boolean,
	 * pairing it with the setter under the copyToImportArea property.
	 */
	public boolean getCopyToImportArea() {
		return copyToImportArea;
	}

	public void setCopyToImportArea(boolean copyToImportArea) {
		this.copyToImportArea = copyToImportArea;
	}

}
