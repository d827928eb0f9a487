/*
 * Declares the event-log reads by code, or by code and description, and the inserts that
 * EventService implements.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;

import java.util.List;

public interface IEventService {

	List<Event> getEvents(EventCode code);

	List<Event> getEvents(EventCode code, String desc);

	Event addEvent(EventCode code, String desc);
	
	Event addEvent(Event event);
}
