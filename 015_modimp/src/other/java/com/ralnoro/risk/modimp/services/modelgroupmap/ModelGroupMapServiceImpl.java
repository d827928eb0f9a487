/*
 * Reads, creates, updates and deletes model group mappings. Each mapping is a row in
 * model_group_mapping plus rows in product_x_model_group that pair a product name with a model
 * group. Reads run work group ownership checks, fold joined rows into mapping reps through a
 * result set extractor, then swap each entry's model group for one from the model service and fill
 * in display names. Create and update validate the rep, write the header row, rewrite every
 * product row and re-read the stored mapping. Delete checks write permission and turns run
 * references into a conflict error.
 */
package com.ralnoro.risk.modimp.services.modelgroupmap;

import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.jdbc.BeanMapSqlParameterSource;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.jdbc.JdbcMetadataHelper;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.FilterHelper;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.WipProxyService;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.ModelGroupFilter;
import com.ralnoro.risk.modimp.services.model.ModelGroupRepMapper;
import com.ralnoro.risk.modimp.services.model.ModelGroupResultSetExtractor;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemState;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupHelper;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.ArrayUtils;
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

public class ModelGroupMapServiceImpl implements ModelGroupMapService {

	private static final Log logger = LogFactory.getLog(ModelGroupMapServiceImpl.class);

	private final JdbcTemplate jdbcTemplate;
	private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	private final PlatformTransactionManager transactionManager;

	/**
	 * Not final and not injected: it is built in init because it needs mipModelService, which
	 * field injection sets only after the constructor has run.
	 */
	private ModelGroupMapValidator modelGroupMappingValidator;

	@Autowired
	private WorkGroupService workGroupService;

	@Autowired
	private MipModelService mipModelService;

	@Autowired
	private WipProxyService wipProxyService;

    @Autowired
    private ModelingSystemService modelingSystemService;

	@Autowired
	private JdbcMetadataHelper jdbcMetadataHelper;

