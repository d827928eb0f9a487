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
     * @return The list of modelingSystems.
     */
    @Nonnull
    List<ModelingSystemRep> getModelingSystems();

    /**
     * Gets the list of modelingSystems, each without its contents.
     *
     * @return The list of modelingSystems.
     */
    @Nonnull
    List<ModelingSystemRep> getModelingSystemsShallow();

    /**
     * Gets the modelingSystem, without its contents, given its ID.
     *
     * @param modelingSystemId modelingSystem ID.
     *
     * @return The modelingSystem.
     */
    ModelingSystemRep getModelingSystemShallow(int modelingSystemId);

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
     *
     * @return The modelingSystem representation.
     */
    ModelingSystemRep createModelingSystem(ModelingSystemSummaryRep importSummary);

    /**
     * Given the IDs of the modelingSystems to delete, delete the modelingSystems.
     *
     * @param ids The IDs of the modelingSystems to delete.
     *
     */
    void deleteModelingSystems(List<Integer> ids);
}
