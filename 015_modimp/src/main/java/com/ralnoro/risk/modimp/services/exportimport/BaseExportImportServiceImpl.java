package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.services.MimDataExportException;
import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.ServiceHelper;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.mitigation.MitigationMapService;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelDepth;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapService;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.Charsets;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Implementation of the {@link BaseExportImportService} An abstract base class that export and import implementations derive from,
 * implementing functionality common to both
 *
 */
public abstract class BaseExportImportServiceImpl implements BaseExportImportService {
	private static final Log logger = LogFactory.getLog(BaseExportImportServiceImpl.class);

	/**
	 * Maximum length of any text used to name exports
	 */
	protected static final int EXPORT_NAME_MAX_LENGTH = 128;

	@Autowired
	protected DirectoryService directoryService;

	@Autowired
	protected WorkGroupService workGroupService;

	@Autowired
	protected SessionCachedMvaConnectionFactory sessionCachedMvaConnectionFactory;

	@Autowired
	protected MipModelService inventoryService;

	@Autowired
	protected MipProgramService mipProgramService;

	@Autowired
	protected ModelGroupMapService modelGroupMapService;

	@Autowired
	protected MitigationMapService mitigationMapService;

	/**
	 * JDBC Template used to make database queries regarding stored mip data
	 */
	protected final JdbcTemplate jdbcTemplate;

	/**
	 * Spring transaction manager responsible for local transactions
	 */
	protected final PlatformTransactionManager transactionManager;

	/**
	 * Object mapper used to convert to and from JSON
	 */
	protected final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * The current {@link MipObjectMapper} for the version of this software
	 */
	protected final MipObjectMapper currentMipObjectMapper = new MipObjectMapper("2.3");

	/**
	 * Constructor
	 * 
	 * @param dataSourceProvider
	 *            provider to mip data source
	 * @param transactionManager
	 *            spring transaction manager responsible for local transactions
	 */
	protected BaseExportImportServiceImpl(DataSourceProvider dataSourceProvider, PlatformTransactionManager transactionManager) {
		this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
		this.transactionManager = transactionManager;
	}

	/**
	 * Get the userid of current user
	 * 
	 * @return the logged in user id
	 */
	protected String getUserId() {
		// This depends on a session bound to the current request thread.
		return RiskSessionHolder.getSession().getUser().getName();
	}

	/**
	 * Get the user's display name of current user
	 * 
	 * @return the logged in users display name
	 */
	protected String getUserDisplayName() {
		return RiskSessionHolder.getSession().getUser().getDisplayName();
	}

	/**
	 * Get the user's working work group id
	 * 
	 * @return the logged in user's current working work group
	 */
	protected String getWorkingWorkGroup() {
		return this.workGroupService.getWorkingWorkGroup();
	}

	/**
	 * Create an {@link MipDataExportHelper} for export based on type ids requested to export
	 * 
	 * @param ids
	 *            the list of ids to export by type
	 * @param contentType
	 *            the content type of export
	 * @param duplicatesMap
	 *            the {@link DuplicateExportEntityContainer} used to check for duplicate entity names
	 * @return the {@link MipDataExportHelper}
	 * @throws MimException
	 */
	public MipDataExportHelper createExportHelper(Map<ExportDataType, List<Integer>> ids, ImportDataContentType contentType,
			DuplicateExportEntityContainer duplicatesMap) {
		List<MitigationMapRep> mitigationMapReps = null;
		MipDataExportHelper exportHelper = new MipDataExportHelper(this, contentType);
		List<Integer> dataTypeIds = ids.get(ExportDataType.modelGroupMap);
		if (CollectionUtils.isNotEmpty(dataTypeIds)) {
			// get the MGM then get the model groups and models in those MGMs
			List<ModelGroupMapRep> mgmReps = getModelGroupMaps(exportHelper, dataTypeIds, true, duplicatesMap);
			exportHelper.addModelGroupMaps(mgmReps);
		}

		dataTypeIds = ids.get(ExportDataType.modelGroup);
		if (CollectionUtils.isNotEmpty(dataTypeIds)) {
			List<ModelGroupRep> mgReps = getModelGroups(exportHelper, dataTypeIds, true, duplicatesMap);
			exportHelper.addModelGroups(mgReps);
		}
		dataTypeIds = ids.get(ExportDataType.postProcessMethod);
		if (CollectionUtils.isNotEmpty(dataTypeIds)) {
			// add the postprocess methods requested directly for export
			List<MipProgramRep> ppmReps = getPostprocessMethods(exportHelper, dataTypeIds, true, duplicatesMap);
			exportHelper.addPostprocessMethods(ppmReps);
		}
		dataTypeIds = ids.get(ExportDataType.preExecutionProgram);
		if (CollectionUtils.isNotEmpty(dataTypeIds)) {
			// get pre-execution programs
			List<MipProgramRep> preProgramReps = getPrePostExecutionPrograms(exportHelper, dataTypeIds, true, true, duplicatesMap);
			exportHelper.addPreExecutionPrograms(preProgramReps);
		}
		dataTypeIds = ids.get(ExportDataType.postExecutionProgram);
		if (CollectionUtils.isNotEmpty(dataTypeIds)) {
			// get post-execution programs
			List<MipProgramRep> postProgramReps = getPrePostExecutionPrograms(exportHelper, dataTypeIds, false, true, duplicatesMap);
			exportHelper.addPostExecutionPrograms(postProgramReps);
		}
		dataTypeIds = ids.get(ExportDataType.mitigationMap);
		if (CollectionUtils.isNotEmpty(dataTypeIds)) {
			// get mitigation maps
			mitigationMapReps = getMitigationMaps(exportHelper, dataTypeIds, true, duplicatesMap);
			exportHelper.addMitigationMaps(mitigationMapReps);
		}
		dataTypeIds = ids.get(ExportDataType.mitigationMethod);
		if (CollectionUtils.isNotEmpty(dataTypeIds)) {
			// get mitigation methods
			// compile list of all ids from Mitigation Maps and directly added mitigation methods
			List<Integer> methodsInMapsIds = new ArrayList<Integer>();
			// Methods referenced by exported mitigation maps are added only when mitigation
			// methods were requested directly. Otherwise map methods travel inside the maps alone.
			if (CollectionUtils.isNotEmpty(mitigationMapReps)) {
				for (MitigationMapRep mitigationMapRep : mitigationMapReps) {
					Collection<MitigationMapItemRep> mapItemReps = mitigationMapRep.getMapEntries();
					for (MitigationMapItemRep mapItemRep : mapItemReps) {
						Integer methodInMapId = mapItemRep.getMethod().getId();
						if (!methodsInMapsIds.contains(methodInMapId)) {
							methodsInMapsIds.add(methodInMapId);
						}
					}
				}
			}
			// The map method ids come first, then directly requested ids not already present. For
			// example, maps with methods 4,7 and requested ids 7,9 give 4,7,9.
			List<Integer> allMitigationMethodIds = new ArrayList<Integer>();
			allMitigationMethodIds.addAll(methodsInMapsIds);
			for (Integer methodId : dataTypeIds) {
				if (!allMitigationMethodIds.contains(methodId)) {
					allMitigationMethodIds.add(methodId);
				}
			}
			List<MipProgramRep> mitigationMethodProgramReps = getMitigationMethods(exportHelper, allMitigationMethodIds, true, duplicatesMap);
			exportHelper.addMitigationMethods(mitigationMethodProgramReps);
		}
		// check the exported models for duplicate names
		checkForDuplicateModels(exportHelper, true, duplicatesMap);
		return exportHelper;
	}

