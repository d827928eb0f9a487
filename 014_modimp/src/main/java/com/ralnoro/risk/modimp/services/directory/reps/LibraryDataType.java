package com.ralnoro.risk.modimp.services.directory.reps;

/**
 * Possible values for a library's data type.
 */
public enum LibraryDataType {
    /**
     * Portfolio data libraries
     */
    portfolio,
    /**
     * Economic data libraries
     */
    economicData,
    /**
     * Economic simulation data libraries
     */
    econSimulationData,
    /**
     * Counterparty data libraries
     */
    counterpartyData,
    /**
     * Mitigation data libraries
     */
    mitigationData,
    /**
     * Cash flow data libraries
     */
    cashFlow,
    /**
     * PMX data libraries
     */
    pmxData,
    /**
     * Value data libraries
     */
    valueData,
    /**
     * Custom data libraries
     */
    customData,
    /**
     * Model Override data libraries
     */
    modelOverrides;
    
    /**
     * All library types, as a string.
     */
    public static final String ALL_TYPES_STRING = "portfolio,economicData,econSimulationData,counterpartyData,mitigationData,cashFlow,pmxData,valueData,customData,modelOverrides";
}
