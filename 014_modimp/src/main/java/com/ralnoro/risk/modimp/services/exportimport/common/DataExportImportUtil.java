/*
 * Checks user-supplied export names against rules chosen by content type, and builds the names
 * used for files, zip entries and content directories. validateDataExportName picks a rule set
 * from the content type. Each rule set runs its checks in a fixed order and throws
 * MimBadRequestException with BAD_EXPORT_NAME at the first failure. The offending text fills {0}
 * of the caller's message pattern. The compose helpers are plain string joins and do no
 * validation.
 */
package com.ralnoro.risk.modimp.services.exportimport.common;

import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;

import java.text.MessageFormat;
import java.util.List;

import javax.annotation.Nonnull;

public class DataExportImportUtil {

    /**
     * Characters rejected anywhere in an export name; checkForBadFilenameChars reports the ones it
     * finds in this array order.
     */
    private static final String[] DISALLOWED_CHARS = { "/", "\\", ":", "*", "?", "\"", "<", ">", "|", "~", "[", "]", "'" };

    /**
     * Only alaCarte, modelingSystem and blackBoxModelGroup names are checked; any other content
     * type, including null, returns without a check.
     */
    public static void validateDataExportName(String nameToValidate, ImportDataContentType contentType, String exceptionMessageFormat) throws MimException {
        if (contentType == ImportDataContentType.alaCarte) {
            validateAlacarteDataExportName(nameToValidate, exceptionMessageFormat);
        }
        else if (contentType == ImportDataContentType.modelingSystem) {
            validateModelingSystemDataExportName(nameToValidate, exceptionMessageFormat);
        }
        else if (contentType == ImportDataContentType.blackBoxModelGroup) {
            validateBlackBoxModelGroupDataExportName(nameToValidate, exceptionMessageFormat);
        }
    }

    private static void validateAlacarteDataExportName(String nameToValidate, String exceptionMessageFormat) throws MimException {
        // Reserved extensions are checked before characters, so a name such as a.zip* is reported
        // as .zip rather than as *.
        String badChars = checkForSuffix(nameToValidate, ".zip");
        if (badChars != null) {
            throw new MimBadRequestException(MimErrorType.BAD_EXPORT_NAME, MessageFormat.format(exceptionMessageFormat, badChars));
        }

        badChars = checkForSuffix(nameToValidate, ".mipex");
        if (badChars != null) {
            throw new MimBadRequestException(MimErrorType.BAD_EXPORT_NAME, MessageFormat.format(exceptionMessageFormat, badChars));
        }

        badChars = checkForBadFilenameChars(nameToValidate);
        if (badChars != null) {
            throw new MimBadRequestException(MimErrorType.BAD_EXPORT_NAME, MessageFormat.format(exceptionMessageFormat, badChars));
        }
    }

    private static void validateModelingSystemDataExportName(String nameToValidate, String exceptionMessageFormat) throws MimException {
        String badChars = checkForSuffix(nameToValidate, ".zip");
        if (badChars != null) {
            throw new MimBadRequestException(MimErrorType.BAD_EXPORT_NAME, MessageFormat.format(exceptionMessageFormat, badChars));
        }

        // Modeling system exports reserve .mipms where a la carte exports reserve .mipex; the
        // remaining checks are the same.
        badChars = checkForSuffix(nameToValidate, ".mipms");
        if (badChars != null) {
            throw new MimBadRequestException(MimErrorType.BAD_EXPORT_NAME, MessageFormat.format(exceptionMessageFormat, badChars));
        }

        badChars = checkForBadFilenameChars(nameToValidate);
        if (badChars != null) {
            throw new MimBadRequestException(MimErrorType.BAD_EXPORT_NAME, MessageFormat.format(exceptionMessageFormat, badChars));
        }
    }

    private static void validateBlackBoxModelGroupDataExportName(String nameToValidate, String exceptionMessageFormat) throws MimException {
        String badChars = checkForSuffix(nameToValidate, ".zip");
        if (badChars != null) {
            throw new MimBadRequestException(MimErrorType.BAD_EXPORT_NAME, MessageFormat.format(exceptionMessageFormat, badChars));
        }

        badChars = checkForSuffix(nameToValidate, ".mipcp");
        if (badChars != null) {
            throw new MimBadRequestException(MimErrorType.BAD_EXPORT_NAME, MessageFormat.format(exceptionMessageFormat, badChars));
        }

        // Black-box names also may not equal any name from ExportDataType.getGroupNames(); the
        // match is exact and case-sensitive, and the whole name is reported.
        badChars = checkForGroupNames(nameToValidate);
        if (badChars != null) {
            throw new MimBadRequestException(MimErrorType.BAD_EXPORT_NAME, MessageFormat.format(exceptionMessageFormat, badChars));
        }

        badChars = checkForBadFilenameChars(nameToValidate);
        if (badChars != null) {
            throw new MimBadRequestException(MimErrorType.BAD_EXPORT_NAME, MessageFormat.format(exceptionMessageFormat, badChars));
        }
    }


    /**
     * Searches the lowercased name for the suffix anywhere, not only at the end, and returns the
     * matched text in the caller's casing. For example, Report.ZIP.old finds .zip at index 6 and
     * returns .ZIP. Returns null when the suffix is absent, which callers treat as passing.
     */
    private static String checkForSuffix(String nameToValidate, String suffix) {
        int index = nameToValidate.toLowerCase().indexOf(suffix);
        if (index != -1) {
            String badChars = nameToValidate.substring(index, index + suffix.length());
            return badChars;
        }
        return null;
    }

    private static String checkForGroupNames(String nameToValidate) {
        List<String> forbiddenNames = ExportDataType.getGroupNames();
        for (String forbiddenName : forbiddenNames) {
            if (nameToValidate.equals(forbiddenName)) {
                return nameToValidate;
            }
        }
        return null;
    }

    /**
     * Collects each disallowed character that occurs, once each and in array order, so a*b?c*
     * yields *?. Returns null when none occur.
     */
    private static String checkForBadFilenameChars(String nameToValidate) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < DISALLOWED_CHARS.length; i++) {
            if (nameToValidate.indexOf(DISALLOWED_CHARS[i]) != -1) {
                sb.append(DISALLOWED_CHARS[i]);
            }
        }
        if (sb.length() != 0) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Joins name and extension with a single dot and does not check whether the name already ends
     * in that extension: report and zip give report.zip.
     */
    public static String composeFilename(@Nonnull String filename, @Nonnull String fileExtension) {
        return filename + "." + fileExtension;
    }

    /**
     * Appends each non-empty subpart after the separator, so main, '/', a, empty, b yields
     * main/a/b. With no subparts the main part is returned alone.
     */
    public static String composeZipFileKeyname(String mainPart, char separatorChar, String... subparts) {
        StringBuilder sb = new StringBuilder(mainPart);
        for (String subpart : subparts){
            if (subpart.length() > 0){
                sb.append(separatorChar).append(subpart);
            }
        }
        return sb.toString();
    }

    /**
     * Joins name and version with a tilde, e.g. pkg and 2 give pkg~2. The tilde is one of the
     * characters that export-name validation rejects.
     */
    public static String composeContentDirName(String contentName, String contentVersion) {
        return contentName + "~" + contentVersion;
    }
}
