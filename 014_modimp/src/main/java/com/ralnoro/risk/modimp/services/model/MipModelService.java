package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.codegen.beans.models.TmxModel;
import com.ralnoro.risk.modimp.codegen.services.CodeType;
import com.ralnoro.risk.modimp.codegen.util.MethodNameMap;
import com.ralnoro.risk.modimp.rest.reps.NamedEntityRep;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlTemplateRep;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Service for reading and changing models, model groups, UDL templates and overrides, all
 * addressed by surrogate key.
 */
public interface MipModelService {

    /**
     * The {@link INVALID_SK} is an invalid surrogate key.
     */
    public static final int INVALID_SK = 0;

    /**
     * Returns a list of models of the specified form or forms. This list is
     * scoped down to include or exclude properties as indicated.
     *
     * @param filter
     *            the filter used
     * @param params
     *            the parameters to control the returned values
     */
    public List<ModelRep> getModelReps ( ModelFilter filter, RequestParams params );

    /**
     * Retrieves a Model, by surrogate key.
     *
     * @param modelSk
     *            The model surrogate key.
     * @param properties
     *            a list of properties to include from model. On top of the
     *            requested properties, id is also returned
     * @return The Model
     */
    public ModelRep getModelRep (int modelSk, List<String> properties);

    /**
     * Returns a list of model groups matching a filter. This list is scoped
     * down to include or exclude properties as indicated.
     *
     * @param filter
     *            the filter used
     * @param params
     *            the parameters to control the returned values
     */
    public List<ModelGroupRep> getModelGroupReps (ModelGroupFilter filter, RequestParams params);

    /**
     * Returns the model reps identifying them by surrograte keys
     *
     * @param modelSks
     */
    public Collection<ModelRep> getModelReps (Collection<Integer> modelSks);

    /**
     * Returns the list of ModelGroup identifying them by them surrogate keys.
     *
     * @param modelGroupSks
     */
    public List<ModelGroupRep> getModelGroupReps (List<Integer> modelGroupSks);

    /**
     * Retrieves a Model Group, by surrogate key, scoped down to include or
     * exclude properties as indicated.
     *
     * @param modelSk
     *            The model group surrogate key.
     * @param properties
     *            a list of properties to include from model. On top of the
     *            requested properties, id is also returned
     * @return The Model Group
     */
    public ModelGroupRep getModelGroupRep (int modelSk, List<String> properties);

    /**
     * Creates a Model Group.
     *
     * @return the created Model Group.
     */
    public ModelGroupRep createModelGroup (ModelGroupRep modelGroup);

    /**
     * Updates a Model Group.
     *
     * @return the update model group.
     */
    public ModelGroupRep updateModelGroup (ModelGroupRep modelGroup, String modifUser);

    /**
     * Deletes a set of Model Groups by surrogate key, checking the references
     * if <code>force</code> is <code>false</code>
     *
     * @param sks
     *            the list of model group surrogate kets to delete.
     * @param force
     *            indicates whether force removal should occur even when the
     *            model group is referenced.
     */
    public void deleteModelGroups (List<Integer> sks, boolean force);

    /**
     * Returns a list of named entities from the specified enumeration class.
     *
     * @param enumClass
     *            the enumeration to extract values from.
     * @return the named entities (name and label)
     */
    public List<NamedEntityRep> getNamedEntities (Class<? extends Enum<?>> enumClass);

    /**
     * Retrieves the UDL Templates
     *
     * @param type
     *            the UDL Template type.
     * @return the list of UDL templates.
     */
    public List<UdlTemplateRep> getUdlTemplates(String type);

    /**
     * Retrieves a UDL Template by surrogate key.
     *
     * @param sk
     *            the udl template surrogate key.
     * @return the udl template.
     */
    public UdlTemplateRep getUdlTemplate (int sk);

    /**
     * Creates a UDL Template.
     *
     * @param udlTemplate
     *            the UDL Template to add.
     * @return the added UDL Template.
     */
    public UdlTemplateRep createUdlTemplate (UdlTemplateRep udlTemplate);

    /**
     * Deletes a set of UDL Templates specified by their surrogate key.
     *
     * @param sks
     *            the udl template surrogates keys to delete.
     */
    public void deleteUdlTemplates (List<Integer> sks);

    /**
     * Generate code for a model within the service and send back the code
     * representation
     *
     * @param modelSk
     *            model identifier
     * @param codeType
     *            language code representation correspond to
     */
    public ModelCodeRep getModelCodeRep (int modelSk, CodeType codeType);

    /**
     * Generate code for a model group and send back the code representation.
     *
     * @param rep
     *            The request parameter object
     * @param methodNameMap
     *            map of method name for each multiple versions of modeling
     *            system compatibility
     */
    public ModelGroupCodeRep getModelGroupCodeRep (ModelGroupCodeRep rep,
            MethodNameMap methodNameMap);

