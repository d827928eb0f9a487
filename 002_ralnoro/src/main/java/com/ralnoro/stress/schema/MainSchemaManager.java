/*
 * Upgrades the database schema when the Spring bean is initialised, and runs data migrations tied
 * to specific schema versions. run() sets up a RollingSchemaManager with scripts from a classpath
 * folder, an optional extra folder, three SQL preprocessors and this object as listener, then
 * applies the scripts. After each applied alter file, after() checks its target version. At 3.2.0
 * the rows of data_point_value are split into one data table per project plus one table for rows
 * with no iteration, and the old table is dropped. At 3.2.1 stale dimension_member_detail rows are
 * deleted once, and a System event in the event log records that this cleanup has run.
 */
package com.ralnoro.stress.schema;

import com.ralnoro.risk.common.schema.DBCommentSQLPreprocessor;
import com.ralnoro.risk.common.schema.RollingSchemaManager;
import com.ralnoro.risk.common.schema.SchemaChangeEvent;
import com.ralnoro.risk.common.schema.SchemaChangeListener;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.rest.services.IEventService;
import com.ralnoro.stress.rest.services.dataload.Data;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.util.CaseInsensitiveSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

public class MainSchemaManager implements SchemaChangeListener
{
	private static final String DMDL_PRESERVE_EVENT_DESC = "DimensionMemberDetailPreserve";
	
	private static final Log logger = LogFactory.getLog(MainSchemaManager.class);
	private DataSource dataSource;
	private JdbcUtil jdbcUtil;
	private String extraSqlLocationProperty;
	private JdbcTemplate jdbcTemplate;
	private IEventService eventService;

	/**
	 * The JdbcTemplate is built on the same DataSource the schema manager upgrades, so the
	 * migration SQL in after() runs against the upgraded database.
	 */
	@Autowired
	public MainSchemaManager(DataSource dataSource, JdbcUtil jdbcUtil, IEventService eventService)
	{
		this.dataSource = dataSource;
		this.jdbcUtil = jdbcUtil;
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.eventService = eventService;
	}

	@PostConstruct
	public void run()
	{
		// Schema scripts are read from com/ralnoro/stress/schema, starting from baseline version
		// 2.1.0.
		RollingSchemaManager rsm = new RollingSchemaManager(dataSource, null, "com/ralnoro/stress/schema");
		rsm.setBaselineVersion("2.1.0");
		// extraSqlLocationProperty holds the name of a system property, not a path; the folder is
		// read from that property each time run() is called. An extra location is added only when
		// both the name and the property's value are non-null.
		if (extraSqlLocationProperty != null)
		{
			if (extraSqlLocationProperty != null)
			{
				String extraSqlLocation = System.getProperty(extraSqlLocationProperty);
				if (extraSqlLocation != null)
					rsm.addExtraLocation(extraSqlLocation);
			}
				
		}
		// The preprocessors and the listener are registered before rsm.run(), which applies the
		// scripts.
		rsm.addSQLPreprocessor(new DBCommentSQLPreprocessor());
		rsm.addSQLPreprocessor(new MacroSQLPreprocessor());
		rsm.addSQLPreprocessor(new LogSqlPreprocessor());
		rsm.addSchemaChangeListener(this);
		rsm.run();
		
	}

	public String getExtraSqlLocationProperty()
	{
		return extraSqlLocationProperty;
	}

	public void setExtraSqlLocationProperty(String extraSqlLocationProperty)
	{
		this.extraSqlLocationProperty = extraSqlLocationProperty;
	}

	/**
	 * Nothing is done before a change; all migration work happens in after().
	 */
	public void before(SchemaChangeEvent event) {
	}

	/**
	 * Each hook fires only when the applied file's target version equals "3.2.0" or "3.2.1"
	 * exactly; any other version does nothing. An upgrade that applies both files calls both
	 * hooks, one per event.
	 */
	public void after(SchemaChangeEvent event)
	{
		String toVersion = event.getSqlAlterFile().getToVersion();
		if (toVersion.equals("3.2.0"))
		{
			doUpgradeToRfw32();
		}
		if (toVersion.equals("3.2.1"))
		{
			doUpgradeToRfw321();
		}
	}

	boolean UPGRADE_EXISTING_DATA_VIA_REST_API_EXISTS = false;
	
