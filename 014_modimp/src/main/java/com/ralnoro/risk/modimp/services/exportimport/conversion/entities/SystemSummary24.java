package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Generic MIP Export
 * 
 * Contains system level information.
 */
public abstract class SystemSummary24
{

	private String name;

	private String entityVersion;
	
	private String description;

	/**
	 * the short name of the base workgroup on the originating system
	 */
	private String sourceWorkgroup;

	/**
	 * the server name of the primary application server on the originating
	 * system
	 */
	private String sourceServerName;

	/**
	 * Defaults to "3.1", so an export that never sets the release reports that value.
	 */
	private String sourceMipRelease = "3.1";

	private String sourceSystem;

	/**
	 * The ID of the user on the originating system that performed the export
	 */
	private String exportUserId;

	/**
	 * The name of the user on the originating system that performed the export
	 */
	private String exportUserName;

	/**
	 * timestamp of the export
	 */
	private Timestamp exportDateTime;


	/**
	 * Default constructor.
	 */
	public SystemSummary24()
	{
		
	}
	
	/**
	 * Sets only the name and entity version; every other field stays null or at its default.
	 */
	public SystemSummary24(String name, String version)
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

	@ApiModelProperty( "Export timestamp" )
	public String getExportTimeStamp()
	{
		if (exportDateTime!=null){
			return com.ralnoro.commons.rest.util.Timestamp.timestamp( exportDateTime );
		}
		return null;
	}

	/**
	 * Counterpart of getExportTimeStamp used on read: null clears the timestamp, and otherwise the
	 * string is parsed to millis. Malformed text fails inside the parser.
	 */
	public void setExportTimeStamp(String exportDateTime)
	{
		this.exportDateTime = (exportDateTime!=null) ? new Timestamp(com.ralnoro.commons.rest.util.Timestamp.parseTimestampAsDateTime(exportDateTime).getMillis()) : null ;
	}

	@JsonIgnore
	public Timestamp getExportDateTime()
	{
		return exportDateTime;
	}

	/**
	 * Sets the same field as setExportTimeStamp, so whichever is called last wins.
	 */
	public void setExportDateTime(Timestamp exportDateTime)
	{
		this.exportDateTime = exportDateTime;
	}


}
