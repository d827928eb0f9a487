/*
 * Reads, creates, updates and deletes model group mappings, which are rows in model_group_mapping
 * plus their product-to-model-group entries in product_x_model_group. It also merges output
 * variables, risk data objects and cash flow legs across the model groups that mappings reference.
 * Reads first check work group ownership and then run a joined query through a result set
 * extractor. Each entry's model group, which carries only its sk after the query, is then swapped
 * for a model group fetched from the model service, and display names are filled in. Writes run
 * validation, stamp the update fields and then execute SQL in a transaction from the transaction
 * manager, turning known constraint violations into service exceptions.
 */
package com.ralnoro.risk.modimp.services.modelgroupmap;

import com.ralnoro.risk.common.rest.jdbc.JdbcUtils;
import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.jdbc.BeanMapSqlParameterSource;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.jdbc.JdbcMetadataHelper;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.rest.reps.ModelingSystemMipEntityBase;
import com.ralnoro.risk.modimp.services.FilterHelper;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimConflictException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.WipProxyService;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.MipModelServiceImpl;
import com.ralnoro.risk.modimp.services.model.ModelGroupFilter;
import com.ralnoro.risk.modimp.services.model.ModelGroupRepMapper;
import com.ralnoro.risk.modimp.services.model.ModelGroupResultSetExtractor;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataGroupedRep;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupHelper;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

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

/**
 * Uses plain JDBC templates for the mapping tables and delegates model group loading to the model
 * service, ownership to the work group service and user names to the proxy service.
 */
public class ModelGroupMapServiceImpl implements ModelGroupMapService {
	private static final Log logger = LogFactory.getLog(ModelGroupMapServiceImpl.class);

	private final JdbcTemplate jdbcTemplate;
	private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	private final PlatformTransactionManager transactionManager;
	/**
	 * Not final because it can only be built in init, after the field-injected services below
	 * exist.
	 */
	private ModelGroupMapValidator modelGroupMappingValidator;
	
	@Autowired private WorkGroupService workGroupService; 
	@Autowired private MipModelService mipModelService;
	@Autowired private WipProxyService wipProxyService;
	@Autowired private ModelingSystemService modelingSystemService;
	@Autowired private JdbcMetadataHelper jdbcMetadataHelper;

