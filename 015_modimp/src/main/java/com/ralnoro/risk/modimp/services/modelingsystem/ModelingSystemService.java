package com.ralnoro.risk.modimp.services.modelingsystem;

import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface for service that allows RESTful resources to interact with modelingSystems.
 */
public interface ModelingSystemService {

    /**
     * Gets the list of modelingSystems.
     *
     * @param state The modelingSystem state (ex. loaded, publish, etc).
     *
     * @return The list of modelingSystems.
     */
    @Nonnull
    List<ModelingSystemRep> getModelingSystems(ModelingSystemState state);

    /**
     * Gets the modelingSystem.  Given a modelingSystem ID.
     *
     * @param id modelingSystem ID.
     *
     * @return The modelingSystem.
     */
    ModelingSystemRep getModelingSystem(int id);

    /**
     * Gets the extended properties for a modelingSystem, given the modelingSystem ID.
     *
     * @param id             The modelingSystem ID.
     * @param includeDetails Include details of the modelingSystem.
     *
     * @return The modelingSystem representation.
     */
    @Nullable
    ModelingSystemRep getModelingSystem(int id, boolean includeDetails);

    /**
     * Gets the extended properties for a modelingSystem, given the name and version.
     *
     * @param name           The modelingSystem name.
     * @param version        The modelingSystem version.
     * @param includeDetails Include details of the modelingSystem.
     *
     * @return The modelingSystem representation.
     */
    @Nullable
    ModelingSystemRep getModelingSystem(String name, String version, boolean includeDetails);

    /**
     * Imports a modelingSystem from an MDX and creates the modelingSystem.
     *
     *
     * @param importSummary The modeling Summary imported from the modelingSystem.
     * @param state         The initial state of modelingSystem that has been created (i.e. loaded, published)
     *
     * @return The modelingSystem representation.
     */
    ModelingSystemRep createModelingSystem(ModelingSystemSummaryRep importSummary, ModelingSystemState state);

    /**
     * Given a delete mode and the IDs of the modelingSystems to delete, delete the modelingSystems which match the delete mode.
     *
     * @param ids The IDs of the modelingSystems to delete.
     * @param force Mode of deletion, (true or false, forced or not forced, respectively.
     *
     */
    void deleteModelingSystems(List<Integer> ids, boolean force);
}