	@Autowired
	protected ModelGroupMapServiceImpl(DataSourceProvider dataSourceProvider,
			PlatformTransactionManager transactionManager) {
		// Both templates wrap the same data source from the provider, so positional and named
		// queries reach the same database; the transaction manager drives the explicit
		// transactions in the write paths.
		this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());
		this.transactionManager = transactionManager;
	}

	@PostConstruct
	protected void init() {
		this.modelGroupMappingValidator = new ModelGroupMapValidator(mipModelService);
	}

	@Override
	public ModelGroupMapRep getModelGroupMappingRep(int modelGroupMappingId) {
        // The plain lookup uses withoutModels, so entries get their groups from the unfiltered
        // list in getModelGroups() rather than from detailed per-group fetches.
        return getModelGroupMappingRep(modelGroupMappingId, ModelDepth.withoutModels);
    }

    @Override
    public ModelGroupMapRep getModelGroupMappingRep(int modelGroupMappingId, ModelDepth modelDepth) {
        logger.debug("getModelGroupMappingRep for modelGroupMappingId=" + modelGroupMappingId);

        // Throws before any query if the caller's work group doesn't own the id, and throws
        // not-found if no row matches, so the list holds at least one rep here.
        List<ModelGroupMapRep> modelGroupMappingList = checkModelGroupMappingPermissions(modelGroupMappingId);

        // The query filters on a single mapping key, so the first rep is taken as the mapping.
        ModelGroupMapRep modelGroupMappingRep = modelGroupMappingList.get(0);
        // ensure we have only the model groups we need, along with whatever
        // depth of model group we need
        List<ModelGroupRep> modelGroups = getModelGroups(modelGroupMappingRep, modelDepth);
		// Each entry's model group is looked up by id in modelGroups and replaced with the item
		// found, so the entry ends up at the depth chosen above.
		for (ProductModelGroupRep entry : modelGroupMappingRep.getMapEntries()) {
			int id = entry.getModelGroup().getId();
			ModelGroupRep modelGroup = CollectionUtils.findItem(modelGroups, id);
			entry.setModelGroup(modelGroup);
		}
		// Kind name and user display names are filled after the entries are set.
		populateModelGroupMappingFields(modelGroupMappingRep);

		return modelGroupMappingRep;
	}
    
    private List<ModelGroupMapRep> checkModelGroupMappingPermissions(int modelGroupMappingId)
            throws MimPermissionException, MimNotFoundException {
        // Ownership is checked against model_group_mapping keyed by model_group_mapping_sk, ahead
        // of the query, so a mapping from another work group never gets read.
        workGroupService.checkWorkGroupOwnership(modelGroupMappingId, "model_group_mapping",
                "model_group_mapping_sk");

        // Left joins keep a mapping with no product rows or no modeling system in the result, so
        // such a mapping still yields a rep instead of not-found.
        String sql = "select * from model_group_mapping";
        sql += " left join product_x_model_group using(model_group_mapping_sk)";
        sql += " left join modeling_system ms using(modeling_system_sk)";
        sql += " where model_group_mapping_sk = ?";
        List<ModelGroupMapRep> modelGroupMappingList = jdbcTemplate.query(sql, new Object[] {modelGroupMappingId},
                new ModelGroupMapResultSetExtractor());
        if (modelGroupMappingList.size() < 1) {
            throw new MimNotFoundException(MimErrorType.BAD_MODEL_GROUP_MAPPING_ID,
                    Messages.getString("ModelGroupMapServiceImpl.Error.ModelGroupMappingNotFound.txt"),
                    Arrays.asList(RestUtils.getErrorDetailsJson(modelGroupMappingId, "id")));
        }
        return modelGroupMappingList;
    }

    /**
     * Fetches model groups with an empty filter and fresh request params, so no filter conditions
     * are set; used whenever entries don't need per-group detail.
     */
    private List<ModelGroupRep> getModelGroups() {
        ModelGroupFilter modelGroupFilter = new ModelGroupFilter();
        RequestParams requestParams = new RequestParams();
        List<ModelGroupRep> modelGroups = mipModelService.getModelGroupReps(modelGroupFilter, requestParams);
        return modelGroups;

    }

    /**
     * return appropriate model groups for the mapping, depending on model depth
     * 
     * @param modelGroupMappingRep
     * @param modelDepth
     * @return
     * @throws MimException
     */
    private List<ModelGroupRep> getModelGroups(ModelGroupMapRep modelGroupMappingRep, ModelDepth modelDepth)
            throws MimException {
        List<ModelGroupRep> modelGroups;
        // Only the two with-models depths fetch detail per group; any other depth, including
        // withoutModels, falls back to the full list.
        if (modelDepth == ModelDepth.withModelsRootVars || modelDepth == ModelDepth.withModelsAllVars) {
            List<Integer> ids = new ArrayList<Integer>();

            // Collects distinct group ids in first-seen order; for example, entries on groups 5,
            // 7, 5 give [5, 7], so group 5 is fetched only once.
            for (ProductModelGroupRep entry : modelGroupMappingRep.getMapEntries()) {
                int id = entry.getModelGroup().getId();
                if (ids.contains(id)) {
                    continue;
                }
                ids.add(id);

            }
            // ArrayUtils.toPrimitive unboxes the id list into the int array that
            // getDetailedModelGroups takes.
            int[] idsArray = ArrayUtils.toPrimitive(ids.toArray(new Integer[0]));

            modelGroups = getDetailedModelGroups(idsArray, modelDepth);
        } else {
            modelGroups = getModelGroups();
        }
        return modelGroups;
    }

    private List<ModelGroupRep> getDetailedModelGroups(int[] ids, ModelDepth modelDepth) {
        List<ModelGroupRep> modelGroups = new ArrayList<ModelGroupRep>();
        for (int id : ids) {
            ModelGroupRep modelGroupRep = null;
            // The depth picks which expand name, rootVariables or allVariables, is passed to the
            // model service for each group.
            if (modelDepth == ModelDepth.withModelsRootVars) {
                modelGroupRep = mipModelService.getModelGroupRep(id, Arrays.asList("rootVariables"));
            } else if (modelDepth == ModelDepth.withModelsAllVars) {
                modelGroupRep = mipModelService.getModelGroupRep(id, Arrays.asList("allVariables"));
            }
            // A null from the service is skipped, so the result can be shorter than ids, and the
            // caller's findItem lookup for that id then finds no match in this list.
            if (modelGroupRep != null) {
                modelGroups.add(modelGroupRep);
            }
        }
        return modelGroups;
    }

	@Override
	public List<ModelGroupMapRep> getModelGroupMappingReps(ModelGroupMapFilter modelGroupMappingFilter,
			RequestParams requestParams) {
		logger.debug("getModelGroupMappingReps");

		// The modifiers depend only on request params and are appended last, after the work group
		// constraint, so they follow the whole where clause.
		String sqlModifiers = FilterHelper.getSqlModifiers(ModelGroupMapFilter.FILTER_FIELDS_MAP, requestParams);

		String sql = "select * from model_group_mapping mgm";
		sql += " left join product_x_model_group using(model_group_mapping_sk)";
		sql += " left join modeling_system ms using(modeling_system_sk)";
		// The where keyword is written unconditionally; the filter condition and the work group
		// constraint appended below complete it.
		sql += " where";

		// Filter values become named parameters for the placeholders that createSqlWhereCondition
		// emits; workGroupName is added for the constraint that follows.
		MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource(modelGroupMappingFilter.getFieldValues());
		sql += FilterHelper.createSqlWhereCondition(modelGroupMappingFilter, ModelGroupMapFilter.FILTER_FIELDS_MAP);

		String workingWorkGroup = workGroupService.getWorkingWorkGroup();
		sqlParameterSource.addValue("workGroupName", workingWorkGroup);
		// The constraint is built for named parameters on alias mgm, matching the workGroupName
		// bound above, so only mappings of the working work group come back.
		sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.NAMED, "mgm");
		
		sql += sqlModifiers;

		List<ModelGroupMapRep> modelGroupMappingList = namedParameterJdbcTemplate.query(sql, sqlParameterSource,
				new ModelGroupMapResultSetExtractor());

		// attach the full model groups to the map entries
		List<ModelGroupRep> modelGroups = getModelGroups();
		// The full model group list is fetched once before this loop and reused for every mapping,
		// so there is no service call per entry.
		for (ModelGroupMapRep modelGroupMappingRep : modelGroupMappingList) {
			for (ProductModelGroupRep entry : modelGroupMappingRep.getMapEntries()) {
				ModelGroupRep modelGroup = CollectionUtils.findItem(modelGroups, entry.getModelGroup().getId());
				entry.setModelGroup(modelGroup);
			}
			populateModelGroupMappingFields(modelGroupMappingRep);
		}
		return modelGroupMappingList;
	}

	@Override
	public void populateModelGroupMappingFields(ModelGroupMapRep modelGroupMappingRep) {
		// The stored kind code is turned into its display label through Messages.getDbString.
		modelGroupMappingRep.setKindName(Messages.getDbString(modelGroupMappingRep.getKind()));

		// Set user display names
		modelGroupMappingRep.setModifiedByName(wipProxyService.getUserDisplayName(modelGroupMappingRep.getModifiedBy()));
		modelGroupMappingRep.setCreatedByName(wipProxyService.getUserDisplayName(modelGroupMappingRep.getCreatedBy()));
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = {
			MimException.class })
	public ModelGroupMapRep createModelGroupMapping(ModelGroupMapRep modelGroupMapping) {
		// A MimException from validation or the write is rethrown with a cannot-be-created message
		// wrapping its text; rollbackFor on MimException rolls back the surrounding transaction.
		try {
			return createOrUpdateModelGroupMapping(modelGroupMapping, true);
		} catch (MimException e) {
			String message = MessageFormat.format(
					Messages.getString("ModelGroupMapServiceImpl.Error.ModelGroupMappingCannotBeCreated.fmt"),
					e.getMessage());
			throw new MimException(e, message);
		}
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = {
			MimException.class })
	public ModelGroupMapRep updateModelGroupMapping(ModelGroupMapRep modelGroupMapping) {
		try {
			// Ownership and write permission are both checked before validation, so updating a
			// read-only mapping, or one from another work group, fails before any write.
			int mgmId = modelGroupMapping.getId();
			workGroupService.checkWorkGroupOwnership(mgmId, "model_group_mapping", "model_group_mapping_sk");
			assertCanModifyModelGroupMapping(mgmId);
			return createOrUpdateModelGroupMapping(modelGroupMapping, false);
		} catch (MimException e) {
			String message = MessageFormat.format(
					Messages.getString("ModelGroupMapServiceImpl.Error.ModelGroupMappingCannotBeUpdated.fmt"),
					e.getMessage());
			throw new MimException(e, message);
		}
	}

	private void assertCanModifyModelGroupMapping(int modelGroupMappingId) throws MimPermissionException {
		// The single id is wrapped in a list because getReadonlyIds works on lists; any id
		// returned means the caller lacks write permission.
		List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate,
				Arrays.asList(new Integer[] { modelGroupMappingId }), "model_group_mapping",
				"model_group_mapping_sk");
		if (readonlyIds.size() > 0) {
			logger.debug(String.format("Can't modify model group mapping %d with no write permission",
					modelGroupMappingId));
			throw new MimPermissionException(MimErrorType.PERMISSION,
					Messages.getString("ModelGroupMapServiceImpl.Error.NoPermissionToModifyModelGroupMapping.txt"));
		}
	}

	private ModelGroupMapRep createOrUpdateModelGroupMapping(ModelGroupMapRep modelGroupMappingRep, boolean create) {
		// The user comes from the current session; its name becomes modifiedBy, and on create also
		// the creator, since the insert binds :modifiedBy to both user columns.
		RiskUser user = RiskSessionHolder.getSession().getUser();
		if (create) {
			// New mappings go through the new-mapping validation, existing ones through the
			// general one.
			modelGroupMappingValidator.validateNewModelGroupMapping(modelGroupMappingRep);
		} else {
			modelGroupMappingValidator.validateModelGroupMapping(modelGroupMappingRep);
		}
		modelGroupMappingRep.setModifiedBy(user.getName());
		// A single timestamp is set on the rep before writing, so the stored updated time and the
		// rep agree.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		modelGroupMappingRep.setUpdatedTime(timestamp);

		TransactionDefinition def = new DefaultTransactionDefinition();
		// A default definition means REQUIRED propagation, so a transaction already active for
		// this manager is joined rather than a new one started.
		TransactionStatus status = transactionManager.getTransaction(def);

		try {
			Integer modelGroupMappingId;
			if (create) {
				// kind_cd, work_group_nm, created_user_id and modeling_system_sk are written only
				// here; the update statement leaves them as stored.
				String sql = "INSERT INTO model_group_mapping (model_group_mapping_nm, work_group_nm, model_group_mapping_desc, updated_user_id, created_user_id, updated_dttm, kind_cd, modeling_system_sk) VALUES (:name, :workGroupName, :description, :modifiedBy, :modifiedBy, :updatedTime, :kind, :modelingSystemId)";
				String workingWorkGroup = workGroupService.getWorkingWorkGroup();

				// BeanMapSqlParameterSource supplies the rep's properties and also takes the extra
				// workGroupName value, which the rep doesn't carry.
				BeanMapSqlParameterSource fileParameters = new BeanMapSqlParameterSource(modelGroupMappingRep);
				fileParameters.addValue("workGroupName", workingWorkGroup);

				KeyHolder keyHolder = new GeneratedKeyHolder();
				// The column name array tells JDBC which generated key to return; the new id is
				// written back into the rep, because insertProductXModelGroups binds the rep's id.
				namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder,
						new String[] { "model_group_mapping_sk" });

				modelGroupMappingId = SQLHelper.getKeyIntValue(keyHolder, "model_group_mapping_sk");
				modelGroupMappingRep.setId(modelGroupMappingId);
			} else {
				modelGroupMappingId = modelGroupMappingRep.getId();
				String sql = "UPDATE model_group_mapping SET model_group_mapping_nm=:name, model_group_mapping_desc=:description, updated_user_id=:modifiedBy, updated_dttm=:updatedTime WHERE model_group_mapping_sk=:id";

				SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(modelGroupMappingRep);
				int rowsUpdated = namedParameterJdbcTemplate.update(sql, fileParameters);

				// Zero rows means no mapping with this id; the error is a DataAccessException
				// subclass only if MimNotFoundException is one, so it leaves through the
				// MimException wrapper above.
				if (rowsUpdated != 1) {
					throw new MimNotFoundException(MimErrorType.BAD_MODEL_GROUP_MAPPING_ID,
							Messages.getString("ModelGroupMapServiceImpl.Error.ModelGroupNotFound.txt"),
							Arrays.asList(RestUtils.getErrorDetailsJson(modelGroupMappingId, "id")));
				}
				MapSqlParameterSource modelGroupMappingIdParamSource = new MapSqlParameterSource("id",
						modelGroupMappingId);
				// Existing product rows are deleted before the insert, so the stored entries end
				// up exactly matching the rep's entries instead of being merged with them.
				String deleteSql = "DELETE FROM product_x_model_group WHERE model_group_mapping_sk = :id";
				namedParameterJdbcTemplate.update(deleteSql, modelGroupMappingIdParamSource);
			}
			// Runs on both paths, after the rep's id is known.
			insertProductXModelGroups(modelGroupMappingRep);
			transactionManager.commit(status);
			// Re-reads after commit through the public getter, so the caller gets the stored state
			// at withoutModels depth, with ownership checked again and display names filled.
			return getModelGroupMappingRep(modelGroupMappingId);
		} catch (DataAccessException e) {
			logger.error("Database error:", e);
			transactionManager.rollback(status);
			// Only a unique-name violation and a product row's model group foreign key become
			// bad-request errors; any other database error is rethrown unchanged after rollback.
			if (e instanceof DuplicateKeyException) {
				if (JdbcUtil.isExceptionAbout(e, "model_group_mapping_nm_ux")) {
					String message = MessageFormat.format(
							Messages.getString("ModelGroupMapServiceImpl.Error.ModelGroupMappingNameAlreadyExists.fmt"),
							modelGroupMappingRep.getName());
					throw new MimBadRequestException(MimErrorType.DUPLICATE_NAME, message);
				}
			} else if (e instanceof DataIntegrityViolationException) {
				if (JdbcUtil.isExceptionAbout(e, "product_x_model_group_fk02")) {
					throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP,
							Messages.getString("ModelGroupMapServiceImpl.Error.InvalidModelGroup.txt"));
				}
			}
			throw e;
		}
	}

	private void insertProductXModelGroups(ModelGroupMapRep modelGroupMappingRep) {
		// One insert per entry, sent as a single batch; the entry's map key is stored as
		// product_nm.
		String modelGroupMappingSql = "INSERT INTO product_x_model_group (model_group_mapping_sk, model_group_sk, product_nm) VALUES (:modelGroupMappingId, :modelGroupId, :product)";
		Collection<ProductModelGroupRep> productTypeModelGroups = modelGroupMappingRep.getMapEntries();

		List<SqlParameterSource> mgmSqlParametersList = new ArrayList<SqlParameterSource>(
				productTypeModelGroups.size());
		for (ProductModelGroupRep productTypeModelGroup : productTypeModelGroups) {
			MapSqlParameterSource mgmSqlParameters = new MapSqlParameterSource();
			// The mapping id comes from the rep, so on create this must run after the generated
			// key has been stored into it.
			mgmSqlParameters.addValue("modelGroupMappingId", modelGroupMappingRep.getId());
			mgmSqlParameters.addValue("modelGroupId", productTypeModelGroup.getModelGroup().getId());
			mgmSqlParameters.addValue("product", productTypeModelGroup.getMapEntryKey());
			mgmSqlParametersList.add(mgmSqlParameters);
		}
		namedParameterJdbcTemplate.batchUpdate(modelGroupMappingSql,
				mgmSqlParametersList.toArray(new SqlParameterSource[0]));
	}

	@Override
	public void deleteModelGroupMapping(List<Integer> modelGroupMappingIds) {
		// Defaults force to true, which skips the modeling-system check in the overload.
		deleteModelGroupMapping(modelGroupMappingIds, true);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = {
			MimException.class })
	public void deleteModelGroupMapping(List<Integer> modelGroupMappingIds, boolean force) {

		// Ownership is checked for all ids at once, before any permission check or delete.
		workGroupService.checkWorkGroupOwnership(modelGroupMappingIds, "model_group_mapping", "model_group_mapping_sk");

		List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, modelGroupMappingIds,
				"model_group_mapping", "model_group_mapping_sk");
		// Without force, and only when no id is read-only, ids within a modeling system also block
		// the delete; for example, ids [3, 4] with 4 in a modeling system fail on 4 when force is
		// false, while force true deletes both.
		if (!force && readonlyIds.isEmpty()) {
			readonlyIds = SecurityUtils.getIdsWithinModelingSystem(jdbcTemplate, modelGroupMappingIds,
					"model_group_mapping", "model_group_mapping_sk");
		}

		if (readonlyIds.size() > 0) {
			logger.debug(
					String.format("Can't delete %d model group mappings with no write permission", readonlyIds.size()));

			// The error details list the names of the blocking mappings, not their ids.
			List<String> nonWritableModelIds = SQLHelper.getObjectNames(jdbcTemplate, readonlyIds,
					"model_group_mapping", "model_group_mapping_sk", "model_group_mapping_nm");
			String detailsJson = RestUtils.getErrorDetailsJson(nonWritableModelIds, "name",
					Messages.getString("ModelGroupMapServiceImpl.ModelGroupMappings.title.txt"));

			throw new MimPermissionException(MimErrorType.PERMISSION,
					Messages.getString("ModelGroupMapServiceImpl.Error.NoPermissionToDeleteModelGroupMappings.txt"),
					Arrays.asList(detailsJson));
		}

		TransactionDefinition def = new DefaultTransactionDefinition();
		TransactionStatus status = transactionManager.getTransaction(def);

		// Savepoint only needed if we need to run additional queries after
		// exception
		Object createSavepoint = status.createSavepoint();

		// The id list becomes the positional argument array, with one placeholder per id from
		// getInPlaceholdersExpr; for example, three ids give three placeholders in the IN list.
		Object[] sks = modelGroupMappingIds.toArray(new Integer[0]);
		String inPlaceholdersClause = SQLHelper.getInPlaceholdersExpr(modelGroupMappingIds.size());

		try {
			String deleteSql = "DELETE FROM model_group_mapping WHERE model_group_mapping_sk IN" + inPlaceholdersClause;
			// A single statement deletes every requested mapping, so either all of them go or the
			// failure is handled below.
			int count = jdbcTemplate.update(deleteSql, sks);
			transactionManager.commit(status);

			logger.debug(String.format("Deleted %d model group mappings with ids: %s", count, modelGroupMappingIds));

		} catch (DataAccessException e) {
			logger.error("Database error:", e);
			// Only a foreign-key violation from run_instance, through either of its two
			// constraints, becomes a conflict; every other error is rolled back and rethrown as it
			// is.
			if (e instanceof DataIntegrityViolationException
					&& (JdbcUtil.isExceptionAbout(e, "run_instance_fk01")
							|| JdbcUtil.isExceptionAbout(e, "run_instance_fk02"))) {
				// Rolling back to the savepoint lets the lookup of referencing runs execute in the
				// same transaction after the failed delete.
				status.rollbackToSavepoint(createSavepoint);
				// For the given ids, collects the mapping names and the run_nm values of
				// run_instance rows that refer to them through model_group_mapping_sk or
				// scoring_model_group_mapping_sk.
				Map<String, List<String>> usedMgmNames = SQLHelper.getReferencedObjects(jdbcTemplate,
						modelGroupMappingIds, "model_group_mapping", "run_instance", "model_group_mapping_sk",
						"model_group_mapping_nm",
						Arrays.asList("model_group_mapping_sk", "scoring_model_group_mapping_sk"), "run_nm");

				String detailsJson = RestUtils.getErrorDetailsJson(usedMgmNames, "name",
						Messages.getString("ModelGroupMapServiceImpl.ModelGroupMappings.title.txt"));
				// The whole transaction is rolled back before the conflict error is thrown, so
				// nothing from the delete remains.
				transactionManager.rollback(status);
				throw new MimException(HttpStatus.CONFLICT, MimErrorType.OBJECT_IN_USE,
						Messages.getString("ModelGroupMapServiceImpl.Error.ModelGroupMappingInUse.txt"),
						Messages.getString("ModelGroupMapServiceImpl.Error.ModelGroupMappingCannotBeDeleted.remedy.txt"),
						Arrays.asList(detailsJson));
			}
			transactionManager.rollback(status);
			throw e;
		}
	}

    @Override
    public List<ModelGroupRep> getModelGroupMappingModelGroups(int modelGroupMappingId) {
        // Called only for its ownership and not-found checks; the mapping list it returns is not
        // used.
        checkModelGroupMappingPermissions(modelGroupMappingId);

        // mim_model columns are aliased through table alias mm with prefix m_, so they don't clash
        // with same-named model_group columns in the select.
        String mmColumnsStr = jdbcMetadataHelper.getAliasedColumnsString("mim_model", "mm", "m_");
        // The window count puts each group's number of models on every joined row; the left joins
        // keep groups with no models, whose null model_sk counts as 0.
        String sql = new StringBuilder().append("select mg.*, mgxm.*, ").append(mmColumnsStr).append(", ")
            .append("count(mm.model_sk) over (partition by mg.model_group_sk) as model_cnt")
            .append(" from model_group mg ")
                .append(" left join model_group_x_model mgxm on(mg.model_group_sk = mgxm.model_group_sk)")
                .append(" left join mim_model mm on(mgxm.model_sk = mm.model_sk)")
                .append(" where mg.model_group_sk in (select model_group_sk from product_x_model_group ")
                .append("where model_group_mapping_sk = ?)").toString();

        // Summary depth, with the loaded modeling systems handed to the extractor before the query
        // runs.
        ModelGroupResultSetExtractor modelGroupResultSetExtractor = new ModelGroupResultSetExtractor(
            ModelGroupRepMapper.Depth.SUMMARY);
        modelGroupResultSetExtractor.setModelingSystems(
            modelingSystemService.getModelingSystems(ModelingSystemState.loaded));
 
        List<ModelGroupRep> modelGroups = jdbcTemplate.query(sql, modelGroupResultSetExtractor, new Object[] {modelGroupMappingId});
        
        // Kind codes are turned into display labels, as populateModelGroupMappingFields does for
        // mappings.
        for (ModelGroupRep modelGroup : modelGroups) {
            modelGroup.setKindName(Messages.getDbString(modelGroup.getKind()));
        }
        return modelGroups;
    }
}
