/*
 * Bean for a file entry on the server. ServerItem supplies the object type, id and name, and this
 * class adds the last-update time and the size. Jackson exposes the time twice: as a Timestamp
 * under "timestamp" and as a formatted string under "timestampString".
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;

import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerFile extends ServerItem {

	private static final long serialVersionUID = -8232279993237119456L;
	public final static String SERVER_FILE_MEDIA_TYPE = "application/vnd.sas.stress.rest.server.file";

	private Timestamp updated_dttm = null;
	/**
	 * Stays -1 when no size was given, as with the no-arg constructor.
	 */
	private long size = -1;

	public ServerFile() {
		setObjectType(ObjectType.ServerFile.toString());
	}

	public ServerFile(String id, String fileName, Timestamp updated_dttm, long size) {
		setObjectType(ObjectType.ServerFile.toString());
		setId(id);
		setName(fileName);
		this.updated_dttm = updated_dttm;
		this.size = size;
	}

	@JsonProperty("timestamp")
	public Timestamp getUpdated_dttm() {
		return updated_dttm;
	}

	public void setUpdated_dttm(Timestamp updated_dttm) {
		this.updated_dttm = updated_dttm;
	}

	/**
	 * Returns null when no update time is set. Otherwise the commons Timestamp utility formats the
	 * millisecond value; this is not java.sql.Timestamp.
	 */
	@JsonProperty("timestampString")
	public String getTimestampString() {
		String str = null;
		if (updated_dttm != null) {
			str = com.ralnoro.commons.rest.util.Timestamp.headerTimestamp(updated_dttm.getTime());
		}
		return str;
	}

	@JsonProperty("size")
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

}
