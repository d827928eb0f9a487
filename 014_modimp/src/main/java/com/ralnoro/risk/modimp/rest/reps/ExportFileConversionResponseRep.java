/*
 * Holds the response to an export file conversion: a version, links, and a map from directory name
 * to that directory's string-to-string conversion results. The results are kept in a TreeMap, so
 * directory names serialize in sorted order.
 */
package com.ralnoro.risk.modimp.rest.reps;

import com.ralnoro.commons.rest.links.Link;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

@ApiModel(description = "File migration/conversion response")
public class ExportFileConversionResponseRep
{
	public static final int API_VERSION = 1;

	public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.exportfile.conversion.response";

	/**
	 * JSON form of MEDIA_TYPE, with "+json" appended.
	 */
	public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

	@ApiModelProperty(value = "Media type version. Supported values in the set {" + API_VERSION + "}.", readOnly = true)
	private Integer version = API_VERSION;

	/**
	 * Returns the map held by the instance, so changes made by callers show up in this rep.
	 */
	public Map<String, Map<String, String>> getConversionResults()
	{
		return conversionResults;
	}

	/**
	 * Taking only a TreeMap keeps the results sorted; passing null makes a later
	 * addConversionResults call throw NullPointerException.
	 */
	public void setConversionResults(TreeMap<String, Map<String, String>> conversionResults)
	{
		this.conversionResults = conversionResults;
	}

	/**
	 * Adding a directory name a second time replaces its earlier result map.
	 */
	public void addConversionResults(String directoryName, Map<String, String> conversionResult)
	{
		this.conversionResults.put(directoryName, conversionResult);
	}

	@ApiModelProperty(value = "Results of export file conversions", required = true)
	private SortedMap<String, Map<String, String>> conversionResults = new TreeMap<String, Map<String, String>>();

	@ApiModelProperty("Links")
	private List<Link> links = new ArrayList<>(0);

	public void setLinks(List<Link> links)
	{
		this.links = links;
	}

	public List<Link> getLinks()
	{
		return links;
	}

}
