package com.ralnoro.risk.modimp.rest.reps;

import com.ralnoro.commons.rest.links.Link;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.springframework.util.StringUtils;

/**
 * Base class for system REST representations.
 */
public abstract class SystemSummaryRep
{
	/**
	 * Name and entityVersion are the two fields checked by hasValidNameAndVersion.
	 */
	@ApiModelProperty(value = "Name", required = true)
	private String name;

	@ApiModelProperty(value = "Version", required = true)
	private String entityVersion;

	@ApiModelProperty("Description")
	private String description;

	@ApiModelProperty("Source work group name")
	private String sourceWorkgroup;

	@ApiModelProperty("Source server name")
	private String sourceServerName;

	/**
	 * The default "3.1" applies when no release is set. The setter can replace it with null.
	 */
	@ApiModelProperty("Source Model Implementation Platform release")
	private String sourceMipRelease = "3.1";

	@ApiModelProperty("Source system name")
	private String sourceSystem;

	@ApiModelProperty("ID of the user who performed the export")
	private String exportUserId;

	@ApiModelProperty("Name of the user who performed the export")
	private String exportUserName;

	/**
	 * The timestamp is stored as a Timestamp. JSON exposes it only as the string form from
	 * getExportTimeStamp.
	 */
	@ApiModelProperty("Time of the export")
	private Timestamp exportDateTime;

	// Raw content of the system file, not serialized
	@JsonIgnore
	private byte[] rawData;

	@ApiModelProperty("Links")
	private List<Link> links;

	/**
	 * Default constructor.
	 */
	public SystemSummaryRep()
	{
	}

	/**
	 * Constructor.
	 * 
	 * @param name System name
	 * @param version System version
	 */
	public SystemSummaryRep(String name, String version)
	{
		// The version argument fills entityVersion. There is no separate media type version field
		// here.
		this.name = name;
		this.entityVersion = version;
	}

	/**
	 * Get system name.
	 * 
	 * @return System name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Set system name.
	 * 
	 * @param name System name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Get system version string.
	 * 
	 * @return System version string.
	 */
	public String getEntityVersion()
	{
		return entityVersion;
	}

	/**
	 * Set system version string.
	 * 
	 * @param version System version string. Can be <code>null</code>.
	 */
	public void setEntityVersion(String version)
	{
		this.entityVersion = version;
	}

	/**
	 * Get system's description.
	 * 
	 * @return Description string.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Set system's description.
	 * 
	 * @param description Description string.
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Get source workgroup name.
	 * 
	 * @return Source workgroup name
	 */
	public String getSourceWorkgroup()
	{
		return this.sourceWorkgroup;
	}

	/**
	 * Set source workgroup name.
	 * 
	 * @param sourceWorkgroup Workgroup name
	 */
	public void setSourceWorkgroup(String sourceWorkgroup)
	{
		this.sourceWorkgroup = sourceWorkgroup;
	}

	/**
	 * Get source server name.
	 * 
	 * @return Source server name
	 */
	public String getSourceServerName()
	{
		return this.sourceServerName;
	}

	/**
	 * Set source server name.
	 * 
	 * @param sourceServerName Server name
	 */
	public void setSourceServerName(String sourceServerName)
	{
		this.sourceServerName = sourceServerName;
	}

	/**
	 * Get source Model Implementation Platform release/version
	 * 
	 * @return source Model Implementation Platform release
	 */
	public String getSourceMipRelease()
	{
		return this.sourceMipRelease;
	}

	/**
	 * Set source Model Implementation Platform release version where that entity was exported
	 * 
	 * @param sourceMipRelease Source Model Implementation Platform release
	 */
	public void setSourceMipRelease(String sourceMipRelease)
	{
		this.sourceMipRelease = sourceMipRelease;
	}

	/**
	 * Get source external system.
	 * 
	 * @return Source external system name
	 */
	public String getSourceSystem()
	{
		return sourceSystem;
	}

	/**
	 * Set source external system.
	 * 
	 * @param sourceSystem External system name
	 */
	public void setSourceSystem(String sourceSystem)
	{
		this.sourceSystem = sourceSystem;
	}

	/**
	 * Get export user ID.
	 * 
	 * @return User ID
	 */
	public String getExportUserId()
	{
		return exportUserId;
	}

	/**
	 * Set export user ID.
	 * 
	 * @param exportUserId User ID.
	 */
	public void setExportUserId(String exportUserId)
	{
		this.exportUserId = exportUserId;
	}

	/**
	 * Get export user display name.
	 * 
	 * @return Display name.
	 */
	public String getExportUserName()
	{
		return this.exportUserName;
	}

	/**
	 * Set export user display name.
	 * 
	 * @param exportUserName Display name.
	 */
	public void setExportUserName(String exportUserName)
	{
		this.exportUserName = exportUserName;
	}

	/**
	 * Get export time stamp.
	 * 
	 * @return Export time stamp
	 */
	@ApiModelProperty("Export timestamp")
	public String getExportTimeStamp()
	{
		if (exportDateTime != null)
		{
			return com.ralnoro.commons.rest.util.Timestamp.timestamp(exportDateTime);
		} else
		{
			return null;
		}
	}

	/**
	 * Set the export time stamp.
	 * 
	 * @param exportDateTime Export time stamp.
	 */
	public void setExportTimeStamp(String exportDateTime)
	{
		// Null clears the date. A non-null string that cannot be parsed throws from the parser,
		// and then the field is not changed. Precision is reduced to milliseconds.
		this.exportDateTime = exportDateTime != null
				? new Timestamp(com.ralnoro.commons.rest.util.Timestamp.parseTimestampAsDateTime(exportDateTime).getMillis()) : null;
	}

	/**
	 * Get export timestamp.
	 * 
	 * @return Export timestamp
	 */
	@JsonIgnore
	public Timestamp getExportDateTime()
	{
		return this.exportDateTime;
	}

	/**
	 * Set export timestamp.
	 * 
	 * @param exportDateTime Export timestamp
	 */
	public void setExportDateTime(Timestamp exportDateTime)
	{
		this.exportDateTime = exportDateTime;
	}

	/**
	 * Check that system instance has valid name and system version.
	 * 
	 * @return <code>true</code> if system has valid name and version.
	 */
	protected boolean hasValidNameAndVersion()
	{
		// isEmpty treats both null and "" as invalid, so the name and the version must each be
		// non-empty.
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

	/**
	 * Get the raw system data.
	 * 
	 * @return byte[] Raw system data.
	 */
	public byte[] getRawData()
	{
		return rawData;
	}

	/**
	 * Set the raw system data.
	 * 
	 * @param rawData Raw system data.
	 */
	public void setRawData(byte[] rawData)
	{
		this.rawData = rawData;
	}

	/**
	 * @param links List of the links
	 */
	public void setLinks(List<Link> links)
	{
		this.links = links;
	}

	/**
	 * @return List of the links.
	 */
	public List<Link> getLinks()
	{
		return links;
	}
}
