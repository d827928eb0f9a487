package com.ralnoro.risk.modimp.services.modelingsystem;

import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.BaseExportImportServiceImpl;
import com.ralnoro.risk.modimp.services.exportimport.DataProvider;
import com.ralnoro.risk.modimp.services.exportimport.ExportImportDataStatusRep;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.util.anno.NotNull;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Service API for Modeling System Export/Import operations
 *
 */
public interface ModelingSystemExportImportService {

	/**
	 * Export a modeling system
	 *
	 * @param modelingSystemId ID of the modeling system being exported
	 * @param modelingSystemRep ModelingSystemRep of the modeling system being exported
	 * @param exportName the user specified export name (filename)
	 * @param generateXmlString flag indicating whether an XML String should be generated
	 * @return an ExportImportDataStatusRep describing the export
	 */
	public ExportImportDataStatusRep exportModelingSystem(@NotNull Integer modelingSystemId, @NotNull ModelingSystemRep modelingSystemRep, @Nullable
	String exportName, boolean generateXmlString) throws MimException;

	/**
	 * Imports an exported modeling system.
	 *
	 *
	 * @param mainFileName name of the main file of the import data
	 * @param dataProvider provider of the import data
	 * @return ExportImportDataStatusRep describing the import
	 */
	public ExportImportDataStatusRep importModelingSystem(String mainFileName, DataProvider dataProvider);

	/**
	 * Get a modeling system summary for an imported modeling system data file.
	 *
	 * @param xmlData XML of the modeling system being imported
	 * @param dataProvider provider of the import data
	 */
	public ModelingSystemSummaryRep importModelingSystemForPreview(
			String xmlData, DataProvider dataProvider);


	/**
	 * Compares the modeling systems that exist on the system to the one
	 * represented by the given file.
	 *
	 * @param fileName The name of the file to compare.
	 * @param directoryId The Directory Id for the file being uploaded.
	 * @return List of RepComparisonRep objects containing the results of the
	 *         comparison.
	 * @throws MimException
	 *           If there is an error processing the modeling system.
	 */
	public List<RepComparisonRep> compareModelingSystems(
			@NotNull String fileName, @NotNull Integer directoryId)
			throws MimException;


	/**
	 * Validate input parameters to export a modeling system
	 */
	public String validateExportModelingSystem(String id, String exportName, String exportUserName, String exportWorkgroup) throws MimException;


	/**
	 * Validate modeling system export name/import file name.
	 *
	 * @param name Export name or import file name (full name with extension).
	 * @param forExport true -> the name will be used for exporting.
	 *                 false -> the name will be used for importing.
	 * @throws MimException If the name is invalid.
	 */
	public void validateExportImportName(String name, boolean forExport) throws MimException;


	/**
	 * Get the files that have been staged for import.
	 *
	 * @return Summaries of the files staged for import.
	 */
	public List<ModelingSystemSummaryRep> getImportFiles() throws MimException;



	/**
	 * Retrieve a specified log file.
	 *
	 * @param fileName full name of the file
	 * @param dirType import|export
	 */
	public FilerefServiceInterface getLogFile(
			String fileName, DirectoryType dirType
	);


	/**
	 * Each spec check throws MimException when the request map is unfit for its operation.
	 */
	void validateExportSpec(Map<String, Object> spec) throws MimException;

	void validateImportSpec(Map<String, Object> spec) throws MimException;

	void validateCompareModelingSystemSpec(Map<String, Object> spec) throws MimException;

	/**
	 * isExport chooses which directory, export or import, is searched for the name.
	 */
	void checkIfExportImportFileExists(String importFileName, boolean isExport) throws MimException;

        /**
         * Reads the summary from raw exported data. isoCode is passed in with the bytes and is not
         * read from them.
         */
        ModelingSystemSummaryRep extractModelingSystemSummary(byte[] modelingSystemData, String isoCode);

        /**
         * Gives the provider that reads import data from staged files, for use with
         * importModelingSystem and the preview.
         */
        BaseExportImportServiceImpl.FileBasedImportDataProvider getFileBasedImportDataProvider();
}
