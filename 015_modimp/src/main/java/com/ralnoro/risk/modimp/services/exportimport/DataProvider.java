package com.ralnoro.risk.modimp.services.exportimport;

import javax.annotation.Nullable;

/**
 * The data provider interface provides the method signatures to interact with an object that can
 * provide MIP domain objects.
 */
public interface DataProvider 
{
    /**
     * Retrieves data for the specified ID in the defined format.
     * @param format The format of the data to be converted.
     * @param id the ID for the underlying data
     * 
     * @return the data converted for the specified format
     */
    public byte[] getData(String format, @Nullable Long id);

    /**
     * Returns the source system associated with this provider, if any
     * @return the source system
     */
    public String getSourceSystem();
}