	/**
	 * Gets a set of postprocess methods based on the given keys for collection in export
	 * 
	 * @param exportHelper
	 *            the export helper
	 * @param postprocessMethodKeys
	 *            the key list to get
	 * @param isExport
	 *            is this for an export (true) or an import (false), for logging
	 * @param duplicatesMap
	 *            the {@link DuplicateExportEntityContainer} used to check for duplicate entity names
	 * @return a list of {@link MipProgramRep}s
	 * @throws MimException
	 */
	protected List<MipProgramRep> getPostprocessMethods(MipDataExportHelper exportHelper, List<Integer> postprocessMethodKeys, boolean isExport,
			DuplicateExportEntityContainer duplicatesMap) throws MimException {
		MipProgramRep mipProgramRep = null;
		List<MipProgramRep> postprocessMethods = new ArrayList<MipProgramRep>();
		for (Integer postprocessMethodKey : postprocessMethodKeys) {
			// This is reset on each pass so a failed lookup cannot leave the previous item's rep
			// behind.
			mipProgramRep = null;
			try {
				mipProgramRep = this.mipProgramService.getProgramRep(postprocessMethodKey);
				// A key with no stored program is skipped silently, so the result can be shorter
				// than the key list.
				if (mipProgramRep != null) {
					String name = mipProgramRep.getName();
					// A duplicate name only raises a flag on the helper. The entity is still added
					// to the export.
					boolean duplicatesDetected = duplicatesMap.checkForDuplicate(ExportDataType.postProcessMethod, name, postprocessMethodKey);
					if (duplicatesDetected) {
						exportHelper.setDuplicatesDetected(true);
					}
					postprocessMethods.add(mipProgramRep);
				}
			} catch (MimException me) {
				// if the thrown exception is a MimDataExportException and not a MimDataImportException, we need to pass it along
				if (me instanceof MimDataExportException) {
					throw me;
				}
				logger.error(String.format("Exception encountered getting PostProcess Method %d during export/import.", postprocessMethodKey), me);
				if (isExport) {
					String errorMsg = MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Export.GettingPostprocessMethod.fmt"),
							me.getMessage());
					throw new MimDataExportException(HttpStatus.BAD_REQUEST, errorMsg);
				}
				String errorMsg = MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Import.GettingPostprocessMethod.fmt"),
						me.getMessage());
				throw new MimDataImportException(errorMsg);
			}
		}
		return postprocessMethods;
	}

	/**
	 * Gets a set of pre/post-execution programs based on the given keys for collection in export
	 * 
	 * @param exportHelper
	 *            the export helper
	 * @param prePostExecutionProgramKeys
	 *            the key list to get
	 * @param preExecution
	 *            if true, then getting pre-execution phase programs. if false, get post-execution phase programs
	 * @param isExport
	 *            is this for an export (true) or an import (false), for logging
	 * @param duplicatesMap
	 *            the {@link DuplicateExportEntityContainer} used to check for duplicate entity names
	 * @return a list of {@link MipProgramRep}s
	 * @throws MimException
	 */
	protected List<MipProgramRep> getPrePostExecutionPrograms(MipDataExportHelper exportHelper, List<Integer> prePostExecutionProgramKeys,
			boolean preExecution, boolean isExport, DuplicateExportEntityContainer duplicatesMap) throws MimException {
		MipProgramRep progRep = null;
		List<MipProgramRep> prePostExecutionPrograms = new ArrayList<MipProgramRep>();
		for (Integer prePostExecutionProgramKey : prePostExecutionProgramKeys) {
			progRep = null;
			try {
				progRep = this.mipProgramService.getProgramRep(prePostExecutionProgramKey);
				if (progRep != null) {
					String name = progRep.getName();
					// Pre and post programs are tracked under separate types, so the same name may
					// appear once in each without being flagged.
					if (preExecution) {
						boolean duplicatesDetected = duplicatesMap.checkForDuplicate(ExportDataType.preExecutionProgram, name, prePostExecutionProgramKey);
						if (duplicatesDetected) {
							exportHelper.setDuplicatesDetected(true);
						}
					} else {
						boolean duplicatesDetected = duplicatesMap.checkForDuplicate(ExportDataType.postExecutionProgram, name,
								prePostExecutionProgramKey);
						if (duplicatesDetected) {
							exportHelper.setDuplicatesDetected(true);
						}
					}
					prePostExecutionPrograms.add(progRep);
				}
			} catch (MimException me) {
				// if the thrown exception is a MimDataExportException and not a MimDataImportException, we need to pass it along
				if (me instanceof MimDataExportException) {
					throw me;
				}
				if (preExecution) {
					logger.error(String.format("Exception encountered getting Pre-execution Program %d during export/import.", prePostExecutionProgramKey),
							me);
				} else {
					logger.error(String
							.format("Exception encountered getting Post-execution Program %d during export/import.", prePostExecutionProgramKey), me);
				}
				if (isExport) {
					String errorMsg;
					if (preExecution) {
						errorMsg = MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Export.GettingPreExecutionProgram.fmt"),
								me.getMessage());
					} else {
						errorMsg = MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Export.GettingPostExecutionProgram.fmt"),
								me.getMessage());
					}
					throw new MimDataExportException(HttpStatus.BAD_REQUEST, errorMsg);
				}
				String errorMsg;
				if (preExecution) {
					errorMsg = MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Import.GettingPreExecutionProgram.fmt"), me.getMessage());
				} else {
					errorMsg = MessageFormat
							.format(Messages.getString("ExportImportServiceImpl.Error.Import.GettingPostExecutionProgram.fmt"), me.getMessage());
				}
				throw new MimDataImportException(errorMsg);
			}
		}
		return prePostExecutionPrograms;
	}

	/**
	 * Gets a set of Model Group Maps based on the given keys for collection in export
	 * 
	 * @param exportHelper
	 *            the export helper
	 * @param modelGroupMapKeys
	 *            the key list to get
	 * @param isExport
	 *            is this for an export (true) or an import (false), for logging
	 * @param duplicatesMap
	 *            the {@link DuplicateExportEntityContainer} used to check for duplicate entity names
	 * @return a list of {@link ModelGroupMapRep}s
	 * @throws MimException
	 */
	protected List<ModelGroupMapRep> getModelGroupMaps(MipDataExportHelper exportHelper, List<Integer> modelGroupMapKeys, boolean isExport,
			DuplicateExportEntityContainer duplicatesMap) throws MimException {
		List<ModelGroupMapRep> modelGroupMappingReps = new ArrayList<ModelGroupMapRep>();
		for (Integer modelGroupMapKey : modelGroupMapKeys) {
			ModelGroupMapRep modelGroupMappingRep = null;
			try {
				// Maps are loaded with models and all variables so the export holds everything
				// needed to rebuild them.
				modelGroupMappingRep = this.modelGroupMapService.getModelGroupMappingRep(modelGroupMapKey, ModelDepth.withModelsAllVars);
				if (modelGroupMappingRep != null) {
					String name = modelGroupMappingRep.getName();
					boolean duplicatesDetected = duplicatesMap.checkForDuplicate(ExportDataType.modelGroupMap, name, modelGroupMapKey);
					if (duplicatesDetected) {
						exportHelper.setDuplicatesDetected(true);
					}
					modelGroupMappingReps.add(modelGroupMappingRep);
				}
			} catch (MimException me) {
				// if the thrown exception is a MimDataExportException and not a MimDataImportException, we need to pass it along
				if (me instanceof MimDataExportException) {
					throw me;
				}
				logger.error(String.format("Exception encountered getting Model Group Map %d during export/import.", modelGroupMapKey), me);
				if (isExport) {
					String errorMsg = MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Export.GettingModelGroupMap.fmt"),
							me.getMessage());
					throw new MimDataExportException(HttpStatus.BAD_REQUEST, errorMsg);
				}
				String errorMsg = MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Import.GettingModelGroupMap.fmt"), me.getMessage());
				throw new MimDataImportException(errorMsg);
			}
		}
		// replace the model groups in the maps with fully loaded ones (all variables and models)
		if (modelGroupMappingReps != null) {
			// Each model group in a map is replaced by a fully loaded copy with all variables and
			// models, and is checked for duplicate names under the model group type.
			List<String> fieldsToGet = Arrays.asList(new String[] { "allVariables", "modelGroupModels" });
			for (ModelGroupMapRep mgmRep : modelGroupMappingReps) {
				Collection<ProductModelGroupRep> productModelGroupReps = mgmRep.getMapEntries();
				for (ProductModelGroupRep pmgRep : productModelGroupReps) {
					ModelGroupRep modelGroupRep = pmgRep.getModelGroup();
					if (modelGroupRep != null) {
						ModelGroupRep modelGroupReplaceRep = null;
						try {
							modelGroupReplaceRep = this.inventoryService.getModelGroupRep(modelGroupRep.getId(), fieldsToGet);

						} catch (MimException me) {
							logger.error(String.format("Exception encountered getting Model Group %d during export/import.", modelGroupRep.getId()), me);
							if (isExport) {
								String errorMsg = MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Export.GettingModelGroup.fmt"),
										me.getMessage());
								throw new MimDataExportException(errorMsg);
							}
							String errorMsg = MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Import.GettingModelGroup.fmt"),
									me.getMessage());
							throw new MimDataImportException(errorMsg);
						}
						if (modelGroupReplaceRep != null) {
							String name = modelGroupReplaceRep.getName();
							Integer modelGroupKey = modelGroupReplaceRep.getId();
							boolean duplicatesDetected = duplicatesMap.checkForDuplicate(ExportDataType.modelGroup, name, modelGroupKey);
							if (duplicatesDetected) {
								exportHelper.setDuplicatesDetected(true);
							}
							// The map entry is updated in place, so the returned maps carry the
							// fully loaded groups.
							pmgRep.setModelGroup(modelGroupReplaceRep);
						}
					}
				}
			}
		}
		return modelGroupMappingReps;
	}

	/**
	 * Gets a set of Model Group based on the given keys for collection in export
	 * 
	 * @param exportHelper
	 *            the export helper
	 * @param modelGroupKeys
	 *            the key list to get
	 * @param isExport
	 *            is this for an export (true) or an import (false), for logging
	 * @param duplicatesMap
	 *            the {@link DuplicateExportEntityContainer} used to check for duplicate entity names
	 * @return a list of {@link ModelGroupRep}s
	 * @throws MimException
	 */
	protected List<ModelGroupRep> getModelGroups(MipDataExportHelper exportHelper, List<Integer> modelGroupKeys, boolean isExport,
			DuplicateExportEntityContainer duplicatesMap) throws MimException {
		List<String> fieldsToGet = Arrays.asList(new String[] { "allVariables", "modelGroupModels" });
		List<ModelGroupRep> modelGroupReps = new ArrayList<ModelGroupRep>();
		for (Integer modelGroupKey : modelGroupKeys) {
			ModelGroupRep modelGroupRep = null;
			try {
				modelGroupRep = this.inventoryService.getModelGroupRep(modelGroupKey, fieldsToGet);
				if (modelGroupRep != null) {
					String name = modelGroupRep.getName();
					boolean duplicatesDetected = duplicatesMap.checkForDuplicate(ExportDataType.modelGroup, name, modelGroupKey);
					if (duplicatesDetected) {
						exportHelper.setDuplicatesDetected(true);
					}
					modelGroupReps.add(modelGroupRep);
				}
			} catch (MimException me) {
				// if the thrown exception is a MimDataExportException and not a MimDataImportException, we need to pass it along
				if (me instanceof MimDataExportException) {
					throw me;
				}
				logger.error(String.format("Exception encountered getting Model Group %d during export/import.", modelGroupKey), me);
				if (isExport) {
					String errorMsg = MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Export.GettingModelGroup.fmt"), me.getMessage());
					throw new MimDataExportException(HttpStatus.BAD_REQUEST, errorMsg);
				}
				String errorMsg = MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Import.GettingModelGroup.fmt"), me.getMessage());
				throw new MimDataImportException(errorMsg);
			}
		}
		return modelGroupReps;
	}

	/**
	 * Check exported models for duplicates
	 * 
	 * @param exportHelper
	 *            the export helper
	 * @param isExport
	 * @param duplicatesMap
	 *            the {@link DuplicateExportEntityContainer} used to check for duplicate entity names
	 * @throws MimException
	 */
	protected void checkForDuplicateModels(MipDataExportHelper exportHelper, boolean isExport, DuplicateExportEntityContainer duplicatesMap)
			throws MimException {
		@SuppressWarnings("unchecked")
		Collection<ModelRep> modelReps = (Collection<ModelRep>) exportHelper.getExportEntityMap().get(ExportDataType.model);
		if (modelReps != null) {
			for (ModelRep modelRep : modelReps) {
				// Models are checked by their model id, not by a display name.
				String name = modelRep.getModelId();
				boolean duplicatesDetected = duplicatesMap.checkForDuplicate(ExportDataType.model, name, modelRep.getId());
				if (duplicatesDetected) {
					exportHelper.setDuplicatesDetected(true);
				}
			}
		}
	}

	/**
	 * Get mitigation maps for export or import
	 * 
	 * @param exportHelper
	 *            the export helper
	 * @param mitigationMapKeys
	 *            the keys of the mitigation maps to get
	 * @param isExport
	 *            is this for an export (true) or an import (false), for logging
	 * @param duplicatesMap
	 *            the {@link DuplicateExportEntityContainer} used to check for duplicate entity names
	 * @return a list of the mitigation maps, fully fleshed out
	 * @throws MimException
	 */
	protected List<MitigationMapRep> getMitigationMaps(MipDataExportHelper exportHelper, List<Integer> mitigationMapKeys, boolean isExport,
			DuplicateExportEntityContainer duplicatesMap) throws MimException {
		MitigationMapRep mitigationMapRep = null;
		List<MitigationMapRep> mitigationMapReps = new ArrayList<MitigationMapRep>();
		for (Integer mitigationMapKey : mitigationMapKeys) {
			mitigationMapRep = null;
			try {
				mitigationMapRep = this.mitigationMapService.getDetailedMitigationMapRep(mitigationMapKey);
				if (mitigationMapRep != null) {
					String name = mitigationMapRep.getName();
					boolean duplicatesDetected = duplicatesMap.checkForDuplicate(ExportDataType.mitigationMap, name, mitigationMapKey);
					if (duplicatesDetected) {
						exportHelper.setDuplicatesDetected(true);
					}
					mitigationMapReps.add(mitigationMapRep);

					// look for duplicates in mitigation methods in this map
					Collection<MitigationMapItemRep> mapEntries = mitigationMapRep.getMapEntries();
					// Methods inside each map are also checked for duplicate names, alongside
					// directly exported methods of the same type.
					if (CollectionUtils.isNotEmpty(mapEntries)) {
						for (MitigationMapItemRep mapItemRep : mapEntries) {
							MipProgramRep methodRep = mapItemRep.getMethod();
							if (methodRep != null) {
								duplicatesDetected = duplicatesMap.checkForDuplicate(ExportDataType.mitigationMethod, methodRep.getName(),
										methodRep.getId());
								if (duplicatesDetected) {
									exportHelper.setDuplicatesDetected(true);
								}
							}
						}
					}

				}
			} catch (MimException me) {
				// if the thrown exception is a MimDataExportException and not a MimDataImportException, we need to pass it along
				if (me instanceof MimDataExportException) {
					throw me;
				}
				logger.error(String.format("Exception encountered getting Mitigation Map %d during export/import.", mitigationMapKey), me);
				if (isExport) {
					String errorMsg = MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Export.GettingMitigationMap.fmt"),
							me.getMessage());
					throw new MimDataExportException(HttpStatus.BAD_REQUEST, errorMsg);
				}
				String errorMsg = MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Import.GettingMitigationMap.fmt"), me.getMessage());
				throw new MimDataImportException(errorMsg);
			}
		}
		return mitigationMapReps;
	}

	/**
	 * Get mitigation methods for export or import
	 * 
	 * @param exportHelper
	 *            the export helper
	 * @param mitigationMethodKeys
	 *            the keys of the mitigation methods to get
	 * @param isExport
	 *            is this for an export (true) or an import (false), for logging
	 * @param duplicatesMap
	 *            the {@link DuplicateExportEntityContainer} used to check for duplicate entity names
	 * @return a list of the mitigation methods as {@link MipProgramRep}s, fully fleshed out
	 * @throws MimException
	 */
	protected List<MipProgramRep> getMitigationMethods(MipDataExportHelper exportHelper, List<Integer> mitigationMethodKeys, boolean isExport,
			DuplicateExportEntityContainer duplicatesMap) throws MimException {
		MipProgramRep mitigationMethodRep = null;
		List<MipProgramRep> mitigationMethodProgramReps = new ArrayList<MipProgramRep>();
		for (Integer mitigationMethodKey : mitigationMethodKeys) {
			mitigationMethodRep = null;
			try {
				mitigationMethodRep = this.mipProgramService.getProgramRep(mitigationMethodKey);
				if (mitigationMethodRep != null) {
					String name = mitigationMethodRep.getName();
					boolean duplicatesDetected = duplicatesMap.checkForDuplicate(ExportDataType.mitigationMethod, name, mitigationMethodKey);
					if (duplicatesDetected) {
						exportHelper.setDuplicatesDetected(true);
					}
					mitigationMethodProgramReps.add(mitigationMethodRep);
				}
			} catch (MimException me) {
				// if the thrown exception is a MimDataExportException and not a MimDataImportException, we need to pass it along
				if (me instanceof MimDataExportException) {
					throw me;
				}
				logger.error(String.format("Exception encountered getting Mitigation Method %d during export/import.", mitigationMethodKey), me);
				if (isExport) {
					String errorMsg = MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Export.GettingMitigationMethod.fmt"),
							me.getMessage());
					throw new MimDataExportException(HttpStatus.BAD_REQUEST, errorMsg);
				}
				String errorMsg = MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Import.GettingMitigationMethod.fmt"),
						me.getMessage());
				throw new MimDataImportException(errorMsg);
			}
		}
		return mitigationMethodProgramReps;
	}

	@Override
	public ModelGroupMapRep getModelGroupMap(int modelGroupMapKey) {
		return this.modelGroupMapService.getModelGroupMappingRep(modelGroupMapKey, ModelDepth.withModelsAllVars);
	}

	@Override
	public ModelGroupRep getModelGroup(int modelGroupKey) {
		List<String> fieldsToGet = Arrays.asList(new String[] { "allVariables", "modelGroupModels" });
		return this.inventoryService.getModelGroupRep(modelGroupKey, fieldsToGet);
	}

	@Override
	public ModelRep getModel(int modelKey) {
		return this.inventoryService.getModelRep(modelKey, null);
	}

	@Override
	public MipProgramRep getPostprocessMethod(int postprocessMethodKey) {
		return this.mipProgramService.getProgramRep(postprocessMethodKey);
	}

	@Override
	public MipProgramRep getMipProgramRep(int mipProgramKey) {
		return this.mipProgramService.getProgramRep(mipProgramKey);
	}

	@Override
	public MitigationMapRep getMitigationMap(int mapKey) {
		return this.mitigationMapService.getMitigationMapRep(mapKey);
	}

	/**
	 * Get access to file services
	 * 
	 * @return FileServiceInterface
	 */
	protected FileServiceInterface getFileService() {
		return ServiceHelper.getFileService(this.sessionCachedMvaConnectionFactory);
	}

	/**
	 * Provides data from a file
	 */
	public final class FileBasedImportDataProvider implements DataProvider {
		private final ImportDataContentType contentType;

		/**
		 * Constructor
		 * 
		 * @param contentType
		 *            the type of the content in the file
		 */
		public FileBasedImportDataProvider(ImportDataContentType contentType) {
			this.contentType = contentType;
		}

		/**
		 * Get data content from source
		 * 
		 * @param name
		 *            Name of the data that should be loaded, likely a file name
		 * @param fileSize
		 *            if known, the file size, otherwise null
		 * @return the bytes loaded
		 */
		@Override
		public byte[] getData(String name, Long fileSize) {
			// The stored file name is the import name plus ".zip". fileSize may be null when
			// unknown.
			return BaseExportImportServiceImpl.this.directoryService.readDataImportFile(name + ".zip", this.contentType, fileSize);
		}

		@Override
		public String getSourceSystem() {
			// File-based imports report no source system.
			return null;
		}

	}

	/**
	 * Unpacks the import data, loading the import file through a {@link FileBasedImportDataProvider}
	 * 
	 * @param importName
	 *            the unique name of the data import file
	 * @param contentType
	 *            the content type of the import
	 * @param includeSystemSummary
	 *            when true, include system summary for imports
	 * @return the unpackaged import data
	 * @throws MimException
	 */
	protected MipDataImportHelper unpackageImportData(String importName, ImportDataContentType contentType, boolean includeSystemSummary)
			throws MimException {
		return unpackageImportData(importName, new FileBasedImportDataProvider(contentType), contentType, includeSystemSummary, null);
	}

	/**
	 * Unpacks the import data - Takes raw import data and won't know if it is for mip or modeling system content
	 * 
	 * @param importName
	 *            the unique name of the data import file
	 * @param dataProvider
	 *            for loading data
	 * @param contentType
	 *            the content type of the import
	 * @param includeSystemSummary
	 *            when true, include system summary for imports
	 * @param loadedData
	 *            allows for content to already exist in memory
	 * @return the unpackaged import data
	 * @throws MimException
	 */
	protected MipDataImportHelper unpackageImportData(String importName, @Nonnull DataProvider dataProvider, ImportDataContentType contentType,
			boolean includeSystemSummary, @Nullable byte[] loadedData) throws MimException {

		MipDataImportHelper importHelper = new MipDataImportHelper(this, this.jdbcTemplate, getWorkingWorkGroup(), false, importName);
		try {
			String mipVersion = null;

			byte[] importZipData = null;
			if (loadedData == null) {
				importZipData = dataProvider.getData(importName, null);
			} else {
				importZipData = loadedData;
			}
			// Passing null extracts every zip entry. A file with no entry for a type gives null
			// from the map lookups below, and that type is skipped.
			Map<String, String> extractedJsonStrings = extractDataFromZipStream(importZipData, importName, null);
			// read in post process methods to container
			String jsonString = extractedJsonStrings.get(ExportDataType.postProcessMethod.externalRef);
			// if no content, import will error out after we reassemble
			if (jsonString != null) {
				// The version read from the first JSON file present is reused for all later files.
				// The files are checked in this order: postprocess methods, model group maps,
				// model groups, models, pre-execution, post-execution, mitigation maps, mitigation
				// methods.
				mipVersion = readMipVersion(jsonString);

				ExportContainer<MipProgramRep> ppmRepsContainer = importEntities(jsonString, new TypeReference<ExportContainer<MipProgramRep>>() {

				}, mipVersion);

				if (ppmRepsContainer != null) {
					// indicate it is postprocess method
					Collection<MipProgramRep> ppmMethods = ppmRepsContainer.getExports();
					for (MipProgramRep methodRep : ppmMethods) {
						// The type is forced on every postprocess method read from the file, so
						// later steps can tell them apart from other MipProgramReps.
						methodRep.setType(MipProgramType.postProcessMethod);
					}
					importHelper.addImportContainer(ExportDataType.postProcessMethod, ppmRepsContainer);
				}
			}

			// read in model group maps to container
			jsonString = extractedJsonStrings.get(ExportDataType.modelGroupMap.externalRef);
			// if no content, import will error out after we reassemble
			if (jsonString != null) {
				if (mipVersion == null) {
					mipVersion = readMipVersion(jsonString);
				}

				ExportContainer<ModelGroupMapRep> mgmRepsContainer = importEntities(jsonString, new TypeReference<ExportContainer<ModelGroupMapRep>>() {

				}, mipVersion);

				if (mgmRepsContainer != null) {
					importHelper.addImportContainer(ExportDataType.modelGroupMap, mgmRepsContainer);
				}
			}

			// read in model groups for validation to container
			jsonString = extractedJsonStrings.get(ExportDataType.modelGroup.externalRef);
			if (jsonString != null) {
				if (mipVersion == null) {
					mipVersion = readMipVersion(jsonString);
				}
				ExportContainer<ModelGroupRep> mgRepsContainer = importEntities(jsonString, new TypeReference<ExportContainer<ModelGroupRep>>() {

				}, mipVersion);
				if (mgRepsContainer != null) {
					importHelper.addImportContainer(ExportDataType.modelGroup, mgRepsContainer);
				}
			}

			// read in model for validation to container
			jsonString = extractedJsonStrings.get(ExportDataType.model.externalRef);
			if (jsonString != null) {
				if (mipVersion == null) {
					mipVersion = readMipVersion(jsonString);
				}
				ExportContainer<ModelRep> mRepsContainer = importEntities(jsonString, new TypeReference<ExportContainer<ModelRep>>() {

				}, mipVersion);
				if (mRepsContainer != null) {
					importHelper.addImportContainer(ExportDataType.model, mRepsContainer);
				}
			}

			// read in pre-execution programs for validation to container
			jsonString = extractedJsonStrings.get(ExportDataType.preExecutionProgram.externalRef);
			if (jsonString != null) {
				if (mipVersion == null) {
					mipVersion = readMipVersion(jsonString);
				}
				ExportContainer<MipProgramRep> progRepsContainer = importEntities(jsonString, new TypeReference<ExportContainer<MipProgramRep>>() {

				}, mipVersion);
				if (progRepsContainer != null) {
					importHelper.addImportContainer(ExportDataType.preExecutionProgram, progRepsContainer);
				}
			}

			// read in post-execution programs for validation to container
			jsonString = extractedJsonStrings.get(ExportDataType.postExecutionProgram.externalRef);
			if (jsonString != null) {
				if (mipVersion == null) {
					mipVersion = readMipVersion(jsonString);
				}
				ExportContainer<MipProgramRep> progRepsContainer = importEntities(jsonString, new TypeReference<ExportContainer<MipProgramRep>>() {

				}, mipVersion);
				if (progRepsContainer != null) {
					importHelper.addImportContainer(ExportDataType.postExecutionProgram, progRepsContainer);
				}
			}

			// read in mitigation maps for validation to container
			jsonString = extractedJsonStrings.get(ExportDataType.mitigationMap.externalRef);
			if (jsonString != null) {
				if (mipVersion == null) {
					mipVersion = readMipVersion(jsonString);
				}
				ExportContainer<MitigationMapRep> mitigationMapRepsContainer = importEntities(jsonString,
						new TypeReference<ExportContainer<MitigationMapRep>>() {

						}, mipVersion);
				if (mitigationMapRepsContainer != null) {
					importHelper.addImportContainer(ExportDataType.mitigationMap, mitigationMapRepsContainer);
				}
			}

			// read in mitigation methods for validation to container
			jsonString = extractedJsonStrings.get(ExportDataType.mitigationMethod.externalRef);
			if (jsonString != null) {
				if (mipVersion == null) {
					mipVersion = readMipVersion(jsonString);
				}
				ExportContainer<MipProgramRep> mitigationMethodRepsContainer = importEntities(jsonString,
						new TypeReference<ExportContainer<MipProgramRep>>() {

						}, mipVersion);
				if (mitigationMethodRepsContainer != null) {
					importHelper.addImportContainer(ExportDataType.mitigationMethod, mitigationMethodRepsContainer);
				}
			}

			// set system summary if we're importing that too
			if (includeSystemSummary) {
				// read in entity summary if requested
				jsonString = extractedJsonStrings.get(ExportDataType.contentSummary.externalRef);
				if (jsonString != null) {
					ModelingSystemSummaryRep modelingSystemSummary = importModelingSystemSummary(jsonString);
					if (modelingSystemSummary != null) {
						importHelper.setModelingSystemSummary(modelingSystemSummary);
					}
				}
			}

			// done extracting and unpacking, time to validate content
			new DataImportContentValidator().validateDataImport(importHelper, contentType);
			importHelper.reassembleImportsAndCreateValidations();
		} catch (Exception e) {
			logger.error(String.format("Exception encountered unpackaging import data %s.", importName), e);
			// as last resort wrap as invalid import data exception since code bug is likely not recoverable
			// MimDataImportExceptions are passed along as those are intentional messages
			if (e instanceof MimDataImportException) {
				throw (MimDataImportException) e;
			}
			throw new MimDataImportException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INVALID_IMPORT_DATA,
					Messages.getString("DataExportImportController.Error.DataCannotBeImported.txt") + " "
					+ MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.ImportInvalidData.fmt"), importName), null);
		}

		// This check sits outside the try so an empty import reports BAD_REQUEST with the "no
		// data" message, not the generic invalid-data wrapper.
		if (!importHelper.hasImportedData()) {
			throw new MimDataImportException(HttpStatus.BAD_REQUEST, MimErrorType.INVALID_IMPORT_DATA,
					Messages.getString("DataExportImportController.Error.DataCannotBeImported.txt") + " "
							+ MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.ImportNoData.fmt"), importName), null);
		}
		return importHelper;
	}

	/**
	 * Import the modeling system summary from an import file
	 * 
	 * @param inString
	 *            the string contents of the import file ref JSON representation
	 * @return the {@link ModelingSystemSummaryRep} inside the container
	 * @throws MimException
	 */
	private ModelingSystemSummaryRep importModelingSystemSummary(String inString) throws MimException {
		// The summary is read with the current mapper regardless of the file's recorded version.
		TypeReference<ModelingSystemSummaryRep> typeRef = new TypeReference<ModelingSystemSummaryRep>() {
		};
		ModelingSystemSummaryRep modelingSystemSummary = null;
		try {
			modelingSystemSummary = this.currentMipObjectMapper.readValue(inString, typeRef);
		} catch (Exception e) {
			logger.error(String.format("Error encountered deserializing export container for type reference %s.", typeRef.getType().toString()), e);
			throw new MimDataImportException(Messages.getString("ExportImportServiceImpl.Error.InternalErrorModelingSystemLoad.txt"));
		}
		return modelingSystemSummary;
	}

	@Override
	public <E> ExportMarker exportEntities(List<E> repsToExport, String exportName, Timestamp dateTimeExported, StringBuilder stream) throws MimException {
		// A null or empty list writes nothing to the stream and returns null instead of a marker.
		if (CollectionUtils.isNotEmpty(repsToExport)) {
			ExportMarker marker = new ExportMarker(getUserId(), getUserDisplayName(), dateTimeExported);
			marker.setWorkGroup(getWorkingWorkGroup());
			// get the class of the first element in the list, NOTE: ok since all will be of same type
			marker.setExportClass(repsToExport.get(0).getClass().getName());
			marker.setExportCount(repsToExport.size());

			ExportContainer<E> container = new ExportContainer<E>(repsToExport, marker);

			exportContainerToStream(container, stream);
			return marker;
		}
		return null;
	}

	@Override
	public void writeZipFile(byte[] stream, String exportName, ImportDataContentType contentType) throws MimException {
		// write the export and zip it up
		try {
			// ".zip" is appended here and again when reading in
			// FileBasedImportDataProvider.getData, so callers pass names without the extension.
			this.directoryService.writeDataExportFile(exportName + ".zip", stream, contentType);
		} catch (Exception e) {
			if (contentType == ImportDataContentType.alaCarte) {
				logger.error(String.format("Error encountered writing export file for data export %s.", exportName), e);
				throw new MimDataExportException(Messages.getString("ExportImportServiceImpl.Error.ExportInternalError.txt"));
			} else if (contentType == ImportDataContentType.modelingSystem) {
				logger.error(String.format("Error encountered publishing model system for modeling system publish filename %s.", exportName), e);
				throw new MimDataExportException(Messages.getString("ExportImportServiceImpl.Error.InternalErrorModelingSystemPublish.txt"));
			}
		}
	}

	/**
	 * Takes the serialization of the export container and writes it to a stream to be written to the file system
	 * 
	 * @param container
	 *            stuff to export
	 * @param stream
	 *            Stream to write to
	 * @throws MimException
	 */
	protected void exportContainerToStream(ExportContainer<?> container, StringBuilder stream) throws MimException {
		try {
			// The serialized container is appended, so the caller decides how the builder's
			// content is split into files.
			stream.append(this.currentMipObjectMapper.writeValueAsString(container));
		} catch (Exception e) {
			logger.error(String.format("Error encountered serializing export container for type reference %s.", container.getClassName()), e);
			throw new MimDataExportException(Messages.getString("ExportImportServiceImpl.Error.ExportInternalError.txt"));
		}
	}

	/**
	 * Imports a container of entities into the object form of the container
	 * 
	 * @param importedJsonData
	 *            the string contents of the import file zip JSON representation
	 * @param type
	 *            type reference
	 * @param mipVersion
	 *            the version of MIP that was exported by
	 * @return the {@link ExportContainer<T>} of type specified
	 * @throws MimException
	 */
	@SuppressWarnings("unchecked")
	public <T> ExportContainer<T> importEntities(String importedJsonData, TypeReference<ExportContainer<T>> type, String mipVersion) throws MimException {
		ExportContainer<T> readContainer = (ExportContainer<T>) (ExportContainer<?>) importContainer(importedJsonData, type, mipVersion);
		return readContainer;
	}

	/**
	 * Deserializes an export container from its JSON representation
	 * 
	 * @param inString
	 *            the string contents of the import file zip JSON representation
	 * @param typeRef
	 *            type reference
	 * @param mipVersion
	 *            the version of MIP that was exported by
	 * @return the {@link ExportContainer} inside the container
	 * @throws MimException
	 */
	@SuppressWarnings("unchecked")
	protected <T> ExportContainer<T> importContainer(String inString, TypeReference<T> typeRef, String mipVersion) throws MimException {
		// A new mapper is built for the version the import file was written with, so older exports
		// deserialize by their own rules. Exports always use currentMipObjectMapper instead.
		MipObjectMapper mapper = new MipObjectMapper(mipVersion);
		ExportContainer<T> readContainer = null;
		try {
			readContainer = (ExportContainer<T>) mapper.readValue(inString, typeRef);
		} catch (Exception e) {
			logger.error(String.format("Error encountered deserializing export container for type reference %s.", typeRef.getType().toString()), e);
			throw new MimDataImportException(Messages.getString("ExportImportServiceImpl.Error.ImportInternalError.txt"));
		}
		return readContainer;
	}

	/**
	 * Import and create postprocess methods
	 * 
	 * @param importHelper
	 *            helper that has the contents of the postprocess methods to be imported
	 * @throws MimException
	 */
	protected void importPostprocessMethods(MipDataImportHelper importHelper) throws MimException {
		List<ImportDataValidation> validations = importHelper.getValidationsForType(ExportDataType.postProcessMethod);
		// Only entries that validation approved for import are created. Each created rep is
		// reported back under its stored name.
		if (validations != null && CollectionUtils.isNotEmpty(validations)) {
			for (ImportDataValidation validation : validations) {
				if (validation.canImport()) {
					MipProgramRep ppm = (MipProgramRep) validation.getEntityToImport();
					if (ppm != null) {
						// need to flag the creation event
						ppm.setId(0);
						// need to ensure the type is set as noted
						ppm.setType(MipProgramType.postProcessMethod);
						MipProgramRep createdPostprocessMethodRep = this.mipProgramService.createProgramRep(ppm);
						importHelper.updateEntityImportStatus(ExportDataType.postProcessMethod, createdPostprocessMethodRep.getName(),
								createdPostprocessMethodRep, null);
					}
				}
			}
		}
	}

	/**
	 * Import and create pre/post-execution programs
	 * 
	 * @param importHelper
	 *            helper that has the contents of the pre/post-execution programs to be imported
	 * @throws MimException
	 */
	protected void importPrePostExecutionPrograms(MipDataImportHelper importHelper) throws MimException {
		List<ImportDataValidation> validations = importHelper.getValidationsForType(ExportDataType.preExecutionProgram);
		if (CollectionUtils.isNotEmpty(validations)) {
			for (ImportDataValidation validation : validations) {
				if (validation.canImport()) {
					MipProgramRep programRep = (MipProgramRep) validation.getEntityToImport();
					if (programRep != null) {
						// need to flag the creation event
						programRep.setId(0);
						MipProgramRep createdProgramRep = this.mipProgramService.createProgramRep(programRep);
						importHelper.updateEntityImportStatus(ExportDataType.preExecutionProgram, createdProgramRep.getName(), createdProgramRep, null);
					}
				}
			}
		}
		validations = importHelper.getValidationsForType(ExportDataType.postExecutionProgram);
		if (CollectionUtils.isNotEmpty(validations)) {
			for (ImportDataValidation validation : validations) {
				if (validation.canImport()) {
					MipProgramRep programRep = (MipProgramRep) validation.getEntityToImport();
					if (programRep != null) {
						// need to flag the creation event
						programRep.setId(0);
						MipProgramRep createdProgramRep = this.mipProgramService.createProgramRep(programRep);
						importHelper.updateEntityImportStatus(ExportDataType.postExecutionProgram, createdProgramRep.getName(), createdProgramRep, null);
					}
				}
			}
		}
	}

	/**
	 * Import and create model group maps
	 * 
	 * @param importHelper
	 *            helper that has the contents of the model group maps to be imported
	 * @throws MimException
	 */
	protected void importModelGroupMaps(MipDataImportHelper importHelper) throws MimException {
		List<ImportDataValidation> validations = importHelper.getValidationsForType(ExportDataType.modelGroupMap);
		if (validations != null && CollectionUtils.isNotEmpty(validations)) {
			for (ImportDataValidation validation : validations) {
				if (validation.canImport()) {
					ModelGroupMapRep mgm = (ModelGroupMapRep) validation.getEntityToImport();
					if (mgm != null) {
						// need to flag the creation event
						mgm.setId(0);
						ModelGroupMapRep createdModelGroupMappingRep = this.modelGroupMapService.createModelGroupMapping(mgm);
						importHelper.updateEntityImportStatus(ExportDataType.modelGroupMap, createdModelGroupMappingRep.getName(),
								createdModelGroupMappingRep, null);
					}
				}
			}
		}
	}

	/**
	 * Import and create model groups
	 * 
	 * @param importHelper
	 *            helper that has the contents of the model groups to be imported
	 * @param newImportedModelGroupNames
	 *            list of model groups already imported, so not to dupe
	 * @throws MimException
	 */
	protected void importModelGroups(MipDataImportHelper importHelper, List<String> newImportedModelGroupNames) throws MimException {
		List<ImportDataValidation> validations = importHelper.getValidationsForType(ExportDataType.modelGroup);
		if (validations != null && CollectionUtils.isNotEmpty(validations)) {
			for (ImportDataValidation validation : validations) {
				if (validation.canImport()) {
					ModelGroupRep modelGroupRep = (ModelGroupRep) validation.getEntityToImport();
					if (modelGroupRep != null) {
						// Groups are skipped by exact name if this run has already created them.
						// The caller-owned list grows as groups are created.
						if (!newImportedModelGroupNames.contains(modelGroupRep.getName())) {
							// need to flag the creation event
							modelGroupRep.setId(0);
							ModelGroupRep createdModelGroupRep = this.inventoryService.createModelGroup(modelGroupRep);
							newImportedModelGroupNames.add(createdModelGroupRep.getName());
							importHelper.updateEntityImportStatus(ExportDataType.modelGroup, createdModelGroupRep.getName(), createdModelGroupRep, null);
						}
					}
				}
			}
		}
	}

	/**
	 * Import mitigation methods
	 * 
	 * @param importHelper
	 *            helper that has the contents of the mitigation methods to be imported
	 * @param newImportedMitigationMethods
	 *            list of import created mitigation methods so not to save dupes for this import
	 * @throws MimException
	 */
	protected void importMitigationMethods(MipDataImportHelper importHelper, List<MipProgramRep> newImportedMitigationMethods) throws MimException {
		List<ImportDataValidation> validations = importHelper.getValidationsForType(ExportDataType.mitigationMethod);
		if (validations != null && CollectionUtils.isNotEmpty(validations)) {
			for (ImportDataValidation validation : validations) {
				if (validation.canImport()) {
					MipProgramRep mitigationMethodRep = (MipProgramRep) validation.getEntityToImport();
					// if unique, save it; otherwise, it should be in the list of dupes to pick out to attach the method to
					// map if requested
					if (mitigationMethodRep != null) {
						// A method with the same name, ignoring case, as one already created in
						// this run is not saved again. Maps reuse the created one instead.
						if (findCreatedMitigationMethod(mitigationMethodRep.getName(), newImportedMitigationMethods) == null) {
							// need to flag the creation event
							mitigationMethodRep.setId(0);
							MipProgramRep createdMitigationMethodProgramRep = this.mipProgramService.createProgramRep(mitigationMethodRep);
							importHelper.updateEntityImportStatus(ExportDataType.mitigationMethod, createdMitigationMethodProgramRep.getName(),
									createdMitigationMethodProgramRep, null);
							newImportedMitigationMethods.add(createdMitigationMethodProgramRep);
						}
					}
				}
			}
		}
	}

	/**
	 * Import mitigation maps
	 * 
	 * @param importHelper
	 *            helper that has the contents of the mitigation maps and methods to be imported
	 * @param newImportedMitigationMethods
	 *            the list of mitigation method that are already created
	 * @throws MimException
	 */
	protected void importMitigationMaps(MipDataImportHelper importHelper, List<MipProgramRep> newImportedMitigationMethods) throws MimException {
		List<ImportDataValidation> validations = importHelper.getValidationsForType(ExportDataType.mitigationMap);
		if (validations != null && CollectionUtils.isNotEmpty(validations)) {
			for (ImportDataValidation validation : validations) {
				if (validation.canImport()) {
					MitigationMapRep mitigationMapRep = (MitigationMapRep) validation.getEntityToImport();
					if (mitigationMapRep != null) {
						// need to flag the creation event
						mitigationMapRep.setId(0);
						// when a map is imported, it brings its methods along, but may be a duplicate
						// so, find the created item and remap to it
						for (MitigationMapItemRep mapItemRep : mitigationMapRep.getMapEntries()) {
							// get a created mitigation, matching the name to this item
							MipProgramRep createdMitigationMethodProgram = findCreatedMitigationMethod(mapItemRep.getMethod().getName(),
									newImportedMitigationMethods);
							if (createdMitigationMethodProgram == null) {
								// a new program, so make it saved, but track so if map references this program later, we have then data object
								mapItemRep.getMethod().setId(0);
								MipProgramRep createdProgram = this.mipProgramService.createProgramRep(mapItemRep.getMethod());
								// The item must hold the created rep with its new id before the
								// map is saved.
								mapItemRep.setMethod(createdProgram);
								newImportedMitigationMethods.add(createdProgram);
							} else {
								// put the created in as the item to map to
								mapItemRep.setMethod(createdMitigationMethodProgram);
							}
						}
						MitigationMapRep createdMitigationMapRep = this.mitigationMapService.createMitigationMap(mitigationMapRep);
						importHelper.updateEntityImportStatus(ExportDataType.mitigationMap, createdMitigationMapRep.getName(), createdMitigationMapRep, null);
					}
				}
			}
		}
	}

	/**
	 * Find the mitigation method among the list furnished based on name
	 * 
	 * @param mitigationMethodName
	 *            the name to match
	 * @param programsToSearch
	 *            the programs to look from
	 * @return the {@link MipProgramRep} that was found, or null when not found
	 */
	private MipProgramRep findCreatedMitigationMethod(String mitigationMethodName, List<MipProgramRep> programsToSearch) {
		for (MipProgramRep programRep : programsToSearch) {
			// Names are compared ignoring case, so "Cap" and "cap" count as the same method.
			if (programRep.getName().toLowerCase().equals(mitigationMethodName.toLowerCase())) {
				return programRep;
			}
		}
		return null;
	}

	/**
	 * Parse out MIP version from import file
	 * 
	 * @param jsonString
	 *            string block of data
	 * @return version string
	 */
	protected String readMipVersion(String jsonString) {
		// 2 scenarios - with space between : and value, and without
		// for example: "mipVersion" : "2.1",
		// or: "mipVersion":"2.1",
		String version = StringUtils.substringBetween(jsonString, "mipVersion\":\"", "\",");
		// The version is found only when a comma directly follows its closing quote. If neither
		// the compact nor the spaced form matches, this returns null.
		if (version == null) {
			version = StringUtils.substringBetween(jsonString, "mipVersion\" : \"", "\",");
		}
		return version;
	}

	/**
	 * Runs through the zip input stream and reads the json string for an entity
	 * 
	 * @param importZipData
	 *            the bytes to read
	 * @param importName
	 *            the file name
	 * @param entityToExtract
	 *            a specific entity to extract or null to read every entity found
	 * @return map of zip entry name to its content
	 */
	protected Map<String, String> extractDataFromZipStream(byte[] importZipData, String importName, String entityToExtract) {
		Map<String, String> extractedJsonStrings = new HashMap<String, String>();
		ZipInputStream zipIs = new ZipInputStream(new ByteArrayInputStream(importZipData));
		try {
			// zipIs.getNextEntry will return a new entry per json file
			ZipEntry zEntry;
			while ((zEntry = zipIs.getNextEntry()) != null) {
				// if we are looking for a specific entity and this isn't it, keep looking
				if (entityToExtract == null || zEntry.getName().equals(entityToExtract)) {
					int BUFFER = 2048;
					byte[] data = new byte[BUFFER];
					// destination ByteArrayOutputStream
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					BufferedOutputStream dest = new BufferedOutputStream(baos, BUFFER);
					// read the contents of the entry into our output stream, one buffer at a time
					int currentByte;
					while ((currentByte = zipIs.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, currentByte);
					}
					// flush out to make sure all bits are read from input stream into the dest stream
					dest.flush();
					// convert buffer to string value to read
					String outputString = baos.toString(Charsets.UTF_8.name());
					// Map file name to value
					extractedJsonStrings.put(zEntry.getName(), outputString);
					// close dest
					dest.close();
				}
			}
		} catch (IOException e) {
			// On a read error, only the entries extracted so far are returned. The caller then
			// sees the missing types as absent rather than as an exception.
			logger.error(String.format("Exception encountered extracting import data %s from zip stream.", importName), e);
		} finally {
			// close zipIs
			try {
				// Closing the zip stream also closes the wrapped byte array stream. A failure here
				// is ignored because all data has already been copied.
				zipIs.close();
			} catch (IOException e) {
				// don't care - done with it anyway
			}
		}
		return extractedJsonStrings;
	}

	/**
	 * Logs the import data to debug if debug is enabled
	 * 
	 * @param importName
	 * @param importHelper
	 *            import data helper
	 */
	protected void logImportData(String importName, MipDataImportHelper importHelper) {
		// The dump is built only when debug logging is on, because toString on every rep can be
		// costly.
		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder(1000);
			sb.append(">>>>\n");
			sb.append(String.format(">>>> Import data in %s", importName));
			sb.append(">>>>\n");
			Collection<ModelGroupMapRep> mgmReps = importHelper.getModelGroupMaps();
			if (CollectionUtils.isNotEmpty(mgmReps)) {
				sb.append(">>>> MODEL GROUP MAPPINGS: <<<<\n");
				for (ModelGroupMapRep mgmRep : mgmReps) {
					sb.append(mgmRep.toString() + "\n");
				}
			}
			Collection<ModelGroupRep> mgReps = importHelper.getModelGroups();
			if (CollectionUtils.isNotEmpty(mgReps)) {
				sb.append(">>>> MODEL GROUPS: <<<<\n");
				for (ModelGroupRep mgRep : mgReps) {
					sb.append(mgRep.toString() + "\n");
				}
			}
			Collection<ModelRep> mReps = importHelper.getModels();
			if (CollectionUtils.isNotEmpty(mReps)) {
				sb.append(">>>> MODELS: <<<<\n");
				for (ModelRep mRep : mReps) {
					sb.append(mRep.toString() + "\n");
				}
			}
			Collection<MipProgramRep> ppmReps = importHelper.getPostprocessMethods();
			if (CollectionUtils.isNotEmpty(ppmReps)) {
				sb.append(">>>> POSTPROCESS METHODS: <<<<\n");
				for (MipProgramRep ppmRep : ppmReps) {
					sb.append(ppmRep.toString() + "\n");
				}
			}
			Collection<MipProgramRep> preExecutionProgramReps = importHelper.getPreExecutionPrograms();
			if (CollectionUtils.isNotEmpty(preExecutionProgramReps)) {
				sb.append(">>>> PRE-EXECUTION PROGRAMS: <<<<\n");
				for (MipProgramRep progRep : preExecutionProgramReps) {
					sb.append(progRep.toString() + "\n");
				}
			}
			Collection<MipProgramRep> postExecutionProgramReps = importHelper.getPostExecutionPrograms();
			if (CollectionUtils.isNotEmpty(postExecutionProgramReps)) {
				sb.append(">>>> POST-EXECUTION PROGRAMS: <<<<\n");
				for (MipProgramRep progRep : postExecutionProgramReps) {
					sb.append(progRep.toString() + "\n");
				}
			}
			Collection<MitigationMapRep> mitigationMapReps = importHelper.getMitigationMaps();
			if (CollectionUtils.isNotEmpty(mitigationMapReps)) {
				sb.append(">>>> MITIGATION MAPS: <<<<\n");
				for (MitigationMapRep mitigationMapRepo : mitigationMapReps) {
					sb.append(mitigationMapRepo.toString() + "\n");
				}
			}
			Collection<MipProgramRep> mitigationMethodReps = importHelper.getMitigationMethods();
			if (CollectionUtils.isNotEmpty(mitigationMethodReps)) {
				sb.append(">>>> MITIGATION METHODS: <<<<\n");
				for (MipProgramRep progRep : mitigationMethodReps) {
					sb.append(progRep.toString() + "\n");
				}
			}
			sb.append("<<<<\n");
			logger.debug(sb.toString());
		}
	}
}
