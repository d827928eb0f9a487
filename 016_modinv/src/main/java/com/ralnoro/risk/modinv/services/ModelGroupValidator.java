/*
 * Checks a model group request before it is stored, throwing MimBadRequestException at the first
 * rule it breaks. validateNewModelGroup requires an ID of 0 and then calls validateModelGroup.
 * validateModelGroup checks the name and description, then walks the models to collect their IDs
 * and states. It then checks the UDL text and output variables, and checks the transition matrices
 * against the collected states. Only after all in-memory checks pass does it run two database
 * queries through the injected JdbcTemplate, for duplicate model names and for duplicate from/to
 * state pairs among the chosen models. The request is changed in place: missing model overrides
 * are set to 1.
 */
package com.ralnoro.risk.modinv.services;

import static com.ralnoro.risk.modinv.services.MimErrorType.BAD_MODEL;
import static com.ralnoro.risk.modinv.services.MimErrorType.BAD_MODEL_GROUP_ID;
import static com.ralnoro.risk.modinv.services.MimErrorType.BAD_OUTPUT_VAR;
import static com.ralnoro.risk.modinv.services.MimErrorType.BAD_TRANSITION_STATE;
import static com.ralnoro.risk.modinv.services.MimErrorType.DUPLICATE_NAME;
import static com.ralnoro.risk.modinv.services.MimErrorType.EMPTY_NAME;
import static com.ralnoro.risk.modinv.services.MimErrorType.FIELD_TOO_LONG;
import static com.ralnoro.risk.modinv.services.MimErrorType.INSUFFICIENT_OUTVARS;
import static com.ralnoro.risk.modinv.services.MimErrorType.INVALID_FORMAT;
import static com.ralnoro.risk.modinv.services.MimErrorType.NO_MODELS;
import static com.ralnoro.risk.modinv.services.SQLHelper.getInPlaceholdersExpr;
import static com.ralnoro.risk.modinv.services.ValidationHelper.SAS_NAME_PATTERN;
import static com.ralnoro.risk.modinv.services.ValidationHelper.validateFormat;
import static com.ralnoro.risk.modinv.services.ValidationHelper.validateLength;
import static com.ralnoro.risk.modinv.services.ValidationHelper.validateNotEmpty;
import static com.ralnoro.risk.modinv.services.ValidationHelper.validateNotNull;
import static com.ralnoro.risk.modinv.util.Messages.getString;

import com.ralnoro.risk.modinv.rest.reps.ModelGroupModelRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;
import com.ralnoro.risk.modinv.rest.reps.ModelRep;
import com.ralnoro.risk.modinv.rest.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modinv.rest.reps.OutputVariableRep;
import com.ralnoro.risk.modinv.rest.reps.UdlRep;
import com.ralnoro.risk.modinv.util.RestUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Model group validator.
 */
public class ModelGroupValidator {

    /**
     * Used only by the two duplicate checks that query mim_model.
     */
    private final JdbcTemplate jdbcTemplate;

