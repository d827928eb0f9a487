package com.ralnoro.risk.modimp.services.exportimport.common;



import com.ralnoro.risk.modimp.services.exportimport.ImportDataStatusType;
import com.ralnoro.risk.modimp.services.exportimport.DataProvider;
import com.ralnoro.risk.modimp.rest.reps.ModelingSystemMipEntityBase;
import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageExportImportHelper;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackagePairKey;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageRep;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageSummaryRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.exportimport.common.serializers.MipObjectMapper;
import com.ralnoro.risk.modimp.services.exportimport.comparators.ModelGroupRepComparator;
import com.ralnoro.risk.modimp.services.exportimport.comparators.PackageContentComparator;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonLog;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonLogEntry;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.DataExportSummaryRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportDataRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportDataValidationRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Holds the state of one import: the unpacked entities by type, the validation entry for each
 * entity, the conflict flag and the function sets found. Call setImportZipData, then
 * unpackageImportData, then reassembleImportsAndCreateValidations, and then
 * validateEntitiesToImport. Each later step reads what the earlier ones filled in.
 */
public class MipDataImportHelper {

	/** Logger */
	private static final Log logger = LogFactory.getLog(MipDataImportHelper.class);
	
	/**
	 * Starts out empty. unpackageImportData replaces the whole map with the unzipper's result, so
	 * anything put here before that call is lost.
	 */
	private Map<ExportDataType, Collection<?>> importEntityMap;
	private Map<ContentPackagePairKey, List<String>> importContentMap;
	/**
	 * The key is the group's annotated compare id. Each inner map holds exactly one entry: the
	 * group and the models linked to it. validateModels scans this structure to find a model's
	 * parent group.
	 */
	private Map<String, Map<ModelGroupRep, List<ModelRep>>> modelToModelGroupMap;
	/**
	 * Keyed by data type plus an identifier. That identifier is the name for most types, the
	 * annotated compare id for model groups, and the group-annotated id for models. Lookups
	 * elsewhere must use the same key or they get null back.
	 */
	private ImportDataValidationMultiKeyMap importValidationsMap;
	/**
	 * Stays null until the first entity with function sets is seen, so getFunctionSets returns
	 * null when the import had none.
	 */
	private List<String> functionSets;
	
	private BaseExportImportService exportImportService = null;
	private JdbcTemplate jdbcTemplate = null;
	/**
	 * This flag is only ever set to true. It is never reset, so a second validation pass cannot
	 * clear a conflict found in the first.
	 */
	private boolean conflictsDetected = false;
	private String workGroupName;
	private boolean modelingSystemFlag = false;
	private ModelingSystemSummaryRep  modelingSystemSummaryRep;
	private ContentPackageSummaryRep contentPackageSummaryRep;
	private DataExportSummaryRep dataExportSummaryRep;
	private RepComparisonLog<RepComparisonLogEntry> masterCompareLog;
	private String importName;
	private ImportDataContentType contentType;
	private byte[] importZipData;
	private MipObjectMapper currentMipObjectMapper;
	
	private static final String GROUP_ANNOTATION_FORMAT = "%s::%s";
	
	// orderings used when listing the validations
	private static final List<ImportDataStatusType> CONFLICT_STATUS_ORDER = Arrays.asList(ImportDataStatusType.duplicateId);
	private static final List<ImportDataStatusType> IMPORT_STATUS_ORDER = Arrays.asList(ImportDataStatusType.imported,ImportDataStatusType.notImported);
	private static final List<ImportDataStatusType> CHECK_OK_TO_IMPORT_ORDER = Arrays.asList(ImportDataStatusType.noConflict);
	/**
	 * This public order decides how issue and status lists are sorted for every entity type
	 * reported.
	 */
	public static final List<ExportDataType> ENTITY_ORDER = Arrays.asList(ExportDataType.modelGroupMap, 
			  ExportDataType.modelGroup, ExportDataType.model, ExportDataType.postProcessMethod, 
			  ExportDataType.preExecutionProgram, ExportDataType.postExecutionProgram, 
			  ExportDataType.mitigationMap, ExportDataType.mitigationMethod, ExportDataType.computedMethod, 
			  ExportDataType.timeBucketScheme, ExportDataType.cashFlowAnalysis, ExportDataType.backtestingMetricsConfig);
	/**
	 * Unused within this class.
	 */
	private static final List<ExportDataType> OK_IMPORT_ENTITY_ORDER = Arrays.asList(ExportDataType.modelGroupMap, 
			  ExportDataType.modelGroup, ExportDataType.postProcessMethod, 
			  ExportDataType.preExecutionProgram, ExportDataType.postExecutionProgram);
	
	/**
	 * The placeholders are, in order: the type code, the name column, the workgroup column
	 * (qualified with mp.), the modeling system name column, and the version column. The bind
	 * values must follow the same order: identifier, workgroup, system name, version.
	 */
	private final static String MS_PROGRAM_COUNT_QUERY = "select count(*) from mip_program mp "
			+ "left join modeling_system ms on (mp.modeling_system_sk=ms.modeling_system_sk) " + "where type_cd = '%s' "
			+ "AND %s = ? " + "AND mp.%s = ? " + "AND %s = ? " + "AND %s = ?";
	private final static String MS_POSTPROCESS_METHOD_COUNT_QUERY = String.format(MS_PROGRAM_COUNT_QUERY,
			MipProgramType.postProcessMethod.name(), "mip_program_nm",
			"work_group_nm", "modeling_system_nm",
			"modeling_system_version");
	private final static String MS_PRE_EXEC_PROGRAM_COUNT_QUERY = String.format(MS_PROGRAM_COUNT_QUERY, 
			MipProgramType.preExecutionProgram.name(), "mip_program_nm",
			"work_group_nm", "modeling_system_nm",
			"modeling_system_version");
	private final static String MS_POST_EXEC_PROGRAM_COUNT_QUERY = String.format(MS_PROGRAM_COUNT_QUERY, 
			MipProgramType.postExecutionProgram.name(), "mip_program_nm",
			"work_group_nm", "modeling_system_nm",
			"modeling_system_version");
	private final static String MS_MITIGATION_METHOD_COUNT_QUERY = String.format(MS_PROGRAM_COUNT_QUERY, 
			MipProgramType.mitigationMethod.name(), "mip_program_nm",
			"work_group_nm", "modeling_system_nm",
			"modeling_system_version");
	private final static String MS_COMPUTED_METHOD_COUNT_QUERY = String.format(MS_PROGRAM_COUNT_QUERY, 
			MipProgramType.computedMethod.name(), "mip_program_nm",
			"work_group_nm", "modeling_system_nm",
			"modeling_system_version");

	/**
	 * Same layout as the program template, but the first placeholder is the table and there is no
	 * type code filter.
	 */
	private final static String MS_ENTITY_COUNT_QUERY = "select count(*) from %s mp "
			+ "left join modeling_system ms on (mp.modeling_system_sk=ms.modeling_system_sk) " + "where %s = ? "
			+ "AND mp.%s = ? " + "AND %s = ? " + "AND %s = ?";
	private final static String MS_MODEL_GROUP_MAP_COUNT_QUERY = String.format(MS_ENTITY_COUNT_QUERY,
			"model_group_mapping", "model_group_mapping_nm",
			"work_group_nm", "modeling_system_nm",
			"modeling_system_version");
	private final static String MS_MODEL_GROUP_COUNT_QUERY = String.format(MS_ENTITY_COUNT_QUERY,
			"model_group", "model_group_nm",
			"work_group_nm", "modeling_system_nm",
			"modeling_system_version");
	private final static String MS_MODEL_COUNT_QUERY = String.format(MS_ENTITY_COUNT_QUERY,
			"mim_model", "model_id",
			"work_group_nm", "modeling_system_nm",
			"modeling_system_version");
	private final static String MS_MITIGATION_MAP_COUNT_QUERY = String.format(MS_ENTITY_COUNT_QUERY,
			"mitigation_map", "mitigation_map_nm",
			"work_group_nm", "modeling_system_nm",
			"modeling_system_version");
	private final static String MS_TIME_BUCKET_SCHEME_COUNT_QUERY = String.format(MS_ENTITY_COUNT_QUERY,
			"time_bucket_scheme", "time_bucket_scheme_nm",
			"work_group_nm", "modeling_system_nm",
			"modeling_system_version");
	
	/**
	 * Despite the COUNT name, this returns model_group_sk values, not a count. Callers read the
	 * first row as the key of the existing group.
	 */
	private final static String CP_MG_ENTITY_COUNT_QUERY = "select model_group_sk from %s mp "
			+ "left join content_package cp on (mp.content_package_sk=cp.content_package_sk) where %s = ? "
			+ "AND mp.%s = ? " + "AND %s = ? " + "AND %s = ?";
	private final static String CP_MODEL_GROUP_COUNT_QUERY = String.format(CP_MG_ENTITY_COUNT_QUERY,
			"model_group", "model_group_nm",
			"work_group_nm", "content_package_nm",
			"content_package_version");

	/**
	 * Returns model_sk values, one per matching row.
	 */
	private final static String CP_M_ENTITY_COUNT_QUERY = "select model_sk from %s mp "
			+ "left join content_package cp on (mp.content_package_sk=cp.content_package_sk) where %s = ? " + "AND mp.%s = ? "
			+ "AND %s = ? " + "AND %s = ?";
	private final static String CP_MODEL_COUNT_QUERY = String.format(CP_M_ENTITY_COUNT_QUERY,
			"mim_model", "model_id", "work_group_nm",
			"content_package_nm", "content_package_version");

