/*
 * Validates a model group before it is stored. It checks the group's name and description, its
 * member models and transition matrices, and its UDL with the output variables. Both entry points
 * run an identity check and then validateModelGroup. That method runs the field checks, then the
 * model checks, then the UDL checks, and stops at the first check that throws. The model checks
 * gather the from and to states of the members into one case-insensitive set, which the transition
 * matrix check then uses, and they query the database for duplicates before checking work group
 * ownership. Some steps change the input: a missing override becomes 1, and output variables of
 * scoring groups get monetary set to false.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.model.reps.CompType;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Holds only the two collaborators passed to the constructor; all request data arrives as method
 * arguments.
 */
public class ModelGroupValidator
{
    /**
     * Used to load the stored group summary and to run the duplicate model name and duplicate
     * state pair queries over the member model ids.
     */
    private final JdbcTemplate jdbcTemplate;

    /**
     * Used only at the end of the model checks, to check work group ownership of the member
     * models.
     */
    private final WorkGroupService workGroupService;


    public ModelGroupValidator(JdbcTemplate jdbcTemplate, WorkGroupService workGroupService)
    {
        this.jdbcTemplate = jdbcTemplate;
        this.workGroupService = workGroupService;
    }


    /**
     * Loads only the summary row of the stored group by id, so the stored kind can be compared
     * before the full validation of the incoming rep runs.
     */
    public void validateExistingModelGroup(ModelGroupRep modelGroupRep) throws MimException
    {
        // just load summary info on the model group
        List<ModelGroupRep> oldModelGroups = jdbcTemplate.query(
                "select mg.*, 0 as model_cnt from model_group mg where model_group_sk = ?",
                new Object[] { modelGroupRep.getId() },
                new ModelGroupRepMapper(ModelGroupRepMapper.Depth.SUMMARY)
        );

        // No row for the id means the group does not exist, so a not-found error is thrown rather
        // than a bad-request error.
        if (oldModelGroups.size() == 0)
        {
            throw new MimNotFoundException(MimErrorType.BAD_MODEL_GROUP_ID,
                    Messages.getString("InventoryServiceImpl.Error.ModelGroupNotFound.txt"));
        }

        ModelGroupRep oldModelGroupRep = oldModelGroups.get(0);
        // A group's kind cannot change once stored; the incoming kind must equal the stored one.
        if (oldModelGroupRep.getKind() != modelGroupRep.getKind())
        {
            throw new MimBadRequestException(MimErrorType.CONSTANT_FIELD_CHANGE,
                    Messages.getString("InventoryServiceImpl.Error.CannotChangeModelGroupKind.txt"));
        }

        // Only after the identity and kind checks pass do the same content rules as for a new
        // group apply.
        validateModelGroup(modelGroupRep);
    }

    /**
     * The name must be non-empty, at most 32 characters and match SAS_NAME_PATTERN. The
     * description may be up to 256 characters. Model errors are reported before UDL errors because
     * of the call order below.
     */
    public void validateModelGroup(ModelGroupRep modelGroupRep) throws MimException
    {
        // validate name
        ValidationHelper.validateNotEmpty(MimErrorType.EMPTY_NAME, Messages.getString("Common.Error.NamedCannotBeEmpty.txt"), modelGroupRep.getName());
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString("Common.Error.NameLimitExceeded.fmt"), modelGroupRep.getName(), 32);
        ValidationHelper.validateFormat(MimErrorType.INVALID_FORMAT, Messages.getString("Common.Error.NameHasInvalidFormat.txt"), modelGroupRep.getName(), ValidationHelper.SAS_NAME_PATTERN);

