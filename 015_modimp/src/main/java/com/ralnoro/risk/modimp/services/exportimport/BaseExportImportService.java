/*
 * Declares the export-side operations: turning a list of entities into an export tagged with an
 * ExportMarker, exporting a modeling system summary to a log builder, and writing zip content
 * under a file name for a given content type. It also declares lookups that fetch single model
 * group maps, model groups, models, programs, postprocess methods and mitigation maps by integer
 * id.
 */
package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import java.sql.Timestamp;
import java.util.List;

public interface BaseExportImportService
{
    /**
     * Generic over the entity type, so one method serves every entity list; the caller owns the
     * StringBuilder, so errors from several calls can collect in one log.
     */
    public abstract <E> ExportMarker exportEntities(
            List<E> entities, String exportFilePrefix,
            Timestamp dateTimeExported, StringBuilder sbExportErrorLog) throws MimException;

    public abstract void exportModelingSystemSummary(ModelingSystemSummaryRep modelingSystemSummary,
            StringBuilder sbModelingSystemLog) throws MimException;

    public abstract void writeZipFile(byte[] exportZipContent, String filenameToWrite,
            ImportDataContentType contentType) throws MimException;

    ModelGroupMapRep getModelGroupMap(int modelGroupMapId);
    ModelGroupRep getModelGroup(int modelGroupId);
    ModelRep getModel(int modelId);
    MipProgramRep getMipProgramRep(int programId);
    /**
     * Postprocess methods come back as MipProgramRep, the same type getMipProgramRep returns.
     */
    MipProgramRep getPostprocessMethod(int postProcId);
    MitigationMapRep getMitigationMap(int mitMapId);
}