	/**
	 * The name is compared with lower(), and callers lowercase the identifier first, so this match
	 * ignores case. It only finds programs that belong to no modeling system.
	 */
	private final static String POSTPROCESS_METHOD_COUNT_QUERY = "select mip_program_sk from mip_program where lower("
			+ "mip_program_nm) = ? AND work_group_nm"
			+ " = ? and type_cd='" + MipProgramType.postProcessMethod.name() + "' AND modeling_system_sk IS NULL";
	private final static String PRE_EXEC_PROGRAM_COUNT_QUERY = "select mip_program_sk from mip_program where lower("
			+ "mip_program_nm) = ? AND work_group_nm"
			+ " = ? and type_cd='" + MipProgramType.preExecutionProgram.name() + "' AND modeling_system_sk IS NULL";
	private final static String POST_EXEC_PROGRAM_COUNT_QUERY = "select mip_program_sk from mip_program where lower("
			+ "mip_program_nm) = ? AND work_group_nm"
			+ " = ? and type_cd='" + MipProgramType.postExecutionProgram.name() + "' AND modeling_system_sk IS NULL";
	private final static String MODEL_GROUP_MAP_COUNT_QUERY = "select model_group_mapping_sk"
			+ " from model_group_mapping where lower("
			+ "model_group_mapping_nm) = ? AND "
			+ "work_group_nm = ?  AND modeling_system_sk IS NULL";
	/**
	 * Model groups and models must also belong to no content package. Hidden groups are matched
	 * through the content package queries instead.
	 */
	private final static String MODEL_GROUP_COUNT_QUERY = "select model_group_sk"
			+ " from model_group where lower("
			+ "model_group_nm) = ? AND work_group_nm"
			+ " = ?  AND modeling_system_sk IS NULL AND content_package_sk IS NULL";
	private final static String MODEL_COUNT_QUERY = "select model_sk from "
			+ "mim_model where lower(model_id) = ? AND "
			+ "work_group_nm = ?  AND modeling_system_sk IS NULL AND content_package_sk IS NULL";
	private final static String MITIGATION_METHOD_COUNT_QUERY = "select mip_program_sk from mip_program where lower("
			+ "mip_program_nm) = ? AND work_group_nm"
			+ " = ? and type_cd='" + MipProgramType.mitigationMethod.name() + "' AND modeling_system_sk IS NULL";
	private final static String MITIGATION_MAP_COUNT_QUERY = "select mitigation_map_sk"
			+ " from mitigation_map where lower("
			+ "mitigation_map_nm) = ? AND "
			+ "work_group_nm = ?  AND modeling_system_sk IS NULL";
	private final static String COMPUTED_METHOD_COUNT_QUERY = "select mip_program_sk from mip_program where lower("
			+ "mip_program_nm) = ? AND work_group_nm"
			+ " = ? and type_cd='" + MipProgramType.computedMethod.name() + "' AND modeling_system_sk IS NULL";
	private final static String TIME_BUCKET_SCHEME_COUNT_QUERY = "select time_bucket_scheme_sk"
			+ " from time_bucket_scheme where lower("
			+ "time_bucket_scheme_nm) = ? AND "
			+ "work_group_nm = ?  AND modeling_system_sk IS NULL";

	/**
	 * The maps and the validation map are created empty here. The zip bytes are not passed in, so
	 * setImportZipData must be called before unpackageImportData.
	 */
	public MipDataImportHelper(BaseExportImportService exportImportService, JdbcTemplate jdbcTemplate,
			String workGroup, boolean modelingSystemFlag, String importName, ImportDataContentType contentType,
			MipObjectMapper currentMipObjectMapper) {
		super();

		this.exportImportService = exportImportService;
		this.jdbcTemplate = jdbcTemplate;
		this.workGroupName = workGroup;
		this.modelingSystemFlag = modelingSystemFlag;
		this.importName = importName;
		this.contentType = contentType;
		this.currentMipObjectMapper = currentMipObjectMapper;
		this.importEntityMap  = new HashMap<ExportDataType, Collection<?>>();
		this.importValidationsMap = new ImportDataValidationMultiKeyMap();
		this.modelToModelGroupMap = new HashMap<String, Map<ModelGroupRep, List<ModelRep>>>();

		
	}

	
	
	/**
	 * Invoked post-deserialization, this method connects up the collections that were imported from the export files
	 * into logical arrangements, i.e hooking up Models to Model Groups and Model Groups to Model Group Maps.
	 * It also creates the validation entities for all the types that were imported.
	 */
	public void reassembleImportsAndCreateValidations() {
		
		// first fill in the model group to models maps
		reassembleModelGroups();
		
		// create Model Group Maps validations and copy the imports over to the lookup map
		reassembleModelGroupMaps();

		// create Mitigation Maps validations and copy the imports over to the lookup map
		reassembleMitigationMaps();
		
		// while the groups are up to date, handle actual standalone model groups that may not have been encountered yet
		createValidationsForNonAssociatedModelGroups();

		// now create validations for our non-group related data
		createValidationsForPostprocessMethods();
		createValidationsForPreExecutionPrograms();
		createValidationsForPostExecutionPrograms();
		createValidationsForMitigationMethods();
		createValidationsForComputedMethods();
		createValidationsForCashFlowAnalyses();
		createValidationsForTimeBucketSchemes();
		createValidationsForBacktestingMetricsConfigs();

	}

