/*
 * Describes one exported modeling system: its name and entity version, where and by whom it was
 * exported, and the entities it carries. Two versions coexist here. Version is the integer API
 * version, which starts at API_VERSION, while entityVersion is a separate string set by the
 * two-argument constructor. The export time is held as a Timestamp kept out of JSON and is
 * exchanged as a string through getExportTimeStamp and setExportTimeStamp.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({"id", "name", "version", "description", "label", "sourceWorkGroupName", "sourceServerName", "sourceMipRelease", 
		"exportedBy", "exportedByName", "exportedTimeStamp", "modifiedTimeStamp", "entities", "links"})
public class ModelingSystem24 extends SecuredMipEntityBase24
{
	// Value 1 is the starting version of every new instance until input or setVersion replaces it.
	public static final int API_VERSION = 1;
	
	private Integer	version = API_VERSION;
	private String name;
	private String entityVersion;
	private String description;
	private String label;
	private String sourceWorkGroupName;
	private String sourceServerName;
	private String sourceMipRelease;
	private String sourceSystem;
	private String exportedBy;
	private String exportedByName;
	@JsonIgnore private Timestamp exportedTime;
	private ModelingSystemEntities24 entities;
	// A Boolean wrapper, so it stays null until set, unlike the primitive loaded in
	// ModelingSystemSummary24, which starts false.
	private Boolean loaded;
	
	public ModelingSystem24() {}
	
	// Sets only name and entityVersion; version keeps API_VERSION and every other field stays
	// null.
	public ModelingSystem24(String name, String entityVersion) 
	{
		this.name = name;
		this.entityVersion = entityVersion;
	}

	@Override
	public Integer getVersion()
	{
		return version;
	}
	
	public void setVersion(Integer version)
	{
		this.version = version;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getEntityVersion()
	{
		return entityVersion;
	}
	
	public void setEntityVersion(String version)
	{
		this.entityVersion = version;
	}
	
	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getSourceWorkGroupName()
	{
		return sourceWorkGroupName;
	}

	public void setSourceWorkGroupName(String sourceWorkGroupName)
	{
		this.sourceWorkGroupName = sourceWorkGroupName;
	}

	public String getSourceServerName()
	{
		return sourceServerName;
	}

	public void setSourceServerName(String sourceServerName)
	{
		this.sourceServerName = sourceServerName;
	}

	public String getSourceMipRelease()
	{
		return sourceMipRelease;
	}
	
	public void setSourceMipRelease(String sourceMipRelease)
	{
		this.sourceMipRelease = sourceMipRelease;
	}

	public String getSourceSystem()
	{
		return sourceSystem;
	}
	
	public void setSourceSystem(String sourceSystem)
	{
		this.sourceSystem = sourceSystem;
	}
	
	public String getExportedBy()
	{
		return exportedBy;
	}

	public void setExportedBy(String exportedBy)
	{
		this.exportedBy = exportedBy;
	}
	
	public String getExportedByName()
	{
		return exportedByName;
	}

	public void setExportedByName(String exportedByName)
	{
		this.exportedByName = exportedByName;
	}
	
	@JsonIgnore  
	public Timestamp getExportedTime()
	{
		return exportedTime;
	}
	
	public void setExportedTime(Timestamp exportedTime)
	{
		this.exportedTime = exportedTime;
	}

	// Formats exportedTime with the inherited getTimeString; what comes back for a null time
	// depends on that helper.
	public String getExportTimeStamp()
	{
		return getTimeString(exportedTime);
	}

    // Parses the string with the inherited getTimeFromString and replaces exportedTime with the
    // result.
    public void setExportTimeStamp(String timestamp)
	{
		this.exportedTime = getTimeFromString(timestamp);
	}
    
	public ModelingSystemEntities24 getEntities()
	{
		return entities;
	}
	
	public void setEntities(ModelingSystemEntities24 modelingSystemEntities)
	{
		this.entities = modelingSystemEntities;
	}

	public Boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(Boolean loaded) {
		this.loaded = loaded;
	}
}