    /**
     * Obtain list of ModelOverride representation for a model group name.
     * ModelOverride holds information about models that are part of the model
     * group and the values that should be overriden on those models when the
     * model groups runs.
     *
     * @param modelGroupName
     *            Model group name representation.
     */
    public List<ModelGroupModelRep> getModelOverrides (String modelGroupName);

    /**
     * Reset the default model overrides for a model group.
     *
     * @param modelGroupSk
     *            model group sk
     */
    public void resetModelGroupOverrides (int modelGroupSk);

    /**
     * Delete all the models with the specified surrogate keys.
     *
     * @param modelSks
     *            the surrogate key of the model to delete.
     * @param force
     */
    public void deleteModels (List<Integer> modelSks, boolean force);

    /**
     * Returns all the model surrogate keys for the specified model ids
     *
     * @param modelIds
     *            the model ids to convert to model surrogate keys.
     */
    public List<Integer> getModelSks (List<String> modelIds);

    /**
     * Create model
     */
    public ModelRep createModel (ModelRep modelRep);

    /**
     * Obtain list of NamedEntity representing all model forms.
     *
     * @return List of NamedEntities.
     */
    public List<NamedEntityRep> getModelForms ();

    /**
     * Finds a {@link ModelRep} with the specified {@link ModelRep#getId()}
     *
     * @param modelId
     *            the model id for the desired {@link ModelRep}.
     * @return the {@link ModelRep} or <code>null</code> if not found.
     */
    public ModelRep getNonHiddenModelRepWithId (String modelId);

    /**
     * Finds a {@link ModelRep} with the specified {@link ModelRep#getId()} and
     * modeling system name/version.
     *
     * @param modelId
     *            the model id for the desired {@link ModelRep}.
     * @param modelingSystemName
     *            the modeling system name filter.
     * @param modelingSystemVersion
     *            the modeling system version filter.
     * @return the {@link ModelRep} or <code>null</code> if not found.
     */
    @Nullable
    public ModelRep getModelRepWithIdForModSys (@Nonnull String modelId,
            @Nullable String modelingSystemName, @Nullable String modelingSystemVersion);

    /**
     * Returns the non-hidden model group reps that are associated with the
     * specified modeling system (null means no-filter) and satisfy the specified
     * filter.
     *
     * @param filter
     * @param params
     * @param modelingSystemName
     *            a modeling system name or null
     * @param modelingSystemVersion
     *            a modeling system version or null
     * @return a list of non-hidden model groups from the specified modeling
     *         system
     */
    @Nullable
    public List<ModelGroupRep> getModelGroupRepsForModSys (ModelGroupFilter filter,
            RequestParams params, String modelingSystemName, String modelingSystemVersion);

    /**
     * Returns the non-hidden model group reps that are in the specified content
     * package and satisfy the specified filter.
     *
     * @param type the {@link ContentPackageType} of the content package.
     * @param filter
     * @param params
     * @param contentPackageName
     *            the non empty content package name filter. We don't support
     *            all content packages.
     * @param contentPackageVersion
     *            tolerant of empty and assumes no filtering.
     * @return a list of non-hidden model groups from the specified content
     *         package
     */
    @Nullable
    public List<ModelGroupRep> getModelGroupRepsForContentPackage (ContentPackageType type,
            ModelGroupFilter filter, RequestParams params, String contentPackageName,
            String contentPackageVersion);

    /**
     * Finds the {@link ModelRep}s with the specified {@link ModelRep#getId()} and
     * the specified {@link ContentPackageRep}.
     *
     * @param modelId
     *            the model id for the desired {@link ModelRep}.
     * @param cpRep
     *            the {@link ContentPackageRep} representing the content package
     *            filter.
     * @return the matching {@link ModelRep}s or <code>null</code> if not found.
     */
    @Nullable
    public List<ModelRep> getModelRepWithIdForContentPackage (@Nonnull String modelId,
            @Nonnull ContentPackageRep cpRep);

    /**
     * Update a specified set of {@link ModelGroupRep#getOverrides()} overrides
     * into the persistence layer.
     *
     * @param modelGroupSk
     *            the model group SK which must already exist.
     * @param overrides
     *            overrides can override resolved and inferred models. The
     *            request to the JSON however has "models" as key name.
     */
    public void updateModelGroupOverrides (int modelGroupSk,
            Collection<ModelGroupModelRep> overrides, String modifUser);

    /**
     * Checks if the risk objects for the specified model group are in the
     * currently selected modeling system. The names are recorded in the
     * warnings results.
     *
     * @param modelGroupSk
     *            the model group for which we are checking risk objects.
     */
    public void checkModelGroupRiskObjectsInModelingSystem (Integer modelGroupSk);

    /**
     * Replaces the existing transition matrices of the model with the given SK
     * with the ones specified in the given TMX model.
     * 
     * @param tmxObject
     * @param sk
     */
    void replaceModelTransitionMatrices (TmxModel tmxObject, Integer sk);
}
