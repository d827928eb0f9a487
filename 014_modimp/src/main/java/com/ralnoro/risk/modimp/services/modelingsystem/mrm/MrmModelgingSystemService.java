package com.ralnoro.risk.modimp.services.modelingsystem.mrm;

import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;

import java.util.List;

/**
 * Represents service for MRM modeling systems export
 */

public interface MrmModelgingSystemService {

    /**
     * Fetches the attachment of a specific MRM modeling system and extracts its summary
     *
     * @param importId
     * @return ModelingSystemSummaryRep
     */
    ModelingSystemSummaryRep getImportCandidate( int importId );

    /**
     * Query's MRM's modelUsages table for a specific modeling system and returns it's
     * byte array attachment
     *
     * @param id
     * @return byte array attachment
     */
    byte[] getMrmModelingSystemAttachment( int id );

    /**
     * Query's MRM's modelUsages table for all the modeling systems that have had
     * a status of COM (complete) and are under the working work group and returns
     * them
     *
     * @return List<ModelingSystemSummaryRep>
     */
    List<ModelingSystemSummaryRep> getImportCandidates();

    /**
     * Returns the MRM root URL, resolving it on first call; null when no MRM service is
     * registered.
     */
    String getMrmRootUrl();

    /**
     * Only set when the root was found through the risk governance framework link; otherwise null.
     */
    String getBtMetricsUrl();

    /**
     * Send backtesting metrics data of a run to MRM
     *
     * @param runInstanceKeys
     * @param resultType
     */
    void sendResultsData( List<Integer> runInstanceKeys, String resultType );

    /**
     * Lists the MRM flavours detected while resolving the root URL; empty until that has run.
     */
    List<String> getMrmKeys();

}
