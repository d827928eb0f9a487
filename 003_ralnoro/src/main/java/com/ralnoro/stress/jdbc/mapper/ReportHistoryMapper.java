/*
 * Turns one report history row into a ReportHistory, translating the stored status code through
 * JobStatus.valueOfCode.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.ReportHistory;
import com.ralnoro.stress.rest.reps.JobStatus;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ReportHistoryMapper implements RowMapper<ReportHistory> {

   @Override
   public ReportHistory mapRow(ResultSet rs, int rowNum) throws SQLException {
      ReportHistory rh = new ReportHistory(0);
      rh.setKey(rs.getInt("history_sk"));
      rh.setCreatedDTTM(rs.getTimestamp("created_dttm"));
      rh.setReportConfigKey(rs.getInt("out_gen_cfg_sk"));
      rh.setUserName(rs.getString("user_id"));
      rh.setComment(rs.getString("comment_txt"));
      rh.setIterationNum(rs.getInt("iteration_no"));
      rh.setAttachmentKey(rs.getInt("attachment_definition_sk"));
      JobStatus packStatus = JobStatus.valueOfCode(rs.getString("report_status_cd"));
      // A NotRun code is not passed on, so the status stays whatever the ReportHistory constructor
      // set; integer columns such as attachment_definition_sk read as 0 when NULL.
      if (packStatus != JobStatus.NotRun) {
         rh.setReportStatus(packStatus);
      }
      rh.setPublishedFlag(rs.getBoolean("published_flg"));
      rh.setExportedToRDMFlag(rs.getBoolean("rdm_exported_flg"));
      return rh;
   }

}
