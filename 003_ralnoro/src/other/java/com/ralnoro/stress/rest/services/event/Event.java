/*
 * Holds one event record: its key, event code, description, user, creation time and an
 * IEventDetail payload, plus an objectKey for the object the event relates to. The accessors are
 * plain except setDescription, which caps the length of the text. The @JsonIgnore marks keep key
 * and objectKey out of Jackson's view, and toString renders the whole object through
 * Utils.toLogString.
 */
package com.ralnoro.stress.rest.services.event;

import com.ralnoro.stress.util.Utils;

import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Event
{
    private int                 key;
    private EventCode           code;
    private String              desc;
    private String              user;
    private Timestamp           createdTimeStamp;
    private IEventDetail        eventDetail;
    // for internally identifying the object to the event is related to
    private int                 objectKey;

    @JsonIgnore
    public int getKey()
    {
        return key;
    }

    public void setKey(int intkey)
    {
        key = intkey;
    }

    @JsonIgnore
    public int getObjectKey()
    {
        return objectKey;
    }

    @JsonIgnore
    public void setObjectKey(int key)
    {
        objectKey = key;
    }

    public EventCode getCode()
    {
        return code;
    }

    public void setCode(EventCode code)
    {
        this.code = code;
    }

    public String getDescription()
    {
        return desc;
    }

    public void setDescription(String desc)
    {
        // A description longer than 1024 characters is cut to its first 1021 and given "...", so
        // the stored text is exactly 1024 long; for example, 1500 characters become 1021 plus
        // three dots. Null and shorter values are stored as given.
        if (desc != null && desc.length() > 1024)
            desc = desc.substring(0, 1021) + "...";
        this.desc = desc;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public Timestamp getCreatedTimeStamp()
    {
        return createdTimeStamp;
    }

    public void setCreatedTimeStamp(Timestamp createdTime)
    {
        this.createdTimeStamp = createdTime;
    }

    public IEventDetail getEventDetail()
    {
        return eventDetail;
    }

    public void setEventDetail(IEventDetail detail)
    {
        this.eventDetail = detail;
    }

    @Override
    public String toString()
    {
        return Utils.toLogString(this);
    }
}
