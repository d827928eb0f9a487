/*
 * Manages run instances and model group mappings, storing them in the run_instance,
 * model_group_mapping and product_x_model_group tables through Spring JDBC templates. Creating a
 * run validates the request and loads its mapping with detailed model groups. It then generates
 * SAS code, inserts the row, submits the code to the job execution service and patches the row
 * with the job id, error type and status. Read methods add display names and localized labels
 * through the populate helpers. Progress is read from a SAS progress table in the run's log
 * directory and cached back into exec_progress_cd. Cube cleanup submits a SAS macro over a
 * workspace connection taken from factories tied to the current session.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.jobexecframework.JobRequestResponseInterface;
import com.ralnoro.risk.jobexecframework.services.ExecutableJobService;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenForMGMacro;
import com.ralnoro.risk.modimp.codegen.RunInstanceCodeHpRiskGenerator;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.Interval;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.domain.RunInstanceCodeGenSpec;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;
import com.ralnoro.risk.modimp.jdbc.mapper.ModelGroupMappingResultSetExtractor;
import com.ralnoro.risk.modimp.jdbc.mapper.RunInstanceCubeResultsSetExtractor;
import com.ralnoro.risk.modimp.jdbc.mapper.RunInstanceProgressRepMapper;
import com.ralnoro.risk.modimp.jdbc.mapper.RunInstanceResultsSetExtractor;
import com.ralnoro.risk.modimp.jdbc.mapper.RunInstanceStatusResultsSetExtractor;
import com.ralnoro.risk.modimp.rest.reps.ModelGroupMappingRep;
import com.ralnoro.risk.modimp.rest.reps.ModelGroupsBatchCodeRep;
import com.ralnoro.risk.modimp.rest.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceCubeRep;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceProgressRep;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceStatusRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.SecurityUtils;
import com.ralnoro.risk.modinv.jdbc.DataSourceProvider;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;
import com.ralnoro.risk.modinv.rest.reps.NamedEntityRep;
import com.ralnoro.risk.modinv.rest.reps.RiskVarTypeEntityRep;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.services.FilterHelper;
import com.ralnoro.risk.modinv.services.MimBadRequestException;
import com.ralnoro.risk.modinv.services.MimErrorType;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.risk.modinv.services.MimInternalErrorException;
import com.ralnoro.risk.modinv.services.MimNotFoundException;
import com.ralnoro.risk.modinv.services.MimPermissionException;
import com.ralnoro.risk.modinv.services.RequestParams;
import com.ralnoro.risk.modinv.services.SQLHelper;
import com.ralnoro.risk.modinv.util.RestUtils;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.text.Message;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * The Model Implementation Management implementation service.
 */
public class ImplementationServiceImpl implements ImplementationService {
	/**
	 * Shared by every method except generateModelGroupsBatchCode, which declares a local log4j
	 * Logger of the same name that hides this one.
	 */
	private static final Log logger = LogFactory.getLog(ImplementationServiceImpl.class);

	/**
	 * The three validators are created once per service instance and reused by every call; each
	 * throws a MimException when a rule is broken.
	 */
	private final ModelGroupMappingValidator modelGroupMappingValidator = new ModelGroupMappingValidator();
	private final RunInstanceValidator runInstanceValidator = new RunInstanceValidator();
	private final RunInstanceDataValidator runInstanceDataValidator = new RunInstanceDataValidator();
	/**
	 * Both templates are built in the constructor over the same DataSource, so positional queries
	 * and named-parameter updates draw from one pool.
	 */
	private final JdbcTemplate jdbcTemplate;
	private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	/**
	 * Used for the programmatic transactions in createOrUpdateModelGroupMapping and
	 * deleteModelGroupMapping, which commit or roll back explicitly.
	 */
	private final PlatformTransactionManager transactionManager;

	/** The grid configuration service. (Injected.) */
	@Autowired
	private GridConfigurationService gridConfigurationService;
	@Autowired
	private InventoryAdapterService inventoryAdapterService;
	@Autowired
	private DirectoryService directoryService;
	/**
	 * Injected through setIdentityInformationService rather than autowired; while it is null,
	 * getUserDisplayName returns raw user ids.
	 */
	private IdentityInformationService identityInformationService;
	@Autowired
	private ExecutableJobService execJobService;

	/**
	 * These factories give the workspace connection and the SAS JDBC connection for the current
	 * session; both the code generator context and the progress lookup depend on them.
	 */
	private SessionCachedJdbcConnectionFactory sasJDBCFactory;
	private SessionCachedMvaConnectionFactory sasConnectionFactory;

