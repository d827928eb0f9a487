/*
 * Builds plain-text summary logs for publishing (export) and loading (import) a black-box model
 * group content package, and saves them through the directory service. Each public method resets
 * the inherited buffer sb, fills it line by line with a header and then detail sections, and
 * passes the text to writeLogFile. That method names the file and picks the export or import
 * directory. Both methods also set inherited fields such as contentType and the entity, content
 * and validation maps before calling the inherited section writers. Calls on one instance must
 * therefore not overlap.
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

public class ContentPackageExportImportLogGenerator extends
		ExportImportLogGenerator {

	/**
	 * @param directoryService the directory service for accessing the file system
	 */
	public ContentPackageExportImportLogGenerator(
			DirectoryService directoryService) {
		// The base class keeps this service, and writeLogFile later uses it to save the log.
		super(directoryService);
	}

	/**
	 * Creates a content package export summary log and saves it to the export directory
	 * @param packageName Content package name
	 * @param packageVersion Content package folder version
	 * @param helper Export helper containing summary and rep details (MUST HAVE DATA ON ENTITY ARRAYS)
	 * @return file name of the saved log
	 * @throws Exception
	 */
	public String writeExportLog(@Nonnull String packageName, @Nonnull String packageVersion, MipDataExportHelper helper) throws Exception {

		// Get the content package summary
		ContentPackageSummaryRep modelingSystemSummary = helper.getContentPackageSummary();
		// set the content type for writing log files
		this.contentType = ImportDataContentType.blackBoxModelGroup;
		// Kept on the instance because the model group and model lookups below read this map.
		this.exportedEntitiesMap = helper.getExportEntityMap();
		
		// A new buffer for every log, so lines from an earlier call on this instance are not
		// carried over. sb.toString() at the end is what gets saved.
		sb = new StringBuilder();
		createPublishHeader(modelingSystemSummary);
		
		// Blank line, details heading, blank line: this separates the header from the sections.
		createLogLine("");
		createLogLine(Messages.getString("ContentPackageExportImportLogGenerator.ExportDetails.txt"));
		createLogLine("");

		boolean dataWritten;
		
		// The cast is unchecked, so the element type of the map value is not verified here.
		@SuppressWarnings("unchecked")
		Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.modelGroup);
		
		// The singular and plural format keys let the section word its count. A blank separator
		// follows only when the section wrote something, so a missing entity type adds no empty
		// line.
		dataWritten = writeExportDetails(exportReps, "ContentPackageExportImportLogGenerator.ModelGroupPackaged.fmt", "ContentPackageExportImportLogGenerator.ModelGroupsPackaged.fmt");
		if (dataWritten) {
			createLogLine("");
		}
		
		exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.model);
		
		dataWritten = writeExportDetails(exportReps, "ContentPackageExportImportLogGenerator.ModelPackaged.fmt", "ContentPackageExportImportLogGenerator.ModelsPackaged.fmt");
		if (dataWritten) {
			createLogLine("");
		}
		
		exportedContentMap = helper.getExportContentMap();
		// The content map is keyed by the name and version pair, and the content section appears
		// only when this package has an entry.
		ContentPackagePairKey contentKey = new ContentPackagePairKey(packageName, packageVersion);
		if (exportedContentMap != null && exportedContentMap.containsKey(contentKey)) {
			writeContentExportDetails(contentKey);
		}
		
		// The function set section is left out when the list is null or empty.
		List<String> functionSets = helper.getFunctionSetNames();
		if (CollectionUtils.isNotEmpty(functionSets)) {
			writeFunctionSetExportDetails(functionSets);
		}
		
		// The base name joins name and version with no separator, so "pkg" and "v2" give
		// "pkg"+"v2" = "pkgv2". The export timestamp is the current time.
		String logFilename = writeLogFile(packageName + packageVersion, Timestamp.timestamp(System.currentTimeMillis()), true, sb.toString());
		
		return logFilename;
	}

	/**
	 * Creates a content package import summary log and saves it to the import directory
	 * @param packageName Content package name
	 * @param packageVersion Content package folder version
	 * @param helper Import helper containing summary and validation details
	 * @param dateTimeImported time of the import
	 * @param importUser user performing the import
	 * @param importWorkgroup workgroup the package is imported into
	 * @return file name of the saved log
	 * @throws Exception
	 */
	public String writeImportLog(@Nonnull String packageName, @Nonnull String packageVersion, 
			MipDataImportHelper helper, java.sql.Timestamp dateTimeImported, String importUser, String importWorkgroup) throws Exception {

		// Get the content package summary
		ContentPackageSummaryRep contentPackageSummary = helper.getContentPackageSummary();
		// set the content type for writing log files
		this.contentType = ImportDataContentType.blackBoxModelGroup;
		
		sb = new StringBuilder();
		// The import time passed in, not the current time, is used for both the header and the log
		// file name, so the two match.
		createLoadHeader(contentPackageSummary, Timestamp.timestamp(dateTimeImported), importUser, importWorkgroup);
		
		createLogLine("");
		createLogLine(Messages.getString("ContentPackageExportImportLogGenerator.ImportDetails.txt"));
		createLogLine("");
		
		// Set before the two section writers, which take no arguments and read their data from
		// instance state. Moving this line after them would leave them without this import's
		// validations.
		this.validationsMap = helper.getImportValidationsMap();
		writeModelGroupImportDetails();
		writeModelImportDetails();
		
		this.importedContentMap = helper.getImportContentMap();
		ContentPackagePairKey contentKey = new ContentPackagePairKey(packageName, packageVersion);
		if (importedContentMap != null && importedContentMap.containsKey(contentKey)) {
			writeContentImportDetails(contentKey);
		}
		
		List<String> functionSets = helper.getFunctionSets();
		if (CollectionUtils.isNotEmpty(functionSets)) {
			writeFunctionSetImportDetails(functionSets);
		}
		
		// false sends the log to the import directory and puts "import" in its name.
		String logFilename = writeLogFile(packageName + packageVersion, Timestamp.timestamp(dateTimeImported), false, sb.toString());
		
		return logFilename;
	}


	private String writeLogFile(String fileName, String timestamp, boolean isExport, String contentsToWrite) throws Exception {
		
		// Every ':' and '.' in the timestamp becomes '_', so a timestamp part "10:15:30.5" turns
		// into "10_15_30_5", giving "pkgv2_export_10_15_30_5.log".
		String filenameToWrite = String.format("%s_%s_%s.log", fileName, isExport ? "export" : "import", 
				StringUtils.replaceEach(timestamp, new String[]{":", "."}, new String[]{"_", "_"}));

		// The directory type follows isExport, while the content type is always
		// blackBoxModelGroup.
		directoryService.writeDataExportImportLog(filenameToWrite, 
				isExport ? DirectoryType.DATA_EXPORT : DirectoryType.DATA_IMPORT,
				contentsToWrite, ImportDataContentType.blackBoxModelGroup);
		
		// Only the bare file name is returned, not a path.
		return filenameToWrite;
	}
	
	/**
	 * @param contentPackageSummary
	 */
	private void createPublishHeader(ContentPackageSummaryRep contentPackageSummary) {
		// Package identity lines come first. The package type is shown through
		// Messages.getDbString rather than as its raw value.
		createLogLine(MessageFormat.format(Messages.getString("ContentPackageExportImportLogGenerator.ContentPackageName.fmt"), contentPackageSummary.getName()));
		createLogLine(MessageFormat.format(Messages.getString("ContentPackageExportImportLogGenerator.ContentPackageVersion.fmt"), contentPackageSummary.getEntityVersion()));
		createLogLine(MessageFormat.format(Messages.getString("ContentPackageExportImportLogGenerator.ContentPackageType.fmt"), Messages.getDbString(contentPackageSummary.getPackageType())));
		createLogLine("");
		// After a blank line comes the source side of the publish, all taken from the summary.
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.PublishMIPVersion.fmt"), contentPackageSummary.getSourceMipRelease()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.PublishUser.fmt"), contentPackageSummary.getExportUserName()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.PublishWorkGroup.fmt"), contentPackageSummary.getSourceWorkgroup()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.PublishHostName.fmt"), contentPackageSummary.getSourceServerName()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.DateTimePublished.fmt"), contentPackageSummary.getExportTimeStamp()));
	}

	/**
	 * @param contentPackageSummary
	 * @param dateTimeLoaded
	 * @param importUser
	 * @param importWorkgroup
	 */
	private void createLoadHeader(ContentPackageSummaryRep contentPackageSummary, String dateTimeLoaded, String importUser, String importWorkgroup) {
		// The load header starts with the same three identity lines as the publish header. The
		// load-side block follows: its release value is a literal, while the user and workgroup
		// are the arguments and the host name comes from getHostname.
		createLogLine(MessageFormat.format(Messages.getString("ContentPackageExportImportLogGenerator.ContentPackageName.fmt"), contentPackageSummary.getName()));
		createLogLine(MessageFormat.format(Messages.getString("ContentPackageExportImportLogGenerator.ContentPackageVersion.fmt"), contentPackageSummary.getEntityVersion()));
		createLogLine(MessageFormat.format(Messages.getString("ContentPackageExportImportLogGenerator.ContentPackageType.fmt"), Messages.getDbString(contentPackageSummary.getPackageType())));
		createLogLine("");
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.LoadMIPVersion.fmt"), "3.1"));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.LoadUser.fmt"), importUser));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.LoadWorkGroup.fmt"), importWorkgroup));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.LoadHostName.fmt"), getHostname()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.LoadDateTimeImported.fmt"), dateTimeLoaded));
		createLogLine("");
		// The publish-side block is repeated after the load details, so an import log also records
		// the package's source release, user, workgroup, host and publish time.
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.PublishMIPVersion.fmt"), contentPackageSummary.getSourceMipRelease()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.PublishUser.fmt"), contentPackageSummary.getExportUserName()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.PublishWorkGroup.fmt"), contentPackageSummary.getSourceWorkgroup()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.PublishHostName.fmt"), contentPackageSummary.getSourceServerName()));
		createLogLine(MessageFormat.format(Messages.getString("ModelingSystemExportImportLogGenerator.DateTimePublished.fmt"), contentPackageSummary.getExportTimeStamp()));
	}

}
