package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.common.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.reps.ExportRequestRep;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataFileRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportDataRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportRequestRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportResponseRep;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;

import java.util.List;
import java.util.Map;

/**
 * DataExportImportService interface exposes methods for import and export of MIP data.
 */
public interface DataExportImportService {

    /**
     * Exports data identified by the given ids, grouped by export data type.
     * 
     * @param IdList Ids of the data models that should be exported.
     * @param name Name of the export.
     * @param exportContent Content of the exported archive
     * @param includeOverrides Flag that controls whether model overrides should be included into export.
     * @return List of names resulting from the export.
     * @throws MimException
     */
    List<String> exportDataByIds(Map<ExportDataType, List<Integer>> IdList, String name, 
            ImportDataContentType exportContent, boolean includeOverrides)
                    throws MimException;
    
    /**
     * Imports data represented by archive with the given name.
     * 
     * @param name Name of imported archive.
     * @return Status of import request.
     * @throws MimException
     */
    ImportResponseRep importData(String name) throws MimException;
    
    /**
     * Gets data import preview generated from the archive associated with the given name.
     * 
     * @param name Name of imported archive.
     * @return Data import preview.
     * @throws MimException
     */
    ImportDataRep importDataForPreview(String name) throws MimException;


    /**
     * Returns list of data files available for import.
     * @return List of import data files.
     * @throws MimException
     */
    List<ImportDataFileRep> getImportFiles() throws MimException;
    
    /**
     * Validates export specification.
     * @param exportSpec Export specification to validation.
     * @throws MimException
     */
    void validateExportSpec(ExportRequestRep exportSpec) throws MimException;
    
    /**
     * Validates import specification.
     * @param importSpec Import specification to validation.
     * @throws MimException
     */
    void validateImportSpec(ImportRequestRep importSpec) throws MimException;
    
    /**
     * Checks if export or import file with the same name exists.
     * @param name Name archive to check.
     * @param isExport Flag that specifies if export of import archive should be checked. 
     * @param checkLog Flag that specifies if the log file should be checked.
     * @throws MimException
     */
    void checkIfExportImportFileExists(String name, boolean isExport, boolean checkLog) throws MimException;
    
    /**
     * Validate archive name.
     * @param name Name of archive.
     * @param isExport Flag that specifies if export of import archive should be checked.
     * @throws MimException
     */
    void validateExportImportName(String name, boolean isExport) throws MimException;

    /**
     * Gets the log file with the given name as a FilerefServiceInterface.
     * @param name Name to download.
     * @param directoryType The type of directory to download from (import or export)
     * @return A Fileref Service Interface with the contents of the log file.
     */
    FilerefServiceInterface getLogFile(String name, DirectoryType directoryType);
}
