/*
 * Carries application-wide settings to the client: a media type version, a URL string and a list
 * of modeling system source names, each reached through a plain getter and setter.
 */
package com.ralnoro.risk.modimp.rest.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Global settings REST representation
 */
@ApiModel(description = "Global settings for the application")
public class GlobalSettingsRep
{
	/**
	 * Used both as the default of version and in the text of its API property.
	 */
	public static final int API_VERSION = 1;

	public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.global.settings";

	public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

	/**
	 * Defaults to API_VERSION, but unlike the other reps with a version field this class has a
	 * public setter, so the value can be replaced.
	 */
	@ApiModelProperty(value = "Media type version. Supported values in the set {" + API_VERSION + "}.", readOnly = true)
	private Integer version = API_VERSION;

	/**
	 * Server context for SAS Studio REST API calls
	 */
	@ApiModelProperty("SAS Studio REST API url")
	private String sasStudioUrl;

	/**
	 * List of the modeling system sources
	 */
	@ApiModelProperty("Modeling system sources")
	private List<String> modelingSystemSources;

	public Integer getVersion()
	{
		return version;
	}

	public void setVersion(Integer version)
	{
		this.version = version;
	}

	public String getSasStudioUrl()
	{
		return sasStudioUrl;
	}

	public void setSasStudioUrl(String sasStudioUrl)
	{
		this.sasStudioUrl = sasStudioUrl;
	}

	public List<String> getModelingSystemSources()
	{
		return modelingSystemSources;
	}

	public void setModelingSystemSources(List<String> modelingSystemSources)
	{
		// The list is stored as given, so changes made later by the caller show up in this rep.
		this.modelingSystemSources = modelingSystemSources;
	}
}
