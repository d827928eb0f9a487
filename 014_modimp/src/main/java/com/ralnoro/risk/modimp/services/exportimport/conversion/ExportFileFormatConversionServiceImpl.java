/*
 * Converts zip export files on the server into 2.4 format files by handing each one to an
 * ExportFile24FormatConverter and collecting, per directory label, a map from each zip's full name
 * to the output file name or an error message. convertExportFiles sweeps four locations in order:
 * the data import directory, its modeling_systems subdirectory, the data export directory and its
 * modeling_systems subdirectory. convertFilesTo24 converts either a request's named files or every
 * zip in its input directory. One file's failure is recorded in the map without stopping the
 * others, and each completed run logs its results at info level.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.rest.reps.ExportFileConversionResponseRep;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.reps.ExportFileConversionRequestRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.types.SASFile;
import com.ralnoro.svcs.workspace.client.types.TypeCategoriesType;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class ExportFileFormatConversionServiceImpl implements ExportFileFormatConversionService {
    private static final Log logger = LogFactory.getLog(ExportFileFormatConversionServiceImpl.class);

    @Autowired
    private DirectoryService directoryService;

    @Override
    public ExportFileConversionResponseRep convertExportFiles() throws MimException {
        return convertExportFilesTo24();
    }

    private ExportFileConversionResponseRep convertExportFilesTo24() throws MimException {
        ExportFileConversionResponseRep resultsResponse = new ExportFileConversionResponseRep();
        // One converter serves all four directories; its only field is the directory service, so
        // reusing it carries no state from one file to the next.
        ExportFile24FormatConverter converter = new ExportFile24FormatConverter(directoryService);

        try {

            // Convert the data_import files.
            String dirPath = directoryService.getDirPath(DirectoryType.DATA_IMPORT);
            // Input and output paths are the same, so each converted file is written beside its
            // zip in the directory being scanned.
            Map<String, String> conversionResult = convert24Files(dirPath, dirPath, converter);
            if (MapUtils.isNotEmpty(conversionResult)) {
                // Only non-empty maps are added, so a directory holding no zip files gets no entry
                // in the response.
                resultsResponse.addConversionResults("import", conversionResult); //$NON-NLS-1$
            }
            
    		// Convert the data_import/modeling_systems files
    	    dirPath = directoryService.getSubDirPath(dirPath, "modeling_systems");
    	    conversionResult = convert24Files(dirPath, dirPath, converter);
    	    if(MapUtils.isNotEmpty(conversionResult)) {
    			resultsResponse.addConversionResults("import/modeling_systems", conversionResult);      			                         	            
    		}

            // Convert the data_export files.
            dirPath = directoryService.getDirPath(DirectoryType.DATA_EXPORT);
            conversionResult = convert24Files(dirPath, dirPath, converter);
            if (MapUtils.isNotEmpty(conversionResult)) {
                resultsResponse.addConversionResults("export", conversionResult); //$NON-NLS-1$
            }
            
            // Convert the data_export/modeling_systems files
            dirPath = directoryService.getSubDirPath(dirPath, "modeling_systems");
    	    // dirPath was reset to the DATA_EXPORT path just above, so this scans the export
    	    // directory's modeling_systems subdirectory, not the import one.
    	    conversionResult = convert24Files(dirPath, dirPath, converter);
    	    if(MapUtils.isNotEmpty(conversionResult)) {
    			resultsResponse.addConversionResults("export/modeling_systems", conversionResult);      			                         	            
    		}

        } catch (Exception e) {
            // A MimException from convert24Files is rethrown unchanged; any other exception is
            // wrapped as a bad request with a contact-administrator remedy. Either way the
            // remaining directories are skipped and results already gathered are not returned.
            if (e instanceof MimException) {
                throw (MimException) e;
            } else {
                throw new MimException(HttpStatus.BAD_REQUEST, MimErrorType.EXPORT_FILE_CONVERSION_FAILED, e.getMessage(),
                        Messages.getString("Common.Remedy.ContactSystemAdministrator.txt")); //$NON-NLS-1$
            }
        }

        logConversionResults(resultsResponse);
        return resultsResponse;
    }

    /**
     * Scans one directory without recursing and returns a map from each zip's full name to what
     * convertFile returned or to the exception message, so successes and per-file failures share
     * one map.
     */
    private Map<String, String> convert24Files(String inputDirectoryPath, String outputDirectoryPath, ExportFile24FormatConverter converter) {
        Map<String, String> conversionResults = new HashMap<String, String>();

        try {
            // Declared outside the loop so the per-file catch block can name the file that failed.
            String fullFilename = null;
            List<SASFile> inputFiles = directoryService.getDirectoryContent(inputDirectoryPath);
            for (final SASFile exportFile : inputFiles) {

                if (!exportFile.getTypeCategory().equals(TypeCategoriesType.TYPE_CATEGORY_DIRECTORY)) {
                    try {
                        fullFilename = exportFile.getFileName();
                        String extension = exportFile.getExtension();
                        // Only an extension exactly equal to "zip", compared case-sensitively, is
                        // converted; any other file is passed over with no map entry.
                        if (extension.equals("zip")) { //$NON-NLS-1$
                            // Strips the last ".zip" to get the base name, e.g. "loans.zip" gives
                            // "loans", to which the converter appends ".mipex" or ".mipms".
                            String filename = StringUtils.substringBeforeLast(fullFilename, ".zip"); //$NON-NLS-1$
                            String inFile = directoryService.getFastSubDirPath(inputDirectoryPath, fullFilename);
                            // convertFile returns the output file name, or a formatted message
                            // instead of throwing when it finds no export marker; both are stored
                            // the same way.
                            String outName = converter.convertFile(inFile, outputDirectoryPath, fullFilename, filename);
                            conversionResults.put(fullFilename, outName);
                        }
                    } catch (Exception ex) {
                        // The failure is logged at warn level, its message becomes this file's
                        // result, and the loop moves on to the next file.
                        logger.warn(String.format("Exception encountered converting file %s in directory %s: %s", fullFilename, inputDirectoryPath, ex.getMessage())); //$NON-NLS-1$
                        conversionResults.put(fullFilename, ex.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            // Reached when listing the directory fails; the whole directory is then reported as a
            // MimException.
            logger.error(String.format("Exception encountered converting files in directory %s: %s", inputDirectoryPath, e.getMessage())); //$NON-NLS-1$
            throw new MimException(HttpStatus.BAD_REQUEST, MimErrorType.EXPORT_FILE_CONVERSION_FAILED, e.getMessage(),
                    Messages.getString("Common.Remedy.ContactSystemAdministrator.txt")); //$NON-NLS-1$
        }

        return conversionResults;
    }

    @Override
    public ExportFileConversionResponseRep convertFilesTo24(ExportFileConversionRequestRep requestRep) {
        ExportFileConversionResponseRep resultsResponse = new ExportFileConversionResponseRep();

        List<String> fullFilenames = requestRep.getFullFilenames();
        String inputDirectoryPath = requestRep.getInputDirectoryPath();
        String outputDirectoryPath = requestRep.getOutputDirectoryPath();
        // An empty or null output path means converted files are written into the input directory.
        if (StringUtils.isEmpty(outputDirectoryPath)) {
            outputDirectoryPath = inputDirectoryPath;
        }

        ExportFile24FormatConverter converter = new ExportFile24FormatConverter(directoryService);

        // A non-empty list converts only the named files; a null or empty list falls back to
        // converting every zip in the input directory.
        if (CollectionUtils.isNotEmpty(fullFilenames)) {
            Map<String, String> result = new HashMap<String, String>();

            for (String fullFilename : fullFilenames) {
                try {
                    // A named file missing from the input directory is skipped silently and gets
                    // no entry in the result map.
                    boolean fileExists = directoryService.doesFileExist(inputDirectoryPath, fullFilename);
                    if (fileExists) {
                        String inFile = directoryService.getFastSubDirPath(inputDirectoryPath, fullFilename);
                        // No extension check is made here, so a name without a ".zip" ending, such
                        // as "loans.dat", keeps its full name as the base name.
                        String filename = StringUtils.substringBeforeLast(fullFilename, ".zip"); //$NON-NLS-1$
                        String outName = converter.convertFile(inFile, outputDirectoryPath, fullFilename, filename);
                        result.put(fullFilename, outName);
                    }
                } catch (Exception e) {
                    logger.warn(String.format("Exception encountered converting file %s in directory %s: %s", fullFilename, inputDirectoryPath, e.getMessage())); //$NON-NLS-1$
                    result.put(fullFilename, e.getMessage());
                    resultsResponse.addConversionResults(inputDirectoryPath, result);
                }
            }

            // Add result set for this input directory path
            resultsResponse.addConversionResults(inputDirectoryPath, result);
            logConversionResults(resultsResponse);

        } else { // Convert the files in the full input directory path
            // In this branch a failure to list the directory propagates as a MimException, and an
            // empty result map is left out of the response.
            Map<String, String> conversionResult = convert24Files(inputDirectoryPath, outputDirectoryPath, converter);
            if (MapUtils.isNotEmpty(conversionResult)) {
                resultsResponse.addConversionResults(inputDirectoryPath, conversionResult);
            }

            logConversionResults(resultsResponse);
        }

        return resultsResponse;
    }

    /**
     * Builds one block, a header then each directory label followed by tab-indented "file -->
     * result" lines, and logs it once; nothing is built when info logging is off.
     */
    private void logConversionResults(ExportFileConversionResponseRep resultsRep) {
        if (logger.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder(1000);
            sb.append("\n"); //$NON-NLS-1$
            sb.append(">>>>\n"); //$NON-NLS-1$
            sb.append(">>>> Export File Conversion Results\n"); //$NON-NLS-1$
            sb.append(">>>>\n"); //$NON-NLS-1$
            for (String directoryName : resultsRep.getConversionResults().keySet()) {
                sb.append(directoryName + ":\n"); //$NON-NLS-1$
                for (Map.Entry<String, String> resultEntry : resultsRep.getConversionResults().get(directoryName).entrySet()) {
                    sb.append(String.format("\t%s --> %s", resultEntry.getKey(), resultEntry.getValue()) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            sb.append("<<<<\n"); //$NON-NLS-1$
            logger.info(sb.toString());
        }
    }

    @Override
    public void validateConversionSpec(ExportFileConversionRequestRep conversionRequest) throws MimException {
        String inputDirectoryPath = conversionRequest.getInputDirectoryPath();
        if (StringUtils.isEmpty(inputDirectoryPath)) {
                String requiredPathMessage = MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"), //$NON-NLS-1$
                Messages.getString("ExportFileFormatConversionServiceImpl.Error.FilesCannotBeConverted.txt"), //$NON-NLS-1$
                Messages.getString("ExportFileFormatConversionServiceImpl.Error.InputPathRequired.txt")); //$NON-NLS-1$
                throw new MimBadRequestException(MimErrorType.EMPTY_NAME, requiredPathMessage);
        }

    }

}