	/**
	 * Reads all project ids and removes the data_point_sk default and its sequences. Then, for
	 * each project, it creates a data table through Data, copies that project's rows into it and
	 * adds indexes. It repeats this for a table that takes rows with a null iteration_sk, and only
	 * then drops data_point_value.
	 */
	private void doUpgradeToRfw32() {
		
		List<Integer> projIds = jdbcTemplate.queryForList("select project_definition_sk from project_definition", Integer.class);
		if (projIds.size() > 0) {
			if (UPGRADE_EXISTING_DATA_VIA_REST_API_EXISTS)
				return;
		}
		// On Oracle both a trigger and a column default are removed; other databases only drop the
		// column default.
		if (jdbcUtil.isOracle()) {
			jdbcTemplate.update("drop trigger  dpv_trigger");
			jdbcTemplate.update("alter table data_point_value modify data_point_sk default null");
		} else {
			jdbcTemplate.update("alter table data_point_value alter column data_point_sk drop default");
		}
		// None of the INSERTs below list data_point_sk, so the sequences that fed it are dropped.
		jdbcTemplate.update("drop sequence data_point_sk_seq");
		jdbcTemplate.update("drop sequence data_point_value_rev_num_seq");
		for (int id : projIds) {
			Data.createDataTable(id, jdbcTemplate);
			String tableName = Data.getDataTableName(id);
			// The integer id is concatenated into the SQL. The join to project_iteration limits
			// the copy to iterations of that project; for example, id 7 copies only rows whose
			// iteration belongs to project 7 into Data.getDataTableName(7). data_point_value_cd is
			// trimmed on the way.
			String sql = "INSERT INTO " + tableName + " (data_point_key, period_id, data_point_val, data_point_value_cd, iteration_sk, revision_num, " +
					"                                        property_def_sk, source_cd, source_key, source_txt, created_user_id, created_dttm) " + 
					"        select data_point_key, period_id, data_point_val, trim(data_point_value_cd), dpv.iteration_sk, revision_num, " + 
					"               property_def_sk, source_cd, source_key, source_txt, dpv.created_user_id, dpv.created_dttm " +
					"        from data_point_value dpv" +
					"        join project_iteration pi on dpv.iteration_sk=pi.iteration_sk and " + 
					"                                     pi.project_definition_sk="+id;
			jdbcTemplate.update(sql);
			// Indexes for each table are added only after its rows have been inserted.
			Data.addIndexesEtcNowThatItHasData(id, jdbcTemplate, new CaseInsensitiveSet(), true);
		}
		
		
		// A null id selects the table for rows that have no iteration; iteration_sk is left out of
		// its column list.
		Data.createDataTable(null, jdbcTemplate);
		String tableName = Data.getDataTableName(null);
		String sql = "INSERT INTO " + tableName + " (data_point_key, period_id, data_point_val, data_point_value_cd, revision_num, " +
				"                           property_def_sk, source_cd, source_key, source_txt, created_user_id, created_dttm) " + 
				"        select data_point_key, period_id, data_point_val, trim(data_point_value_cd), revision_num, " + 
				"               property_def_sk, source_cd, source_key, source_txt, created_user_id, created_dttm " +
				"        from data_point_value dpv" +
				"        where dpv.iteration_sk is null";
				jdbcTemplate.update(sql);
				Data.addIndexesEtcNowThatItHasData(null, jdbcTemplate, new CaseInsensitiveSet(), true);
		// The drop runs only after every copy; an exception in any earlier step propagates before
		// this line, so data_point_value is left in place.
		jdbcTemplate.update("drop table data_point_value");
		
	}
	
