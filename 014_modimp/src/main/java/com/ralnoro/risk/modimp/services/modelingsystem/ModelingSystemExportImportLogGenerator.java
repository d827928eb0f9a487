/*
 * Builds the plain-text log for a modeling system export or import and saves it as a file through
 * directoryService. Each write method resets the inherited builder sb and writes a header from the
 * package summary. It then sets the inherited content type and data maps and calls the shared
 * writers for common details, content and function sets. Finally it saves the text under a name
 * built from the log name, the direction and a timestamp. Because sb and the maps are instance
 * fields, two writes running at once on one instance would mix their output.
 */
package com.ralnoro.risk.modimp.services.modelingsystem;

import com.ralnoro.commons.rest.util.Timestamp;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportImportLogGenerator;
import com.ralnoro.risk.modimp.services.exportimport.common.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.common.MipDataExportHelper;
import com.ralnoro.risk.modimp.services.exportimport.common.MipDataImportHelper;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Inherits sb, the content and validation maps, createLogLine, getHostname and directoryService
 * from ExportImportLogGenerator.
 */
public class ModelingSystemExportImportLogGenerator extends ExportImportLogGenerator {

	public ModelingSystemExportImportLogGenerator(DirectoryService directoryService) {
		super(directoryService);
	}
	/**
	 * Writes the export log and returns the name of the written log file.
	 */
	public String writeExportLog(@Nonnull String exportName, MipDataExportHelper dataExportHelper)
			throws Exception {

		// The summary is used to write the modeling system header details
		ModelingSystemSummaryRep modelingSystemSummary = dataExportHelper.getModelingSystemSummary();
		
		// Not read in this class; it is assigned before the inherited writers below run.
		this.exportedEntitiesMap = dataExportHelper.getExportEntityMap();

		// A fresh builder on each call stops a reused generator from appending to the previous
		// log's text.
		this.sb = new StringBuilder();

		// Write the general header
		createPublishHeader(modelingSystemSummary);

		createLogLine("");
		createLogLine(Messages.getString("ModelingSystemExportImportLogGenerator.ExportDetails.txt"));
		createLogLine("");

		// Set before the common details are written, so the shared writers see the modeling system
		// type.
		this.contentType = ImportDataContentType.modelingSystem;

		writeCommonMipExportDetails();

		this.exportedContentMap = dataExportHelper.getExportContentMap();
		// MapUtils.isNotEmpty is false for a null map as well as an empty one, so content details
		// are skipped in both cases.
		if (MapUtils.isNotEmpty(exportedContentMap)) {

			writeAllContentExportDetails();
		}
		List<String> functionSets = dataExportHelper.getFunctionSetNames();
		if (CollectionUtils.isNotEmpty(functionSets)) {
			writeFunctionSetExportDetails(functionSets);
		}

		// The timestamp is taken when the log is written, so the file name shows the time of
		// writing rather than the start of the export.
		String logFilename = writeLogFile(exportName, Timestamp.timestamp(System.currentTimeMillis()), true, sb.toString());

		return logFilename;
	}

