package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.commons.rest.util.Timestamp;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Builds the text of an export or import log line by line into the inherited builder and writes it
 * through the directory service. Each call replaces the builder, so one instance should not write
 * two logs at once.
 */
public class DataExportImportLogGenerator extends ExportImportLogGenerator 
{
    private static final String LOCALE_FORMAT_STRING = "%s-%s (%s)"; //$NON-NLS-1$ 

    public DataExportImportLogGenerator(DirectoryService directoryService) 
    {
        super(directoryService);
    }

    public String writeExportLog(String exportName,
            MipDataExportHelper exportHelper) throws Exception 
    {
        // we just need one of the markers to get the common information like the
        // host machine where the export occurred, the current dateTime, etc.
        Map<ExportDataType, ExportMarker> markers = exportHelper.getExportMarkers();
        // Any marker serves, since only the shared header fields are read; with no markers the
        // header block is left out entirely.
        ExportMarker theMarker = null;
        if (MapUtils.isNotEmpty(markers))
        {
            // Map value order decides which marker is used, so header values must agree across
            // markers.
            theMarker = markers.values().toArray(new ExportMarker[0])[0];
        }

        // get entity information that was successfully exported
        exportedEntitiesMap = exportHelper.getExportEntityMap();

        // A fresh builder per call keeps the previous log's lines out of this one.
        sb = new StringBuilder();
        createLogLine(MessageFormat.format(Messages.getString("ExportImportLogGenerator.ExportName.fmt"), exportName)); //$NON-NLS-1$


        // write the common header information
        if (theMarker != null)
        {
            // Export headers are not indented and print the export time from the marker instead of
            // a separate timestamp.
            createHeader(theMarker, false, true, null);
        }

        // write the export log details
        createLogLine(""); //$NON-NLS-1$
        createLogLine(Messages.getString("ExportImportLogGenerator.ExportDetails.txt")); //$NON-NLS-1$
        createLogLine(""); //$NON-NLS-1$


        // write model group map export details
        writeModelGroupMapExportDetails();

        // write model group export details
        writeModelGroupExportDetails();

        // write model export details
        writeModelExportDetails();

        // write postprocess method export details
        writePostprocessMethodExportDetails();

        // write pre-execution program export details
        writePreExecutionProgramExportDetails();

        // write post-execution program export details
        writePostExecutionProgramExportDetails();

        // write mitigation map export details
        writeMitigationMapExportDetails();

        // write mitigation method export details
        writeMitigationMethodExportDetails();

        // now write the log to a file
        String logFilename = writeLogFile(exportName, Timestamp.timestamp(System.currentTimeMillis()), true, sb.toString());

        return logFilename;
    }

    /**
     * The import log holds two headers: the import marker with the supplied import time, then the
     * original export marker if the import helper has one.
     */
    public String writeImportLog(String importName,
            MipDataImportHelper importHelper, java.sql.Timestamp dateTimeImported) throws Exception 
    {
        ExportMarker exportMarker = importHelper.getExportMarker();

        sb = new StringBuilder();
        createLogLine(MessageFormat.format(Messages.getString("ExportImportLogGenerator.ImportName.fmt"), importName)); //$NON-NLS-1$

        // write the common header information
        createLogLine(""); //$NON-NLS-1$
        createLogLine(Messages.getString("ExportImportLogGenerator.ImportInformation.txt")); //$NON-NLS-1$

        // Indented, and shows the import time passed in rather than the marker's export time.
        createHeader(importHelper.getImportMarker(), true, false, Timestamp.timestamp(dateTimeImported));


        createLogLine(""); //$NON-NLS-1$
        createLogLine(Messages.getString("ExportImportLogGenerator.ExportInformation.txt")); //$NON-NLS-1$

        if (exportMarker != null)
        {
            createHeader(exportMarker, true, true, null);
        }

        createLogLine(""); //$NON-NLS-1$

        // write import log details
        createLogLine(""); //$NON-NLS-1$
        createLogLine(Messages.getString("ExportImportLogGenerator.ImportDetails.txt")); //$NON-NLS-1$
        createLogLine(""); //$NON-NLS-1$

        // Must be set before the detail writers run, as they read validations from this field.
        validationsMap = importHelper.getImportValidationsMap();

        // write model group map import details
        writeModelGroupMapImportDetails();

        // write model group import details
        writeModelGroupImportDetails();

        // write model import details
        writeModelImportDetails();

        // write postprocess method import details
        writePostprocessMethodImportDetails();

        // write pre-execution program import details
        writePreExecutionProgramImportDetails();

        // write post-execution program import details
        writePostExecutionProgramImportDetails();

        // write mitigation map import details
        writeMitigationMapImportDetails();

        // write mitigation method import details
        writeMitigationMethodImportDetails();

        // now write the log to a file
        String logFilename = writeLogFile(importName, Timestamp.timestamp(dateTimeImported), false, sb.toString());

        return logFilename;
    }

