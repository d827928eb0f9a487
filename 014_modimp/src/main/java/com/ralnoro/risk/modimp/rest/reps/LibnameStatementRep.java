/*
 * Carries a block of user libname statement code as a single string, along with the links for the
 * resource and a media type version.
 */
package com.ralnoro.risk.modimp.rest.reps;

import com.ralnoro.commons.rest.links.Link;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class LibnameStatementRep
{

	public static final int API_VERSION = 1;

	public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.libname.statement";

	public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

	/**
	 * 1024 * 1024 * 2 = 2,097,152.
	 */
	public static final int MAX_LENGTH = 1024 * 1024 * 2;

	@ApiModelProperty("Media type version. Supported values in the set {" + API_VERSION + "}.")
	private Integer version = API_VERSION;

	/**
	 * Stays null until setLinks is called; unlike ExportFileConversionResponseRep, no empty list
	 * is created by default.
	 */
	@ApiModelProperty(value = "Links", readOnly = true)
	private List<Link> links;

	@ApiModelProperty("User libname statements")
	private String code;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public List<Link> getLinks()
	{
		return links;
	}

	public void setLinks(List<Link> links)
	{
		this.links = links;
	}
}
