/*
 * Builds and runs the DDL for a data table, either the global table or one per project, along with
 * its two sequences, a key trigger, indexes and constraints. Each name comes from the project id,
 * and a null id selects the global table. createDataTable sets up the bare table.
 * addIndexesEtcNowThatItHasData adds indexes and then keys once rows are loaded. Every statement
 * goes through SubstitutingSqlExecutor, which passes it with the detected database info and the
 * shared static preprocessor list to SqlBatchStatementExecutor.
 */
package com.ralnoro.stress.rest.services.dataload;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.schema.DatabaseInfo;
import com.ralnoro.risk.common.schema.ISQLPreprocessor;
import com.ralnoro.risk.common.schema.SqlBatchStatementExecutor;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.services.ArchiveService;
import com.ralnoro.stress.util.CaseInsensitiveSet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Provides methods for creating and accessing the various per-project and global data tables.
 */
public class Data
{
	private static final Log logger = LogFactory.getLog(Data.class);
	
	/**
	 * A null id selects the shared table; otherwise the id is appended with no separator, so 7
	 * gives project_data7.
	 */
	public static String getDataTableName(Integer projectId)
	{
		return projectId==null ? "global_data" : "project_data"+projectId;
	}
	
	/**
	 * Project 7 gives data_point_sk_7_seq and null gives data_point_sk_seq; the underscore appears
	 * only with an id. The revision sequence below follows the same pattern.
	 */
	public static String getSkSequenceName(Integer projectId)
	{
		return "data_point_sk"+(projectId==null ? "" : "_"+projectId) +"_seq";
	}

	public static String getRevNumSequenceName(Integer projectId)
	{
		return "data_rev_num"+(projectId==null ? "" : "_"+projectId) +"_seq";
	}


	/**
	 * Columns that may need a large text type are written with the %text placeholder, which stays
	 * in the string until the SQL is run through the preprocessors. Only project tables get
	 * iteration_sk, which the iteration foreign key and index below rely on.
	 */
	public static String getCreateTableDDL(Integer projectId)
	{
		String potentialClob = "%text";

		return "create table "+getDataTableName(projectId)+" (\n"+ 
				"data_point_sk 		integer, \n"+
				"data_point_key 		varchar(4000) not null, \n"+
				"period_id            varchar(32) not null, \n"+
				"data_point_val		"+potentialClob+" not null, \n"+
				"data_point_value_cd	varchar(1) not null, \n" + 
				(projectId!=null ? "iteration_sk			integer not null, \n" : "")+
				"revision_num			integer, \n"+
				"property_def_sk      integer, \n"+
				"source_cd			varchar(4), \n"+
				"source_key           integer, \n"+
				"source_txt           "+potentialClob+", \n"+
				"created_user_id		varchar(32) not null, \n"+
				"created_dttm			timestamp not null"+
				")";
	}
	
	/**
	 * Loaded by reflection once, at class initialisation, and shared by every executor made here.
	 * If any class cannot be loaded or instantiated, the RuntimeException aborts class
	 * initialisation and later uses of Data fail.
	 */
	private static List<ISQLPreprocessor> preProcessors = new ArrayList<ISQLPreprocessor>();
    static
    {
    	try
    	{
	        preProcessors.add((ISQLPreprocessor) Class.forName(
	        		"com.ralnoro.risk.common.schema.DBCommentSQLPreprocessor").newInstance());
	        preProcessors.add((ISQLPreprocessor) Class.forName(
	        		"com.ralnoro.stress.schema.MacroSQLPreprocessor").newInstance());
	        preProcessors.add((ISQLPreprocessor) Class.forName(
	        		"com.ralnoro.stress.schema.LogSqlPreprocessor").newInstance());
    	} catch (Exception e)
    	{
    		throw new RuntimeException(e);
    	}
 	}

