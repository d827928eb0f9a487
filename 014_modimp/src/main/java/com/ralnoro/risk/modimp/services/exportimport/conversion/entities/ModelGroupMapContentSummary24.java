/*
 * Carries a short summary of one model group map: its name, its kind as plain text rather than an
 * enum, and its entries as a list of string-to-string maps.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Fixes the written JSON field order to name, kind, then productModelGroups.
 */
@JsonPropertyOrder({"name", "kind", "productModelGroups"})
public class ModelGroupMapContentSummary24
{
	private String name;
	private String kind;
	private List<Map<String, String>> productModelGroups;

	// The no-argument constructor lets a JSON mapper build an empty instance and fill it through
	// the setters.
	public ModelGroupMapContentSummary24() {}
	
	public ModelGroupMapContentSummary24(String name, String kind, List<Map<String, String>> productModelGroups) 
	{
		this.name = name;
		this.kind = kind;
		this.productModelGroups = productModelGroups;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getKind()
	{
		return kind;
	}
	
	public void setKind(String kind)
	{
		this.kind = kind;
	}
	
	public List<Map<String, String>> getProductModelGroups()
	{
		return productModelGroups;
	}
	
	public void setProductModelGroups(List<Map<String, String>> productModelGroups)
	{
		this.productModelGroups = productModelGroups;
	}
}
