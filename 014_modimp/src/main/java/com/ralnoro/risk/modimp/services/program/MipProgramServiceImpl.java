/*
 * Reads, creates, updates and deletes program records in the mip_program table through Spring JDBC
 * templates, limiting list reads to the caller's working work group. Reads build SQL from an
 * optional filter and a work-group clause, map rows to MipProgramRep at a chosen depth, then fill
 * in user display names and output-variable details through populateProgramFields. Create and
 * update both run createOrUpdateProgram, which validates the input, sets flag defaults by program
 * type, writes the main row and its dependent rows in one programmatic transaction, and then reads
 * the saved program back. Deletion first removes reference rows and turns known foreign-key
 * violations into conflict errors that list the objects still using the programs.
 */
package com.ralnoro.risk.modimp.services.program;

import com.ralnoro.risk.common.rest.jdbc.JdbcUtils;
import com.ralnoro.risk.modimp.jdbc.BeanMapSqlParameterSource;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.FilterHelper;
import com.ralnoro.risk.modimp.services.FunctionSetValidator;
import com.ralnoro.risk.modimp.services.MimConflictException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.WipProxyService;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.model.MipModelServiceImpl;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableType;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.program.MipProgramRepMapper.Depth;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramMetricsType;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupHelper;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class MipProgramServiceImpl implements MipProgramService {
	private static final Log logger = LogFactory.getLog(MipProgramServiceImpl.class);
	private static final String NAME_FIELD = "name";
	/**
	 * Both templates are built from the same DataSource in the constructor, so plain positional
	 * queries and named-parameter queries run against the same database.
	 */
	private final JdbcTemplate jdbcTemplate;
	private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	private final PlatformTransactionManager transactionManager;
	@Autowired
	private WorkGroupService workGroupService;
	@Autowired
	private WipProxyService wipProxyService;
	@Autowired
	private DirectoryService directoryService;
	@Autowired
	private ModelingSystemService modelingSystemService;
	
	/**
	 * Selects the insert or update branch of createOrUpdateProgram, and tells the output-variable
	 * and function-set helpers whether they are writing for an existing program.
	 */
	private enum UpdateMode {CREATE, UPDATE}
	
	@Autowired
	protected MipProgramServiceImpl(DataSourceProvider dataSourceProvider, PlatformTransactionManager transactionManager) {
		this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());
		this.transactionManager = transactionManager;
	}

	@Override
	public List<MipProgramRep> getPrograms(MipProgramType programType) {
		// FLAT depth is passed to MipProgramRepMapper; getDetailedPrograms is the same query with
		// FULL depth.
		Depth depth = Depth.FLAT;
		return this.getProgramReps(new MipProgramFilter(), programType, depth);
	}

	@Override
	public List<MipProgramRep> getDetailedPrograms(MipProgramType programType) {
		Depth depth = Depth.FULL;
		return this.getProgramReps(new MipProgramFilter(), programType, depth);
	}
	
	@Override
	public List<MipProgramRep> getProgramReps(MipProgramFilter filter, MipProgramType programType, Depth depth) {
		String sql = "select * from mip_program mp";
		sql += " left join modeling_system ms using (modeling_system_sk)";
		sql += " where type_cd = :type";
		
		// The work-group clause is added before the filter conditions, so the filter can be joined
		// on with a plain " and ".
		sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.NAMED, "mp");
		
		// The source starts with the filter's field values, which resolve the placeholders that
		// FilterHelper generates. Because addValue replaces an existing key, the type and
		// workGroupName values added below take precedence over filter entries that use the same
		// names.
		MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource(filter.getFieldValues());
		
		// An empty filter adds no condition, so only the type and work-group constraints apply.
		if (!filter.isEmpty()) {
			sql += " and ";
			sql += FilterHelper.createSqlWhereCondition(filter, MipProgramFilter.FILTER_FIELDS_MAP);
		}
		
		sqlParameterSource.addValue("type", programType.name());
		String workingWorkGroup = this.workGroupService.getWorkingWorkGroup();
		sqlParameterSource.addValue("workGroupName", workingWorkGroup);
		
		// Each row is mapped at the requested depth. Every rep then gets display names and
		// output-variable details from populateProgramFields.
		List<MipProgramRep> programs = this.namedParameterJdbcTemplate.query(sql, sqlParameterSource, new MipProgramRepMapper(depth));
		for (MipProgramRep programRep : programs) {
			this.populateProgramFields(programRep);
		}
		logger.trace(String.format("Got %d program of type %s", programs.size(), programType));
		return programs;
	}
	

	@Override
	public List<MipProgramRep> getPrograms(MipProgramType programType, MipProgramMetricsType metricsType) {
		// A missing program type or metrics type returns an empty list instead of throwing.
		if(programType==null || metricsType==null) {
			logger.info("Attempt made to get programs with no program typ or metrics type specified.");
			return new ArrayList<MipProgramRep>();
		}
		String sql = "select * from mip_program mp";
		sql += " left join modeling_system ms using (modeling_system_sk)";
		sql += " where type_cd = :type";
		
		// For backtesting, only rows flagged '1' match. For none, rows with a null flag or '0'
		// both match, so programs that never had the flag set count as having no metrics. Any
		// other metrics value returns an empty list.
		if (metricsType==MipProgramMetricsType.backtesting)
			sql += " and backtest_metric_flg = '1'";
		else if (metricsType==MipProgramMetricsType.none)
			sql += " and (backtest_metric_flg IS NULL or backtest_metric_flg = '0')";
		else {
			logger.info(String.format("Attempt made to get programs of type %s with unknown metrics type %s.", programType.name(), metricsType.name()));
			return new ArrayList<MipProgramRep>();
		}
	
		
		sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.NAMED, "mp");
	
		MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
		sqlParameterSource.addValue("type", programType.name());
		String workingWorkGroup = this.workGroupService.getWorkingWorkGroup();
		sqlParameterSource.addValue("workGroupName", workingWorkGroup);
	
	
		// This variant always maps at FLAT depth, whatever the caller needs.
		List<MipProgramRep> programs = this.namedParameterJdbcTemplate.query(sql, sqlParameterSource, new MipProgramRepMapper(Depth.FLAT));
		for (MipProgramRep programRep : programs) {
			this.populateProgramFields(programRep);
		}
		logger.trace(String.format("Got %d program(s) of type %s, metrics type %s", programs.size(), programType.name(), metricsType.name()));
		return programs;		
	}
	
	@Override
	@Nonnull
	public MipProgramRep getProgramRep(int programId, @Nullable MipProgramType mipProgramType) {
		logger.debug("getProgram for id=" + programId +", type= "+mipProgramType);
		// Ownership of the id in mip_program.mip_program_sk is checked before any program data is
		// read.
		this.workGroupService.checkWorkGroupOwnership(programId, "mip_program", "mip_program_sk");
		
		// The left joins can return several rows for one program, one for each pairing of output
		// variable and function set. Columns from the function set's own modeling system are
		// aliased with an fs_ prefix so they stay apart from the program's modeling_system_nm and
		// modeling_system_version.
		String sql = "select mp.*, ov.*, fsr.function_set_nm, fsr.modeling_system_sk as fs_modeling_system_sk, fsms.modeling_system_nm as fs_modeling_system_nm,";
		sql += " fsms.modeling_system_version as fs_modeling_system_version, ms.modeling_system_nm, ms.modeling_system_version";
		sql += " from mip_program mp";
		sql += " left join out_variable ov on (mp.mip_program_sk = ov.mip_program_sk)";
		sql += " left join function_set_ref fsr on (mp.mip_program_sk = fsr.mip_program_sk)";
		sql += " left join modeling_system ms on (mp.modeling_system_sk = ms.modeling_system_sk)";
		sql += " left join modeling_system fsms on (fsr.modeling_system_sk = fsms.modeling_system_sk)";
		sql += " where mp.mip_program_sk = ?";
		// A null type matches any program type. Otherwise the enum name is placed in the SQL as a
		// literal.
		if (mipProgramType != null)
			sql += " and mp.type_cd = '" + mipProgramType.name() +"'";
		// The id is bound positionally to the single ? placeholder.
		// MipProgramRepResultSetExtractor turns the whole result set into the list checked below.
		List<MipProgramRep> programReps = this.jdbcTemplate.query(sql, new Object[]{programId}, new MipProgramRepResultSetExtractor());
		logger.trace(String.format("Got %d programs for type %s", programReps.size(), mipProgramType));
		// No matching row, which includes a row of a different type, gives a BAD_ID not-found
		// error. Its message key comes from getString, for example the generic "Program" key when
		// the type is null.
		if (programReps.size() < 1)
			throw new MimNotFoundException(MimErrorType.BAD_ID, getString("MipProgramServiceImpl.Error.{ProgramType}NotFound.txt", mipProgramType), Arrays.asList(RestUtils.getErrorDetailsJson(programId, "id")));
		
		MipProgramRep programRep = programReps.get(0);
		this.populateProgramFields(programRep);
		MipModelServiceImpl.populateOutputVars(programRep.getOutputVariables());
		return programRep;
	}

	@Override
	@Nonnull
	public MipProgramRep getProgramRep(int programId) {
		return this.getProgramRep(programId, null);
	}

	@Override
	@Nonnull
	public List<MipProgramRep> getProgramReps(List<Integer> programIds) {
		logger.debug("getPrograms for ids=" + programIds);
		List<MipProgramRep> list = new ArrayList<MipProgramRep>();
		for (int programId:programIds) {
			list.add(this.getProgramRep(programId));
		}
		return list;
	}
	
	/**
	 * Runs inside a Spring-managed transaction that rolls back on MimException.
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
	public MipProgramRep createProgramRep(MipProgramRep program) {
		try {
			return this.createOrUpdateProgram(program, UpdateMode.CREATE, null);
		} catch (MimException e) {
			logger.error("Failed to create program", e);
			// BAD_TYPE errors pass through unchanged. Every other MimException is wrapped in a
			// type-specific "cannot create" message, with the original message supplied as format
			// argument {0}.
			if (e.getErrorType() == MimErrorType.BAD_TYPE)
				throw e;
			else {
				String message = MessageFormat.format(getString("MipProgramServiceImpl.Error.CannotCreate{ProgramType}.fmt", program.getType()), e.getMessage());
				throw new MimException(e, message);
			}
		}		
	}
	
	/**
	 * Resolves a message key whose {ProgramType} placeholder is replaced by the capitalized enum
	 * name, or by "Program" when no type is given. For example, computedMethod turns
	 * "MipProgramServiceImpl.Error.{ProgramType}NotFound.txt" into
	 * "MipProgramServiceImpl.Error.ComputedMethodNotFound.txt", because capitalize only uppercases
	 * the first letter.
	 */
	public static String getString(String string, @Nullable MipProgramType programType) {
		String subId = programType != null? StringUtils.capitalize(programType.name()): "Program";
		String msdId = string.replace("{ProgramType}", subId);
		return Messages.getString(msdId);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
	public MipProgramRep updateProgramRep(MipProgramRep programRep, String ifMatch) {
		try {
			int programId = programRep.getSk();
			// Ownership and modification permission are checked before any validation or write,
			// using the sk already on the incoming rep.
			this.workGroupService.checkWorkGroupOwnership(programId, "mip_program", "mip_program_sk");
			SecurityUtils.checkModificationAllowedWithMS(this.jdbcTemplate, programId, "mip_program", "mip_program_sk", getString("MipProgramServiceImpl.Error.NoPermissionToModify{ProgramType}.txt", programRep.getType()));
			return this.createOrUpdateProgram(programRep, UpdateMode.UPDATE, ifMatch);
		} catch (MimException e) {
			logger.error("Failed to update program", e);
			// Unlike createProgramRep, every MimException is wrapped here, BAD_TYPE included.
			String message = MessageFormat.format(getString("MipProgramServiceImpl.Error.CannotUpdate{ProgramType}.fmt", programRep.getType()), e.getMessage());
			throw new MimException(e, message);
		}			
	}

	/**
	 * Implements optimistic concurrency for updates. With no If-Match value the check is skipped;
	 * otherwise the stored program is reloaded and compared against the value by RestUtils.
	 */
	private void validatePrecondition(int programId, String ifMatch) {
		if (ifMatch == null)
			return;
		MipProgramRep program = this.getProgramRep(programId);
		RestUtils.validatePreconditionMatches(program, ifMatch);		
	}

	private MipProgramRep createOrUpdateProgram(MipProgramRep programRep, UpdateMode mode, String ifMatch) {
		MipProgramValidator programValidator = new MipProgramValidator(this.jdbcTemplate, this.directoryService);
		ModelingSystemRep sourceModelingSystem = null;
		Integer sourceModelingSystemId = null;
		// Function sets are validated against the modeling systems first. The resulting source
		// modeling system id is passed on when the function-set rows are written.
		if (programRep.hasFunctionSets()) {
			sourceModelingSystem = new FunctionSetValidator().validateModelingSystemFunctionSets(programRep.getFunctionSets(), this.modelingSystemService);
			if (sourceModelingSystem != null)
				sourceModelingSystemId = sourceModelingSystem.getSk();
		}
		if (mode == UpdateMode.CREATE) {
			// On create, programs that belong to a modeling system skip validateNewProgram. On
			// update, validation always runs and is followed by the If-Match check.
			if (!programRep.isPartOfModelingSystem())
				programValidator.validateNewProgram(programRep, sourceModelingSystem);
		} else {
			programValidator.validateExistingProgram(programRep, sourceModelingSystem);
			this.validatePrecondition(programRep.getSk(), ifMatch);
		}
		
		// For computedMethod, rollup defaults to true and backtesting to false when unset. Every
		// other type has both set to null, so those columns are written as null.
		if (programRep.getType()==MipProgramType.computedMethod) {
			if (programRep.isRollup()==null)
				programRep.setRollup(true);
			if (programRep.getBacktestingMetric()==null)
				programRep.setBacktestingMetric(false);
		} else {
			programRep.setRollup(null);
			programRep.setBacktestingMetric(null);
		}
		
		// Bookkeeping fields and the default author are set on the rep before its bean properties
		// are bound as SQL parameters.
		JdbcUtil.setUpdatedFields(programRep);
		JdbcUtil.setDefaultAuthorName(programRep, this.wipProxyService);

		// DefaultTransactionDefinition uses PROPAGATION_REQUIRED. When the caller's @Transactional
		// transaction is active, this status takes part in it rather than opening a separate one.
		TransactionDefinition def = new DefaultTransactionDefinition();
		TransactionStatus status = this.transactionManager.getTransaction(def);

		try {
			 Integer programId;
			if (mode == UpdateMode.CREATE) {
				String sql = "insert into mip_program (mip_program_nm, work_group_nm, mip_program_desc, updated_user_id, created_user_id, updated_dttm, code_txt, type_cd, modeling_system_sk, rollup_flg, developer_nm, backtest_metric_flg) values"
						+ " (:name, :workGroupName, :description, :modifiedBy, :modifiedBy, :updatedTime, :code, :type, :modelingSystemId, :rollup, :developer, :backtestingMetric)";
				String workingWorkGroup = this.workGroupService.getWorkingWorkGroup();
				// Named parameters are read from the rep's bean properties. workGroupName and
				// rollup are added explicitly, taking rollup from isRollup().
				BeanMapSqlParameterSource sqlParameters = new BeanMapSqlParameterSource(programRep);
				sqlParameters.addValue("workGroupName", workingWorkGroup);
				sqlParameters.addValue("rollup", programRep.isRollup());
				// The generated key is requested by the column name mip_program_sk and copied onto
				// the rep. The dependent writes below call getSk, so they rely on this step.
				KeyHolder keyHolder = new GeneratedKeyHolder();
				this.namedParameterJdbcTemplate.update(sql, sqlParameters, keyHolder, new String[] { "mip_program_sk" });			
				programId = SQLHelper.getKeyIntValue(keyHolder, "mip_program_sk");
				programRep.setSk(programId);
				// Only types that support ordering and carry a modeling system id get a
				// mip_program_ref row, which stores the program's sequence within that system.
				if (programRep.getType().isOrderSupported() ) {
					Integer modelingSystemId = programRep.getModelingSystemId();
					if (modelingSystemId != null) {
						sql = "insert into mip_program_ref (modeling_system_sk, mip_program_sk, sequence_val) values (:modelingSystemId, :programId, :sequence)";
						Map<String, Object> parms = new HashMap<String, Object>();
						parms.put("modelingSystemId", modelingSystemId);
						parms.put("programId", programId);
						parms.put("sequence", programRep.getSequence());
						MapSqlParameterSource modelingSystemParamSource = new MapSqlParameterSource(parms);
						keyHolder = new GeneratedKeyHolder();
						this.namedParameterJdbcTemplate.update(sql, modelingSystemParamSource, keyHolder, new String[] { "modeling_system_sk" });			
					}
				}
			} else {
				programId = programRep.getSk();
				String sql = "update mip_program set mip_program_nm=:name, mip_program_desc=:description, updated_user_id=:modifiedBy, updated_dttm=:updatedTime, code_txt=:code, rollup_flg=:rollup, backtest_metric_flg=:backtestingMetric where mip_program_sk=:sk";
				BeanMapSqlParameterSource sqlParameters = new BeanMapSqlParameterSource(programRep);
				sqlParameters.addValue("rollup", programRep.isRollup());
				int rowsUpdated = this.namedParameterJdbcTemplate.update(sql, sqlParameters);
				// Any count other than exactly one updated row is reported as a not-found program.
				if (rowsUpdated != 1) {
					throw new MimNotFoundException(MimErrorType.BAD_ID, getString("MipProgramServiceImpl.Error.{ProgramType}NotFound.txt", programRep.getType()), Arrays.asList(RestUtils.getErrorDetailsJson(programId, "id")));
				}
			}
			// Output variables and function sets are written only for types that support them. The
			// update flag lets the helpers handle rows that already exist for this program.
			if (programRep.getType().isOutputVariableSupported()) {
				MipModelServiceImpl.insertOutputVariables(programRep.getSk(), "mip_program_sk", programRep.getOutputVariables(), this.namedParameterJdbcTemplate, mode==UpdateMode.UPDATE);
			}
			if (programRep.getType().isFunctionSetSupported()) {
				MipModelServiceImpl.insertFunctionSets(programRep.getSk(), "mip_program_sk", programRep.getFunctionSets(), sourceModelingSystemId, this.namedParameterJdbcTemplate, mode==UpdateMode.UPDATE);
			}
			this.transactionManager.commit(status);
			
			// The program is read back after commit, so the result carries the stored values,
			// including the generated sk and joined names.
			return this.getProgramRep(programId);

		} catch (DataAccessException e) {
			// Every data-access failure rolls back first. A duplicate key on the mip_program_nm_ux
			// index becomes a DUPLICATE_NAME conflict carrying the program name; anything else is
			// logged and rethrown.
			this.transactionManager.rollback(status);
			if (e instanceof DuplicateKeyException) {
				if (JdbcUtil.isExceptionAbout(e, "mip_program_nm_ux")) {
					logger.error("Failed to create program with duplicate name: " + e.getMessage());
					throw new MimConflictException(MimErrorType.DUPLICATE_NAME, getString("MipProgramServiceImpl.Error.Duplicate{ProgramType}Name.txt", programRep.getType()), Arrays.asList(programRep.getName()));
				} 
			}
			logger.error("Failed to create program " + programRep.getType(), e);
			throw e;
		}
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
	public void deleteProgramRep(List<Integer> programIds, boolean force) {
		
		// Ownership and delete permission are checked for the whole id list before the transaction
		// starts. The force flag is passed to the permission check.
		this.workGroupService.checkWorkGroupOwnership(programIds, "mip_program", "mip_program_sk");
		SecurityUtils.checkModificationAllowedWithMS(this.jdbcTemplate, programIds, force, "mip_program", "mip_program_sk", "mip_program_nm", Messages.getString("MipProgramServiceImpl.Error.NoPermissionToDeletePrograms.txt"), Messages.getString("MipProgramServiceImpl.Programs.title.txt"));
		 
		TransactionDefinition def = new DefaultTransactionDefinition();
		 TransactionStatus status = this.transactionManager.getTransaction(def);
		 // The savepoint marks the state before any delete. On a known constraint violation the
		 // transaction is rolled back to it so the name lookups below can run before the final
		 // rollback.
		 Object createSavepoint = status.createSavepoint();		
		
		try {
			// Builds the mip_program_sk condition sized to the number of ids; the ids array is
			// bound positionally to it.
			String sqlClause = JdbcUtils.getScalableInPlaceholdersExpr("mip_program_sk", programIds.size());
			Object[] programIdsArray = programIds.toArray(new Object[0]);
			// remove modeling system references before deleting the programs themselves
			String deleteSql0 = "delete from mip_program_ref where modeling_system_sk is not null and " + sqlClause;
			this.jdbcTemplate.update(deleteSql0, programIdsArray);
			
			// Metric-program references that name a modeling system are removed before the
			// programs themselves, like the mip_program_ref rows above.
			String deleteSql1 = "delete from run_x_metric_program where modeling_system_sk is not null and " + sqlClause;
			this.jdbcTemplate.update(deleteSql1, programIdsArray);

			String deleteSql = "delete from mip_program where "+sqlClause;
			int count = this.jdbcTemplate.update(deleteSql, programIdsArray);
			this.transactionManager.commit(status);
			logger.debug(String.format("Deleted %d programs with ids: %s", count, programIds));
		} catch (DataAccessException e) {
			// Only integrity violations are examined. The name of the violated constraint decides
			// which objects are looked up and which conflict message is returned.
			if (e instanceof DataIntegrityViolationException) {
				logger.error("Data integrity violation: " + e.getMessage());
				// These constraints mean runs use the programs as pre- or post-execution programs.
				// The lookup maps each blocking program name to the names of the runs that use it.
				if (JdbcUtil.isExceptionAbout(e, "run_instance_fk03") || JdbcUtil.isExceptionAbout(e, "run_instance_fk04")) {
					status.rollbackToSavepoint(createSavepoint);
					Map<String, List<String>> programNames = SQLHelper.getReferencedObjects(this.jdbcTemplate, programIds, "mip_program", "run_instance", "mip_program_sk", "mip_program_nm", Arrays.asList("pre_execution_program_sk", "post_execution_program_sk"), "run_nm");
					logger.debug(String.format("Got %d programs in use by other objects", programNames.size()));
					this.transactionManager.rollback(status);
					String detailsJson = RestUtils.getErrorDetailsJson(programNames, NAME_FIELD, Messages.getString("MipProgramServiceImpl.Programs.title.txt"));
					throw new MimException(
							HttpStatus.CONFLICT,  
							MimErrorType.OBJECT_IN_USE, 
							Messages.getString("MipProgramServiceImpl.Error.ProgramsUsedAndCannotBeDeleted.txt"),
							Messages.getString("MipProgramServiceImpl.Error.ProgramsCannotBeDeleted.remedy.txt"),
							Arrays.asList(detailsJson));		
				} else if ( JdbcUtil.isExceptionAbout(e, "mip_program_ref_fk03") || JdbcUtil.isExceptionAbout(e, "run_x_metric_program_fk03")) {
					status.rollbackToSavepoint(createSavepoint);
					String refTable = JdbcUtil.isExceptionAbout(e, "mip_program_ref_fk03")? "mip_program_ref": "run_x_metric_program"; 
					Map<String, List<String>> programNames = SQLHelper.getReferencedObjects(this.jdbcTemplate, programIds, "mip_program", refTable, "mip_program_sk", "mip_program_nm", "run_instance", "run_instance_sk", "run_nm");
					logger.debug(String.format("Got %d methods in use by other objects", programNames.size()));
					this.transactionManager.rollback(status);
					String detailsJson = RestUtils.getErrorDetailsJson(programNames, NAME_FIELD, Messages.getString("MipProgramServiceImpl.Methods.title.txt"));
					throw new MimException(
							HttpStatus.CONFLICT,  
							MimErrorType.OBJECT_IN_USE, 
							Messages.getString("MipProgramServiceImpl.Error.MethodsUsedAndCannotBeDeleted.txt"),
							Messages.getString("MipProgramServiceImpl.Error.ProgramsCannotBeDeleted.remedy.txt"),
							Arrays.asList(detailsJson));		
					
				} else if ( JdbcUtil.isExceptionAbout(e, "mitigation_method_x_map_fk02")) {
					status.rollbackToSavepoint(createSavepoint);
					Map<String, List<String>> programNames = SQLHelper.getReferencedObjects(this.jdbcTemplate, programIds, "mip_program", "mitigation_method_x_map", "mip_program_sk", "mip_program_nm", "mitigation_map", "mitigation_map_sk", "mitigation_map_nm");
					logger.debug(String.format("Got %d mitigation methods in use by maps", programNames.size()));
					this.transactionManager.rollback(status);
					String detailsJson = RestUtils.getErrorDetailsJson(programNames, NAME_FIELD, Messages.getString("MipProgramServiceImpl.MitigationMethods.title.txt"));
					throw new MimConflictException(MimErrorType.OBJECT_IN_USE,
							Messages.getString("MipProgramServiceImpl.Error.MitigationMethodInUse.txt"),
							Arrays.asList(detailsJson));
				}
			} 
			// Any other data-access error, including an integrity violation on an unlisted
			// constraint, is rolled back and rethrown as is.
			this.transactionManager.rollback(status);
			throw e;
		}		
		
	}

	/**
	 * Resolves creator and modifier ids to display names through the proxy service, then completes
	 * the output-variable details.
	 */
	private void populateProgramFields(MipProgramRep program) {
		program.setCreatedByName(this.wipProxyService.getUserDisplayName(program.getCreatedBy()));
		program.setModifiedByName(this.wipProxyService.getUserDisplayName(program.getModifiedBy()));
		Collection<OutputVariableRep> outputVars = program.getOutputVariables();
		MipModelServiceImpl.populateOutputVars(outputVars);
	}

	/**
	 * Returns a new list holding the reps whose type equals the given value, in input order; the
	 * input list is not changed.
	 */
	public static List<MipProgramRep> filterByType(List<MipProgramRep> msPrograms, MipProgramType postprocessmethod) {
		ArrayList<MipProgramRep> typedPrograms = new ArrayList<MipProgramRep>();
		for (MipProgramRep mipProgramRep : msPrograms) {
			if (mipProgramRep.getType() == postprocessmethod) {
				typedPrograms.add(mipProgramRep);
			}
		}
		return typedPrograms;
	}
	
	@Override
	public Map<MipProgramRep, Collection<OutputVariableRep>> getProgramOutVars(List<Integer> methodIds) {
		HashMap<MipProgramRep, Collection<OutputVariableRep>> hashMap = new HashMap<MipProgramRep, Collection<OutputVariableRep>>();
		for (Integer programId:methodIds) {
			MipProgramRep programRep = this.getProgramRep(programId);
			// A computedMethod program that is not a backtesting metric is represented by a single
			// synthetic output variable named after the program. Other programs have their own
			// output variables retyped as postProcessMethod in place, and programs with a null
			// collection are left out of the map.
			if(programRep.getType()== MipProgramType.computedMethod && !programRep.getBacktestingMetric() ) {
					OutputVariableRep outputVariableRep = new OutputVariableRep();
					outputVariableRep.setName(programRep.getName());
					outputVariableRep.setType(OutputVariableType.computedMethod);
					hashMap.put(programRep,  new HashSet<OutputVariableRep>(Arrays.asList(outputVariableRep)));
			} else {
				Collection<OutputVariableRep> outputVariables = programRep.getOutputVariables();
				if (outputVariables != null) {
					for (OutputVariableRep outputVariableRep : outputVariables) {
						outputVariableRep.setType(OutputVariableType.postProcessMethod);
					}
					hashMap.put(programRep, new HashSet<OutputVariableRep>(outputVariables));
				}
			}
		}
		return hashMap;
	}
	
	@Override
	public List<OutputVariableRep> getProgramOutVarsList(List<Integer> programIds) {
		// Merges output variables from every program whose type supports them. Duplicates, judged
		// by equals, are kept once.
		List<OutputVariableRep> outVars = new ArrayList<OutputVariableRep>();
		for(Integer programId : programIds) {
			MipProgramRep programRep = this.getProgramRep(programId);
			if (programRep.getType() != null 
					&& programRep.getType().isOutputVariableSupported()) {
				Collection<OutputVariableRep> outVarCollection = programRep
						.getOutputVariables();
				for (OutputVariableRep ovRep : outVarCollection) {
					if(!outVars.contains(ovRep)) {
						outVars.add(ovRep);
					}
				}
			}
		}
		// Sorted by name ignoring case, so "beta" and "Alpha" come out as "Alpha" and then "beta".
		Collections.sort(outVars,new Comparator<OutputVariableRep>() {

			@Override
			public int compare(OutputVariableRep ov1,OutputVariableRep ov2) {
				return ov1.getName().compareToIgnoreCase(ov2.getName());
			}
			
		});
		return outVars;
	}

}