    public ModelGroupValidator(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Validates the model group info.
     * 
     * @param modelGroupRep
     * @throws MimBadRequestException
     */
    public void validateModelGroup(ModelGroupRep modelGroupRep) throws MimBadRequestException {
        // Name checks run in the order empty, length, format, so the format check always receives
        // a non-null name.
        validateNotEmpty(EMPTY_NAME,
                getString("InventoryServiceImpl.Error.NamedCannotBeEmpty.txt"), modelGroupRep.getName());

        validateLength(FIELD_TOO_LONG,
                getString("InventoryServiceImpl.Error.NameLimitExceeded.fmt"), modelGroupRep.getName(),
                ModelGroupRep.NAME_MAX_LENGTH);

        // The pattern also limits the name to 1 to 32 characters: a letter or underscore first,
        // then letters, digits or underscores.
        validateFormat(INVALID_FORMAT,
                getString("InventoryServiceImpl.Error.NameHasInvalidFormat.txt"), modelGroupRep.getName(),
                SAS_NAME_PATTERN);

        // A null description passes, because validateLength ignores null text.
        validateLength(FIELD_TOO_LONG,
                getString("InventoryServiceImpl.Error.DescriptionLimitExceeded.fmt"), modelGroupRep.getDescription(),
                ModelGroupRep.DESCRIPTION_MAX_LENGTH);

        List<ModelGroupModelRep> modelGroupModels = modelGroupRep.getModelGroupModels();

        // A null or empty model list is rejected here, so every later step sees at least one
        // model. As a result modelIds is never empty, and the IN lists built in the database
        // checks always have at least one placeholder.
        validateNotEmpty(NO_MODELS,
                getString("InventoryServiceImpl.Error.ModelGroupShouldHaveModels.txt"), modelGroupModels);

        // Set containing all unique from and to states of all models.
        // Use of value is through an iterator in a case insensitive order.
        Set<String> allStates = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        
        // List to store the model IDs
        ArrayList<Integer> modelIds = new ArrayList<>();
        
        // Each entry either throws or contributes its ID and states; no entry is skipped.
        for (ModelGroupModelRep modelGroupModelRep : modelGroupModels) {

            ModelRep model = modelGroupModelRep.getModel();

            // An ID of 0 is treated as no model being selected.
            if (model == null || model.getId() == 0) {
                throw new MimBadRequestException(BAD_MODEL,
                        getString("InventoryServiceImpl.Error.ModelGroupModelCannotBeEmpty.txt"));
            } else {

                // Default the override of the group model to 1 if it is not set
                if (modelGroupModelRep.getOverride() == null) {
                    // This changes the caller's request object itself, not a copy.
                    modelGroupModelRep.setOverride(new BigDecimal(1));
                }

                // Check if the model's ID is not a duplicate
                int modelId = model.getId();
                // Linear search over the IDs seen so far; the second occurrence of, say, 12 raises
                // BAD_MODEL with 12 in the message.
                if (modelIds.contains(modelId)) {
                    throw new MimBadRequestException(BAD_MODEL, String.format(
                            getString("InventoryServiceImpl.Error.DuplicateModelId.fmt"), modelId));
                }
                modelIds.add(modelId);

                // Add from and to states of the model to the set.
                if (model.getFromState() != null) {
                    // The set ignores case, so "Default" and "DEFAULT" are stored once, and either
                    // spelling matches later lookups.
                    allStates.add(model.getFromState());
                }
                if (model.getToState() != null) {
                    allStates.add(model.getToState());
                }
            }
        }

        UdlRep udl = modelGroupRep.getUdl();
        if (udl != null) {
            int udlTextLimit = UdlRep.UDL_TEXT_LIMIT; // chars
            // A null text passes; only text longer than UDL_TEXT_LIMIT characters fails, and the
            // limit is appended to the message.
            if (udl.getText() != null && udl.getText().length() > udlTextLimit) {
                throw new MimBadRequestException(FIELD_TOO_LONG,
                        getString("InventoryServiceImpl.Error.UdlLimitExceeded.fmt") + udlTextLimit);
            }

            HashSet<String> outputVarNames = new HashSet<>();

            Collection<OutputVariableRep> outputVars = udl.getOutputVars();
            // Without output variables, a UDL is allowed only when its text is null, empty or
            // whitespace.
            if (outputVars != null && !outputVars.isEmpty()) {
                for (OutputVariableRep outputVariableRep : outputVars) {

                    String outVarName = outputVariableRep.getName();
                    // The empty check runs before the format check so that the matcher never gets
                    // a null name.
                    validateNotEmpty(BAD_OUTPUT_VAR,
                            getString("InventoryServiceImpl.Error.OutputVariableNameEmpty.txt"), outVarName);

                    validateLength(BAD_OUTPUT_VAR,
                            getString("InventoryServiceImpl.Error.NameLimitExceeded.fmt"), outVarName,
                            OutputVariableRep.NAME_MAX_LENGTH);

                    validateFormat(INVALID_FORMAT,
                            String.format(getString("InventoryServiceImpl.Error.OutputVariableNameHasInvalidFormat.fmt"), outVarName),
                            outVarName, SAS_NAME_PATTERN);

                    validateLength(BAD_OUTPUT_VAR,
                            getString("InventoryServiceImpl.Error.NameLimitExceeded.fmt"), outputVariableRep.getLabel(),
                            OutputVariableRep.LABEL_MAX_LENGTH);

                    // Rollup type is required to be present, while the label may be null.
                    validateNotNull(BAD_OUTPUT_VAR,
                            getString("InventoryServiceImpl.Error.OutputVariableRollupTypeEmpty.txt"),
                            outputVariableRep.getRollupType());

                    // Names are compared trimmed and lower-cased, so "PD" followed by "pd" raises
                    // DUPLICATE_NAME on the second one.
                    String lowerCaseName = outVarName.trim().toLowerCase();
                    if (outputVarNames.contains(lowerCaseName)) {
                        throw new MimBadRequestException(DUPLICATE_NAME,
                                String.format(getString("InventoryServiceImpl.Error.OutputVariableDuplicateName.fmt"), outVarName));
                    } else {
                        outputVarNames.add(lowerCaseName);
                    }
                }
            } else if (!StringUtils.isBlank(udl.getText())) {
                throw new MimBadRequestException(INSUFFICIENT_OUTVARS,
                        getString("InventoryServiceImpl.Error.UdlButNoOutvars.txt"));
            }
        }

        List<ModelTransitionMatrixRep> transitionMatrices = modelGroupRep.getTransitionMatrices();
        // Matrices are optional; when present, their states are checked against allStates built
        // from the models above.
        if (transitionMatrices != null) {
            validateTransitionMatrices(allStates, transitionMatrices);
        }

        // The database checks come last, so they run only for requests that passed every in-memory
        // rule.
        validateDuplicateModelNames(modelIds);
        validateDuplicateModelTransitionStates(modelIds);
    }

    /**
     * Finds names shared by more than one of the selected mim_model rows, binding one ? per ID.
     * Any result rejects the group, with the names handed to RestUtils under the key "name".
     */
    protected void validateDuplicateModelNames(List<Integer> modelIds) throws MimBadRequestException {
        String sql = "SELECT model_nm FROM mim_model WHERE model_sk IN " + getInPlaceholdersExpr(modelIds.size())
                + " GROUP BY model_nm HAVING count(*) > 1";

        List<String> dupModelNames = jdbcTemplate.queryForList(sql, modelIds.toArray(new Integer[0]), String.class);

        if (dupModelNames.size() > 0) {
            String errorDetailsJson = RestUtils.getErrorDetailsJson(dupModelNames, "name");
            throw new MimBadRequestException(BAD_MODEL,
                    getString("InventoryServiceImpl.Error.DuplicateModelName.txt"), Arrays.asList(errorDetailsJson));
        }
    }

    protected void validateDuplicateModelTransitionStates(List<Integer> modelIds) throws MimBadRequestException {
        // With fewer than two models no pair can repeat, so the query is skipped.
        if (modelIds.size() < 2) {
            return;
        }

        // Returns model_id for each selected model whose trimmed from and to states are both
        // non-empty and whose lower-cased pair occurs more than once among the selected models.
        // For example, A (Current→Default) and B (current→DEFAULT) share a pair, so both IDs come
        // back.
        String sql = new StringBuilder()
                .append("SELECT model_id FROM mim_model m1 WHERE model_sk IN ")
                .append(getInPlaceholdersExpr(modelIds.size()))
                .append(" AND char_length(trim(m1.from_state)) > 0 AND char_length(trim(m1.to_state)) > 0")
                .append(" AND (select count(*) from mim_model m2")
                .append(" \t WHERE lower(m1.from_state) = lower(m2.from_state) AND lower(m1.to_state) = lower(m2.to_state)")
                .append("     AND model_sk IN ").append(getInPlaceholdersExpr(modelIds.size()))
                .append("   GROUP BY lower(m2.from_state), lower(m2.to_state)) > 1").toString();

        // The ID list appears twice in the SQL, once in the outer IN list and once in the inner
        // one, so the parameters are the IDs repeated: [5, 7] becomes [5, 7, 5, 7].
        ArrayList<Integer> doubleModelIds = new ArrayList<>(modelIds.size() * 2);
        doubleModelIds.addAll(modelIds);
        doubleModelIds.addAll(modelIds);

        List<String> dupStateModels = jdbcTemplate.queryForList(sql, doubleModelIds.toArray(new Integer[0]),
                String.class);

        if (dupStateModels.size() > 0) {
            String errorDetailsJson = RestUtils.getErrorDetailsJson(dupStateModels, "modelId");
            throw new MimBadRequestException(BAD_MODEL,
                    getString("InventoryServiceImpl.Error.DuplicateModelTransitionStates.txt"),
                    Arrays.asList(errorDetailsJson));
        }
    }

    /**
     * Each matrix name must be non-empty, at most 32 characters, in SAS name format, and unique
     * ignoring case. Each matrix also needs a non-empty list of to-states, each non-blank and
     * present in allStates.
     */
    private void validateTransitionMatrices(Set<String> allStates,
            List<ModelTransitionMatrixRep> transitionMatrices) throws MimBadRequestException {
        ArrayList<String> names = new ArrayList<>();
        for (ModelTransitionMatrixRep modelTransitionMatrixRep : transitionMatrices) {

            String name = modelTransitionMatrixRep.getName();
            // Validate transition matrix name
            validateNotEmpty(BAD_TRANSITION_STATE,
                    getString("ModelGroupValidator.Error.TransitionMatrixNameEmpty.txt"), name);

            validateLength(BAD_TRANSITION_STATE,
                    getString("InventoryServiceImpl.Error.TransitionMatrixNameLimitExceeded.fmt"), name,
                    32);

            validateFormat(INVALID_FORMAT,
                    getString("ModelGroupValidator.Error.TransitionMatrixNameHasInvalidFormat.txt"), name,
                    SAS_NAME_PATTERN);

            // Check if the duplicate Transition matrix exists
            String lowerCaseName = name.trim().toLowerCase();
            // Names are compared trimmed and lower-cased, so "TM1" and "tm1" clash.
            if (names.contains(lowerCaseName)) {
                throw new MimBadRequestException(BAD_TRANSITION_STATE,
                        String.format(getString("ModelGroupValidator.Error.DuplicateTransitionMatrixName.fmt"),
                                name));
            } else {
                names.add(lowerCaseName);
            }

            // Rejects a null or empty list before the loop below iterates it.
            validateNotEmpty(BAD_TRANSITION_STATE,
                    String.format(getString("ModelGroupValidator.Error.InvalidTransitionStatesForMatrix.fmt"), name),
                    modelTransitionMatrixRep.getToStates());

            // Verify if entered transition States already exists in models
            for (String state : modelTransitionMatrixRep.getToStates()) {
                validateNotEmpty(BAD_TRANSITION_STATE,
                        String.format(getString("ModelGroupValidator.Error.InvalidTransitionStateForMatrix.fmt"), name,
                                state),
                        state);
                // The lookup ignores case because allStates is a case-insensitive TreeSet, so
                // "default" matches a model state "Default".
                if (!allStates.contains(state)) {
                    throw new MimBadRequestException(BAD_TRANSITION_STATE, String.format(
                            getString("ModelGroupValidator.Error.InvalidTransitionStateForMatrix.fmt"), name, state));
                }
            }
        }

    }

    /**
     * Performs standard checks for new model group and validates model group info.
     * 
     * @param modelGroupRep
     *        model group to add
     * @throws MimBadRequestException
     */
    public void validateNewModelGroup(ModelGroupRep modelGroupRep) throws MimBadRequestException {
        // A new group must not carry an ID; any non-zero ID is rejected before the other checks
        // run.
        if (modelGroupRep.getId() != 0) {
            throw new MimBadRequestException(BAD_MODEL_GROUP_ID,
                    getString("InventoryServiceImpl.Error.NewModelGroupMustBe0.txt"));
        }

        validateModelGroup(modelGroupRep);
    }
}
