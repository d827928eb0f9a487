/*
 * Builds readable export and import logs for a content package in an inherited text buffer, then
 * saves each log as a file through the directory service. Each public writer first resets the
 * buffer and content type and copies the helper's maps into inherited fields. It then writes
 * header lines, followed by detail sections for each kind of entity, content and function set.
 * Finally it hands the buffer text to writeLogFile, which derives the file name and chooses the
 * export or import directory. The buffer and maps are instance fields that are replaced at the
 * start of each call, so each log is built from the state set up by its own call.
 */
package com.ralnoro.risk.modimp.services.contentpackage;

import com.ralnoro.commons.rest.util.Timestamp;
import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageSummaryRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportImportLogGenerator;
import com.ralnoro.risk.modimp.services.exportimport.common.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.common.MipDataExportHelper;
import com.ralnoro.risk.modimp.services.exportimport.common.MipDataImportHelper;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Specializes the inherited log generator for content packages; every line is emitted through the
 * inherited createLogLine.
 */
public class ContentPackageExportImportLogGenerator extends ExportImportLogGenerator {

	/**
	 * The parent keeps the directory service, which writeLogFile later uses as the inherited
	 * directoryService field.
	 */
	public ContentPackageExportImportLogGenerator(DirectoryService directoryService) {
		super(directoryService);
	}

	/**
	 * Generates the export log file contents and writes the file.
	 */
	@SuppressWarnings("unchecked")
	public String writeExportLog(@Nonnull String packageName, @Nonnull String packageVersion, MipDataExportHelper exportHelper)
	    throws Exception {
		// The summary supplies every header value; packageName and packageVersion are used only
		// for the content lookup key and the file name.
		ContentPackageSummaryRep modelingSystemSummary = exportHelper.getContentPackageSummary();

		// Sets the content type to the same value that writeLogFile later passes to the directory
		// service.
		this.contentType = ImportDataContentType.blackBoxModelGroup;
		this.exportedEntitiesMap = exportHelper.getExportEntityMap();
		// A fresh buffer for each call keeps lines from an earlier log out of this one.
		sb = new StringBuilder();

		// header info
		createPublishHeader(modelingSystemSummary);
		createLogLine("");

		createLogLine(Messages.getString("ContentPackageExportImportLogGenerator.ExportDetails.txt"));
		createLogLine("");

		// ExportData details
		Collection<ComparableRep> exportReps = (Collection<ComparableRep>)exportedEntitiesMap.get(ExportDataType.modelGroup);
		// writeExportDetails returns whether it wrote anything, and the blank separator is added
		// only then, so an empty group leaves no stray blank line.
		boolean dataWritten = writeExportDetails(exportReps, "ContentPackageExportImportLogGenerator.ModelGroupPackaged.fmt",
		    "ContentPackageExportImportLogGenerator.ModelGroupsPackaged.fmt");
		if (dataWritten) {
			createLogLine("");
		}

		// Models follow model groups in the log, reusing the same variable and the same separator
		// rule.
		exportReps = (Collection<ComparableRep>)exportedEntitiesMap.get(ExportDataType.model);
		dataWritten = writeExportDetails(exportReps, "ContentPackageExportImportLogGenerator.ModelPackaged.fmt",
		    "ContentPackageExportImportLogGenerator.ModelsPackaged.fmt");
		if (dataWritten) {
			createLogLine("");
		}

		// Export content details
		exportedContentMap = exportHelper.getExportContentMap();
		// Content details are looked up by the name and version pair, so content recorded under
		// another pair is not written into this log.
		ContentPackagePairKey contentKey = new ContentPackagePairKey(packageName, packageVersion);
		if ((exportedContentMap != null) && exportedContentMap.containsKey(contentKey)) {
			writeContentExportDetails(contentKey);
		}

		// Export function set details
		List<String> functionSets = exportHelper.getFunctionSetNames();
		// The function set section is skipped when the helper returns null or an empty list.
		if (CollectionUtils.isNotEmpty(functionSets)) {
			writeFunctionSetExportDetails(functionSets);
		}

		// Export logs take their timestamp from the current time. Name and version are joined with
		// no separator, so package Loans at version 2 gives a file name starting Loans2_export_.
		String logFilename =
		    writeLogFile(packageName + packageVersion, Timestamp.timestamp(System.currentTimeMillis()), true, sb.toString());

		return logFilename;
	}