	@Autowired
	protected ModelGroupMapServiceImpl(DataSourceProvider dataSourceProvider, PlatformTransactionManager transactionManager) {
		// Both templates share one data source: the plain template runs positional SQL and the
		// named one runs SQL with :name parameters.
		jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
		namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());
		this.transactionManager = transactionManager;
	}
	
	@PostConstruct
	protected void init() {
		// Built here rather than in the constructor because mipModelService is injected into a
		// field after construction, so it would still be null inside the constructor.
		modelGroupMappingValidator = new ModelGroupMapValidator(mipModelService, this);
	}

	@Override
	public ModelGroupMapRep getModelGroupMappingRep(int modelGroupMappingId) {
		// With withoutModels, getModelGroups(rep, depth) takes its else branch and loads the whole
		// model group list instead of one detailed group per id.
		return getModelGroupMappingRep(modelGroupMappingId, ModelDepth.withoutModels);
	}

	@Override
	public ModelGroupMapRep getModelGroupMappingRep(int modelGroupMappingId, ModelDepth modelDepth) {
		logger.debug("getModelGroupMappingRep for modelGroupMappingId=" + modelGroupMappingId);
		// Throws before any model group work if the caller does not own the mapping or no row
		// matches the id.
		List<ModelGroupMapRep> modelGroupMappingList = checkModelGroupMappingPermissions(modelGroupMappingId);
		// The query filters on one mapping key, so the first rep is the requested mapping.
		ModelGroupMapRep modelGroupMappingRep = modelGroupMappingList.get(0);		
		
		List<ModelGroupRep> modelGroups = getModelGroups(modelGroupMappingRep, modelDepth);
		
		// After the query each entry's model group carries only its sk. This loop replaces it with
		// the group from the fetched list that has the same sk, so the level of detail follows
		// modelDepth.
		for (ProductModelGroupRep entry : modelGroupMappingRep.getMapEntries()) {
			int id = entry.getModelGroup().getSk();
			ModelGroupRep modelGroup = CollectionUtils.findItem(modelGroups, id);
			entry.setModelGroup(modelGroup);
		}
		populateModelGroupMappingFields(modelGroupMappingRep);
		return modelGroupMappingRep;
	}

	private List<ModelGroupMapRep> checkModelGroupMappingPermissions(int modelGroupMappingId) throws MimPermissionException, MimNotFoundException {
		// Ownership is checked before the select, so a caller outside the work group fails on
		// permission before getting a not-found error.
		workGroupService.checkWorkGroupOwnership(modelGroupMappingId, "model_group_mapping", "model_group_mapping_sk");

		String sql = "select * from model_group_mapping";
		// Left joins keep a mapping that has no product entries or no modeling system, so it still
		// yields a row and is not reported as missing.
		sql += " left join product_x_model_group using(model_group_mapping_sk)";
		sql += " left join modeling_system ms using(modeling_system_sk)";
		sql += " where model_group_mapping_sk = ?";
		List<ModelGroupMapRep> modelGroupMappingList = jdbcTemplate.query(sql, new Object[]{modelGroupMappingId}, new ModelGroupMapResultSetExtractor());
		// An empty result means no mapping has this sk, and the id is echoed in the error details.
		if (modelGroupMappingList.size() < 1)
			throw new MimNotFoundException(MimErrorType.BAD_MODEL_GROUP_MAPPING_ID, 
					Messages.getString("ModelGroupMapServiceImpl.Error.ModelGroupMapNotFound.txt"),
							Arrays.asList(RestUtils.getErrorDetailsJson(modelGroupMappingId, "id")));
		return modelGroupMappingList;
	}

	private List<ModelGroupRep> getModelGroups() {
		// An empty filter and default request params, so every model group visible to the model
		// service is returned in summary form.
		return mipModelService.getModelGroupReps(new ModelGroupFilter(), new RequestParams());
	}

	private List<ModelGroupRep> getModelGroups(ModelGroupMapRep modelGroupMappingRep, ModelDepth modelDepth) throws MimException {
		List<ModelGroupRep> modelGroups;

		// Only the two with-models depths fetch detailed groups, and only for the sks this mapping
		// uses. Any other depth falls back to the full summary list.
		if (modelDepth == ModelDepth.withModelsRootVars || modelDepth == ModelDepth.withModelsAllVars) {
			// Collects distinct sks in first-seen order, so entries with model group sks 5, 7, 5
			// give [5, 7] and each group is fetched once.
			List<Integer> ids = new ArrayList<Integer>(); 
			for(ProductModelGroupRep entry : modelGroupMappingRep.getMapEntries()){
				int id = entry.getModelGroup().getSk();
				if (ids.contains(id))
					continue;
				ids.add(id);
			}
			// ArrayUtils.toPrimitive unboxes the Integer array into the int[] that
			// getDetailedModelGroups takes.
			int[] idsArray = ArrayUtils.toPrimitive(ids.toArray(new Integer[0]));
			modelGroups = getDetailedModelGroups(idsArray, modelDepth);
		} else {
			modelGroups = getModelGroups();
		}
		return modelGroups;
	}
	
	/**
	 * Makes one model service call per id, asking for root or all variables to match the depth.
	 * For any other depth the rep stays null and is skipped, so the result is then empty.
	 */
	private List<ModelGroupRep> getDetailedModelGroups(int[] ids, ModelDepth modelDepth) {
		List<ModelGroupRep> modelGroups = new ArrayList<ModelGroupRep>();
		for(int id : ids) {
			ModelGroupRep modelGroupRep = null;
			if (modelDepth == ModelDepth.withModelsRootVars)
				modelGroupRep = mipModelService.getModelGroupRep(id, Arrays.asList("rootVariables"));
			else if(modelDepth == ModelDepth.withModelsAllVars)
				modelGroupRep = mipModelService.getModelGroupRep(id, Arrays.asList("allVariables"));

			if(modelGroupRep != null)
				modelGroups.add(modelGroupRep);
		}

		return modelGroups;
	}

	@Override
	public List<ModelGroupMapRep> getModelGroupMappingReps(ModelGroupMapFilter filter, RequestParams requestParams) {
		logger.debug("getModelGroupMappingReps");
		
		// The modifier suffix is computed from the request params up front and appended last,
		// after the filter and work group conditions.
		String sqlModifiers = FilterHelper.getSqlModifiers(ModelGroupMapFilter.FILTER_FIELDS_MAP, requestParams);
		String sql = "select * from model_group_mapping mgm";
		sql += " left join product_x_model_group using(model_group_mapping_sk)";
		sql += " left join modeling_system ms using(modeling_system_sk)";
		// The where keyword is written here, and the filter condition built below follows it
		// directly.
		sql += " where";
		
		// Filter field values become named parameters. workGroupName is added next for the work
		// group constraint to bind.
		MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource(filter.getFieldValues());
		sql += FilterHelper.createSqlWhereCondition(filter, ModelGroupMapFilter.FILTER_FIELDS_MAP);
		// Add work group constraint
		String workingWorkGroup = workGroupService.getWorkingWorkGroup();
		sqlParameterSource.addValue("workGroupName", workingWorkGroup);
		// The constraint is given the SQL built so far and the mgm alias of model_group_mapping,
		// and uses a named rather than positional parameter.
		sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.NAMED, "mgm");
		sql += sqlModifiers;
		List<ModelGroupMapRep> modelGroupMappingList = namedParameterJdbcTemplate.query(sql, sqlParameterSource, new ModelGroupMapResultSetExtractor());
		// Loaded once and shared by every returned mapping, rather than being fetched again for
		// each mapping.
		List<ModelGroupRep> modelGroups = getModelGroups();
		
		for (ModelGroupMapRep modelGroupMappingRep : modelGroupMappingList) {
			for(ProductModelGroupRep entry : modelGroupMappingRep.getMapEntries()) {
				ModelGroupRep modelGroup = CollectionUtils.findItem(modelGroups, entry.getModelGroup().getSk());
				entry.setModelGroup(modelGroup);
			}
			populateModelGroupMappingFields(modelGroupMappingRep);
		}
		
		return modelGroupMappingList;
	}

	@Override
	public void populateModelGroupMappingFields(ModelGroupMapRep modelGroupMappingRep) {
		// Fills the display-only fields: the localized name of the kind code and the display names
		// of the modifying and creating users.
		modelGroupMappingRep.setKindName(Messages.getDbString(modelGroupMappingRep.getKind()));
		modelGroupMappingRep.setModifiedByName(wipProxyService.getUserDisplayName(modelGroupMappingRep.getModifiedBy()));
		modelGroupMappingRep.setCreatedByName(wipProxyService.getUserDisplayName(modelGroupMappingRep.getCreatedBy()));
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, 
		rollbackFor = { MimException.class })
	public ModelGroupMapRep createModelGroupMapping(ModelGroupMapRep modelGroupMapping, List<MimException> validationResponse) {
		// Any MimException from validation or SQL is rethrown as a new MimException that keeps the
		// cause and adds a cannot-be-created message. The type listed in rollbackFor still applies
		// to it.
		try {
			return createOrUpdateModelGroupMapping(modelGroupMapping, true, validationResponse, null);
		} catch (MimException e) {
			String message = MessageFormat.format(Messages.getString("ModelGroupMapServiceImpl.Error.ModelGroupMapCannotBeCreated.fmt"), e.getMessage());
			throw new MimException(e, message);
		}
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, 
		rollbackFor = { MimException.class })
	public ModelGroupMapRep updateModelGroupMapping(ModelGroupMapRep modelGroupMapping, String ifMatch) {
		try {
			// Ownership is checked first, then whether modification is allowed given the modeling
			// system, and only then the shared write path. An update passes no validation list and
			// carries the If-Match value.
			int mgmId = modelGroupMapping.getSk();
		    workGroupService.checkWorkGroupOwnership(mgmId, "model_group_mapping", "model_group_mapping_sk");
			SecurityUtils.checkModificationAllowedWithMS(jdbcTemplate, mgmId, "model_group_mapping", "model_group_mapping_sk", Messages.getString("ModelGroupMapServiceImpl.Error.NoPermissionToModifyModelGroupMap.txt"));
			return createOrUpdateModelGroupMapping(modelGroupMapping, false, null, ifMatch);
		}
		catch (MimException e) {
			String message = MessageFormat.format(Messages.getString("ModelGroupMapServiceImpl.Error.ModelGroupMapCannotBeUpdated.fmt"), e.getMessage());
			throw new MimException(e, message);
		}
	}
	
	private void validatePrecondition(int mgmId, String ifMatch) {
		// With no If-Match header there is nothing to compare, so the update continues
		// unconditionally.
		if (ifMatch == null)
			return;
		
		// Reloads the stored mapping, which repeats the ownership check, and compares it with the
		// header value before any SQL runs.
		ModelGroupMapRep program = getModelGroupMappingRep(mgmId);
		RestUtils.validatePreconditionMatches(program, ifMatch);
	}
	
	private ModelGroupMapRep createOrUpdateModelGroupMapping(ModelGroupMapRep modelGroupMappingRep, boolean create, List<MimException> validationResponse, String ifMatch) {
		if (create) {
			// New and existing mappings use different validator entry points. Only updates check
			// the If-Match precondition, and they do it after validation.
			modelGroupMappingValidator.validateNewModelGroupMap(modelGroupMappingRep, validationResponse);
		} else {
			modelGroupMappingValidator.validateModelGroupMap(modelGroupMappingRep, validationResponse);
			validatePrecondition(modelGroupMappingRep.getSk(), ifMatch);
		}
		
		// Runs before the statements below, which bind rep properties such as modifiedBy and
		// updatedTime.
		JdbcUtil.setUpdatedFields(modelGroupMappingRep);
		JdbcUtil.setDefaultAuthorName(modelGroupMappingRep, wipProxyService);
		
		TransactionDefinition def = new DefaultTransactionDefinition();
		// The default definition has REQUIRED propagation, so this joins a transaction already
		// open on the thread, such as one the @Transactional callers provide, instead of opening a
		// separate one.
		TransactionStatus status = transactionManager.getTransaction(def);
		
		try {
			Integer modelGroupMapSk;
			if (create) {
				// :modifiedBy is bound to both updated_user_id and created_user_id, so on creation
				// the creator and the last modifier are the same user.
				String sql = "INSERT INTO model_group_mapping (model_group_mapping_nm, work_group_nm, model_group_mapping_desc, updated_user_id, created_user_id, updated_dttm, kind_cd, modeling_system_sk, developer_nm) " + 
					 		 "VALUES (:name, :workGroupName, :description, :modifiedBy, :modifiedBy, :updatedTime, :kind, :modelingSystemId, :developer)";
				
				// Get work group from the work group service.
				String workingWorkGroup = workGroupService.getWorkingWorkGroup();
				BeanMapSqlParameterSource fileParameters = new BeanMapSqlParameterSource(modelGroupMappingRep);
				// The work group is never taken from the request body. It is always the caller's
				// current working work group.
				fileParameters.addValue("workGroupName", workingWorkGroup);
				KeyHolder keyHolder = new GeneratedKeyHolder();
				// Naming the key column lets the driver return the generated
				// model_group_mapping_sk in the key holder.
				namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[]{"model_group_mapping_sk"});
				modelGroupMapSk = SQLHelper.getKeyIntValue(keyHolder, "model_group_mapping_sk");
				// Stored on the rep because insertProductXModelGroups reads the mapping sk from
				// it.
				modelGroupMappingRep.setSk(modelGroupMapSk);
			} else {
				modelGroupMapSk = modelGroupMappingRep.getSk();
				// An update only changes name, description and the updated user and time. Kind,
				// modeling system, work group and developer keep their stored values.
				String sql = "UPDATE model_group_mapping SET " 
						+ "model_group_mapping_nm=:name, model_group_mapping_desc=:description, "
						+ "updated_user_id=:modifiedBy, updated_dttm=:updatedTime WHERE model_group_mapping_sk=:sk";
				SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(modelGroupMappingRep);
				int rowsUpdated = namedParameterJdbcTemplate.update(sql, fileParameters);
				// Zero rows means the sk no longer exists, which is reported as not found rather
				// than silently treated as success.
				if (rowsUpdated != 1) {
					throw new MimNotFoundException(MimErrorType.BAD_MODEL_GROUP_MAPPING_ID, Messages.getString("ModelGroupMapServiceImpl.Error.ModelGroupNotFound.txt"),
							Arrays.asList(RestUtils.getErrorDetailsJson(modelGroupMapSk, "id")));
				}
				
				MapSqlParameterSource modelGroupMappingIdParamSource = new MapSqlParameterSource("sk", modelGroupMapSk);
				
				// delete old entries from product_x_model_group table
				String deleteSql = "DELETE FROM product_x_model_group WHERE model_group_mapping_sk = :sk";
				// Updates replace the whole entry set: every old row is deleted here, and all
				// current entries are inserted again below.
				namedParameterJdbcTemplate.update(deleteSql, modelGroupMappingIdParamSource);
			}
			
			// Shared by both paths. After an insert the mapping has no entries yet, and after an
			// update they were just deleted.
			insertProductXModelGroups(modelGroupMappingRep);
			
			transactionManager.commit(status);
			// Re-read after the commit so the caller gets the stored state, with model groups
			// resolved and display fields filled.
			return getModelGroupMappingRep(modelGroupMapSk);
		} catch (DataAccessException e) {
			logger.error("Database error:", e);
			transactionManager.rollback(status);
			// DuplicateKeyException is a subclass of DataIntegrityViolationException in Spring, so
			// it must be tested first or the else branch would catch it.
			if (e instanceof DuplicateKeyException) {
				// Only a violation of the unique name index becomes a conflict naming the
				// duplicate. Other duplicate-key errors fall through and are rethrown unchanged.
				if (JdbcUtil.isExceptionAbout(e, "model_group_mapping_nm_ux"))
					throw new MimConflictException(MimErrorType.DUPLICATE_NAME, Messages.getString("ModelGroupMapServiceImpl.Error.DuplicateModelGroupMapNames.txt"),
							Arrays.asList(modelGroupMappingRep.getName()));
			}
			else if (e instanceof DataIntegrityViolationException) {
				// A violation of this foreign key means an entry referenced a model group that
				// does not exist, and it is reported as a bad request.
				if (JdbcUtil.isExceptionAbout(e, "product_x_model_group_fk02"))
					throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP, Messages.getString("ModelGroupMapServiceImpl.Error.InvalidModelGroup.txt"));
			}

			// Any database error not matched above is rethrown unchanged after the rollback.
			throw e;
		}
	}
	
	/**
	 * Sends one batch insert with a row per map entry, made of the mapping sk, the entry's model
	 * group sk and its map entry key as the product name. A mapping with no entries sends an empty
	 * batch.
	 */
	private void insertProductXModelGroups(ModelGroupMapRep modelGroupMapRep) {
		// insert new entries into product_x_model_group table
		String modelGroupMappingSql = "INSERT INTO product_x_model_group (model_group_mapping_sk, model_group_sk, product_nm) " + 
		 		 					  "VALUES (:modelGroupMapId, :modelGroupId, :product)";			
		
		Collection<ProductModelGroupRep> productTypeModelGroups = modelGroupMapRep.getMapEntries();
		List<SqlParameterSource> mgmSqlParametersList = new ArrayList<SqlParameterSource>(productTypeModelGroups.size());
		for(ProductModelGroupRep productTypeModelGroup : productTypeModelGroups) { 
			MapSqlParameterSource mgmSqlParameters = new MapSqlParameterSource();
			mgmSqlParameters.addValue("modelGroupMapId", modelGroupMapRep.getSk());
			mgmSqlParameters.addValue("modelGroupId", productTypeModelGroup.getModelGroup().getSk());
			mgmSqlParameters.addValue("product", productTypeModelGroup.getMapEntryKey());
			mgmSqlParametersList.add(mgmSqlParameters);
		} 
		namedParameterJdbcTemplate.batchUpdate(modelGroupMappingSql, mgmSqlParametersList.toArray(new SqlParameterSource[0]));		
    }
	
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, 
		rollbackFor = { MimException.class })
	public void deleteModelGroupMapping(List<Integer> modelGroupMapIds, boolean force) {
		// All ids must pass the ownership check and the modification check. The force flag is
		// passed through to the modification check.
		workGroupService.checkWorkGroupOwnership(modelGroupMapIds, "model_group_mapping", "model_group_mapping_sk");
		SecurityUtils.checkModificationAllowedWithMS(jdbcTemplate, modelGroupMapIds, force, "model_group_mapping", "model_group_mapping_sk", "model_group_mapping_nm", Messages.getString("ModelGroupMapServiceImpl.Error.NoPermissionToDeleteModelGroupMaps.txt"), Messages.getString("ModelGroupMapServiceImpl.ModelGroupMappings.title.txt"));
		
		TransactionDefinition def = new DefaultTransactionDefinition();
		TransactionStatus status = transactionManager.getTransaction(def);
		// Rolling back to this savepoint after a failed delete leaves the transaction usable for
		// the referenced-objects query below. On some databases a failed statement blocks further
		// statements until a rollback.
		Object createSavepoint = status.createSavepoint();// Rolled back to when a foreign key violation occurs
		Object[] sks = modelGroupMapIds.toArray(new Integer[0]);
		// The placeholder expression is sized to the number of ids, and the Integer array supplies
		// one positional value for each.
		String inClause = JdbcUtils.getScalableInPlaceholdersExpr("model_group_mapping_sk", modelGroupMapIds.size());
		try {
			String deleteSql = "delete from model_group_mapping where " + inClause;
			int count = jdbcTemplate.update(deleteSql, sks);
			transactionManager.commit(status);
			logger.debug(String.format("Deleted %d model group mappings with ids: %s", count, modelGroupMapIds));
		} catch (DataAccessException e) {
			logger.error("Database error:", e);
			if (e instanceof DataIntegrityViolationException) {
				// run_instance refers to mappings through two columns, model_group_mapping_sk and
				// scoring_model_group_map_sk, and a violation of either constraint means a run
				// still uses the mapping.
				if (JdbcUtil.isExceptionAbout(e, "run_instance_fk01") || JdbcUtil.isExceptionAbout(e, "run_instance_fk02")) {
		            status.rollbackToSavepoint(createSavepoint);
                    // Looks up which runs reference each mapping, grouped by mapping name, so the
                    // conflict error can list the run names.
                    Map<String, List<String>> usedMgmNames = SQLHelper.getReferencedObjects(jdbcTemplate, modelGroupMapIds, 
                    		"model_group_mapping", "run_instance", "model_group_mapping_sk", "model_group_mapping_nm", Arrays.asList("model_group_mapping_sk", "scoring_model_group_map_sk"), "run_nm");
					String detailsJson = RestUtils.getErrorDetailsJson(usedMgmNames, "name", Messages.getString("ModelGroupMapServiceImpl.ModelGroupMappings.title.txt"));
					// The whole transaction is rolled back before the in-use conflict is thrown,
					// so none of the requested mappings is deleted.
					transactionManager.rollback(status);
					throw new MimException(HttpStatus.CONFLICT, MimErrorType.OBJECT_IN_USE, Messages.getString("ModelGroupMapServiceImpl.Error.ModelGroupMapInUse.txt"),
							Messages.getString("ModelGroupMapServiceImpl.Error.ModelGroupMapCannotBeDeleted.remedy.txt"),
							Arrays.asList(detailsJson));
				}
			}
			// Other integrity violations and other database errors roll back and rethrow the
			// original exception.
			transactionManager.rollback(status);
			throw e;
		}
	}

	@Override
	public List<ModelGroupRep> getModelGroupMappingModelGroups(int modelGroupMappingId) {
		// Only the ownership and existence check is wanted here. The mapping rows it returns are
		// discarded.
		checkModelGroupMappingPermissions(modelGroupMappingId);
		
		String sql = MipModelServiceImpl.createGetModelGroupsSql(jdbcMetadataHelper, false, true, false, true);
		// The subquery restricts the result to model groups used by this mapping, and IN makes a
		// group listed for several products appear once.
		sql += " where mg.model_group_sk in (select model_group_sk from product_x_model_group where model_group_mapping_sk = ?)";
		// Summary depth, plus modeling systems and cash flow legs. The cash flow legs are what
		// getCashFlowLegsForMaps later reads from these groups.
		ModelGroupResultSetExtractor modelGroupResultSetExtractor = new ModelGroupResultSetExtractor(ModelGroupRepMapper.Depth.SUMMARY);
		modelGroupResultSetExtractor.setModelingSystems(modelingSystemService.getModelingSystemsShallow());
		modelGroupResultSetExtractor.setWithCashFlowLegs(true);
		List<ModelGroupRep> modelGroups = jdbcTemplate.query(sql, modelGroupResultSetExtractor, modelGroupMappingId);
		
		for (ModelGroupRep modelGroup : modelGroups) {
			// The extractor does not fill the localized kind name, so it is set here for each
			// group.
			modelGroup.setKindName(Messages.getDbString(modelGroup.getKind()));
		}
		
		return modelGroups;
	}

	@Override
	public List<OutputVariableRep> getOutputVariables(List<Integer> modelGroupMapIds, boolean validate) {
		List<ModelGroupMapRep> modelGroupMaps = new ArrayList<ModelGroupMapRep>();
		for (Integer id : modelGroupMapIds) {
			ModelGroupMapRep modelGroupMappingRep = getModelGroupMappingRep(id);
			// A single non-evaluation mapping fails the whole call. No partial list is returned.
			if (modelGroupMappingRep.getKind() != ModelGroupKind.evaluation) {
				throw new MimBadRequestException(MimErrorType.BAD_ID, Messages.getString("ModelGroupMapServiceImpl.Error.ListingOutputVarsSupportedOnlyForEvalMG.txt"));
			}
			modelGroupMaps.add(modelGroupMappingRep);
		}
		return getOutputVariablesForMaps(modelGroupMaps, validate);
	}

	//Returns the full model groups referenced by the entries of the given model group maps
	private Collection<ModelGroupRep> getModelGroups(List<ModelGroupMapRep> modelGroupMaps) {
		// A set collects each distinct model group sk across all maps, so a group shared by
		// several maps is loaded once.
		Set<Integer> modelGroupSks = new HashSet<Integer>();
		for (ModelGroupMapRep modelGroupMap : modelGroupMaps) {
			for (ProductModelGroupRep entry : modelGroupMap.getMapEntries()) {
				modelGroupSks.add(entry.getModelGroup().getSk());
			}
		}
		ArrayList<ModelGroupRep> modelGroups = new ArrayList<ModelGroupRep>();
		for (Integer modelGroupSk : modelGroupSks) {
			// A null expansion list is passed, and each group is loaded by a separate call. The
			// result order follows the HashSet, not the order of the maps.
			ModelGroupRep mg = mipModelService.getModelGroupRep(modelGroupSk, null);
			modelGroups.add(mg);
		}
		return modelGroups;
	}
	
	@Override
	public List<OutputVariableRep> getOutputVariablesForMaps(List<ModelGroupMapRep> modelGroupMaps, boolean validate) {
		Collection<ModelGroupRep> modelGroups = getModelGroups(modelGroupMaps);
		return getOutputVariablesForModelGroups(modelGroups, validate);
	}
		
	@Override
	public List<OutputVariableRep> getOutputVariablesForModelGroups(Collection<ModelGroupRep> modelGroups, boolean validate) {

		HashMap<ModelGroupRep, Collection<OutputVariableRep>> outVarMap = new HashMap<ModelGroupRep, Collection<OutputVariableRep>>();

		for (ModelGroupRep modelGroup : modelGroups) {
			UdlRep udl = modelGroup.getUdl();
			// Groups passed in without a UDL or without output variables are reloaded from the
			// model service. A group still without output variables after that is skipped.
			if (udl == null || org.apache.commons.collections.CollectionUtils.isEmpty(udl.getOutputVariables())) {
				modelGroup = mipModelService.getModelGroupRep(modelGroup.getSk(), null);
				udl = modelGroup.getUdl();
			}

			Collection<OutputVariableRep> outVars = udl.getOutputVariables();
			if (org.apache.commons.collections.CollectionUtils.isEmpty(outVars)) {
				continue; //no output variables in this model group
			}
			outVarMap.put(modelGroup, outVars);
		}
		List<OutputVariableRep> outVarList = getUniqueOutputVariables(outVarMap, validate);
		return outVarList;	
	}

	/**
	 * Merges output variables from several owners by name, ignoring case. A name is returned only
	 * when all its occurrences are equal variables. Names whose occurrences differ are recorded as
	 * conflicts and left out of the result.
	 */
	public static <T extends ModelingSystemMipEntityBase> List<OutputVariableRep> getUniqueOutputVariables(Map<T, Collection<OutputVariableRep>> outVarMap, boolean validate) {
		// Both maps ignore case, so "PD" and "pd" share one key and the names are processed in
		// case-insensitive order. The owner list gets one entry for each occurrence.
		Map<String, List<T>> outVarToOwnerListMap = new TreeMap<String, List<T>>(String.CASE_INSENSITIVE_ORDER);
		Map<String, Set<OutputVariableRep>> outVarNameToOutVarsMap = new TreeMap<String, Set<OutputVariableRep>>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<T, Collection<OutputVariableRep>> entry : outVarMap.entrySet()) {
			//add the model group to output variable to model group list map
			for (OutputVariableRep outVar : entry.getValue()) {
				if (!outVarToOwnerListMap.containsKey(outVar.getName())) {
					outVarToOwnerListMap.put(outVar.getName(), new ArrayList<T>());
				}
				outVarToOwnerListMap.get(outVar.getName()).add(entry.getKey());
				
				//add the output variable to the name to output variable set map
				if (!outVarNameToOutVarsMap.containsKey(outVar.getName())) {
					outVarNameToOutVarsMap.put(outVar.getName(), new HashSet<OutputVariableRep>());
				}
				// The set keeps distinct variables only. If two groups define an equal variable,
				// the set holds one and the name is kept. If they differ, for example in type, the
				// set holds two.
				outVarNameToOutVarsMap.get(outVar.getName()).add(outVar);
			}
		}
		
		ArrayList<String> conflicts = new ArrayList<String>();
		ArrayList<OutputVariableRep> outVarList = new ArrayList<OutputVariableRep>();
		
		for (Map.Entry<String, Set<OutputVariableRep>> entry : outVarNameToOutVarsMap.entrySet()) {			
			// A name with two distinct variables becomes a conflict message listing its owners
			// with versions. That name is dropped from outVarList whether or not validate is set.
			if (entry.getValue().size() > 1) {
				//record the conflict
				String outVarName = entry.getKey();
				List<String> ownerLabels = CollectionUtils.formatNamesWithVersion(outVarToOwnerListMap.get(outVarName));
				String mgList = CollectionUtils.joinWithComma(ownerLabels);
				conflicts.add(MessageFormat.format(Messages.getString("Common.IsUsedBy.fmt"), outVarName, mgList));
			} else {
				//record the only OutVar with that name
				outVarList.addAll(entry.getValue()); //this Set contains only one OutVar
			}
		}

		// With validate false, conflicting names are dropped without an error. With validate true,
		// every conflict message is returned in one exception.
		if (validate && conflicts.size() > 0) {
			throw new MimConflictException(MimErrorType.CONFLICTING_OUT_VARS,
					Messages.getString("RunInstanceServiceImpl.Error.OutputVariablesHaveConflictingTypes.txt"),
					conflicts);
		}

		return outVarList;
	}

	@Override
	public List<RiskDataGroupedRep> getRiskDataObjectsForMaps(List<Integer> modelGroupMapIds) {
		// A set merges model groups returned for several mappings before aggregation, so a group
		// shared by two mappings is processed once when the groups compare equal.
		HashSet<ModelGroupRep> modelGroups = new HashSet<ModelGroupRep>();
		for (Integer id : modelGroupMapIds) {
			modelGroups.addAll(getModelGroupMappingModelGroups(id));
		}
		return getRiskDataObjectsForModelGroups(modelGroups);
	}

	@Override
	public List<RiskDataGroupedRep> getRiskDataObjectsForModelGroups(Collection<ModelGroupRep> modelGroups) {

		// Objects with the same name, ignoring case, are merged into one grouped entry, and the
		// returned list is ordered by that name.
		Map<String, RiskDataGroupedRep> map = new TreeMap<String, RiskDataGroupedRep>(String.CASE_INSENSITIVE_ORDER);
		for (ModelGroupRep modelGroup : modelGroups) {

			List<RiskDataObjectRep> riskDataObjects = modelGroup.getRiskDataObjects();
			if (org.apache.commons.collections.CollectionUtils.isEmpty(riskDataObjects)) {
				continue; //no objects in this model group
			}
			for (RiskDataObjectRep riskDataObjectRep : riskDataObjects) {
				RiskDataGroupedRep item = map.get(riskDataObjectRep.getName());
				if (item == null) {
					item = new RiskDataGroupedRep();
					item.setName(riskDataObjectRep.getName());
					item.setModelGroups(new ArrayList<ModelGroupRep>());
					item.setTypes(new ArrayList<RiskDataObjectType>());
					item.setDescriptions(new ArrayList<String>());

					map.put(riskDataObjectRep.getName(), item);
				}
				// Types are collected without duplicates, so one name used with two types lists
				// both.
				if (!item.getTypes().contains(riskDataObjectRep.getType())) {
					item.getTypes().add(riskDataObjectRep.getType());
				}
				// A description is added only when a model group is added, so descriptions stay in
				// step with model groups by position.
				if (!item.getModelGroups().contains(modelGroup)) {
					item.getModelGroups().add(modelGroup);
					item.getDescriptions().add(riskDataObjectRep.getDescription());
				}
			}
		}
		return new ArrayList<RiskDataGroupedRep>(map.values());
	}

	@Override
	public Map<CashFlowLegRep, List<ModelGroupRep>> getCashFlowLegsForMaps(List<Integer> modelGroupMapIds) {
		HashSet<ModelGroupRep> modelGroups = new HashSet<ModelGroupRep>();
		for (Integer id : modelGroupMapIds) {
			modelGroups.addAll(getModelGroupMappingModelGroups(id));
		}
		return getCashFlowLegsForModelGroups(modelGroups);
	}

	/**
	 * Lists, for each distinct cash flow leg, the model groups that contain it, without duplicate
	 * groups. Legs are matched by their own equality. The map is a HashMap, so its iteration order
	 * is unspecified.
	 */
	public Map<CashFlowLegRep, List<ModelGroupRep>> getCashFlowLegsForModelGroups(Collection<ModelGroupRep> modelGroups) {

		Map<CashFlowLegRep, List<ModelGroupRep>> map = new HashMap<CashFlowLegRep, List<ModelGroupRep>>();
		for (ModelGroupRep modelGroup : modelGroups) {

			List<CashFlowLegRep> riskDataObjects = modelGroup.getCashFlowLegs();
			if (org.apache.commons.collections.CollectionUtils.isEmpty(riskDataObjects)) {
				continue; //no objects in this model group
			}
			for (CashFlowLegRep cashFlowLegRep : riskDataObjects) {
				List<ModelGroupRep> cashFlowLegModelGroups = map.get(cashFlowLegRep);
				if (cashFlowLegModelGroups == null) {
					cashFlowLegModelGroups = new ArrayList<ModelGroupRep>();
					map.put(cashFlowLegRep, cashFlowLegModelGroups);
				}
				if (!cashFlowLegModelGroups.contains(modelGroup)) {
					cashFlowLegModelGroups.add(modelGroup);
				}
			}
		}
		return map;
	}
}