        // validate description
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString("Common.Error.DescriptionLimitExceeded.fmt"), modelGroupRep.getDescription(), 256);

        // Runs before validateUdl, so a request with both a bad model and a missing UDL reports
        // the model error.
        validateModelGroupModels(modelGroupRep);

        validateUdl(modelGroupRep);
    }


    /**
     * Checks the list of member models: each needs a nonzero model id, and ids must be unique
     * within the request. It then validates the transition matrices against the members' states,
     * queries for duplicate names and state pairs, and checks ownership.
     */
    private void validateModelGroupModels(ModelGroupRep modelGroupRep)
    {
        List<ModelGroupModelRep> modelGroupModels = modelGroupRep.getModelGroupModels();

        // A null or empty model list passes at once. This also means the queries below never build
        // an IN list with zero entries.
        if (CollectionUtils.isEmpty(modelGroupModels))
        {
            return;
        }

        // collect set of all states (for transition matrix validation)
        Set<String> allStates = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        // Keeps the request order of ids. The same list is bound to both duplicate queries and
        // passed to the ownership check.
        List<Integer> modelIds = new ArrayList<Integer>();
        for (ModelGroupModelRep modelGroupModelRep : modelGroupModels)
        {
            ModelRep model = modelGroupModelRep.getModel();
            // A null model or an id of 0 counts as no model selected.
            if (model == null || model.getId() == 0)
            {
                throw new MimBadRequestException(MimErrorType.BAD_MODEL,
                        Messages.getString("InventoryServiceImpl.Error.ModelGroupModelCannotBeEmpty.txt"));
            }
            // Fills in a default override of 1 on the input rep itself, so callers see the changed
            // value after validation.
            if (modelGroupModelRep.getOverride() == null)
            {
                modelGroupModelRep.setOverride(BigDecimal.valueOf(1));
            }

            int modelId = model.getId();
            // Rejects the same model listed twice in the request; for example, ids [3, 7, 3] fail
            // when the second 3 is reached.
            if (modelIds.contains(modelId))
            {
                throw new MimBadRequestException(MimErrorType.BAD_MODEL,
                        Messages.getString("InventoryServiceImpl.Error.DuplicateModel.txt"));
            }
            modelIds.add(modelId);

            // collect to and from state
            if (model.getFromState() != null)
            {
                // allStates ignores case, so "Default" and "default" are stored once and either
                // spelling matches later.
                allStates.add(model.getFromState());
            }
            // Null states are skipped, so a model without a to state adds nothing to the set.
            if (model.getToState() != null)
            {
                allStates.add(model.getToState());
            }
        }

        List<ModelTransitionMatrixRep> transitionMatrices = modelGroupRep.getTransitionMatrices();
        // A null matrix list skips matrix validation, and an empty list passes because its loop
        // has nothing to check.
        if (transitionMatrices != null)
        {
            validateTransitionMatrices(allStates, transitionMatrices);
        }

        // Validate if models names are unique
        validateDuplicateModelNames(modelIds);

        // Validate if model from and to states are unique
        validateDuplicateModelTransitionStates(modelIds);

        // Passes the table name and key column so the service can look up each model's work group.
        workGroupService.checkWorkGroupOwnership(modelIds, "mim_model", "model_sk");
    }

    /**
     * The UDL must exist with non-blank text of at most 102400 characters and at least one output
     * variable. Output variable names must be unique ignoring case and surrounding spaces.
     */
    private void validateUdl(ModelGroupRep modelGroupRep)
    {
        UdlRep udl = modelGroupRep.getUdl();
        if (udl == null || StringUtils.isBlank(udl.getText()))
        {
            throw new MimBadRequestException(MimErrorType.MISSING_UDL,
                    Messages.getString("InventoryServiceImpl.Error.ModelGroupNoUDL.txt"));
        }

        // The limit is inclusive: 102400 characters pass and 102401 fail.
        if (udl.getText().length() > 102400)
        {
            throw new MimBadRequestException(MimErrorType.FIELD_TOO_LONG,
                    MessageFormat.format(Messages.getString("InventoryServiceImpl.Error.UdlLimitExceeded.fmt"), 102400));
        }

        Collection<OutputVariableRep> outputVars = udl.getOutputVars();
        if (CollectionUtils.isEmpty(outputVars))
        {
            throw new MimBadRequestException(MimErrorType.MISSING_OUTVARS,
                    Messages.getString("InventoryServiceImpl.Error.ModelGroupNoOutvars.txt"));
        }

        // Names are stored trimmed and lowercased, so "Loss" and " loss " count as a duplicate.
        HashSet<String> outputVarNames = new HashSet<String>();
        for (OutputVariableRep outputVariableRep : outputVars)
        {
            // Base field checks run first, so the name is validated before it is trimmed and
            // lowercased below.
            validateOutputVariableBaseFields(outputVariableRep);
            String outVarName = outputVariableRep.getName();
            validateOutputVariableTypes(modelGroupRep, outputVariableRep);

            // Check for duplicate names
            String lowerCaseName = outVarName.trim().toLowerCase();
            if (outputVarNames.contains(lowerCaseName))
            {
                throw new MimBadRequestException(MimErrorType.DUPLICATE_NAME,
                        MessageFormat.format(Messages.getString("InventoryServiceImpl.Error.OutputVariableDuplicateName.fmt"), outVarName));
            }
            outputVarNames.add(lowerCaseName);
        }
    }

    /**
     * For scoring groups, the rollup type must be regular and the comp type must be value, and
     * monetary is forced to false. Other kinds only require both types to be set. For any kind, a
     * profitAndLoss comp type needs a regular rollup.
     */
    private void validateOutputVariableTypes(ModelGroupRep modelGroupRep, OutputVariableRep outputVariableRep)
    {
        if (modelGroupRep.getKind() == ModelGroupKind.scoring)
        {
            if (outputVariableRep.getRollupType() != OutVarRollUpType.regular)
            {
                throw new MimBadRequestException(MimErrorType.BAD_OUTPUT_VAR,
                        Messages.getString("InventoryServiceImpl.Error.InvalidRollupTypeForScoring.txt"));
            }
            if (outputVariableRep.getCompType() != CompType.value)
            {
                throw new MimBadRequestException(MimErrorType.BAD_OUTPUT_VAR,
                        Messages.getString("InventoryServiceImpl.Error.InvalidCompTypeForScoring.txt"));
            }
            outputVariableRep.setMonetary(false);
        }
        else
        {
            ValidationHelper.validateNotNull(MimErrorType.BAD_OUTPUT_VAR,
                    Messages.getString("InventoryServiceImpl.Error.OutputVariableRollupTypeEmpty.txt"),
                    outputVariableRep.getRollupType());
            ValidationHelper.validateNotNull(MimErrorType.BAD_OUTPUT_VAR,
                    Messages.getString("InventoryServiceImpl.Error.OutputVariableCompTypeEmpty.txt"),
                    outputVariableRep.getCompType());
        }

        // Cannot fire for scoring groups, because the comp type was already required to be value
        // above.
        if (outputVariableRep.getCompType() == CompType.profitAndLoss && outputVariableRep.getRollupType() != OutVarRollUpType.regular)
        {
            throw new MimBadRequestException(MimErrorType.BAD_OUTPUT_VAR,
                    Messages.getString("InventoryServiceImpl.Error.InvalidRollupTypeForProfitAndLoss.txt"));
        }
    }

    /**
     * Asks the database which stored names occur more than once among the given ids; the
     * placeholder expression is sized to the id count. For example, ids [3, 7, 9] where 3 and 9
     * are both stored as "pd" return ["pd"], which is reported in the error details under "name".
     */
    protected void validateDuplicateModelNames(List<Integer> modelIds) throws MimBadRequestException
    {
        String sql = "SELECT model_nm FROM mim_model WHERE model_sk IN " + SQLHelper.getInPlaceholdersExpr(modelIds.size()) +
                " GROUP BY model_nm HAVING count(*) > 1";

        List<String> dupModelNames =
                jdbcTemplate.queryForList(sql, modelIds.toArray(new Integer[0]), String.class);

        if (dupModelNames.size() > 0)
        {
            String errorDetailsJson = RestUtils.getErrorDetailsJson(dupModelNames, "name",
                    Messages.getString("InventoryServiceImpl.Models.title.txt"));
            throw new MimBadRequestException(MimErrorType.BAD_MODEL,
                    Messages.getString("InventoryServiceImpl.Error.DuplicateModelName.txt"),
                    Arrays.asList(errorDetailsJson));
        }
    }

    /**
     * Finds listed models whose from and to states are both non-blank after trimming. A model is
     * reported when its lowercased state pair is shared by another listed model. For example,
     * models 4 (Good to Bad) and 5 (good to bad) both return their model_id.
     */
    protected void validateDuplicateModelTransitionStates(List<Integer> modelIds) throws MimBadRequestException
    {
        // One model cannot share a state pair with another, so the query is skipped.
        if (modelIds.size() < 2)
        {
            return;
        }

        StringBuilder sb = new StringBuilder()
        .append("SELECT model_id FROM mim_model m1").append(" WHERE model_sk IN ")
        .append(SQLHelper.getInPlaceholdersExpr(modelIds.size()))
        .append(" AND length(trim(m1.from_state)) > 0 AND length(trim(m1.to_state)) > 0")
        .append(" AND (select count(*) from mim_model m2")
        .append(" \t WHERE lower(m1.from_state) = lower(m2.from_state) AND lower(m1.to_state) = lower(m2.to_state)")
        .append("     AND model_sk IN ").append(SQLHelper.getInPlaceholdersExpr(modelIds.size()))
        .append("   GROUP BY lower(m2.from_state), lower(m2.to_state)) > 1");

        String sql = sb.toString();

        // the query has two IN lists, so the model IDs are bound twice
        List<Integer> doubleModelIds = new ArrayList<Integer>(modelIds.size() * 2);
        doubleModelIds.addAll(modelIds);
        doubleModelIds.addAll(modelIds);

        List<String> dupStateModels =
                jdbcTemplate.queryForList(sql, doubleModelIds.toArray(new Integer[0]), String.class);

        // The returned model_id values are reported in the error details under "modelId".
        if (dupStateModels.size() > 0)
        {
            String errorDetailsJson = RestUtils.getErrorDetailsJson(dupStateModels, "modelId",
                    Messages.getString("InventoryServiceImpl.Models.title.txt"));
            throw new MimBadRequestException(MimErrorType.BAD_MODEL,
                    Messages.getString("InventoryServiceImpl.Error.DuplicateModelTransitionStates.txt"),
                    Arrays.asList(errorDetailsJson));
        }
    }


    /**
     * Each matrix name must be non-empty, at most 32 characters, match SAS_NAME_PATTERN and be
     * unique after trimming and lowercasing. Each matrix needs at least one to state, and every to
     * state must be a from or to state of one of the group's models.
     */
    private void validateTransitionMatrices(
            Set<String> allStates,
            List<ModelTransitionMatrixRep> transitionMatrices) throws MimBadRequestException
    {
        ArrayList<String> names = new ArrayList<String>();

        for (ModelTransitionMatrixRep modelTransitionMatrixRep : transitionMatrices)
        {
            String name = modelTransitionMatrixRep.getName();
            String errorMsgKey = "ModelGroupValidator.Error.TransitionMatrixNameEmpty.txt";
            ValidationHelper.validateNotEmpty(MimErrorType.BAD_TRANSITION_STATE, Messages.getString(errorMsgKey), name);

            errorMsgKey = "InventoryServiceImpl.Error.TransitionMatrixNameLimitExceeded.fmt";
            ValidationHelper.validateLength(MimErrorType.BAD_TRANSITION_STATE, Messages.getString(errorMsgKey), name, 32);

            errorMsgKey = "ModelGroupValidator.Error.TransitionMatrixNameHasInvalidFormat.txt";
            ValidationHelper.validateFormat(MimErrorType.INVALID_FORMAT, Messages.getString(errorMsgKey), name, ValidationHelper.SAS_NAME_PATTERN);

            // Names are compared trimmed and lowercased, so "Base" and "base " clash.
            String lowerCaseName = name.trim().toLowerCase();
            if (names.contains(lowerCaseName))
            {
                // duplicate matrix names
                throw new MimBadRequestException(MimErrorType.BAD_TRANSITION_STATE,
                        MessageFormat.format(Messages.getString("ModelGroupValidator.Error.DuplicateTransitionMatrixName.fmt"), name));
            }
            names.add(lowerCaseName);

            // validate toStates
            errorMsgKey = "ModelGroupValidator.Error.InvalidTransitionStatesForMatrix.fmt";
            // Built once per matrix for the check that its to state list is non-empty. It is then
            // reused as the variable for each state's own message.
            String errorMessage = MessageFormat.format(Messages.getString(errorMsgKey), name);
            ValidationHelper.validateNotEmpty(MimErrorType.BAD_TRANSITION_STATE, errorMessage, modelTransitionMatrixRep.getToStates());
            // Each state is looked up in the case-insensitive set exactly as given, without
            // trimming.
            for (String state : modelTransitionMatrixRep.getToStates())
            {
                errorMsgKey = "ModelGroupValidator.Error.InvalidTransitionStateForMatrix.fmt";
                errorMessage = MessageFormat.format(Messages.getString(errorMsgKey), name, state);
                ValidationHelper.validateNotEmpty(MimErrorType.BAD_TRANSITION_STATE, errorMessage, state);

                // the state must be a from or to state of one of the group's models
                if (!allStates.contains(state))
                {
                    // Throws when the state is absent from allStates, that is, when no member
                    // model uses it as a from or to state.
                    throw new MimBadRequestException(MimErrorType.BAD_TRANSITION_STATE,
                            MessageFormat.format(Messages.getString("ModelGroupValidator.Error.InvalidTransitionStateForMatrix.fmt"), state, name));
                }
            }
        }
    }

    /**
     * An id other than 0 means the rep refers to a stored entity, so it cannot be created as new.
     */
    public void validateNewModelGroup(ModelGroupRep modelGroupRep) throws MimException
    {
        if (modelGroupRep.getId() != 0)
        {
            throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP_ID,
                    Messages.getString("Common.Error.NewEntityIdMustBe0.txt"));
        }

        validateModelGroup(modelGroupRep);
    }

    /**
     * Public and static, so these rules can be applied without a validator instance. The name must
     * be non-empty, at most 32 characters and match SAS_NAME_PATTERN. The label may be up to 256
     * characters, and the array length is checked last.
     */
    public static void validateOutputVariableBaseFields(OutputVariableRep outputVariableRep) {
        String outVarName = outputVariableRep.getName();
        ValidationHelper.validateNotEmpty(MimErrorType.BAD_OUTPUT_VAR,
                Messages.getString("InventoryServiceImpl.Error.OutputVariableNameEmpty.txt"), outVarName);
        ValidationHelper.validateLength(MimErrorType.BAD_OUTPUT_VAR, Messages.getString("Common.Error.NameLimitExceeded.fmt"),
                outVarName, 32);
        ValidationHelper.validateFormat(MimErrorType.INVALID_FORMAT,
                MessageFormat.format(Messages.getString("InventoryServiceImpl.Error.OutputVariableNameHasInvalidFormat.fmt"), outVarName),
                outVarName, ValidationHelper.SAS_NAME_PATTERN);
        ValidationHelper.validateLength(MimErrorType.BAD_OUTPUT_VAR,
                Messages.getString("InventoryServiceImpl.Error.LabelLimitExceeded.fmt"), outputVariableRep.getLabel(), 256);
        validateArrayLength(outputVariableRep);
    }

    private static void validateArrayLength(OutputVariableRep outputVariableRep) {
        Integer arrayLength = outputVariableRep.getArrayLength();
        // A null length is allowed; otherwise it must lie between 1 and 1000 inclusive, so 0 and
        // 1001 fail while 1 and 1000 pass.
        if (arrayLength != null && (arrayLength < 1 || arrayLength > 1000)) {
            throw new MimBadRequestException(MimErrorType.BAD_OUTPUT_VAR, MessageFormat.format(Messages.getString("InventoryServiceImpl.Error.OutputVariableInvalidArrayLength.fmt"), arrayLength, outputVariableRep.getName()));
        }
    }
}
