/*
 * Summarises one exported modeling system for listing, adding a label, a loaded flag, an export
 * name and a content summary to SystemSummary24.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({"name", "entityVersion", "exportName", "label", "description", "sourceMipRelease", "sourceWorkgroup", "sourceServerName", 
	"exportUserId", "exportUserName", "exportTimeStamp", "loaded", "contentSummary"})
public class ModelingSystemSummary24 extends SystemSummary24
{
	private String label;
	// Primitive, so a summary starts as not loaded.
	private boolean loaded;
	private String exportName;
	private ModelingSystemContentSummary24 contentSummary;
	
	public ModelingSystemSummary24() {}
	
	// Passes name and version to the parent constructor, then stores description through the
	// inherited setter, because that constructor takes only the two values.
	public ModelingSystemSummary24(String name, String version, String description) 
	{
		super(name, version);
		
		setDescription(description);
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}

	public ModelingSystemContentSummary24 getContentSummary()
	{
		return contentSummary;
	}
	
	public void setContentSummary(ModelingSystemContentSummary24 contentSummary)
	{
		this.contentSummary = contentSummary;
	}
	
	public String getExportName()
	{
		return exportName;
	}
	
	public void setExportName(String exportName)
	{
		this.exportName = exportName;
	}
}
