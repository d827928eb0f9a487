/*
 * Checks that importing package content matches the content already stored on the server for the
 * same package. checksumContents loads the existing content map through ContentPackageService. For
 * blackBoxModelGroup packages it then walks each existing entry, finds an importing entry whose
 * key ends with that entry's key, and compares their SHA-256 hashes. Missing and mismatched
 * entries collect in badChecksums and are logged. For unspecified, ala carte or modeling system
 * imports they then raise a CONFLICT MimDataImportException.
 */
package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageService;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;
import com.ralnoro.risk.modimp.services.exportimport.common.ImportDataContentType;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;

/**
 * Performs checksum of content contained in the imported package with that which
 * exists already server side. Existing content is looked up under the package directory name,
 * falling back to the package name. Each existing entry is matched to an importing entry whose
 * key ends with the existing key and the two are compared by SHA-256 checksum.
 *
 */
public class PackageContentComparator {

    private static final Logger logger = Logger.getLogger(PackageContentComparator.class);

    private ContentPackageService contentPackageService;
    private String packageName;
    private String packageDirName;
    private ContentPackageType contentPackageType;
    private ImportDataContentType dataContentType;
    private Map<String, byte[]> importingContent;
    private Map<String, byte[]> existingContent;
    /**
     * Keyed by existing content key. A null value means no importing entry matched; otherwise the
     * value is {existing checksum, importing checksum}. The map is created lazily on the first
     * problem and never cleared, so entries persist across calls on one instance.
     */
    private Map<String, String[]> badChecksums;

    public PackageContentComparator(ContentPackageService contentPackageService, String packageName, @Nullable String packageDirName,
            ContentPackageType contentPackageType, ImportDataContentType dataContentType, Map<String, byte[]> importingContent) {
        this.contentPackageService = contentPackageService;
        this.packageName = packageName;
        this.packageDirName = packageDirName;
        this.contentPackageType = contentPackageType;
        this.dataContentType = dataContentType;
        this.importingContent = importingContent;
    }

    /**
     * Checks the importing package content against the existing content.
     *
     * @return true if existing and importing content were both found and compared;
     *         false if there is nothing to compare.
     * @throws MimException
     */
    public boolean checksumContents() throws MimException {

        // The directory name is tried first, and the package name only when that lookup yields
        // null. An empty map from the directory lookup therefore stops the fallback and leads to
        // false below.
        if (packageDirName != null) {
            existingContent = contentPackageService.getExistingPackageContent(contentPackageType, packageDirName);
        }
        if (existingContent == null) {
            existingContent = contentPackageService.getExistingPackageContent(contentPackageType, packageName);
        }

        if (existingContent == null) { // no existing content to compare
            return false;
        }

        // If either map is empty there is nothing to compare. True is returned whenever both maps
        // are non-empty, but only blackBoxModelGroup packages are actually checksummed.
        if (MapUtils.isNotEmpty(existingContent) && MapUtils.isNotEmpty(importingContent)) {

            if (contentPackageType == ContentPackageType.blackBoxModelGroup) {
                checksumBlackBoxModelGroupContent();
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Every problem is logged before anything is thrown, so the exception details list all
     * offending keys rather than just the first.
     */
    private void checksumBlackBoxModelGroupContent() {

        for (Map.Entry<String, byte[]> existingContentEntry : existingContent.entrySet()) {
            String fileKey = existingContentEntry.getKey();
            byte[] existingData = existingContentEntry.getValue();
            // The loop runs over existing keys only, so entries present only on the importing side
            // are never visited and never cause a conflict.
            byte[] importingData = findCorrespondingImportContent(fileKey);
            if (importingData != null) {
                checksumData(existingData, importingData, fileKey);
            } else {
                if (badChecksums == null) badChecksums = new HashMap<>();
                badChecksums.put(fileKey, null);
            }
        }

        if (MapUtils.isNotEmpty(badChecksums)) {
            for (Map.Entry<String, String[]> badChecksum : badChecksums.entrySet()) {
                if (badChecksum.getValue() != null) {
                    // Index 1 holds the importing checksum and index 0 the existing one, in the
                    // order built in checksumData.
                    logger.warn(String.format("Importing package \"%s\" content \"%s\" checksum \"%s\" does not equal existing content checksum \"%s\".",
                            packageName, badChecksum.getKey(), badChecksum.getValue()[1], badChecksum.getValue()[0]));
                } else {
                    logger.warn(String.format("Importing package \"%s\" does not contain existing content \"%s\".", packageName, badChecksum.getKey()));
                }
            }

            // Details carry the keys of both missing and mismatched entries, in HashMap iteration
            // order.
            List<String> details = new ArrayList<>(badChecksums.keySet());

            // A null content type is handled like alaCarte. For any other type the problems are
            // only logged and the method returns normally.
            if (dataContentType == null || dataContentType == ImportDataContentType.alaCarte) {
                throw new MimDataImportException(HttpStatus.CONFLICT, MimErrorType.ENCRYPTED_CONTENT_CONFLICT,
                        MessageFormat.format(Messages.getString("ContentPackageHelper.Error.DataImport.EncryptedContentChecksumFail.fmt"),
                                packageName, packageName), details);
            } else if (dataContentType == ImportDataContentType.modelingSystem) {
                throw new MimDataImportException(HttpStatus.CONFLICT, MimErrorType.ENCRYPTED_CONTENT_CONFLICT,
                        MessageFormat.format(Messages.getString("ContentPackageHelper.Error.ModelingSystem.EncryptedContentChecksumFail.fmt"), packageName,
                                packageName), details);
            }
        }
    }

    /**
     * Matching is a case-insensitive suffix test, and the first hit in the importing map's
     * iteration order wins. For example, existing key models/a.bin matches importing key
     * pkg/MODELS/A.BIN. It would equally match other/models/a.bin if that entry came first.
     */
    private byte[] findCorrespondingImportContent(String fileKey) {

        for (Map.Entry<String, byte[]> importingContentEntry : importingContent.entrySet()) {
            String importFileKey = importingContentEntry.getKey();
            if (StringUtils.endsWithIgnoreCase(importFileKey, fileKey)) {
                return importingContentEntry.getValue();
            }
        }

        return null;
    }

    /**
     * A key is recorded only on a mismatch. A null badChecksums after the loop therefore means
     * every existing entry had an importing entry with an identical hash.
     */
    private void checksumData(byte[] existingData, byte[] importingData, String key) {

        String existingChecksum = DigestUtils.sha256Hex(existingData);
        String importingChecksum = DigestUtils.sha256Hex(importingData);

        if (StringUtils.isNotEmpty(existingChecksum) && StringUtils.isNotEmpty(importingChecksum)) {
            boolean checksumOk = importingChecksum.equals(existingChecksum);

            if (!checksumOk) {
                String badChecksumValues[] = {existingChecksum, importingChecksum};
                if (badChecksums == null) badChecksums = new HashMap<>();
                badChecksums.put(key, badChecksumValues);
            }
        }
    }
}
