/*
 * Carries metadata about an export: who exported, when, from which host and locale, with which
 * version string, plus a work group, export class and count that are set separately. The
 * three-argument constructor fills the identity, version, locale, host and time fields. The
 * no-argument constructor leaves every field at its default for bean-style population through the
 * setters. The export time is stored as a java.sql.Timestamp but exposed as a string, so
 * getDateTimeExported and setDateTimeExported convert through the shared Timestamp utility in both
 * directions.
 */
package com.ralnoro.risk.modimp.services.exportimport;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportMarker
{
    private static final Log logger = LogFactory.getLog(ExportMarker.class);

    private String mipVersion;
    private String exportUserId;
    private String exportUserName;
    private String workGroup;
    private String exportHostname;
    private Locale exportLocale;
    /**
     * Held as a Timestamp; the accessors below convert it to and from its string form.
     */
    private Timestamp dateTimeExported;
    private String exportClass;
    private int exportCount;

    public ExportMarker() {}

    /**
     * Sets the version to a fixed string and the locale to the JVM default at construction time,
     * and looks up the local host name.
     */
    public ExportMarker(String userId, String userName, Timestamp dateTimeExported)
    {
        exportUserId = userId;
        exportUserName = userName;
        mipVersion = "2.3";
        exportLocale = Locale.getDefault();
        setHostname();

        // A null timestamp falls back to the current system time, so a marker built this way
        // always has an export time.
        if (dateTimeExported != null)
        {
            this.dateTimeExported = dateTimeExported;
        }
        else
        {
            this.dateTimeExported = new Timestamp(System.currentTimeMillis());
        }
    }

    /**
     * Uses the canonical host name, which can involve a name lookup. On UnknownHostException it
     * logs a warning and stores an empty string, so construction never fails for this reason.
     */
    private void setHostname()
    {
        try
        {
            exportHostname = InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (UnknownHostException e)
        {
            // Warn level but hostname is not essential for export marker
            logger.warn(String.format(
                "Unknown host exception encountered when attempting to determine host for export marker - %s",
                e.getMessage()));
            
            exportHostname = "";
        }
    }

    public String getMipVersion()
    {
        return mipVersion;
    }

    public void setMipVersion(String mipVersion)
    {
        this.mipVersion = mipVersion;
    }

    public String getExportUserId()
    {
        return exportUserId;
    }

    public void setExportUserId(String exportUserId)
    {
        this.exportUserId = exportUserId;
    }

    public String getExportUserName()
    {
        return exportUserName;
    }

    public void setExportUserName(String exportUserName)
    {
        this.exportUserName = exportUserName;
    }

    public String getWorkGroup()
    {
        return workGroup;
    }

    public void setWorkGroup(String workGroup)
    {
        this.workGroup = workGroup;
    }

    public String getExportHostname()
    {
        return exportHostname;
    }

    public void setExportHostname(String exportHostname)
    {
        this.exportHostname = exportHostname;
    }

    public Locale getExportLocale()
    {
        return exportLocale;
    }

    public void setExportLocale(Locale exportLocale)
    {
        this.exportLocale = exportLocale;
    }

    /**
     * Returns null when no time is set; otherwise it returns the utility's string rendering of the
     * stored Timestamp.
     */
    public String getDateTimeExported()
    {
        return dateTimeExported != null ? com.ralnoro.commons.rest.util.Timestamp.timestamp(dateTimeExported) : null;
    }

    /**
     * Parses the string into a date-time and keeps its millisecond value; a null argument clears
     * the stored time.
     */
    public void setDateTimeExported(String dateTimeExported)
    {
        this.dateTimeExported = dateTimeExported != null ? new Timestamp(
            com.ralnoro.commons.rest.util.Timestamp.parseTimestampAsDateTime(dateTimeExported).getMillis()) : null;
    }

    public String getExportClass()
    {
        return exportClass;
    }

    public void setExportClass(String exportClass)
    {
        this.exportClass = exportClass;
    }

    public int getExportCount()
    {
        return exportCount;
    }

    public void setExportCount(int exportCount)
    {
        this.exportCount = exportCount;
    }

    @Override
    public String toString()
    {
        // Prints the raw Timestamp's own toString, not the string form returned by
        // getDateTimeExported.
        return "ExportMarker [mipVersion=" + mipVersion + ", exportUserId=" + exportUserId + ", exportUserName="
            + exportUserName + ", workGroup=" + workGroup + ", exportHostname=" + exportHostname + ", exportLocale="
            + exportLocale + ", dateTimeExported=" + dateTimeExported + ", exportClass=" + exportClass
            + ", exportCount=" + exportCount + "]";
    }

    /**
     * Writes the same workGroup field as setWorkGroup, so either property name populates it.
     */
    public void setBusinessUnit(String workGroup)
    {
        this.workGroup = workGroup;
    }
}
