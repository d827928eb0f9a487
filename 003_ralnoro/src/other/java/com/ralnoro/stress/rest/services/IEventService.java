/*
 * Declares reading events by EventCode, optionally narrowed by an object key string, and adding an
 * event either from a code and message or as a whole Event.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;

import java.util.List;

/**
 * Event Services
 */
public interface IEventService {

    List<Event> getEvents(EventCode eventCode);
    List<Event> getEvents(EventCode eventCode, String objectKey);
    void addEvent(EventCode eventCode, String message);
    void addEvent(Event event);

}
