package com.ralnoro.risk.modimp.services.eminer;

/**
 * The data type.
 *
 */
public enum DataType {

    /**
     * character.
     */
    character,

    /**
     * numeric.
     */
    numeric;

}
