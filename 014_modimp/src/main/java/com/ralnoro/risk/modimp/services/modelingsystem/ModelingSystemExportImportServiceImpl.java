/*
 * Publishes a completed run instance's modeling system as a zip in the export area, loads such
 * zips back as new modeling systems, previews and lists import files, and compares an import file
 * with a loaded modeling system. Export collects the surrogate keys of the run instance's model
 * group maps, programs and mitigation map, plus whole reps for its cash flow analysis and
 * backtesting metrics configuration, then hands them to an export helper and writes a log. Import
 * first builds a summary through importModelingSystemForPreview and rejects duplicates by name and
 * version. It then creates entities in a fixed order inside one database transaction and sets the
 * loaded flag last. The export and import bodies both synchronize on this instance, so on one
 * instance they never interleave their file and database work. Directory, content package,
 * inventory and transaction services come from the base class.
 */
package com.ralnoro.risk.modimp.services.modelingsystem;

import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.rest.reps.SystemSummaryRep;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimDataExportException;
import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.common.BaseExportImportServiceImpl;
import com.ralnoro.risk.modimp.services.exportimport.common.DataExportImportUtil;
import com.ralnoro.risk.modimp.services.exportimport.common.DataImportUnzipper;
import com.ralnoro.risk.modimp.services.exportimport.DataProvider;
import com.ralnoro.risk.modimp.services.exportimport.common.DuplicateExportEntityContainer;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportImportLogGenerator;
import com.ralnoro.risk.modimp.services.exportimport.common.FunctionSetExportImportHelper;
import com.ralnoro.risk.modimp.services.exportimport.common.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.common.MipDataExportHelper;
import com.ralnoro.risk.modimp.services.exportimport.common.MipDataImportHelper;
import com.ralnoro.risk.modimp.services.exportimport.comparators.BacktestingMetricsConfigRepComparator;
import com.ralnoro.risk.modimp.services.exportimport.comparators.CashFlowAnalysisRepComparator;
import com.ralnoro.risk.modimp.services.exportimport.comparators.FunctionSetComparator;
import com.ralnoro.risk.modimp.services.exportimport.comparators.MipProgramRepComparator;
import com.ralnoro.risk.modimp.services.exportimport.comparators.MitigationMapRepComparator;
import com.ralnoro.risk.modimp.services.exportimport.comparators.ModelGroupMapRepComparator;
import com.ralnoro.risk.modimp.services.exportimport.comparators.PackageContentComparator;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonLog;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonLogEntry;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ExportResponseRep;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataFileRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportDataValidationRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportRequestRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportResponseRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.CompareRequestRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.PublishRequestRep;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceService;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceType;
import com.ralnoro.risk.modimp.util.Constants;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.SecurityUtils;
import com.ralnoro.svcs.workspace.client.FilePermissionException;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.io.FileNotFoundException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * The directoryService, transactionManager, jdbcTemplate, contentPackageService, inventoryService,
 * workGroupService, cash flow and backtesting services, object mapper and the unpack and log
 * helpers used below are inherited from BaseExportImportServiceImpl, not declared here.
 */
public class ModelingSystemExportImportServiceImpl extends BaseExportImportServiceImpl implements ModelingSystemExportImportService {

	
	private static final Log logger = LogFactory.getLog(ModelingSystemExportImportServiceImpl.class);

	/**
	 * One provider for the modeling system content type, reused by getImportFiles and returned by
	 * getFileBasedImportDataProvider. importModelingSystemForPreview tests providers against this
	 * type to decide whether the import name must be resolved to a file in the import area.
	 */
	private final FileBasedImportDataProvider fileBasedImportDataProvider = new FileBasedImportDataProvider(ImportDataContentType.modelingSystem);
	
	/**
	 * Run instance lookups for export and export-spec validation go through this service; a
	 * MimNotFoundException from it is turned into a bad-request error by both callers.
	 */
	@Autowired
	private RunInstanceService implementationService;
	/**
	 * Finds existing systems by name and version for duplicate detection and loaded flags, and
	 * creates the new system row during import.
	 */
	@Autowired
	private ModelingSystemService modelingSystemService;

	/**
	 * Used only to re-read each backtesting metric program in full by its surrogate key before
	 * export.
	 */
	@Autowired
	private MipProgramService mipProgramService;
	
	/**
	 * Creates a new instance with the specified JDBC and transaction managers.
	 *
	 * @param dataSourceProvider
	 * @param transactionManager
	 */
	@Autowired
	protected ModelingSystemExportImportServiceImpl(DataSourceProvider dataSourceProvider,
			PlatformTransactionManager transactionManager) {
		// The base class keeps both collaborators; importModelingSystem later opens and commits
		// its own transaction through this.transactionManager.
		super(dataSourceProvider, transactionManager);
	}
	

	/**
	 * @param sourceRunInstanceId
	 * @param modelingSystemRep						The modeling system summary information
	 * @param exportName                            The name to use for the export; this can be different from the modeling system name and version.
	 * @param copyToImportArea    	Flag to indicate whether to copy exported data to the import area immediately.
	 * @param includePostExecProgram	Flag to indicate whether to also export the post execution program.
	 */
	@Override
	public ExportResponseRep exportModelingSystem(@Nonnull Integer sourceRunInstanceId, @Nonnull ModelingSystemRep modelingSystemRep,
			@Nullable final String exportName, boolean copyToImportArea, boolean includePostExecProgram, boolean replace) throws MimException {
		// Validate that a source run instance was given and exists
		if (sourceRunInstanceId == null) {
			// A missing id and an unknown id both produce BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC
			// inside the same "cannot be published" wrapper, differing only in the reason text.
			throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
					MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),
							Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportModelingSystem.RunInstanceIdMissing.txt")));
		}

