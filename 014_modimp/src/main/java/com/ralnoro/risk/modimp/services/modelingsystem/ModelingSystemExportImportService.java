package com.ralnoro.risk.modimp.services.modelingsystem;

import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.common.BaseExportImportServiceImpl;
import com.ralnoro.risk.modimp.services.exportimport.DataProvider;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ExportResponseRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportRequestRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportResponseRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.CompareRequestRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.PublishRequestRep;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.util.anno.NotNull;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Service for publishing, loading, previewing and comparing modeling system packages, plus the
 * validations run before each step.
 */
public interface ModelingSystemExportImportService {

	/**
	 * Exports a modeling system.
	 *
	 * @param modelingSystemId
	 *			The modeling system ID
	 * @param modelingSystemSummary
	 *			The modeling system representation
	 * @param modelingSystemName
	 *			The modeling system name, optional
	 * @param isUserOperation
	 *			Is user operation check
	 * @param exportManifest
	 *			should the manifest file be generated
	 * @param exportLog
	 *			should the logs be generated
	 * @throws MimException
	 *			thrown if the export fails
	 * @return ExportResponseRep model
	 */
	public ExportResponseRep exportModelingSystem(@NotNull Integer modelingSystemId,
			@NotNull ModelingSystemRep modelingSystemSummary, @Nullable String modelingSystemName, 
			boolean isUserOperation, boolean exportManifest, boolean exportLog) throws MimException;
	
	
	/**
	 * Imports a modeling system using the given import name, user and data provider.
	 * 
	 * @return the import response
	 */
	public ImportResponseRep importModelingSystem(String importName, String importUser, DataProvider dataProvider);

	/**
	 * Imports the modeling system package and returns a modeling system summary
	 * for the load preview.
	 * 
	 * @param importName
	 *			The import name
	 * @param importUser
	 *			The importing user
	 * @param dataProvider
	 *			The provider of the package data
	 * @return the modeling system summary
	 */
	public ModelingSystemSummaryRep importModelingSystemForPreview(String importName, String importUser, DataProvider dataProvider);

	/**
	 * Compares a published modeling system with a local modeling system.
	 *
	 * @param publishPath
	 *			The publish path for the modeling system to be compared
	 * @param modelingSystemId
	 *			The id of the local modeling system
	 * @return list of comparison reps for display in the UI
	 * @throws MimException
	 *			thrown if there are expected exceptions
	 */
	public List<RepComparisonRep> compareModelingSystems(@NotNull String publishPath, @NotNull Integer modelingSystemId) throws MimException;
	
	/**
	 * Validates the export specification.
	 * 
	 * @param modelingSystemName
	 * 			The modeling system name
	 * @param exportName
	 * 			The export name
	 * @param exportUser
	 * 			The exporting user
	 * @throws MimException 
	 */
	public String validateExportModelingSystem(String modelingSystemName, String exportName, String exportUser) throws MimException;
	
	/**
	 * Validates the export or import name.
	 * @param modelingSystemName
	 * @param isExport
	 * @throws MimException 
	 */
	public void validateExportImportName(String modelingSystemName, boolean isExport) throws MimException ;
	
	/**
	 * Returns the summaries of the available import files.
	 * 
	 * @throws MimException 
	 */
	public List<ModelingSystemSummaryRep> getImportFiles() throws MimException ;
	
	/**
	 * Returns a fileref for a log in the export or import directory chosen by dirType.
	 */
	public FilerefServiceInterface getLogFile(String fileName, DirectoryType dirType);
	
	/**
	 * called before the export process starts to check for filename validations
	 * @param publishRequest
	 * @throws MimException
	 */
	public void validateExportSpec(PublishRequestRep publishRequest) throws MimException;
	
	/**
	 * validate the compare input spec before actual compare process
	 * @param compareRequest
	 * @throws MimException
	 */
	public void validateCompareModelingSystemSpec(CompareRequestRep compareRequest) throws MimException;
	
	/**
	 * Helper method for validation of import/export filenames
	 * @param fileName
	 * @param isCheckExport
	 * @param isCheckImport
	 * @throws MimException 
	 */
	public String checkIfExportImportFileExists(String fileName, boolean isCheckExport, boolean isCheckImport) throws MimException;
	
	/**
	 * Builds a summary from raw package bytes without running an import; fileName identifies the
	 * package.
	 */
	public ModelingSystemSummaryRep extractModelingSystemSummary(byte[] contents, String fileName);
	
	public BaseExportImportServiceImpl.FileBasedImportDataProvider getFileBasedImportDataProvider();
	
	/**
	 * Declares no checked exception, unlike validateExportSpec, so rejection happens through
	 * unchecked exceptions.
	 */
	public void validateImportSpec(ImportRequestRep importRequest);

}