	/**
	 * Hook up models to their groups
	 */
	private void reassembleModelGroups() {

		ModelGroupRep mgRep;
		ModelRep mRep;
		ImportDataValidationRep modelGroupValidation = null;
		ImportDataValidationRep modelValidation = null;
		String annotatedId;
		
		// Returns early when no models were imported. findModel assumes the model collection
		// exists, and this check is what guarantees that.
		Collection<ModelRep> mReps = getModels();
		if (mReps != null) {
			Collection<ModelGroupRep> mgReps = getModelGroups();
			if (CollectionUtils.isNotEmpty(mgReps)) {
				// assemble models onto groups and also create model
				// validations while at it (since the models are handy too)
				for (ModelGroupRep mgRepData : mgReps) {
					mgRep = mgRepData;
					// A group seen twice keeps its first entry in modelToModelGroupMap. Models are
					// then appended to that existing list, under the first group object.
					if (!this.modelToModelGroupMap.containsKey(mgRep.getAnnotatedCompareId())) {
						Map<ModelGroupRep, List<ModelRep>> mgMap = new HashMap<ModelGroupRep, List<ModelRep>>();
						mgMap.put(mgRep, new ArrayList<ModelRep>());
						this.modelToModelGroupMap.put(mgRep.getAnnotatedCompareId(), mgMap);
					}

					modelGroupValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.modelGroup, mgRep.getAnnotatedCompareId());
					if (modelGroupValidation == null) {
						modelGroupValidation = new ImportDataValidationRep(ExportDataType.modelGroup, mgRep,
								mgRep.getAnnotatedCompareId());
						
						// Function sets are added only when the validation is created here. That
						// keeps a group from contributing its sets twice across the reassembly
						// passes.
						if (mgRep.hasFunctionSets()) {
							addFunctionSets(mgRep.getFunctionSetNames());
						}
						importValidationsMap.put(ExportDataType.modelGroup, mgRep.getAnnotatedCompareId(),
								modelGroupValidation);
					}

					Collection<ModelGroupModelRep> models = mgRep.getModelGroupModels();
					for (ModelGroupModelRep modelGroupModelRep : models) {
						// The group only carries a stub model. It is resolved by sk against the
						// imported models, and the stub is replaced by the full rep. Stubs with no
						// imported match are skipped and get no validation.
						mRep = findModel(modelGroupModelRep.getModel().getSk());
						
						// models of a hidden model group take on the group's content package
						if(mRep != null && mgRep.isHidden()) {
							mRep.setContentPackage(mgRep.getContentPackage());
						}
						
						if (mRep != null) {
							// hook up model to model group
							this.modelToModelGroupMap.get(mgRep.getAnnotatedCompareId()).get(mgRep).add(mRep);
							modelGroupModelRep.setModel(mRep);
							
							// and create a validation object for the model while here
							annotatedId = this.getGroupAnnotatedModelIdentifier(mgRep, mRep);
							modelValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.model, annotatedId);
							if (modelValidation == null) {
								modelValidation = new ImportDataValidationRep(ExportDataType.model, mRep,
										annotatedId);
								importValidationsMap.put(ExportDataType.model, annotatedId, modelValidation);
							}
						}
					}

				}
			}
		}
	}

	/**
	 * Hook up mitigation methods to to the mitigation maps
	 */
	private void reassembleMitigationMaps() {
	
		ImportDataValidationRep mitigationMapValidation = null;
		ImportDataValidationRep mitigationMethodValidation = null;
		MitigationMapItemRep mapItemRep;
		MitigationMapRep mitigationMapRep;
		MipProgramRep programRep;
	
		Collection<MitigationMapRep> mitigationMapReps = getMitigationMaps();
		// Each map gets its validation; its items are resolved only when mitigation methods
		// were imported as well.
		if (CollectionUtils.isNotEmpty(mitigationMapReps) ) {
	
			Collection<MipProgramRep> mitigationMethodReps = this.getMitigationMethods();
			for (Iterator iterator = mitigationMapReps.iterator(); iterator.hasNext();) {
				mitigationMapRep = (MitigationMapRep) iterator.next();
				
				mitigationMapValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.mitigationMap, mitigationMapRep.getName());
				if (mitigationMapValidation == null) {
					mitigationMapValidation = new ImportDataValidationRep(ExportDataType.mitigationMap, mitigationMapRep,
							mitigationMapRep.getName());
					importValidationsMap.put(ExportDataType.mitigationMap, mitigationMapRep.getName(), mitigationMapValidation);
				}

				if (CollectionUtils.isNotEmpty(mitigationMethodReps)) {
					Collection<MitigationMapItemRep> mapEntries = mitigationMapRep.getMapEntries();
					for (Iterator iter2 = mapEntries.iterator(); iter2.hasNext();) {
						mapItemRep = (MitigationMapItemRep) iter2.next();
						// Only the sk of the stub method is used. It is resolved against the
						// imported methods, and unresolved entries keep their stub.
						int methodId = mapItemRep.getMethod().getSk();
						programRep =  this.findMitigationMethod(methodId);
						if (programRep != null) {
							// Unlike the other passes, this one does not check for an existing
							// entry. A method used by several maps gets its validation replaced
							// each time, keyed by name. createValidationsForMitigationMethods
							// later skips these names.
							mitigationMethodValidation = new ImportDataValidationRep(ExportDataType.mitigationMethod, programRep,
									programRep.getName());
							importValidationsMap.put(ExportDataType.mitigationMethod, programRep.getName(), mitigationMethodValidation);
							
							if (programRep.hasFunctionSets()) {
								addFunctionSets(programRep.getFunctionSetNames());
							}
							mapItemRep.setMethod(programRep);
						}
						
					}
				}
			}
		}
	}

	/**
	 * Hook up model groups to their maps
	 */
	private void reassembleModelGroupMaps() {

		ImportDataValidationRep modelGroupMapValidation = null;
		ImportDataValidationRep modelGroupValidation = null;
		ModelGroupRep mgRep;
		ProductModelGroupRep pmgRep;
		ModelGroupMapRep mgmRep;

		Collection<ModelGroupRep> mgReps = getModelGroups();
		if (CollectionUtils.isNotEmpty(mgReps)) {
			Collection<ModelGroupMapRep> mgmReps = getModelGroupMaps();
			if (CollectionUtils.isNotEmpty(mgmReps)) {
				// assemble model groups onto maps and create model group validation
				// while we're at it
				for (Iterator iterator = mgmReps.iterator(); iterator.hasNext();) {
					mgmRep = (ModelGroupMapRep) iterator.next();

					modelGroupMapValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.modelGroupMap, mgmRep.getName());
					if (modelGroupMapValidation == null) {
						modelGroupMapValidation = new ImportDataValidationRep(ExportDataType.modelGroupMap, mgmRep,
								mgmRep.getName());
						importValidationsMap.put(ExportDataType.modelGroupMap, mgmRep.getName(), modelGroupMapValidation);
					}

					Collection<ProductModelGroupRep> pmgReps = mgmRep.getMapEntries();
					for (Iterator iter2 = pmgReps.iterator(); iter2.hasNext();) {
						pmgRep = (ProductModelGroupRep) iter2.next();
						// Resolves the stub group by sk. findModelGroup needs the model group
						// collection, and the isNotEmpty check above ensures it is there.
						mgRep = findModelGroup(pmgRep.getModelGroup().getSk());
						
						if (mgRep != null) {
							pmgRep.setModelGroup(mgRep);
							modelGroupValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.modelGroup, mgRep.getAnnotatedCompareId());
							if (modelGroupValidation == null) {
								modelGroupValidation = new ImportDataValidationRep(ExportDataType.modelGroup, mgRep,
										mgRep.getAnnotatedCompareId());
								importValidationsMap.put(ExportDataType.modelGroup, mgRep.getAnnotatedCompareId(), modelGroupValidation);
								
								if (mgRep.hasFunctionSets()) {
									addFunctionSets(mgRep.getFunctionSetNames());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For any model groups that were not pulled in as part of the model group maps, create validations
	 */
	private void createValidationsForNonAssociatedModelGroups() {
		
		ModelGroupRep mgRep;
		ImportDataValidationRep modelGroupValidation = null;
		ImportDataValidationRep existingMgValidation = null;
		Collection<ModelGroupRep> mgReps = getModelGroups();
		if (CollectionUtils.isNotEmpty(mgReps)) {
			for (ModelGroupRep mgRepData : mgReps) {
				mgRep = mgRepData;

				// Only create model group validations from here if they weren't created already
				existingMgValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.modelGroup, mgRep.getAnnotatedCompareId());
				if (existingMgValidation == null) {
					modelGroupValidation = new ImportDataValidationRep(ExportDataType.modelGroup, mgRep,
							mgRep.getAnnotatedCompareId());
					importValidationsMap.put(ExportDataType.modelGroup, mgRep.getAnnotatedCompareId(),
							modelGroupValidation);
					
					if (mgRep.hasFunctionSets()) {
						addFunctionSets(mgRep.getFunctionSetNames());
					}
				}

			}
		}

	}

	/**
	 * Create the validation entities for the post process methods we imported
	 */
	private void createValidationsForPostprocessMethods() {

		Collection<MipProgramRep> ppmReps = getPostprocessMethods();
		if (ppmReps != null) {
			ImportDataValidationRep existingPostprocessMethodValidation = null;
			ImportDataValidationRep postprocessMethodValidation = null;
			for (MipProgramRep ppmRep : ppmReps) {
				
				
				existingPostprocessMethodValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.postProcessMethod, ppmRep.getName());
				if (existingPostprocessMethodValidation == null) {
					postprocessMethodValidation = new ImportDataValidationRep(ExportDataType.postProcessMethod, ppmRep,
						ppmRep.getName());
					importValidationsMap.put(ExportDataType.postProcessMethod, ppmRep.getName(), postprocessMethodValidation);
					
					if (ppmRep.hasFunctionSets()) {
						addFunctionSets(ppmRep.getFunctionSetNames());
					}
				}
				
				
			}
		}

	}

	/**
	 * Create the validation entities for the pre-execution programs we imported
	 */
	private void createValidationsForPreExecutionPrograms() {

		Collection<MipProgramRep> preExecProgramReps = getPreExecutionPrograms();
		if (preExecProgramReps != null) {
			ImportDataValidationRep existingPreExecProgramValidation = null;
			ImportDataValidationRep preExecProgramValidation = null;
			for (MipProgramRep programRep : preExecProgramReps) {
				existingPreExecProgramValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.preExecutionProgram, programRep.getName());
				if (existingPreExecProgramValidation == null) {
					preExecProgramValidation = new ImportDataValidationRep(ExportDataType.preExecutionProgram, programRep,
							programRep.getName());
					importValidationsMap.put(ExportDataType.preExecutionProgram, programRep.getName(), preExecProgramValidation);
				}
			}

		}
	}

	/**
	 * Create the validation entities for the post execution programs we imported
	 */
	private void createValidationsForPostExecutionPrograms() {

		Collection<MipProgramRep> postExecProgramReps = getPostExecutionPrograms();
		if (postExecProgramReps != null) {
			ImportDataValidationRep existingPostExecProgramValidation = null;
			ImportDataValidationRep postExecProgramValidation = null;
			for (MipProgramRep programRep : postExecProgramReps) {
				existingPostExecProgramValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.postExecutionProgram, programRep.getName());
				if (existingPostExecProgramValidation == null) {
					postExecProgramValidation = new ImportDataValidationRep(ExportDataType.postExecutionProgram, programRep,
							programRep.getName());
					importValidationsMap.put(ExportDataType.postExecutionProgram, programRep.getName(), postExecProgramValidation);
				}
			}

		}
	}

	/**
	 * Create the validation entities for the mitigation methods we imported
	 */
	private void createValidationsForMitigationMethods() {

		Collection<MipProgramRep> mitigationMethodReps = getMitigationMethods();
		if (mitigationMethodReps != null) {
			ImportDataValidationRep existingMitigationMethodValidation = null;
			ImportDataValidationRep mitigationMethodValidation = null;
			for (MipProgramRep programRep : mitigationMethodReps) {
				existingMitigationMethodValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.mitigationMethod, programRep.getName());
				if (existingMitigationMethodValidation == null) {
					mitigationMethodValidation = new ImportDataValidationRep(ExportDataType.mitigationMethod, programRep,
							programRep.getName());
					importValidationsMap.put(ExportDataType.mitigationMethod, programRep.getName(), mitigationMethodValidation);
					
					if (programRep.hasFunctionSets()) {
						addFunctionSets(programRep.getFunctionSetNames());
					}
				}
			}
		}
	}

	
	/**
	 * Do uniquing of function sets as they are encountered
	 * @param functionSetNamesToAdd
	 */
	private void addFunctionSets(List<String> functionSetNamesToAdd) {
		
		if (this.functionSets == null) {
			this.functionSets = new ArrayList<>();
		}

		// The argument must not be null. Callers only pass it after hasFunctionSets returns true.
		for (String funcSetNameToAdd : functionSetNamesToAdd) {
			if(!this.functionSets.contains(funcSetNameToAdd)) {
				this.functionSets.add(funcSetNameToAdd);
			}
		}

	}



	/**
	  * Create the validation entities for the computed fields we imported
	  * Note that these use pretty much the same methodology as mitigation programs but we track them seperately
	  */
	private void createValidationsForComputedMethods() {

		Collection<MipProgramRep> computedMethodReps = getComputedMethods();
		if (computedMethodReps != null) {
			ImportDataValidationRep existingMitigationMethodValidation = null;
			ImportDataValidationRep computedMethodValidation = null;
			for (MipProgramRep programRep : computedMethodReps) {
				existingMitigationMethodValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.computedMethod, programRep.getName());
				if (existingMitigationMethodValidation == null) {
					computedMethodValidation = new ImportDataValidationRep(ExportDataType.computedMethod, programRep,
							programRep.getName());
					importValidationsMap.put(ExportDataType.computedMethod, programRep.getName(), computedMethodValidation);
					
					if (programRep.hasFunctionSets()) {
						addFunctionSets(programRep.getFunctionSetNames());
					}
				}
			}
		}
	}

	/**
	 * Create the validation entities for the time bucket schemes we imported
	 */
	private void createValidationsForTimeBucketSchemes() {

		Collection<TimeBucketSchemeRep> computedMethodReps = getTimeBucketSchemes();
		if (computedMethodReps != null) {
			ImportDataValidationRep existingTimeBucketSchemeValidation = null;
			ImportDataValidationRep timeBucketSchemeValidation = null;
			for (TimeBucketSchemeRep timeBucketSchemeRep : computedMethodReps) {
				existingTimeBucketSchemeValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.timeBucketScheme, timeBucketSchemeRep.getName());
				if (existingTimeBucketSchemeValidation == null) {
					timeBucketSchemeValidation = new ImportDataValidationRep(ExportDataType.timeBucketScheme, timeBucketSchemeRep,
							timeBucketSchemeRep.getName());
					importValidationsMap.put(ExportDataType.timeBucketScheme, timeBucketSchemeRep.getName(), timeBucketSchemeValidation);
				}
			}
		}
	}

	/**
	 * Create the validation entities for the cash flow analyses we imported
	 */
	private void createValidationsForCashFlowAnalyses() {

		Collection<CashFlowAnalysisRep> computedMethodReps = getCashFlowAnalyses();
		if (computedMethodReps != null) {
			ImportDataValidationRep existingCashFlowAnalysisValidation;
			ImportDataValidationRep cashFlowAnalysisValidation;
			for (CashFlowAnalysisRep cashFlowAnalysisRep : computedMethodReps) {
				existingCashFlowAnalysisValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.cashFlowAnalysis, 
						cashFlowAnalysisRep.getName());
				if (existingCashFlowAnalysisValidation == null) {
					// The validation is built with the compare id but stored under the name. Later
					// lookups, including updateEntityImportStatus, must therefore use the name.
					cashFlowAnalysisValidation = new ImportDataValidationRep(
							ExportDataType.cashFlowAnalysis, cashFlowAnalysisRep, cashFlowAnalysisRep.getCompareId());
					importValidationsMap.put(ExportDataType.cashFlowAnalysis, cashFlowAnalysisRep.getName(), 
							cashFlowAnalysisValidation);
				}
			}
		}
	}

	/**
	 * Create the validation entities for the backtesting metrics configs we imported
	 */
	private void createValidationsForBacktestingMetricsConfigs() {

		Collection<BacktestingMetricsConfigRep> backtestingMetricsConfigReps = getBacktestingMetricsConfigs();
		if (backtestingMetricsConfigReps != null) {
			ImportDataValidationRep existingBacktestingMetricsConfigValidation;
			ImportDataValidationRep backtestingMetricsConfigValidation;
			for (BacktestingMetricsConfigRep backtestingMetricsConfigRep : backtestingMetricsConfigReps) {
				existingBacktestingMetricsConfigValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.backtestingMetricsConfig,
						backtestingMetricsConfigRep.getName());
				if (existingBacktestingMetricsConfigValidation == null) {
					// Same split as for cash flow analyses: the validation is built with the
					// compare id and stored under the name.
					backtestingMetricsConfigValidation = new ImportDataValidationRep(ExportDataType.backtestingMetricsConfig, 
							backtestingMetricsConfigRep,	backtestingMetricsConfigRep.getCompareId());
					importValidationsMap.put(ExportDataType.backtestingMetricsConfig, 
							backtestingMetricsConfigRep.getName(), backtestingMetricsConfigValidation);
				}
			}
		}
	}

	
	/**
	 * Returns null for types with no case here, such as cash flow analyses, backtesting configs,
	 * summaries and checksums. It also returns null for any type that was absent from the import.
	 */
	@SuppressWarnings("unchecked")
	public Collection< ? extends ModelingSystemMipEntityBase> getEntitiesForDataType(ExportDataType dataType) {
		
		// Each cast only holds if the unzipper stored elements of the matching rep class under
		// that key.
		switch (dataType) {
		case modelGroupMap:
			return (Collection<ModelGroupMapRep>) importEntityMap.get(ExportDataType.modelGroupMap);
		case modelGroup:	
			return (Collection<ModelGroupRep>) importEntityMap.get(ExportDataType.modelGroup);
		case model:
			return (Collection<ModelRep>) importEntityMap.get(ExportDataType.model);
		case postProcessMethod:
			return (Collection<MipProgramRep>) importEntityMap.get(ExportDataType.postProcessMethod);
		case preExecutionProgram:
			return (Collection<MipProgramRep>) importEntityMap.get(ExportDataType.preExecutionProgram);
		case postExecutionProgram:
			return (Collection<MipProgramRep>) importEntityMap.get(ExportDataType.postExecutionProgram);
		case mitigationMethod:
			return (Collection<MipProgramRep>) importEntityMap.get(ExportDataType.mitigationMethod);
		case computedMethod:
			return (Collection<MipProgramRep>) importEntityMap.get(ExportDataType.computedMethod);
		case timeBucketScheme:
			return (Collection<TimeBucketSchemeRep>) importEntityMap.get(ExportDataType.timeBucketScheme);
		case mitigationMap:
			return (Collection<MitigationMapRep>) importEntityMap.get(ExportDataType.mitigationMap);
		default:
			return null;
		}
	}	

	/**
	 * Returns the collection of model group map definitions extracted from the import file
	 */
	@SuppressWarnings("unchecked")
	public Collection<ModelGroupMapRep> getModelGroupMaps() {
		return (Collection<ModelGroupMapRep>) importEntityMap.get(ExportDataType.modelGroupMap);
	}
	
	/**
	 * Returns the collection of model groups extracted from the import file
	 */
	@SuppressWarnings("unchecked")
	public Collection<ModelGroupRep> getModelGroups() {
		return (Collection<ModelGroupRep>) importEntityMap.get(ExportDataType.modelGroup);
	}	

	/**
	 * Returns the collection of models extracted from the import file
	 */
	@SuppressWarnings("unchecked")
	public Collection<ModelRep> getModels() {
		return (Collection<ModelRep>) importEntityMap.get(ExportDataType.model);
	}	
	
	/**
	 * Returns the collection of post process methods extracted from the import file
	 */
	@SuppressWarnings("unchecked")
	public Collection<MipProgramRep> getPostprocessMethods() {
		return (Collection<MipProgramRep>) importEntityMap.get(ExportDataType.postProcessMethod);
	}

	/**
	 * Returns the collection of pre-execution programs extracted from the import file
	 */
	@SuppressWarnings("unchecked")
	public Collection<MipProgramRep> getPreExecutionPrograms() {
		return (Collection<MipProgramRep>) importEntityMap.get(ExportDataType.preExecutionProgram);
	}

	/** 
	 * Returns the collection of post-execution programs extracted from the import file
	 */
	@SuppressWarnings("unchecked")
	public Collection<MipProgramRep> getPostExecutionPrograms() {
		return (Collection<MipProgramRep>) importEntityMap.get(ExportDataType.postExecutionProgram);
	}

	/**
	 * Returns the collection of mitigation methods extracted from the import file
	 */
	@SuppressWarnings("unchecked")
	public Collection<MipProgramRep> getMitigationMethods() {
		return (Collection<MipProgramRep>) importEntityMap.get(ExportDataType.mitigationMethod);
	}

	/**
	 * Returns the collection of computed methods extracted from the import file
	 */
	@SuppressWarnings("unchecked")
	public Collection<MipProgramRep> getComputedMethods() {
		return (Collection<MipProgramRep>) importEntityMap.get(ExportDataType.computedMethod);
	}	
	
	/**
	 * Returns the collection of mitigation maps extracted from the import file
	 */
	@SuppressWarnings("unchecked")
	public Collection<MitigationMapRep> getMitigationMaps() {
		return (Collection<MitigationMapRep>) importEntityMap.get(ExportDataType.mitigationMap);
	}	

	/**
	 * Returns the collection of time bucket schemes extracted from the import file
	 */
	@SuppressWarnings("unchecked")
	public Collection<TimeBucketSchemeRep> getTimeBucketSchemes() {
		return (Collection<TimeBucketSchemeRep>) importEntityMap.get(ExportDataType.timeBucketScheme);
	}	

	/**
	 * Returns the collection of cash flow analyses extracted from the import file
	 */
	@SuppressWarnings("unchecked")
	public Collection<CashFlowAnalysisRep> getCashFlowAnalyses() {
		return (Collection<CashFlowAnalysisRep>) importEntityMap.get(ExportDataType.cashFlowAnalysis);
	}

	/**
	 * Returns the collection of Backtesting Metrics configs extracted from the import file
	 */
	@SuppressWarnings("unchecked")
	public Collection<BacktestingMetricsConfigRep> getBacktestingMetricsConfigs() {
		return (Collection<BacktestingMetricsConfigRep>) importEntityMap.get(ExportDataType.backtestingMetricsConfig);
	}

	/**
	 * Returns the checksums extracted from the import file, or null if there are none
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getChecksums() {
		// Only the first map is returned. unpackageImportData stores at most one checksum map,
		// wrapped in a single-element list.
		Collection<Map<String, String>> checkSums = (Collection<Map<String, String>>) importEntityMap.get(ExportDataType.checkSums);
		if (CollectionUtils.isNotEmpty(checkSums)) {
			return checkSums.toArray(new Map[1])[0];
		}
		return null;
	}


	/**
	 * Whether there are any artifacts of a particular type imported
	 */
	public boolean hasImportedData(ExportDataType dataTypeToCheck) {
		// Treats an absent type and an empty collection the same way.
		return CollectionUtils.isNotEmpty(importEntityMap.get(dataTypeToCheck));
	}
	
	
	/**
	 * Whether there are any artifacts imported at all
	 */
	public boolean hasImportedData() {
		return hasImportedData(ExportDataType.modelGroupMap) ||
				hasImportedData(ExportDataType.modelGroup) ||
				hasImportedData(ExportDataType.model) ||
				hasImportedData(ExportDataType.postProcessMethod) ||
				hasImportedData(ExportDataType.preExecutionProgram) ||
				hasImportedData(ExportDataType.postExecutionProgram) ||
				hasImportedData(ExportDataType.mitigationMap) ||
				hasImportedData(ExportDataType.mitigationMethod) ||
				hasImportedData(ExportDataType.computedMethod) ||
				hasImportedData(ExportDataType.timeBucketScheme) ||
				hasImportedData(ExportDataType.cashFlowAnalysis) ||		
				hasImportedData(ExportDataType.backtestingMetricsConfig);		
	}
	
	/**
	 * Updates the Modeling Systems of any entity being imported 
	 */
	public void updateModelingSystems(ModelingSystemRep modelingSystemRep) {
		
		if (hasImportedData(ExportDataType.modelGroupMap)) {
			Collection<ModelGroupMapRep> modelGroupMaps = getModelGroupMaps();
			for (ModelGroupMapRep mgmRep : modelGroupMaps) {
				mgmRep.setModelingSystem(modelingSystemRep);
			}			
		}
		
		if (hasImportedData(ExportDataType.modelGroup)) {
			Collection<ModelGroupRep> modelGroups = getModelGroups();
			for (ModelGroupRep mgRep : modelGroups) {
				mgRep.setModelingSystem(modelingSystemRep);
			}			
		}
		
		if (hasImportedData(ExportDataType.model)) {
			Collection<ModelRep> models = getModels();
			for (ModelRep mRep : models) {
				mRep.setModelingSystem(modelingSystemRep);
			}			
		}
		
		if (hasImportedData(ExportDataType.postProcessMethod)) {
			Collection<MipProgramRep> postProcessMethods = getPostprocessMethods();
			for (MipProgramRep ppmRep : postProcessMethods) {
				ppmRep.setModelingSystem(modelingSystemRep);
			}			
		}
		
		if (hasImportedData(ExportDataType.preExecutionProgram)) {
			Collection<MipProgramRep> preExecutionPrograms = getPreExecutionPrograms();
			for (MipProgramRep progRep : preExecutionPrograms) {
				progRep.setModelingSystem(modelingSystemRep);
			}			
		}
		
		if (hasImportedData(ExportDataType.postExecutionProgram)) {
			Collection<MipProgramRep> postExecutionPrograms = getPostExecutionPrograms();
			for (MipProgramRep progRep : postExecutionPrograms) {
				progRep.setModelingSystem(modelingSystemRep);
			}			
		}
		
		if (hasImportedData(ExportDataType.computedMethod)) {
			Collection<MipProgramRep> computedMethods = getComputedMethods();
			for (MipProgramRep progRep : computedMethods) {
				progRep.setModelingSystem(modelingSystemRep);
			}			
		}
		
		if (hasImportedData(ExportDataType.mitigationMethod)) {
			Collection<MipProgramRep> mitigationMethods = getMitigationMethods();
			for (MipProgramRep progRep : mitigationMethods) {
				progRep.setModelingSystem(modelingSystemRep);
			}			
		}

		if (hasImportedData(ExportDataType.mitigationMap)) {
			Collection<MitigationMapRep> mitigationMaps = getMitigationMaps();
			for (MitigationMapRep mapRep : mitigationMaps) {
				mapRep.setModelingSystem(modelingSystemRep);
			}			
		}

		if (hasImportedData(ExportDataType.timeBucketScheme)) {
			Collection<TimeBucketSchemeRep> timeBucketSchemes = getTimeBucketSchemes();
			for (TimeBucketSchemeRep timeBucketSchemeRep : timeBucketSchemes) {
				timeBucketSchemeRep.setModelingSystem(modelingSystemRep);
			}			
		}

		if (hasImportedData(ExportDataType.cashFlowAnalysis)) {
			Collection<CashFlowAnalysisRep> cashFlowAnalyses = getCashFlowAnalyses();
			for (CashFlowAnalysisRep cashFlowAnalysisRep : cashFlowAnalyses) {
				cashFlowAnalysisRep.setModelingSystem(modelingSystemRep);
				// A scheme nested in a cash flow analysis may be a different object from the ones
				// in the timeBucketScheme collection, so it is updated separately.
				TimeBucketSchemeRep timeBucketScheme = cashFlowAnalysisRep.getTimeBucketScheme();
				if (timeBucketScheme != null) {
					timeBucketScheme.setModelingSystem(modelingSystemRep);
				}	
			}			
		}
		
		if (hasImportedData(ExportDataType.backtestingMetricsConfig)) {
			Collection<BacktestingMetricsConfigRep> backtestingMetricsConfigReps = getBacktestingMetricsConfigs();
			for (BacktestingMetricsConfigRep backtestingMetricsConfigRep : backtestingMetricsConfigReps) {
				backtestingMetricsConfigRep.setModelingSystem(modelingSystemRep);
			}			
		}

	}
	
	/**
	 * Updates the Content Package of any model or model group entity being imported 
	 */
	public void updateContentPackage(ContentPackageRep contentPackageRep) {
		
		if (hasImportedData(ExportDataType.modelGroup)) {
			Collection<ModelGroupRep> modelGroups = getModelGroups();
			for (ModelGroupRep mgRep : modelGroups) {
				mgRep.setContentPackage(contentPackageRep);
			}			
		}
		
		if (hasImportedData(ExportDataType.model)) {
			Collection<ModelRep> models = getModels();
			for (ModelRep mRep : models) {
				mRep.setContentPackage(contentPackageRep);
			}			
		}
		
	}

	
	/**
	 * De-serializes the zip file that was uploaded when the import request was submitted
	 * All the elements are placed in an easily accessible structure 
	 */
	public void unpackageImportData(String importName, @Nonnull DataProvider dataProvider, ImportDataContentType contentType) throws MimException {

		try {

			DataImportUnzipper unzipper = new DataImportUnzipper(this.currentMipObjectMapper, contentType);
			// Replaces any entities from an earlier call as a whole set.
			this.importEntityMap  = unzipper.unpackageImportData(importName, this.importZipData); 
			
			Map<String, String> checksums = unzipper.getChecksums(this.importZipData);
			if (checksums != null) {
				// Wrapped in a list because the entity map only holds collections. getChecksums
				// unwraps it again.
				this.importEntityMap.put(ExportDataType.checkSums, Arrays.asList(checksums));
			}
			
			// handle our summary reps a little differently, let's keep those separate as well
			Collection<?> modelingSystemSummaries = this.importEntityMap.get(ExportDataType.modelingSysSummary);
			if (CollectionUtils.isNotEmpty(modelingSystemSummaries)) {
				// Only the first summary is kept. Any further summaries are ignored.
				modelingSystemSummaryRep = (ModelingSystemSummaryRep) modelingSystemSummaries.toArray()[0];
			}
			Collection<?> contentPackageSummaries = this.importEntityMap.get(ExportDataType.contentPkgSummary);
			if (CollectionUtils.isNotEmpty(contentPackageSummaries)) {
				contentPackageSummaryRep = (ContentPackageSummaryRep) contentPackageSummaries.toArray()[0];
			}
			Collection<?> dataExportSummaries = this.importEntityMap.get(ExportDataType.dataExpSummary);
			if (CollectionUtils.isNotEmpty(dataExportSummaries)) {
				dataExportSummaryRep = (DataExportSummaryRep) dataExportSummaries.toArray()[0];
			}

			
		} catch (Exception e) {
			logger.error(String.format("Exception encountered unpackaging import data %s.",importName), e);
			// Import exceptions are rethrown unchanged so that their status and message reach the
			// caller. Any other failure, including a ClassCastException from the summary casts,
			// becomes INVALID_IMPORT_DATA with status 500.
			if (e instanceof MimDataImportException) {
				throw (MimDataImportException)e;
			} else {
				throw new MimDataImportException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INVALID_IMPORT_DATA,
						MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"), Messages.getString("DataExportImportController.Error.DataCannotBeImported.txt"), 
						MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.ImportInvalidData.fmt"), importName)));
			}
			
		} 
	}
	
	
	/**
	 * Does this have a model group with this identifier
	 */
	private ModelGroupRep findModelGroup(int idToCheck) {
		ModelGroupRep mgRep = null;
		
		// Throws a NullPointerException if no model groups were imported. Callers check for that
		// first. Returns the first group whose sk matches.
		for (Iterator iterator = importEntityMap.get(ExportDataType.modelGroup).iterator(); iterator.hasNext();) {
			mgRep = (ModelGroupRep) iterator.next();
			if (mgRep.getSk() == idToCheck) {
				return mgRep;
			}			
		}
	
		return null;
	}
		
	/**
	 * Does this have a model with this identifier
	 */
	private ModelRep findModel(int idToCheck) {
		ModelRep mRep = null;
		
		for (Iterator iterator = importEntityMap.get(ExportDataType.model).iterator(); iterator.hasNext();) {
			mRep = (ModelRep) iterator.next();
			if (mRep.getSk() == idToCheck) {
				return mRep;
			}			
		}
	
		return null;
	}

	/**
	 * Does this have a mitigation method with this identifier
	 */
	private MipProgramRep findMitigationMethod(int idToCheck) {
		
		MipProgramRep programRep = null;
		
		// Same precondition as findModelGroup, here for the mitigation method collection.
		for (Iterator iterator = importEntityMap.get(ExportDataType.mitigationMethod).iterator(); iterator.hasNext();) {
			programRep = (MipProgramRep) iterator.next();
			if (programRep.getSk() == idToCheck) {
				return programRep;
			}			
		}
	
		return null;
	}

	/**
	 * Builds the preview representation of the imported data along with its export summary information.
	 * Throws if the import has no export summary.
	 */
	public ImportDataRep getImportDataRep() {
		ImportDataRep idRep = new ImportDataRep();
		
		// Models are not added directly to the preview. Cash flow analyses and backtesting configs
		// are also left out.
		idRep.addImportEntities(ExportDataType.modelGroupMap, getModelGroupMaps());
		idRep.addImportEntities(ExportDataType.modelGroup, getModelGroups());
		idRep.addImportEntities(ExportDataType.postProcessMethod, getPostprocessMethods());
		idRep.addImportEntities(ExportDataType.preExecutionProgram, getPreExecutionPrograms());
		idRep.addImportEntities(ExportDataType.postExecutionProgram, getPostExecutionPrograms());
		idRep.addImportEntities(ExportDataType.mitigationMap, getMitigationMaps());
		idRep.addImportEntities(ExportDataType.mitigationMethod, getMitigationMethods());
		idRep.addImportEntities(ExportDataType.computedMethod, getComputedMethods());
		idRep.addImportEntities(ExportDataType.timeBucketScheme, getTimeBucketSchemes());
		
		DataExportSummaryRep summary = getDataExportSummary();
		// A missing summary fails the preview with status 409 before any summary fields are read.
		if (summary == null) {
			logger.error(String.format("Exception encountered previewing import data %s.",this.importName));
			throw new MimDataImportException(HttpStatus.CONFLICT, MimErrorType.INVALID_IMPORT_DATA, 
					MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"), 
							Messages.getString("DataExportImportController.Error.DataCannotBeImported.txt"), 
							MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.ImportInvalidData.fmt"), this.importName)));
		}
		
		idRep.setExportTimeStamp(summary.getExportTimeStamp());
		idRep.setExportUserId(summary.getExportUserId());
		idRep.setExportUserName(summary.getExportUserName());
		idRep.setExportWorkGroupName(summary.getSourceWorkgroup());
		idRep.setExportMipVersion(summary.getSourceMipRelease());

		ModelingSystemSummaryRep modSysSummary = getModelingSystemSummary();
		if (modSysSummary != null) {
			idRep.setModelingSystemSummary(modSysSummary);
		}
		
		return idRep;
	}

	
	/**
	 * Validates the imported entities against existing entities in the system and flags conflicts.
	 * For non-modeling system imports, a master compare log is created to collect the comparisons
	 * made for hidden model groups.
	 */
	public void validateEntitiesToImport(String importName) throws MimException {
		
		
		// The master log exists only for imports outside a modeling system. The hidden group
		// branch of validateModelGroups writes to it, and that branch runs only in this case.
		if (!this.modelingSystemFlag) {
			this.masterCompareLog = new RepComparisonLog<RepComparisonLogEntry>(importName, Messages.getString("MipDataImportHelper.System.txt"));
		}

		// All of these depend on the validations built by reassembleImportsAndCreateValidations.
		// Each validate method assumes a validation exists for every entity it checks.
		if (hasImportedData(ExportDataType.postProcessMethod)) {
			validatePrograms(ExportDataType.postProcessMethod);
		}

		if (hasImportedData(ExportDataType.preExecutionProgram)) {
			validatePrograms(ExportDataType.preExecutionProgram);
		}

		if (hasImportedData(ExportDataType.postExecutionProgram)) {
			validatePrograms(ExportDataType.postExecutionProgram);
		}

		if (hasImportedData(ExportDataType.computedMethod)) {
			validatePrograms(ExportDataType.computedMethod);
		}

		if (hasImportedData(ExportDataType.modelGroupMap)) {
			validateModelGroupMaps();
		}

		if (hasImportedData(ExportDataType.modelGroup)) {
			validateModelGroups();
		}
		
		if (hasImportedData(ExportDataType.model)) {
			validateModels();
		}
		
		if (hasImportedData(ExportDataType.mitigationMap)) {
			validateMitigationMaps();
		}
		
		if (hasImportedData(ExportDataType.mitigationMethod)) {
			validatePrograms(ExportDataType.mitigationMethod);
		}

		if (hasImportedData(ExportDataType.timeBucketScheme)) {
			validateTimeBucketSchemes();
		}

	}

	/**
	 * Validates an import against any existing programs of the same name and type and workgroup, and updates the
	 * corresponding validation status object
	 * 
	 * @param dataType What type of programs are being imported
	 */
	private void validatePrograms(ExportDataType dataType) throws MimDataImportException {

		Collection<MipProgramRep> programRepsToImport;
		boolean conflictEntityExists;
		switch (dataType) {
		case postProcessMethod:
			programRepsToImport = getPostprocessMethods();
			break;
		case preExecutionProgram:
			programRepsToImport = getPreExecutionPrograms();
			break;
		case postExecutionProgram:
			programRepsToImport = getPostExecutionPrograms();
			break;
		case mitigationMethod:
			programRepsToImport = getMitigationMethods();
			break;
		case computedMethod:
			programRepsToImport = getComputedMethods();
			break;
		default:
			programRepsToImport = null;
		}
		
		if (CollectionUtils.isNotEmpty(programRepsToImport)) {

			// Programs with duplicate names share one validation, because the map is keyed by
			// name.
			for (MipProgramRep programRepToValidate : programRepsToImport) {

				ImportDataValidationRep importDataValidation = (ImportDataValidationRep) importValidationsMap.get(dataType,
						programRepToValidate.getName());
				conflictEntityExists = false;
				
				// Check for conflicts. Modeling system imports match within the entity's modeling system. For
				// non-modeling system imports, the presence of an existing entity defines a conflict.
				if (modelingSystemFlag) {
					conflictEntityExists = detectExistingModelingSystemEntityMatch(dataType, programRepToValidate.getName(),
							programRepToValidate.getModelingSystemName(), programRepToValidate.getModelingSystemVersion());
				} else {
					// A key only counts as a conflict if the service can still load the entity it
					// points to.
					Integer key = detectExistingEntityMatch(dataType, programRepToValidate.getName());
					if (key != null) {
						MipProgramRep existingRep = exportImportService.getMipProgramRep(key);
						if (existingRep != null) {
							conflictEntityExists = true;
						}
					}
				}
				
				if (conflictEntityExists) {
					// Throws a NullPointerException if no validation was created for this name.
					// The reassembly pass must come first.
					importDataValidation.setHasExistingEntity();
					this.conflictsDetected = true;
				}

			}
		}
	}

	/**
	 * Validates an import against any existing mitigation maps of the same name and workgroup, and updates the
	 * corresponding validation status object
	 */
	private void validateMitigationMaps() throws MimDataImportException {

		Integer key;
		boolean conflictEntityExists;
		Collection<MitigationMapRep> mitigationMethodsToImport = getMitigationMaps();
			
		for (MitigationMapRep mitigationMapToValidate : mitigationMethodsToImport) {

			ImportDataValidationRep importDataValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.mitigationMap,
					mitigationMapToValidate.getName());
			conflictEntityExists = false;
			
			// Check for conflicts. Modeling system imports match within the entity's modeling system. For
			// non-modeling system imports, the presence of an existing entity defines a conflict.
			if (modelingSystemFlag) {
				conflictEntityExists = detectExistingModelingSystemEntityMatch(ExportDataType.mitigationMap, mitigationMapToValidate.getName(),
						mitigationMapToValidate.getModelingSystemName(), mitigationMapToValidate.getModelingSystemVersion());
			} else {
				key = detectExistingEntityMatch(ExportDataType.mitigationMap, mitigationMapToValidate.getName());
				if (key != null) {
					MitigationMapRep existingRep = exportImportService.getMitigationMap(key);
					if (existingRep != null) {
						conflictEntityExists = true;
					}
				}
			}
			
			if (conflictEntityExists) {
				importDataValidation.setHasExistingEntity();
				this.conflictsDetected = true;
			}
		}
	}

	/**
	 * Validates an import against any existing model group maps of the same name and workgroup, and updates the
	 * corresponding validation status object
	 */
	private void validateModelGroupMaps() throws MimDataImportException {

		Integer key;
		boolean conflictEntityExists;
		Collection<ModelGroupMapRep> modelGroupMapsToImport = getModelGroupMaps();
			
		for (ModelGroupMapRep mgmRepToValidate : modelGroupMapsToImport) {

			ImportDataValidationRep importDataValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.modelGroupMap,
					mgmRepToValidate.getName());
			conflictEntityExists = false;
			
			// Check for conflicts. Modeling system imports match within the entity's modeling system. For
			// non-modeling system imports, the presence of an existing entity defines a conflict.
			if (modelingSystemFlag) {
				conflictEntityExists = detectExistingModelingSystemEntityMatch(ExportDataType.modelGroupMap, mgmRepToValidate.getName(),
						mgmRepToValidate.getModelingSystemName(), mgmRepToValidate.getModelingSystemVersion());
			} else {
				key = detectExistingEntityMatch(ExportDataType.modelGroupMap, mgmRepToValidate.getName());
				if (key != null) {
					ModelGroupMapRep existingRep = exportImportService.getModelGroupMap(key);
					if (existingRep != null) {
						conflictEntityExists = true;
					}
				}
			}
			
			if (conflictEntityExists) {
				importDataValidation.setHasExistingEntity();
				this.conflictsDetected = true;
			}
		}
	}

	/**
	 * Validates an import against any existing model groups of the same name and workgroup, and updates the
	 * corresponding validation status object
	 */
	private void validateModelGroups() throws MimDataImportException {

		Integer key;
		Collection<ModelGroupRep> modelGroupsToImport = getModelGroups();
			
		for (ModelGroupRep mgRepToValidate : modelGroupsToImport) {

			// The lookup uses the annotated compare id, which is the key the reassembly passes
			// used for groups.
			ImportDataValidationRep importDataValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.modelGroup,
					mgRepToValidate.getAnnotatedCompareId());
			boolean conflictEntityExists = false;
			
			// Check for conflicts. Modeling system imports match within the entity's modeling system. For
			// non-modeling system imports, the presence of an existing entity defines a conflict; for hidden
			// groups the differences to the existing group are recorded as well.
			if (modelingSystemFlag) {
				conflictEntityExists = detectExistingModelingSystemEntityMatch(ExportDataType.modelGroup,
						mgRepToValidate.getAnnotatedCompareId(), mgRepToValidate.getModelingSystemName(),
						mgRepToValidate.getModelingSystemVersion());
				
			} else {

				// Hidden groups are matched by name within their content package
				if (mgRepToValidate.isHidden()) {

					// Hidden groups are matched by plain name, case-sensitively, inside their
					// content package. They are not matched across the workgroup.
					key = detectExistingContentPackageEntityMatch(ExportDataType.modelGroup, 
							mgRepToValidate.getName(), mgRepToValidate.getContentPackageName(), mgRepToValidate.getContentPackageVersion());
					if (key != null) {
						ModelGroupRep existingRep = exportImportService.getModelGroup(key);
						if (existingRep != null) {

							// compare the existing group against the imported one
							RepComparisonLog<RepComparisonLogEntry> compareLog = new RepComparisonLog<RepComparisonLogEntry>(
									Messages.getString("MipDataImportHelper.System.txt"), 
									this.importName);
							compareLog.setCommenting(true);
							
							ModelGroupRepComparator comparator = new ModelGroupRepComparator(compareLog, 
									Messages.getString("MipDataImportHelper.System.txt"), this.importName);
							comparator.setCommenting(true);
							// Only the group itself and its package content are compared here.
							// Models are compared on their own.
							comparator.setIncludeModels(false);
							
							// The plain concatenation of name and version is used as the prefix
							// for entries in the zip. The directory name comes from
							// composeContentDirName.
							String packageIdentifier = existingRep.getContentPackageName() + existingRep.getContentPackageVersion();
							String packageDirName = DataExportImportUtil.composeContentDirName(
									existingRep.getContentPackageName(),
									existingRep.getContentPackageVersion());
							
							// the package content of the group is taken from the import zip
							DataImportUnzipper unzipper = new DataImportUnzipper();
							Map<String, byte[]> contentMap = unzipper.extractLikeDataFromZipStream(this.importZipData, packageIdentifier, packageIdentifier);
							PackageContentComparator contentComparator = new PackageContentComparator(exportImportService.getContentPackageService(), 
									packageIdentifier, packageDirName,	ContentPackageType.blackBoxModelGroup, contentType, contentMap);
							comparator.compareBlackBoxReps(existingRep,
									mgRepToValidate, contentComparator);

							// Any hidden group that matches is marked as a conflict, even when the
							// comparison finds no differences. The differences are attached to the
							// validation for display.
							this.masterCompareLog.addAll(compareLog);
							List<RepComparisonRep> compareReps = compareLog.getComparisons(false);
							importDataValidation.setComparisons(compareReps);
							conflictEntityExists = true;
						}
					}
					
				} else {
					key = detectExistingEntityMatch(ExportDataType.modelGroup, mgRepToValidate.getAnnotatedCompareId());
					if (key != null) {
						ModelGroupRep existingRep = exportImportService.getModelGroup(key);
						if (existingRep != null) {
							conflictEntityExists = true;
						}
					}
				}
			}
			
			if (conflictEntityExists) {
				importDataValidation.setHasExistingEntity();
				this.conflictsDetected = true;
			}
		}
	}

	/**
	 * Validates an import against any existing models of the same identifier and workgroup, and updates the
	 * corresponding validation status object
	 */
	private void validateModels() throws MimDataImportException {

		Integer key;
		Collection<ModelRep> modelsToImport = getModels();
			
		for (ModelRep modelRepToValidate : modelsToImport) {

			String annotatedId;
			ModelGroupRep parentModelGroup = null;
			// The inner break only leaves the current group's map. Since each inner map holds one
			// entry, the last group in key order that lists the model wins. Models with no group
			// fall back to their plain id.
			for(Map.Entry<String, Map<ModelGroupRep, List<ModelRep>>> mgMapEntry : this.modelToModelGroupMap.entrySet()) {
				Map<ModelGroupRep, List<ModelRep>> mgMap = mgMapEntry.getValue();
				for(Map.Entry<ModelGroupRep, List<ModelRep>> mgEntry : mgMap.entrySet()) {
					if(mgEntry.getValue().contains(modelRepToValidate)) {
						parentModelGroup = mgEntry.getKey();
						break;
					}
				}
			}
			
			annotatedId = this.getGroupAnnotatedModelIdentifier(parentModelGroup, modelRepToValidate);

			ImportDataValidationRep importDataValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.model, annotatedId);
			boolean conflictEntityExists = false;
			
			// Check for conflicts. Modeling system imports match within the entity's modeling system. For
			// non-modeling system imports, the presence of an existing entity defines a conflict.
			if (modelingSystemFlag) {
				// The database match uses the model's own compare id, not the group-annotated id
				// that is used to find the validation.
				conflictEntityExists = detectExistingModelingSystemEntityMatch(ExportDataType.model, modelRepToValidate.getAnnotatedCompareId(),
						modelRepToValidate.getModelingSystemName(), modelRepToValidate.getModelingSystemVersion());
			} else {
				key = detectExistingEntityMatch(ExportDataType.model, modelRepToValidate.getAnnotatedCompareId());
				if (key != null) {
					ModelRep existingRep = exportImportService.getModel(key);
					if (existingRep != null) {
						conflictEntityExists = true;
					}
				}
			}
			
			if (conflictEntityExists) {
				importDataValidation.setHasExistingEntity();
				this.conflictsDetected = true;
			}
		}
	}

	/**
	 * Validates an import against any existing time bucket schemes of the same name and workgroup, and updates the
	 * corresponding validation status object
	 */
	private void validateTimeBucketSchemes() throws MimDataImportException {

		Integer key;
		Collection<TimeBucketSchemeRep> timeBucketSchemesToImport = getTimeBucketSchemes();
			
		for (TimeBucketSchemeRep tbsRepToValidate : timeBucketSchemesToImport) {

			ImportDataValidationRep importDataValidation = (ImportDataValidationRep) importValidationsMap.get(ExportDataType.timeBucketScheme,
					tbsRepToValidate.getName());
			boolean conflictEntityExists = false;
			
			// Check for conflicts. Modeling system imports match within the entity's modeling system. For
			// non-modeling system imports, the presence of an existing entity defines a conflict.
			if (modelingSystemFlag) {
				conflictEntityExists = detectExistingModelingSystemEntityMatch(ExportDataType.timeBucketScheme, tbsRepToValidate.getName(),
						tbsRepToValidate.getModelingSystemName(), tbsRepToValidate.getModelingSystemVersion());
			} else {
				key = detectExistingEntityMatch(ExportDataType.timeBucketScheme, tbsRepToValidate.getName());
				if (key != null) {
					TimeBucketSchemeRep existingRep = exportImportService.getTimeBucketScheme(key);
					if (existingRep != null) {
						conflictEntityExists = true;
					}
				}
			}
			
			if (conflictEntityExists) {
				importDataValidation.setHasExistingEntity();
				this.conflictsDetected = true;
			}
		}
	}

	
	/**
	 * Models contained in hidden model groups are identified as model_group::model_id. Returns the identifier for the given model.
	 */
	public String getGroupAnnotatedModelIdentifier(@Nullable ModelGroupRep modelGroupRep, @Nonnull ModelRep modelRep) {
		
		if (modelGroupRep != null && modelGroupRep.isHidden()) {
			return String.format(GROUP_ANNOTATION_FORMAT, modelGroupRep.getName(), modelRep.getAnnotatedCompareId());
		}

		return modelRep.getAnnotatedCompareId();
	}
	
	/**
	 * Returns the zip data being imported
	 */
	public byte[] getImportZipData() {
		return importZipData;
	}


	/**
	 * Sets the zip file data that contains the export data
	 */
	public void setImportZipData(byte[] importZipData) {
		this.importZipData = importZipData;
	}	
	
	
	public boolean hasConflicts() {
		return this.conflictsDetected;
	}

	/**
	 * Returns the log of comparisons made against existing entities
	 */
	public RepComparisonLog<RepComparisonLogEntry> getCompareLog() {
		return this.masterCompareLog;
	}	
	
	
	/**
	 * Returns a list of validation status objects that contain information about potential duplicate 
	 * errors encountered during the validation process
	 */
	public List<ImportDataValidationRep> getImportIssuesList() {
		
		// Includes only validations with the statuses in CONFLICT_STATUS_ORDER, sorted by entity
		// type in ENTITY_ORDER.
		return importValidationsMap.getImportConflictValidationsList(CONFLICT_STATUS_ORDER, ENTITY_ORDER);
	}

	/**
	 * Checks if there are any entities with import issues that would prevent a clean import. 
	 * Returns true if there are no issues, false otherwise
	 */
	public boolean checkOkToImport() {
		return !this.importValidationsMap.doImportConflictsExist(CONFLICT_STATUS_ORDER, ENTITY_ORDER);
	}

	
	/**
	 * Returns a list of validation status objects that contain information about import status
	 * or errors encountered when attempting to import the corresponding entity
	 */
	public List<ImportDataValidationRep> getImportStatusList() {
		
		return importValidationsMap.getImportStatusValidationsList(IMPORT_STATUS_ORDER, ENTITY_ORDER);
	}
	
	/**
	 * Returns the validations map.
	 */
	public ImportDataValidationMultiKeyMap getImportValidationsMap() {
		return this.importValidationsMap;
	}
	
	
	/**
	 * Updates the actual status results of the import after it has been persisted
	 * 
	 * @param dataType What type of entity is having its status updated
	 * @param entityId The compare Id (if applicable) or name of the entity in question
	 * @param entityCreated The rep of the entity that was created
	 * @param entityThatReplaced The rep of the entity that was replaced. Applies to hidden entities
	 * @param validationResponses The list of validation responses associated with the successful import. May contain warnings
	 * 
	 */
	public void updateEntityImportStatus(ExportDataType dataType, String entityId, @Nullable Object entityCreated,
			@Nullable Object entityThatReplaced, @Nullable List<MimException> validationResponses) {

		// An entityId with no validation is ignored without error. The id must follow the key
		// rules of importValidationsMap.
		ImportDataValidationRep statusValidation = (ImportDataValidationRep) importValidationsMap.get(dataType, entityId);
		if (statusValidation != null) {
			statusValidation.setImportResults(entityCreated, entityThatReplaced);
			
			// A null or empty list leaves any earlier responses unchanged.
			if(CollectionUtils.isNotEmpty(validationResponses)) {
				statusValidation.setValidationResponses(validationResponses);
			}
		}
	}
	
	/** 
	 * Returns a list of all the validation results for the requested entity type
	 */
	public List<ImportDataValidationRep> getValidationsForType(ExportDataType dataType) {
		return importValidationsMap.getValidationsForType(dataType);
	}
	
	public ModelingSystemSummaryRep getModelingSystemSummary() {
		return modelingSystemSummaryRep;
	}

	public ContentPackageSummaryRep getContentPackageSummary() {
		return contentPackageSummaryRep;
	}

	public DataExportSummaryRep getDataExportSummary() {
		return dataExportSummaryRep;
	}

	/**
	 * Checks if an entity already exists in the current system and return its identifier if so.
	 * Returns null if the entity is not found.
	 * 
	 * @param dataType A ExportDataType value that corresponds to an entity type to look for
	 * @param identifier The associated identifying information that can be used to look for the entity
	 * 
	 */
	private Integer detectExistingEntityMatch(@Nonnull ExportDataType dataType, @Nonnull String identifier) {
		// When several rows match, the first sk returned by the database is used. The database
		// does not guarantee row order here.
		List<Integer> reps;
		
		switch (dataType) {
		case modelGroupMap:
			reps = jdbcTemplate.queryForList(MODEL_GROUP_MAP_COUNT_QUERY,
					new Object[] { identifier.toLowerCase(), workGroupName }, Integer.class);
			if (reps.size() > 0) {
				return reps.get(0);
			}
			return null;

		case modelGroup:
			reps = jdbcTemplate.queryForList(MODEL_GROUP_COUNT_QUERY,
					new Object[] { identifier.toLowerCase(), workGroupName }, Integer.class);
			if (reps.size() > 0) {
				return reps.get(0);
			}
			return null;

		case model:
			reps = jdbcTemplate.queryForList(MODEL_COUNT_QUERY, new Object[] { identifier.toLowerCase(), workGroupName },
					Integer.class);
			if (reps.size() > 0) {
				return reps.get(0);
			}
			return null;

		case postProcessMethod:
			reps = jdbcTemplate.queryForList(POSTPROCESS_METHOD_COUNT_QUERY,
					new Object[] { identifier.toLowerCase(), workGroupName }, Integer.class);
			if (reps.size() > 0) {
				return reps.get(0);
			}
			return null;

		case preExecutionProgram:
			reps = jdbcTemplate.queryForList(PRE_EXEC_PROGRAM_COUNT_QUERY,
					new Object[] { identifier.toLowerCase(), workGroupName }, Integer.class);
			if (reps.size() > 0) {
				return reps.get(0);
			}
			return null;

		case postExecutionProgram:
			reps = jdbcTemplate.queryForList(POST_EXEC_PROGRAM_COUNT_QUERY,
					new Object[] { identifier.toLowerCase(), workGroupName }, Integer.class);
			if (reps.size() > 0) {
				return reps.get(0);
			}
			return null;

		case mitigationMethod:
			reps = jdbcTemplate.queryForList(MITIGATION_METHOD_COUNT_QUERY,
					new Object[] { identifier.toLowerCase(), workGroupName }, Integer.class);
			if (reps.size() > 0) {
				return reps.get(0);
			}
			return null;

		case computedMethod:
			reps = jdbcTemplate.queryForList(COMPUTED_METHOD_COUNT_QUERY,
					new Object[] { identifier.toLowerCase(), workGroupName }, Integer.class);
			if (reps.size() > 0) {
				return reps.get(0);
			}
			return null;
		
		case timeBucketScheme:
			reps = jdbcTemplate.queryForList(TIME_BUCKET_SCHEME_COUNT_QUERY,
					new Object[] { identifier.toLowerCase(), workGroupName }, Integer.class);
			if (reps.size() > 0) {
				return reps.get(0);
			}
			return null;

		case mitigationMap:
			reps = jdbcTemplate.queryForList(MITIGATION_MAP_COUNT_QUERY,
					new Object[] { identifier.toLowerCase(), workGroupName }, Integer.class);
			if (reps.size() > 0) {
				return reps.get(0);
			}
			return null;
			
		default:
			return null;
		}

	}

	/**
	 * Checks if an entity already exists in the current modeling systems and returns the match status
	 * 
	 * @param dataType A ExportDataType value that corresponds to an entity type to look for
	 * @param identifier The associated identifying information that can be used to check for the entity
	 * @param modelingSystemName The name of the parent modeling system. Might be null.
	 * @param modelingSystemVersion The version of the parent modeling system. Might be null.
	 * 
	 */
	private boolean detectExistingModelingSystemEntityMatch(@Nonnull ExportDataType dataType,
			@Nonnull String identifier, @Nullable	String modelingSystemName, @Nullable String modelingSystemVersion) {
		
		// These queries do not lowercase the identifier, so modeling system matches are
		// case-sensitive. In SQL, "= NULL" matches no row, so a null system name or version always
		// returns false.
		int count;
		
		switch (dataType) {
		case modelGroupMap:
			// count(*) always returns one row, so queryForObject does not fail for lack of
			// results.
			count = jdbcTemplate.queryForObject(MS_MODEL_GROUP_MAP_COUNT_QUERY, 
					new Object[] { identifier, workGroupName, modelingSystemName, modelingSystemVersion}, Integer.class);
			return count > 0;
	
		case modelGroup:
			count = jdbcTemplate.queryForObject(MS_MODEL_GROUP_COUNT_QUERY, 
					new Object[] { identifier, workGroupName, modelingSystemName, modelingSystemVersion}, Integer.class);
			return count > 0;

		case model:
			count = jdbcTemplate.queryForObject(MS_MODEL_COUNT_QUERY, 
					new Object[] { identifier, workGroupName, modelingSystemName, modelingSystemVersion}, Integer.class);
			return count > 0;
	
		case postProcessMethod:
			count = jdbcTemplate.queryForObject(MS_POSTPROCESS_METHOD_COUNT_QUERY, 
					new Object[] { identifier, workGroupName, modelingSystemName, modelingSystemVersion}, Integer.class);
			return count > 0;

		case preExecutionProgram:
			count = jdbcTemplate.queryForObject(MS_PRE_EXEC_PROGRAM_COUNT_QUERY,
					new Object[] { identifier, workGroupName, modelingSystemName, modelingSystemVersion}, Integer.class);
			return count > 0;

		case postExecutionProgram:
			count = jdbcTemplate.queryForObject(MS_POST_EXEC_PROGRAM_COUNT_QUERY, 
					new Object[] { identifier, workGroupName, modelingSystemName, modelingSystemVersion}, Integer.class);
			return count > 0;

		case mitigationMethod:
			count = jdbcTemplate.queryForObject(MS_MITIGATION_METHOD_COUNT_QUERY,
					new Object[] { identifier, workGroupName, modelingSystemName, modelingSystemVersion}, Integer.class);
			return count > 0;

		case computedMethod:
			count = jdbcTemplate.queryForObject(MS_COMPUTED_METHOD_COUNT_QUERY, 
					new Object[] { identifier, workGroupName, modelingSystemName, modelingSystemVersion}, Integer.class);
			return count > 0;
	
		case timeBucketScheme:
			count = jdbcTemplate.queryForObject(MS_TIME_BUCKET_SCHEME_COUNT_QUERY, 
					new Object[] { identifier, workGroupName, modelingSystemName, modelingSystemVersion}, Integer.class);
			return count > 0;

		case mitigationMap:
			count = jdbcTemplate.queryForObject(MS_MITIGATION_MAP_COUNT_QUERY,
					new Object[] { identifier, workGroupName, modelingSystemName, modelingSystemVersion}, Integer.class);
			return count > 0;

		default:
			return false;
		}
	}
	
	/**
	 * Checks if an entity already exists in the current content packages and returns its identifier if so.
	 * Returns null if the entity is not found.
	 * 
	 * @param dataType A ExportDataType value that corresponds to an entity type to look for
	 * @param identifier The associated identifying information that can be used to check for the entity
	 * @param contentPackageName The name of the content package
	 * @param contentPackageVersion The version of the content package
	 * 
	 */
	private Integer detectExistingContentPackageEntityMatch(@Nonnull ExportDataType dataType,
			@Nonnull String identifier, @Nullable String contentPackageName, @Nullable	String contentPackageVersion) {
		
		List<Integer> reps;
		
		switch (dataType) {
		case modelGroup:
			reps = jdbcTemplate.queryForList(CP_MODEL_GROUP_COUNT_QUERY,
					new Object[] { identifier, workGroupName,contentPackageName, contentPackageVersion }, Integer.class);
			if (reps.size() > 0) {
				return reps.get(0);
			}
			return null;

		case model:
			reps = jdbcTemplate.queryForList(CP_MODEL_COUNT_QUERY,
					new Object[] { identifier, workGroupName, contentPackageName, contentPackageVersion }, Integer.class);
			if (reps.size() > 0) {
				return reps.get(0);
			}
			return null;
	
		default:
			return null;
		}
	}
	
	
	
	/**
     * For content package imports, writes the data within the provided content map to the specified file path
     * 
     * @param packageName The simple name of the content package whose data is being written
     * @param packageVersion The content package version
     * @param packagePath The path where the data is to be written to
     * @param content The map holding the content data to be written, with the key being the file path in the zip
     * and the associated value of the zip entry
     * @param directoryService The service providing the handle to the directory where writes to content packages are made
     * @param workgroup the workgroup of the content package
     * 
     */
	public void writeZipStreamPackageData(String packageName, String packageVersion, String packagePath,
			Map<String, byte[]> content, DirectoryService directoryService, String workgroup) {

		if (this.importContentMap == null) {
			this.importContentMap = new HashMap<ContentPackagePairKey, List<String>>();
		}

		// Writing the same name and version again replaces the list of content names stored under
		// that key.
		ContentPackagePairKey packageKey = new ContentPackagePairKey(packageName, packageVersion);
		ContentPackageExportImportHelper packageHelper = new ContentPackageExportImportHelper(packagePath,
				packageName, packageVersion,	ContentPackageType.blackBoxModelGroup, contentType, directoryService, content, workgroup);

		// Files are written straight away, even during validation. Only the returned names are
		// recorded.
		List<String> contentNames = packageHelper.writeContentForImport();
		this.importContentMap.put(packageKey, contentNames);
	}
	
	public Map<ContentPackagePairKey, List<String>> getImportContentMap() {
		return importContentMap;
	}

	public ImportDataContentType getContentType() {
		return contentType;
	}

	public List<String> getFunctionSets() {
		return functionSets;
	}

	
}
