/*
 * Carries the inputs of a compare request, an import file name and a modeling system ID, plus the
 * media type version of the payload. The getters and setters read and write the fields directly,
 * with no checks.
 */
package com.ralnoro.risk.modimp.services.modelingsystem.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * REST representation of a request for comparing modeling systems.
 *
 *
 */
@ApiModel(description = "Request to compare modeling systems")
public class CompareRequestRep {

	static public final int API_VERSION = 1;
	static public final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.modeling.system.compare.request";
	/**
	 * MEDIA_TYPE_JSON is MEDIA_TYPE with "+json" appended. The version field starts at
	 * API_VERSION, 1, unless setVersion overwrites it.
	 */
	static public final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";
	
	@ApiModelProperty(value = "Media type version. Supported values in the set {"+API_VERSION+"}.", readOnly = true)
	private Integer version = API_VERSION;

	@ApiModelProperty(value = "Import file name", required = true)
	private String importFilename;


	/**
	 * This is a primitive int, so a request that omits the ID leaves it at 0 rather than null,
	 * even though the model marks it required.
	 */
	@ApiModelProperty(value = "Modeling system ID", required = true)
	private int modelingSystemId;
	

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getImportFilename()
	{
		return importFilename;
	}
	
	public void setImportFilename(String importFilename) {
		this.importFilename = importFilename;
	}

	
	public int getModelingSystemId()
	{
		return modelingSystemId;
	}

	/**
	 * The parameter is named as a key, but its value is stored in modelingSystemId.
	 */
	public void setModelingSystemId(int modelingSystemKey) {
		this.modelingSystemId = modelingSystemKey;
	}
}
