/*
 * Gives entities an integer surrogate key and audit fields, and maps both to string forms for
 * JSON. The key is hidden from Jackson and shown instead through the id property, where zero means
 * unset. The update time is likewise hidden and shown as a formatted modifiedTimeStamp string. The
 * timestamp conversions pass null through in both directions. getVersion always returns null.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import com.ralnoro.risk.modimp.rest.reps.SecurityObject;

import java.sql.Timestamp;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Abstract base class for entities which have an ID and audit
 * fields for creation and last modified stamps.
 */
public abstract class SecuredMipEntityBase24 implements SecurityObject
{

	/**
	 * The surrogate key. Note this isn't serialized directly.
	 */
	@JsonIgnore
	private int sk;

	private String createdBy;

	private String modifiedBy;
	
	/**
	 * The Name of the user who created this object. 
	 */
	private String createdByName;

    /**
     * The Name of the user who last modified this object. 
     */
	private String modifiedByName;

	@JsonIgnore
	private Timestamp updatedTime;

	@Override
	public int getSk()
	{
		return sk;
	}

	public void setSk(int id)
	{
		this.sk = id;
	}

	@JsonProperty("id")
	@Nullable
	public String getId()
	{
		// Maps 0 to null, so an entity without a key serializes with no id; for example sk 42
		// gives "42".
		return sk != 0 ? String.valueOf(sk) : null;
	}

	public void setId(@Nullable String id)
	{
		// Reverses getId: null gives 0, while a non-numeric string makes Integer.parseInt throw
		// NumberFormatException. Setting "0" also gives 0, which getId then reports as null.
		this.sk = (id != null) ? Integer.parseInt(id) : 0;
	}

	@Override
	public String getCreatedBy()
	{
		return createdBy;
	}

	public void setCreatedBy(String createdBy)
	{
		this.createdBy = createdBy;
	}

	public String getModifiedBy()
	{
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy)
	{
		this.modifiedBy = modifiedBy;
	}

	public String getCreatedByName()
	{
		return createdByName;
	}

	public void setCreatedByName(String createdByName)
	{
		this.createdByName = createdByName;
	}

	public String getModifiedByName()
	{
		return modifiedByName;
	}

	public void setModifiedByName(String modifiedByName)
	{
		this.modifiedByName = modifiedByName;
	}
	
	public Timestamp getUpdatedTime()
	{
		return updatedTime;
	}

	public void setUpdatedTime( Timestamp updatedTime )
	{
		this.updatedTime = updatedTime;
	}

	public String getModifiedTimeStamp()
	{
		return getTimeString( updatedTime );
	}

	public static String getTimeString( final Timestamp time )
	{
		return time != null ? com.ralnoro.commons.rest.util.Timestamp.timestamp( time ) : null;
	}

	public void setModifiedTimeStamp( String timestamp )
	{
		updatedTime = SecuredMipEntityBase24.getTimeFromString( timestamp );
	}

	public static Timestamp getTimeFromString( final String timestamp )
	{
		// Parses the text into a date-time, takes its epoch milliseconds and wraps them in a
		// java.sql.Timestamp; null yields null instead of being parsed.
		return timestamp != null ? new Timestamp( com.ralnoro.commons.rest.util.Timestamp.parseTimestampAsDateTime( timestamp ).getMillis() ) : null;
	}

    @Override
    public Integer getVersion() {
        return null;
    }
}
