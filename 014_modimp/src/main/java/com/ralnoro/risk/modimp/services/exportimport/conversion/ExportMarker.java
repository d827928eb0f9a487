/*
 * Holds the export metadata that ExportFile24FormatConverter gets from its unzipper and copies
 * into a DataExportSummary24 when building a .mipex file. It is a mutable bean with no validation;
 * the export time is kept as a java.sql.Timestamp but set and read as a string, converted both
 * ways by the commons rest Timestamp utility, and the workgroup can be set under two setter names.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import java.sql.Timestamp;
import java.util.Locale;

/**
 * Export marker information needed to build a DataExportSummary.
 */
public class ExportMarker {

    private String mipVersion;
    private String exportUserId;
    private String exportUserName;
    private String workGroup;
    private String exportHostname;
    private Locale exportLocale;
    /**
     * Stored as a Timestamp while its accessors use strings, so a string that is set is parsed
     * once and formatted again on each read.
     */
    private Timestamp dateTimeExported;
    private String exportClass;
    private int exportCount;

    public ExportMarker() {
        super();
    }

    public String getMipVersion() {
        return mipVersion;
    }

    public void setMipVersion(String mipVersion) {
        this.mipVersion = mipVersion;
    }

    public String getExportUserId() {
        return exportUserId;
    }

    public void setExportUserId(String exportUserId) {
        this.exportUserId = exportUserId;
    }

    public String getExportUserName() {
        return exportUserName;
    }

    public void setExportUserName(String exportUserName) {
        this.exportUserName = exportUserName;
    }

    public String getWorkGroup() {
        return workGroup;
    }

    public void setWorkGroup(String workGroup) {
        this.workGroup = workGroup;
    }

    public String getExportHostname() {
        return exportHostname;
    }

    public void setExportHostname(String exportHostname) {
        this.exportHostname = exportHostname;
    }

    public Locale getExportLocale() {
        return exportLocale;
    }

    public void setExportLocale(Locale exportLocale) {
        this.exportLocale = exportLocale;
    }

    /**
     * Returns null when no time is set; otherwise formats the stored Timestamp with the same
     * utility that the setter and the converter use for parsing.
     */
    public String getDateTimeExported() {
        if (dateTimeExported != null) {
            return com.ralnoro.commons.rest.util.Timestamp.timestamp(dateTimeExported);
        } else {
            return null;
        }
    }

    /**
     * A null argument clears the time; any other string is parsed to a date-time whose epoch
     * milliseconds become the stored Timestamp.
     */
    public void setDateTimeExported(String dateTimeExported) {
        this.dateTimeExported = dateTimeExported != null
                ? new Timestamp(com.ralnoro.commons.rest.util.Timestamp.parseTimestampAsDateTime(dateTimeExported).getMillis())
                : null;
    }

    public String getExportClass() {
        return exportClass;
    }

    public void setExportClass(String exportClass) {
        this.exportClass = exportClass;
    }

    public int getExportCount() {
        return exportCount;
    }

    public void setExportCount(int exportCount) {
        this.exportCount = exportCount;
    }

    @Override
    public String toString() {
        return "ExportMarker [mipVersion=" + mipVersion + ", exportUserId=" + exportUserId + ", exportUserName=" //$NON-NLS-1$ //$NON-NLS-2$
                        + exportUserName + ", workGroup=" + workGroup + ", exportHostname=" //$NON-NLS-1$ //$NON-NLS-2$
                        + exportHostname + ", exportLocale=" + exportLocale + ", dateTimeExported=" + dateTimeExported //$NON-NLS-1$//$NON-NLS-2$
                        + ", exportClass=" + exportClass + ", exportCount=" + exportCount + "]"; //$NON-NLS-1$//$NON-NLS-2$
    }

    /**
     * Writes the same workGroup field as setWorkGroup, so whichever of the two runs last decides
     * what getWorkGroup returns.
     */
    public void setBusinessUnit(String workGroup) {
        this.workGroup = workGroup;
    }

}
