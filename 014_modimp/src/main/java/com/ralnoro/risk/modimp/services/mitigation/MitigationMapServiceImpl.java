/*
 * Reads, creates, updates and deletes mitigation maps. Each map is a row in mitigation_map, and
 * its method entries are rows in mitigation_method_x_map. Reads join both tables with
 * modeling_system and pass the rows to MitigationMapResultSetExtractor. Each entry's bare method
 * id is then swapped for the full program rep from MipProgramService, and creator and modifier
 * display names come from WipProxyService. Every read and write is first checked against work
 * group ownership through WorkGroupService. Writes run in a transaction taken from the
 * PlatformTransactionManager and are committed or rolled back by hand, and known constraint
 * violations are turned into Mim exceptions.
 */
package com.ralnoro.risk.modimp.services.mitigation;

import com.ralnoro.risk.common.rest.jdbc.JdbcUtils;
import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.jdbc.BeanMapSqlParameterSource;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.FilterHelper;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimConflictException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.WipProxyService;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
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
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
 * Implementation of mitigation map service
 * 
 */
public class MitigationMapServiceImpl implements MitigationMapService {
	private static final Log logger = LogFactory.getLog(MitigationMapServiceImpl.class);

	/**
	 * Built over the same data source as namedParameterJdbcTemplate. It runs the
	 * positional-parameter queries and is passed to the validator and SecurityUtils.
	 */
	private final JdbcTemplate jdbcTemplate;
	private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	private final PlatformTransactionManager transactionManager;

	/**
	 * Not final because it can only be built in init, once field injection has supplied
	 * mipProgramService.
	 */
	private MitigationMapValidator mitigationMapValidator;
	
