package com.ralnoro.risk.modimp.services.contentpackage;

import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageSummaryRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.common.BaseExportImportServiceImpl;
import com.ralnoro.risk.modimp.services.exportimport.DataProvider;
import com.ralnoro.risk.modimp.services.exportimport.reps.ExportResponseRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportRequestRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportResponseRep;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;

import java.util.List;

/**
 * Interface that defines the methods available for content package exports/imports.
 */
public interface ContentPackageExportImportService {

	/**
	 * Exports the specified MIP object(s) to a content package.
	 * 
	 * @param objsToExport list of OIDs or names of MIP objects (model groups, models) to export
	 * @param contentPackageName the base name of the content package to generate
	 * @param contentPackageVersion the version of the content package to generate
	 *
	 * @return the export response - the name of the generated export files and warning/error messages (if any)
	 */
	ExportResponseRep exportContentPackage(ContentPackageType contentPackageType, List<Object> objsToExport,
	    String contentPackageName, String contentPackageVersion, String userName, String workgroup);

	/**
	 * Imports the content package specified by <code>name</code> and <code>version</code> into the MIP environment.
	 * 
	 * @param name the name of the content package to import
	 * @param version the version of the content package to import
	 * @return the import response - list of warning/error messages (if any)
	 */
	ImportResponseRep importContentPackage(String name, String version);

	/**
	 * Get a list of all of the available files that have been exported and can be imported into the MIP environment.
	 * 
	 * @return list of the summaries of the available content packages.
	 */
	List<ContentPackageSummaryRep> getContentPackageImportFiles();

	/**
	 * Validates the specified import request.
	 * 
	 * @param importRequest the import request to validate
	 * @throws MimException if the import request is not valid
	 */
	void validateImportSpec(ImportRequestRep importRequest) throws MimException;

	/**
	 * Validates the specified export/import name and if it includes an optional version.
	 * 
	 * @param name the name to validate
	 * @param mustHaveVersion if true, then the name must contain a valid version
	 * @throws MimException if the name cannot be parsed or the version doesn't exist when one is required
	 */
	void validateExportImportName(String name, boolean mustHaveVersion) throws MimException;

	/**
	 * Get the data provider used for importing data for a content package.
	 * 
	 * @return the <code>FileBasedImportDataProvider</code> 
	 */
	BaseExportImportServiceImpl.FileBasedImportDataProvider getFileBasedImportDataProvider();

	/**
	 * Gets the export/import log file. 
	 * 
	 * @param logFilename the name of the log file to retrieve
	 * @param logType if <code>DATA_IMPORT</code>, then it retrieves the import log file specified by <code>logFilename</code>,
	 *                if <code>DATA_EXPORT</code>, then it retrieves the export log file specified by <code>logFilename</code>.
	 * @return the <code>FilerefServiceInterface</code> that can be used to supply the log file content.
	 */
	FilerefServiceInterface getLogFile(String logFilename, DirectoryType logType);

	/**
	 * Import the specified content package metadata into an in-memory representation for preview purposes.
	 * 
	 * @param packageName the name of the content package to import
	 * @param packageVersion the version of the content package to import
	 * @param mimDataProvider data provider containing the content package data
	 * @return the content package summary for the package imported
	 */
	ContentPackageSummaryRep importContentPackageForPreview(String packageName, String packageVersion,
	    DataProvider mimDataProvider);
}