	/**
	 * Writes the import log and returns the name of the written log file.
	 */
	public String writeImportLog(@Nonnull String importName, MipDataImportHelper dataImportHelper,
			java.sql.Timestamp dateTimeImported, String importUser, String importWorkgroup) throws Exception {

		// The summary is used to write the modeling system header details
		ModelingSystemSummaryRep modelingSystemSummary = dataImportHelper.getModelingSystemSummary();
		
		this.sb = new StringBuilder();

		// Write the general header
		createLoadHeader(modelingSystemSummary, Timestamp.timestamp(dateTimeImported), importUser, importWorkgroup);

		createLogLine("");
		createLogLine(Messages.getString("ModelingSystemExportImportLogGenerator.ImportDetails.txt"));
		createLogLine("");

		this.contentType = ImportDataContentType.modelingSystem;

		// The validations map is assigned before the common import details are written. The
		// imported content map is assigned only afterwards.
		this.validationsMap = dataImportHelper.getImportValidationsMap();
		writeCommonMipImportDetails();

		this.importedContentMap = dataImportHelper.getImportContentMap();
		if (MapUtils.isNotEmpty(importedContentMap)) {
			
			writeAllContentImportDetails();
		}

		List<String> functionSets = dataImportHelper.getFunctionSets();
		if (CollectionUtils.isNotEmpty(functionSets)) {
			writeFunctionSetImportDetails(functionSets);
		}

		// validationResponses is not assigned in this class; warnings are written only if the
		// inherited list already holds entries at this point.
		if (CollectionUtils.isNotEmpty(validationResponses)) {
			writeValidationResponseWarnings();
		}
		// Unlike the export log, the file name uses the import time passed in rather than the
		// current time.
		String logFilename = writeLogFile(importName, Timestamp.timestamp(dateTimeImported), false, sb.toString());

		return logFilename;
	}
	/**
	 * Write the export or import log to file.
	 * 
	 * @return the name of the written log file
	 * @throws Exception
	 */
	private String writeLogFile(String fileName, String timestamp, boolean isExport, String contentsToWrite) throws Exception {

		// Colons and dots in the timestamp become underscores, so a file system that rejects them
		// accepts the name. For example, name q1 with a timestamp ending T10:15:30.5 gives
		// q1_export_…T10_15_30_5.log.
		String filenameToWrite = String.format("%s_%s_%s.log", fileName, (isExport ? "export" : "import"),
				StringUtils.replaceEach(timestamp, new String[] { ":", "." }, new String[] { "_", "_" }));
		
		// The target directory follows isExport, but the content type is always modelingSystem.
		directoryService.writeDataExportImportLog(filenameToWrite, isExport ? DirectoryType.DATA_EXPORT : DirectoryType.DATA_IMPORT, 
				contentsToWrite, ImportDataContentType.modelingSystem);

		return filenameToWrite;
	}

	/**
	 * Every value here comes from the package summary, so an export header describes only the
	 * publishing side.
	 */
	private void createPublishHeader(ModelingSystemSummaryRep modelingSystemSummary) {
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.ModelingSystemName.fmt"),
				modelingSystemSummary.getName()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.ModelingSystemVersion.fmt"),
				modelingSystemSummary.getEntityVersion()));

		createLogLine("");
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.PublishMIPVersion.fmt"),
				modelingSystemSummary.getSourceMipRelease()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.PublishUser.fmt"),
				modelingSystemSummary.getExportUserName()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.PublishWorkGroup.fmt"),
				modelingSystemSummary.getSourceWorkgroup()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.PublishHostName.fmt"),
				modelingSystemSummary.getSourceServerName()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.DateTimePublished.fmt"),
				modelingSystemSummary.getExportTimeStamp()));
	}

	/**
	 * Writes the loading side first (user, workgroup, this host and load time) and then the same
	 * publish block as createPublishHeader. An import log therefore shows both sides.
	 */
	private void createLoadHeader(ModelingSystemSummaryRep modelingSystemSummary, String dateTimeLoaded, String importUser, String importWorkgroup) {
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.ModelingSystemName.fmt"),
				modelingSystemSummary.getName()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.ModelingSystemVersion.fmt"),
				modelingSystemSummary.getEntityVersion()));
		
		createLogLine("");
		// A fixed literal, not a value read from the summary or the running system.
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.LoadMIPVersion.fmt"),
				"3.1"));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.LoadUser.fmt"),
				importUser));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.LoadWorkGroup.fmt"),
				importWorkgroup));
		// The load host is the machine writing this log, while the publish host below comes from
		// the summary.
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.LoadHostName.fmt"),
				getHostname()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.LoadDateTimeImported.fmt"),
				dateTimeLoaded));
		

		createLogLine("");
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.PublishMIPVersion.fmt"),
				modelingSystemSummary.getSourceMipRelease()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.PublishUser.fmt"),
				modelingSystemSummary.getExportUserName()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.PublishWorkGroup.fmt"),
				modelingSystemSummary.getSourceWorkgroup()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.PublishHostName.fmt"),
				modelingSystemSummary.getSourceServerName()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.DateTimePublished.fmt"),
				modelingSystemSummary.getExportTimeStamp()));

	}
}
