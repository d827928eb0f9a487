/*
 * Lists the run-instance data-name fields, each carrying a setter name.
 */
package com.ralnoro.risk.modimp.services.runinstance;

public enum RunInstanceDataField {
    portfolioDataName, 
    economicDataName, 
    counterpartyDataName, 
    econSimulationDataName, 
    mitigationDataName,
    actualsDataName;

    private final String setterName;

    /**
     * Every constant shown uses this constructor, so getSetterName returns the constant's own
     * name, such as "portfolioDataName".
     */
    RunInstanceDataField() {
        setterName = name();
    }

    RunInstanceDataField(final String setterName) {
        this.setterName = setterName;
    }

    public String getSetterName() {
        return setterName;
    }
}
