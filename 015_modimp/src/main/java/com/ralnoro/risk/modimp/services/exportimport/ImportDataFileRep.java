/*
 * Describes one import data file: display name, size, timestamp, full path and hypermedia links.
 * In JSON the timestamp appears only as the dateTimeStamp string, which is converted to and from
 * the stored Timestamp. The links are exposed through an explicitly annotated getter.
 */
package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Properties not listed here, such as fullName, are written after the listed ones.
 */
@JsonPropertyOrder({ "name", "size", "dateTimeStamp", "links" })
public class ImportDataFileRep
{
    public static final String IMPORT_DATA_FILE_MEDIA_TYPE = "application/vnd.sas.modimp.rest.import.data.file";

    private String name;
    private long size;
    private Timestamp timestamp;

    // The field is hidden from Jackson, but the @JsonProperty getter still emits the links.
    @JsonIgnore
    private transient List<Link> _links = new ArrayList<Link>();

    /** The full path of the file on the compute server. */
    private String fullName;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    // Hidden so the Timestamp object is not serialized directly; its string form comes from
    // getDateTimeStamp.
    @JsonIgnore
    public Timestamp getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp)
    {
        this.timestamp = timestamp;
    }

    public String getDateTimeStamp()
    {
        return timestamp != null ? com.ralnoro.commons.rest.util.Timestamp.timestamp(timestamp) : null;
    }

    // A null string clears the timestamp; otherwise the parsed date-time's millisecond value
    // becomes the new Timestamp.
    public void setDateTimeStamp(String dateTimestamp)
    {
        this.timestamp = dateTimestamp != null ? new Timestamp(
            com.ralnoro.commons.rest.util.Timestamp.parseTimestampAsDateTime(dateTimestamp).getMillis()) : null;
    }

    public void setLinks(List<Link> links)
    {
        _links = links;
    }

    // Hidden from Jackson so deserialization binds links through the List overload; a null Links
    // argument sets the list to null.
    @JsonIgnore
    public void setLinks(Links links)
    {
        this._links = links == null ? null : links.getLinks();
    }

    @JsonProperty
    public List<Link> getLinks()
    {
        return _links;
    }
}