	/**
	 * Generates the import log file contents and writes the file.
	 */
	public String writeImportLog(@Nonnull String packageName, @Nonnull String packageVersion, MipDataImportHelper importHelper,
	    java.sql.Timestamp dateTimeImported, String importUser, String importWorkgroup) throws Exception {
		ContentPackageSummaryRep contentPackageSummary = importHelper.getContentPackageSummary();

		this.contentType = ImportDataContentType.blackBoxModelGroup;
		sb = new StringBuilder();

		// Unlike export, the import log uses the caller's import time both in the header and in
		// the file name, so the two always match.
		createLoadHeader(contentPackageSummary, Timestamp.timestamp(dateTimeImported), importUser, importWorkgroup);
		createLogLine("");

		createLogLine(Messages.getString("ContentPackageExportImportLogGenerator.ImportDetails.txt"));
		createLogLine("");

		// Assigned just before the two detail writers, which take no arguments and so work from
		// the instance fields set in this method.
		validationsMap = importHelper.getImportValidationsMap();
		writeModelGroupImportDetails();
		writeModelImportDetails();

		// Import content details
		importedContentMap = importHelper.getImportContentMap();
		ContentPackagePairKey contentKey = new ContentPackagePairKey(packageName, packageVersion);
		// The same null and key check as on export, applied to the import content map.
		if ((importedContentMap != null) && importedContentMap.containsKey(contentKey)) {
			writeContentImportDetails(contentKey);
		}

		// Import function set details
		List<String> functionSets = importHelper.getFunctionSets();
		// An empty or null list of function sets adds no section.
		if (CollectionUtils.isNotEmpty(functionSets)) {
			writeFunctionSetImportDetails(functionSets);
		}

		String logFilename =
		    writeLogFile(packageName + packageVersion, Timestamp.timestamp(dateTimeImported), false, sb.toString());

		return logFilename;
	}

	/**
	 * Writes the log file.
	 * 
	 * @param fileName the name of the file
	 * @param timestamp the timestamp for inclusion in the file name
	 * @param isExport true indicates this is an export, else its an import.
	 * @param contentsToWrite the file contents
	 */
	private String writeLogFile(String fileName, String timestamp, boolean isExport, String contentsToWrite) throws Exception {
		// generate filename
		String filenameToWrite =
		    String.format("%s_%s_%s.log", fileName, isExport ? "export" : "import", StringUtils.replaceEach(timestamp,
		        new String[] {
		            ":", "."
		        }, new String[] {
		            "_", "_"
		        }));

		// The file name built above has the form name_kind_timestamp.log, with every colon and
		// period in the timestamp replaced by an underscore. For example, Loans2 with t1:t2.t3 on
		// export gives Loans2_export_t1_t2_t3.log. The same flag also selects the DATA_EXPORT or
		// DATA_IMPORT directory.
		directoryService.writeDataExportImportLog(filenameToWrite, isExport ? DirectoryType.DATA_EXPORT
		    : DirectoryType.DATA_IMPORT, contentsToWrite, ImportDataContentType.blackBoxModelGroup);

		// Only the bare file name is returned, and both public writers pass it back to their
		// callers.
		return filenameToWrite;
	}

