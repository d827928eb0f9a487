/*
 * Checks a model group request before it is saved: name and description, member models and their
 * overrides, transition matrices and states, the user-defined logic code and its output variables,
 * risk data objects, function sets and cash flow legs. validateNewModelGroup and
 * validateExistingModelGroup each do one entry check and then call validateModelGroup, which runs
 * the remaining checks in a fixed order. The checks shown here report a problem by throwing
 * MimBadRequestException, or MimNotFoundException for an unknown stored group. Stored data is read
 * through the JdbcTemplate and MipModelService, and model ownership is checked through
 * WorkGroupService. Some checks also change the request: model overrides are defaulted or cleared,
 * and scoring output variables are marked non-monetary.
 */
package com.ralnoro.risk.modimp.services.model;

import static com.ralnoro.risk.modimp.services.ValidationHelper.validateLength;
import static com.ralnoro.risk.modimp.services.ValidationHelper.validateNotEmpty;
import static com.ralnoro.risk.modimp.services.ValidationHelper.validateNotNull;
import static com.ralnoro.risk.modimp.services.ValidationHelper.validateSasName;

import com.ralnoro.collection.Pair;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.codegen.types.TmxType;
import com.ralnoro.risk.common.rest.jdbc.JdbcUtils;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.model.reps.ComputationType;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.program.MipProgramValidator;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Validations for {@link ModelGroupRep}.
 * 
 */
public class ModelGroupValidator {
    /**
     * Runs the direct SQL reads: loading the stored group, and the duplicate model-name and
     * duplicate-transition queries over mim_model.
     */
    private final JdbcTemplate jdbcTemplate;
    private final WorkGroupService workGroupService;
    /**
     * Loads model representations by ID so that override rules and transition data can be checked
     * against what is stored, not against what the request claims.
     */
    private final MipModelService mipModelService;
    /**
     * Passed on to MipProgramValidator for the function-set check and not used otherwise.
     */
    private final DirectoryService directoryService;

    public ModelGroupValidator(JdbcTemplate jdbcTemplate, WorkGroupService workGroupService, MipModelService mipModelService, DirectoryService directoryService) {
        this.jdbcTemplate = jdbcTemplate;
        this.workGroupService = workGroupService;
        this.mipModelService = mipModelService;
        this.directoryService = directoryService;
    }

    /**
     * Validate existing ModelGroup
     */
    public void validateExistingModelGroup(ModelGroupRep modelGroupRep, @Nullable ModelingSystemRep sourceModelingSystem) throws MimException {
        // Selects a constant 0 as model_cnt instead of counting the group's models, because only
        // the stored kind is compared below.
        List<ModelGroupRep> oldModelGroups = jdbcTemplate.query("select mg.*, 0 as model_cnt from model_group mg where model_group_sk = ?", new Object[] { modelGroupRep.getSk() },
                new ModelGroupRepMapper(ModelGroupRepMapper.Depth.SUMMARY));
        // An empty result means no stored group has this sk, so the update target is unknown.
        if (oldModelGroups.size() == 0) {
            throw new MimNotFoundException(MimErrorType.BAD_ID, Messages.getString("InventoryServiceImpl.Error.ModelGroupNotFound.txt"));
        }

        ModelGroupRep oldModelGroupRep = oldModelGroups.get(0);
        // The kind of a stored group is fixed: an update that switches it, for example from
        // scoring to another kind, is rejected before any other field is looked at.
        if (oldModelGroupRep.getKind() != modelGroupRep.getKind()) {
            throw new MimBadRequestException(MimErrorType.CONSTANT_FIELD_CHANGE, Messages.getString("InventoryServiceImpl.Error.CannotChangeModelGroupKind.txt"));
        }

        // Once the identity and kind checks pass, an update gets exactly the same field checks as
        // a new group.
        validateModelGroup(modelGroupRep, sourceModelingSystem);
    }

