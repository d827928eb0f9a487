/*
 * Declares the conversion operations to 2.4 format: sweeping the fixed import and export
 * directories, converting a request's named files or its whole input directory, and checking a
 * request before conversion.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.rest.reps.ExportFileConversionResponseRep;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.exportimport.reps.ExportFileConversionRequestRep;

public interface ExportFileFormatConversionService {

    public ExportFileConversionResponseRep convertExportFiles() throws MimException;

    public ExportFileConversionResponseRep convertFilesTo24(ExportFileConversionRequestRep requestRep);

    public void validateConversionSpec(ExportFileConversionRequestRep conversionRequest) throws MimException;

}