	/**
	 * Returns at once if the event log already holds the System event for this cleanup. Otherwise
	 * it selects the detail rows to remove, deletes them in one batch and then records the event.
	 */
	private void doUpgradeToRfw321()
	{
		if (hasCleanupBeenRunForGivenAction(DMDL_PRESERVE_EVENT_DESC))
			return;
	
		// filter2 unions four sets of (member, latest created_dttm): members in hierarchies not
		// used by any sheet of a project with a PROJECTLOCKED event, taking their latest row;
		// members of such projects with locked_flg '0', taking their latest row at or before the
		// event time; members of projects with locked_flg '1', taking their latest row at or
		// before locked_dttm; and members in no hierarchy, taking their latest row. A detail row
		// survives if its member and date match any branch, and rows tied on that date all
		// survive. Example: details at t1, t2 and t3, with the member only in a project locked at
		// t2, keeps t2 and deletes t1 and t3.
		StringBuilder SQL = new StringBuilder();
		SQL.append(" select	distinct dmda.dimension_member_detail_sk ");
		SQL.append(" from  	dimension_member_detail dmda ");
		SQL.append(" where	dmda.dimension_member_detail_sk not in ");
		SQL.append(" (select distinct filter1.dimension_member_detail_sk");
		SQL.append(" from 	dimension_member_detail filter1,");
		SQL.append(" ((");
		SQL.append(" select	a.dimension_member_sk, ");
		SQL.append(" max(a.created_dttm) as max_date");
		SQL.append(" from	(select	distinct dmd.dimension_member_sk, ");
		SQL.append(" dmd.dimension_member_detail_sk, ");
		SQL.append(" dmd.created_dttm ");
		SQL.append(" from 	dimension_member_detail dmd");
		SQL.append(" where	dmd.dimension_member_sk in	(select distinct dimension_member_sk ");
		SQL.append(" from	hierarchy_line_item hli");
		SQL.append(" where	hli.hierarchy_definition_sk not in	");
		SQL.append(" (select	distinct sta.hierarchy_definition_sk ");
		SQL.append(" from	sheet_template_axis sta, ");
		SQL.append(" sheet_definition sd, ");
		SQL.append(" project_definition pd, ");
		SQL.append(" event_log el ");
		SQL.append(" where	sta.sheet_template_sk = sd.sheet_template_sk ");
		SQL.append(" and	sd.project_definition_sk = pd.project_definition_sk ");
		SQL.append(" and	el.object_sk = pd.project_definition_sk  ");
		SQL.append(" and	upper(el.event_cd) = 'PROJECTLOCKED')");
		SQL.append(" ) ");
		SQL.append(" ) a");
		SQL.append(" group by a.dimension_member_sk ");
		SQL.append(" )");
		SQL.append(" union");
		SQL.append(" (");
		SQL.append(" select	a.dimension_member_sk,");
		SQL.append(" max(a.created_dttm) as max_date");
		SQL.append(" from 	dimension_member_detail a,");
		SQL.append(" (select	distinct hli.dimension_member_sk, ");
		SQL.append(" b.marker_dttm");
		SQL.append(" from 	hierarchy_line_item hli,");
		SQL.append(" (select	distinct sta.hierarchy_definition_sk, ");
		SQL.append(" el.created_dttm as marker_dttm ");
		SQL.append(" from	sheet_template_axis sta, ");
		SQL.append(" sheet_definition sd, ");
		SQL.append(" project_definition pd, ");
		SQL.append(" event_log el ");
		SQL.append(" where	sta.sheet_template_sk = sd.sheet_template_sk ");
		SQL.append(" and	sd.project_definition_sk = pd.project_definition_sk ");
		SQL.append(" and	upper(el.event_cd) = 'PROJECTLOCKED' ");
		SQL.append(" and	el.object_sk = pd.project_definition_sk ");
		SQL.append(" and	pd.locked_flg = '0'");
		SQL.append(" ) b");
		SQL.append(" where	hli.hierarchy_definition_sk = b.hierarchy_definition_sk) c");
		SQL.append(" where	a.dimension_member_sk = c.dimension_member_sk");
		SQL.append(" and 	a.created_dttm <= c.marker_dttm");
		SQL.append(" group by a.dimension_member_sk");
		SQL.append(" )");
		SQL.append(" union");
		SQL.append(" (");
		SQL.append(" select	a.dimension_member_sk,");
		SQL.append(" max(a.created_dttm) as max_date");
		SQL.append(" from 	dimension_member_detail a,");
		SQL.append(" (select	distinct hli.dimension_member_sk, ");
		SQL.append(" b.marker_dttm");
		SQL.append(" from 	hierarchy_line_item hli,");
		SQL.append(" (select	distinct sta.hierarchy_definition_sk, ");
		SQL.append(" pd.locked_dttm as marker_dttm ");
		SQL.append(" from	sheet_template_axis sta, ");
		SQL.append(" sheet_definition sd, ");
		SQL.append(" project_definition pd");
		SQL.append(" where	sta.sheet_template_sk = sd.sheet_template_sk ");
		SQL.append(" and	sd.project_definition_sk = pd.project_definition_sk ");
		SQL.append(" and	pd.locked_flg = '1'");
		SQL.append(" ) b");
		SQL.append(" where	hli.hierarchy_definition_sk = b.hierarchy_definition_sk) c");
		SQL.append(" where	a.dimension_member_sk = c.dimension_member_sk");
		SQL.append(" and 	a.created_dttm <= c.marker_dttm");
		SQL.append(" group by a.dimension_member_sk");
		SQL.append(" )");
		SQL.append(" union");
		SQL.append(" (");
		SQL.append(" select	distinct dmd.dimension_member_sk, ");
		SQL.append(" max(dmd.created_dttm) as max_date ");
		SQL.append(" from	dimension_member dm,  ");
		SQL.append(" dimension_member_detail dmd ");
		SQL.append(" where	dmd.dimension_member_sk = dm.dimension_member_sk ");
		SQL.append(" and 	dm.dimension_member_sk not in	(select	distinct dimension_member_sk ");
		SQL.append(" from 	hierarchy_line_item) ");
		SQL.append(" group by dmd.dimension_member_sk");
		SQL.append(" )) filter2");
		SQL.append(" where 	filter1.dimension_member_sk = filter2.dimension_member_sk");
		SQL.append(" and 	filter1.created_dttm = filter2.max_date ");
		SQL.append(" )");
		
		final List<Integer> toBeClearedIds = jdbcTemplate.queryForList(SQL.toString(), Integer.class);
		
		if (toBeClearedIds.size() > 0)
		{
			logger.info("MainSchemaManager.clearUnwantedRowsFromDimensionMemberDetail():: FOUND " + toBeClearedIds.size() + " to be deleted!!");
			
			String deleteSQL = "DELETE FROM dimension_member_detail WHERE dimension_member_detail_sk = ?";
			
			// The batch size equals the list size, and statement i binds the id at position i of
			// the list.
			int[] deletes = jdbcTemplate.batchUpdate(deleteSQL, new BatchPreparedStatementSetter() {

				@Override
				public void setValues(PreparedStatement pstmt, int i) throws SQLException {
					Integer id = toBeClearedIds.get(i);
					pstmt.setInt(1, id);
				}

				@Override
				public int getBatchSize() { return toBeClearedIds.size(); }
				
			});
			// deletes.length is the number of batched statements, not the sum of affected rows, so
			// it always equals the list size.
			logger.info("MainSchemaManager.clearUnwantedRowsFromDimensionMemberDetail():: DELETED " + deletes.length + " rows.; ACTUAL COUNT: " + toBeClearedIds.size());
		}

		// The sentinel event is written even when nothing was deleted, so an empty result also
		// marks the cleanup as done.
		insertIntoSentinelTable(DMDL_PRESERVE_EVENT_DESC);
	}
	
	
	/**
	 * A DataAccessException is logged and not rethrown, so the upgrade continues. In that case no
	 * event exists, and a later call of the guard would return false.
	 */
	private void insertIntoSentinelTable(String desc)
	{
		// Record a system event so the cleanup is not run again
		try
		{
			Event evt = new Event();
			evt.setCode(EventCode.System);
			evt.setDescription(desc);
			evt = eventService.addEvent(evt);

			logger.info("MainSchemaManager.insertIntoSentinelTable():: The event_log table has an recording of running the preserve on dimension member detail.");
		} catch (DataAccessException e) {
			logger.error("FAILED changing status of sentinel_tbl.", e);
		}
	}
	
	/**
	 * Returns false for a null list, an empty list or an EmptyResultDataAccessException. Returns
	 * true for one event, and also for several events after logging them.
	 */
	private boolean hasCleanupBeenRunForGivenAction(String desc)
	{
		
		try
		{
			List<Event> events = eventService.getEvents(EventCode.System, desc);
			if (events == null)
				return false;
			switch(events.size())
			{
				case 0: return false;
				case 1: return true;
				// After this message the switch falls through to the final return true, so
				// duplicate events still count as the cleanup having run.
				default:logger.info("MainSchemaManager.hasCleanupBeenRunForGivenAction():: multiple instances found!!");
			}
			
		} catch (EmptyResultDataAccessException e) {
			return false;
		}
		return true;
	}

}
