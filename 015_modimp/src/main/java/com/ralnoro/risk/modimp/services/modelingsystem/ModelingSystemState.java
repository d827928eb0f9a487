package com.ralnoro.risk.modimp.services.modelingsystem;

/**
 * Enumeration of available states for modeling systems
 */
public enum ModelingSystemState {
    /**
     * Modeling system has been published
     */
    published,

    /**
     * Modeling system has been loaded
     */
    loaded,

    /**
     * All modeling systems
     */
    all
}
