/*
 * Loads sheet definitions for a set of projects and attaches each one to its Project as it is
 * mapped. getSql must be called before the query runs, because it fills the key-to-project map
 * that mapRow reads. mapRow both returns the SheetDefinition and adds it to its owning project.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.SheetDefinition;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public class SheetDefinitionMapper implements RowMapper<SheetDefinition> {

   /**
    * Filled by getSql and read by mapRow; each getSql call replaces it, so one instance serves one
    * query at a time.
    */
   private Map<Integer, Project> keyToProject;

   public String getSql(Project project) {
      return getSql(Utils.toList(new Project[] { project }));
   }

   /**
    * Keys the projects by project key and builds a query restricted to those keys, ordered by
    * template name.
    */
   public String getSql(List<Project> projects) {
      keyToProject = new HashMap<Integer, Project>();
      for (Project project : projects) {
         keyToProject.put(project.getProjectKey(), project);
      }
      return "select st.sheet_template_sk, st.sheet_template_nm, st.sheet_template_version_txt, c.category_definition_nm, sd.project_definition_sk, sd.sheet_definition_sk"
            + " from sheet_definition sd join sheet_template st on st.sheet_template_sk = sd.sheet_template_sk"
            + " join category_definition c on c.category_definition_sk = st.category_definition_sk"
            + (!projects.isEmpty() ? " where " + Utils.toLists("sd.project_definition_sk", keyToProject.keySet()) : "")
            + " order by st.sheet_template_nm";
   }

   @Override
   public SheetDefinition mapRow(ResultSet rs, int rowNum) throws SQLException {
      SheetDefinition sd = new SheetDefinition();
      sd.setSheetTemplateKey(rs.getInt("sheet_template_sk"));
      sd.setSheetTemplateName(rs.getString("sheet_template_nm"));
      String version = rs.getString("sheet_template_version_txt");
      // The stored text "__NO__VERSION__" marks a template without a version, and in that case
      // sheetVersion is left unset.
      if (!version.equals("__NO__VERSION__")) {
         sd.setSheetVersion(version);
      }
      sd.setSheetCategory(rs.getString("category_definition_nm"));
      sd.setSheetKey(rs.getInt("sheet_definition_sk"));
      // The project is found by the row's project key, which the query's where clause limits to
      // keys placed in keyToProject.
      Project project = keyToProject.get(rs.getInt("project_definition_sk"));
      project.addSheetDefinition(sd);
      return sd;
   }
}
