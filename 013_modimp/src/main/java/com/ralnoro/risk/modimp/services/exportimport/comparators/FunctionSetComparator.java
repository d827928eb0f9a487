package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.exportimport.common.DataExportImportUtil;
import com.ralnoro.risk.modimp.services.exportimport.common.FunctionSetExportImportHelper;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;

/**
 * Compares function set files being imported with the existing ones by SHA-256 digest. Conflicts
 * and missing files are kept in fields, so an instance holds the results of its last check and is
 * not meant for concurrent use.
 */
public class FunctionSetComparator {
    private static final Logger logger = Logger.getLogger(FunctionSetComparator.class);

    private Map<String,byte[]> importingFunctionSets;
    private Map<String,byte[]> existingFunctionSets;
    private Map<String, String> checksums;
    private Map<String, String[]> badChecksums;
    private List<String> missingImportSets;
    private List<String> missingExistingSets;


    public FunctionSetComparator(Map<String, byte[]> importingFunctionSets, Map<String, byte[]> existingFunctionSets,
            Map<String, String> checksums) {
        this.importingFunctionSets = importingFunctionSets;
        this.existingFunctionSets = existingFunctionSets;
        this.checksums = checksums;
    }


    /**
     * Compare all importing function sets and existing function sets and throw an exception if there is a conflict.
     * The importing function sets are iterated over and each is matched to an existing function set by key suffix.
     */
    public void checksumFunctionSets() throws MimException {
        // verify that the importing function sets match the existing ones
        for(Map.Entry<String,byte[]> importingFunctionSetEntry : importingFunctionSets.entrySet()) {
            // Strips the fixed-length prefix of the zip key so the rest can be matched against
            // existing keys. A key shorter than FUNCTIONS_KEY_LENGTH throws
            // StringIndexOutOfBoundsException.
            String fileKey = importingFunctionSetEntry.getKey().substring(FunctionSetExportImportHelper.FUNCTIONS_KEY_LENGTH);
            // A key that is exactly the prefix, such as a folder entry, leaves an empty suffix and
            // is skipped.
            if (StringUtils.isNotEmpty(fileKey)) {
                byte[] importingData = importingFunctionSetEntry.getValue();
                byte[] existingData = findCorrespondingExistingFunctionSet(fileKey);
                // An importing file with no existing counterpart is not a conflict and is skipped
                // silently.
                if (existingData!=null) {
                    checksumData(existingData, importingData, fileKey);
                }
            }
        }

        // process the results
        if(MapUtils.isNotEmpty(badChecksums)) {
            //log the bad checksums
            for(Map.Entry<String,String[]> badChecksum : badChecksums.entrySet()) {
                if(badChecksum.getValue()!=null){
                    // The array holds the existing checksum at index 0 and the importing one at
                    // index 1, as built in checksumData.
                    logger.warn(String.format("Importing function set \"%s\" checksum \"%s\" does not equal existing function set checksum \"%s\".", badChecksum.getKey(), badChecksum.getValue()[1], badChecksum.getValue()[0]));    
                }
            }
            //throw the list of bad ones
            List<String> details = new ArrayList<>(badChecksums.keySet());
            // The details list holds the conflicting keys: zip key suffixes from this method, or
            // composed filenames from the list-based overload.
            throw new MimDataImportException(HttpStatus.CONFLICT, MimErrorType.ENCRYPTED_CONTENT_CONFLICT, Messages.getString("FunctionSetComparator.Error.FunctionSetsChecksumError.txt"), details);
        }
    }


    /**
     * Compare importing and existing function sets named in the list and return the conflicting function sets.
     * Missing data and index files are recorded on both sides.
     */
    public Map<String, String[]> checksumFunctionSets(List<String> functionSetNamesToCheck) throws MimException {
        // Reset so the results reflect only the names passed to this call, not a previous one.
        badChecksums = null;
        missingImportSets=null;
        missingExistingSets=null;
        for(String functionSetName : functionSetNamesToCheck){
            byte[] importingData = getImportFunctionSet(functionSetName, "sas7bdat");
            byte[] existingData = getExistingFunctionSet(functionSetName, "sas7bdat");
            String filename;
            // Only files present on both sides are compared. A file missing on either side is
            // recorded in the missing lists instead.
            if(existingData!=null && importingData!=null){
                filename = DataExportImportUtil.composeFilename(functionSetName, "sas7bdat");
                checksumData(existingData, importingData, filename);
            }
            importingData = getImportFunctionSet(functionSetName, "sas7bndx");
            existingData = getExistingFunctionSet(functionSetName, "sas7bndx");
            if(existingData!=null && importingData!=null){
                filename = DataExportImportUtil.composeFilename(functionSetName, "sas7bndx");
                checksumData(existingData, importingData, filename);
            }
        }
        // Null, not an empty map, when nothing conflicts.
        return badChecksums;
    }