	/**
	 * The table and the key sequence must exist before the trigger statement that names both. No
	 * existence check is made, so none of these objects may exist yet.
	 */
	public static void createDataTable(Integer projectId, JdbcTemplate jdbcTemplate)
	{
		SubstitutingSqlExecutor executor=new SubstitutingSqlExecutor(jdbcTemplate, preProcessors);
		executor.execute(getCreateTableDDL(projectId));

		String skSeq=getSkSequenceName(projectId);
		String revNumSeq=getRevNumSequenceName(projectId);

		executor.execute("create sequence "+skSeq+" increment by 1 start with 1");
		executor.execute("create sequence "+revNumSeq+" increment by 1 start with 1");

		// A trigger sets 'data_point_sk' from its sequence.
		String sql="%trigger("+getDataTableName(projectId)+", "+getSkSequenceName(projectId)+", data_point_sk);";
		executor.execute(sql);
	}
	
	/**
	 * Runs SQL through the preprocessors for the current database.
	 * */
	private static class SubstitutingSqlExecutor
	{
	    JdbcTemplate jdbcTemplate;
	    private DatabaseInfo dbInfo;
	    private List<ISQLPreprocessor> preProcessors;
	    
	    /**
	     * Database info is fetched once per executor and reused for every statement and for
	     * isOracle.
	     */
	    SubstitutingSqlExecutor(JdbcTemplate jdbcTemplate, List<ISQLPreprocessor> preProcessors)
	    {
	        this.jdbcTemplate=jdbcTemplate;
	        this.dbInfo=DatabaseInfo.fetchDatabaseInfo(jdbcTemplate.getDataSource());
	        this.preProcessors=preProcessors;
	    }
	    
	    void execute(String sql)
	    {
	        SqlBatchStatementExecutor executor = new SqlBatchStatementExecutor(sql, dbInfo, preProcessors);
	        jdbcTemplate.execute(executor);
	    }
	    
	    public boolean isOracle()
	    {
	        // The substring test is case-sensitive, so only a database name containing lower-case
	        // oracle matches.
	        return dbInfo.getDbName().contains("oracle");
	    }
	}

	
	/**
	 * Adds indexes and constraints after the table has been populated.
	 * Nothing is done when the session says DDL must not run during archive.
	 * During migration, failure to create the unique index is only logged.
	 */
	public static void addIndexesEtcNowThatItHasData(Integer projectId, JdbcTemplate jdbcTemplate,
			CaseInsensitiveSet existingIndexNames, boolean duringMigration)
	{
		// With no session the DDL runs. The skip happens only when the attribute is the
		// Boolean.TRUE instance itself, because == compares references.
		RiskSession session = RiskSessionHolder.getSession();
		if (session != null) {
			Object obj = session.getAttribute(ArchiveService.SESSION_ATTR_DO_NOT_EXECUTE_DDL_STATEMENTS_DURING_ARCHIVE);
			if (obj == Boolean.TRUE) {
				return;
			}
		}
		String tableName=getDataTableName(projectId);	
		
		SubstitutingSqlExecutor executor=new SubstitutingSqlExecutor(jdbcTemplate, preProcessors);
		// Indexes come before the primary key and foreign keys. If addIndexes throws outside
		// migration, no constraints are added.
		addIndexes(projectId, executor, existingIndexNames, duringMigration);
		executor.execute("alter table "+tableName+" add  CONSTRAINT "+tableName+"_pkey primary key (data_point_sk)");
		
		executor.execute("alter table "+tableName+" add  CONSTRAINT "+tableName+"_perd_fk foreign key (period_id)       references time_period         (period_id)  on delete cascade");
		executor.execute("alter table "+tableName+" add  CONSTRAINT "+tableName+"_prop_fk foreign key (property_def_sk) references project_property_def(property_def_sk)");
		// The global table has no iteration_sk column, so this key is added only for project
		// tables.
		if (projectId!=null)
		{
			executor.execute("alter table "+tableName+" add  CONSTRAINT "+tableName+"_iter_fk foreign key (iteration_sk) references project_iteration(iteration_sk) on delete cascade");
		}
	}
	
