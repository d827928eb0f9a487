/*
 * Builds queries over the event log and maps each row into an Event, including its optional JSON
 * detail. getSql picks equality filters by EventParam, and the caller must bind one value per
 * filter, in the order the params were passed.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.rest.services.event.IEventDetail;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.jdbc.core.RowMapper;

public class EventMapper implements RowMapper<Event> {
    private static final Log log = LogFactory.getLog(EventMapper.class);
    private ObjectMapper objectMapper = new ObjectMapper();

    public enum EventParam {
        Code, Desc
    };

    /**
     * Filters are joined with and behind a single where; for example getSql(Desc, Code) gives
     * 'select * from event_log where event_desc = ? and event_cd = ? order by created_dttm desc',
     * and with no params every row is read.
     */
    public static String getSql(final EventParam... params) {
        String where = "";
        for (final EventParam param : params) {
            if (where.length() == 0) {
                where += " where ";
            } else {
                where += " and ";
            }
            switch (param) {
                case Code:
                    where += "event_cd = ?";
                    break;
                case Desc:
                    where += "event_desc = ?";
                    break;
                default:
                    break;
            }
        }
        return "select * from event_log" + where + " order by created_dttm desc";
    }

    @Override
    public Event mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        final Event evt = new Event();
        evt.setKey(rs.getInt("event_log_sk"));
        // Enum valueOf matches constant names exactly and throws IllegalArgumentException for any
        // stored code with no such name.
        evt.setCode(EventCode.valueOf(rs.getString("event_cd")));
        evt.setDescription(rs.getString("event_desc"));
        evt.setUser(rs.getString("created_user_id"));
        evt.setCreatedTimeStamp(rs.getTimestamp("created_dttm"));
        IEventDetail eventDetail = null;
        final String eventDetailStr = rs.getString("event_detail_txt");
        if (eventDetailStr != null && !eventDetailStr.isEmpty()) {
            try {
                // Null or empty text leaves the detail null; a parse failure is logged with its
                // cause and leaves mapRow as a StressException carrying a message key.
                eventDetail = objectMapper.readValue(eventDetailStr, IEventDetail.class);
            } catch (final Exception e) {
                log.error("problem deserializing EventDetail", e);
                throw new StressException("services.event.log.fail.deserialize.json.txt");
            }
        }
        evt.setEventDetail(eventDetail);
        evt.setObjectKey(rs.getInt("object_sk"));
        return evt;
    }

}