	@Autowired
	private WorkGroupService workGroupService;
	@Autowired
	private MipProgramService mipProgramService;
	@Autowired
	private WipProxyService wipProxyService;

	
	protected @Autowired MitigationMapServiceImpl(DataSourceProvider dataSourceProvider,
												  PlatformTransactionManager transactionManager)
	{
		this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());
		this.transactionManager = transactionManager;
	}
	
	@PostConstruct
	protected void init() {
		// This cannot go in the constructor because the @Autowired fields are still null there;
		// @PostConstruct runs only after injection is done.
		mitigationMapValidator = new MitigationMapValidator(jdbcTemplate, mipProgramService);
	}
	
	
	@Override
	public MitigationMapRep getMitigationMapRep(int mapId) {
		logger.debug("getMitigationMapRep for id=" + mapId);

		// This throws if the caller's work group does not own the map or no row matches, so get(0)
		// below always has an element.
		List<MitigationMapRep> mitigationMapList = checkMitigationMapPermissions(mapId);

		MitigationMapRep mitigationMapRep = mitigationMapList.get(0);
		
		// get all defined mitigation methods (must fill in whole MipProgramRep for display purposes)
		List<MipProgramRep> mitigationMethods = mipProgramService.getPrograms(MipProgramType.mitigationMethod);

		// The extractor fills each entry with a method that carries only its sk. Here it is
		// swapped for the matching full rep from the program list.
		for (MitigationMapItemRep entry : mitigationMapRep.getMapEntries()) {
			int id = entry.getMethod().getSk();
			MipProgramRep mitigationMethod = CollectionUtils.findItem(mitigationMethods, id);
			entry.setMethod(mitigationMethod);
		}

		populateMitigationMapFields(mitigationMapRep);

		return mitigationMapRep;
	}

	@Override
	public MitigationMapRep getDetailedMitigationMapRep(int mapId) {
		logger.debug("getMitigationMapRep for mitigationMapId=" + mapId);

		// Same flow as getMitigationMapRep, except that methods come from getDetailedPrograms.
		List<MitigationMapRep> mitigationMapList = checkMitigationMapPermissions(mapId);

		MitigationMapRep mitigationMapRep = mitigationMapList.get(0);

		// get all defined detailed mitigation methods (must fill in whole MipProgramRep for display purposes)
		List<MipProgramRep> mitigationMethods = mipProgramService.getDetailedPrograms(MipProgramType.mitigationMethod);

		for (MitigationMapItemRep entry : mitigationMapRep.getMapEntries()) {
			int id = entry.getMethod().getSk();
			MipProgramRep mitigationMethod = CollectionUtils.findItem(mitigationMethods, id);
			entry.setMethod(mitigationMethod);
		}

		populateMitigationMapFields(mitigationMapRep);

		return mitigationMapRep;
	}

	/**
	 * Returns the map list so callers can reuse the query result. The ownership check runs first,
	 * so a map in another work group fails before it is ever read.
	 */
	private List<MitigationMapRep> checkMitigationMapPermissions(int mapId) throws MimPermissionException, MimNotFoundException {
		workGroupService.checkWorkGroupOwnership(mapId, "mitigation_map", "mitigation_map_sk");

		String sql = "select * from mitigation_map";
		sql += " left join mitigation_method_x_map using(mitigation_map_sk)";
		sql += " left join modeling_system ms using(modeling_system_sk)";
		sql += " where mitigation_map_sk = ?";

		// The left join yields one row per method entry, and the extractor folds those rows into
		// maps. So a single id gives at most one rep, even when it has several entries.
		@SuppressWarnings("unchecked")
		List<MitigationMapRep> mapList = jdbcTemplate.query(sql, new Object[] {mapId},
																					new MitigationMapResultSetExtractor());

		// An empty list means no map with this id exists, because the left join still returns a
		// row for a map with no entries.
		if (mapList.size() < 1)
		{
			throw new MimNotFoundException(MimErrorType.BAD_MITIGATION_MAP_ID,
					Messages.getString("MitigationMapServiceImpl.Error.MitigationMapNotFound.txt"),
					Arrays.asList(new String[]{RestUtils.getErrorDetailsJson(mapId, "id")}));
		}
		return mapList;
	}
	
	
	@Override
	public List<MitigationMapRep> getMitigationMapReps() {
		// An empty filter with methods included, so only the work group constraint limits the
		// result.
		return getMitigationMapReps(new MitigationMapFilter(), true);
	}

	@Override
	public List<MitigationMapRep> getMitigationMapReps(MitigationMapFilter filter, boolean withMethods) {
		logger.debug("getMitigationMapReps");

		String sql = "select * from mitigation_map mmm";
		sql += " left join mitigation_method_x_map using(mitigation_map_sk)";
		sql += " left join modeling_system ms using(modeling_system_sk)";
		// The SQL ends in "where" so that the filter condition and the work group constraint are
		// appended straight after it. Both append their own text.
		sql += " where";

		// The filter's field values become named parameters, which FilterHelper's condition refers
		// to.
		MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource(filter.getFieldValues());
		sql += FilterHelper.createSqlWhereCondition(filter, MitigationMapFilter.FILTER_FIELDS_MAP);

		// security condition (which by default limits returned values only to maps for current work group)
    	String workingWorkGroup = workGroupService.getWorkingWorkGroup();
	    sqlParameterSource.addValue("workGroupName", workingWorkGroup);
	    // The table alias "mmm" makes the constraint apply to the mitigation_map table.
	    sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.NAMED, "mmm");

		@SuppressWarnings("unchecked")
		List<MitigationMapRep> mitigationMapList = namedParameterJdbcTemplate.query(sql, sqlParameterSource,
																											new MitigationMapResultSetExtractor());

		// When withMethods is false, entries keep their sk-only methods and the display names are
		// not filled in.
		if (withMethods) {
			// get all defined mitigation methods (must fill in whole MipProgramRep for display purposes)
			List<MipProgramRep> mitigationMethods = mipProgramService.getPrograms(MipProgramType.mitigationMethod);

			for (MitigationMapRep mitigationMapRep : mitigationMapList) {
				for (MitigationMapItemRep entry : mitigationMapRep.getMapEntries()) {
					MipProgramRep mipProgramRep = CollectionUtils.findItem(mitigationMethods, entry.getMethod().getSk());
					entry.setMethod(mipProgramRep);
				}

				populateMitigationMapFields(mitigationMapRep);
			}
		}
		
		return mitigationMapList;
	}

	@Override
	public void populateMitigationMapFields(MitigationMapRep mitigationMapRep) {
		// create fields of user fullname for display purposes
		mitigationMapRep.setModifiedByName(wipProxyService.getUserDisplayName(mitigationMapRep.getModifiedBy()));
		mitigationMapRep.setCreatedByName(wipProxyService.getUserDisplayName(mitigationMapRep.getCreatedBy()));
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED,
			isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
	public MitigationMapRep createMitigationMap(MitigationMapRep mitigationMapRep) {
		// Failures are re-thrown as a MimException that wraps the cause and carries a localized
		// "cannot be created" message. rollbackFor on MimException makes the declared transaction
		// roll back on them.
		try {
			return createOrUpdateMitigationMap(mitigationMapRep, true, null);
		} catch (MimException e) {
			logger.error("Failed to update mitigation map: " + e.getMessage());
			String message = MessageFormat.format(Messages.getString("MitigationMapServiceImpl.Error.MitigationMapCannotBeCreated.fmt"),
                    e.getMessage());
			MimException mimException = new MimException(e, message);
		    throw mimException;
		}
	}

	
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED,
			isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
	public MitigationMapRep updateMitigationMap(MitigationMapRep mitigationMap, String ifMatch) {
		try {
			int mitigationMapId = mitigationMap.getSk();                                        

			// Ownership is checked before the modify permission, so a map outside the work group
			// is rejected before any security lookup runs.
			workGroupService.checkWorkGroupOwnership(mitigationMapId, "mitigation_map", "mitigation_map_sk");
			assertCanModifyMitigationMap(mitigationMapId);
			
			return createOrUpdateMitigationMap(mitigationMap, false, ifMatch);
		} catch (MimException e) {
			logger.error("Failed to update mitigation map: " + e.getMessage());
			String message = MessageFormat.format(Messages.getString("MitigationMapServiceImpl.Error.MitigationMapCannotBeUpdated.fmt"),
                    e.getMessage());
			throw new MimException(e, message);
		}
	}
	
	/**
	 * A null ifMatch skips the check. Otherwise the stored map is reloaded, which runs its own
	 * ownership check, and RestUtils compares it with the If-Match value.
	 */
	private void validatePrecondition(int programId, String ifMatch) {
		if (ifMatch == null) {
			return;
		}
		
		MitigationMapRep mitigationMap = getMitigationMapRep(programId);//TODO: try to optimize (there is unnecessary checkup for workGroup ownership)
		RestUtils.validatePreconditionMatches(mitigationMap, ifMatch);
	}
	
	private void assertCanModifyMitigationMap(int mapId) throws MimPermissionException 
	{
		SecurityUtils.checkModificationAllowedWithMS(jdbcTemplate, mapId, 
				"mitigation_map", "mitigation_map_sk",
                Messages.getString("MitigationMapServiceImpl.Error.NoPermissionToModifyMitigationMap.txt"));
	}		

	/**
	 * Shared by create and update. New maps get validateNewMap; existing maps get validateMap and
	 * then the If-Match check. Both paths then write the map row and reinsert every entry. Finally
	 * the rep is reloaded from the database, so the caller gets stored values and full method
	 * reps.
	 */
	private MitigationMapRep createOrUpdateMitigationMap(MitigationMapRep mapRep, boolean create, String ifMatch) {

		if (create) {
			mitigationMapValidator.validateNewMap(mapRep);
		} else {
			mitigationMapValidator.validateMap(mapRep);
			
			validatePrecondition(mapRep.getSk(), ifMatch);
		}
		
		// This must run before the SQL because the statements read modifiedBy and updatedTime from
		// mapRep's bean properties.
		JdbcUtil.setUpdatedFields(mapRep);
		JdbcUtil.setDefaultAuthorName(mapRep, wipProxyService);

		// DefaultTransactionDefinition has REQUIRED propagation, so this joins a transaction
		// already bound to the thread if one exists, and opens a new one otherwise.
		TransactionDefinition def = new DefaultTransactionDefinition();
		TransactionStatus status = transactionManager.getTransaction(def);

		try {
			Integer mapId;
			if (create) {
				// Both updated_user_id and created_user_id take :modifiedBy, so a new map records
				// the same user as creator and modifier.
				String sql = "insert into mitigation_map (mitigation_map_nm, work_group_nm, mitigation_map_desc, updated_user_id, created_user_id, updated_dttm, modeling_system_sk, developer_nm) values (:name, :workGroupName, :description, :modifiedBy, :modifiedBy, :updatedTime, :modelingSystemId, :developer)";

				// force work group name for the created file with the current
				// work group name value in WorkGroupService
				String workingWorkGroup = workGroupService.getWorkingWorkGroup();

				BeanMapSqlParameterSource fileParameters = new BeanMapSqlParameterSource(mapRep);
				// The working work group overrides whatever workGroupName mapRep carries, so a new
				// map always belongs to the caller's current work group.
				fileParameters.addValue("workGroupName", workingWorkGroup);
				KeyHolder keyHolder = new GeneratedKeyHolder();
                namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "mitigation_map_sk" });
                mapId = SQLHelper.getKeyIntValue(keyHolder, "mitigation_map_sk");

                // The generated key is stored in mapRep because insertMapEntries reads the map id
                // from mapRep.getSk().
                mapRep.setSk(mapId);
            } else {
            	mapId = mapRep.getSk();
                // Only name, description, modifier and time change. The work group, modeling
                // system and developer set at creation are left as they are.
                String sql = "update mitigation_map set mitigation_map_nm=:name, mitigation_map_desc=:description, updated_user_id=:modifiedBy, updated_dttm=:updatedTime where mitigation_map_sk=:sk";
                SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(mapRep);

				int rowsUpdated = namedParameterJdbcTemplate.update(sql, fileParameters);
				// Zero rows means the sk matched no map, so the call is reported as not found
				// instead of silently doing nothing.
				if (rowsUpdated != 1) {
					throw new MimNotFoundException(MimErrorType.BAD_MITIGATION_MAP_ID,
							Messages.getString("MitigationMapServiceImpl.Error.MitigationMapNotFound.txt"),
							Arrays.asList(new String[]{RestUtils.getErrorDetailsJson(mapId, "id")}));
				}
                // The old entries are deleted here, and insertMapEntries below writes the new set
                // in full. This replaces the entries rather than merging them.
                String deleteSql = "delete from mitigation_method_x_map where mitigation_map_sk = ?";
                jdbcTemplate.update(deleteSql, mapId);
    		}
            insertMapEntries(mapRep);

            transactionManager.commit(status);

            // The reload runs after the commit, so it reads the stored state, including the
            // rebuilt entries.
            return getMitigationMapRep(mapId);
		} catch (DataAccessException e) {
			logger.error("Database error:", e);
			
			transactionManager.rollback(status);
			
			// DuplicateKeyException is a subclass of DataIntegrityViolationException, so the else
			// branch never sees duplicates. A duplicate on any constraint other than the name
			// index falls through to the rethrow below.
			if (e instanceof DuplicateKeyException) {
				if (JdbcUtil.isExceptionAbout(e, "mitigation_map_nm_ux")) {
					throw new MimConflictException(MimErrorType.DUPLICATE_NAME,
							Messages.getString("MitigationMapServiceImpl.Error.DuplicateMitigationMapNames.txt"),
							Arrays.asList(new String[]{mapRep.getName()}));
				}
			} else if (e instanceof DataIntegrityViolationException) {
			    // The foreign key from an entry to its method fails when a method sk matches no
			    // program, and that is reported as a bad request.
			    if (JdbcUtil.isExceptionAbout(e, "mitigation_method_x_map_fk02")) {
		            throw new MimBadRequestException(MimErrorType.BAD_MITIGATION_METHOD,
		                    Messages.getString("MitigationMapServiceImpl.Error.InvalidMitigationMethodId.txt"));
		        }
			}
			throw e;
		}
	}

	/**
	 * Builds one parameter set per entry and sends them all in a single batch. With no entries the
	 * batch is empty and no row is written. Each entry must have a non-null method, or
	 * getMethod().getSk() fails.
	 */
	private void insertMapEntries(MitigationMapRep mitigationMethodMapRep) {
        String sql = "insert into mitigation_method_x_map (mitigation_map_sk, mip_program_sk, mitigation_type_nm) values (:mapId, :methodId, :type)";

        Collection<MitigationMapItemRep> mapEntries = mitigationMethodMapRep.getMapEntries();
        List<SqlParameterSource> mgmSqlParametersList = new ArrayList<SqlParameterSource>(mapEntries.size());

        for (MitigationMapItemRep mapEntry : mapEntries) {
           	MapSqlParameterSource mgmSqlParameters = new MapSqlParameterSource();
           	mgmSqlParameters.addValue("mapId", mitigationMethodMapRep.getSk());
           	mgmSqlParameters.addValue("methodId", mapEntry.getMethod().getSk());
           	mgmSqlParameters.addValue("type", mapEntry.getType());

           	mgmSqlParametersList.add(mgmSqlParameters);
        }
        namedParameterJdbcTemplate.batchUpdate(sql, mgmSqlParametersList.toArray(new SqlParameterSource[0]));
    }

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED,
			isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
	public void deleteMitigationMap(List<Integer> mapIds, boolean force) {
		// Both checks cover the whole id list before anything is deleted. The force flag is passed
		// on to SecurityUtils.
		workGroupService.checkWorkGroupOwnership(mapIds, "mitigation_map", "mitigation_map_sk");

		SecurityUtils.checkModificationAllowedWithMS(jdbcTemplate, mapIds, force,
				"mitigation_map", "mitigation_map_sk", "mitigation_map_nm",
	                Messages.getString("MitigationMapServiceImpl.Error.NoPermissionToDeleteMitigationMaps.txt"),
	                Messages.getString("MitigationMapServiceImpl.MitigationMaps.title.txt"));
    	
		TransactionDefinition def = new DefaultTransactionDefinition();
		TransactionStatus status = transactionManager.getTransaction(def);
		// The savepoint lets the failed delete be undone while the transaction stays usable for
		// the lookup of referencing runs below.
		Object createSavepoint = status.createSavepoint();

		Object[] sks = mapIds.toArray(new Integer[0]);
		// One placeholder is generated per id. For example, three ids give three placeholders,
		// bound from the sks array in list order.
		String inClause = JdbcUtils.getScalableInPlaceholdersExpr("mitigation_map_sk", mapIds.size());
		
		try {
			String deleteSql = "delete from mitigation_map where " + inClause;
			int count = jdbcTemplate.update(deleteSql, sks);

			transactionManager.commit(status);
			logger.debug(String.format("Deleted %d mitigation map with ids: %s", count, mapIds));
		} catch (DataAccessException e) {
			logger.error("Database error:", e);

			// run_instance_fk06 fails when a run instance still references a map being deleted.
			// The code then gathers each used map's name with the names of the runs that reference
			// it, and reports them as a CONFLICT.
			if (e instanceof DataIntegrityViolationException &&
                    JdbcUtil.isExceptionAbout(e, "run_instance_fk06")) 
			{
				// This must come before the query, because the transaction has to be back in a
				// usable state at the savepoint before SQLHelper can read from it.
				status.rollbackToSavepoint(createSavepoint);
				// get names of referencing objects
				Map<String, List<String>> usedMmmNames = SQLHelper.getReferencedObjects(jdbcTemplate,
						mapIds, "mitigation_map", "run_instance", "mitigation_map_sk", 
						"mitigation_map_nm", Arrays.asList(new String[] {"mitigation_map_sk"}), "run_nm");

				String detailsJson = RestUtils.getErrorDetailsJson(usedMmmNames, "name",
                        Messages.getString("MitigationMapServiceImpl.MitigationMaps.title.txt"));
	            // The whole transaction is rolled back before the conflict is thrown, so none of
	            // the maps in the list are deleted.
	            transactionManager.rollback(status);
	            throw new MimException(HttpStatus.CONFLICT, MimErrorType.OBJECT_IN_USE,
							Messages.getString("MitigationMapServiceImpl.Error.MitigationMapInUse.txt"),
	            			Messages.getString("MitigationMapServiceImpl.Error.MitigationMapCannotBeDeleted.remedy.txt"),
	            			Arrays.asList(new String[] { detailsJson }));
			}
			
			// Any other database error is rolled back and re-thrown unchanged.
			transactionManager.rollback(status);
			throw e;
		}
	}
}