	/**
	 * Its presence in the existing index names is what addIndexes takes as a sign of an earlier
	 * load. Project 7 gives data_key_period_id_ix_7 and null gives data_key_period_id_ix_global.
	 */
	public static String getMainIndexName(Integer projId)
	{
		return "data_key_period_id_ix_"+getTxt(projId);
	}
	
	private static String getTxt(Integer projId)
	{
		return projId==null ? "global" : Integer.toString(projId);
	}
	
	/** Adds the table's indexes that do not exist yet; the unique index
	 * only when the main index is not there yet.
	 * */
	private static void addIndexes(Integer projId, SubstitutingSqlExecutor executor,
			CaseInsensitiveSet existingIndexNames, boolean duringMigration)
	{
		String tableName=getDataTableName(projId);
		String txt=getTxt(projId);
		
		// existingIndexNames is only read here, so indexes created during this call are not added
		// to it.
		boolean firstLoading=!existingIndexNames.contains(getMainIndexName(projId));
		
		try
		{
			if (firstLoading)
			{
				// For project 7 the key is (data_point_key, period_id, data_point_value_cd,
				// iteration_sk, coalesce(revision_num,-1)). The coalesce maps a null revision to
				// -1, so two rows with a null revision and equal other columns count as
				// duplicates.
				addIndex("data_unique_ix_"+txt, tableName, "(data_point_key, period_id, data_point_value_cd, "+(projId!=null ? "iteration_sk," : "")+" coalesce(revision_num,-1))",
						existingIndexNames, executor, true);
			}
		} catch (Exception e)
		{
			// Outside migration the failure is logged and rethrown as a StressException carrying
			// the table name. During migration it is only logged, and the remaining indexes are
			// still created.
			if (!duringMigration)
			{
				logger.error("Could not create unique index on table "+tableName+" because of exception.  "+
						"It is possible that bad data (duplicate 'latest' data) exists for one of more data keys in the data_point_value table", e);
		
				if (executor.isOracle())
				{
					executor.execute("delete from "+tableName);
					executor.execute("ALTER TABLE "+tableName+" MODIFY source_cd VARCHAR(5)");
					executor.execute("ALTER TABLE "+tableName+" MODIFY source_cd VARCHAR(4)");
				}
				throw new StressException("services.dataload.unique.index.creation.failed.fmt.txt", new Object[] { tableName }, e);
			}
			else
			{
				logger.error("During Migration:  Could not create unique index on table "+tableName+" because of exception.  "+
						"It is possible that bad data (duplicate 'latest' data) exists for one of more data keys in the data_point_value table", e);
			}
		}
		// These run whether or not the unique index was made, and each is skipped when its name
		// already exists.
		addIndex(getMainIndexName(projId), tableName, "(data_point_key, period_id)", existingIndexNames, executor);
		addIndex("data_value_cd_ix_"+txt, tableName, "(data_point_value_cd)", existingIndexNames, executor);
		addIndex("revision_num_ix_"+txt, tableName, "(revision_num)", existingIndexNames, executor);
		if (projId!=null)
		{
			addIndex("iteration_sk_ix_"+txt, tableName, "(iteration_sk)",  existingIndexNames, executor);
		}
	}
	
	private static void addIndex(String indexName, String tableName, String cols, CaseInsensitiveSet existingIndexNames, SubstitutingSqlExecutor executor, boolean unique)
	{
		if (!existingIndexNames.contains(indexName))
		{
			// The table name and column list are joined without a space, for example create  index
			// revision_num_ix_7 on project_data7(revision_num).
			executor.execute("create "+(unique?"unique":"")+" index "+indexName+" on "+tableName+cols);			
		}
	}
	
	private static void addIndex(String indexName, String tableName, String cols, CaseInsensitiveSet existingIndexNames, SubstitutingSqlExecutor executor)
	{
		addIndex(indexName, tableName, cols, existingIndexNames, executor, false);
	}
}
