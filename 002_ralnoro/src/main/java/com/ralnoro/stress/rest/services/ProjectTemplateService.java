/*
 * Stores project templates in a main table plus two link tables, one holding dimension keys and
 * one holding sheet template keys, through Spring JDBC. Create and update first require the Admin
 * capability and reject blank names or names that match another template regardless of case. They
 * then stamp the user and time, write the main row, write the link rows through addToSubtables,
 * and reread the result through listPts. Reading runs one query for the main rows and builds an
 * id-to-template map. Two link-table queries then fill the key lists of the mapped templates.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.ProjectTemplate;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.AccessCapability;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ProjectTemplateService extends BaseService implements IProjectTemplateService {

	/**
	 * Set by the constructor to the most recently built instance, for static access in the same
	 * way AccessControlService.accessControlService is used below.
	 */
	public static IProjectTemplateService projectTemplateService;

	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	/**
	 * Both templates wrap the same data source, so positional and named-parameter statements run
	 * against the same database.
	 */
	@Autowired
	public ProjectTemplateService(AtomikosNonXADataSourceBean dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
		namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		projectTemplateService = this;
	}
	
	/**
	 * Returns the template as reread from the database, carrying its generated id and key lists,
	 * not the object passed in.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ProjectTemplate createProjectTemplate(ProjectTemplate pt) {
		AccessControlService.accessControlService.assertCapability(AccessCapability.Admin);

		String name = pt.getName();
		if (name==null) {
			name = "";
		}
		// The trimmed copy is used for the blank and uniqueness checks, so "  " fails as empty and
		// "  Base " is checked as "Base"; the insert itself reads pt's own properties.
		name = name.trim();
		
		if (name.length()==0) {
			throw new StressException("services.project.template.name.required.txt");
		}
		
		// uniqueness by name
		int count = jdbcTemplate.queryForObject("select count(*) from project_template where upper(project_template_nm)=upper(?)", Integer.class, 
				new Object[] {name==null ? "" : name});
		// Both sides are upper-cased, so a new "base" collides with an existing "BASE".
		if (count>0) {
			throw new StressException("services.project.template.already.exists.fmt.txt", new Object[]{name});
		}
		
		// The session user becomes both creator and last updater of the new row.
		String user = RiskSessionHolder.getSession().getUser().getName();
		pt.setCreatedByUser(user);
		pt.setUpdatedByUser(user);

		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		pt.setCreatedTimestamp(timestamp);
		pt.setUpdatedTimestamp(timestamp);
		
		String sql =
		"INSERT INTO project_template (project_template_nm, project_template_desc, process_def_sk, " +
		"process_start_dt, dimension_cross_filepath_txt, created_user_id, created_dttm, updated_user_id, updated_dttm) " +
		"VALUES (:name, :description, :processDefinitionKey, " + 
		":processStartDate, :dimensionCrossingFilepath, :createdByUser, :createdTimestamp, :updatedByUser, :updatedTimestamp)";
		// Each named parameter, such as :processDefinitionKey, is resolved from pt's getter with
		// the same property name.
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(pt);
		
		KeyHolder keyHolder = new GeneratedKeyHolder();
		// Naming the key column makes the driver return the generated project_template_sk in the
		// key holder.
		namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[]{"project_template_sk"});

		// The link rows need this id, so addToSubtables can run only after the key is read and set
		// on pt.
		int id = ((Number) keyHolder.getKeys().get("project_template_sk")).intValue();
		pt.setId(id);
		addToSubtables(pt);
		return getProjectTemplate(id);
	}
	
	/**
	 * Issues one insert per list entry into each link table, so a key listed twice is inserted
	 * twice; a null or empty list adds no rows.
	 */
	private void addToSubtables(ProjectTemplate pt) {
		
		int id = pt.getId();
		List<Integer> dimKeys = pt.getDimensionKeys();
		if (dimKeys!=null && dimKeys.size()>0) {
			for (Integer dimKey : dimKeys) {
				jdbcTemplate.update("insert into project_template_x_dimension (project_template_sk, dimension_definition_sk) " +
						" VALUES (?,?)", new Object[] {id, dimKey});
			}
		}
		List<Integer> stKeys = pt.getSheetTemplateKeys();
		if (stKeys!=null && stKeys.size()>0) {
			for (Integer stKey : stKeys) {
				jdbcTemplate.update("insert into project_template_x_sheet_tpl (project_template_sk, sheet_template_sk) " +
						" VALUES (?,?)", new Object[] {id, stKey});
			}
		}
	}
	
	/**
	 * Returns null when no row has the given id.
	 */
	private ProjectTemplate getProjectTemplate(int id) {
		
		List<ProjectTemplate> pts = listPts(id);
		if (pts==null || pts.size()==0) {
			return null;
		}
		return pts.get(0);
	}
	
	/**
	 * pt must carry the id of the row to change; the returned template is reread from the
	 * database.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ProjectTemplate updateProjectTemplate(ProjectTemplate pt) {
		int id = pt.getId();
		AccessControlService.accessControlService.assertCapability(AccessCapability.Admin);

		String name = pt.getName();
		if (name==null) {
			name = "";
		}
		name = name.trim();
		
		if (name.length()==0) {
			throw new StressException("services.project.template.name.required.txt");
		}
		
		// uniqueness by name
		int count = jdbcTemplate.queryForObject(
				"select count(*) from project_template where upper(project_template_nm)=upper(?) and project_template_sk<>?", Integer.class, 
				new Object[] {name==null ? "" : name, id});
		// The project_template_sk<>? term excludes the row itself, so keeping the same name, or
		// changing only its case, passes the check.
		if (count>0) {
			throw new StressException("services.project.template.already.exists.fmt.txt", new Object[]{name});
		}
		
		// The created user and timestamp are not in the UPDATE, so they keep their stored values.
		pt.setUpdatedByUser(getUserName());
		pt.setUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
		String sql =
			"UPDATE project_template SET project_template_nm=?, project_template_desc=?, process_def_sk=?, \n" +
			"process_start_dt=?, dimension_cross_filepath_txt=?, updated_user_id=?, updated_dttm=?" +
			" where project_template_sk=?";
		jdbcTemplate.update(sql, new Object[] {
				pt.getName(), pt.getDescription(), pt.getProcessDefinitionKey(), pt.getProcessStartDate(),
				pt.getDimensionCrossingFilepath(), pt.getUpdatedByUser(), pt.getUpdatedTimestamp(), id
		});
		
		// update subtables
		// remove existing subtable rows
		jdbcTemplate.update("delete from project_template_x_sheet_tpl where project_template_sk="+id);
		// Link rows are replaced wholesale: both tables are cleared for this id and refilled from
		// pt's lists, so a null list leaves the template with no links of that kind.
		jdbcTemplate.update("delete from project_template_x_dimension where project_template_sk="+id);
		
		// add to subtables again
		addToSubtables(pt);
		return getProjectTemplate(id);
	}
	
	/**
	 * Maps one project_template row; the key lists are filled afterwards by the link-table mappers
	 * in listPts.
	 */
	private class ProjectTemplateRowMapper implements RowMapper<ProjectTemplate> {
		
		@Override
		public ProjectTemplate mapRow(ResultSet rs, int rowNum) throws SQLException {
			ProjectTemplate pt = new ProjectTemplate();
			
			pt.setId    (rs.getInt   ("project_template_sk"));
			pt.setName  (rs.getString("project_template_nm"));
			pt.setDescription(rs.getString("project_template_desc"));
			
			pt.setProcessDefinitionKey(rs.getInt("process_def_sk"));
			// getInt returns 0 for SQL NULL, so wasNull restores a missing process definition to
			// null instead of key 0.
			if (rs.wasNull())
			{
				pt.setProcessDefinitionKey(null);
			}
			
			pt.setProcessStartDate       (rs.getDate  ("process_start_dt"));
			pt.setDimensionCrossingFilepath(rs.getString("dimension_cross_filepath_txt"));

			pt.setCreatedByUser (rs.getString("created_user_id"));
			pt.setUpdatedByUser (rs.getString("updated_user_id"));
			pt.setCreatedTimestamp  (rs.getTimestamp("created_dttm"));
			pt.setUpdatedTimestamp  (rs.getTimestamp("updated_dttm"));
			
			return pt;
		}
	}
	
	//
	// List the Project Templates by the Key, and get all of the sub items
	// in our case
	// - List of Dimension Keys
	// - List of Sheet Template Keys
	//

	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public List<ProjectTemplate> listProjectTemplates() {	
		// Returns every template, each with its dimension and sheet template keys.
		return listPts(null);
	}
	/**
	 * A null id loads every template; any other id loads only that row, giving a list of zero or
	 * one.
	 */
	@SuppressWarnings("null")
	private List<ProjectTemplate> listPts(Integer id) {
		String sql;
		if (id==null) {
			sql = "select * from project_template";
		} else {
			sql = "select * from project_template where project_template_sk="+id;
		}
		List<ProjectTemplate> out = jdbcTemplate.query(sql, new ProjectTemplateRowMapper());
		// When no template was found, the link queries are skipped, so their condition is never
		// built from an empty key set.
		if (out.size()>0) {
			// The map lets each link row be attached to its template by id while the result set is
			// read, rather than querying once per template.
			Map<Integer, ProjectTemplate> ptMap = makeMap(out);
			// get sheet templates
			jdbcTemplate.query(
				"select * from project_template_x_sheet_tpl where " +
					Utils.toLists("project_template_sk", ptMap.keySet()), 
					new XSheetTemplateMapper(ptMap));

			// get dimensions
			jdbcTemplate.query(
				"select * from project_template_x_dimension where " +
					Utils.toLists("project_template_sk", ptMap.keySet()), 
					new XDimensionMapper(ptMap));
		}		
		return out;
	}
	/**
	 * Keys by id; a later template with the same id would replace an earlier one.
	 */
	private Map<Integer, ProjectTemplate> makeMap(List<ProjectTemplate> pts) {
		Map<Integer, ProjectTemplate> map = new HashMap<>();
		for (ProjectTemplate pt : pts) {
			map.put(pt.getId(), pt);
		}
		return map;
	}

	/**
	 * Used only for its side effect: each row adds its sheet template key to the owning template
	 * found in the map, and the null results are discarded.
	 */
	private class XSheetTemplateMapper implements RowMapper<Object> {		
	    private Map<Integer, ProjectTemplate> ptMap = null;
	    @SuppressWarnings("null")
		XSheetTemplateMapper(Map<Integer, ProjectTemplate> ptMap)
	    {
	        this.ptMap = ptMap;
	    }		
	    @Override
	    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
	        int sk = rs.getInt("project_template_sk");
				ProjectTemplate pt = ptMap.get(sk);
				int stSk = rs.getInt("sheet_template_sk");
				pt.addSheetTemplateKey(stSk);	        
			return null;
	    }
	}
	/**
	 * Follows the same pattern as XSheetTemplateMapper, adding each row's dimension key to the
	 * owning template.
	 */
	private class XDimensionMapper implements RowMapper<Object> {		
		private Map<Integer, ProjectTemplate> ptMap = null;
	    @SuppressWarnings("null")
		XDimensionMapper(Map<Integer, ProjectTemplate> ptMap)
	    {
	        this.ptMap = ptMap;
	    }		
	    @Override
	    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
	        int sk = rs.getInt("project_template_sk");
				ProjectTemplate pt = ptMap.get(sk);
				int dimSk = rs.getInt("dimension_definition_sk");
				pt.addDimKey(dimSk);
	        return null;
	    }
	}	

	/**
	 * Requires Admin; a null or empty list changes nothing, and only project_template rows are
	 * deleted here.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void deleteProjectTemplates(List<Integer> ids) {
		AccessControlService.accessControlService.assertCapability(AccessCapability.Admin);
		if (ids!=null && ids.size()>0) {
			// The id list becomes the operand of the IN condition through Utils.toLists with the
			// Parens mode.
			jdbcTemplate.update("delete from project_template where project_template_sk in "+Utils.toLists(ids, Utils.VM.Parens));
		}
	}
	
}
