/*
 * Reads the event history of a set of projects and attaches each event, as a LockHistory entry, to
 * its Project. getSql must run first because it fills the key-to-project map that mapRow uses to
 * find each entry's owner, so one instance serves one query at a time.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.LockHistory;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.rest.services.ConfigService;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.jdbc.core.RowMapper;

public class LockHistoryMapper implements RowMapper<LockHistory> {
    private Map<Integer, Project> keyToProject;
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The map is rebuilt on every call, and projects that share a key keep only the last one. Only
     * object_sk is filtered, so every event code for these projects is read, oldest first, which
     * is the order in which entries are added.
     */
    public String getSql(final List<Project> projects) {
        keyToProject = new HashMap<>();
        for (final Project project : projects) {
            keyToProject.put(project.getProjectKey(), project);
        }
        return "select event_cd, event_detail_txt, created_user_id, created_dttm, object_sk from event_log where "
                + Utils.toLists("object_sk", keyToProject.keySet()) + " order by created_dttm";
    }

    @Override
    public LockHistory mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        final LockHistory lh = new LockHistory();
        lh.setCreatedDTTM(rs.getTimestamp("created_dttm"));
        lh.setEventCode(EventCode.valueOfCode(rs.getString("event_cd")));
        lh.setUser(rs.getString("created_user_id"));
        String reason = rs.getString("event_detail_txt");
        if (reason != null && !reason.isEmpty()) {
            try {
                // Text that parses as a lock event detail is replaced by its detail field.
                final ConfigService.LockEventDetail detail = objectMapper.readValue(reason, ConfigService.LockEventDetail.class);
                reason = detail.getDetail();
            } catch (final Exception e) {
                // not a lock detail; keep the raw text as the reason
            }
        }
        lh.setReason(reason);
        final Project project = keyToProject.get(rs.getInt("object_sk"));
        project.addLockHistory(lh);
        return lh;
    }
}
