/*
 * Stores and reads audit events in the EVENT_LOG table through a JdbcTemplate over the injected
 * data source. Reads filter by event code, and optionally by description, using SQL and row
 * mapping from EventMapper. Writes record the current session's user, or a localized system-user
 * text when there is no session. The stored row also gets a database timestamp and the event
 * detail serialized as JSON.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.mapper.EventMapper;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.rest.services.event.IEventDetail;

import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class EventService extends BaseService implements IEventService {

	private JdbcTemplate jdbcTemplate;
	private static final Log log = LogFactory.getLog(EventService.class);

	@Autowired
	public EventService(AtomikosNonXADataSourceBean dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public List<Event> getEvents(EventCode code) {
		// The code is bound as its toString text, so a null code fails before any query runs.
		List<Event> events = jdbcTemplate.query(EventMapper.getSql(EventMapper.EventParam.Code), new EventMapper(),
				new Object[] { code.toString() });
		return events;
	}

	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public List<Event> getEvents(EventCode code, String desc) {
		List<Event> events = jdbcTemplate.query(EventMapper.getSql(EventMapper.EventParam.Code,
				EventMapper.EventParam.Desc), new EventMapper(), new Object[] { code.toString(), desc });
		return events;
	}

	/**
	 * Convenience form: the event has only a code and description, so no detail JSON or object key
	 * is stored.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void addEvent(EventCode code, String desc) {
		Event event = new Event();
		event.setCode(code);
		event.setDescription(desc);
		addEvent(event);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void addEvent(Event event) {
		RiskSession session = RiskSessionHolder.getSession();
		// Without a session, the localized system user text in the JVM default locale is stored as
		// the creator.
		String user = ((session != null) ? session.getUser().getName() : I18NResolver.getText(
				"services.system.user.txt", Locale.getDefault()));
		String eventDetailJson = null;

		IEventDetail eventDetail = event.getEventDetail();
		// Details are optional; when absent, EVENT_DETAIL_TXT is stored as null.
		if (eventDetail != null) {
			try {
				ObjectMapper objectMapper = new ObjectMapper();
				// Any serialization failure is logged and turned into a StressException, so no row
				// is inserted.
				eventDetailJson = objectMapper.writeValueAsString(eventDetail);
			} catch (Exception e) {
				log.error("problem serializing EventDetail", e);
				throw new StressException("services.event.log.fail.serialize.json.txt");
			}
		}

		// CREATED_DTTM is set by the database's CURRENT_TIMESTAMP, not the JVM clock; the code
		// must be non-null because it is converted with toString.
		jdbcTemplate
				.update("insert into EVENT_LOG (EVENT_CD, EVENT_DESC, CREATED_USER_ID, CREATED_DTTM, EVENT_DETAIL_TXT, OBJECT_SK) values (?, ?, ?, CURRENT_TIMESTAMP, ?, ?)",
						new Object[] { event.getCode().toString(), event.getDescription(), user, eventDetailJson,
								event.getObjectKey() });
	}

}
