/*
 * Reads and writes rows of the EVENT_LOG table through Spring JDBC templates built over one
 * Atomikos non-XA data source. Reads run positional queries whose SQL and row mapping come from
 * EventMapper. Writes stamp each event with the session user and the current time, serialize any
 * detail object to JSON, insert the row and copy the generated key back onto the same Event. The
 * constructor also publishes the instance through a public static field.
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

import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class EventService extends BaseService implements IEventService {

	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	
    private static final Log log = LogFactory.getLog(EventService.class);
    /**
     * Set by the constructor, so it is null until an instance is built and refers to the last one
     * built if there are several.
     */
    public static IEventService eventService;

	@Autowired
	public EventService(AtomikosNonXADataSourceBean dataSource) {
		// Both templates wrap the one data source passed in; the reads use the positional template
		// and the insert uses the named-parameter one.
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		eventService = this;
	}
	
	//------------------------------------------------------------------
	// Read
	//------------------------------------------------------------------
	
	@Override
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	public List<Event> getEvents(EventCode code) {
		// SUPPORTS joins a caller's transaction if there is one and otherwise runs without one;
		// code.toString() is the only bind value, so a null code throws NullPointerException
		// before any query runs.
		List<Event> events = jdbcTemplate.query(EventMapper.getSql(EventMapper.EventParam.Code), new EventMapper(), code.toString());
		return events;
	}
	
	@Override
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	public List<Event> getEvents(EventCode code, String desc) {
		// Values bind by position, code first and then desc, in the same order the two EventParam
		// values are passed to getSql.
		List<Event> events = jdbcTemplate.query(EventMapper.getSql(EventMapper.EventParam.Code, EventMapper.EventParam.Desc), new EventMapper(), code.toString(), desc);
		return events;
	}

	//------------------------------------------------------------------
	// Create
	//------------------------------------------------------------------

	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public Event addEvent(EventCode code, String desc) {
		Event event = new Event();
		event.setCode(code);
		event.setDescription(desc);
		// Delegating fills user, timestamp, JSON detail and key the same way for both overloads,
		// inside the transaction this method already holds.
		return addEvent(event);
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public Event addEvent(Event event) {
		RiskSession session = RiskSessionHolder.getSession();
		// With no session, the user is the localized system-user text for the JVM default locale.
		event.setUser(session != null
				? session.getUser().getName()
				: I18NResolver.getText("services.system.user.txt", Locale.getDefault()));
		
		// Overwrites any timestamp the caller set with the server clock at insert time.
		event.setCreatedTimeStamp(new Timestamp(System.currentTimeMillis()));
		
		IEventDetail eventDetail = event.getEventDetail();
		// A null detail leaves eventDetailJson as the caller set it.
		if (eventDetail != null) {
			try {
	            ObjectMapper objectMapper = new ObjectMapper();
	            event.setEventDetailJson(objectMapper.writeValueAsString(eventDetail));
	        } catch (Exception e) {
	            log.error("problem serializing EventDetail", e);
	            throw new StressException("services.event.log.fail.serialize.json.txt");
	        }
		}

		//NOTE: INSERT only
		String sql = "insert into EVENT_LOG (EVENT_CD, EVENT_DESC, CREATED_USER_ID, CREATED_DTTM, EVENT_DETAIL_TXT, OBJECT_SK) values " +
					"" + "(:sqlCode, :description, :user, :createdTimeStamp, :eventDetailJson, :objectKey)";
		// BeanPropertySqlParameterSource reads each named parameter from Event's getters
		// (getSqlCode, getDescription, getUser, getCreatedTimeStamp, getEventDetailJson,
		// getObjectKey), so renaming one of those properties breaks the insert at run time.
		KeyHolder keyHolder = new GeneratedKeyHolder();
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(event);
		// Naming event_log_sk asks the driver to return that generated column, and the holder
		// collects it.
		namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "event_log_sk" });  
		// The key is read back under the same column name and narrowed through Number to int, and
		// the caller's own object is returned carrying it.
		event.setKey(((Number) keyHolder.getKeys().get("event_log_sk")).intValue());

		return event;
	}
}