	/**
	 * The header log lines for a publish log.
	 */
	private void createPublishHeader(ContentPackageSummaryRep contentPackageSummary) {
		createLogLine(MessageFormat.format(
		    Messages.getString("ContentPackageExportImportLogGenerator.ContentPackageName.fmt"),
		    contentPackageSummary.getName()));
		createLogLine(MessageFormat.format(
		    Messages.getString("ContentPackageExportImportLogGenerator.ContentPackageVersion.fmt"),
		    contentPackageSummary.getEntityVersion()));
		// The package type is printed through Messages.getDbString rather than as its raw value.
		createLogLine(MessageFormat.format(
		    Messages.getString("ContentPackageExportImportLogGenerator.ContentPackageType.fmt"),
		    Messages.getDbString(contentPackageSummary.getPackageType())));
		// A blank line separates the package identity from the publishing details.
		createLogLine("");

		// The publish lines take their formats from ModelingSystemExportImportLogGenerator message
		// keys, not from the ContentPackage keys used above.
		createLogLine(MessageFormat.format(
		    Messages.getString("ModelingSystemExportImportLogGenerator.PublishMIPVersion.fmt"),
		    contentPackageSummary.getSourceMipRelease()));
		createLogLine(MessageFormat.format(
		    Messages.getString("ModelingSystemExportImportLogGenerator.PublishUser.fmt"),
		    contentPackageSummary.getExportUserName()));
		createLogLine(MessageFormat.format(
		    Messages.getString("ModelingSystemExportImportLogGenerator.PublishWorkGroup.fmt"),
		    contentPackageSummary.getSourceWorkgroup()));
		createLogLine(MessageFormat.format(
		    Messages.getString("ModelingSystemExportImportLogGenerator.PublishHostName.fmt"),
		    contentPackageSummary.getSourceServerName()));
		// The publish time is printed exactly as stored in the summary, without the Timestamp
		// formatting applied to the load time.
		createLogLine(MessageFormat.format(
		    Messages.getString("ModelingSystemExportImportLogGenerator.DateTimePublished.fmt"),
		    contentPackageSummary.getExportTimeStamp()));
	}

	/**
	 * The header log lines for a load log.
	 */
	private void createLoadHeader(ContentPackageSummaryRep contentPackageSummary, String dateTimeLoaded, String importUser,
	    String importWorkgroup) {
		// content package info
		createLogLine(MessageFormat.format(
		    Messages.getString("ContentPackageExportImportLogGenerator.ContentPackageName.fmt"),
		    contentPackageSummary.getName()));
		createLogLine(MessageFormat.format(
		    Messages.getString("ContentPackageExportImportLogGenerator.ContentPackageVersion.fmt"),
		    contentPackageSummary.getEntityVersion()));
		createLogLine(MessageFormat.format(
		    Messages.getString("ContentPackageExportImportLogGenerator.ContentPackageType.fmt"),
		    Messages.getDbString(contentPackageSummary.getPackageType())));
		// Load details sit between the package identity and the publish details, and each group
		// ends with a blank line.
		createLogLine("");

		// load info
		createLogLine(MessageFormat.format(
		    Messages.getString("ModelingSystemExportImportLogGenerator.LoadMIPVersion.fmt"),
		    "2.4"));
		// User and workgroup are the caller's values, while the host name comes from the inherited
		// getHostname.
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.LoadUser.fmt"), importUser));
		createLogLine(MessageFormat.format(
		    Messages.getString("ModelingSystemExportImportLogGenerator.LoadWorkGroup.fmt"), importWorkgroup));
		createLogLine(MessageFormat.format(
		    Messages.getString("ModelingSystemExportImportLogGenerator.LoadHostName.fmt"), getHostname()));
		// dateTimeLoaded has already been formatted by writeImportLog.
		createLogLine(MessageFormat.format(
		    Messages.getString("ModelingSystemExportImportLogGenerator.LoadDateTimeImported.fmt"), dateTimeLoaded));
		createLogLine("");

		// publish info
		createLogLine(MessageFormat.format(
		    Messages.getString("ModelingSystemExportImportLogGenerator.PublishMIPVersion.fmt"),
		    contentPackageSummary.getSourceMipRelease()));
		// This publish block uses the same keys and values, in the same order, as the last five
		// lines of createPublishHeader.
		createLogLine(MessageFormat.format(
		    Messages.getString("ModelingSystemExportImportLogGenerator.PublishUser.fmt"),
		    contentPackageSummary.getExportUserName()));
		createLogLine(MessageFormat.format(
		    Messages.getString("ModelingSystemExportImportLogGenerator.PublishWorkGroup.fmt"),
		    contentPackageSummary.getSourceWorkgroup()));
		createLogLine(MessageFormat.format(
		    Messages.getString("ModelingSystemExportImportLogGenerator.PublishHostName.fmt"),
		    contentPackageSummary.getSourceServerName()));
		createLogLine(MessageFormat.format(
		    Messages.getString("ModelingSystemExportImportLogGenerator.DateTimePublished.fmt"),
		    contentPackageSummary.getExportTimeStamp()));
	}
}
