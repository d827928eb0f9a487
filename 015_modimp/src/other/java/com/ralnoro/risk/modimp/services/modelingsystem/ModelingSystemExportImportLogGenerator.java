/*
 * Builds the plain-text log for a modeling system export or import, stores it through the
 * directory service and returns the file name. Each public method resets the inherited
 * StringBuilder sb and writes a header from the modeling system summary. It then calls the
 * inherited section writers in a fixed order, from model group maps to mitigation methods, and
 * passes the finished text to writeLogFile. The export path stores the helper's exported entity
 * map, and the import path the helper's validations map, in inherited fields before the section
 * writers run, so those assignments must stay ahead of them.
 */
package com.ralnoro.risk.modimp.services.modelingsystem;

import static com.ralnoro.commons.rest.util.Timestamp.timestamp;
import static com.ralnoro.risk.modimp.util.Messages.getString;

import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.ExportImportLogGenerator;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.MipDataExportHelper;
import com.ralnoro.risk.modimp.services.exportimport.MipDataImportHelper;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class ModelingSystemExportImportLogGenerator extends ExportImportLogGenerator {

        public ModelingSystemExportImportLogGenerator(DirectoryService directoryService) {
                super(directoryService);
        }

        /**
         * The file time stamp is taken when the log is written, not from the summary's export
         * time.
         */
        public String writeExportLog(@Nonnull  String exportName, MipDataExportHelper helper) throws Exception {

                ModelingSystemSummaryRep modelingSystemSummary = helper.getModelingSystemSummary();
                this.exportedEntitiesMap = helper.getExportEntityMap();

                // Replacing the buffer drops any text left from a previous log on this instance.
                sb = new StringBuilder();

                createPublishHeader(modelingSystemSummary);
                createLogLine("");
                createLogLine(getString("ModelingSystemExportImportLogGenerator.ExportDetails.txt"));
                createLogLine("");

                // Write the exported model group maps details.
                writeModelGroupMapExportDetails();

                // Write the exported model group details.
                writeModelGroupExportDetails();

                // Write the exported model details.
                writeModelExportDetails();

                // Write the exported Post Processing Method details.
                writePostprocessMethodExportDetails();
                
                // Write the exported Pre-execution Program details.
                writePreExecutionProgramExportDetails();

                // Write the exported Post-execution Program details.
                writePostExecutionProgramExportDetails();
                
                // Write the exported mitigation map details.
                writeMitigationMapExportDetails();
                
                // Write the exported mitigation methods details.
                writeMitigationMethodExportDetails();

                String logFilename = writeLogFile(exportName, timestamp(System.currentTimeMillis()), true, sb.toString());
                return logFilename;
        }

        /**
         * Both the header and the file name use dateTimeImported, so the log's name matches the
         * recorded import time.
         */
        public String writeImportLog(@Nonnull  String importName, MipDataImportHelper helper,java.sql.Timestamp dateTimeImported, String importUser, String importWorkgroup) throws Exception {

                ModelingSystemSummaryRep modelingSystemSummary = helper.getModelingSystemSummary();

                sb = new StringBuilder();

                createLoadHeader(modelingSystemSummary, timestamp(dateTimeImported), importUser, importWorkgroup);
                createLogLine("");
                createLogLine(getString("ModelingSystemExportImportLogGenerator.ImportDetails.txt"));
                createLogLine("");

                // Get the import validations map.
                this.validationsMap = helper.getImportValidationsMap();

                // Write the imported output model group maps details.
                writeModelGroupMapImportDetails();

                // Write the imported output model group details.
                writeModelGroupImportDetails();

                // Write the imported output model details.
                writeModelImportDetails();

                // Write the imported Post Processing Method details.
                writePostprocessMethodImportDetails();

                // Write the imported Pre-execution Program details.
                writePreExecutionProgramImportDetails();

                // Write the imported Post-execution Program details.
                writePostExecutionProgramImportDetails();
                
                // Write the imported mitigation map details.
                writeMitigationMapImportDetails();
                
                // Write the imported mitigation methods details.
                writeMitigationMethodImportDetails();

                String logFilename = writeLogFile(importName, timestamp(dateTimeImported), false, sb.toString());
                return logFilename;
        }


        /**
         * Builds fileName_kind_time.log with every ':' and '.' in the time turned into '_'. For
         * example, "q3" with import and "10:15:30.5" gives "q3_import_10_15_30_5.log". Export logs
         * go to DATA_EXPORT and import logs to DATA_IMPORT, both tagged as modelingSystem content.
         */
        private String writeLogFile(String fileName, String timestamp, boolean isExport, String contentsToWrite) throws Exception {

                // create the log filename
                String filenameToWrite = String.format("%s_%s_%s.log", fileName, isExport ? "export" : "import", StringUtils.replaceEach(timestamp, new String[]{":", "."}, new String[]{"_", "_"}));

                directoryService.writeDataExportImportLog(filenameToWrite, isExport ? DirectoryType.DATA_EXPORT : DirectoryType.DATA_IMPORT, contentsToWrite, ImportDataContentType.modelingSystem);

                return filenameToWrite;
        }

        /**
         * Export header: all of its values come from the summary, with a blank line separating
         * name and version from the publish details.
         */
        private void createPublishHeader(ModelingSystemSummaryRep modelingSystemSummary) {
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.ModelingSystemName.fmt"), modelingSystemSummary.getName()));
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.ModelingSystemVersion.fmt"), modelingSystemSummary.getVersion()));
                createLogLine("");
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.PublishMIPVersion.fmt"), modelingSystemSummary.getSourceMIPRelease()));
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.PublishUser.fmt"), modelingSystemSummary.getExportUserName()));
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.PublishWorkGroup.fmt"), modelingSystemSummary.getSourceWorkgroup()));
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.PublishHostName.fmt"), modelingSystemSummary.getSourceServerName()));
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.DateTimePublished.fmt"), modelingSystemSummary.getExportDateTimeStamp()));
        }

        /**
         * Import header: the local load details come first, followed by the same publish block the
         * export header writes, so an import log shows both where the data was loaded and where it
         * was published.
         */
        private void createLoadHeader(ModelingSystemSummaryRep modelingSystemSummary, String dateTimeLoaded, String importUser, String importWorkgroup) {
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.ModelingSystemName.fmt"), modelingSystemSummary.getName()));
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.ModelingSystemVersion.fmt"), modelingSystemSummary.getVersion()));
                createLogLine("");
                // The load version is a fixed literal, not read from the summary or the running
                // server.
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.LoadMIPVersion.fmt"), "2.3"));
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.LoadUser.fmt"), importUser));
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.LoadWorkGroup.fmt"), importWorkgroup));
                // The host name is looked up when the log is written and is blank when it cannot
                // be resolved.
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.LoadHostName.fmt"), getHostname()));
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.LoadDateTimeImported.fmt"), dateTimeLoaded));
                createLogLine("");
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.PublishMIPVersion.fmt"), modelingSystemSummary.getSourceMIPRelease()));
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.PublishUser.fmt"), modelingSystemSummary.getExportUserName()));
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.PublishWorkGroup.fmt"), modelingSystemSummary.getSourceWorkgroup()));
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.PublishHostName.fmt"), modelingSystemSummary.getSourceServerName()));
                createLogLine(MessageFormat.format(getString("ModelingSystemExportImportLogGenerator.DateTimePublished.fmt"), modelingSystemSummary.getExportDateTimeStamp()));
        }

        /**
         * Returns the canonical name of the local host. On UnknownHostException it logs a warning
         * and returns "", so the header line is still written, with an empty value.
         */
        private String getHostname() {
                try {
                        return InetAddress.getLocalHost().getCanonicalHostName();
                } catch (UnknownHostException e) {
                        logger.warn(String.format("Unknown host exception encountered when attempting to determine host for export/import log - %s", e.getMessage()));
                        return "";
                }
        }

}
