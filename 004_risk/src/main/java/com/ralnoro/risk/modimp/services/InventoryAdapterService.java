package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modinv.rest.reps.ModelGroupCodeRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;
import com.ralnoro.risk.modinv.services.MimException;

import java.util.List;

/**
 * Interface to access the inventory at the service level.
 */
public interface InventoryAdapterService {

    /**
     * Return a list of model groups
     * 
     * @return List of model groups
     * @throws MimException if fetch error occurs.
     */
    List< ModelGroupRep > getModelGroups() throws MimException;

    /**
     * Returns a list of intervals in the system grouped by model group.
     *
     * @param modGroupElementIds the model group element ids to filter by
     * @return List of ModelGroupRep objects each containing a list of intervals.
     * @throws MimException if a metadata fetch error occurs
     */
    List< ModelGroupRep > getDetailedModelGroups(int[] modGroupElementIds) throws MimException;

    /**
     * Generate Code for ModelGroups.
     * 
     * @param modelGroupCode the model group code request
     * @return The ModelGroupCode rep with code string
     * @throws MimException the mim exception
     */
    ModelGroupCodeRep getModelGroupCode(ModelGroupCodeRep modelGroupCode) throws MimException;


    /**
     * Return detailed information about the model group specified, including its Model Elements.
     *
     * @param modelGroupId
     *            The model group to retrieve
     * @return Group information, including Model Element Reps
     * @throws MimException
     *             mim exception
     */
    ModelGroupRep getDetailModelGroup(String modelGroupId) throws MimException;
}