    /**
     * Find corresponding existing function set when going through importing function sets.
     */
    private byte[] findCorrespondingExistingFunctionSet(String fileKey) {
        for(Map.Entry<String,byte[]> existingFunctionSetEntry : existingFunctionSets.entrySet()) {
            String existingFileKey= existingFunctionSetEntry.getKey();
            // The first existing key equal to the suffix, or ending with it after a path
            // separator, ignoring case, wins. If several keys match, which one is returned depends
            // on the map's iteration order.
            if(StringUtils.equalsIgnoreCase(existingFileKey, fileKey)
                    || StringUtils.endsWithIgnoreCase(existingFileKey, "/" + fileKey)
                    || StringUtils.endsWithIgnoreCase(existingFileKey, "\\" + fileKey)){
                return existingFunctionSetEntry.getValue();
            }
        }
        return null;
    }


    /**
     * Compare checksums for existing and importing function sets.
     */
    private void checksumData(byte[] existingData, byte[] importingData, String key){
        String existingChecksum = DigestUtils.sha256Hex(existingData);

        String importingChecksum = DigestUtils.sha256Hex(importingData);

        if(StringUtils.isNotEmpty(existingChecksum) && StringUtils.isNotEmpty(importingChecksum)){
            boolean checksumOk = importingChecksum.equals(existingChecksum);
            if(!checksumOk){
                // Order is existing, then importing; the warning log reads the values by these
                // indexes.
                String[] badChecksumValues = new String[]{existingChecksum, importingChecksum};
                if(badChecksums==null){
                    badChecksums = new HashMap<>();
                }
                // The same key seen twice keeps only the latest pair of checksums.
                badChecksums.put(key, badChecksumValues);
            }
        }        
    }


    /**
     * Get the function set uploaded file.
     */
    private byte[] getImportFunctionSet(String functionSetName, String extension){
        String filename = DataExportImportUtil.composeFilename(functionSetName, extension);
        // Importing entries are keyed by their path inside the zip, for example "functions" + '/'
        // + filename, while existing entries are keyed by the bare filename.
        String fileKey = DataExportImportUtil.composeZipFileKeyname("functions", '/', filename);
        byte[] importingData = importingFunctionSets.get(fileKey);
        if(importingData!=null){
            return importingData;
        } else {
            //fall back to zip entry names that use '\' as the separator
            fileKey = DataExportImportUtil.composeZipFileKeyname("functions", '\\', filename);
            importingData = importingFunctionSets.get(fileKey);
            if(importingData==null){
                if(missingImportSets==null){
                    missingImportSets = new ArrayList<>();
                }
                // Recorded only after both separator forms fail to match.
                missingImportSets.add(filename);
            }
        }
        return importingData;
    }


    /**
     * Get the existing function set file.
     */
    private byte[] getExistingFunctionSet(String functionSetName, String extension){
        String filename = DataExportImportUtil.composeFilename(functionSetName, extension);
        byte[] existingData = existingFunctionSets.get(filename);
        if(existingData==null){
            if(missingExistingSets==null){
                missingExistingSets = new ArrayList<>();
            }
            missingExistingSets.add(filename);
        }
        return existingData;
    }


    /**
     * Missing importing data sets.
     */
    public List<String> getMissingImportingSets(){
        // Returns null rather than an empty list when nothing is missing. Files missing on both
        // sides are left out, since a file absent everywhere is not a mismatch.
        if(CollectionUtils.isEmpty(missingImportSets)){
            return null;
        } else {
            List<String> missingSets = new ArrayList<>();
            for(String missingSet : missingImportSets){
                if(missingExistingSets==null){
                    missingSets.add(missingSet);    
                } else {
                    if(!missingExistingSets.contains(missingSet)){
                        missingSets.add(missingSet);    
                    }
                }
            }
            return missingSets;
        }
    }


    /**
     * Missing existing data sets.
     */
    public List<String> getMissingExistingSets(){
        // Mirrors getMissingImportingSets: null when empty, and files missing on both sides are
        // excluded.
        if(CollectionUtils.isEmpty(missingExistingSets)){
            return null;
        } else {
            List<String> missingSets = new ArrayList<>();
            for(String missingSet : missingExistingSets){
                if(missingImportSets==null){
                    missingSets.add(missingSet);
                } else {
                    if(!missingImportSets.contains(missingSet)){
                        missingSets.add(missingSet);
                    }
                }
            }
            return missingSets;
        }
    }
}
