/*
 * Declares the service behind data export and import: exporting entities chosen by data type and
 * id, importing or previewing a package found by file prefix, and listing importable files. It
 * also validates export and import specifications and names, checks whether a file exists, and
 * fetches a log file from a given directory type.
 */
package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;

import java.util.List;
import java.util.Map;

public interface DataExportImportService 
{
    /**
     * Keys choose the data type, and each list holds the ids of that type to export.
     */
    public abstract List<String> exportDataByIds(
            Map<ExportDataType, List<Integer>> entitiesToExportMap, 
            String exportFilePrefix, ImportDataContentType contentType) throws MimException;
    
    public abstract ExportImportDataStatusRep importData(String importFilePrefix) throws MimException;
    public abstract ImportDataRep importDataForPreview(String importFilePrefix) throws MimException;
    
    public abstract List<ImportDataFileRep> getImportFiles() throws MimException;
    
    public abstract void validateExportSpec(Map<String, Object> jsonObj) throws MimException;
    public abstract void validateImportSpec(Map<String, Object> jsonObj) throws MimException;
    
    public abstract void checkIfExportImportFileExists(String importFileName, boolean isSource, boolean includeDoubleByte) throws MimException;
    public abstract void validateExportImportName(String name, boolean isExportName) throws MimException;
    
    FilerefServiceInterface getLogFile(String name, DirectoryType directoryType);
}
