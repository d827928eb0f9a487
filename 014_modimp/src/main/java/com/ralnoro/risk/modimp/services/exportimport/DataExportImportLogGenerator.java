/*
 * Builds a plain-text log for a MIP data export or import and hands it to the directory service to
 * store. Each public method replaces the inherited StringBuilder sb, appends lines through
 * createLogLine (the archive name, a header block, then the detail sections), and finally calls
 * writeLogFile, which derives the file name and writes the buffer. The inherited fields assigned
 * here (contentType, the exported or imported maps, validationsMap) are each set just before the
 * inherited detail writers that follow them, so that order should be kept when adding sections.
 */
package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.commons.rest.util.Timestamp;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportImportLogGenerator;
import com.ralnoro.risk.modimp.services.exportimport.common.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.common.MipDataExportHelper;
import com.ralnoro.risk.modimp.services.exportimport.common.MipDataImportHelper;
import com.ralnoro.risk.modimp.services.exportimport.reps.DataExportSummaryRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * DataExportImportLogGenerator class creates and write MIP Data Export and Import log file
 */
public class DataExportImportLogGenerator extends ExportImportLogGenerator {
    
    /**
     * DataExportImportLogGenerator constructor.
     * @param directoryService
     */
    public DataExportImportLogGenerator(DirectoryService directoryService) {
        // The base class keeps this as directoryService, which writeLogFile later uses to store
        // the log.
        super(directoryService);
    }
    
    /**
     * Writes the log file for the full MIP data export
     * @param exportName
     * @param mipDataExportHelper
     * @return The name of the log file.
     * @throws Exception
     */
    public String writeExportLog(String exportName, MipDataExportHelper mipDataExportHelper) throws Exception {
        // The summary may be null, in which case the export header block is skipped rather than
        // failing.
        DataExportSummaryRep exportSummaryRep = mipDataExportHelper.getDataExportSummary();
        // Both methods set the content type to alaCarte, and writeLogFile also stores the file as
        // alaCarte.
        this.contentType = ImportDataContentType.alaCarte;
        this.exportedEntitiesMap = mipDataExportHelper.getExportEntityMap();

        // A fresh builder drops text from any earlier call, so one instance can write several logs
        // in turn, though calls running at the same time on one instance would share this buffer.
        sb = new StringBuilder();
        // write name of file
        createLogLine(MessageFormat.format(Messages.getString("ExportImportLogGenerator.ExportName.fmt"), exportName));

        // write Export Information header
        if (exportSummaryRep != null)
            createExportHeader(exportSummaryRep, false, true, null);

        // A blank line, the details heading and another blank line separate the header from the
        // detail sections.
        createLogLine("");
        createLogLine(Messages.getString("ExportImportLogGenerator.ExportDetails.txt"));
        createLogLine("");

        // write common MIP export details
        this.contentType = ImportDataContentType.alaCarte;
        writeCommonMipExportDetails();
        
        // write content export details
        this.exportedContentMap = mipDataExportHelper.getExportContentMap();
        // The content section is written only when the map has entries; a null or empty map skips
        // it.
        if (MapUtils.isNotEmpty(exportedContentMap)) {
            writeAllContentExportDetails();
        }
        // Function sets get their own section only when the list is non-null and non-empty.
        List<String> functionSetNames = mipDataExportHelper.getFunctionSetNames();
        if (CollectionUtils.isNotEmpty(functionSetNames)) {
            writeFunctionSetExportDetails(functionSetNames);
        }

        // write the contents
        String filename = writeLogFile(exportName, Timestamp.timestamp(System.currentTimeMillis()), true, sb.toString());

        // Returns the generated name, not the export name, so callers can find the stored log.
        return filename;
    }
    

    /**
     * Writes the log file for the full MIP data import
     * @param importName
     * @param mipDataImportHelper
     * @param dateTimeLoaded
     * @param importUserName
     * @param workgroup 
     * @return The name of the log file.
     * @throws Exception 
     */
    public String writeImportLog(String importName, MipDataImportHelper mipDataImportHelper, java.sql.Timestamp dateTimeLoaded, 
            String importUserName, String workgroup) throws Exception {
        // The summary read from the archive describes the exporting side and may be null.
        DataExportSummaryRep exportSummaryRep = mipDataImportHelper.getDataExportSummary();

        this.contentType = ImportDataContentType.alaCarte;
        sb = new StringBuilder();

        // The import log lists the local import facts first, then the exporting side's facts taken
        // from the archive.
        createLogLine(MessageFormat.format(Messages.getString("ExportImportLogGenerator.ImportName.fmt"), importName));

        createLogLine("");
        createLogLine(Messages.getString("ExportImportLogGenerator.ImportInformation.txt"));
        // The load time passed in is used both for the header and, in writeLogFile, for the file
        // name, so both show the same moment.
        createImportHeader(importUserName, workgroup, Timestamp.timestamp(dateTimeLoaded), true);
        createLogLine("");
        // The export block is tab-indented like the import block and includes the export time but
        // no import time, because dateTime is null.
        createLogLine(Messages.getString("ExportImportLogGenerator.ExportInformation.txt"));
        // write Export Information header
        if (exportSummaryRep != null)
            createExportHeader(exportSummaryRep, true, true, null);
 
        // Two blank lines end the header part before the details heading.
        createLogLine("");
        createLogLine("");
        createLogLine(Messages.getString("ExportImportLogGenerator.ImportDetails.txt"));
        createLogLine("");

        // write common MIP import details
        this.validationsMap = mipDataImportHelper.getImportValidationsMap();
        // validationsMap is assigned just before the common import details are written.
        writeCommonMipImportDetails();
        
        // write aLa Carte Object import details
        this.importedContentMap = mipDataImportHelper.getImportContentMap();
        if (MapUtils.isNotEmpty(importedContentMap))
            writeAllContentImportDetails();
        
        // Function set details are written only for a non-empty list.
        List<String> functionSets = mipDataImportHelper.getFunctionSets();
        if (CollectionUtils.isNotEmpty(functionSets))
            writeFunctionSetImportDetails(functionSets);

        // log and warnings from validation response
        if (CollectionUtils.isNotEmpty(this.validationResponses))
            writeValidationResponseWarnings();

        // write the contents
        String filename = writeLogFile(importName, Timestamp.timestamp(dateTimeLoaded), false, sb.toString());

        return filename;
    }