    /**
     * Validate model group.
     * 
     * @param modelGroupRep
     *            model group representation.
     * @throws MimException
     *             if bad request.
     */
    public void validateModelGroup(ModelGroupRep modelGroupRep,@Nullable ModelingSystemRep sourceModelingSystem) throws MimException {
        // The name is checked for emptiness first, then length, then format, so the later checks
        // only see a name that is present.
        validateNotEmpty(MimErrorType.EMPTY_NAME, Messages.getString("Common.Error.NamedCannotBeEmpty.txt"), modelGroupRep.getName());
        validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString("Common.Error.NameLimitExceeded.fmt"), modelGroupRep.getName(), ModelGroupRep.NAME_MAX_LENGTH);
        validateSasName(MimErrorType.INVALID_FORMAT, Messages.getString("Common.Error.NameHasInvalidFormat.txt"), modelGroupRep.getName());
        validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString("Common.Error.DescriptionLimitExceeded.fmt"), modelGroupRep.getDescription(), ModelGroupRep.DESCRIPTION_MAX_LENGTH);

        // Models are checked before the UDL. The UDL and its output variables are required even
        // when the group has no models, because validateUdl runs whatever the model list holds.
        validateModelGroupModels(modelGroupRep);

        validateUdl(modelGroupRep);
        
        validateRiskObjects(modelGroupRep);
        // The source modeling system may be null. It is passed through unchanged to the shared
        // function-set check.
        MipProgramValidator.validateFunctionSet(modelGroupRep.getFunctionSets(), sourceModelingSystem, directoryService);

        validateCashFlowLegs(modelGroupRep);
    }

    /**
     * Validate cash flow legs.
     */
    private void validateCashFlowLegs(ModelGroupRep modelGroupRep) {
        // Cash flow legs are optional, so a null or empty list skips the validator entirely.
        if (CollectionUtils.isEmpty(modelGroupRep.getCashFlowLegs())) {
            return;
        }

        CashFlowLegValidator cashFlowLegValidator = new CashFlowLegValidator();
        cashFlowLegValidator.validate(modelGroupRep.getCashFlowLegs());
    }

    /**
     * Each risk data object needs a non-empty name of at most 32 characters in valid SAS name form
     * and a non-null type. Names must also be unique ignoring case, so "Loans" followed by "LOANS"
     * fails on the second entry.
     */
    private void validateRiskObjects(ModelGroupRep modelGroupRep) {
        if (CollectionUtils.isEmpty(modelGroupRep.getRiskDataObjects())) {
            return;
        }
        ArrayList<String> names = new ArrayList<String>();
        for (RiskDataObjectRep riskObject : modelGroupRep.getRiskDataObjects()) {
            validateNotEmpty(MimErrorType.EMPTY_NAME, Messages.getString("ModelGroupValidator.Error.RiskDataObject.Name.Empty.txt"), riskObject.getName());
            validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString("ModelGroupValidator.Error.RiskDataObject.Name.TooLong.fmt"), riskObject.getName(), 32);
            validateSasName(MimErrorType.INVALID_FORMAT, Messages.getString("ModelGroupValidator.Error.RiskDataObject.Name.InvalidFormat.txt"), riskObject.getName());

            validateNotNull(MimErrorType.BAD_TYPE, Messages.getString("ModelGroupValidator.Error.RiskDataObject.Type.Empty.txt"), riskObject.getType());

            // The list holds lowercased names. The error reports the later entry's name as it was
            // spelled in the request.
            if (names.contains(riskObject.getName().toLowerCase())) {
                throw new MimBadRequestException(MimErrorType.DUPLICATE_ITEM_NAME, Messages.getString("ModelGroupValidator.Error.RiskDataObject.Name.Duplicate.txt"), Arrays.asList(new String[] { riskObject.getName() }));
            } else {
                names.add(riskObject.getName().toLowerCase());
            }
        }
    }

    /**
     * Validate model group models.
     * 
     * @param modelGroupRep
     *            model group representation.
     * @throws MimBadRequestException
     *             if bad request.
     */
    private void validateModelGroupModels(ModelGroupRep modelGroupRep) {
        // A group with no models skips every model check, including the workgroup ownership check.
        List<ModelGroupModelRep> modelGroupModels = modelGroupRep.getModelGroupModels();
        if (CollectionUtils.isEmpty(modelGroupModels)) {
            return;
        }

        // This must run first: it rejects entries with no model or a zero sk, and duplicate IDs.
        // It then returns the ID list that every later check in this method queries with.
        Collection<Integer> modelIds = validateModelOverrides(modelGroupModels);
        // Uses the group's matrices together with the stored form and states of each listed model.
        verifyTransitionMatrices(modelGroupRep, modelIds);

        // Both duplicate checks compare stored model rows. They do not compare the names or states
        // supplied in the request.
        validateDuplicateModelNames(modelIds);
        validateDuplicateModelTransitionStates(modelIds);

        // WorkGroup validation:
        workGroupService.checkWorkGroupOwnership(modelIds, "mim_model", "model_sk");
    }

    /**
     * This method returns a collection of model IDs in the passed list of
     * {@link ModelGroupModelRep} objects.
     * 
     * @param modelGroupModels
     *            a collection of {@link ModelGroupModelRep} objects.
     * @return a collection of model ID in the passed list of
     *         {@link ModelGroupModelRep} objects.
     */
    public static Collection<Integer> getModelIds(Collection<ModelGroupModelRep> modelGroupModels) {
        // Produces one ID per element in iteration order and keeps repeats, so duplicates can
        // still be found afterwards. Every element must carry a model, which
        // validateModelOverrides checks before calling this.
        ArrayList<Integer> modelIds = new ArrayList<Integer>();

        for (ModelGroupModelRep modelGroupModelRep : modelGroupModels) {
            modelIds.add(modelGroupModelRep.getModel().getSk());
        }

        return modelIds;
    }

    /**
     * Validate model group models.
     * 
     * @param modelGroupModels
     *            collection of model group models.
     * @return a collection of model IDs,
     * @throws MimBadRequestException
     *             if bad request.
     */
    public Collection<Integer> validateModelOverrides(Collection<ModelGroupModelRep> modelGroupModels) {
        // Step Through models checking each one for an empty model and/or a
        // non-existent model ID.
        for (ModelGroupModelRep modelGroupModelRep : modelGroupModels) {
            // An sk of 0 counts as "no model given", the same as a null model.
            ModelRep model = modelGroupModelRep.getModel();
            if (model == null || model.getSk() == 0) {
                throw new MimBadRequestException(MimErrorType.BAD_MODEL, Messages.getString("InventoryServiceImpl.Error.ModelGroupModelCannotBeEmpty.txt"));
            }
        }

        // IDs are collected only after every entry is known to have a model, so getModelIds can
        // dereference each one.
        Collection<Integer> modelIds = getModelIds(modelGroupModels);

        // The IDs returned here are reported together as JSON error details, so a request listing
        // model 12 twice fails with 12 in the details.
        Collection<Integer> dups = com.ralnoro.risk.modimp.common.CollectionUtils.findDups(modelIds);
        if (dups.size() > 0) {
            throw new MimBadRequestException(MimErrorType.BAD_MODEL, Messages.getString("InventoryServiceImpl.Error.DuplicateModel.txt"), Arrays.asList(new String[] { RestUtils.getErrorDetailsWithIdJson(new ArrayList<Integer>(dups)) }));
        }

        // Now Check for non-existent IDs.
        Collection<ModelRep> models = mipModelService.getModelReps(modelIds);

        // now validate each model override - make sure of the following:
        //
        // - either the numeric override is set, or the override method is set
        // - tmx models have neither a numeric override nor an override method
        // - fail if both the override method and numeric override are supplied
        //
        for (ModelGroupModelRep modelGroupModelRep : modelGroupModels) {
            ModelRep model = modelGroupModelRep.getModel();
            // Replaces the request's model with the stored one, so the form type below comes from
            // stored data and not from the client.
            model = com.ralnoro.risk.modimp.common.CollectionUtils.findItem(models, model.getSk());

            // Transition-matrix models take no override of either kind. Whatever the client sent
            // is cleared rather than rejected.
            if (model.getFormType() == ModelFormType.transitionMatrix) {
                modelGroupModelRep.setOverride(null);
                modelGroupModelRep.setOverrideMethod(null);
            } else {
                // When neither an override value nor an override method is given, the value
                // defaults to 1, so a plain model with nothing set passes the next check.
                if (modelGroupModelRep.getOverride() == null && modelGroupModelRep.hasOverrideMethod() == false)
                    modelGroupModelRep.setOverride(BigDecimal.valueOf(1));
                // Exactly one of value and method must be set. For example, value 0.5 together
                // with a method is rejected, and so is a state where both are still null after the
                // default.
                if ((modelGroupModelRep.getOverride() == null && modelGroupModelRep.getOverrideMethod() == null) || (modelGroupModelRep.getOverride() != null && modelGroupModelRep.getOverrideMethod() != null)) {
                    throw new MimBadRequestException(MimErrorType.BAD_MODEL_OVERRIDES, Messages.getString("ModelGroupValidator.Error.EitherOverrideValOrMethodCanBeSet.txt"));
                }
            }
        }

        // The returned IDs are in request order and free of duplicates, because duplicates were
        // rejected above.
        return modelIds;
    }

    /**
     * Gathers the names of transition-matrix models and the states used by transitional models,
     * then checks the group's matrices against both.
     */
    private void verifyTransitionMatrices(ModelGroupRep modelGroupRep, Collection<Integer> modelIds) {
        List<ModelTransitionMatrixRep> transitionMatrices = modelGroupRep.getTransitionMatrices();
        if (transitionMatrices == null) {
            transitionMatrices = new ArrayList<ModelTransitionMatrixRep>();
        }

        // make sure the transition matrices referenced by any transition models
        // or transition matrix models are present, and make sure all transition
        // states are covered.
        Set<String> allStates = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        // Each model is then re-read one at a time with getModelRep, and form type, name and
        // states are taken from that result.
        Collection<ModelRep> models = mipModelService.getModelReps(modelIds);
        // Holds lowercased names of transition-matrix models. validateTransitionMatrices removes
        // each name that a matrix matches, and any name left over is an error.
        ArrayList<String> tmxNames = new ArrayList<String>();

        for (ModelRep model : models) {
            model = mipModelService.getModelRep(model.getSk(), null);
            if (ModelFormType.transitionMatrix == model.getFormType()) {
                tmxNames.add(model.getName().toLowerCase());
            } else if (model.isTransitionalModel()) {
                // From and to states are both lowercased into a case-insensitive set. A model from
                // Current to Default adds "current" and "default".
                allStates.add(model.getFromState().toLowerCase());
                allStates.add(model.getToState().toLowerCase());
            }
        }
        // Transitional models need at least one matrix. The message names the group.
        if (allStates.size() > 0 && transitionMatrices.size() == 0) {
            throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP, MessageFormat.format(Messages.getString("ModelGroupValidator.Error.MissingTransitionMatrixForTransitionalModels.fmt"), modelGroupRep.getName()));
        }

        // The same list is passed on and mutated there. Transition-matrix models with no matching
        // matrix are caught there even when no matrices exist at all.
        validateTransitionMatrices(allStates, transitionMatrices, tmxNames);
    }

    /**
     * validate udl and output variables.
     * 
     * @param modelGroupRep
     *            model group representation.
     * @throws MimBadRequestException
     *             if bad request.
     */
    private void validateUdl(ModelGroupRep modelGroupRep) {
        // A UDL with non-blank code is mandatory. The code may be at most 2097152 characters,
        // which is 2 × 1024 × 1024.
        UdlRep udl = modelGroupRep.getUdl();
        if (udl == null || StringUtils.isBlank(udl.getCode())) {
            throw new MimBadRequestException(MimErrorType.MISSING_UDL, Messages.getString("InventoryServiceImpl.Error.ModelGroupNoUDL.txt"));
        } else if (udl.getCode().length() > 2097152) {
            throw new MimBadRequestException(MimErrorType.FIELD_TOO_LONG, MessageFormat.format(Messages.getString("InventoryServiceImpl.Error.UdlLimitExceeded.fmt"), 2097152));
        }

        // At least one output variable is required.
        Collection<OutputVariableRep> outputVars = udl.getOutputVariables();
        if (CollectionUtils.isEmpty(outputVars)) {
            throw new MimBadRequestException(MimErrorType.MISSING_OUTVARS, Messages.getString("InventoryServiceImpl.Error.ModelGroupNoOutvars.txt"));
        }

        // Output variable names must be unique after trimming and lowercasing, so " Pd" and "PD"
        // count as duplicates.
        HashSet<String> outputVarNames = new HashSet<String>();

        for (OutputVariableRep outputVariableRep : outputVars) {
            // Base field checks (name, label, array length) run before the kind-specific type
            // checks and before the name is trimmed for the duplicate test.
            validateOutputVariableBaseFields(outputVariableRep);

            String outVarName = outputVariableRep.getName();

            // This may change the variable: scoring groups force monetary to false.
            validateOutputVariableTypes(modelGroupRep, outputVariableRep);

            String lowerCaseName = outVarName.trim().toLowerCase();
            if (outputVarNames.contains(lowerCaseName)) {
                throw new MimBadRequestException(MimErrorType.DUPLICATE_NAME, MessageFormat.format(Messages.getString("InventoryServiceImpl.Error.OutputVariableDuplicateName.fmt"), outVarName));
            } else {
                outputVarNames.add(lowerCaseName);
            }
        }
    }

    /**
     * Validate output variable types.
     * 
     * @param modelGroupRep
     *            model group rep
     * @param outputVariableRep
     *            output variable rep.
     * @throws MimBadRequestException
     *             if bad request
     */
    private void validateOutputVariableTypes(ModelGroupRep modelGroupRep, OutputVariableRep outputVariableRep) {
        // Scoring groups allow only a regular rollup with a value computation type, and their
        // output variables are never monetary. Other kinds must simply supply both rollup and
        // computation type.
        if (modelGroupRep.getKind() == ModelGroupKind.scoring) {
            if (outputVariableRep.getRollupType() != OutVarRollUpType.regular) {
                throw new MimBadRequestException(MimErrorType.BAD_OUTPUT_VAR, Messages.getString("InventoryServiceImpl.Error.InvalidRollupTypeForScoring.txt"));
            }
            if (outputVariableRep.getComputationType() != ComputationType.value) {
                throw new MimBadRequestException(MimErrorType.BAD_OUTPUT_VAR, Messages.getString("InventoryServiceImpl.Error.InvalidCompTypeForScoring.txt"));
            }
            outputVariableRep.setMonetary(false);
        } else {
            // not scoring - rollup type required:
            validateNotNull(MimErrorType.BAD_OUTPUT_VAR, Messages.getString("InventoryServiceImpl.Error.OutputVariableRollupTypeEmpty.txt"), outputVariableRep.getRollupType());

            // not scoring - computation type required:
            validateNotNull(MimErrorType.BAD_OUTPUT_VAR, Messages.getString("InventoryServiceImpl.Error.OutputVariableCompTypeEmpty.txt"), outputVariableRep.getComputationType());
        }

        // Applies to every kind. For scoring groups it cannot fail, since their computation type
        // has already been forced to value above.
        if (outputVariableRep.getComputationType() == ComputationType.profitAndLoss && outputVariableRep.getRollupType() != OutVarRollUpType.regular) {
            throw new MimBadRequestException(MimErrorType.BAD_OUTPUT_VAR, Messages.getString("InventoryServiceImpl.Error.InvalidRollupTypeForProfitAndLoss.txt"));
        }
    }

    /**
     * Validate that no two models have the same name. A given model group
     * should have each model distinguishable from each other model by name.
     * 
     * @param modelIds
     *            model IDs.
     * @throws MimBadRequestException
     *             if bad request.
     */
    protected void validateDuplicateModelNames(Collection<Integer> modelIds) throws MimBadRequestException {
        // Groups the stored models with the given sks by model_nm and keeps names that occur more
        // than once. If sks 5 and 7 are both named "PD", "PD" is returned. The placeholder count
        // matches modelIds.size(), and the values are bound from modelIds.toArray().
        String sql = "select model_nm from mim_model where " + JdbcUtils.getScalableInPlaceholdersExpr("model_sk", modelIds.size()) + " group by model_nm HAVING count(*) > 1";
        List<String> dupModelNames = this.jdbcTemplate.queryForList(sql, modelIds.toArray(), String.class);
        if (dupModelNames.size() > 0) {
            String errorDetailsJson = RestUtils.getErrorDetailsJson(dupModelNames, "name", Messages.getString("InventoryServiceImpl.Models.title.txt"));
            MimBadRequestException ex = new MimBadRequestException(MimErrorType.BAD_MODEL, Messages.getString("InventoryServiceImpl.Error.DuplicateModelName.txt"), Arrays.asList(new String[] { errorDetailsJson }));
            throw ex;
        }
    }

    /**
     * Validate that no two models define the same (from, to) transition for
     * the same transition matrix.
     * 
     * @param modelIds
     *            model ids.
     * @throws MimBadRequestException
     *             if a transition is defined by more than one model.
     */
    protected void validateDuplicateModelTransitionStates(Collection<Integer> modelIds) throws MimBadRequestException {
        // A duplicate transition needs at least two models, so the query is skipped for zero or
        // one.
        if (modelIds.size() < 2)
            return; // no duplicates possible with 0 or 1 models

        // check for transitions matching (from, to) states for the same TMX
        // key is: Map<TmxName, Map<{state pair} List<Model Id>>>
        final Map<String, Map<Pair, List<String>>> statesMap = new HashMap<String, Map<Pair, List<String>>>();

        // Only models whose from and to states are both non-blank after trimming are loaded, so
        // non-transitional models never enter the map.
        String sql = "select model_id, transition_matrix_nm, from_state, to_state FROM mim_model " + //
                "where " + JdbcUtils.getScalableInPlaceholdersExpr("model_sk", modelIds.size()) + " AND length(trim(from_state)) > 0 AND length(trim(to_state)) > 0";

        this.jdbcTemplate.query(sql, modelIds.toArray(), new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                // The stored model_id text, trimmed and lowercased, is what the error details will
                // list.
                String modelId = rs.getString("model_id").trim().toLowerCase();
                String tmxName = rs.getString("transition_matrix_nm");
                // A null matrix name becomes an empty key, so all transitions with no matrix name
                // are compared with each other.
                if (tmxName == null) {
                    tmxName = "";
                } else {
                    tmxName = tmxName.trim().toLowerCase();
                }
                String fromState = rs.getString("from_state").trim().toLowerCase();
                String toState = rs.getString("to_state").trim().toLowerCase();

                // States are trimmed and lowercased before pairing, so "Current"→"Default" and
                // "current "→"DEFAULT" count as the same transition.
                Pair transition = new Pair(fromState, toState);

                Map<Pair, List<String>> statePairs = statesMap.get(tmxName);
                if (statePairs == null) {
                    statePairs = new HashMap<Pair, List<String>>();
                    statesMap.put(tmxName, statePairs);
                }

                List<String> modelIdsForTransition = statePairs.get(transition);
                if (modelIdsForTransition == null) {
                    modelIdsForTransition = new ArrayList<String>();
                    statePairs.put(transition, modelIdsForTransition);
                }
                modelIdsForTransition.add(modelId);
            }
        });

        List<String> dupStateModels = new ArrayList<String>();

        // Every model sharing a transition within the same matrix is listed. If models a and b
        // both define current→default under matrix "m", both a and b are reported, and all such
        // groups are reported in one error.
        for (Map<Pair, List<String>> statePairs : statesMap.values()) {
            for (List<String> modelIdsForTransition : statePairs.values()) {
                if (modelIdsForTransition.size() > 1) {
                    dupStateModels.addAll(modelIdsForTransition);
                }
            }
        }

        if (dupStateModels.size() > 0) {
            String errorDetailsJson = RestUtils.getErrorDetailsJson(dupStateModels, "modelId", Messages.getString("InventoryServiceImpl.Models.title.txt"));
            throw new MimBadRequestException(MimErrorType.BAD_MODEL, Messages.getString("InventoryServiceImpl.Error.DuplicateModelTransitionStates.txt"), Arrays.asList(new String[] { errorDetailsJson }));
        }
    }

    /**
     * Validates the transition state of given model group transition matrices.
     * 
     * @param allStates
     *            set of all states of the transitional models.
     * @param transitionMatrices
     *            list of {@link ModelTransitionMatrixRep} objects.
     * @throws MimBadRequestException
     *             if model group has an invalid transition state.
     */
    private void validateTransitionMatrices(Set<String> allStates, List<ModelTransitionMatrixRep> transitionMatrices, ArrayList<String> tmxModelNames) throws MimBadRequestException {
        // Each matrix name must be non-empty, at most 32 characters, valid SAS form and unique
        // ignoring case, and each matrix must have to-states. Problems found in these per-matrix
        // checks stop at the first failure. Matrices without a matching model and models without a
        // matrix are collected and reported after the loop.
        ArrayList<String> alreadyVisitedMatrixNames = new ArrayList<String>();
        ArrayList<String> matrixNamesWithoutModels = new ArrayList<String>();
        for (ModelTransitionMatrixRep modelTransitionMatrixRep : transitionMatrices) {
            String matrixName = modelTransitionMatrixRep.getName();

            validateNotEmpty(MimErrorType.BAD_TRANSITION_STATE, Messages.getString("ModelGroupValidator.Error.TransitionMatrixNameEmpty.txt"), matrixName);
            validateLength(MimErrorType.BAD_TRANSITION_STATE, Messages.getString("InventoryServiceImpl.Error.TransitionMatrixNameLimitExceeded.fmt"), matrixName, 32);
            validateSasName(MimErrorType.INVALID_FORMAT, Messages.getString("ModelGroupValidator.Error.TransitionMatrixNameHasInvalidFormat.txt"), matrixName);

            // Duplicate detection and the lookup in tmxModelNames both use the trimmed, lowercased
            // name, so "TM1" and "tm1 " collide.
            String lowerCaseMatrixName = matrixName.trim().toLowerCase();
            if (alreadyVisitedMatrixNames.contains(lowerCaseMatrixName)) {
                throw new MimBadRequestException(MimErrorType.BAD_TRANSITION_STATE, MessageFormat.format(Messages.getString("ModelGroupValidator.Error.DuplicateTransitionMatrixName.fmt"), matrixName));
            } else
                alreadyVisitedMatrixNames.add(lowerCaseMatrixName);

            // Every matrix must have to states.
            validateNotEmpty(MimErrorType.BAD_TRANSITION_STATE, MessageFormat.format(Messages.getString("ModelGroupValidator.Error.InvalidTransitionStatesForMatrix.fmt"), matrixName), modelTransitionMatrixRep.getToStates());

            TmxType tmxType = modelTransitionMatrixRep.getTmxType();
            // A null TmxType is handled like TmxType.model. Only an explicit non-model type must
            // be paired with a transition-matrix model of the same name.
            if (tmxType != null && TmxType.model != tmxType) {
                if (!tmxModelNames.contains(lowerCaseMatrixName)) {
                    matrixNamesWithoutModels.add(lowerCaseMatrixName);
                }
                else {
                    // Removing the matched name means that any names left after the loop belong to
                    // transition-matrix models with no matrix.
                    tmxModelNames.remove(lowerCaseMatrixName);
                }
            }
            else {
                // For model-type matrices every to-state must be non-empty and must appear among
                // the transitional models' states. With models Current→Default only, to-states
                // ["Default", "Prepay"] fail on "Prepay".
                for (String state : modelTransitionMatrixRep.getToStates()) {
                    validateNotEmpty(MimErrorType.BAD_TRANSITION_STATE, MessageFormat.format(Messages.getString("ModelGroupValidator.Error.InvalidTransitionStateForMatrix.fmt"), matrixName, state), state);
                    if (!allStates.contains(state.toLowerCase()))
                        throw new MimBadRequestException(MimErrorType.BAD_TRANSITION_STATE, MessageFormat.format(Messages.getString("ModelGroupValidator.Error.InvalidTransitionStateForMatrix.fmt"), state, matrixName));
                }
            }
        }
        // Unmatched non-model matrices are all listed in one error, in lowercased form.
        if (!matrixNamesWithoutModels.isEmpty()) {
            throw new MimBadRequestException(MimErrorType.BAD_TRANSITION_STATE, MessageFormat.format(Messages.getString("ModelGroupValidator.Error.InvalidTransitionMatrix.fmt"), matrixNamesWithoutModels.toString()));
        }
        // Anything still left names a transition-matrix model that has no matching matrix in the
        // group.
        if (!tmxModelNames.isEmpty()) {
            throw new MimBadRequestException(MimErrorType.BAD_TRANSITION_STATE, MessageFormat.format(Messages.getString("ModelGroupValidator.Error.MissingTransitionMatrixForTmxModels.fmt"), tmxModelNames.toString()));
        }
    }

    /**
     * This validates whatever is being sent in as a model group.
     * 
     * @param modelGroupRep
     *            model group representation.
     * @throws MimBadRequestException
     *             if bad request.
     */
    public void validateNewModelGroup(ModelGroupRep modelGroupRep,@Nullable ModelingSystemRep sourceModelingSystem) throws MimException {
        // A new group must arrive with sk 0, because a non-zero sk would point at an existing
        // group.
        if (modelGroupRep.getSk() != 0)
            throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP_ID, Messages.getString("Common.Error.NewEntityIdMustBe0.txt"));

        validateModelGroup(modelGroupRep, sourceModelingSystem);
    }

    /**
     * Validate output variable base fields.
     * 
     * @param outputVariableRep
     *            output variable representation.
     * @throws MimBadRequestException
     *             if bad request.
     */
    public static void validateOutputVariableBaseFields(OutputVariableRep outputVariableRep) {
        // Public and static, so output variables can be checked outside a model group. Type rules
        // and name uniqueness are left to the caller.
        String outVarName = outputVariableRep.getName();

        validateNotEmpty(MimErrorType.BAD_OUTPUT_VAR, Messages.getString("InventoryServiceImpl.Error.OutputVariableNameEmpty.txt"), outVarName);
        validateLength(MimErrorType.BAD_OUTPUT_VAR, Messages.getString("Common.Error.NameLimitExceeded.fmt"), outVarName, OutputVariableRep.NAME_MAX_LENGTH);
        validateSasName(MimErrorType.INVALID_FORMAT, MessageFormat.format(Messages.getString("InventoryServiceImpl.Error.OutputVariableNameHasInvalidFormat.fmt"), outVarName), outVarName);

        validateLength(MimErrorType.BAD_OUTPUT_VAR, Messages.getString("InventoryServiceImpl.Error.LabelLimitExceeded.fmt"), outputVariableRep.getLabel(), OutputVariableRep.LABEL_MAX_LENGTH);

        validateArrayLength(outputVariableRep);
    }

    /**
     * Validates the array length of an output variable.
     * 
     * @param outputVariableRep
     *            output variable representation.
     * @throws MimBadRequestException
     *             if length not between 1 and 1000.
     */
    private static void validateArrayLength(OutputVariableRep outputVariableRep) {
        // The array length is optional. When it is given it must be between 1 and 1000 inclusive,
        // so 0 and 1001 are rejected, while 1 and 1000 pass.
        Integer arrayLength = outputVariableRep.getArrayLength();

        // Arrays lengths are optional. If it is specified, then it
        // must be within the allowed range.
        if (arrayLength != null) {
            if (arrayLength < 1 || arrayLength > 1000) {
                throw new MimBadRequestException(MimErrorType.BAD_OUTPUT_VAR, MessageFormat.format(Messages.getString("InventoryServiceImpl.Error.OutputVariableInvalidArrayLength.fmt"), arrayLength, outputVariableRep.getName()));
            }
        }
    }
}
