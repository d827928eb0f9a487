package com.ralnoro.stress.rest.services.event;

import com.ralnoro.stress.rest.services.ConfigService;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Details of an event, stored as JSON with the event. The JSON names the kind of detail in its
 * "type" property, so that reading it back makes the same class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    // The names dataLoad, dataExport and lock are written into stored JSON; renaming one leaves
    // details already stored unreadable.
    @JsonSubTypes.Type(value = DataLoadEventDetail.class, name = "dataLoad"),
    @JsonSubTypes.Type(value = DataExportEventDetail.class, name = "dataExport"),
    @JsonSubTypes.Type(value = ConfigService.LockEventDetail.class, name = "lock")
})
public interface IEventDetail {
}
