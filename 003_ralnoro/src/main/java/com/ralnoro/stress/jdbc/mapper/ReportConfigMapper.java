/*
 * Turns one report configuration row into a ReportConfig by copying each column into its setter;
 * JdbcTemplate calls mapRow once per result row.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.util.AppSettings;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ReportConfigMapper implements RowMapper<ReportConfig> {

   @Override
   public ReportConfig mapRow(ResultSet rs, int rowNum) throws SQLException {
      ReportConfig rc = new ReportConfig();
      rc.setKey(rs.getInt("out_gen_cfg_sk"));
      rc.setProjectKey(rs.getInt("project_definition_sk"));
      rc.setReportName(rs.getString("report_nm"));
      rc.setReportConfigCategoryKey(rs.getInt("category_definition_sk"));
      rc.setReportConfigCategory(rs.getString("category_definition_nm"));
      rc.setTemplate(rs.getString("template_nm"));
      rc.setGeneratorName(rs.getString("generator_nm"));
      rc.setDataName(rs.getString("data_nm"));
      // getInt yields 0 for SQL NULL, so a row with no dependent configuration carries key 0
      // rather than null.
      rc.setDependentConfigKey(rs.getInt("dependent_cfg_sk"));
      rc.setDependentTemplate(rs.getString("dependent_template_nm"));
      rc.setHidden(rs.getInt("hidden_flg"));
      rc.setOutputName(rs.getString("output_nm"));
      rc.setParms(rs.getString("output_parm_txt"));
      rc.setCreatedByUser(rs.getString("created_user_id"));
      rc.setUpdatedByUser(rs.getString("updated_user_id"));
      rc.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
      rc.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));
      // getBoolean returns false for NULL, so wasNull is checked to leave the bean's own default
      // when exportable_flg is NULL instead of forcing false.
      boolean flg = rs.getBoolean("exportable_flg");
      if (!rs.wasNull()) {
         rc.setExportable(flg);
      }
      // A NULL code leaves the landing-area setting unset; a non-null code must equal an
      // AppSettings.AppDir constant name exactly, or valueOf throws IllegalArgumentException.
      String appDirCode = rs.getString("REQ_FILE_DIR_CD");
      if (appDirCode != null) {
         rc.setRequiresLandingAreaFile(AppSettings.AppDir.valueOf(appDirCode));
      }
      return rc;
   }

}