		RunInstanceRep sourceRunInstance = null;
		try {
			sourceRunInstance = this.implementationService.getRunInstance(sourceRunInstanceId);
		}
		catch (MimNotFoundException mnfe) {
			// The not-found case is reported as a bad request rather than a 404, since the id came
			// from the caller's export spec.
			throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
					MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),
							Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportModelingSystem.RunInstanceNotFound.txt")));
		}


		// The rep may be null, so the three fields are read null-safely and passed to
		// validateExportModelingSystem, which checks them before any file is touched.
		String systemName = modelingSystemRep != null ? modelingSystemRep.getName() : null;
		String systemVersion = modelingSystemRep != null ? modelingSystemRep.getEntityVersion() : null;
		String systemDescription = modelingSystemRep != null ? modelingSystemRep.getDescription() : null;
		// The default name is the trimmed name and version joined with no separator, e.g. name "
		// Credit " and version "2.1" give "Credit2.1".
		final String defaultExportName = this.validateExportModelingSystem(systemName, systemVersion, systemDescription);
		// A null, empty or whitespace-only export name falls back to the default; any other value
		// is used as given.
		final String exportNameToUse = StringUtils.isNotBlank(exportName) ? exportName : defaultExportName;

		// Maps each export type to the surrogate keys (getSk) of the entities to write; optional
		// types are added only when the run instance has them.
		Map<ExportDataType, List<Integer>> ids = new HashMap<ExportDataType, List<Integer>>();

		// The evaluation map goes in first and the scoring map second, each only when present. The
		// modelGroupMap key is always put, so with neither map the export helper still receives an
		// empty list for it.
		List<Integer> modelGroupMaps = new ArrayList<Integer>();
		ModelGroupMapRep modelGroupMapping = sourceRunInstance.getModelGroupMap();
		if (modelGroupMapping != null) {
			modelGroupMaps.add(modelGroupMapping.getSk());
		}
		modelGroupMapping = sourceRunInstance.getScoringModelGroupMap();
		if (modelGroupMapping != null) {
			modelGroupMaps.add(modelGroupMapping.getSk());
		}
		ids.put(ExportDataType.modelGroupMap, modelGroupMaps);

		// include the optional post process methods
		Collection<MipProgramRep> postprocessMethods = sourceRunInstance.getPostProcessMethods();
		if (CollectionUtils.isNotEmpty(postprocessMethods)) {
			List<Integer> ppmIds = new ArrayList<Integer>(postprocessMethods.size());
			for (MipProgramRep ppmRep : postprocessMethods) {
				ppmIds.add(ppmRep.getSk());
			}
			ids.put(ExportDataType.postProcessMethod, ppmIds);
		}

		// include the optional pre execution program
		Integer programId = sourceRunInstance.getPreExecutionProgramId();
		// Arrays.asList yields a fixed-size one-element list; the map stores it as is.
		if (programId != null) {
			List<Integer> preExecution = Arrays.asList(programId);
			ids.put(ExportDataType.preExecutionProgram, preExecution);
		}

		// include the optional post execution program
		if (includePostExecProgram) {
			// The post-execution program is exported only when the caller asked for it; otherwise
			// its id is ignored even if the run instance has one, and programId is simply reused
			// as scratch.
			programId = sourceRunInstance.getPostExecutionProgramId();
			if (programId != null) {
				List<Integer> postExecution = Arrays.asList(programId);
				ids.put(ExportDataType.postExecutionProgram, postExecution);
			}
		}

		// include the optional mitigation map
		Integer mitigationMapId = sourceRunInstance.getMitigationMapId();
		// Only one mitigation map id is exported, wrapped in a single-element list.
		if (mitigationMapId != null) {
			List<Integer> mitMapId = Arrays.asList(mitigationMapId);
			ids.put(ExportDataType.mitigationMap, mitMapId);
		}

		// include the optional computed methods
		Collection<MipProgramRep> computedMethods = sourceRunInstance.getComputedMethods();
		// Computed methods follow the same pattern as post-process methods: keys in iteration
		// order, plus the collection handed to the helper as a sequence.
		if (CollectionUtils.isNotEmpty(computedMethods)) {
			List<Integer> cmIds = new ArrayList<Integer>(computedMethods.size());
			for (MipProgramRep cmRep : computedMethods) {
				cmIds.add(cmRep.getSk());
			}
			ids.put(ExportDataType.computedMethod, cmIds);
		}
		
		// include the optional cash flow analysis
		Map<ExportDataType, List<?>> noIds = null;
		// Cash flow analysis and backtesting configuration travel as whole reps in noIds instead
		// of as keys. noIds stays null when neither is present and is passed to createExportHelper
		// as null.
		CashFlowAnalysisRep cashFlowAnalysis = sourceRunInstance.getCashFlowAnalysis();
		if (cashFlowAnalysis != null) {
			noIds = new HashMap<ExportDataType, List<?>>();
			ArrayList<CashFlowAnalysisRep> cfaReps = new ArrayList<CashFlowAnalysisRep>();
			cfaReps.add(cashFlowAnalysis);
			noIds.put(ExportDataType.cashFlowAnalysis, cfaReps);
		}
		
		// include the optional backtesting metrics configuration
		BacktestingMetricsConfigRep backtestingMetricsConfigRep = sourceRunInstance.getBacktestingMetrics();
		// Each metric program on the run instance's backtesting configuration is re-read through
		// mipProgramService by its key, and the list on that same config rep is replaced with the
		// re-read reps before export.
		if (backtestingMetricsConfigRep != null) {
			List<MipProgramRep> metricsPrograms = backtestingMetricsConfigRep.getMetrics();
			if (CollectionUtils.isNotEmpty(metricsPrograms)) {
				List<MipProgramRep> completePrograms = new ArrayList<MipProgramRep>(metricsPrograms.size());
				for (MipProgramRep programRep : metricsPrograms) {
					MipProgramRep completeProgram = mipProgramService.getProgramRep(programRep.getSk());
					completePrograms.add(completeProgram);
				}
				backtestingMetricsConfigRep.setMetrics(completePrograms);
			}
			// noIds is created lazily here too, because the cash flow branch above may not have
			// run.
			if (noIds == null) {
				noIds = new HashMap<ExportDataType, List<?>>();
			}
			ArrayList<BacktestingMetricsConfigRep> cfaReps = new ArrayList<BacktestingMetricsConfigRep>();
			cfaReps.add(backtestingMetricsConfigRep);
			noIds.put(ExportDataType.backtestingMetricsConfig, cfaReps);
		}
		
		ExportResponseRep statusRep = new ExportResponseRep();

		// The existence check, the stale file removal, the export write and the optional copy run
		// under one lock. checkIfExportImportFileExists with replace false lists the export
		// directory and throws EXPORT_FILE_EXISTS on a match. With replace true it only checks the
		// import area and never rejects an export.
		synchronized (this) {

			// Check to see if the export file already exists
			this.checkIfExportImportFileExists(exportNameToUse, true, replace);

			// The duplicates container is handed to the helper for the whole export; it is not
			// read again in this method.
			DuplicateExportEntityContainer duplicatesMap = new DuplicateExportEntityContainer();
			MipDataExportHelper exportHelper = this.createExportHelper(ids, ImportDataContentType.modelingSystem, duplicatesMap, noIds);

			// Besides the key lists, the helper receives the run instance's own post-process and
			// computed method collections.
			exportHelper.setPostprocessMethodSequence(sourceRunInstance.getPostProcessMethods());
			exportHelper.setComputedMethodSequence(sourceRunInstance.getComputedMethods());

			// One hostname and one timestamp are taken here and passed to both the summary and
			// exportEntities, so the summary and the exported data carry the same export time.
			String exportHostname = ExportImportLogGenerator.getHostname();
			Timestamp dateTimeExported = new Timestamp(System.currentTimeMillis());

			// Without a rep no summary is written; validation above has already rejected an empty
			// name and version.
			if (modelingSystemRep != null) {
				exportHelper.createModelingSystemSummary(modelingSystemRep.getName(), modelingSystemRep.getEntityVersion(),
						modelingSystemRep.getDescription(), dateTimeExported, this.getUserId(), this.getUserDisplayName(),
						this.getWorkingWorkGroup(), exportHostname);
			}

			String logFilename = null;
			String logFilepath = null;
			String logFilePathAndName = null;
			// The composed zip name is also the name removed during failure cleanup, so it must
			// match what exportEntities writes for exportNameToUse.
			String newFilename = DataExportImportUtil.composeFilename(exportNameToUse, ImportDataContentType.modelingSystem.fileExtension);
			try {
				// Any existing zip with the same name in the export area's modeling_systems folder
				// is deleted before writing. This is how replace=true overwrites, since the
				// earlier check does not reject in that case.
				String filePath = this.directoryService.getSubDirPath(this.directoryService.getDirPath(DirectoryType.DATA_EXPORT), "modeling_systems");
				List<SASFile> files = this.directoryService.getDirectoryContent(filePath);
				String existingFilename = isFileInList(newFilename, files);
				if (existingFilename != null) {
					this.directoryService.deleteFile(filePath, existingFilename);
				}

				// Writes the entities for this workgroup and timestamp using the current object
				// mapper; the second argument is passed as null.
				exportHelper.exportEntities(exportNameToUse, null, this.getWorkingWorkGroup(), dateTimeExported, this.currentMipObjectMapper);

				// A failure while writing the log is logged with its cause and rethrown as
				// MimDataExportException. The outer catch then deletes the zip just written and
				// rethrows that exception unchanged.
				ModelingSystemExportImportLogGenerator logGen = new ModelingSystemExportImportLogGenerator(this.directoryService);
				try {
					logFilename = logGen.writeExportLog(exportNameToUse, exportHelper);

					// The log directory is resolved only after writeExportLog returns, so
					// logFilepath is still null if writing the log itself failed.
					logFilepath =
							this.directoryService.getSubDirPath(this.directoryService.getDirPath(DirectoryType.DATA_EXPORT), "modeling_systems", "logs");
					logFilePathAndName = this.directoryService.getSubDirPath(logFilepath, logFilename);
				}
				catch (Exception e) {
					logger.error(String.format("Exception encountered writing modeling system export log for %s", exportNameToUse), e);
					throw new MimDataExportException(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportLogWriteFailed.txt"));
				}
			}
			catch (Exception e1) {
				// if data export fails, remove the modeling system zip file and the log
				try {
					// Cleanup re-resolves the export folder and deletes the zip only if it exists.
					// Each cleanup step has its own try, so a failure there only logs a warning
					// and the original error still decides what is thrown.
					String filePath = this.directoryService.getSubDirPath(this.directoryService.getDirPath(DirectoryType.DATA_EXPORT), "modeling_systems");
					if (this.directoryService.doesFileExist(filePath, newFilename)) {
						this.directoryService.deleteFile(filePath, newFilename);
					}
				}
				catch (Exception e3) {
					logger.warn(
							String.format("Exception encountered trying to remove modeling system export zip file for %s. %s", exportNameToUse, e3.getMessage()));
				}
				// logFilename is non-empty only when writeExportLog returned, i.e. only then is
				// there a log file to remove.
				if (StringUtils.isNotEmpty(logFilename)) {
					try {
						this.directoryService.deleteFile(logFilepath, logFilename);
					}
					catch (Exception e) {
						logger.warn(
								String.format("Exception encountered trying to delete modeling system export log for %s. %s", exportNameToUse, e.getMessage()));
					}
				}
				// Error mapping: an export exception is rethrown as is, a file permission failure
				// becomes a PERMISSION error, and every other exception becomes a generic export
				// internal error whose cause is not passed on.
				if (e1 instanceof MimDataExportException) {
					throw (MimDataExportException)e1;
				}
				else if (e1 instanceof FilePermissionException) {
					throw new MimPermissionException(MimErrorType.PERMISSION,
							Messages.getString("DataExportImportServiceImpl.InsufficientAuthorizationToExportData.txt"));
				}
				else {
					throw new MimDataExportException(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportInternalError.txt"));
				}
			}

			// Runs only after a successful export and copies the same composed zip from the export
			// area to the import area's modeling_systems folder for the current workgroup.
			if (copyToImportArea) {
				String filenameToUse = DataExportImportUtil.composeFilename(exportNameToUse, ImportDataContentType.modelingSystem.fileExtension);
				this.directoryService.copyServerFile(filenameToUse, this.getWorkingWorkGroup(), DirectoryType.DATA_EXPORT, "modeling_systems",
						DirectoryType.DATA_IMPORT, "modeling_systems", true);
			}
			statusRep.setLogFilename(logFilePathAndName);
			// getBaseName drops the folder and the extension, so the response's log name is the
			// form that getLogFile expects.
			statusRep.setLogName(FilenameUtils.getBaseName(logFilename));
			statusRep.setExportName(exportNameToUse);
		}
		return statusRep;
	}


	/* (non-Javadoc)
	 * @see com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemExportImportService#importModelingSystem(java.lang.String, java.lang.String, com.ralnoro.risk.modimp.services.exportimport.DataProvider)
	 */
	@Override
	public ImportResponseRep importModelingSystem(String importName, String filename, DataProvider dataProvider) throws MimException {
		// The data-importer role is checked before any file is read or any row is created.
		if (!SecurityUtils.isDataImporter()) {
			throw new MimPermissionException(MimErrorType.PERMISSION,
					Messages.getString("ModelingSystemExportImportServiceImpl.Error.NoPermissionToImportData.txt"));
		}

		MipDataImportHelper importHelper = null;
		String systemName = null;
		String systemVersion = null;
		Integer createdModelingSystemId = null;
		List<ImportDataValidationRep> importValidations = null;
		String logFilename = null;
		String logFilepath = null;
		String logFilePathAndName = null;

		ModelingSystemSummaryRep summary = this.importModelingSystemForPreview(importName, filename, dataProvider);

		ImportResponseRep statusRep = new ImportResponseRep();
		boolean hadFunctionSets;

		synchronized (this) {

			// Checked again inside the lock; a null summary means the zip held no modeling system
			// summary and is reported as a CONFLICT cross-type import.
			if (summary == null) {
				throw new MimDataImportException(HttpStatus.CONFLICT, MimErrorType.CROSS_TYPE_IMPORT,
						MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ImportInvalidData.fmt"), filename));
			}
			// A summary without a valid modeling system is rejected with a 500 INVALID_IMPORT_DATA
			// error wrapped in the common "message with reason" format.
			if (!summary.hasValidModelingSystem()) {
				logger.debug(String.format("Invalid import data %s", importName));
				throw new MimDataImportException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INVALID_IMPORT_DATA,
						MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"),
								Messages.getString("DataExportImportController.Error.DataCannotBeImported.txt"),
								MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.ImportInvalidData.fmt"), importName)));
			}

			List<String> createdContent = null;
			systemName = summary.getName();
			systemVersion = summary.getEntityVersion();

			// Check for an existing modeling system; if found, the import is rejected
			ModelingSystemRep existingModelingSystemRep = this.modelingSystemService.getModelingSystem(systemName, systemVersion, false);
			// A system with the same name and version is never replaced. The import fails with
			// CONFLICT and MODELING_SYSTEM_ALREADY_LOADED, and the message names the existing
			// system's label and a remedy.
			if (existingModelingSystemRep != null) {
				throw new MimDataImportException(HttpStatus.CONFLICT, MimErrorType.MODELING_SYSTEM_ALREADY_LOADED,
						MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBeLoaded.fmt"),
								MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemAlreadyLoaded.fmt"),
										existingModelingSystemRep.getLabel())),
						Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemAlreadyLoadedRemedy.txt"));
			}

			ModelingSystemRep createdModelingSystemRep = null;
			// Set true only when function set files were written, so the catch block knows whether
			// a function set directory must be removed.
			hadFunctionSets = false;
			// Every database write from creating the system row to setting the loaded flag shares
			// this transaction. Files and directories written meanwhile are outside it, which is
			// why the catch block removes them by hand.
			TransactionDefinition def = new DefaultTransactionDefinition();
			TransactionStatus status = this.transactionManager.getTransaction(def);
			try {
				// Duplicate modeling system check was already done, ok to create it here.
				createdModelingSystemRep = this.modelingSystemService.createModelingSystem(summary);
				// The new key is kept outside the try so the post-commit check and the response
				// can use it.
				createdModelingSystemId = createdModelingSystemRep.getSk();

				// Uses the filename stored by the preview for file-based providers. Otherwise it
				// derives one from the import name, treating the source as MRM when the provider's
				// source system equals "mrm" ignoring case.
				String importFilename = summary.getExportFilename();
				if (StringUtils.isEmpty(importFilename)) {
					boolean fromMrm = false;
					String sourceName = summary.getSourceSystem();
					if (StringUtils.isNotEmpty(sourceName)) {
						fromMrm = sourceName.toLowerCase().equals("mrm");
					}
					importFilename = getFilename(importName, fromMrm);
				}

				// Unpacks the import using the raw data carried by the summary, for the modeling
				// system content type.
				importHelper = this.unpackageImportData(importName, importFilename, dataProvider,
						ImportDataContentType.modelingSystem, summary.getRawData());
				// Ties the unpacked entities to the newly created modeling system before any of
				// them is created.
				importHelper.updateModelingSystems(createdModelingSystemRep);

				// handle any hidden entities
				createdContent = handleHiddenContent(importHelper);

				// Handle function sets for the modeling system
				hadFunctionSets = handleModelingSystemFunctionSetContent(importHelper, createdModelingSystemRep);

				// Logs the unpacked import data under the import name before entities are created.
				this.logImportData(importName, importHelper);

				// Filled by resolveModelGroups and importMitigationMaps, and read by
				// importModelGroups and importMitigationMethods.
				List<String> newImportedModelGroupNames = new ArrayList<String>();
				List<MipProgramRep> newImportedMitigationMethods = new ArrayList<MipProgramRep>();

				// Resolve the models and model groups of the model group maps up front
				this.resolveModels(importHelper);
				// Models are created and swapped into the model groups first; then the groups
				// named in the map entries are created and swapped into the maps.
				this.resolveModelGroups(importHelper, newImportedModelGroupNames);

				// Only post-process methods get an explicit program type; the other three program
				// kinds pass null.
				this.importPrograms(importHelper, ExportDataType.postProcessMethod, MipProgramType.postProcessMethod);
				this.importPrograms(importHelper, ExportDataType.preExecutionProgram, null);
				this.importPrograms(importHelper, ExportDataType.postExecutionProgram, null);
				this.importPrograms(importHelper, ExportDataType.computedMethod, null);


				// Runs after resolveModelGroups, so map entries already point at the created model
				// groups.
				this.importModelGroupMaps(importHelper);

				// Model groups were resolved above; pass the names of the newly imported model groups
				this.importModelGroups(importHelper, newImportedModelGroupNames, null);

				// Maps first, so the mitigation methods they collect into
				// newImportedMitigationMethods can be imported next.
				this.importMitigationMaps(importHelper, newImportedMitigationMethods);
				this.importMitigationMethods(importHelper, newImportedMitigationMethods);

				// Time bucket schemes are imported before cash flow analyses and backtesting
				// configurations, which come last.
				this.importTimeBucketSchemes(importHelper);
				this.importCashFlowAnalyses(importHelper);
				this.importBacktestingMetricsConfigurations(importHelper);
				
				Timestamp now = new Timestamp(System.currentTimeMillis());
				RiskUser user = RiskSessionHolder.getSession().getUser();
				// The update time, updating user and loaded flag are written after all content is
				// imported, so the modeling system is loaded only once every entity is. The session
				// user is used here, so a session must be present.
				String sql = "update modeling_system set updated_dttm = ?, updated_user_id = ?, loaded_flg = ? " +
						"where modeling_system_sk = ?";
				// Positional parameters in order: timestamp, user name, loaded flag true, and the
				// new system's key.
				this.jdbcTemplate.update(sql, now,
						user.getName(), true,
						createdModelingSystemRep.getSk());

				// The status list the helper built while importing becomes the response's
				// validations after commit.
				importValidations = importHelper.getImportStatusList();

				ModelingSystemExportImportLogGenerator logGen = new ModelingSystemExportImportLogGenerator(this.directoryService);
				try {
					// The import log records one timestamp taken here with the user's display name
					// and workgroup.
					logFilename = logGen.writeImportLog(importName, importHelper, new Timestamp(System.currentTimeMillis()), this.getUserDisplayName(),
							this.getWorkingWorkGroup());

					logFilepath = this.directoryService.getSubDirPath(this.directoryService.getDirPath(DirectoryType.DATA_IMPORT), "modeling_systems", "logs");
					logFilePathAndName = this.directoryService.getSubDirPath(logFilepath, logFilename);
				}
				catch (Exception e) {
					// A log write failure aborts the whole import: the exception thrown here
					// reaches the outer catch, which rolls back the transaction.
					logger.error(String.format("Exception encountered writing modeling system import log for %s. %s", importName, e.getMessage()));
					throw new MimDataImportException(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ImportLogWriteFailed.txt"));
				}

				// Commit happens only after every entity and the log are written, so a failure at
				// any earlier step leaves no modeling system row behind.
				this.transactionManager.commit(status);
			}
			catch (Exception e) {
				// Rollback comes first. File cleanup follows in order: the log, hidden content
				// directories, content package directories named in the exception, then function
				// set directories.
				logger.error("Import data error:", e);
				this.transactionManager.rollback(status);

				// if import fails, remove the log
				if (StringUtils.isNotEmpty(logFilename)) {
					try {
						this.directoryService.deleteFile(logFilepath, logFilename);
					}
					catch (Exception e1) {
						logger.warn(String.format("Exception encountered trying to delete modeling system import log for %s. %s", importName, e1.getMessage()));
					}
				}

				// and remove the content directory
				if (CollectionUtils.isNotEmpty(createdContent)) {
					// createdContent holds the content directories made by handleHiddenContent; it
					// is null if the failure came before that call.
					for (String contentDirName : createdContent) {
						contentPackageService.removeContentDirectory(contentDirName);
					}
				}

				// if content packages failed to unpack or install, remove the content package directories
				if (e instanceof MimDataImportException && ((MimDataImportException)e).getErrorType() == MimErrorType.CONTENT_UNPACKING_FAILED
						&& CollectionUtils.isNotEmpty(((MimDataImportException)e).getDetails())) {
					// For CONTENT_UNPACKING_FAILED the exception's details list the package
					// directories to remove. clearDetails empties that list so the rethrown
					// exception no longer carries them.
					for (String contentDirName : ((MimDataImportException)e).getDetails()) {
						this.contentPackageService.removeContentDirectory(contentDirName);
					}
					((MimDataImportException)e).clearDetails();
				}

				// Remove any function set data that may have been copied
				if (hadFunctionSets) {
					// Removes function set files written by handleModelingSystemFunctionSetContent
					// for the new system.
					this.directoryService.deleteModelingSystemFunctionSetDirectory(createdModelingSystemRep);
				}

				// if function sets failed to unpack or copy, remove the function set directories
				if (e instanceof MimDataImportException && ((MimDataImportException)e).getErrorType() == MimErrorType.FUNCTION_SET_UNPACKING_FAILED) {
					// Also removes the function set directory when unpacking or copying function
					// sets itself failed, even though hadFunctionSets is still false in that case.
					this.directoryService.deleteModelingSystemFunctionSetDirectory(createdModelingSystemRep);
				}

				// Error mapping mirrors export: import exceptions are rethrown unchanged,
				// permission failures become PERMISSION, and anything else becomes a generic
				// modeling system load error.
				if (e instanceof MimDataImportException) {
					throw (MimDataImportException)e;
				}
				else if (e instanceof FilePermissionException) {
					throw new MimPermissionException(MimErrorType.PERMISSION,
							Messages.getString("DataExportImportServiceImpl.InsufficientAuthorizationToImportData.txt"));
				}
				else {
					throw new MimDataImportException(Messages.getString("ExportImportServiceImpl.Error.InternalErrorModelingSystemLoad.txt"));
				}
			}
			// Runs after commit and outside the transaction, so a failure here leaves the imported
			// system in place.
			if (summary != null && summary.getSourceMipRelease().equals("2.3")) {
				// when an imported modeling system is of source version 2.3, check the model group map for risk objects
				this.inventoryService.checkModelGroupRiskObjectsInModelingSystem(createdModelingSystemId);
			}
			if (importValidations != null) {
				statusRep.addFromValidations(importValidations);
			}
			statusRep.setLogFilename(logFilePathAndName);
			statusRep.setCreatedId(createdModelingSystemId);
			if (logFilename != null) {
				// Drops the last four characters, e.g. "MySys.log" becomes "MySys", the form
				// getLogFile turns back into a file name by adding ".log".
				statusRep.setLogName(logFilename.substring(0, logFilename.length() - 4));
			}
		}

		return statusRep;
	}

	
	/**
	 * Returns true only when the helper lists function sets and the zip actually holds function
	 * set entries; otherwise nothing is written and false is returned.
	 */
	private boolean handleModelingSystemFunctionSetContent(MipDataImportHelper importHelper, ModelingSystemRep modelingSystemRep) {
		List<String> functionSetNames = importHelper.getFunctionSets();
		if (CollectionUtils.isNotEmpty(functionSetNames)) {
			// The unzipper here is built without a content type and pulls the function set entries
			// and their checksums from the same zip bytes the helper holds.
			DataImportUnzipper unzipper = new DataImportUnzipper(this.currentMipObjectMapper, null);
			Map<String, byte[]> importingFunctionSets = unzipper.extractLikeDataFromZipStream(importHelper.getImportZipData(), "",
					"functions");
			Map<String, String> checksums = unzipper.getChecksums(importHelper.getImportZipData());
			if (MapUtils.isNotEmpty(importingFunctionSets)) {
				// The helper gets the entry bytes, the checksums, the set names and the workgroup;
				// setModelingSystemRep must come before writeContentForImport so the files land
				// under the new system.
				FunctionSetExportImportHelper functionSetHelper = new FunctionSetExportImportHelper(importHelper.getContentType(), directoryService,
						importingFunctionSets, checksums, importHelper.getFunctionSets(), getWorkingWorkGroup());
				functionSetHelper.setModelingSystemRep(modelingSystemRep);
				functionSetHelper.writeContentForImport();
				return true;
			}
		}
		return false;
	}


	/**
	 * Every path returns the name composed from the import name and the modeling system extension.
	 * For non-MRM sources it also queries the import area first and only logs an exception from
	 * that check.
	 */
	private String getFilename(String importName, boolean fromMrm) throws MimException {

		String existingFileName = DataExportImportUtil.composeFilename(importName, ImportDataContentType.modelingSystem.fileExtension);

		// for MRM imports, return the name right away
		if (fromMrm) {
			return existingFileName;
		}

		String filePathAndName =
				this.directoryService.getFastSubDirPath(this.directoryService.getDirPath(DirectoryType.DATA_IMPORT), "modeling_systems");
		try {
			this.directoryService.doesFileExist(filePathAndName, existingFileName);
		}
		catch (Exception e) {
			logger.error(String.format("Exception encountered checking if import file for %s exists.", importName), e);
		}
		return existingFileName;

	}

	/**
	 * Callers pass the log name without extension, as set by setLogName, and ".log" is appended to
	 * find the file under modeling_systems/logs.
	 */
	@Override
	public FilerefServiceInterface getLogFile(String fileName, DirectoryType dirType) {
		// logs are saved off with the filename as the log name
		return this.directoryService.getLogFile(fileName, dirType, "modeling_systems", "logs", fileName + ".log");
	}

	/**
	 * Import the provided zip into summary data and return it.
	 *
	 * This is intended to be used for reading the data in order to give the user a preview later. No files are uploaded or created at this stage.
	 *
	 * @param importName                   The given name of the file to import
	 * @param importModelingSystemFilename The provided location of the zip file on the server
	 * @return The system summary built from the zip file data
	 */
	@Override
	public ModelingSystemSummaryRep importModelingSystemForPreview(String importName, String importModelingSystemFilename,
			DataProvider importDataProvider) {
		// Extract the modeling system summary from within the import zip file 
		ModelingSystemSummaryRep summaryModelingSystemRep = null;
		// For a file-based provider the import name is resolved in the import area;
		// checkIfExportImportFileExists throws IMPORT_FILE_NOT_EXIST if it is missing. Any other
		// provider is asked for data under the import name itself.
		if (importDataProvider instanceof FileBasedImportDataProvider) {
			String existingFilename = this.checkIfExportImportFileExists(importName, false, false);
			summaryModelingSystemRep = this.extractModelingSystemSummary(importName, existingFilename, importDataProvider, null, null);
			summaryModelingSystemRep.setExportFilename(existingFilename);
		}
		else {
			summaryModelingSystemRep = this.extractModelingSystemSummary(importName, importName, importDataProvider, null, null);
		}

		// Copies the loaded flag of any existing system with the same name and version onto the
		// summary, so a preview shows whether the import would be a duplicate.
		if (summaryModelingSystemRep != null) {
			// Check to see if the current (associated with the user's workgroup) modeling system is the target of a duplicate import
			ModelingSystemRep loadedModelingSystemRep =
					this.modelingSystemService.getModelingSystem(summaryModelingSystemRep.getName(), summaryModelingSystemRep.getEntityVersion(), false);
			if (loadedModelingSystemRep != null) {
				summaryModelingSystemRep.setLoaded(loadedModelingSystemRep.isLoaded());
			}

			return summaryModelingSystemRep;
		}
		else {
			// A null summary means the zip held no modeling system summary; the error names the
			// given filename.
			throw new MimDataImportException(HttpStatus.CONFLICT, MimErrorType.CROSS_TYPE_IMPORT,
					MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ImportInvalidData.fmt"),
							importModelingSystemFilename));
		}
	}

	/**
	 * @param importModelingSystemName The name of the import file containing the modeling system data.
	 * @param loadedModelingSystemId   The id of the loaded modeling system that is to be compared to the import.
	 * @return A list of comparison entries.
	 */
	@Override
	public List<RepComparisonRep> compareModelingSystems(String importModelingSystemName, Integer loadedModelingSystemId) throws MimException {
		// load current modeling system rep
		ModelingSystemRep loadedModelingSystemRep = this.modelingSystemService.getModelingSystem(loadedModelingSystemId, true);

		// load import modeling system rep
		MipDataImportHelper importHelper =
				this.unpackageImportData(importModelingSystemName, this.getFilename(importModelingSystemName, false), ImportDataContentType.modelingSystem);

		// Compares a loaded system with an import file. The import is unpacked from the file that
		// getFilename composes, and a zip without a modeling system summary is rejected as a
		// CONFLICT cross-type import.
		if (importHelper.getModelingSystemSummary() == null) {
			throw new MimDataImportException(HttpStatus.CONFLICT, MimErrorType.CROSS_TYPE_IMPORT,
					MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ImportInvalidData.fmt"), importModelingSystemName));
		}
		
		// If the modeling system has hidden model groups, then
		// we must extract and unpack them to compare the associated hidden model group content.
		List<ModelGroupRep> hiddenModelGroupReps = new ArrayList<ModelGroupRep>();
		// Hidden model groups carry their own content packages, so only those are collected for
		// package content comparison.
		Collection<ModelGroupRep> importingModelGroups = importHelper.getModelGroups();
		for (ModelGroupRep modelGroup : importingModelGroups) {
			if (modelGroup.isHidden()) {
				hiddenModelGroupReps.add(modelGroup);
			}
		}
		
		Map<String,PackageContentComparator> packageContentComparators = null;
		if (hiddenModelGroupReps.size() > 0) {
			packageContentComparators = new HashMap<String,PackageContentComparator>();
			
			byte[] importZipData = importHelper.getImportZipData();
			// Loop through hidden model groups and unpack/compare their content
			for (ModelGroupRep hiddenModelGroup : hiddenModelGroupReps) {
				// The identifier is name and version joined with no separator, e.g. "pkg" and
				// "1.0" give "pkg1.0". It is both the key in the comparator map and the prefix
				// used to pull that package's entries from the zip.
				String packageIdentifier = hiddenModelGroup.getContentPackageName() + hiddenModelGroup.getContentPackageVersion();
				String packageDirName = DataExportImportUtil.composeContentDirName(hiddenModelGroup.getContentPackageName(), hiddenModelGroup.getContentPackageVersion());
				Map<String,byte[]> groupContentMap = extractContentPackageData(packageIdentifier,importZipData);
				// Each comparator gets the package's zip entries and the directory name of the
				// matching installed package, so import and installed content can be compared.
				PackageContentComparator contentComparator = new PackageContentComparator(this.contentPackageService,packageIdentifier,packageDirName,ContentPackageType.blackBoxModelGroup,
						ImportDataContentType.modelingSystem,groupContentMap);
				packageContentComparators.put(packageIdentifier,contentComparator);
			}
		}
		
		
		// Extract the function set data for import modeling system, if applicable
		List<String> functionSetNames = importHelper.getFunctionSets();
		Map<String,byte[]> importingFunctionSetData = null;
		// Importing function set data is extracted only when the import lists function sets;
		// otherwise it stays null.
		if (CollectionUtils.isNotEmpty(functionSetNames)) {
			importingFunctionSetData = extractFunctionSetData(importModelingSystemName, importHelper.getImportZipData());
		}

		Collection<ModelGroupMapRep> importingModelGroupMaps = importHelper.getModelGroupMaps();
		ModelGroupMapRep importModelGroupMapRep = null;
		ModelGroupMapRep importScoringModelGroupMapRep = null;
		// Each map is classed as evaluation or scoring. If the import held several of one kind,
		// the last one iterated is the one compared.
		for (ModelGroupMapRep importModelGroupMap : importingModelGroupMaps) {
			if (importModelGroupMap.isEvaluation()) {
				importModelGroupMapRep = importModelGroupMap;
			}
			else if (importModelGroupMap.isScoring()) {
				importScoringModelGroupMapRep = importModelGroupMap;
			}
		}

		ModelGroupMapRep modelingSystemModelGroupMapRep = loadedModelingSystemRep.getEntities().getModelGroupMap();
		ModelGroupMapRep modelingSystemScoringModelGroupMapRep = loadedModelingSystemRep.getEntities().getScoringModelGroupMap();

		String loadedModelingSystemLabel = loadedModelingSystemRep.getLabel();
		RepComparisonLog<RepComparisonLogEntry> comparisonLog = new RepComparisonLog<RepComparisonLogEntry>(importModelingSystemName, loadedModelingSystemLabel);
		ModelGroupMapRepComparator comparator = new ModelGroupMapRepComparator(loadedModelingSystemLabel, importModelingSystemName);
		
		if (packageContentComparators != null) {
			comparator.setPackageContentComparatorsMap(packageContentComparators);
		}
		// Commenting is enabled on both model group map comparators before they run.
		comparator.setCommenting(true);

		// Extract function set data for the currently loaded modeling system
		functionSetNames = this.getLoadedModelingSystemFunctionSetNames(loadedModelingSystemRep);
		// Reads the loaded system's function set files from its function set directory; the result
		// is null when no names were found.
		Map<String,byte[]> loadedFunctionSetData = this.getLoadedFunctionSetData(functionSetNames, loadedModelingSystemRep);
		 
		// create a function set comparator to be used when comparing modeling systems for differences in function sets
		FunctionSetComparator functionSetComparator = null;
		// One function set comparator is shared by the map, post-process, computed method and
		// mitigation map comparators. It is built when either side has data, and the other side
		// may then be null.
		if (importingFunctionSetData!=null || loadedFunctionSetData!=null) {
			functionSetComparator = new FunctionSetComparator(importingFunctionSetData,loadedFunctionSetData,importHelper.getChecksums());
			comparator.setFunctionSetComparator(functionSetComparator);
		}
		

		// The evaluation maps are always compared, even when one side is null.
		comparator.compareReps(modelingSystemModelGroupMapRep, importModelGroupMapRep);
		comparisonLog = comparator.getComparisonLog();

		// scoring model group map
		if (importScoringModelGroupMapRep != null || modelingSystemScoringModelGroupMapRep != null) {
			// The scoring comparison gets a fresh comparator on the shared log, with the same
			// package and function set comparators attached.
			comparator = new ModelGroupMapRepComparator(comparisonLog, loadedModelingSystemRep.getLabel(), importModelingSystemName);
			if (packageContentComparators != null) {
				comparator.setPackageContentComparatorsMap(packageContentComparators);
			}
			
			if (functionSetComparator != null) {
				comparator.setFunctionSetComparator(functionSetComparator);
			}
			comparator.setCommenting(true);
			
			comparator.compareReps(modelingSystemScoringModelGroupMapRep, importScoringModelGroupMapRep);
		}

		// postprocess check
		MipProgramRepComparator programComparator;

		// Null collections on either side become empty lists, so the comparator always receives
		// two non-null lists; the comparison is skipped only when both are empty.
		Collection<MipProgramRep> importingPostprocessMethods = importHelper.getPostprocessMethods();
		if (CollectionUtils.isEmpty(importingPostprocessMethods)) {
			importingPostprocessMethods = new ArrayList<MipProgramRep>();
		}
		List<MipProgramRep> loadedPostprocessMethods = loadedModelingSystemRep.getEntities().getPostProcessMethods();
		if (CollectionUtils.isEmpty(loadedPostprocessMethods)) {
			loadedPostprocessMethods = new ArrayList<MipProgramRep>();
		}
		if (CollectionUtils.isNotEmpty(loadedPostprocessMethods) || CollectionUtils.isNotEmpty(importingPostprocessMethods)) {
			programComparator = new MipProgramRepComparator(comparisonLog, loadedModelingSystemRep.getLabel(), importModelingSystemName);
			if (functionSetComparator != null) {
				programComparator.setFunctionSetComparator(functionSetComparator);
			}

			programComparator.compareReps(loadedPostprocessMethods, importingPostprocessMethods);
		}

		// check computed methods
		Collection<MipProgramRep> importingComputedMethods = importHelper.getComputedMethods();
		// Computed methods follow the same rules as post-process methods: nulls become empty lists
		// and the comparison is skipped when both sides are empty.
		if (CollectionUtils.isEmpty(importingComputedMethods)) {
			importingComputedMethods = new ArrayList<MipProgramRep>();
		}
		List<MipProgramRep> loadedComputedMethods = loadedModelingSystemRep.getEntities().getComputedMethods();
		if (CollectionUtils.isEmpty(loadedComputedMethods)) {
			loadedComputedMethods = new ArrayList<MipProgramRep>();
		}
		if (CollectionUtils.isNotEmpty(loadedComputedMethods) || CollectionUtils.isNotEmpty(importingComputedMethods)) {
			programComparator = new MipProgramRepComparator(comparisonLog, loadedModelingSystemRep.getLabel(), importModelingSystemName);
			if (functionSetComparator != null) {
				programComparator.setFunctionSetComparator(functionSetComparator);
			}
			programComparator.compareReps(loadedComputedMethods, importingComputedMethods);
		}

		// pre execution program check
		MipProgramRep importingPreExecutionProgram = null;
		Collection<MipProgramRep> importingPreExecutionPrograms = importHelper.getPreExecutionPrograms();
		if (CollectionUtils.isNotEmpty(importingPreExecutionPrograms)) {
			// Only the first pre-execution program in the import's collection is compared; no
			// function set comparator is attached for this or the post-execution program.
			importingPreExecutionProgram = importingPreExecutionPrograms.toArray(new MipProgramRep[importingPreExecutionPrograms.size()])[0];
		}
		MipProgramRep loadedPreExecutionProgram = loadedModelingSystemRep.getEntities().getPreExecutionProgram();
		if (loadedPreExecutionProgram != null || importingPreExecutionProgram != null) {
			programComparator = new MipProgramRepComparator(comparisonLog, loadedModelingSystemRep.getLabel(), importModelingSystemName);
			programComparator.compareReps(loadedPreExecutionProgram, importingPreExecutionProgram);
		}

		// post execution program check
		MipProgramRep importingPostExecutionProgram = null;
		Collection<MipProgramRep> importingPostExecutionPrograms = importHelper.getPostExecutionPrograms();
		if (CollectionUtils.isNotEmpty(importingPostExecutionPrograms)) {
			// As with pre-execution programs, only the first post-execution program in the
			// import's collection is compared.
			importingPostExecutionProgram = importingPostExecutionPrograms.toArray(new MipProgramRep[importingPostExecutionPrograms.size()])[0];
		}
		MipProgramRep loadedPostExecutionProgram = loadedModelingSystemRep.getEntities().getPostExecutionProgram();
		if (loadedPostExecutionProgram != null || importingPostExecutionProgram != null) {
			programComparator = new MipProgramRepComparator(comparisonLog, loadedModelingSystemRep.getLabel(), importModelingSystemName);
			programComparator.compareReps(loadedPostExecutionProgram, importingPostExecutionProgram);
		}

		// mitigation map check
		MitigationMapRep importingMitigationMapRep = null;
		Collection<MitigationMapRep> importingMitigationMapReps = importHelper.getMitigationMaps();
		if (CollectionUtils.isNotEmpty(importingMitigationMapReps)) {
			// Only the first imported mitigation map is compared against the loaded one.
			importingMitigationMapRep = importingMitigationMapReps.toArray(new MitigationMapRep[importingMitigationMapReps.size()])[0];
		}
		MitigationMapRep loadedMitigationMap = loadedModelingSystemRep.getEntities().getMitigationMap();
		if (loadedMitigationMap != null || importingMitigationMapRep != null) {
			MitigationMapRepComparator mitigationMapComparator =
					new MitigationMapRepComparator(comparisonLog, loadedModelingSystemRep.getLabel(), importModelingSystemName);
			if (functionSetComparator != null) {
				mitigationMapComparator.setFunctionSetComparator(functionSetComparator);
			}
			mitigationMapComparator.compareReps(loadedMitigationMap, importingMitigationMapRep);
		}
		
		// cash flow analysis
		CashFlowAnalysisRep importingCashFlowAnalysis = null;
		Collection<CashFlowAnalysisRep> importingCashFlowAnalyses = importHelper.getCashFlowAnalyses();
		if (CollectionUtils.isNotEmpty(importingCashFlowAnalyses)) {
			importingCashFlowAnalysis = importingCashFlowAnalyses.toArray(new CashFlowAnalysisRep[importingCashFlowAnalyses.size()])[0];
		}

		// The loaded cash flow analysis comes from its service by system id, not from the loaded
		// rep's entities.
		CashFlowAnalysisRep loadedCashFlowAnalysis = this.cashFlowAnalysisService.getCashFlowAnalysisForModelingSystem(loadedModelingSystemId);
		if (loadedCashFlowAnalysis != null || importingCashFlowAnalysis != null) {
			CashFlowAnalysisRepComparator tbsComparator = new CashFlowAnalysisRepComparator(comparisonLog, loadedModelingSystemRep.getLabel(), importModelingSystemName);
			tbsComparator.compareReps(loadedCashFlowAnalysis, importingCashFlowAnalysis);
		}
		
		// backtesting metrics config
		BacktestingMetricsConfigRep importingBacktestingMetricsConfig = null;
		Collection<BacktestingMetricsConfigRep> importingBacktestingMetricsConfigs = importHelper.getBacktestingMetricsConfigs();
		if (CollectionUtils.isNotEmpty(importingBacktestingMetricsConfigs)) {
			importingBacktestingMetricsConfig = importingBacktestingMetricsConfigs.toArray(new BacktestingMetricsConfigRep[importingBacktestingMetricsConfigs.size()])[0];
		}

		// The loaded backtesting configuration is fetched from its service by system id with the
		// flag true; only the first imported configuration is compared.
		BacktestingMetricsConfigRep loadedBacktestingMetricsConfig = this.backtestingMetricsConfigService.getBacktestingMetricsConfigurationForModelingSystem(loadedModelingSystemId, true);
		if (loadedBacktestingMetricsConfig != null || importingBacktestingMetricsConfig != null) {
			BacktestingMetricsConfigRepComparator btmcComparator = new BacktestingMetricsConfigRepComparator(comparisonLog, loadedModelingSystemRep.getLabel(), importModelingSystemName);
			btmcComparator.compareReps(loadedBacktestingMetricsConfig, importingBacktestingMetricsConfig);
		}

		// Returns the shared log's comparisons with the flag true.
		return comparisonLog.getComparisons(true);

	}

	/**
	 * Return the names of all function sets associated with a loaded modeling system.
	 * This includes any function sets associated with models/model groups/mitigation methods/postprocess methods/computed methods.
	 * @param loadedModelingSystemRep
	 * @return
	 */
	private List<String> getLoadedModelingSystemFunctionSetNames(ModelingSystemRep loadedModelingSystemRep) {
		
		// Loop through model group maps and pick up any associated function set names
		ModelGroupMapRep modelingSystemModelGroupMapRep = loadedModelingSystemRep.getEntities().getModelGroupMap();
		// Names are collected without duplicates in first-seen order. Only one map is scanned: the
		// evaluation map when present, and the scoring map only when there is no evaluation map.
		ModelGroupMapRep modelingSystemScoringModelGroupMapRep = loadedModelingSystemRep.getEntities().getScoringModelGroupMap();
		// Stays null when the loaded system has neither an evaluation nor a scoring map.
		List<String> functionSetNames = null;  // created only when a model group map is present
		if (modelingSystemModelGroupMapRep!=null) {
			functionSetNames = new ArrayList<String>();
			for (ProductModelGroupRep productModelGroupRep : modelingSystemModelGroupMapRep.getMapEntries()) {
				if (productModelGroupRep.getModelGroup().hasFunctionSets()) {
					for (String functionSetName : productModelGroupRep.getModelGroup().getFunctionSetNames()) {
						if (!functionSetNames.contains(functionSetName)) {
							functionSetNames.add(functionSetName);
						}
					}
				}
			}
		} else if (modelingSystemScoringModelGroupMapRep!=null) {
			functionSetNames = new ArrayList<String>();
			for (ProductModelGroupRep productModelGroupRep : modelingSystemScoringModelGroupMapRep.getMapEntries()) {
				if (productModelGroupRep.getModelGroup().hasFunctionSets()) {
					for (String functionSetName : productModelGroupRep.getModelGroup().getFunctionSetNames()) {			
						if (!functionSetNames.contains(functionSetName)) {
							functionSetNames.add(functionSetName);
						}
					}
				}
			}
		}

		// Get postprocessing method function sets
		List<MipProgramRep> loadedPostprocessMethods = loadedModelingSystemRep.getEntities().getPostProcessMethods();
		// Post-process methods, computed methods and mitigation map methods then add their
		// function set names to the same list; pre- and post-execution programs are not scanned.
		if (CollectionUtils.isNotEmpty(loadedPostprocessMethods)) {
			for (MipProgramRep programRep : loadedPostprocessMethods) {
				if (programRep.hasFunctionSets()) {
					for (String functionSetName : programRep.getFunctionSetNames()) {
						if (!functionSetNames.contains(functionSetName)) {
							functionSetNames.add(functionSetName);
						}
					}
				}
			}
		}

		// check computed methods, which may also have function sets
		List<MipProgramRep> loadedComputedMethods = loadedModelingSystemRep.getEntities().getComputedMethods();
		if (CollectionUtils.isNotEmpty(loadedComputedMethods)) {
			for (MipProgramRep programRep : loadedComputedMethods) {
				if (programRep.hasFunctionSets()) {
					for (String functionSetName : programRep.getFunctionSetNames()) {			
						if (!functionSetNames.contains(functionSetName)) {
							functionSetNames.add(functionSetName);
						}
					}
				}
			}
		}

		// mitigation map check
		MitigationMapRep loadedMitigationMap = loadedModelingSystemRep.getEntities().getMitigationMap();
		// Each mitigation map entry's method contributes its function set names, skipping names
		// already in the list.
		if (loadedMitigationMap != null) {
			Collection<MitigationMapItemRep> mitMapItemReps = loadedMitigationMap.getMapEntries();
			if (CollectionUtils.isNotEmpty(mitMapItemReps)) {
				for (MitigationMapItemRep itemRep : mitMapItemReps) {
					if (itemRep.getMethod().hasFunctionSets()) {
						for (String functionSetName : itemRep.getMethod().getFunctionSetNames()) {			
							if (!functionSetNames.contains(functionSetName)) {
								functionSetNames.add(functionSetName);
							}
						}
					}
				}
			}
		}
		
		
		return functionSetNames;
	}

	/**
	 * For each name, reads the files composed with the extensions sas7bdat and sas7bndx from the
	 * loaded system's function set directory, if present, keyed by composed filename. A name with
	 * neither file adds nothing. Returns null for a null or empty name list.
	 */
	private Map<String,byte[]> getLoadedFunctionSetData(List<String> functionSetNames, ModelingSystemRep loadedModelingSystemRep) {
		Map<String,byte[]> loadedFunctionSetData = null;
		if (CollectionUtils.isNotEmpty(functionSetNames)) {
			loadedFunctionSetData = new HashMap<String,byte[]>();
			loadedFunctionSetData = new HashMap<String,byte[]>();
			String functionSetDirPath = this.directoryService.getModelingSystemFuncsDirPath(loadedModelingSystemRep);
			for (String functionSetName : functionSetNames) {
				try {
					String fullFilename = DataExportImportUtil.composeFilename(functionSetName, "sas7bdat");
					if (directoryService.doesFileExist(functionSetDirPath, fullFilename)) {
						String fullPathname = directoryService.getFastSubDirPath(functionSetDirPath, fullFilename);
						byte[] functionSetData = directoryService.readFromServerFile(fullPathname);
						loadedFunctionSetData.put(fullFilename, functionSetData);
					}
					
					fullFilename = DataExportImportUtil.composeFilename(functionSetName, "sas7bndx");
					if (directoryService.doesFileExist(functionSetDirPath, fullFilename)) {
						String fullPathname = directoryService.getFastSubDirPath(functionSetDirPath, fullFilename);
						byte[] functionSetData = directoryService.readFromServerFile(fullPathname);
						loadedFunctionSetData.put(fullFilename, functionSetData);
					}
				} catch (FilePermissionException fpe) {
					logger.error(String.format("Encountered FilePermissionException when reading loaded function set %s.", functionSetName));
				}
			}
		}
		return loadedFunctionSetData;
	}
	
	/**
	 * Pulls the entries of one hidden model group's content package from the import zip, using the
	 * package identifier for both name arguments. Any failure becomes a 500 INVALID_IMPORT_DATA
	 * error that names the package identifier.
	 */
	private Map<String,byte[]> extractContentPackageData(String importName, byte[] importZipData) {
		Map<String,byte[]> packageDataMap;
		try {
			DataImportUnzipper unzipper = new DataImportUnzipper(this.currentMipObjectMapper, ImportDataContentType.blackBoxModelGroup);
			packageDataMap = unzipper.extractLikeDataFromZipStream(importZipData, importName, importName);
		} catch (Exception e) {
			logger.error(String.format("Exception encountered unpackaging content package import data %s.", importName), e);
			throw new MimDataImportException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INVALID_IMPORT_DATA, MessageFormat.format(
							Messages.getString("ContentPackageServiceImpl.Error.ContentPackageCannotBeLoaded.fmt"), MessageFormat.format(
							Messages.getString("ContentPackageExportImportServiceImpl.Error.ImportInvalidData.fmt"), importName)));
		}
		return packageDataMap;
	}

	
	/**
	 * Pulls the function set entries from the import zip for comparison. Any failure becomes a 500
	 * INVALID_IMPORT_DATA error naming the import.
	 */
	private Map<String,byte[]> extractFunctionSetData(String importName, byte[] importZipData) {
		Map<String,byte[]> functionSetDataMap;
		try {
			DataImportUnzipper unzipper = new DataImportUnzipper(this.currentMipObjectMapper, ImportDataContentType.modelingSystem);
			functionSetDataMap = unzipper.extractLikeDataFromZipStream(importZipData, "functions", "functions");
		} catch (Exception e) {
			logger.error(String.format("Exception encountered unpackaging function set import data %s.", importName), e);
			throw new MimDataImportException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INVALID_IMPORT_DATA, MessageFormat.format(
							Messages.getString("ModelingSystemServiceImpl.Error.LoadingFunctionSets.fmt"), MessageFormat.format(
							Messages.getString("ContentPackageExportImportServiceImpl.Error.ImportInvalidData.fmt"), importName)));
		}
		return functionSetDataMap;
	}
	
	
	/**
	 * Validates the modeling system name, version and description and returns the export name
	 * built from the trimmed name and version.
	 *
	 * @param modelingSystemName
	 * @param modelingSystemVersion
	 * @param modelingSystemDescription
	 * @throws MimException
	 */
	@Override
	public String validateExportModelingSystem(String modelingSystemName, String modelingSystemVersion,
			@Nullable String modelingSystemDescription) throws MimException {
		// The not-empty checks must come first: the arguments of the length checks call length()
		// eagerly while building their messages, which needs a non-null name and version.
		ValidationHelper.validateNotEmpty(MimErrorType.INVALID_FORMAT,
				Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemNameMissingOrEmpty.txt"), modelingSystemName);
		ValidationHelper.validateNotEmpty(MimErrorType.INVALID_FORMAT,
				Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemVersionMissingOrEmpty.txt"), modelingSystemVersion);

		// Length limits apply to the untrimmed values, although the returned name is built from
		// trimmed ones.
		ValidationHelper.validateLength(MimErrorType.INVALID_FORMAT,
				MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemNameInvalidLength.fmt"),
						modelingSystemName.length(), ModelingSystemRep.NAME_MAX_LENGTH), modelingSystemName, ModelingSystemRep.NAME_MAX_LENGTH);
		ValidationHelper.validateLength(MimErrorType.INVALID_FORMAT,
				MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemVersionInvalidLength.fmt"),
						modelingSystemVersion.length(), ModelingSystemRep.VERSION_MAX_LENGTH), modelingSystemVersion, ModelingSystemRep.VERSION_MAX_LENGTH);
		// The description is optional; its length is checked only when it is non-empty.
		if (StringUtils.isNotEmpty(modelingSystemDescription)) {
			ValidationHelper.validateLength(MimErrorType.INVALID_FORMAT,
					MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemDescriptionInvalidLength.fmt"),
							modelingSystemDescription.length(), ModelingSystemRep.DESCRIPTION_MAX_LENGTH), modelingSystemDescription,
					ModelingSystemRep.DESCRIPTION_MAX_LENGTH);
		}

		return String.format("%s%s", modelingSystemName.trim(), modelingSystemVersion.trim());
	}

	/**
	 * The name must be non-empty in every case. The name pattern and the EXPORT_NAME_MAX_LENGTH
	 * limit are checked only for export files.
	 */
	@Override
	public void validateExportImportName(String exportImportName, boolean isExportFile) throws MimException {
		ValidationHelper.validateNotEmpty(MimErrorType.INVALID_FORMAT, Messages.getString("ExportImportServiceImpl.Error.ExportImportNameMissingOrEmpty.txt"),
				exportImportName);
		if (isExportFile) {
			DataExportImportUtil.validateDataExportName(exportImportName, ImportDataContentType.modelingSystem,
					Messages.getString("ModelingSystemExportImportServiceImpl.Error.FileNameInvalid.fmt"));
			ValidationHelper.validateLength(MimErrorType.INVALID_FORMAT,
					MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.FileNameHasInvalidLength.fmt"),
							exportImportName.length(), Constants.EXPORT_NAME_MAX_LENGTH), exportImportName, Constants.EXPORT_NAME_MAX_LENGTH);
		}
	}

	/**
	 * Retrieves the details about modeling systems in the data import location.
	 *
	 * @return a list containing details about modeling systems in the import location
	 * @throws MimException if any error occurs
	 */
	@Override
	public List<ModelingSystemSummaryRep> getImportFiles() throws MimException {
		// Builds one summary per readable import file. Files the user cannot read are skipped with
		// a debug message, and so are files whose summary is null.
		long startTime = System.currentTimeMillis();
		List<ImportDataFileRep> importFileReps = this.directoryService.getDataImportFiles(ImportDataContentType.modelingSystem);
		List<ModelingSystemSummaryRep> modelingSystemSummaries = new ArrayList<ModelingSystemSummaryRep>();
		for (ImportDataFileRep importFileRep : importFileReps) {
			boolean canRead = this.directoryService.canReadDataImportFile(ImportDataContentType.modelingSystem, importFileRep.getFullName());
			if (canRead) {
				ModelingSystemSummaryRep summary;
				try {
					// Reads each file through the shared file-based provider, passing its size.
					summary = this.extractModelingSystemSummary(importFileRep.getName(), importFileRep.getFullName(), fileBasedImportDataProvider,
							Long.valueOf(importFileRep.getSize()), null);
					if (summary != null) {
						// The label is built from name and version. The loaded flag is copied from
						// any existing system with the same name and version, looked up with the
						// flag true.
						summary.setLabel(ModelingSystemServiceImpl.getModelingSystemLabel(summary.getName(), summary.getEntityVersion()));
						ModelingSystemRep modelingSystemRep = this.modelingSystemService.getModelingSystem(summary.getName(), summary.getEntityVersion(), true);
						if (modelingSystemRep != null) {
							summary.setLoaded(modelingSystemRep.isLoaded());
						}
						modelingSystemSummaries.add(summary);
					}
				} catch (MimDataImportException mdie) {
					// skip files that cannot be read as modeling system import data
				}
			}
			else {
				logger.debug(String.format("User did not have read permission for modeling system import file %s.", importFileRep.getFullName()));
			}
		}
		long endTime = System.currentTimeMillis();
		long elapsedTime = endTime - startTime;
		// Logs at trace level how many files were scanned and the elapsed milliseconds.
		logger.trace("TIMING TIMING TIMING - modeling systems: " + importFileReps.size() + " files in " + elapsedTime + " msec");
		return modelingSystemSummaries;
	}

	/**
	 * Checks run in order: workgroup ownership first, then existence, then type, then status. Only
	 * runScenarios or runEconSimulation instances may be published, only when completed, and only
	 * with an evaluation model group map; the scoring map is optional.
	 */
	@Override
	public void validateExportSpec(PublishRequestRep specMap) throws MimException {
		int runInstanceId = specMap.getSourceRunInstanceId();
		try {
			workGroupService.checkWorkGroupOwnership(runInstanceId, "run_instance", "run_instance_sk");
		}
		catch (MimPermissionException mpe) {
			logger.error(String.format("Attempted to export modeling system from run instance that is not in current work group: %s", mpe.getMessage()));
			// The ownership failure is logged and rethrown unchanged, so the caller still gets the
			// permission error.
			throw mpe;
		}

		RunInstanceRep runInstance;
		try {
			runInstance = this.implementationService.getRunInstance(runInstanceId);
		}
		catch (MimNotFoundException mnfe) {
			throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
					MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),
							Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportModelingSystem.RunInstanceNotFound.txt")));
		}
		if (runInstance.getType() != RunInstanceType.runScenarios && runInstance.getType() != RunInstanceType.runEconSimulation) {
			throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
					MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),
							Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportModelingSystem.RunInstanceInvalidType.txt")));
		}
		if (runInstance.getExecutionStatus() != ExecutionStatus.completed) {
			throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
					MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),
							Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportModelingSystem.RunInstanceNotCompleted.txt")));
		}
		if (runInstance.getModelGroupMap() == null) {
			throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
					MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),
							Messages.getString("ModelingSystemExportImportServiceImpl.Error.NoModelGroupMap.txt")));
		}

	}

	/**
	 * Only the import filename is checked here: null or "" is rejected as EMPTY_NAME, while a
	 * whitespace-only name passes.
	 */
	@Override
	public void validateImportSpec(ImportRequestRep importData) {
		if (StringUtils.isEmpty(importData.getImportFilename())) {
			throw new MimBadRequestException(MimErrorType.EMPTY_NAME,
					MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBeLoaded.fmt"),
							Messages.getString("ExportImportServiceImpl.Error.ImportNameIsMissingEmpty.txt")));
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemExportImportService#validateCompareModelingSystemSpec(com.ralnoro.risk.modimp.services.modelingsystem.reps.CompareRequestRep)
	 */
	@Override
	public void validateCompareModelingSystemSpec(CompareRequestRep specMap) throws MimException {
		// Rules for a valid compare spec:
		//	1. compareImportFilename is not null/empty/blank 
		//  2. modelingSystemId refers to an existing loaded modeling system
		String importCompareNameObject = specMap.getImportFilename();
		// isBlank also rejects whitespace-only names, unlike the import spec check.
		if (StringUtils.isBlank(importCompareNameObject)) {
			throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_COMPARE_SPEC,
					MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemsCannotBeCompared.fmt"),
							Messages.getString("ModelingSystemExportImportServiceImpl.Error.CompareImportFileInvalid.txt")));
		}

		// check that the modeling system we're comparing to exists and is loaded
		int loadedModelingSystemId = specMap.getModelingSystemId();
		try {
			ModelingSystemRep loadedModelingSystemRep = modelingSystemService.getModelingSystemShallow(loadedModelingSystemId);
			// A null rep passes this check; only an existing system that is not loaded is rejected
			// as MODELING_SYSTEM_NOT_LOADED.
			if (loadedModelingSystemRep != null && !loadedModelingSystemRep.isLoaded()) {
				throw new MimBadRequestException(MimErrorType.MODELING_SYSTEM_NOT_LOADED,
						MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemsCannotBeCompared.fmt"),
								Messages.getString("ModelingSystemExportImportServiceImpl.Error.CompareToModelingSystemNotLoaded.txt")));
			}
		}
		catch (MimNotFoundException mnfe) {
			// A missing system is reported as a bad compare spec, not as not-found.
			throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_COMPARE_SPEC,
					MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemsCannotBeCompared.fmt"),
							Messages.getString("ModelingSystemExportImportServiceImpl.Error.CompareToModelingSystemDoesNotExist.txt")));
		}
	}

	/**
	 * Three cases. An export without overwrite lists the export folder and throws
	 * EXPORT_FILE_EXISTS on a match. An import checks the import folder and throws
	 * IMPORT_FILE_NOT_EXIST when absent. An export with overwrite also checks the import folder
	 * but never throws for the result. The composed filename is returned.
	 */
	@Override
	public String checkIfExportImportFileExists(String exportImportName, boolean isExportFile, boolean overwrite) throws MimException {
		boolean exists = false;
		String filenameToCheck = null;
		try {
			if (isExportFile && !overwrite) {
				String filePathAndName =
						this.directoryService.getSubDirPath(this.directoryService.getDirPath(DirectoryType.DATA_EXPORT), "modeling_systems");
				List<SASFile> files = this.directoryService.getDirectoryContent(filePathAndName);
				filenameToCheck = DataExportImportUtil.composeFilename(exportImportName, ImportDataContentType.modelingSystem.fileExtension);
				// isFileInList matches the composed name against the listing and returns the
				// matching entry's name, or null when there is none.
				String existingFilename = isFileInList(filenameToCheck, files);
				exists = existingFilename != null;
			}
			else {
				String filePathAndName =
						this.directoryService.getSubDirPath(this.directoryService.getDirPath(DirectoryType.DATA_IMPORT), "modeling_systems");
				filenameToCheck = DataExportImportUtil.composeFilename(exportImportName, ImportDataContentType.modelingSystem.fileExtension);
				exists = this.directoryService.doesFileExist(filePathAndName, filenameToCheck);
			}
		}
		catch (Exception e) {
			// Permission and file-not-found errors both become a PERMISSION error with the export
			// or import wording; any other failure becomes a 500 INTERNAL_ERROR carrying the
			// original message.
			if ((e instanceof FilePermissionException || e instanceof FileNotFoundException)) {
				String msg;
				if (isExportFile) {
					msg = Messages.getString("DataExportImportServiceImpl.InsufficientAuthorizationToExportData.txt");
				}
				else {
					msg = Messages.getString("DataExportImportServiceImpl.InsufficientAuthorizationToImportData.txt");
				}
				throw new MimPermissionException(MimErrorType.PERMISSION, msg);
			}
			else {
				throw new MimException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INTERNAL_ERROR, e.getMessage(), "");
			}
		}

		if (isExportFile && exists && !overwrite) {
			throw new MimException(HttpStatus.BAD_REQUEST, MimErrorType.EXPORT_FILE_EXISTS,
					MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportFileExists.fmt"), filenameToCheck),
					Messages.getString("ModelingSystemExportImportServiceImpl.Remedy.ExportFileExists.txt"));
		}

		if (!isExportFile && !exists) {
			throw new MimException(HttpStatus.BAD_REQUEST, MimErrorType.IMPORT_FILE_NOT_EXIST,
					MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ImportFileNotExist.fmt"), exportImportName),
					Messages.getString("ModelingSystemExportImportServiceImpl.Remedy.ImportFileNotExist.txt"));
		}

		return filenameToCheck;
	}

	/**
	 * Uses the given zip bytes when present, otherwise reads them through the provider by full
	 * name and size. Returns null when the zip has no system summary.
	 */
	private ModelingSystemSummaryRep extractModelingSystemSummary(String importName, @Nullable String fullName, @Nullable DataProvider importDataProvider,
			@Nullable Long fileSize, @Nullable byte[] importZipData) {
		try {
			byte[] zipData;
			if (importZipData == null) {
				zipData = importDataProvider.getData(fullName, fileSize);
			}
			else {
				zipData = importZipData;
			}
			DataImportUnzipper unzipper = new DataImportUnzipper(this.currentMipObjectMapper, ImportDataContentType.modelingSystem);
			SystemSummaryRep systemSummary = unzipper.getSystemSummary(importName, zipData);
			if (systemSummary == null) {
				return null;
			}
			// The export name is overwritten with the import name, and the source system is set
			// only when a provider is given.
			ModelingSystemSummaryRep summary = (ModelingSystemSummaryRep)systemSummary;
			summary.setExportName(importName);
			if (importDataProvider != null) {
				summary.setSourceSystem(importDataProvider.getSourceSystem());
			}
			return summary;
		}
		catch (Exception e) {
			logger.error(String.format("Exception encountered unpackaging import data %s - %s.", importName, e.getMessage()));
			throw new MimDataImportException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INVALID_IMPORT_DATA, MessageFormat.format(
					Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBeLoaded.fmt"), MessageFormat.format(
							Messages.getString("ExportImportServiceImpl.Error.ImportInvalidData.fmt"), importName)));
		}

	}

	/**
	 * Entry point for callers that already hold the zip bytes: no provider is used, so the
	 * summary's source system stays unset. A MimBadRequestException passes through unchanged,
	 * while any other exception is rethrown as a 400 INVALID_IMPORT_DATA error.
	 */
	@Override
	public ModelingSystemSummaryRep extractModelingSystemSummary(byte[] importZipData, String importName) {
		try {
			ModelingSystemSummaryRep systemSummaryRep = this.extractModelingSystemSummary(importName, null, null, null, importZipData);
			return systemSummaryRep;
		}
		catch (MimBadRequestException e) {
			throw e;
		}
		catch (Exception e) {
			logger.error(String.format("Exception encountered unpackaging import data %s.", importName), e);
			throw new MimDataImportException(HttpStatus.BAD_REQUEST, MimErrorType.INVALID_IMPORT_DATA, MessageFormat.format(
					Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBeLoaded.fmt"), MessageFormat.format(
							Messages.getString("ExportImportServiceImpl.Error.ImportInvalidData.fmt"), importName)));
		}
	}

	/**
	 * Creates the model groups of the imported model group maps, creating each model group only once.
	 *
	 * @param importHelper
	 */
	private void resolveModelGroups(MipDataImportHelper importHelper, List<String> newImportedModelGroupNames) throws MimException {
		// keep track of model groups as we create them, so that we don't duplicate them if they're used in different model group maps
		Map<String, ModelGroupRep> newlyCreatedModelGroups = new HashMap<String, ModelGroupRep>();

		// Does nothing when the import has no model group maps. Model groups are deduplicated by
		// name across all maps, e.g. two maps both using group "G" create "G" once and both
		// entries point at the same created rep.
		if (importHelper.hasImportedData(ExportDataType.modelGroupMap)) {
			Collection<ModelGroupMapRep> modelGroupMapsToImport = importHelper.getModelGroupMaps();
			for (ModelGroupMapRep modelGroupMapRepToImport : modelGroupMapsToImport) {
				// iterate through the map entries to replace the imported model groups with the created ones
				for (ProductModelGroupRep productModelGroupRep : modelGroupMapRepToImport.getMapEntries()) {
					ModelGroupRep importModelGroupRep = productModelGroupRep.getModelGroup();
					String modelGroupId = importModelGroupRep.getName();
					// check to see if we've already created this modelgroup
					if (newlyCreatedModelGroups.containsKey(modelGroupId)) {
						ModelGroupRep newlyCreatedModelGroupRep = newlyCreatedModelGroups.get(modelGroupId);
						productModelGroupRep.setModelGroup(newlyCreatedModelGroupRep);
					}
					else {
						// Zeroing the key before createModelGroup ensures the group is created as
						// a new record rather than treated as the exported one.
						importModelGroupRep.setSk(0);
						// create the new modelgroup
						ModelGroupRep newModelGroupRep = this.inventoryService.createModelGroup(importModelGroupRep);

						productModelGroupRep.setModelGroup(newModelGroupRep);
						newlyCreatedModelGroups.put(newModelGroupRep.getName(), newModelGroupRep);
						// The annotated compare id of each created group is recorded for
						// importModelGroups and in the helper's import status under modelGroup.
						newImportedModelGroupNames.add(newModelGroupRep.getAnnotatedCompareId());
						importHelper.updateEntityImportStatus(ExportDataType.modelGroup, newModelGroupRep.getAnnotatedCompareId(), newModelGroupRep, null,
								null);
					}
				}
			}
		}
	}

	/**
	 * Models are deduplicated by annotated compare id across all imported model groups, e.g. one
	 * model shared by groups A and B is created once and both links point at the created rep.
	 */
	private void resolveModels(MipDataImportHelper importHelper) {
		// keep track of models as we create them, so that we don't duplicate them if they're used in different model groups
		Map<String, ModelRep> newlyCreatedModels = new HashMap<String, ModelRep>();

		// One timestamp is taken before the loop, so every model created in this import gets the
		// same created time.
		Timestamp createdTime = new Timestamp(System.currentTimeMillis());
		// iterate through the model groups
		if (importHelper.hasImportedData(ExportDataType.modelGroup)) {
			Collection<ModelGroupRep> modelGroupsToImport = importHelper.getModelGroups();
			for (ModelGroupRep modelGroupRepToImport : modelGroupsToImport) {
				// iterate through all the model mappings
				for (ModelGroupModelRep modelGroupModelRep : modelGroupRepToImport.getModelGroupModels()) {
					// check to see if this model has been created already
					if (newlyCreatedModels.containsKey(modelGroupModelRep.getModel().getAnnotatedCompareId())) {
						ModelRep newlyCreatedModelRep = newlyCreatedModels.get(modelGroupModelRep.getModel().getAnnotatedCompareId());
						modelGroupModelRep.setModel(newlyCreatedModelRep);
					}
					else {
						modelGroupModelRep.getModel().setCreatedTime(createdTime);
						ModelRep newModelRep = this.inventoryService.createModel(modelGroupModelRep.getModel());

						modelGroupModelRep.setModel(newModelRep);
						newlyCreatedModels.put(newModelRep.getAnnotatedCompareId(), newModelRep);
						// Each created model is recorded in the helper's import status under the
						// model type, keyed by its annotated compare id.
						importHelper.updateEntityImportStatus(ExportDataType.model, newModelRep.getAnnotatedCompareId(), newModelRep, null, null);
					}
				}
			}
		}
	}

	@Override
	public FileBasedImportDataProvider getFileBasedImportDataProvider() {
		// Returns the same provider instance that getImportFiles uses.
		return this.fileBasedImportDataProvider;
	}

}