	/**
	 * The DataSourceProvider is read only here to build the two templates; the SAS factories are
	 * kept for later per-session connections.
	 */
	@Autowired
	protected ImplementationServiceImpl(DataSourceProvider dataSourceProvider,
			PlatformTransactionManager transactionManager, SessionCachedJdbcConnectionFactory sasJDBCFactory,
			SessionCachedMvaConnectionFactory sasConnectionFactory) {
		super();
		this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());
		this.transactionManager = transactionManager;
		this.sasConnectionFactory = sasConnectionFactory;
		this.sasJDBCFactory = sasJDBCFactory;
	}

	public void setIdentityInformationService(IdentityInformationService identityInformationService) {
		this.identityInformationService = identityInformationService;
	}

	/**
	 * Picks one of three queries. The first filters by created_user_id when usersOnly is set and a
	 * session user exists. If usersOnly is set but there is no user, the filter branch is used.
	 * The last loads every row. Each returned row then gets its labels and display names. Only
	 * completed runs that were not code-generation-only get their software component, output
	 * property and run location.
	 */
	@Override
	public List<RunInstanceRep> getRunInstances(boolean usersOnly, RunInstanceFilter filter) {
		List<RunInstanceRep> runInstanceReps = null;
		RiskUser user = RiskSessionHolder.getSession().getUser();
		String sql = "select * from run_instance ri";
		sql += " left join model_group_mapping using(model_group_mapping_sk)";
		if (usersOnly && user != null) {
			// Get the portfolios of the current user.
			sql += " where ri.created_user_id = ?";
			// The user name is the only positional parameter bound to created_user_id.
			runInstanceReps = jdbcTemplate.query(sql, new Object[] { user.getName() }, new RunInstanceResultsSetExtractor());
		} else if (!filter.isEmpty()) {
			// FilterHelper turns the filter into named-parameter conditions, and
			// BeanPropertySqlParameterSource supplies the values from the filter's getters.
			sql += " where " + FilterHelper.createSqlWhereCondition(filter, RunInstanceFilter.FILTER_FIELDS_MAP);
			runInstanceReps = namedParameterJdbcTemplate.query(sql, new BeanPropertySqlParameterSource(filter), new RunInstanceResultsSetExtractor());
		} else {
			runInstanceReps = jdbcTemplate.query(sql, new RunInstanceResultsSetExtractor());
		}

		String metadataKey = "";
		String swcName = "";
		String dirLocationFmt = "";

		StringBuilder sb = new StringBuilder();

		for (RunInstanceRep runInstance : runInstanceReps) {
			populateRunInstanceFields(runInstance);
			populateModelGroupMappingFields(runInstance.getModelGroupMapping());
			// Directory service values are fetched once, on the first qualifying row, and reused
			// for the rest of the list. A metadataKey of length zero means they have not been
			// fetched yet.
			if (!runInstance.isGenCodeOnly() && runInstance.getExecutionStatus().equals(ExecutionStatus.completed)) {
				if (metadataKey.length() == 0) {
					DirectoryService dServ = getDirectoryService();
					metadataKey = dServ.getOutputDirMetadataKey();
					swcName = dServ.getSoftwareComponentName();
					// The trailing %s takes each run's name, so a run directory name of "runs/"
					// and a run named "q1" give the location "runs/q1".
					dirLocationFmt = dServ.getRunDirectoryName() + "%s";
				}

				runInstance.setSwcName(swcName);
				runInstance.setSwcOutProperty(metadataKey);
				runInstance.setRunLocation(String.format(dirLocationFmt, runInstance.getName()));
			}
		}

		if (logger.isTraceEnabled() && sb.length() > 0) {
			logger.trace("\n" + sb.toString().replace("\n", "\ngetInstances  "));
		}

		logger.debug(String.format("Got %d run instances", runInstanceReps.size()));
		return runInstanceReps;
	}

	@Override
	public List<RunInstanceStatusRep> getRunInstanceStatuses(List<Integer> runInstanceKeys) {
		// One placeholder is produced per key, and the keys are bound in list order.
		String inPlaceholdersExpr = SQLHelper.getInPlaceholdersExpr(runInstanceKeys.size());

		String sql = "select run_instance_sk, exec_status_cd, exec_progress_cd, error_type_cd, exec_job_id";
		sql += ", created_user_id, gen_code_only_flg, run_nm from run_instance";
		sql += " where run_instance_sk in " + inPlaceholdersExpr;

		// Only status columns are selected, so the rows are lighter than those from
		// getRunInstances. They get localized status and error labels but no user display names.
		List<RunInstanceStatusRep> runInstanceStatusReps = jdbcTemplate.query(sql, runInstanceKeys.toArray(new Integer[0]),
				new RunInstanceStatusResultsSetExtractor());

		// run stuff that is not from DB
		for (RunInstanceStatusRep runInstanceStatusRep : runInstanceStatusReps) {
			populateRunInstanceStatusFields(runInstanceStatusRep);
		}

		logger.debug(String.format("Got %d run instance statuses", runInstanceStatusReps.size()));
		return runInstanceStatusReps;
	}

	/**
	 * Finds the run whose risk_cube_nm matches the given name with spaces trimmed and case
	 * ignored. A blank name returns null, and any database failure or zero matches is reported as
	 * a missing source cube. One match is enriched like getRunInstance does. More than one match
	 * returns null.
	 */
	protected RunInstanceRep getRunInstanceByCubeName(String cubeName) throws MimException {

		if (isEmpty(cubeName)) {
			return null;
		}

		String sql = "select * from run_instance r";
		sql += " left join model_group_mapping mgm ";
		sql += " on r.model_group_mapping_sk = mgm.model_group_mapping_sk ";
		sql += " where upper(r.risk_cube_nm) = ?";

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RunInstanceRep> runInstanceReps;
		try {
			conn = jdbcTemplate.getDataSource().getConnection();
			stmt = conn.prepareStatement(sql);
			// The parameter is trimmed and uppercased so that it compares with
			// upper(r.risk_cube_nm); " cubeA " matches a stored "CubeA".
			stmt.setString(1, cubeName.trim().toUpperCase());

			rs = stmt.executeQuery();
			RunInstanceResultsSetExtractor extractor = new RunInstanceResultsSetExtractor();
			runInstanceReps = extractor.extractData(rs);
		} catch (Exception e) {
			logger.error("The retrieval of the source cube for a request has failed in the db lookup. " + e.getMessage(),
					e);
			throw new MimBadRequestException(MimErrorType.MOD_IMP_SRC_CUBE_DOESNT_EXIST,
					Messages.getString("InventoryServiceImpl.Error.SourceCubeNotFound.txt"));
		} finally {
			// Resources are closed in the reverse order they were opened, and close failures are
			// ignored so they cannot replace the result or the exception already raised.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception w) {
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception w) {
				}
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (Exception w) {
				}
			}

		}

		if (runInstanceReps.size() < 1) {
			// No cubes of that name
			logger.error("No cube found of name >" + cubeName.trim() + "<");
			throw new MimBadRequestException(MimErrorType.MOD_IMP_SRC_CUBE_DOESNT_EXIST,
					Messages.getString("InventoryServiceImpl.Error.SourceCubeNotFound.txt"));
		}

		logger.debug(String.format("Got %d run instances", runInstanceReps.size()));

		// Only a unique match is returned; with two runs sharing the cube name the method falls
		// through to the final null.
		if (runInstanceReps.size() == 1) {
			RunInstanceRep theRunInstance = runInstanceReps.get(0);
			populateRunInstanceFields(theRunInstance);
			populateModelGroupMappingFields(theRunInstance.getModelGroupMapping());
			if (!theRunInstance.isGenCodeOnly() && theRunInstance.getExecutionStatus().equals(ExecutionStatus.completed)) {
				DirectoryService dSer = getDirectoryService();
				theRunInstance.setSwcName(dSer.getSoftwareComponentName());
				theRunInstance.setSwcOutProperty(dSer.getOutputDirMetadataKey());
				// The run location is the run directory name followed directly by the run name,
				// with no separator added here.
				theRunInstance.setRunLocation(dSer.getRunDirectoryName() + theRunInstance.getName());
			}

			return theRunInstance;
		}

		return null;
	}

	/**
	 * Loads one run joined to its mapping. A missing id raises MimNotFoundException with the id as
	 * error detail. The first extracted row is enriched with labels, display names and, for
	 * completed runs that executed, location fields.
	 */
	@Override
	public RunInstanceRep getRunInstance(int runInstanceId) throws MimNotFoundException {
		String sql = "select * from run_instance";
		sql += " left join model_group_mapping using(model_group_mapping_sk)";
		sql += " where run_instance_sk = ?";
		List<RunInstanceRep> runInstanceReps = jdbcTemplate.query(sql, new Object[] { runInstanceId },
				new RunInstanceResultsSetExtractor());
		if (runInstanceReps.size() < 1) {
			throw new MimNotFoundException(MimErrorType.BAD_ID,
					Messages.getString("ImplementationServiceImpl.error.RunInstanceNotFound.txt"),
					Arrays.asList(RestUtils.getErrorDetailsJson(runInstanceId, "id")));
		}
		logger.debug(String.format("Got %d run instances", runInstanceReps.size()));

		RunInstanceRep theRunInstance = runInstanceReps.get(0);
		populateRunInstanceFields(theRunInstance);
		populateModelGroupMappingFields(theRunInstance.getModelGroupMapping());
		if (!theRunInstance.isGenCodeOnly() && theRunInstance.getExecutionStatus().equals(ExecutionStatus.completed)) {
			DirectoryService dSer = getDirectoryService();
			theRunInstance.setSwcName(dSer.getSoftwareComponentName());
			theRunInstance.setSwcOutProperty(dSer.getOutputDirMetadataKey());
			theRunInstance.setRunLocation(dSer.getRunDirectoryName() + theRunInstance.getName());
		}

		return theRunInstance;
	}

	@Override
	public RunInstanceRep createRunInstance(RunInstanceRep instanceRep) throws MimException {
		// Structural validation runs before any database lookup. The mapping is then fetched with
		// detailed model groups because both the data validator and the code generator need the
		// full model definitions.
		runInstanceValidator.validateNewRunInstance(instanceRep, this, directoryService);
		ModelGroupMappingRep detailedMapping = getModelGroupMappingRep(instanceRep.getModelGroupMappingId(), true);
		runInstanceDataValidator.validateNewRunInstance(instanceRep, detailedMapping, directoryService);

		boolean genCodeOnly = instanceRep.isGenCodeOnly();
		ExecutionStatus status;

		// A second, lighter fetch of the same mapping is attached to the request, so the code
		// generation spec built below sees the mapping.
		ModelGroupMappingRep mgMappingRep = getModelGroupMappingRep(instanceRep.getModelGroupMappingId());
		if (mgMappingRep != null) {
			instanceRep.setModelGroupMapping(mgMappingRep);
		}

		// Generate the SAS code
		// - If call to generate code has an error, create the run instance and set its
		// state to completed with errors
		// - If code gen succeeds, create the run instance and then submit it for run
		// (if desired)

		// provide auditing
		// add user info pulled from the session
		RiskUser user = RiskSessionHolder.getSession().getUser();
		// The creator is the session user, and the creation time is stamped here before the
		// generation spec copies the run.
		instanceRep.setCreatedBy(user.getName());

		// Every run starts as submitted; any generation failure below downgrades it to
		// completedWithErrors with a generic code generation error.
		status = ExecutionStatus.submitted;

		instanceRep.setCreatedDateTime(new Timestamp(System.currentTimeMillis()));
		instanceRep.setExecutionStatus(status);

		String instanceName = instanceRep.getName();

		RunInstanceCodeGenSpec genSpec = new RunInstanceCodeGenSpec(instanceRep);

		RunInstErrorType errorType = null;
		boolean codeGenSuccessful = true;
		StringBuilder generatedSASCode = new StringBuilder(1000);
		try {
			RunInstanceCodeGenSpec sourceCubeSpec = null;

			if (!isEmpty(genSpec.getSourceCubeDescriptor())) {
				logger.debug("Source cube set, requesting by cube... >" + genSpec.getSourceCubeDescriptor() + "<");
				// A failed source cube lookup throws a MimException, which the catch below turns
				// into a generation error rather than letting it escape.
				RunInstanceRep sourceCubeSpecRep = getRunInstanceByCubeName(genSpec.getSourceCubeDescriptor());
				sourceCubeSpec = new RunInstanceCodeGenSpec(sourceCubeSpecRep);
			}
			// The generated program is appended to generatedSASCode; a false return means the
			// generator reported failure.
			codeGenSuccessful = generateCode(detailedMapping, genSpec, sourceCubeSpec, generatedSASCode);
			if (!codeGenSuccessful) {
				status = ExecutionStatus.completedWithErrors;
				errorType = RunInstErrorType.genericErrorGeneratingCode;
			}
		} catch (MimException me) {
			logger.error(me);
			status = ExecutionStatus.completedWithErrors;
			errorType = RunInstErrorType.genericErrorGeneratingCode;
		} catch (Exception e) {
			logger.error(e);
			status = ExecutionStatus.completedWithErrors;
			errorType = RunInstErrorType.genericErrorGeneratingCode;
		}

		// Submission happens only when execution was requested and generation succeeded. Code-only
		// runs and failed generations both go to the else branch.
		if (!genCodeOnly && status != ExecutionStatus.completedWithErrors) {
			// Persist run instance
			persistRunInstance(instanceRep);

			// Reloading gives the caller the database view, including the joined mapping columns.
			RunInstanceRep createdInstanceRep = getRunInstance(instanceRep.getId());

			// Populate the value for each of the ids from the reference tables for the
			// convenience of the caller
			mgMappingRep = createdInstanceRep.getModelGroupMapping();
			populateModelGroupMappingFields(mgMappingRep);

			// Submit SAS code to the job execution service
			errorType = null;

			String sasCode = generatedSASCode.toString();
			logger.trace("Submitting code for execution=>" + sasCode + "<");
			// Empty generated code counts as a generation error and the job is not submitted.
			if (sasCode.trim().length() == 0) {
				logger.error(
						"Code generation did not indicate failure but no SAS code was returned for run portfolio instance %d.");
				status = ExecutionStatus.completedWithErrors;
				errorType = RunInstErrorType.genericErrorGeneratingCode;

				createdInstanceRep.setErrorType(errorType);
			}

			String jobId = null;
			if (errorType == null) {
				// The job id is stored on the returned run even when the response reports an
				// exception.
				JobRequestResponseInterface jobRequestResponse = execJobService.submitSASCodeJob(instanceName, sasCode);
				jobId = jobRequestResponse.getSystemJobID();
				createdInstanceRep.setExecutionJobID(jobId);

				// A submission exception maps to execSystemSubmitFail, and a response with no
				// exception but no job id maps to unknown. Both end as completedWithErrors.
				if (jobRequestResponse.hasException()) {
					errorType = RunInstErrorType.execSystemSubmitFail;
					createdInstanceRep.setErrorType(errorType);
					status = ExecutionStatus.completedWithErrors;
					createdInstanceRep.setExecutionStatus(status);
				} else if (jobId == null) {
					errorType = RunInstErrorType.unknown;
					createdInstanceRep.setErrorType(errorType);
					status = ExecutionStatus.completedWithErrors;
					createdInstanceRep.setExecutionStatus(status);
				}
			}

			// The UPDATE is assembled from only the columns that changed. Its SET clause is never
			// empty, because a null job id always comes with an error type.
			Map<String, Object> parms = new HashMap<>();
			parms.put("id", createdInstanceRep.getId());
			String sql = "UPDATE run_instance SET ";

			if (jobId != null) {
				parms.put("executionJobID", jobId);
				// For a successful submit with job id J1 the statement becomes "UPDATE
				// run_instance SET  exec_job_id=:executionJobID  WHERE run_instance_sk=:id", and
				// the status stays submitted.
				sql += " exec_job_id=:executionJobID ";
			}

			if (errorType != null) {
				parms.put("errorType", errorType.name());
				// A comma is needed only when exec_job_id was already added; a failed submit with
				// no job id starts the list with error_type_cd.
				if (jobId != null) {
					sql += ", error_type_cd=:errorType";
				} else {
					sql += " error_type_cd=:errorType";
				}
			}

			if (status != ExecutionStatus.submitted) {
				parms.put("execStatus", status.name());
				// The status is written only when it changed from submitted. It is prefixed with a
				// comma unless it is the first assignment. With no job id and an error, the clause
				// reads "error_type_cd=:errorType, exec_status_cd=:execStatus".
				if (jobId == null && errorType == null) {
					sql += " exec_status_cd=:execStatus";
				} else {
					sql += ", exec_status_cd=:execStatus";
				}
			}

			sql += " WHERE run_instance_sk=:id";

			MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
			namedParameterJdbcTemplate.update(sql, runInstanceParamSource);

			return createdInstanceRep;
		} else {
			// The run instance was generated only, persist the in-memory run
			// instance and return that it is complete

			if (status != ExecutionStatus.completedWithErrors) {
				// A code-only run that generated cleanly is recorded as completed straight away,
				// since nothing is submitted.
				status = ExecutionStatus.completed;
			}
			instanceRep.setExecutionStatus(status);
			if (errorType != null) {
				instanceRep.setErrorType(errorType);
			}

			// The completion time is set only on this branch, because submitted runs finish later
			// in the job system.
			instanceRep.setCompletedDateTime(new Timestamp(System.currentTimeMillis()));

			// The run is inserted with its final status and error, then read back so the caller
			// gets the stored row with its new id.
			persistRunInstance(instanceRep);

			RunInstanceRep createdInstanceRep = getRunInstance(instanceRep.getId());
			return createdInstanceRep;
		}
	}

	/**
	 * Cancels a run only when the session has write permission and the run is submitted or queued.
	 * The job is cancelled in the execution service first. The row is set to canceled only if that
	 * call reports no exception, so a failed cancel leaves the stored status unchanged.
	 */
	@Override
	public void cancelRunInstance(int runInstanceIdToCancel) throws MimException {
		// Check for write permission
		List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, Arrays.asList(runInstanceIdToCancel),
				"run_instance", "run_instance_sk");
		if (readonlyIds.size() > 0) {
			logger.debug(String.format("Can't cancel run instance %d with no write permission", readonlyIds.size()));

			// Only the first read-only name goes into the message, which is correct because a
			// single id was checked.
			List<String> nonWritableModelIds = SQLHelper.getObjectNames(jdbcTemplate, readonlyIds, "run_instance",
					"run_instance_sk", "run_nm");
			throw new MimPermissionException(MimErrorType.PERMISSION, String.format(
					Messages.getString("ImplementationServiceImpl.Error.NoPermissionCannotCancelRunInstance.fmt"),
					nonWritableModelIds.get(0)));
		}

		// Get run instance and its status and job id
		RunInstanceRep repToCancel = getRunInstance(runInstanceIdToCancel);

		// Cancel the job in the job execution system
		String jobId = repToCancel.getExecutionJobID();
		ExecutionStatus status = repToCancel.getExecutionStatus();

		// State can only be canceled if state is submitted or queued
		JobRequestResponseInterface jrri = null;
		if (status == ExecutionStatus.submitted || status == ExecutionStatus.queued) {
			// The stored execution job id is passed as is; the status check above is the only
			// guard before the call.
			jrri = execJobService.cancelJob(jobId);

			if (!jrri.hasException()) {
				// set state
				Map<String, Object> parms = new HashMap<String, Object>();
				parms.put("key", runInstanceIdToCancel);
				parms.put("status", ExecutionStatus.canceled.name());
				MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
				String sql = "UPDATE run_instance SET exec_status_cd=:status WHERE run_instance_sk=:key";
				namedParameterJdbcTemplate.update(sql, runInstanceParamSource);

			} else {
				logger.error(jrri.getException());
				throw new MimInternalErrorException(
						String.format(Messages.getString("ImplementationServiceImpl.error.CannotCancelRunInstance.fmt"),
								jrri.getException().getMessage()));
			}
		} else {
			// can't cancel the job as it is not in the right state
			throw new MimBadRequestException(MimErrorType.MOD_IMP_WRONG_STATE,
					String.format(Messages.getString("ImplementationServiceImpl.error.JobInWrongStateForCancel.fmt"),
							runInstanceIdToCancel));
		}
	}

	/**
	 * Generate the code for a run instance based on the model group mapping and the
	 * run instance code generation specification
	 * 
	 * @param detailedMapping - model group mapping with detailed model groups
	 * @param genSpec         - run instance code generation specification
	 * @param sourceCubeSpec  - specification of the source cube run instance, or null
	 * @param sasCode         - receives the generated code
	 * @return true if code gen was successful and code is ready for execution
	 * @throws Exception
	 */
	private boolean generateCode(ModelGroupMappingRep detailedMapping, RunInstanceCodeGenSpec genSpec,
			RunInstanceCodeGenSpec sourceCubeSpec, StringBuilder sasCode) throws Exception {
		// Generate the code
		RunInstanceCodeHpRiskGenerator ricg = new RunInstanceCodeHpRiskGenerator(detailedMapping, genSpec, sourceCubeSpec,
				gridConfigurationService, createCodeGenContext());
		// The generator writes its program into genSpec, which is why the code is read from
		// genSpec.getCode() and not from the generator.
		ricg.generateCode();

		if (!ricg.isGenerationSuccessful()) {
			return false;
		}

		// The code has been regenerated-- get it!
		String code = genSpec.getCode();

		// Empty generated code leaves sasCode empty but still returns true; createRunInstance then
		// catches the empty code.
		if (!isEmpty(code)) {
			String logFile = ricg.getOutputDirectories().getCodeExecutionLogFilePath();
			// The program sets rskmimpl_errb_on=Y first, redirects the SAS log to the run's
			// execution log file when a path exists, then appends the generated code and a final
			// quit.
			sasCode.append("%let rskmimpl_errb_on=Y;\n");
			
			if (!isEmpty(logFile)) {
				// The path goes through quote, so a log path of /runs/q1/run.log becomes proc
				// printto log="/runs/q1/run.log"; run;.
				sasCode.append("proc printto log=" + quote(logFile) + "; run;\n");
			}
			
			sasCode.ensureCapacity(code.length());

			sasCode.append(code);
			sasCode.append("\n\n\n\nquit;");
		}

		return true;
	}

	/**
	 * Checks write permission for the whole list before deleting anything, so one read-only id
	 * rejects the request. The names of the read-only runs are returned as error details. Ids are
	 * then deleted one at a time in list order, and an exception stops the loop at that id.
	 */
	@Override
	public void deleteRunInstances(List<Integer> runInstanceIds) throws MimException {
		// Check for write permission
		List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, runInstanceIds, "run_instance",
				"run_instance_sk");
		if (readonlyIds.size() > 0) {
			logger.debug(String.format("Can't delete %d run instances with no write permission", readonlyIds.size()));

			// Add to the exception the list of portfolios that could not be deleted
			List<String> nonWritableModelIds = SQLHelper.getObjectNames(jdbcTemplate, readonlyIds, "run_instance",
					"run_instance_sk", "run_nm");
			String detailsJson = RestUtils.getErrorDetailsJson(nonWritableModelIds, "name");
			throw new MimPermissionException(MimErrorType.PERMISSION, Messages
					.getString("ImplementationServiceImpl.Error.NoPermissionToDeleteRunInstances.txt"), Arrays.asList(detailsJson));
		}

		// TODO: Check to see if the run instance is still running, if so abort.
		/// Delete the run instances
		for (Integer runInstanceId : runInstanceIds) {
			logger.info("Deleting run instance = " + runInstanceId);
			deleteRunInstance(runInstanceId);

		}
	}

	/**
	 * Deletes one run in a fixed order: release the job, remove the risk cube, remove the output
	 * directories, then delete the row. A job release failure is only logged. A cube or directory
	 * failure throws before the row is deleted, so the record stays and the delete can be retried.
	 */
	@Override
	public void deleteRunInstance(int runInstanceIdToDelete) throws MimException {
		RunInstanceRep repToDelete = getRunInstance(runInstanceIdToDelete);
		// Release the job in the job execution system
		String jobId = repToDelete.getExecutionJobID();
		// Runs that were never submitted have no job id, so the release step is skipped.
		if (StringUtils.isNotEmpty(jobId)) {
			JobRequestResponseInterface jrri = execJobService.releaseJob(jobId);
			if (jrri.hasException()) {
				// can't release the job in the job execution system
				// continue with the deletion of the persisted run instance but log the error
				logger.error(
						String.format("Could not release job %s in job execution system for run instance %d - %s: \"%s\"",
								jobId, runInstanceIdToDelete, repToDelete.getName(), jrri.getException().getMessage()),
						jrri.getException());
			}
		}
		
		//Clean the cube, if it exists.
		String cubeDescriptorFilePath = null;
		try {
			// getCubeWorkspaceServerPath returns an empty string or null when there is no cube or
			// no descriptor file, and isEmpty treats both as nothing to clean.
			cubeDescriptorFilePath = getCubeWorkspaceServerPath(repToDelete);
			logger.trace("grid path for cube is >" + cubeDescriptorFilePath + "<");
			if (!isEmpty(cubeDescriptorFilePath)) {
				cleanRiskCube(cubeDescriptorFilePath);
			}
		} catch (Exception e) {
			logger.error(e);
			throw new MimInternalErrorException(
					String.format(Messages.getString("ImplementationServiceImpl.error.CannotDeleteRiskCube.fmt"), runInstanceIdToDelete, 
							repToDelete.getName(),
							e.getMessage()));
		}
		//Delete the job outputs.
		String name = repToDelete.getName();
		try {
			this.getDirectoryService().deleteOutputDirectories(name);			
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			throw new MimInternalErrorException(
					String.format(Messages.getString("ImplementationServiceImpl.error.CannotDeleteRunInstanceOutputDir.fmt"),
							runInstanceIdToDelete, repToDelete.getName(), e.getMessage()));
		}
		
		// Delete the persisted run instance
		String sql = "delete from run_instance where run_instance_sk = " + runInstanceIdToDelete;
		jdbcTemplate.execute(sql);
	}

	@Override
	public List<NamedEntityRep> getIntervals() {
		// Each Interval constant becomes a name and localized-label pair.
		List<NamedEntityRep> intervalReps = getNamedEntities(Interval.class);
		return intervalReps;
	}

	/**
	 * Resolves the file for the requested result type and assigns a fileref to it. Null is
	 * returned when the type has no mapped path or the file does not exist. Every exception,
	 * including not-found from getRunInstance, is rethrown as an internal error carrying the
	 * original message.
	 */
	@Override
	public FilerefServiceInterface getRunResultsFile(int runInstanceKey, RunResultType resultType) throws MimException {
		try {
			FileServiceInterface fileService = getFileService();

			String filePathAndName = getResultsFilePath(runInstanceKey, resultType, fileService);
			if (filePathAndName == null) {
				return null;
			}

			// Check to see if path already exists.
			boolean exists = fileService.doesFileExist(filePathAndName);
			if (!exists) {
				return null;
			}

			// TODO: Add filtering
			AssignFileref assignment = new AssignFileref();
			assignment.setExternalFile(filePathAndName);
			FilerefServiceInterface newFile = fileService.assignFileref(assignment);

			return newFile;
		} catch (Exception e) {
			logger.error(e);
			throw new MimInternalErrorException(
					String.format(Messages.getString("ImplementationServiceImpl.error.GetRunResults.fmt"), e.getMessage()));
		}
	}
	
	/**
	 * Best-effort check that fills each helper from its run's output directories. If the file
	 * service cannot be obtained, the list is returned untouched. A failure on one helper is
	 * logged and the loop moves on to the next. The same list is returned, updated in place.
	 */
	@Override
	public List<ResultFileLinkHelper> checkResultsFilesExist(List<ResultFileLinkHelper> fileLinkHelpers) {
		FileServiceInterface fileService = null;
		try {
			fileService = getFileService();
		} catch (Exception e)	{
			logger.error(String.format("Unable to obtain file service in order to check for run instance results files: \"%s\"", e.getMessage()),e);
			return fileLinkHelpers;
		}
		
		OutputLocation outputDirectories = null;
		for (ResultFileLinkHelper fileLinkHelper : fileLinkHelpers) {
			try {
				outputDirectories = getDirectoryService().getOutputDirectories(fileLinkHelper.getRunInstanceName(), false);
				fileLinkHelper.setOutputDirectoriesAndCheck(outputDirectories, fileService);
			} catch (Exception e) {
				logger.error(String.format("Error encountered when checking for run instance result files for run instance %d: \"%s\"", fileLinkHelper.getRunInstanceRep().getId() , e.getMessage()),e);
			}
		}
		
		return fileLinkHelpers;
	}

	/**
	 * Maps each result type to one path getter on the run's output directories. A type with no
	 * branch, or a run without output directories, yields null. Directory lookup errors become
	 * internal errors.
	 */
	private String getResultsFilePath(int runInstanceKey, RunResultType resultType, FileServiceInterface fileService)
			throws MimException {
		RunInstanceRep instanceRep = getRunInstance(runInstanceKey);
		OutputLocation outputDirectories = null;
		try {
			outputDirectories = getDirectoryService().getOutputDirectories(instanceRep.getName(), false);
		} catch (Exception e) {
			String errorMsg = String.format(Messages.getString("ImplementationServiceImpl.error.OutputDirsException.fmt"), runInstanceKey);
			logger.error(errorMsg, e);
			throw new MimInternalErrorException(errorMsg);
		}
		if (outputDirectories == null) {
			return null;
		}

		String filePath = null;
		if (resultType == RunResultType.sasCode) {
			filePath = outputDirectories.getSASProgramFilePath();
		} else if (resultType == RunResultType.runLog) {
			filePath = outputDirectories.getCodeExecutionLogFilePath();
		} else if (resultType == RunResultType.runErrorsFile) {
			filePath = outputDirectories.getCodeExecutionErrorLogFilePath();
		} else if (resultType == RunResultType.genCodeLog) {
			filePath = outputDirectories.getCodeGenerationLogFilePath();
		} else if (resultType == RunResultType.execSummaryFile) {
			filePath = outputDirectories.getCodeExecutionSummaryReportFilePath();
		} else if (resultType == RunResultType.genErrorsFile) {
			filePath = outputDirectories.getCodeGenerationErrorLogFilePath();
		} else if (resultType == RunResultType.scenResultsTable) {
			filePath = outputDirectories.getHpRiskScenResultTableFilePath();
		} else if (resultType == RunResultType.scenSummaryTable) {
			filePath = outputDirectories.getHpRiskSummaryTableFilePath();
		}

		return filePath;

	}

	/**
	 * Inserts a run using bean properties of the rep as named parameters, so each :name must match
	 * a getter such as getExecutionStatusCode. The generated key is read from the key map by
	 * column name run_instance_sk and stored back on the same rep.
	 */
	private void persistRunInstance(RunInstanceRep runInstanceRep) {
		String sql = "INSERT INTO run_instance (run_nm, portfolio_data_nm, economic_data_nm, interval_cd, horizon_val"
				+ ", risk_cube_nm, source_risk_cube_nm, model_group_mapping_sk, simulation_cnt, run_as_of_dt"
				+ ", gen_code_only_flg, exec_status_cd, created_user_id"
				+ ", created_dttm, completed_dttm) VALUES ("
				+ ":name, :portfolioDataName, :economicDataName, :intervalCode, :horizon, :cubeDescriptor"
				+ ", :sourceCubeDescriptor, :modelGroupMappingId, :numberSimulations, :runAsOfDateDate"
				+ ", :genCodeOnly, :executionStatusCode, :createdBy, :createdDateTime, :completedDateTime)";

		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(runInstanceRep);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder);

		// Callers rely on this id being set, because createRunInstance reloads the run by
		// instanceRep.getId() right after persisting.
		Integer runInstanceId = (Integer) keyHolder.getKeys().get("run_instance_sk");
		runInstanceRep.setId(runInstanceId);
	}

	@Override
	public ModelGroupMappingRep getModelGroupMappingRep(int modelGroupMappingId) throws MimException {
		// Defaults to summary model groups, which is enough for display.
		return getModelGroupMappingRep(modelGroupMappingId, false);
	}

	/**
	 * Loads one mapping with its product rows joined in, and throws not-found when the id has no
	 * row. With withModels, only the model groups it references are fetched in detail. Otherwise
	 * the full summary list is fetched. Each product entry's model group is then replaced with the
	 * fetched object having the same id, and display names are added.
	 */
	@Override
	public ModelGroupMappingRep getModelGroupMappingRep(int modelGroupMappingId, boolean withModels) throws MimException {
		logger.debug("getModelGroupMappingRep for modelGroupMappingId=" + modelGroupMappingId);
		String sql = "select * from model_group_mapping";
		sql += " left join product_x_model_group using(model_group_mapping_sk)";
		sql += " where model_group_mapping_sk=?";
		List<ModelGroupMappingRep> modelGroupMappingList = jdbcTemplate.query(sql,
				new Object[] { modelGroupMappingId }, new ModelGroupMappingResultSetExtractor());
		if (modelGroupMappingList.size() < 1) {
			throw new MimNotFoundException(MimErrorType.MODIMP_BAD_MODEL_GROUP_MAPPING_ID,
					Messages.getString("ImplementationServiceImpl.Error.ModelGroupMappingNotFound.txt"),
					Arrays.asList(RestUtils.getErrorDetailsJson(modelGroupMappingId, "id")));
		}
		ModelGroupMappingRep modelGroupMappingRep = modelGroupMappingList.get(0);
		List<ModelGroupRep> modelGroups = null;
		if (withModels) {
			// Fetch the detailed model groups for the mapped model group ids
			Collection<ProductModelGroupRep> productGroups = modelGroupMappingRep.getProductModelGroups();
			// The id array is sized to the product entries and filled in iteration order; a model
			// group used by two products appears twice.
			int[] ids = new int[productGroups.size()];
			int idx = 0;
			for (ProductModelGroupRep entry : modelGroupMappingRep.getProductModelGroups()) {
					ids[idx++] = entry.getModelGroup().getId();
			}
			
			modelGroups = inventoryAdapterService.getDetailedModelGroups(ids);
		} else {
			modelGroups = inventoryAdapterService.getModelGroups();
		}
		for (ProductModelGroupRep entry : modelGroupMappingRep.getProductModelGroups()) {
			int id = entry.getModelGroup().getId();
			// The entry initially holds only an id from the join, and the lookup swaps in the
			// inventory object so callers see names and details.
			ModelGroupRep modelGroup = CollectionUtils.findModelGroup(modelGroups, id);
			entry.setModelGroup(modelGroup);
		}
		populateModelGroupMappingFields(modelGroupMappingRep);
		return modelGroupMappingRep;
	}

	/**
	 * The SQL modifiers built from the request parameters are appended after the join. The model
	 * group list is fetched once and shared by every mapping in the result, instead of one
	 * inventory call per mapping.
	 */
	@Override
	public List<ModelGroupMappingRep> getModelGroupMappingReps(RequestParams requestParams) throws MimException {
		logger.debug("getModelGroupMappingReps");
		String sqlModifiers = FilterHelper.getSqlModifiers(ModelGroupMappingFilter.FILTER_FIELDS_MAP, requestParams);
		String sql = "select * from model_group_mapping";
		sql += " left join  product_x_model_group using(model_group_mapping_sk)";
		sql += sqlModifiers;
		List<ModelGroupMappingRep> modelGroupMappingList = jdbcTemplate.query(sql, new ModelGroupMappingResultSetExtractor());

		List<ModelGroupRep> modelGroups = inventoryAdapterService.getModelGroups();
		for (ModelGroupMappingRep modelGroupMappingRep : modelGroupMappingList) {
			for (ProductModelGroupRep entry : modelGroupMappingRep.getProductModelGroups()) {
				ModelGroupRep modelGroup = CollectionUtils.findModelGroup(modelGroups, entry.getModelGroup().getId());
				entry.setModelGroup(modelGroup);
			}
			populateModelGroupMappingFields(modelGroupMappingRep);
		}
		return modelGroupMappingList;
	}

	/**
	 * Both names go through getUserDisplayName, so an unknown user or a missing identity service
	 * leaves the raw user id.
	 */
	private void populateModelGroupMappingFields(ModelGroupMappingRep modelGroupMappingRep) {
		modelGroupMappingRep.setModifiedByName(getUserDisplayName(modelGroupMappingRep.getModifiedBy()));
		modelGroupMappingRep.setCreatedByName(getUserDisplayName(modelGroupMappingRep.getCreatedBy()));
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = {
			MimException.class })
	public ModelGroupMappingRep createModelGroupMapping(ModelGroupMappingRep modelGroupMapping) throws MimException {
		// Delegates with create set to true; the transactional settings declared here apply around
		// the shared implementation.
		return createOrUpdateModelGroupMapping(modelGroupMapping, true/* create */);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = {
			MimException.class })
	public ModelGroupMappingRep updateModelGroupMapping(ModelGroupMappingRep modelGroupMapping) throws MimException {
		// Permission is checked before validation or any write, so a read-only mapping is rejected
		// without touching the database.
		assertCanModifyModelGroupMapping(modelGroupMapping.getId());
		return createOrUpdateModelGroupMapping(modelGroupMapping, false/* update */);
	}

	/**
	 * Throws MimPermissionException when SecurityUtils reports the single id as read-only for the
	 * session.
	 */
	private void assertCanModifyModelGroupMapping(int modelGroupMappingId) throws MimPermissionException {
		// Check for write permission
		List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, Arrays.asList(modelGroupMappingId),
				"model_group_mapping", "model_group_mapping_sk");
		if (readonlyIds.size() > 0) {
			logger.debug(String.format("Can't modify model group mapping %d with no write permission", modelGroupMappingId));
			throw new MimPermissionException(MimErrorType.PERMISSION,
					Messages.getString("ImplementationServiceImpl.Error.NoPermissionToModifyModelGroupMapping.txt"));
		}
	}

	/**
	 * Creates or updates the specified model group mapping and all product model
	 * group mappings.
	 * 
	 * @param modelGroupMappingRep The model group mapping to be created or updated.
	 * @param create               If <b>true</b> then perform a create. If false
	 *                             then perform modify.
	 * @return The created or updated model group mapping.
	 * @throws MimException If a REST error occurs.
	 */
	private ModelGroupMappingRep createOrUpdateModelGroupMapping(ModelGroupMappingRep modelGroupMappingRep, boolean create)
			throws MimException {
		// Validates against the full model group list, stamps modifier and update time, then
		// writes inside a transaction from transactionManager. Create inserts the mapping and
		// takes its generated key. Update deletes all product rows and updates the header, so the
		// product set is replaced as a whole. Product rows are inserted after either path, the
		// transaction is committed, and the stored mapping is reread.
		RiskUser user = RiskSessionHolder.getSession().getUser();

		// Validate input parameters.
		// An exception will be thrown from the validator functions if an issue is found
		// in the input.
		List<ModelGroupRep> modelGroups = inventoryAdapterService.getModelGroups();
		if (create) {
			modelGroupMappingValidator.validateNewModelGroupMapping(modelGroupMappingRep, modelGroups);
		} else {
			modelGroupMappingValidator.validateModelGroupMapping(modelGroupMappingRep, modelGroups);
		}

		modelGroupMappingRep.setModifiedBy(user.getName());
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		modelGroupMappingRep.setUpdatedTime(timestamp);

		TransactionDefinition def = new DefaultTransactionDefinition();
		TransactionStatus status = transactionManager.getTransaction(def);
		try {
			Integer modelGroupMappingId;
			if (create) {
				// Create the model group mapping.
				// TODO: Determine what to set for the created_user_id.
				String sql = "INSERT INTO model_group_mapping (model_group_mapping_nm, model_group_mapping_desc"
						+ ", updated_user_id, created_user_id, updated_dttm) VALUES (:name, :description, :modifiedBy, :modifiedBy"
						+ ", :updatedTime)";
				SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(modelGroupMappingRep);
				KeyHolder keyHolder = new GeneratedKeyHolder();
				namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder);

				modelGroupMappingId = (Integer) keyHolder.getKeys().get("model_group_mapping_sk");
				modelGroupMappingRep.setId(modelGroupMappingId);
			} else {
				// Delete all existing product model group mappings.
				modelGroupMappingId = modelGroupMappingRep.getId();
				MapSqlParameterSource modelGroupMappingIdParamSource = new MapSqlParameterSource("id", modelGroupMappingId);
				String deleteSql = "DELETE FROM product_x_model_group WHERE model_group_mapping_sk = :id";
				// Existing product rows are removed before the header update, so a request that
				// drops a product leaves no stale row behind.
				namedParameterJdbcTemplate.update(deleteSql, modelGroupMappingIdParamSource);

				// Modify the model group mapping.
				String sql = "UPDATE model_group_mapping SET model_group_mapping_nm=:name, model_group_mapping_desc=:description"
						+ ", updated_user_id=:modifiedBy, updated_dttm=:updatedTime WHERE model_group_mapping_sk=:id";
				SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(modelGroupMappingRep);
				KeyHolder keyHolder = new GeneratedKeyHolder();
				int rowsUpdated = namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder);

				// Zero updated rows means the id does not exist, which is reported as not-found.
				if (rowsUpdated != 1) {
					throw new MimNotFoundException(MimErrorType.MODIMP_BAD_MODEL_GROUP_MAPPING_ID,
							Messages.getString("ImplementationServiceImpl.Error.ModelGroupNotFound.txt"),
							Arrays.asList(RestUtils.getErrorDetailsJson(modelGroupMappingId.intValue(), "id")));
				}
			}

			String modelGroupMappingSql = "INSERT INTO product_x_model_group (model_group_mapping_sk, model_group_sk, product_nm"
					+ ") VALUES (:modelGroupMappingId, :modelGroupId, :product)";

			Collection<ProductModelGroupRep> productTypeModelGroups = modelGroupMappingRep.getProductModelGroups();
			for (ProductModelGroupRep productTypeModelGroup : productTypeModelGroups) {
				MapSqlParameterSource mgmSqlParameters = new MapSqlParameterSource();
				mgmSqlParameters.addValue("modelGroupMappingId", modelGroupMappingRep.getId());
				// Each product row stores the mapping id, the model group id taken from the nested
				// model group, and the product name.
				mgmSqlParameters.addValue("modelGroupId", productTypeModelGroup.getModelGroup().getId());
				mgmSqlParameters.addValue("product", productTypeModelGroup.getProduct());
				namedParameterJdbcTemplate.update(modelGroupMappingSql, mgmSqlParameters);
			}

			transactionManager.commit(status);

			// Reading back after the commit returns the joined product groups and display names,
			// not the request object.
			return getModelGroupMappingRep(modelGroupMappingId.intValue());
		} catch (DataAccessException e) {
			logger.error("Database error:", e);
			transactionManager.rollback(status);
			// DuplicateKeyException is a subclass of DataIntegrityViolationException in Spring, so
			// it must be tested first to get the duplicate-name error. Other integrity violations
			// are reported as a bad model group id.
			if (e instanceof DuplicateKeyException) {
				String message = String.format(
						Messages.getString("ImplementationServiceImpl.Error.ModelGroupMappingNameAlreadyExists.fmt"),
						modelGroupMappingRep.getName());
				throw new MimBadRequestException(MimErrorType.DUPLICATE_NAME, message);
			} else if (e instanceof DataIntegrityViolationException) {
				throw new MimBadRequestException(MimErrorType.MODIMP_BAD_MODEL_GROUP,
						Messages.getString("ImplementationServiceImpl.Error.InvalidModelGroupId.txt"));
			} else {
				throw e;
			}
		}
	}

	/**
	 * Checks write permission for every id before deleting and rejects the whole request if any id
	 * is read-only. Product rows are deleted before their mappings because they reference them. If
	 * a mapping is still used by a run, the integrity violation is reported as 409 Conflict, with
	 * the names of the mappings still in use.
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = {
			MimException.class })
	public void deleteModelGroupMapping(List<Integer> modelGroupMappingIds) throws MimException {
		// Check for write permission
		List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, modelGroupMappingIds, "model_group_mapping",
				"model_group_mapping_sk");
		if (readonlyIds.size() > 0) {
			logger.debug(String.format("Can't delete %d model group mappings with no write permission", readonlyIds.size()));

			// Add to the exception the list of model group mappings that could not be
			// deleted
			List<String> nonWritableModelIds = SQLHelper.getObjectNames(jdbcTemplate, readonlyIds, "model_group_mapping",
					"model_group_mapping_sk", "model_group_mapping_nm");
			String detailsJson = RestUtils.getErrorDetailsJson(nonWritableModelIds, "name");
			throw new MimPermissionException(MimErrorType.PERMISSION,
					Messages.getString("ImplementationServiceImpl.Error.NoPermissionToDeleteModelGroupMappings.txt"),
					Arrays.asList(detailsJson));
		}

		TransactionDefinition def = new DefaultTransactionDefinition();
		TransactionStatus status = transactionManager.getTransaction(def);
		// The savepoint is taken before both deletes so that the integrity-failure path can undo
		// the statements before it looks up which mappings are referenced.
		Object createSavepoint = status.createSavepoint();

		// Delete the product mappings and then the model group mappings; a mapping
		// still used by a run instance causes an integrity violation.
		Object[] sks = modelGroupMappingIds.toArray(new Integer[0]);
		String inPlaceholdersClause = SQLHelper.getInPlaceholdersExpr(modelGroupMappingIds.size());
		try {
			String deleteSql = "DELETE FROM product_x_model_group WHERE model_group_mapping_sk IN" + inPlaceholdersClause;
			jdbcTemplate.update(deleteSql, sks);

			deleteSql = "DELETE FROM model_group_mapping WHERE model_group_mapping_sk IN" + inPlaceholdersClause;
			int count = jdbcTemplate.update(deleteSql, sks);

			transactionManager.commit(status);
			logger.debug(String.format("Deleted %d model group mappings with ids: %s", count, modelGroupMappingIds));
		} catch (DataAccessException e) {
			logger.error("Database error:", e);
			if (e instanceof DataIntegrityViolationException) {
				// After rolling back to the savepoint, the lookup finds mapping names still
				// referenced from run_instance, and the transaction is then rolled back in full
				// before throwing.
				status.rollbackToSavepoint(createSavepoint);
				List<String> usedMgmNames = SQLHelper.getReferencedObjects(jdbcTemplate, modelGroupMappingIds,
						"model_group_mapping", "run_instance", "model_group_mapping_sk", "model_group_mapping_nm");
				String details = RestUtils.getErrorDetailsJson(usedMgmNames, "name");

				transactionManager.rollback(status);
				throw new MimException(HttpStatus.CONFLICT, MimErrorType.OBJECT_IN_USE,
						Messages.getString("ImplementationServiceImpl.Error.ModelGroupMappingInUse.txt"),
						Messages.getString("ImplementationServiceImpl.Error.ModelGroupMappingCannotBeDeleted.remedy.txt"),
						Arrays.asList(details));
			} else {
				transactionManager.rollback(status);
				throw e;
			}
		}
	}

	/**
	 * Sets the interval label unconditionally. The status and error labels are set only when those
	 * values are present. The creator display name is set last. Labels come from
	 * Messages.getDbString for the enum constant.
	 */
	private void populateRunInstanceFields(RunInstanceRep runInstanceRep) {
		// Set intervalName
		Interval interval = runInstanceRep.getInterval();
		String intervalName = Messages.getDbString(interval);
		runInstanceRep.setIntervalName(intervalName);

		// Set executionStatusName
		ExecutionStatus execStatus = runInstanceRep.getExecutionStatus();
		if (execStatus != null) {
			String execStatusName = Messages.getDbString(execStatus);
			runInstanceRep.setExecutionStatusName(execStatusName);
		}

		RunInstErrorType errorType = runInstanceRep.getErrorType();
		if (errorType != null) {
			String errorMessage = Messages.getDbString(errorType);
			runInstanceRep.setErrorMessage(errorMessage);
		}

		// Set createdByName
		String createdByUserId = runInstanceRep.getCreatedBy();
		runInstanceRep.setCreatedByName(getUserDisplayName(createdByUserId));
	}

	/**
	 * Same labelling as populateRunInstanceFields minus interval and creator name, which the
	 * status query does not select.
	 */
	private void populateRunInstanceStatusFields(RunInstanceStatusRep runInstanceStatusRep) {
		// Set executionStatusName
		ExecutionStatus execStatus = runInstanceStatusRep.getExecutionStatus();
		if (execStatus != null) {
			String execStatusName = Messages.getDbString(execStatus);
			runInstanceStatusRep.setExecutionStatusName(execStatusName);
		}

		RunInstErrorType errorType = runInstanceStatusRep.getErrorType();
		if (errorType != null) {
			String errorMessage = Messages.getDbString(errorType);
			runInstanceStatusRep.setErrorMessage(errorMessage);
		}
	}

	/**
	 * Returns one entry per enum constant in declaration order, pairing the constant name with its
	 * localized label.
	 */
	public <T extends Enum<T>> List<NamedEntityRep> getNamedEntities(Class<T> clazz) {
		ArrayList<NamedEntityRep> namedEntities = new ArrayList<>();
		for (T enumValue : clazz.getEnumConstants()) {
			NamedEntityRep namedEntityRep = new NamedEntityRep(enumValue.name(), Messages.getDbString(enumValue));
			namedEntities.add(namedEntityRep);
		}
		return namedEntities;
	}

	/**
	 * Lists model forms with external left out, and takes labels from the model inventory's
	 * Messages class rather than this package's.
	 */
	@Override
	public List<NamedEntityRep> getModelForms() {
		ArrayList<NamedEntityRep> namedEntities = new ArrayList<>();
		for (ModelFormType enumValue : ModelFormType.values()) {
			if (enumValue != ModelFormType.external) {
				NamedEntityRep namedEntityRep = new NamedEntityRep(enumValue.name(),
						com.ralnoro.risk.modinv.util.Messages.getDbString(enumValue));
				namedEntities.add(namedEntityRep);
			}
		}

		return namedEntities;
	}

	/**
	 * The workspace is obtained from the session-cached factory for the current session; code
	 * generation, file access and SAS submission all go through it.
	 */
	protected WorkspaceServiceInterface getWorkspaceServiceInterface() throws Exception {
		WorkspaceServiceInterface wsi = sasConnectionFactory.connect(RiskSessionHolder.getSession());
		return wsi;
	}

	/**
	 * Opens the SAS JDBC connection on the session workspace; the progress query and the code
	 * generator context use it.
	 */
	protected Connection getSASJDBCConnection() throws Exception {

		WorkspaceServiceInterface wsi = getWorkspaceServiceInterface();

		return sasJDBCFactory.connect(wsi, null);
	}

	/**
	 * The file service is reached through the session workspace, so file checks run against the
	 * SAS workspace server's file system.
	 */
	protected FileServiceInterface getFileService() throws Exception {
		FileServiceInterface fileService = getWorkspaceServiceInterface().getFileService();

		return fileService;
	}

	/**
	 * Kept overridable so subclasses can supply a different directory service to the run, results
	 * and progress methods.
	 */
	protected DirectoryService getDirectoryService() {
		return directoryService;
	}

	/**
	 * Both overloads reduce their rep to id, name, status and stored progress key, and share
	 * checkStateAndGetRunInstanceProgress.
	 */
	@Override
	public String getRunInstanceProgress(RunInstanceRep runInstanceRep) {

		return checkStateAndGetRunInstanceProgress(runInstanceRep.getId(), runInstanceRep.getName(), runInstanceRep.getExecutionStatus(),
				runInstanceRep.getExecutionProgressKey());
	}

	@Override
	public String getRunInstanceProgress(RunInstanceStatusRep runInstanceStatusRep) {

		return checkStateAndGetRunInstanceProgress(runInstanceStatusRep.getId(), runInstanceStatusRep.getName(),
				runInstanceStatusRep.getExecutionStatus(), runInstanceStatusRep.getExecutionProgressKey());
	}

	/**
	 * Recomputes progress from the progress table for a running run. It also recomputes for a
	 * completed run whose stored key is missing or not yet a "completed::" key, so the final step
	 * is captured once. Otherwise a stored key is decoded, and with no key the result is null. For
	 * example, completed with "scoring::3::10" recomputes, while completed with
	 * "completed::10::10" decodes the stored key.
	 */
	private String checkStateAndGetRunInstanceProgress(int runInstanceId, String runInstanceName, ExecutionStatus execStatus,
			String executionProgressKey) {
		if (logger.isDebugEnabled()) {
			logger.debug(String.format(
					"ExecutionStatus = %s  ---  executionProgressKey = %s [ %d - %s run instance ]", execStatus.name(), executionProgressKey,
					runInstanceId, runInstanceName));
		}

		// Once a completed run has stored a "completed::" key, later calls decode it and no longer
		// query SAS.
		if (execStatus == ExecutionStatus.running || ((execStatus == ExecutionStatus.completed
				|| execStatus == ExecutionStatus.completedWithErrors)
				&& (executionProgressKey == null || (executionProgressKey != null && !executionProgressKey.startsWith("completed::"))))) {
			// try to store the most interesting progress msg as possible
			String progressMsg = getRunInstanceProgress(runInstanceId, runInstanceName, executionProgressKey,
					execStatus == ExecutionStatus.running);
			if (logger.isDebugEnabled()) {
				logger.debug(
						String.format("1: Progress message: '%s'  [ %d - %s run instance ]", progressMsg, runInstanceId, runInstanceName));
			}
			return progressMsg;
		} else if (executionProgressKey != null) {
			if (execStatus == ExecutionStatus.running && executionProgressKey.startsWith("completed::")) {
				return null;
			} else {
				String progressMsg = decodeProgressKey(executionProgressKey);
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("2: Progress message: '%s'  [ %d - %s run instance ]", progressMsg, runInstanceId,
							runInstanceName));
				}
				return progressMsg;
			}
		}

		return null;
	}

	/**
	 * Reads the latest progress row from the run's log directory and encodes it as
	 * "action::step::total". The key is written back to exec_progress_cd when it changed and
	 * decodes to a known message. Then the decoded message is returned. Any failure to find
	 * directories or read the table is logged and returns null instead of throwing.
	 */
	private String getRunInstanceProgress(int runInstanceId, String runInstanceName, String existingProgressKey, boolean running) {
		OutputLocation outputDirectories = null;
		try {
			outputDirectories = getDirectoryService().getOutputDirectories(runInstanceName, false);
		} catch (Exception e) {
			String errorMsg = String.format(
					"Exception encountered getting output directories for run portfolio instance %d while attempting to get execution progress: %s.",
					runInstanceId, e.getMessage());
			logger.error(errorMsg, e);
			return null;
		}

		if (outputDirectories == null) {
			String errorMsg = String.format(
					"Output directories for run portfolio instance %d did not exist while attempting to get execution progress.",
					runInstanceId);
			logger.error(errorMsg);
			return null;
		}

		List<RunInstanceProgressRep> progressReps = new ArrayList<RunInstanceProgressRep>();
		List<RunInstanceProgressRep> instanceReps;
		try {
			instanceReps = getRunProgressFromDB(outputDirectories.getOutputLogDirPath());
			progressReps.addAll(instanceReps);
		} catch (Exception e) {
			String errorMsg = String.format(
					"Exception encountered getting data from progress table for run portfolio instance %d: %s.", runInstanceId,
					e.getMessage());
			logger.error(errorMsg);
			return null;
		}

		if (progressReps.size() > 0) {
			// Only the first returned row is used.
			RunInstanceProgressRep progressRep = progressReps.get(0);

			String actionKey = progressRep.getActionName();
			if (actionKey != null) {
				// An action "scoring" at step 3 of 10 gives the key "scoring::3::10".
				String encodedNewProgressKey = String.format("%s%s%d%s%d", actionKey, "::", progressRep.getStepCount(), "::",
						progressRep.getTotalCount());

				// checking whether has the same values, should update the backend progress key
				// value?
				boolean sameKey = false;
				if (StringUtils.isNotEmpty(existingProgressKey) && StringUtils.equals(encodedNewProgressKey, existingProgressKey)) {
					sameKey = true;
				}

				String decodedMessage = decodeProgressKey(encodedNewProgressKey);

				// The write-back is skipped when the key is unchanged, and when it has no message
				// entry, so unknown actions are never stored.
				if (!sameKey && decodedMessage != null) {
					// if the new-calculated key is not the same as the existing one and it
					// decodes to a known message, update progress key value in database
					Map<String, Object> parms = new HashMap<String, Object>();
					parms.put("id", runInstanceId);
					parms.put("execProgressKey", encodedNewProgressKey);
					MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
					String sql = "UPDATE run_instance SET exec_progress_cd=:execProgressKey WHERE run_instance_sk=:id";
					namedParameterJdbcTemplate.update(sql, runInstanceParamSource);
				}

				// While a run is still marked running, a completed key from the table is not
				// shown; the previously stored, non-completed key is decoded instead, or null is
				// returned.
				if (running && encodedNewProgressKey.startsWith("completed::")) {
					// trying to get only a "running" state message. Return null in case of predicted
					// completed key, give stored msg as existing key if exists.
					if (existingProgressKey != null && !existingProgressKey.startsWith("completed::")) {
						return decodeProgressKey(existingProgressKey);
					} else {
						return null;
					}
				} else {
					// context is other than running,
					// returns decoded message partial result: may be a regular action prediction or
					// a completed key from context completedWithErrors or completed
					return decodedMessage;
				}

			}
		}

		// indicate that there is no info about running progress
		return null;
	}

	/**
	 * Assigns the library _PROGRES to the log directory, then queries its codeGenStatus table. The
	 * subquery finds the latest step_dttm among rows with importance_val = 1, and the outer query
	 * returns every row with that timestamp. Row numbers passed to the mapper start at 1, and the
	 * result set and statement are closed even when the query fails.
	 */
	private List<RunInstanceProgressRep> getRunProgressFromDB(String logDirPath) throws Exception {

		List<RunInstanceProgressRep> progressReps = new ArrayList<RunInstanceProgressRep>();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getSASJDBCConnection().createStatement();
			String progressLib = "_PROGRES";
			JdbcHelper.submitUpdate(stmt, DirectoryServiceImpl.createLibnameStatement(logDirPath, progressLib, 4));
			String sql = "select * from %s.%s where step_dttm = (select max(step_dttm) from %s.%s where importance_val = 1); ";
			sql = String.format(sql, progressLib, "codeGenStatus", progressLib, "codeGenStatus");
			rs = JdbcHelper.submitQuery(stmt, sql);
			RunInstanceProgressRepMapper instanceRepMapper = new RunInstanceProgressRepMapper();
			int rowNum = 0;
			while (rs.next()) {
				rowNum++;
				progressReps.add(instanceRepMapper.mapRow(rs, rowNum));
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception w) {
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception w) {
				}
			}

		}

		return progressReps;
	}

	/**
	 * Turns "action::step::total" into a localized message. A null key returns null, and a key
	 * without "::" is returned unchanged. The action selects the bundle entry
	 * "Execution.Progress.Msg.<action>.fmt". If no entry is found, the result is null. Step and
	 * total fill the step_of_step text, which is then placed into the action's format.
	 */
	private String decodeProgressKey(String progressMsgKey) {
		if (progressMsgKey == null) {
			return null;
		}

		if (progressMsgKey.indexOf("::") == -1) {
			// if the key has no valid format, treat it as an hybrid key and return
			return progressMsgKey;
		}

		String formatString = null;
		int stepVal = 0;
		int totalVal = 0;

		// String.split drops trailing empty parts, so "scoring::" yields only the action and step
		// and total stay 0.
		String[] sourceStrings = progressMsgKey.split("::");

		if (sourceStrings.length > 0) {
			formatString = "Execution.Progress.Msg." + sourceStrings[0] + ".fmt";
			String formattedString = Messages.getString(formatString);
			// A lookup result that still ends in ".fmt" is treated as no entry found for the
			// action.
			if (formattedString.endsWith(".fmt")) {
				// if the key has not associated any existing value,
				// ignore beyond the first key part and return null
				return null;
			}

			if (sourceStrings.length > 1) {
				try {
					// Non-numeric step or total values fall back to 0; "scoring::x::10" gives step
					// 0 of 10.
					stepVal = Integer.valueOf(sourceStrings[1]);
				} catch (NumberFormatException nfe) {
					stepVal = 0;
				}

				if (sourceStrings.length > 2) {
					try {
						totalVal = Integer.valueOf(sourceStrings[2]);
					} catch (NumberFormatException nfe) {
						totalVal = 0;
					}
				}
			}

			String stepMsg = Messages.getString("Execution.Progress.Msg.step_of_step.fmt");
			stepMsg = String.format(stepMsg, stepVal, totalVal);

			return String.format(Messages.getString(formatString), stepMsg);

		}

		return null;
	}

	/**
	 * Validates the batch request's names against SAS length limits and applies defaults. Each
	 * requested model group is resolved in detail, and a missing one is reported as a bad request.
	 * The groups are wrapped in an unsaved mapping for CodeGenForMGMacro. The generated code is
	 * stored on the request object, which is returned, and any generator failure becomes an
	 * internal error listing the requested groups.
	 */
	@Override
	public ModelGroupsBatchCodeRep generateModelGroupsBatchCode(ModelGroupsBatchCodeRep modelGroupsBatchCodeReq) throws MimException {

		Logger logger = Logger.getLogger(getClass());
		logger.debug("Entering IS:generateMGBC");

		String inputEnvName = modelGroupsBatchCodeReq.getRiskEnviroment();
		if (inputEnvName == null || inputEnvName.trim().length() == 0) {
			logger.error("NO ENV NAME.");
			throw new MimBadRequestException(MimErrorType.EMPTY_NAME,
					Messages.getString("ImplementationServiceImpl.Error.RiskEnvironmentNameCannotBeEmpty.txt"));
		} else if (inputEnvName.indexOf(".") == -1) {
			// if no dot is given to separate name and libname, assume that name is the
			// data set name, and set the lib name to work.
			inputEnvName = new StringBuffer("work.").append(inputEnvName).toString();
		}

		// Save environment name limit for later
		int envNameLimit = 32;
		// Lib name
		String[] parts = inputEnvName.split("\\.");
		if (parts[0].length() > 8) {
			logger.error("SAS ENV LIBNAME NAME TOO LONG " + inputEnvName);
			throw new MimBadRequestException(MimErrorType.FIELD_TOO_LONG,
					String.format(Messages.getString("ImplementationServiceImpl.Error.SASNameLimitExceeded.fmt"), "Library", 8));
		} else if (parts[1].length() > envNameLimit) {
			// Detail name
			logger.error("SAS ENV DETAIL NAME TOO LONG. ");
			throw new MimBadRequestException(MimErrorType.FIELD_TOO_LONG,
					String.format(Messages.getString("ImplementationServiceImpl.Error.SASNameLimitExceeded.fmt"), "Risk Environment", envNameLimit));
		}
		String inputDatasetOutputLib = modelGroupsBatchCodeReq.getOutLib();
		if (inputDatasetOutputLib == null || inputDatasetOutputLib.trim().length() == 0) {
			// A missing or blank output library defaults to work before the 8-character check.
			inputDatasetOutputLib = "work";
		}
		logger.debug("INPUT DATASET OUTPUT LIB=>" + inputDatasetOutputLib + "<");

		if (inputDatasetOutputLib.length() > 8) {
			throw new MimBadRequestException(MimErrorType.FIELD_TOO_LONG,
					String.format(Messages.getString("ImplementationServiceImpl.Error.SASNameLimitExceeded.fmt"), "Library", 8));
		}

		String inputOutVarsDS = modelGroupsBatchCodeReq.getOutVarDSName();
		logger.debug("INPUT OUT VAR DS =>" + inputOutVarsDS + "<");
		// Both data set names are optional; only non-null values are length-checked.
		if (inputOutVarsDS != null && inputOutVarsDS.length() > 32) {
			throw new MimBadRequestException(MimErrorType.FIELD_TOO_LONG,
					String.format(Messages.getString("ImplementationServiceImpl.Error.SASNameLimitExceeded.fmt"), "SAS data set", 32));
		}

		String inputModelGroupModelDS = modelGroupsBatchCodeReq.getModelDSName();
		logger.debug("INPUT MODEL GROUP DS =>" + inputModelGroupModelDS + "<");
		if (inputModelGroupModelDS != null && inputModelGroupModelDS.length() > 32) {
			throw new MimBadRequestException(MimErrorType.FIELD_TOO_LONG,
					String.format(Messages.getString("ImplementationServiceImpl.Error.SASNameLimitExceeded.fmt"), "SAS data set", 32));
		}

		List<String> inputModelGroups = modelGroupsBatchCodeReq.getModelGroups();
		if (inputModelGroups == null || inputModelGroups.size() < 1) {
			logger.error("NO MODEL GROUPS.");
			throw new MimBadRequestException(MimErrorType.EMPTY_NAME,
					Messages.getString("ImplementationServiceImpl.Error.ModelGroupsCannotBeEmpty.txt"));
		} else {
			logger.debug("Model Group Names=>" + Arrays.toString(inputModelGroups.toArray()));
		}

		// Get the variables to pass the code generator.
		logger.debug("Getting risk variables.");
		List<RiskVarTypeEntityRep> passToCodeGenRiskVars = modelGroupsBatchCodeReq.getRiskVariables();

		ModelGroupMappingRep passToCodeGenModelGroupMappingRep = new ModelGroupMappingRep();

		List<ProductModelGroupRep> productGroupListing = new ArrayList<ProductModelGroupRep>();
		ProductModelGroupRep pmgr;
		logger.debug("Retrieving group code.");
		for (int i = 0; i < inputModelGroups.size(); i++) {

			pmgr = new ProductModelGroupRep();
			String modelGroupId = inputModelGroups.get(i);
			logger.debug("getting model group details." + " groupId=" + modelGroupId + " product=" + pmgr.getProduct());
			// Group identifiers are passed as given; a null result stops the whole request with
			// that identifier in the message.
			ModelGroupRep detailedModelGroupRep = inventoryAdapterService.getDetailModelGroup(modelGroupId);

			if (detailedModelGroupRep == null) {
				logger.error("\nNo model group of " + modelGroupId);
				throw new MimBadRequestException(MimErrorType.MODIMP_BAD_MODEL_GROUP, String.format(
						Messages.getString("ImplementationServiceImpl.Error.ModelGroupNameNotFound.fmt"), modelGroupId));
			}

			// Make and load up the model group request object.
			logger.debug("setting model group details.");
			pmgr.setModelGroup(detailedModelGroupRep);
			productGroupListing.add(pmgr);
		}

		// Now we have all the model groups for the request
		passToCodeGenModelGroupMappingRep.setProductModelGroups(productGroupListing);

		try {
			logger.debug("Creating code gen for mg macro. ");
			CodeGenForMGMacro codeGenerator = new CodeGenForMGMacro("", passToCodeGenModelGroupMappingRep, createCodeGenContext());

			// Get parms set
			codeGenerator.setup();

			// Set string parms in batch code generator
			codeGenerator.setEnvFullName(inputEnvName);
			codeGenerator.getLibrefs().setGeneratedDataLibname(inputDatasetOutputLib);

			// Set general options
			codeGenerator.setOutvarReadVarDS(inputOutVarsDS);
			codeGenerator.setModelGroupToModelMappingDS(inputModelGroupModelDS);
			codeGenerator.setRiskVarTypeList(passToCodeGenRiskVars);

			// Generate the code
			logger.debug("Calling code generation.");
			String generatedCode = codeGenerator.generateCode();

			logger.debug("Code generated:" + generatedCode.replace("\n", "\nGENERATED: "));

			modelGroupsBatchCodeReq.setCode(generatedCode);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			String message = String.format(
					Messages.getString("ImplementationServiceImpl.Error.CannotGenerateModelGroupsBatchCode.fmt"),
					inputModelGroups.toString());
			throw new MimInternalErrorException(message, Arrays.asList(e.getMessage()));
		}

		logger.debug("Done IS:generateMGBC");

		return modelGroupsBatchCodeReq;
	}

	/**
	 * Returns the context, initialized with injected references needed by the code
	 * generator.
	 * 
	 * @return The context.
	 * @throws Exception If an error occurs.
	 */
	protected CodeGenContext createCodeGenContext() throws Exception {
		// Each call opens its own SAS JDBC connection and workspace through the session-cached
		// factories and hands them, with the directory and inventory services, to the generator.
		CodeGenContext cgcontext = new CodeGenContext();

		cgcontext.setSASJDBCConnection(this.getSASJDBCConnection());
		cgcontext.setWorkspaceServiceInterface(this.getWorkspaceServiceInterface());
		cgcontext.setDirectoryService(this.directoryService);
		cgcontext.setInventoryServiceAdapter(this.inventoryAdapterService);

		return cgcontext;
	}
	
	/**
	 * Returns runs that produce a cube without reading a source cube; the checks treat a null and
	 * an empty string the same for both columns.
	 */
	@Override
	public List<RunInstanceCubeRep> getCubeRootRunInstances() {
		List<RunInstanceCubeRep> runInstanceCubeReps = null;
		String sql = "select * from run_instance ri";
		sql += " left join model_group_mapping using(model_group_mapping_sk)";
		sql +=" where (ri.source_risk_cube_nm IS NULL OR ri.source_risk_cube_nm = '')";
		sql +=" AND (ri.risk_cube_nm IS NOT NULL AND ri.risk_cube_nm != '')";
		
		runInstanceCubeReps = jdbcTemplate.query(sql, new RunInstanceCubeResultsSetExtractor());
		return runInstanceCubeReps;
	}
	
	@Override
	public List<String> getCubeFileNames() {
		// Only null names are excluded, so an empty cube name can still appear in the list.
		List<String> cubeNames = jdbcTemplate.queryForList("SELECT distinct(risk_cube_nm) FROM run_instance WHERE risk_cube_nm IS NOT NULL",
				String.class);
		// Sorting uses a SAS collator for the session locale rather than String order.
		Collections.sort(cubeNames, SASCollatorFactory.createCollator(RiskSessionHolder.getSession().getLocale()));

		return cubeNames;
	}

	/**
	 * Falls back to the raw id when the id is null, when no identity service is set, or when the
	 * user is not found.
	 */
	private String getUserDisplayName(String userId) {
		if (userId != null && identityInformationService != null) {

			User user = identityInformationService.getUser(userId);
			if (user != null) {
				return user.getDisplayName();
			}
		}

		return userId;
	}
	
	/**
	 * Checks write permission, then resolves the cube's file path while the run still has its cube
	 * name. It clears risk_cube_nm in the database before deleting the cube files. If the deletion
	 * then fails, the name stays cleared and an internal error is thrown. A run with no cube file
	 * is only logged as a warning.
	 */
	@Override
	public void cleanRiskCube(int runInstanceId) throws MimException {
		// Check for write permission
		List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, Arrays.asList(runInstanceId),
				"run_instance", "run_instance_sk");
		if (readonlyIds.size() > 0) {
			logger.debug(String.format("Can't clean the risk cube for run instances %d with no write permission", runInstanceId));

			// Add to the exception the list of portfolios that the risk cube could not be
			// deleted
			List<String> nonWritableModelIds = SQLHelper.getObjectNames(jdbcTemplate, readonlyIds, "run_instance",
					"run_instance_sk", "run_nm");
			String detailsJson = RestUtils.getErrorDetailsJson(nonWritableModelIds, "name");
			throw new MimPermissionException(MimErrorType.PERMISSION, String.format(Messages.getString("ImplementationServiceImpl.Error.NoPermissionToDeleteRiskCube.fmt"),
					detailsJson));
		}
		
		RunInstanceRep runInstance = getRunInstance(runInstanceId);
		String cubeWorkspaceServerFullPath = null;
		try {
			logger.trace("calling get grid path name=>" + runInstance.getName() + " cube=" + runInstance.getName() + " " + runInstance.getCubeDescriptor());
			cubeWorkspaceServerFullPath = getCubeWorkspaceServerPath(runInstance);			
		}catch(Exception e) {
			logger.error(e);
			throw new MimInternalErrorException(
					String.format(Messages.getString("ImplementationServiceImpl.error.cannotGetCubeDescriptorFilePath.fmt"), 
							runInstanceId, e.getMessage()));
		}
		logger.trace("grid path for cube is >" + cubeWorkspaceServerFullPath + "<");
		//We've got the cube path.
		//Delete the persisted run instance's cube name
		String sql = "update run_instance set risk_cube_nm = null where run_instance_sk = " + runInstanceId;
		jdbcTemplate.execute(sql);
		//Now delete the cube
		try {
			if (!isEmpty(cubeWorkspaceServerFullPath)) {
				cleanRiskCube(cubeWorkspaceServerFullPath);
			} else {
				logger.warn(String.format("The risk cube for run instances %s (run_instance_sk=%d) does not exist.", runInstance.getName(), runInstanceId));
			}
		} catch (Exception e) {
			logger.error(e);
			throw new MimInternalErrorException(
					String.format(Messages.getString("ImplementationServiceImpl.error.CannotDeleteRiskCube.fmt"), runInstanceId, e.getMessage() ));
		}		
	}
	
	/**
	 * Generate the SAS code to clean the cube if it exists.
	 * @param cubeDescriptor
	 * @throws Exception
	 */
	private void cleanRiskCube(String cubeDescriptor) throws Exception {
		// A blank descriptor returns without submitting anything. Otherwise the quoted descriptor
		// is placed in the macro call, so /cubes/q1 becomes MIM_CUBE_QUOTED="/cubes/q1".
		logger.trace("Clean cube called with descriptor=>" + cubeDescriptor + "<");
		if (isEmpty(cubeDescriptor)) {
			return;
		}

		String macroFmt = " %rskmimpl; %rskmdinv;\n" + //
				" %rskmimpl_clean_portfolio(MIM_CUBE_QUOTED={0})";

		String macro = Message.format(macroFmt, new Object[] { quote(cubeDescriptor) });

		submitSASCode( macro);
	}
	
	/**
	 * Submission goes through the current session's workspace, and SubmitSASHelper does the actual
	 * run.
	 */
	protected void submitSASCode(String code) throws Exception {
		WorkspaceServiceInterface workspace = getWorkspaceServiceInterface();
		SubmitSASHelper sh = new SubmitSASHelper(workspace, code);
		sh.submitSASCode();
	}
	
	/**
	 * Wraps the text in double quotes and doubles any embedded quote, so ab"c becomes "ab""c".
	 * Null or whitespace-only input gives an empty quoted string.
	 */
	protected String quote(String s) {
		if (isEmpty(s)) {
			return "\"\"";
		}
		
		StringBuilder sb = new StringBuilder((s == null) ? 5 : s.length() + 5);
		sb.append('"');
		sb.append(s.replace("\"", "\"\""));
		sb.append('"');
		return sb.toString();
	}
	
	/**
	 * Whitespace-only strings count as empty, matching the trimmed checks used across this
	 * service.
	 */
	protected boolean isEmpty(String str) {
		if (str == null) {
			return true;
		}
		return (str.trim().length() == 0);
	}

	/**
	 * Returns an empty string when the run has no cube descriptor or no output cube directory.
	 * Returns the full path without extension when "<path>.rskcdesc" exists, and null otherwise.
	 * Callers test the result with isEmpty, so empty and null both mean no cube. Any failure is
	 * rethrown as an internal error naming the run id.
	 */
	private String getCubeWorkspaceServerPath(RunInstanceRep instanceRep) throws Exception {
		String cubeDescriptor = instanceRep.getCubeDescriptor();
		if (isEmpty(cubeDescriptor)) {
			return "";
		}

		String cubeWorkspaceDirPath = null;
		String cubefullpath = null;
		try {
			cubeWorkspaceDirPath =  directoryService.getOutputDirectories(instanceRep.getName(), false).getOutputCubeDirPath();
			if (isEmpty(cubeWorkspaceDirPath)) {
				return "";
			}

			FileServiceInterface fileService = getFileService();

			// Build the full path of the cube and check that its descriptor exists.
			FullName fn = new FullName();
			fn.setParentName(cubeWorkspaceDirPath);
			fn.setShortName(cubeDescriptor);

			// The file service joins the directory and descriptor into a full path; only the
			// descriptor file with the .rskcdesc extension is checked for.
			cubefullpath = fileService.fullName(fn).getFullPath();
			if (getFileService().doesFileExist(cubefullpath + ".rskcdesc")) {
				return cubefullpath;
			}

			logger.debug("File not found. " + cubefullpath + ".rskcdesc");

		} catch (Exception e) {
			String errorMsg = String.format(
					Messages.getString("ImplementationServiceImpl.error.OutputDirsException.fmt"),
					instanceRep.getId());
			logger.error(errorMsg, e);
			throw new MimInternalErrorException(errorMsg);
		}

		return null;
	}

}
