/*
 * Declares the operations an export/import service exposes. One operation writes already built
 * archive bytes under an export name and content type. The others look up a model group map, model
 * group, time bucket scheme, program, model or mitigation map by an integer sequence id, and one
 * returns the content package service.
 */
package com.ralnoro.risk.modimp.services.exportimport.common;

import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageService;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;

public interface BaseExportImportService {

    /**
     * Takes the finished archive bytes, the export name and the content type, and reports failure
     * as MimException.
     */
    public void writeZipFile(byte[] exportData, String exportName, ImportDataContentType contentType) throws MimException;

    public ModelGroupMapRep getModelGroupMap(int seqId);

    public ModelGroupRep getModelGroup(int seqId);

    public TimeBucketSchemeRep getTimeBucketScheme(int seqId);

    public MipProgramRep getMipProgramRep(int seqId);

    public ModelRep getModel(int seqId);

    public MitigationMapRep getMitigationMap(int seqId);

    public ContentPackageService getContentPackageService();

}
