/*
 * Builds a plain-text export or import log in the shared StringBuilder, one section per entity
 * type, in a fixed order. Export sections read rep collections from exportedEntitiesMap. Import
 * sections ask validationsMap for the imported and then the not-imported validations of each
 * ExportDataType. Content and function-set sections list file names. Each section writes a count
 * header, chosen between a singular and a plural message key, then one tab-indented line per
 * entry, then a blank separator line only if something was written. sb, the maps and contentType
 * must be assigned before any writer runs; the host name is cached in a static field.
 */
package com.ralnoro.risk.modimp.services.exportimport.common;


import com.ralnoro.risk.modimp.services.exportimport.ImportDataStatusType;
import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackagePairKey;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportDataValidationRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An abstract class that handles composing export/import logs
 *
 */
public abstract class ExportImportLogGenerator {

	protected static final Log logger = LogFactory.getLog(ExportImportLogGenerator.class);

	/**
	 * Three string slots joined by underscores with a ".log" suffix; for example,
	 * String.format(LOG_NAME_FORMAT, "a", "b", "c") gives "a_b_c.log".
	 */
	protected static final String LOG_NAME_FORMAT = "%s_%s_%s.log";

	protected DirectoryService directoryService;

	/**
	 * Holds the whole log text; every writer appends through createLogLine, so this must be
	 * assigned before any write method is called, or the append throws NullPointerException.
	 */
	protected StringBuilder sb;

	/**
	 * Queried by each import section with a status (imported or notImported) and an
	 * ExportDataType; the returned list drives both the header count and the entry lines.
	 */
	protected ImportDataValidationMultiKeyMap validationsMap;

	/**
	 * Per-type collections that the export sections read with an unchecked cast to ComparableRep;
	 * a missing key gives null, which the writers treat the same as an empty collection.
	 */
	protected Map<ExportDataType, Collection<?>> exportedEntitiesMap;

	/**
	 * Content file names grouped by package pair; they are read either for a single key or merged
	 * across all keys into one section.
	 */
	protected Map<ContentPackagePairKey,List<String>> exportedContentMap;
	protected Map<ContentPackagePairKey,List<String>> importedContentMap;

	/**
	 * Identifiers already listed during the current dedupe call; each call replaces the list with
	 * a fresh one, so duplicates are suppressed within one status list but not across the imported
	 * and not-imported lists.
	 */
	protected List<String> modelGroupNamesWritten;
	protected List<String> modelNamesWritten;

	/**
	 * When this equals blackBoxModelGroup, model groups print by name and models by model id; any
	 * other value, including null, prints the annotated compare id for both.
	 */
	protected ImportDataContentType contentType;
	/**
	 * Receives MimExceptions from writeImportDetails only while it is non-null;
	 * writeModelGroupMapImportDetails replaces it with an empty list, and
	 * writeValidationResponseWarnings prints what it holds.
	 */
	protected List<MimException> validationResponses;

    /**
     * Lazily filled by getHostname and shared by all instances; it stays null until a lookup
     * succeeds.
     */
    private static String localHostName;

	public ExportImportLogGenerator(DirectoryService directoryService) {
		this.directoryService = directoryService;
	}

	/**
	 * Each section reads its own map entry and writes nothing, not even a separator line, when its
	 * collection is null or empty, so the order here is purely the order of sections in the log.
	 */
	protected void writeCommonMipExportDetails() {
		writeModelGroupMapExportDetails();
		writeModelGroupExportDetails();
		writeModelExportDetails();
		writePostprocessMethodExportDetails();
		writePreExecutionProgramExportDetails();
		writePostExecutionProgramExportDetails();
		writeMitigationMapExportDetails();
		writeMitigationMethodExportDetails();
		writeComputedMethodExportDetails();
		writeTimeBucketSchemeExportDetails();
		writeCashFlowAnalysisExportDetails();
		writeBacktestingMetricsConfigExportDetails();
	}

	protected void writeModelGroupMapExportDetails() {
		// The unchecked cast never inspects the elements; a type mismatch would only show up when
		// a rep is used inside the writer.
		Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.modelGroupMap);
		boolean dataWritten = writeExportDetails(exportReps, "ExportImportLogGenerator.ModelGroupMapExported.fmt", "ExportImportLogGenerator.ModelGroupMapsExported.fmt");

