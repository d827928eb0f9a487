/*
 * Abstract carrier for the identity and export metadata of an exported system: name and version,
 * source origin, who exported it and when, the raw bytes, and links. The export time is stored
 * once as a java.sql.Timestamp and exposed two ways. getExportTimeStamp and setExportTimeStamp
 * convert it to and from a string with the commons Timestamp utility for JSON. The JSON-ignored
 * getExportDateTime works on the Timestamp directly. Subclasses can call hasValidNameAndVersion to
 * require both identity fields.
 */
package com.ralnoro.risk.modimp.rest.reps;

import com.ralnoro.commons.rest.links.Link;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.springframework.util.StringUtils;

public abstract class SystemSummaryRep 
{
	// Attributes used to specify system identities

	@ApiModelProperty(value = "Name", required = true)
	private String name;

	@ApiModelProperty(value = "Version", required = true)
	private String entityVersion;

	@ApiModelProperty(value = "Description")
	private String description;

	@ApiModelProperty(value = "Source work group")
	private String sourceWorkgroup;

	@ApiModelProperty(value = "Source server name")
	private String sourceServerName;

	/**
	 * Defaults to "2.4" when no value is set or deserialized.
	 */
	@ApiModelProperty(value = "Source Model Implementation Platform release")
	private String sourceMipRelease = "2.4";

	@ApiModelProperty(value = "Source system name")
	private String sourceSystem;

	@ApiModelProperty(value = "ID of the user who performed the export")
	private String exportUserId;

	@ApiModelProperty(value = "Name of the user who performed the export")	
	private String exportUserName;

	@ApiModelProperty(value = "Time of the export")	
	private Timestamp exportDateTime;

	/**
	 * Excluded from JSON; the setter stores and the getter returns the caller's array reference
	 * without copying.
	 */
	@JsonIgnore
	private byte[] rawData;

	@ApiModelProperty(value = "Links")
	private List<Link> links;

	public SystemSummaryRep()
	{
	}

	/**
	 * The version argument is stored as entityVersion.
	 */
	public SystemSummaryRep(String name, String version)
	{
		this.name = name;
		this.entityVersion = version;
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getSourceWorkgroup()
	{
		return sourceWorkgroup;
	}

	public void setSourceWorkgroup(String sourceWorkgroup)
	{
		this.sourceWorkgroup = sourceWorkgroup;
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

	public String getExportUserId()
	{
		return exportUserId;
	}

	public void setExportUserId(String exportUserId)
	{
		this.exportUserId = exportUserId;
	}

	public String getExportUserName()
	{
		return exportUserName;
	}

	public void setExportUserName(String exportUserName)
	{
		this.exportUserName = exportUserName;
	}

	@ApiModelProperty(value = "Export timestamp")	
	public String getExportTimeStamp()
	{
		if (exportDateTime != null)
		{
			// A non-null time is formatted by the commons utility; a missing time stays null
			// instead of being formatted.
			return com.ralnoro.commons.rest.util.Timestamp.timestamp(exportDateTime);
		}
		else
		{
			return null;
		}
	}

	public void setExportTimeStamp(String exportDateTime)
	{
		// A non-null string is parsed to a date-time, and its epoch milliseconds build a new
		// Timestamp; passing null clears the time.
		this.exportDateTime = (exportDateTime != null) ? 
				new Timestamp(com.ralnoro.commons.rest.util.Timestamp.parseTimestampAsDateTime(exportDateTime).getMillis()) 
		: null;
	}

	/**
	 * Hidden from JSON so the time serializes only as the string form; both setters write the same
	 * field, so the last call wins.
	 */
	@JsonIgnore
	public Timestamp getExportDateTime() {
		return exportDateTime;
	}

	public void setExportDateTime(Timestamp exportDateTime) {
		this.exportDateTime = exportDateTime;
	}

	/**
	 * Spring's isEmpty rejects only null and "", so a name of " " with version "1" passes, while a
	 * null or "" in either field returns false.
	 */
	protected boolean hasValidNameAndVersion()
	{
		if (StringUtils.isEmpty(name))
		{
			return false;
		}

		if (StringUtils.isEmpty(entityVersion))
		{
			return false;
		}

		return true;
	}

	public byte[] getRawData()
	{
		return rawData;
	}

	public void setRawData(byte[] rawData)
	{
		this.rawData = rawData;
	}

	public void setLinks(List<Link> links)
	{
		this.links = links;
	}

	public List<Link> getLinks()
	{
		return links;
	}

}
