/*
 * Declares two operations that return string lists and may throw MimException: one takes a zip
 * output stream for export, the other handles import.
 */
package com.ralnoro.risk.modimp.services.exportimport.common;

import com.ralnoro.risk.modimp.services.MimException;

import java.util.List;
import java.util.zip.ZipOutputStream;

public interface ExportImportContentAdaptor {

    public List<String> readContentForExport (ZipOutputStream dataExportStream) throws MimException;
    public List<String> writeContentForImport () throws MimException;
}