    /**
     * Colons and dots in the timestamp become underscores: for name q1 on export and a timestamp
     * ending 10:15:30.500, the name ends q1_export_…10_15_30_500.log.
     */
    private String writeLogFile(String fileName, String timestamp, boolean isExport, String contentsToWrite) throws Exception {
        String filenameToWrite = String.format("%s_%s_%s.log", fileName, isExport ? "export" : "import", StringUtils.replaceEach(timestamp, new String[] {":", "."}, new String[] {"_", "_"}));

        // The target directory follows isExport: DATA_EXPORT for exports, DATA_IMPORT for imports.
        directoryService.writeDataExportImportLog(filenameToWrite, isExport ? DirectoryType.DATA_EXPORT : DirectoryType.DATA_IMPORT, contentsToWrite, ImportDataContentType.alaCarte);

        return filenameToWrite;
    }

    /**
     * tabLines indents every line with a tab; a non-null dateTime adds an import-time line;
     * includeTimeExported adds the export-time line last. The callers here always pass null and
     * true.
     */
    private void createExportHeader(DataExportSummaryRep exportSummaryRep, boolean tabLines, boolean includeTimeExported, @Nullable String dateTime) {
        // The char/String ternary still concatenates as a tab or nothing, so it prints the same as
        // the "\t" form used below.
        createLogLine((tabLines ? '\t' : "") + MessageFormat.format(Messages.getString("ExportImportLogGenerator.MIPVersion.fmt"), 
                exportSummaryRep.getSourceMipRelease()));
        createLogLine((tabLines ? '\t' : "") + MessageFormat.format(Messages.getString("ExportImportLogGenerator.User.fmt"),  
                exportSummaryRep.getExportUserName()));
        createLogLine((tabLines ? '\t' : "") + MessageFormat.format(Messages.getString("ExportImportLogGenerator.WorkGroup.fmt"), 
                exportSummaryRep.getSourceWorkgroup()));
        createLogLine((tabLines ? '\t' : "") + MessageFormat.format(Messages.getString("ExportImportLogGenerator.HostName.fmt"), 
                exportSummaryRep.getSourceServerName()));
        // Skipped when dateTime is null, as in both calls in this class.
        if (dateTime != null) {
            createLogLine((tabLines ? "\t" : "") + MessageFormat.format(Messages.getString("ExportImportLogGenerator.DateTimeImported.fmt"), 
                    dateTime));       
        }
        if (includeTimeExported) {
            createLogLine((tabLines ? "\t" : "") + MessageFormat.format(Messages.getString("ExportImportLogGenerator.DateTimeExported.fmt"), 
                    exportSummaryRep.getExportTimeStamp()));
        }       
    }

    /**
     * Unlike the export header, every value here comes from the arguments or the local host, and
     * the import-time line is always written.
     */
    private void createImportHeader(String importUserName, String workgroup,
            String dateTimeLoaded, boolean tabLines) {
        // The release printed is the fixed text 3.1, not a value read from the archive.
        createLogLine((tabLines ? '\t' : "") + MessageFormat.format(Messages.getString("ExportImportLogGenerator.MIPVersion.fmt"), "3.1"));
        createLogLine((tabLines ? '\t' : "") + MessageFormat.format(Messages.getString("ExportImportLogGenerator.User.fmt"), importUserName));
        createLogLine((tabLines ? '\t' : "") + MessageFormat.format(Messages.getString("ExportImportLogGenerator.WorkGroup.fmt"), workgroup));
        createLogLine((tabLines ? '\t' : "") + MessageFormat.format(Messages.getString("ExportImportLogGenerator.HostName.fmt"), getHostname()));
        createLogLine((tabLines ? "\t" : "") + MessageFormat.format(Messages.getString("ExportImportLogGenerator.DateTimeImported.fmt"), dateTimeLoaded));       
    }    
}