    /**
     * Colons and periods in the timestamp become underscores so the name is usable as a file name,
     * e.g. "x_export_10_15_30_5.log" for time "10:15:30.5".
     */
    private String writeLogFile(String fileName, String timestamp, boolean isExport, String contentsToWrite) throws Exception 
    {
        String filenameToWrite = String.format("%s_%s_%s.log",  //$NON-NLS-1$
                fileName,
                isExport ? "export" : "import",  //$NON-NLS-1$ //$NON-NLS-2$
                StringUtils.replaceEach(timestamp, new String[] {":", "."}, new String[] {"_", "_"}));  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        directoryService.writeDataExportImportLog(filenameToWrite,
                isExport? DirectoryType.DATA_EXPORT : DirectoryType.DATA_IMPORT, 
                        contentsToWrite, ImportDataContentType.alaCarte);
        return filenameToWrite;
    }

    /**
     * tabLines indents each line for nesting under a section title; dateTime is printed only when
     * not null.
     */
    private void createHeader(ExportMarker theMarker, boolean tabLines, boolean includeTimeExported,
            @Nullable String dateTime) 
    {
        createLogLine((tabLines ? '\t' : "") + MessageFormat.format(Messages.getString("ExportImportLogGenerator.MIPVersion.fmt"),  //$NON-NLS-1$ //$NON-NLS-2$
                theMarker.getMipVersion()));
        createLogLine((tabLines ? '\t' : "") + MessageFormat.format(Messages.getString("ExportImportLogGenerator.User.fmt"),  //$NON-NLS-1$ //$NON-NLS-2$
                theMarker.getExportUserName()));
        createLogLine((tabLines ? '\t' : "") + MessageFormat.format(Messages.getString("ExportImportLogGenerator.WorkGroup.fmt"),  //$NON-NLS-1$ //$NON-NLS-2$
                theMarker.getWorkGroup()));
        createLogLine((tabLines ? '\t' : "") + MessageFormat.format(Messages.getString("ExportImportLogGenerator.HostName.fmt"),  //$NON-NLS-1$ //$NON-NLS-2$
                theMarker.getExportHostname())); 
        // Locale shown as language-country plus the locale code, as in "English-United States
        // (en_US)".
        createLogLine((tabLines ? '\t' : "") + MessageFormat.format(Messages.getString("ExportImportLogGenerator.Locale.fmt"),  //$NON-NLS-1$ //$NON-NLS-2$
                String.format(LOCALE_FORMAT_STRING, theMarker.getExportLocale().getDisplayLanguage(),
                        theMarker.getExportLocale().getDisplayCountry(), theMarker.getExportLocale().toString()))); 

        if (dateTime != null)
            createLogLine((tabLines ? "\t" : "") + MessageFormat.format(Messages.getString("ExportImportLogGenerator.DateTimeImported.fmt"),  //$NON-NLS-1$ //$NON-NLS-2$
                    dateTime));
        if (includeTimeExported)
            createLogLine((tabLines ? "\t" : "") + MessageFormat.format(Messages.getString("ExportImportLogGenerator.DateTimeExported.fmt"),  //$NON-NLS-1$ //$NON-NLS-2$
                    theMarker.getDateTimeExported())); 
    }
}
