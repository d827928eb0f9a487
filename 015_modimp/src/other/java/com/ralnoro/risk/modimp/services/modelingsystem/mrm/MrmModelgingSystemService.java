package com.ralnoro.risk.modimp.services.modelingsystem.mrm;

import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;

import java.util.List;

/**
 * Interface for service that allows RESTful resources to interact with Mrm modeling systems importing onto modeling systems.
 */
public interface MrmModelgingSystemService {

    /**
     * Gets the list of modeling systems which can be imported into modeling systems.
     *
     * @return The list of modeling systems in the event which can be imported
     */
    List<ModelingSystemSummaryRep> getImportCandidates();

    /**
     * Gets the mrm modeling system, given an mrm modelModelingSystem ID.
     *
     * @param id The modelUsage ID
     *
     * @return The modeling system.
     */
    byte[] getMrmModelingSystemAttachment(int id);

    /**
     * Gets the modeling system summary, given an mrm modelModelingSystem ID.
     *
     * @param importId The import modelUsage ID
     *
     * @return The modeling system summary.
     */
    ModelingSystemSummaryRep getImportCandidate(int importId);

    /**
     * Gets the MRM root URL
     *
     * @return The MRM root URL
     */
    String getMrmRootUrl();

}
