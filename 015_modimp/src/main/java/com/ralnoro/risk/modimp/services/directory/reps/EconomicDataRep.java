package com.ralnoro.risk.modimp.services.directory.reps;

/**
 * A representation of a model that contains Macroeconomic Data and it's
 * Definition
 */
public class EconomicDataRep extends BaseDataRep {

    /**
     * The Economic data media type for this resource, used by when mapping to
     * JSON.
     */
    public static final String MEDIA_TYPE = "application/vnd.sas.modimp.rest.economic.data";
}
