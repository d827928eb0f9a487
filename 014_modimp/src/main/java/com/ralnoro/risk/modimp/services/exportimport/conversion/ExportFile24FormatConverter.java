package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.common.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.DataExportSummary24;
import com.ralnoro.risk.modimp.util.Messages;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class converts a single export file to '2.4' format.
 * <p>
 * The converted file is written as a *.mipex or *.mipms file to the output directory. If a file of
 * that name already exists there, it is preserved under a timestamped name before being replaced.
 */
public class ExportFile24FormatConverter {
    private static final Log logger = LogFactory.getLog(ExportFile24FormatConverter.class);

    private DirectoryService directoryService;

    public ExportFile24FormatConverter(DirectoryService directoryService) {
        this.directoryService = directoryService;
    }

    /**
     * Returns the output file name on success, or a localized error message if no export marker
     * was found. Callers store either one as the result value, so the two cannot be told apart by
     * type. Read, unzip and write failures propagate as exceptions.
     */
    public String convertFile(String inFilePathAndName, String outFilePath, String fullFilename, String filename) throws Exception {
        String outPath = null;
        String outName = null;

        Mip24ConversionObjectMapper mapper = new Mip24ConversionObjectMapper();
        byte[] zipData = directoryService.readFromServerFile(inFilePathAndName);

        // Unpackage this file; in the process, any file conversions needed will be done
        ExportFile24ConversionUnzipper unzipper = new ExportFile24ConversionUnzipper(mapper);
        Map<ExportDataType, Collection<?>> importEntityMap = unzipper.unpackageImportData(fullFilename, fullFilename, zipData);
        ExportMarker marker = unzipper.getExportMarker();

        // A null marker means the file type could not be determined, so nothing is written for
        // this input.
        if (marker != null) {
            ImportDataContentType thisDataType = null;
            // The presence of a modeling system summary alone decides between .mipms and .mipex
            // output.
            if (importEntityMap.containsKey(ExportDataType.modelingSysSummary)) {
                // It's a mipms file.

                outName = filename + ".mipms";
                outPath = directoryService.getFastSubDirPath(outFilePath, outName);
                thisDataType = ImportDataContentType.modelingSystem;
            } else {
                // It's a mipex file

                // Build the data export summary from the export marker
                DataExportSummary24 summary = createDataExportSummary(marker, filename);
                // Only .mipex output gets a data export summary, and it is built from the marker
                // fields.
                importEntityMap.put(ExportDataType.dataExpSummary, Arrays.asList(summary));

                outName = filename + ".mipex";
                outPath = directoryService.getFastSubDirPath(outFilePath, outName);
                thisDataType = ImportDataContentType.alaCarte;
            }

            // Repackage the 2.4 import entity map again in a new zip file
            long time = System.currentTimeMillis();
            // The same millisecond value stamps the new zip and names the preserved copy. For
            // example, file "abc" at time 1234 is kept as "abc_1234.mipex".
            Timestamp timestamp = new Timestamp(time);

            ExportFile24ConversionZipper zipper = new ExportFile24ConversionZipper(mapper);
            zipData = zipper.exportEntitiesToStream(fullFilename, importEntityMap, timestamp);

            // If a zip file of the same name exists, it will be deleted. But first we will
            // copy it and preserve it.
            boolean fileExists = directoryService.doesFileExist(outFilePath, outName);
            // Order matters: read the old file, write its copy, delete it, then write the new zip.
            // If the final write fails, the old data survives only under the timestamped name.
            if (fileExists) {
                // Copy (preserve) the original file data
                byte[] copyData = directoryService.readFromServerFile(outPath);
                String copyName;
                if (thisDataType == ImportDataContentType.modelingSystem) {
                    copyName = String.format("%s_%d%s", filename, time, ".mipms");
                } else {
                    copyName = String.format("%s_%d%s", filename, time, ".mipex");
                }
                String outFilePathAndName = directoryService.getFastSubDirPath(outFilePath, copyName);
                directoryService.writeToServerFile(copyData, outFilePathAndName);
                directoryService.deleteFile(outFilePath, outName);
            }

            // Write the new zip (conversion) file
            directoryService.writeToServerFile(zipData, outPath);

            return outName;
        }
        logger.warn(String.format("Could not determine file type for file %s during export file conversion.", fullFilename));
        return MessageFormat.format(Messages.getString("ExportFile24FormatConverter.Error.FileTypeNotDetermined.fmt"), filename); //$NON-NLS-1$
    }

    private DataExportSummary24 createDataExportSummary(ExportMarker exportMarker, String importName) {
        DataExportSummary24 summary = new DataExportSummary24(importName);
        // The marker returns its timestamp as a formatted string, so it is parsed back into
        // milliseconds here.
        summary.setExportDateTime(new Timestamp(com.ralnoro.commons.rest.util.Timestamp.parseTimestampAsDateTime(exportMarker.getDateTimeExported()).getMillis()));
        summary.setExportUserId(exportMarker.getExportUserId());
        summary.setExportUserName(exportMarker.getExportUserName());
        summary.setSourceWorkgroup(exportMarker.getWorkGroup());
        summary.setSourceServerName(exportMarker.getExportHostname());
        summary.setSourceMipRelease(exportMarker.getMipVersion());
        return summary;
    }

}