		// The separator is conditional so that entity types with nothing exported leave no blank
		// lines behind.
		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writeModelGroupExportDetails() {
		Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.modelGroup);
		boolean dataWritten = writeModelGroupExportDetails(exportReps, "ExportImportLogGenerator.ModelGroupExported.fmt", "ExportImportLogGenerator.ModelGroupsExported.fmt");

		if(dataWritten) {
			createLogLine("");
		}
	}

	/**
	 * Works like writeExportDetails, but each rep is cast to ModelGroupRep so the printed
	 * identifier can depend on contentType; an element of another class throws ClassCastException.
	 * Returns true exactly when the collection is non-null and non-empty.
	 */
	protected boolean writeModelGroupExportDetails(Collection<ComparableRep> exportedReps, String singleEntityFormat, String multipleEntityFormat) {
		boolean dataWritten = false;
		if (CollectionUtils.isNotEmpty(exportedReps)) {
			if(!dataWritten){
				dataWritten = true;
			}

			// This will report the overall number of entities of this type that were exported
			int count = exportedReps.size();
			// The collection is known to be non-empty here, so count is at least 1: a count of 1
			// picks the singular key, and 3 picks the plural key; in both cases count is passed as
			// the first MessageFormat argument.
			createLogLine(MessageFormat.format((count == 1) ? Messages.getString(singleEntityFormat) : Messages.getString(multipleEntityFormat), count));
			for (ComparableRep rep : exportedReps) {
				if(contentType == ImportDataContentType.blackBoxModelGroup) {
					// Black-box model group content is listed by plain name rather than the
					// annotated compare id.
					createLogLine('\t' + ((ModelGroupRep) rep).getName());
				} else {
					createLogLine('\t' + ((ModelGroupRep) rep).getAnnotatedCompareId());
				}
			}
		}

		return dataWritten;
	}

	protected void writeModelExportDetails() {
		Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.model);
		boolean dataWritten = writeModelExportDetails(exportReps, "ExportImportLogGenerator.ModelExported.fmt", "ExportImportLogGenerator.ModelsExported.fmt");

		if(dataWritten) {
			createLogLine("");
		}
	}

	/**
	 * Model counterpart of writeModelGroupExportDetails: elements are cast to ModelRep, and
	 * black-box content lists getModelId instead of the annotated compare id. A null or empty
	 * input writes nothing and returns false.
	 */
	protected boolean writeModelExportDetails(Collection<ComparableRep> exportedReps, String singleEntityFormat, String multipleEntityFormat) {
		boolean dataWritten = false;
		if (CollectionUtils.isNotEmpty(exportedReps)) {
			if(!dataWritten){
				dataWritten = true;
			}

			// This will report the overall number of entities of this type that were exported
			int count = exportedReps.size();
			createLogLine(MessageFormat.format((count == 1) ? Messages.getString(singleEntityFormat) : Messages.getString(multipleEntityFormat), count));
			for (ComparableRep rep : exportedReps) {
				if(contentType == ImportDataContentType.blackBoxModelGroup) {
					createLogLine('\t' + ((ModelRep) rep).getModelId());
				} else {
					createLogLine('\t' + ((ModelRep) rep).getAnnotatedCompareId());
				}
			}
		}

		return dataWritten;
	}

	protected void writePostprocessMethodExportDetails() {
		Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.postProcessMethod);
		boolean dataWritten = writeExportDetails(exportReps, "ExportImportLogGenerator.PostprocessMethodExported.fmt", "ExportImportLogGenerator.PostprocessMethodsExported.fmt");

		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writePreExecutionProgramExportDetails() {
		Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.preExecutionProgram);
		boolean dataWritten = writeExportDetails(exportReps, "ExportImportLogGenerator.PreExecutionProgramExported.fmt", "ExportImportLogGenerator.PreExecutionProgramsExported.fmt");

		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writePostExecutionProgramExportDetails() {
		Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.postExecutionProgram);
		boolean dataWritten = writeExportDetails(exportReps, "ExportImportLogGenerator.PostExecutionProgramExported.fmt", "ExportImportLogGenerator.PostExecutionProgramsExported.fmt");

		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writeMitigationMapExportDetails() {
		Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.mitigationMap);
		boolean dataWritten = writeExportDetails(exportReps, "ExportImportLogGenerator.MitigationMapExported.fmt", "ExportImportLogGenerator.MitigationMapsExported.fmt");

		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writeMitigationMethodExportDetails() {
		Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.mitigationMethod);
		boolean dataWritten = writeExportDetails(exportReps, "ExportImportLogGenerator.MitigationMethodExported.fmt", "ExportImportLogGenerator.MitigationMethodsExported.fmt");

		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writeComputedMethodExportDetails() {
		Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.computedMethod);
		boolean dataWritten = writeExportDetails(exportReps, "ExportImportLogGenerator.ComputedMethodExported.fmt", "ExportImportLogGenerator.ComputedMethodsExported.fmt");

		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writeTimeBucketSchemeExportDetails() {
		Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.timeBucketScheme);
		boolean dataWritten = writeExportDetails(exportReps, "ExportImportLogGenerator.TimeBucketSchemeExported.fmt", "ExportImportLogGenerator.TimeBucketSchemesExported.fmt");

		if(dataWritten) {
			createLogLine("");
		}
	}

	/**
	 * Generic writer used by all export sections except model groups and models. Each entry prints
	 * the plain getCompareId, not the annotated form. Returns true only if the header and entries
	 * were written.
	 */
	protected boolean writeExportDetails(Collection<ComparableRep> exportedReps, String singleEntityFormat, String multipleEntityFormat) {
		boolean dataWritten = false;
		if (CollectionUtils.isNotEmpty(exportedReps)) {
			if(!dataWritten){
				dataWritten = true;
			}

			// This will report the overall number of entities of this type that were exported
			int count = exportedReps.size();
			createLogLine(MessageFormat.format((count == 1) ? Messages.getString(singleEntityFormat) : Messages.getString(multipleEntityFormat), count));
			for (ComparableRep rep : exportedReps) {
				// The leading tab character turns the concatenation into a String, which indents
				// every entry under its count header.
				createLogLine('\t' + rep.getCompareId());
			}
		}

		return dataWritten;
	}

	protected void writeCashFlowAnalysisExportDetails() {
		Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.cashFlowAnalysis);
		boolean dataWritten = writeExportDetails(exportReps, "ExportImportLogGenerator.CashFlowAnalysisExported.fmt", "ExportImportLogGenerator.CashFlowAnalysesExported.fmt");

		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writeBacktestingMetricsConfigExportDetails() {
		Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.backtestingMetricsConfig);
		boolean dataWritten = writeExportDetails(exportReps, "ExportImportLogGenerator.BacktestingMetricsConfigExported.fmt", "ExportImportLogGenerator.BacktestingMetricsConfigsExported.fmt");

		if(dataWritten) {
			createLogLine("");
		}
	}

	/**
	 * The model group map section must run first: it creates the validationResponses list that the
	 * later writeImportDetails-based sections feed. The model group and model sections use their
	 * own dedupe writers and add no responses.
	 */
	protected void writeCommonMipImportDetails() {
		writeModelGroupMapImportDetails();
		writeModelGroupImportDetails();
		writeModelImportDetails();
		writePostprocessMethodImportDetails();
		writePreExecutionProgramImportDetails();
		writePostExecutionProgramImportDetails();
		writeMitigationMapImportDetails();
		writeMitigationMethodImportDetails();
		writeComputedMethodImportDetails();
		writeTimeBucketSchemeImportDetails();
		writeCashFlowAnalysisImportDetails();
		writeBacktestingMetricConfigImportDetails();
	}

	protected void writeModelGroupMapImportDetails() {
		List<ImportDataValidationRep> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.modelGroupMap);
		// Resetting before the first write discards responses left from an earlier pass and
		// enables collection; had writeImportDetails run earlier with this still null, those
		// responses would have been skipped.
		validationResponses = new ArrayList<>();
		boolean dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.ModelGroupMapImported.fmt", "ExportImportLogGenerator.ModelGroupMapsImported.fmt", false);

		validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.modelGroupMap);
		// The first call's result is passed in, so the flag stays true if either the imported or
		// the not-imported list was non-empty, and one blank line closes the whole section.
		dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.ModelGroupMapNotImported.fmt", "ExportImportLogGenerator.ModelGroupMapsNotImported.fmt", dataWritten);

		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writeModelGroupImportDetails() {
		List<ImportDataValidationRep> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.modelGroup);
		// Both status lists go through the dedupe writer, which resets modelGroupNamesWritten each
		// time, so a group can appear under both the imported and the not-imported header.
		boolean dataWritten = writeModelGroupImportDetails(validations, "ExportImportLogGenerator.ModelGroupImported.fmt", "ExportImportLogGenerator.ModelGroupsImported.fmt", false);

		validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.modelGroup);
		dataWritten = writeModelGroupImportDetails(validations, "ExportImportLogGenerator.ModelGroupNotImported.fmt", "ExportImportLogGenerator.ModelGroupsNotImported.fmt", dataWritten);

		if(dataWritten) {
			createLogLine("");
		}
	}

	/**
	 * Import writer for model groups. It removes repeated annotated identifiers unless the entity
	 * is hidden, counts only what survives, and prints each survivor's entity, cast to
	 * ModelGroupRep. Validations are not added to validationResponses.
	 */
	private boolean writeModelGroupImportDetails(List<ImportDataValidationRep> validations, String singleEntityFormat, String multipleEntityFormat, boolean dataWritten) {
		modelGroupNamesWritten = new ArrayList<>();
		if(CollectionUtils.isNotEmpty(validations)) {
			List<ImportDataValidationRep> validationsToWrite = new ArrayList<>();
				for(ImportDataValidationRep validationToWrite: validations) {
					String identifier = validationToWrite.getAnnotatedIdentifier();
					// if this is a hidden model group, we want it's validation in the log file
					// even if it was already listed (or partially listed) as an imported/not
					// imported entity in the headers
					if (!modelGroupNamesWritten.contains(identifier) || validationToWrite.isEntityHidden()) {
						modelGroupNamesWritten.add(identifier);
						validationsToWrite.add(validationToWrite);
					}
				}

			if(!dataWritten){
				dataWritten = true;
			}

			// This will just report how many were imported or were not imported, as
			// there could be a mixture
			int count = validationsToWrite.size();
			// count is taken after deduplication; a non-empty input always keeps its first
			// element, so count is at least 1 here.
			createLogLine(MessageFormat.format((count == 1) ? Messages.getString(singleEntityFormat) : Messages.getString(multipleEntityFormat), count));
			for(ImportDataValidationRep validation: validationsToWrite) {
				if(contentType == ImportDataContentType.blackBoxModelGroup) {
					// getEntityToImport must return a ModelGroupRep for this section; the cast
					// fails otherwise.
					createLogLine('\t' + ((ModelGroupRep)validation.getEntityToImport()).getName());
				} else {
					createLogLine('\t' + ((ModelGroupRep)validation.getEntityToImport()).getAnnotatedCompareId());
				}
			}
		}

		return dataWritten;
	}

	protected void writeModelImportDetails() {
		List<ImportDataValidationRep> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.model);
		// The false argument starts the flag for the imported list; the not-imported call below
		// then continues from that result.
		boolean dataWritten = writeModelImportDetails(validations, "ExportImportLogGenerator.ModelImported.fmt", "ExportImportLogGenerator.ModelsImported.fmt", false);

		validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.model);
		dataWritten = writeModelImportDetails(validations, "ExportImportLogGenerator.ModelNotImported.fmt", "ExportImportLogGenerator.ModelsNotImported.fmt", dataWritten);

		if(dataWritten) {
			createLogLine("");
		}
	}

	/**
	 * Model version of the dedupe writer, using modelNamesWritten. Hidden models are always kept,
	 * other repeats of an annotated identifier are dropped, and black-box content prints the model
	 * id.
	 */
	private boolean writeModelImportDetails(List<ImportDataValidationRep> validations, String singleEntityFormat, String multipleEntityFormat, boolean dataWritten) {
		modelNamesWritten = new ArrayList<>();
		if(CollectionUtils.isNotEmpty(validations)) {
			List<ImportDataValidationRep> validationsToWrite = new ArrayList<>();
				for(ImportDataValidationRep validationToWrite: validations) {
					String identifier = validationToWrite.getAnnotatedIdentifier();
					// if this is a hidden model, we want it's validation in the log file
					// even if it was already listed (or partially listed) as an imported/not
					// imported entity in the headers
					if (!modelNamesWritten.contains(identifier) || validationToWrite.isEntityHidden()) {
						modelNamesWritten.add(identifier);
						validationsToWrite.add(validationToWrite);
					}
				}

			if(!dataWritten){
				dataWritten = true;
			}

			// This will just report how many were imported or were not imported, as
			// there could be a mixture
			int count = validationsToWrite.size();
			createLogLine(MessageFormat.format((count == 1) ? Messages.getString(singleEntityFormat) : Messages.getString(multipleEntityFormat), count));
			for(ImportDataValidationRep validation: validationsToWrite) {
				if(contentType == ImportDataContentType.blackBoxModelGroup) {
					// The entity is cast to ModelRep; for black-box content the model id is
					// printed instead of the annotated compare id.
					createLogLine('\t' + ((ModelRep)validation.getEntityToImport()).getModelId());
				} else {
					createLogLine('\t' + ((ModelRep)validation.getEntityToImport()).getAnnotatedCompareId());
				}
			}
		}

		return dataWritten;
	}

	protected void writePostprocessMethodImportDetails() {
		List<ImportDataValidationRep> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.postProcessMethod);
		// From this section on, writeImportDetails adds each listed validation's responses to the
		// list created by the model group map section.
		boolean dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.PostprocessMethodImported.fmt", "ExportImportLogGenerator.PostprocessMethodsImported.fmt", false);

		validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.postProcessMethod);
		dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.PostprocessMethodNotImported.fmt", "ExportImportLogGenerator.PostprocessMethodsNotImported.fmt", dataWritten);

		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writePreExecutionProgramImportDetails() {
		List<ImportDataValidationRep> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.preExecutionProgram);
		boolean dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.PreExecutionProgramImported.fmt", "ExportImportLogGenerator.PreExecutionProgramsImported.fmt", false);

		validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.preExecutionProgram);
		dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.PreExecutionProgramNotImported.fmt", "ExportImportLogGenerator.PreExecutionProgramsNotImported.fmt", dataWritten);

		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writePostExecutionProgramImportDetails() {
		List<ImportDataValidationRep> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.postExecutionProgram);
		boolean dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.PostExecutionProgramImported.fmt", "ExportImportLogGenerator.PostExecutionProgramsImported.fmt", false);

		validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.postExecutionProgram);
		dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.PostExecutionProgramNotImported.fmt", "ExportImportLogGenerator.PostExecutionProgramsNotImported.fmt", dataWritten);

		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writeMitigationMapImportDetails() {
		List<ImportDataValidationRep> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.mitigationMap);
		boolean dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.MitigationMapImported.fmt", "ExportImportLogGenerator.MitigationMapsImported.fmt", false);

		validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.mitigationMap);
		dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.MitigationMapNotImported.fmt", "ExportImportLogGenerator.MitigationMapsNotImported.fmt", dataWritten);

		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writeMitigationMethodImportDetails() {
		List<ImportDataValidationRep> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.mitigationMethod);
		boolean dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.MitigationMethodImported.fmt", "ExportImportLogGenerator.MitigationMethodsImported.fmt", false);

		validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.mitigationMethod);
		dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.MitigationMethodNotImported.fmt", "ExportImportLogGenerator.MitigationMethodsNotImported.fmt", dataWritten);

		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writeComputedMethodImportDetails() {
		List<ImportDataValidationRep> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.computedMethod);
		boolean dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.ComputedMethodImported.fmt", "ExportImportLogGenerator.ComputednMethodsImported.fmt", false);

		validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.computedMethod);
		dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.ComputedMethodNotImported.fmt", "ExportImportLogGenerator.ComputedMethodsNotImported.fmt", dataWritten);

		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writeTimeBucketSchemeImportDetails() {
		List<ImportDataValidationRep> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.timeBucketScheme);
		boolean dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.TimeBucketSchemeImported.fmt", "ExportImportLogGenerator.TimeBucketSchemesImported.fmt", false);

		validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.timeBucketScheme);
		dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.TimeBucketSchemeNotImported.fmt", "ExportImportLogGenerator.TimeBucketSchemesNotImported.fmt", dataWritten);

		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writeCashFlowAnalysisImportDetails() {
		List<ImportDataValidationRep> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.cashFlowAnalysis);
		boolean dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.CashFlowAnalysisImported.fmt", "ExportImportLogGenerator.CashFlowAnalysesImported.fmt", false);

		validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.cashFlowAnalysis);
		dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.CashFlowAnalysisNotImported.fmt", "ExportImportLogGenerator.CashFlowAnalysesNotImported.fmt", dataWritten);

		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writeBacktestingMetricConfigImportDetails() {
		List<ImportDataValidationRep> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.backtestingMetricsConfig);
		boolean dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.BacktestingMetricsConfigImported.fmt", "ExportImportLogGenerator.BacktestingMetricsConfigsImported.fmt", false);

		validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.backtestingMetricsConfig);
		dataWritten = writeImportDetails(validations, "ExportImportLogGenerator.BacktestingMetricsConfigNotImported.fmt", "ExportImportLogGenerator.BacktestingMetricsConfigsNotImported.fmt", dataWritten);

		if(dataWritten) {
			createLogLine("");
		}
	}

	/**
	 * Unlike the entity sections, the caller supplies the names directly, and a blank line always
	 * follows because writeFunctionSetDetails always returns true.
	 */
	protected void writeFunctionSetExportDetails(List<String> functionSetNames) {
		boolean dataWritten = writeFunctionSetDetails(functionSetNames, "ExportImportLogGenerator.FunctionSetExported.fmt", "ExportImportLogGenerator.FunctionSetsExported.fmt");

		if (dataWritten) {
			createLogLine("");
		}
	}

	protected void writeFunctionSetImportDetails(List<String> functionSetNames) {
		boolean dataWritten = writeFunctionSetDetails(functionSetNames, "ExportImportLogGenerator.FunctionSetImported.fmt", "ExportImportLogGenerator.FunctionSetsImported.fmt");

		if (dataWritten) {
			createLogLine("");
		}
	}

	/**
	 * Has no empty check: a null list throws NullPointerException, and an empty list writes the
	 * plural header with count 0. It returns true in every case that completes.
	 */
	private boolean writeFunctionSetDetails(Collection<String> exportedContentDataNames, String singleEntityFormat, String multipleEntityFormat) {
		// Assume at least one function set exists if we have actually been called
		int count = exportedContentDataNames.size();
		createLogLine(MessageFormat.format((count == 1) ? Messages.getString(singleEntityFormat) : Messages.getString(multipleEntityFormat), count));

		for (String fset : exportedContentDataNames) {
			// Each function-set name is passed to composeFilename with the extension "sas7bdat",
			// so the log shows file names rather than bare set names.
			createLogLine('\t' + DataExportImportUtil.composeFilename(fset, "sas7bdat"));
		}
		return true;
	}

	protected void writeContentExportDetails(ContentPackagePairKey packageKey) {
		// A package key with no entry gives null, and writeContentDetails then writes nothing.
		Collection<String> contentDataNames = exportedContentMap.get(packageKey);
		boolean dataWritten = writeContentDetails(contentDataNames, "ContentPackageExportImportLogGenerator.ContentDataFileExported.fmt", "ContentPackageExportImportLogGenerator.ContentDataFilesExported.fmt");

		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writeAllContentExportDetails() {
		Collection<String> allContentDataNames = new ArrayList<String>();
		// Names are concatenated in the map's iteration order, and null or empty lists are
		// skipped. Duplicates across packages are kept, so one header counts every file of every
		// package.
		for(Map.Entry<ContentPackagePairKey,List<String>> contentEntry : exportedContentMap.entrySet()) {
			if(CollectionUtils.isNotEmpty(contentEntry.getValue())) {
				allContentDataNames.addAll(contentEntry.getValue());
			}
		}

		boolean dataWritten = writeContentDetails(allContentDataNames, "ContentPackageExportImportLogGenerator.ContentDataFileExported.fmt", "ContentPackageExportImportLogGenerator.ContentDataFilesExported.fmt");

		if(dataWritten) {
			createLogLine("");
		}
	}

	/**
	 * Shared by the per-key and merged content sections in both directions. Each name is printed
	 * as given, tab-indented, under a singular or plural header; a null or empty input writes
	 * nothing and returns false.
	 */
	private boolean writeContentDetails(Collection<String> exportedContentDataNames, String singleEntityFormat, String multipleEntityFormat) {
		boolean dataWritten = false;
		if (CollectionUtils.isNotEmpty(exportedContentDataNames)) {
			if(!dataWritten){
				dataWritten = true;
			}

			// This will report the overall number of content data files that were exported
			int count = exportedContentDataNames.size();
			createLogLine(MessageFormat.format((count == 1) ? Messages.getString(singleEntityFormat) : Messages.getString(multipleEntityFormat), count));
			for (String rep : exportedContentDataNames) {
				createLogLine('\t' + rep);
			}
		}

		return dataWritten;
	}

	protected void writeContentImportDetails(ContentPackagePairKey contentKey) {
		// Same lookup as the export side, but against importedContentMap; an absent key leaves the
		// section out of the log.
		List<String> contentDataNames = importedContentMap.get(contentKey);
		boolean dataWritten = writeContentDetails(contentDataNames, "ContentPackageExportImportLogGenerator.ContentDataFileImported.fmt", "ContentPackageExportImportLogGenerator.ContentDataFilesImported.fmt");

		if(dataWritten) {
			createLogLine("");
		}
	}

	protected void writeAllContentImportDetails() {
		Collection<String> allContentDataNames = new ArrayList<String>();
		for(Map.Entry<ContentPackagePairKey,List<String>> contentEntry : importedContentMap.entrySet()) {
			if(CollectionUtils.isNotEmpty(contentEntry.getValue())) {
				allContentDataNames.addAll(contentEntry.getValue());
			}
		}
		// The merged list is never null, so an empty result only means that no package imported
		// any files.
		boolean dataWritten = writeContentDetails(allContentDataNames, "ContentPackageExportImportLogGenerator.ContentDataFileImported.fmt", "ContentPackageExportImportLogGenerator.ContentDataFilesImported.fmt");

		if(dataWritten) {
			createLogLine("");
		}
	}

	/**
	 * Writes the blank line and the warnings header unconditionally, even when no responses were
	 * collected. It iterates validationResponses directly, so that list must already exist, as
	 * writeModelGroupMapImportDetails ensures.
	 */
	protected void writeValidationResponseWarnings() {
		createLogLine("");
		createLogLine(Messages.getString("ExportImportLogGenerator.ImportWarnings.txt"));

		for(MimException validationResponse: validationResponses) {
			// Each exception's message goes one tab deep, and its detail strings go two tabs deep,
			// so details sit visually under their message.
			createLogLine('\t' + validationResponse.getMessage());
			List<String> details = validationResponse.getDetails();
			if(CollectionUtils.isNotEmpty(details)) {
				for(String detailString: details) {
					createLogLine("\t\t" + detailString);
				}
			}
		}

	}

	/**
	 * Generic import writer: every validation is listed by annotated identifier, without
	 * deduplication. The incoming flag is only ever raised, never lowered, so passing the previous
	 * call's result keeps a single trailing separator for the section.
	 */
	private boolean writeImportDetails(List<ImportDataValidationRep> validations, String singleEntityFormat, String multipleEntityFormat, boolean dataWritten) {
		if(CollectionUtils.isNotEmpty(validations)) {
			if(!dataWritten){
				dataWritten = true;
			}

			// This will just report how many were imported or were not imported, as
			// there could be a mixture
			int count = validations.size();
			createLogLine(MessageFormat.format((count == 1) ? Messages.getString(singleEntityFormat) : Messages.getString(multipleEntityFormat), count));
			for(ImportDataValidationRep validation: validations) {
				createLogLine('\t' + validation.getAnnotatedIdentifier() );
				// Responses are collected only when the list exists; this guard is what lets the
				// model group map section switch collection on.
				if(validationResponses != null && CollectionUtils.isNotEmpty(validation.getValidationResponses())) {
					validationResponses.addAll(validation.getValidationResponses());
				}
			}
		}

		return dataWritten;
	}

	protected void createLogLine(String line) {
		// Always appends "\n", whatever the platform's line separator, so the log has the same
		// line endings on every host.
		sb.append(line + "\n");
	}

    /**
     * Resolves the canonical name of the local host once and caches it in the static field; later
     * calls return the cached value without a lookup.
     */
    public static String getHostname() {
        if (localHostName == null) {
            try {
                localHostName = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (UnknownHostException e) {
                logger.warn(String.format("Unknown host exception encountered when attempting to determine host for export/import log - %s", e.getMessage()));
                // On failure, the localized error text is returned but not cached, so the next
                // call tries the lookup again.
                return Messages.getString("Error.CannotDetermineHostName.txt");
            }
        }

        return localHostName;
    }

}
