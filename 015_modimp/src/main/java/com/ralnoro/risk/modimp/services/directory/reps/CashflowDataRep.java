package com.ralnoro.risk.modimp.services.directory.reps;

/**
 * A representation of a model that contains Cashflow Data and it's Definition
 */
public class CashflowDataRep extends BaseDataRep {

    /**
     * The Cashflow media type for this resource, used by when mapping to JSON.
     */
    public static final String MEDIA_TYPE = "application/vnd.sas.modimp.rest.cashflow";

}
