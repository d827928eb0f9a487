/*
 * Checks a run instance request before it is created and throws a Mim exception, mostly
 * MimBadRequestException, at the first rule that fails. validateNewRunInstance is the public entry
 * point: it calls the per-area checks in a fixed order, and the type of the run decides which
 * checks apply. Several checks also write to the request while validating it, filling in
 * source-cube values, include-all flags, the loaded post execution program and a resolved time
 * bucket scheme key. Lookups go through the injected program, model group map, modeling system,
 * mitigation, model, directory, grid, time bucket and license services. runInstanceService is not
 * injected and must be passed to setRunInstanceService before any validation runs.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import static com.ralnoro.risk.modimp.services.ValidationHelper.validateInRange;
import static com.ralnoro.risk.modimp.services.ValidationHelper.validateLength;
import static com.ralnoro.risk.modimp.services.ValidationHelper.validateNotEmpty;
import static com.ralnoro.risk.modimp.services.ValidationHelper.validateNotNull;
import static com.ralnoro.risk.modimp.services.ValidationHelper.validateSasName;

import com.ralnoro.risk.codegen.types.TmxType;
import com.ralnoro.risk.common.rest.utils.IdUtils;
import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.rest.reps.ModelingSystemMipEntityBase;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimConflictException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.directory.reps.EconSimulationDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.mitigation.MitigationMapService;
import com.ralnoro.risk.modimp.services.mitigation.MitigationMapValidator;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.CashFlowLegValidator;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelDepth;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapService;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapServiceImpl;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapValidator;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
import com.ralnoro.risk.modimp.services.program.MipProgramServiceImpl;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.runinstance.reps.AdvancedExecutionBlock;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CurrencyRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.DebugOptionsRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.DebugOptionsRep.Level;
import com.ralnoro.risk.modimp.services.runinstance.reps.Interval;
import com.ralnoro.risk.modimp.services.runinstance.reps.MSAConfigurationItemRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataGroupedRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataMapRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceType;
import com.ralnoro.risk.modimp.services.system.MipLicenseService;
import com.ralnoro.risk.modimp.services.system.MipLicenseType;
import com.ralnoro.risk.modimp.services.timebucket.TimeBucketSchemeService;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;
import com.ralnoro.risk.modimp.util.DirectoryHelper;
import com.ralnoro.risk.modimp.util.Messages;

import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validation component for run instance operations.
 * 
 */
@Component
public class RunInstanceValidator {
    
    private static final Logger logger = LoggerFactory.getLogger(RunInstanceValidator.class);
    
    /**
     * Shared 32-character limit for the run instance name, the MSA baseline and shock scenario
     * names, and the names of backtesting output variables.
     */
    private static final int SCENARIO_NAME_MAX_LENGTH = 32;

    /** Max length for execution option name column. */
    private static final int EXECUTION_OPTION_NAME_MAX_LENGTH = 32;

    /** Max length for execution option value column. */
    private static final int EXECUTION_OPTION_VALUE_MAX_LENGTH = 100 * 1024;
    
    /**
     * Columns every value-data risk dataset must contain. They are matched case-insensitively
     * through CaseInsensitiveList in verifyRequiredColumnsForValueData. The identifier column,
     * either instid or counterpartyid, is checked separately there.
     */
    private static final List<String> VALUEDATA_DATASET_REQUIRED_COLUMNS = Arrays.asList("valtype",
            "valamount");
    
    /**
     * Columns every cash flow risk dataset must contain, also matched case-insensitively. Unlike
     * value data, instid is mandatory here and counterpartyid cannot replace it.
     */
    private static final List<String> CASHFLOW_DATASET_REQUIRED_COLUMNS = Arrays.asList("instid",
        "valdate", "valtype", "valamount");

    @Autowired
    private MipProgramService mipProgramService;

    @Autowired
    private ModelGroupMapService modelGroupMapService;
    
    @Autowired
    private ModelingSystemService modelingSystemService;

    @Autowired
    private MitigationMapService mitigationMapService;

    @Autowired
    private MipModelService mipModelService;

    @Autowired
    private DirectoryService directoryService;

    @Autowired
    private GridConfigurationService gridConfigurationService;

    @Autowired
    private TimeBucketSchemeService timeBucketSchemeService;

    /**
     * Not autowired and stays null until setRunInstanceService is called. The name uniqueness
     * check, the source cube lookup and the function set check all call it, so it must be set
     * before validateNewRunInstance runs.
     */
    private RunInstanceService runInstanceService;
    
    /**
     * Used only by the black box model group check, which reads the license type and validates
     * content packages.
     */
    @Autowired
    protected MipLicenseService licenseService;

    
    /**
     * Supplies the run instance service used by the name, source cube and function set checks,
     * instead of Spring injection.
     */
    public void setRunInstanceService(RunInstanceService runInstanceService) {
        this.runInstanceService = runInstanceService;
    }

    /**
     * The order matters. The type is checked first because most later steps branch on it. For
     * scenario runs, validateSourceCube overwrites portfolio data, run-as-of date, node count,
     * thread count, interval, counterparty and mitigation data with the source instance's values.
     * It therefore runs before the checks of those fields, so the copied values are what get
     * validated. validateModelGroupMap also runs before validateNumberSimulations, which reads the
     * evaluation map's key directly.
     */
    public void validateNewRunInstance(RunInstanceRep runInstanceRep) {
        validateRunInstanceType(runInstanceRep);
        validateNameAndUniqueness(runInstanceRep);
        validateModelingSystem(runInstanceRep, modelingSystemService);

        if (runInstanceRep.isRunScenarioType()) {
            validateSourceCube(runInstanceRep);
            
            // A scenario run that registers its scenarios cannot also have its cube removed,
            // because the two flags conflict.
            if (runInstanceRep.isRegisterScenarios() && runInstanceRep.isRemoveCubeEnabled()) {
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                        Messages.getString("RunInstanceValidator.error.CantRegisterScenariosIfCubeDiscarded.txt"));
            }
        }
        validatePortfolioDataName(runInstanceRep);
        validateRunAsOfDate(runInstanceRep);
        validateNumberOfNodes(runInstanceRep);
        validateNumberOfThreads(runInstanceRep);

        // Validate the post process method ids
        validatePostprocessMethods(runInstanceRep);
        
        // Validate the computed method ids
        validateComputedMethods(runInstanceRep);

        // Validate that we have pre/post execution program Ids
        validateExecutionProgram(runInstanceRep);

        // A create-portfolio-cube run must not ask for its cube to be removed.
        if (runInstanceRep.isCreatePortfolioType()) {
            validateRemoveCubeForCreateCubeInstance(runInstanceRep);
        }

        // Only scenario and econ simulation runs need economic data, an interval, a positive
        // horizon, a valid evaluation model group map and a suitable simulation count.
        if (runInstanceRep.isRunScenarioType() || runInstanceRep.isRunSimulationType()) {
            validateEconomicDataName(runInstanceRep);
            validateInterval(runInstanceRep);
            validateHorizon(runInstanceRep);
            validateModelGroupMap(runInstanceRep);
            validateNumberSimulations(runInstanceRep);
        }
        validateMitigation(runInstanceRep);

        // Econ simulation runs also need simulation data whose maximum horizon covers the
        // requested horizon.
        if (runInstanceRep.isRunSimulationType()) {
            validateEconSimulationDataName(runInstanceRep);
        }
        // An actuals data set is optional. When present, it must match
        // ValidationHelper.SAS_LIBREF_DATASET_PATTERN or the request fails with INVALID_FORMAT.
        if (runInstanceRep.getActualsDataSet() != null) {
            ValidationHelper.validateFormat(MimErrorType.INVALID_FORMAT,
                    Messages.getString("RunInstanceValidator.Error.ActualsLibrefInvalidFormat.txt"),
                    runInstanceRep.getActualsDataSet(), ValidationHelper.SAS_LIBREF_DATASET_PATTERN);
        }
        validateCounterpartyFields(runInstanceRep);

        // The caller must leave the risk cube descriptor empty; a non-empty descriptor is
        // rejected.
        validateRiskCubeDescriptorNotSet(runInstanceRep);

        validateCurrency(runInstanceRep);

        validateDebugOptions(runInstanceRep);
        
        validateAdvancedOptions(runInstanceRep);

        // The checks from here on mostly look at the content of the model group maps: hierarchy
        // names, risk data, cash flows, backtesting, MSA, tmx intervals, function sets, output
        // location and output variables.
        validateNamesInHierarchy(runInstanceRep);
        
        validateRiskDataObjects(runInstanceRep);
        
        validateCashFlowAnalysis(runInstanceRep);

        validateBacktestingMetricsConfig(runInstanceRep);

        validateMsaConfig(runInstanceRep);
        
        validateIntervalForTmxModels(runInstanceRep);
        
        validateFunctionSets(runInstanceRep);

        validateOutputDirectory(runInstanceRep);

        validateOutputVariables(runInstanceRep);
        
        validateOutputVariablesSettings(runInstanceRep);
        
        validateBlackBoxModelGroupPackages(runInstanceRep);
    }
    
    /**
     * Validate output variables for no duplicates among phases etc.
     */
    protected void validateOutputVariables(RunInstanceRep runInstanceRep) {
        
        // Output variables are gathered from four sources: computed methods, post-process methods,
        // the evaluation map and the scoring map. getMethodOutVars returns an empty list when the
        // method list is null, so each source contributes a collection even when it is unused.
        Collection<OutputVariableRep> compMethodOutVars = getMethodOutVars(mipProgramService,
                runInstanceRep.getComputedMethods());
        Collection<OutputVariableRep> ppMethodOutVars = getMethodOutVars(mipProgramService,
                runInstanceRep.getPostProcessMethods());
        
        // Without an evaluation map, an empty list stands in so the combined duplicate check below
        // still receives four collections.
        Collection<OutputVariableRep> evalOutVars = null;
        Collection<OutputVariableRep> scoringOutVars = null;
        if (runInstanceRep.getModelGroupMap() != null) {
            evalOutVars = modelGroupMapService.getOutputVariables(
                    Arrays.asList(runInstanceRep.getModelGroupMapId()), true);
        } else {
            evalOutVars = new ArrayList<OutputVariableRep>();
        }
        // The scoring map is loaded in full by its id, and its output variables are read through
        // getOutputVariablesForMaps rather than by id.
        if (runInstanceRep.getScoringModelGroupMap() != null) {
            ModelGroupMapRep scoringModelGroupMap = 
                    modelGroupMapService.getModelGroupMappingRep(runInstanceRep.getScoringModelGroupMapId());
            scoringOutVars = modelGroupMapService.getOutputVariablesForMaps(
                    Arrays.asList(scoringModelGroupMap), true);
        } else {
            scoringOutVars = new ArrayList<OutputVariableRep>();
        }
        // All four collections are flattened into one list and any repeated name fails. For
        // example, if a computed method and a post-process method both produce an output variable
        // with the same name, a MimConflictException lists that name.
        validateOutputVariableNames(CollectionUtils.asList(evalOutVars, scoringOutVars, ppMethodOutVars,
                compMethodOutVars));
    }
    
    /**
     * Validate the user's setting of "include all output variables".
     * When null, set to true if output variables list is not specified and false otherwise.
     */
    protected void validateOutputVariablesSettings(RunInstanceRep runInstanceRepToValidate) {
        // createPortfolioCube runs have no output variables, so the include-all flag is neither
        // checked nor defaulted for them.
        if (RunInstanceType.createPortfolioCube == runInstanceRepToValidate.getType()) {
            return; // no out vars for create portfolio cube
        }
        
        // The flag is read once here and the list is re-read at each rule. Together they form a
        // truth table: a list plus true conflicts, an empty list plus false conflicts, and a null
        // flag is defaulted.
        Boolean allVars = runInstanceRepToValidate.getIncludeAllOutputVariables();
        // This tests the list against null, not for emptiness, so even an empty non-null list
        // combined with includeAll=true is rejected.
        if (runInstanceRepToValidate.getOutputVariables() != null && 
                BooleanUtils.isTrue(allVars)) {
            throw new MimBadRequestException(MimErrorType.CONFLICTING_PARAMETERS,
                    Messages.getString("RunInstanceValidator.Error.CannotSpecifyOutvarsWhenIncludeAllFlagSet.txt"));
        }
        
        // A null or empty list with includeAll explicitly false would select no output variables
        // at all, so it is rejected.
        if (org.apache.commons.collections.CollectionUtils.isEmpty(runInstanceRepToValidate.getOutputVariables()) &&
                BooleanUtils.isFalse(allVars)) {
            throw new MimBadRequestException(MimErrorType.CONFLICTING_PARAMETERS,
                    Messages.getString("RunInstanceValidator.Error.CannotNotSpecifyOutvarsWhenIncludeAllFlagNotSet.txt"));
        }
        // A null flag is filled in on the request itself. With a null or empty list it becomes
        // true and all variables are included; with a non-empty list it becomes false and only the
        // listed variables are used. Later readers of the request therefore see a non-null flag.
        if (allVars == null) {
            if (org.apache.commons.collections.CollectionUtils.isEmpty(runInstanceRepToValidate.getOutputVariables())) {
                runInstanceRepToValidate.setIncludeAllOutputVariables(true);
                logger.info(String.format("Encountered null/empty output variables list and null 'all outvars flag' for run instance "
                        + "\"%s\" and set include all outvars flag to true.", runInstanceRepToValidate.getName()));
            } else {
                runInstanceRepToValidate.setIncludeAllOutputVariables(false);
                logger.info(String.format("Encountered non-null output variables list and null 'all outvars flag' for run instance "
                        + "\"%s\" and set include all outvars flag to false.", runInstanceRepToValidate.getName()));
            }
        }
    }

    /**
     * Validate that we can write to the output location of the run.
     *
     * @param runInstanceRepToValidate The RunInstanceRep model
     * @throws MimException If we cannot access the output runs library we throw an exception
     */
    private void validateOutputDirectory(RunInstanceRep runInstanceRepToValidate) throws MimException {
        // The output runs directory comes from the directory service and must be writable. Failure
        // is raised as MimInternalErrorException rather than as a bad request.
        String outputDir = directoryService.getDirPath(DirectoryType.OUTPUT_RUNS);
        if(!directoryService.canWriteToDirectory(outputDir)) {
            throw new MimInternalErrorException(Messages
                    .getString("ImplementationServiceImpl.error.OutputDirsException.txt"));
        }
    }

    /**
     * Validate that the interval of the run instance matches the interval of the probability/threshold
     * tmx models applied in the run instance.
     * 
     */
    protected void validateIntervalForTmxModels(RunInstanceRep runInstanceRepToValidate) throws MimException {

        // createPortfolioCube runs carry no model group maps, so there are no tmx models to
        // compare.
        if (RunInstanceType.createPortfolioCube == runInstanceRepToValidate.getType()) {
            return; // no models or model groups
        }

        // Model groups from the evaluation map, and from the scoring map when one is set, are
        // collected into one list. getModelGroups removes repeats within each map.
        List<ModelGroupRep> modelGroups = new ArrayList<>();
        // add modelgroups from evaluation model group map.
        int mgmId = runInstanceRepToValidate.getModelGroupMap().getSk();
        // ModelDepth.withModelsRootVars loads the models of each group, which the loop below needs
        // to read each model's tmx type and interval.
        ModelGroupMapRep modelGroupMapRep = modelGroupMapService.getModelGroupMappingRep(mgmId,
                ModelDepth.withModelsRootVars);
        modelGroups.addAll(getModelGroups(modelGroupMapRep));

        // The scoring map is optional and is detected by its id being non-null.
        if (runInstanceRepToValidate.getScoringModelGroupMapId() != null) {
            // add modelgroups from scoring model group map.
            int scrMgmId = runInstanceRepToValidate.getScoringModelGroupMapId();
            ModelGroupMapRep scoringModelGroupMapRep = modelGroupMapService.getModelGroupMappingRep(scrMgmId,
                    ModelDepth.withModelsRootVars);
            modelGroups.addAll(getModelGroups(scoringModelGroupMapRep));
        }

        // validate interval of model groups with ia/imt tmx model applied.
        for (ModelGroupRep modelGroup : modelGroups) {
            // if model group has one or more tmx of type ia or imt
            // then RunInstance can have interval of same type.
            if (hasProbThreshTmx(modelGroup)) {
                // check model version assigned under model group.
                List<ModelGroupModelRep> modelGroupModels = modelGroup.getModelGroupModels();
                // Only groups that have at least one probability or threshold transition matrix
                // get here. Within such a group, every assigned model of those two tmx types must
                // use the run's interval.
                for (ModelGroupModelRep modelGroupModel : modelGroupModels) {
                    ModelRep model = modelGroupModel.getModel();
                    // A group-model link without a loaded model is skipped rather than treated as
                    // an error.
                    if (model == null) {
                        continue;
                    }
                    // validate model tmx type and interval.
                    if (model.getTmxType() == TmxType.probability || model.getTmxType() == TmxType.threshold) {
                        // The run's Interval enum name is compared to the model's interval string
                        // ignoring case, so values that differ only in letter case still match. A
                        // mismatch reports the run name, the run interval, the model id and the
                        // model interval.
                        if (!runInstanceRepToValidate.getInterval().name().equalsIgnoreCase(model.getInterval())) {
                            throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                                    MessageFormat.format(Messages
                                            .getString("RunInstanceValidator.Error.NotMatchTmxModelInterval.fmt"),
                                            runInstanceRepToValidate.getName(),
                                            runInstanceRepToValidate.getInterval().name(), model.getModelId(),
                                            model.getInterval()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Validate any MSA configuration that is set.
     *
     * @param runInstanceRepToValidate The RunInstanceRep model
     */
    protected void validateMsaConfig(RunInstanceRep runInstanceRepToValidate) {
        // Always return if this is not set
        if (runInstanceRepToValidate.getMsaConfiguration() == null) {
            // Without an MSA configuration none of the MSA rules apply.
            return;
        }

        // Validate that scenario registration is not enabled
        if (runInstanceRepToValidate.isRegisterScenarios()) {
            // Scenario registration and an MSA configuration cannot be combined.
            throw new MimBadRequestException(MimErrorType.CONFLICTING_PARAMETERS, Messages
                    .getString("RunInstanceValidator.Error.CannotRegisterScenariosWhenMSAConfigSet.txt"));
        }

        // Validate no execution option for actuals has been set
        Map<String, String> advancedOptions = runInstanceRepToValidate.getAdvancedOptions();
        // The actuals data set is rejected here only when the advanced options map is non-null.
        // With a null map this rule is not applied.
        if (advancedOptions != null) {
            String actualsName = runInstanceRepToValidate.getActualsDataSet();
            if (StringUtils.isNotBlank(actualsName)) {
                throw new MimBadRequestException(MimErrorType.CONFLICTING_PARAMETERS, Messages
                        .getString("RunInstanceValidator.Error.CannotSetActualsDataSetWhenMSAConfigSet.txt"));
            }
        }

        // Validate main MSA configuration
        validateNotEmpty(MimErrorType.EMPTY_NAME, Messages
                .getString("RunInstanceValidator.Error.BaselineScenarioCannotBeBlank.txt"),
                runInstanceRepToValidate.getMsaConfiguration().getBaselineName());

        // The baseline scenario name must be non-empty and at most SCENARIO_NAME_MAX_LENGTH (32)
        // characters.
        validateLength(MimErrorType.FIELD_TOO_LONG,
                Messages.getString("RunInstanceValidator.Error.BaselineScenarioNameTooLong.fmt"),
                runInstanceRepToValidate.getMsaConfiguration().getBaselineName(), SCENARIO_NAME_MAX_LENGTH);

        // If there are no items just return - this is allowed
        if (org.apache.commons.collections.CollectionUtils.isEmpty(
                runInstanceRepToValidate.getMsaConfiguration().getItems())) {
            // A configuration with a baseline but no items is accepted once the baseline passes.
            return;
        }

        // Validate individual MSA configuration ietms
        List<String> shockNames = new CaseInsensitiveList();
        // Each item needs a non-empty scenario name of at most 32 characters and a non-empty
        // source type. The numeric fields are then checked one after another, and the first
        // failure stops validation.
        for (MSAConfigurationItemRep item : runInstanceRepToValidate.getMsaConfiguration().getItems()) {
            validateNotEmpty(MimErrorType.EMPTY_NAME,
                    Messages.getString("RunInstanceValidator.Error.ShockNameCannotBeBlank.txt"),
                    item.getScenarioName());
            validateLength(MimErrorType.FIELD_TOO_LONG,
                    Messages.getString("RunInstanceValidator.ErrorShockNameTooLong.fmt"),
                    item.getScenarioName(), SCENARIO_NAME_MAX_LENGTH);
            validateNotEmpty(MimErrorType.EMPTY_SOURCE_TYPE,
                    Messages.getString("RunInstanceValidator.Error.SourceTypeCannotBeBlank.txt"),
                    item.getSourceType());

            // If we have both cap and floor values, ensure cap is bigger
            if (item.getCap() != null && item.getFloor() != null) {
                // Only a cap strictly below the floor fails. For example, cap 4 with floor 5 is
                // rejected, while cap 5 with floor 5 passes.
                if (item.getCap().compareTo(item.getFloor()) < 0) {
                    throw new MimBadRequestException(MimErrorType.CONFLICTING_PARAMETERS,
                            Messages.getString("RunInstanceValidator.Error.CapMustBeGreaterThanFloor.txt"));
                }
            }

            // If cap/floor set, make sure it is not longer than 15 digits
            validateDigitLimit(item.getCap(), 15,
                    Messages.getString("RunInstanceValidator.Error.CapValueExceedsLimitOnDigits.fmt"));
            // The floor gets the same 15 significant digit limit as the cap, checked through
            // validateDigitLimit.
            validateDigitLimit(item.getFloor(), 15,
                    Messages.getString("RunInstanceValidator.Error.FloorValueExceedsLimitOnDigits.fmt"));

            // Make sure fade in/out are in range 1-integer-max if set
            validateInRange(item.getFadeIn(), 1, Integer.MAX_VALUE,
                    Messages.getString("RunInstanceValidator.Error.FadeInMustBeInRange.fmt"));
            // Fade-out, like fade-in, must lie between 1 and Integer.MAX_VALUE.
            validateInRange(item.getFadeOut(), 1, Integer.MAX_VALUE,
                    Messages.getString("RunInstanceValidator.Error.FadeOutMustBeInRange.fmt"));

            // If shock value set, ensure those most significant digit adhere to limit of 15
            // again
            validateDigitLimit(item.getShockValue(), 15,
                    Messages.getString("RunInstanceValidator.Error.ShockValueExceedsLimitOnDigits.fmt"));

            shockNames.add(item.getScenarioName());
        }
    }

    /**
     * Counts significant digits rather than magnitude. The value goes through doubleValue and
     * BigDecimal.valueOf, whose precision counts the digits of the double's canonical string. For
     * example, 12345.5 has precision 6, 0.1 has precision 1, and 1e20 becomes 1.0E20 with
     * precision 2, so large round numbers pass. A null value is skipped. The limit is substituted
     * into the message as {0}.
     */
    private static void validateDigitLimit(Number value, int limit, String msg) {
        if (value != null) {
            BigDecimal bd = BigDecimal.valueOf(value.doubleValue());
            if (bd.precision() > limit) {
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                        MessageFormat.format(msg, limit));
            }
        }
    }
    
    /**
     * Validates cash flow analysis. Validates the cash flow legs and the time
     * bucket scheme.
     * 
     * @param runInstanceRep
     */
    protected void validateCashFlowAnalysis(RunInstanceRep runInstanceRep) {
        // Cash flow step is only valid for a evaluation run instances
        if (runInstanceRep.getType() == RunInstanceType.createPortfolioCube) {
            // createPortfolioCube runs have no model groups and so no cash flow legs.
            return; // no models or model groups
        }
                
        // Cash flow analysis is optional; without it nothing here is checked.
        CashFlowAnalysisRep cashFlowAnalysis = runInstanceRep.getCashFlowAnalysis();
        if (cashFlowAnalysis == null) {
            return;
        }
        
        // Validate cash flow legs
        List<Integer> modelGroupMapIds = runInstanceRep.getAllModelGroupMapIds();
        // The legs defined by every model group map of the run, evaluation and scoring, are keyed
        // by leg. The key set is the universe that requested legs must come from.
        Map<CashFlowLegRep, List<ModelGroupRep>> cashFlowLegModelGroupMap = 
            modelGroupMapService.getCashFlowLegsForMaps(modelGroupMapIds);
        
        // The duration is required
        CashFlowAnalysisRep.CashFlowAnalysisDuration durationRep = cashFlowAnalysis.getDuration();
        // The duration is required whenever a cash flow analysis is present.
        if (durationRep == null) {
            throw new MimBadRequestException(MimErrorType.VALUE_MISSING, 
                    Messages.getString("RunInstanceServiceImpl.Errror.CashFlowDurationMissing.txt"));
        }
        List<CashFlowLegRep> cashFlowLegs = 
            cashFlowAnalysis.getCashFlowLegs();
        Set<CashFlowLegRep> cashFlowLegsFromModelGroups = cashFlowLegModelGroupMap.keySet();
        
        // A null include-all-legs flag is defaulted on the request the same way as the
        // output-variable flag. An empty leg list gives true and a non-empty one gives false.
        if (cashFlowAnalysis.getIncludeAllCashFlowLegs() == null) {
            if (org.apache.commons.collections.CollectionUtils.isEmpty(cashFlowLegs)) {
                cashFlowAnalysis.setIncludeAllCashFlowLegs(true);
                logger.info(String.format("Encountered null/empty cash flow legs list and null 'all cashflow legs "
                        + "flag' for run instance \"%s\" and set include all cashflow legs flag to true.", runInstanceRep.getName()));
            } else {
                cashFlowAnalysis.setIncludeAllCashFlowLegs(false);
                logger.info(String.format("Encountered non-null cash flow legs list and null 'all cashflow legs "
                        + "flag' for run instance \"%s\" and set include all cashflow legs flag to false.", runInstanceRep.getName()));
            }
        }
        
        // Unboxing is safe here because the flag was defaulted above if it was null.
        boolean includeAllLegs = cashFlowAnalysis.getIncludeAllCashFlowLegs();
        // An explicit leg list cannot be combined with include-all.
        if (includeAllLegs && org.apache.commons.collections.CollectionUtils.isNotEmpty(cashFlowLegs)) {
            throw new MimBadRequestException(MimErrorType.CONFLICTING_PARAMETERS, 
                    Messages.getString("RunInstanceValidator.Error.CannotSpecifyCashflowLegsWhenIncludeAllFlagSet.txt"));
        }
        
        // The run needs at least one leg from somewhere. With no explicit legs, it fails when
        // include-all is false, or when include-all is true but the model groups define no legs.
        // For example, includeAll=true with legs present in the maps passes.
        if (org.apache.commons.collections.CollectionUtils.isEmpty(cashFlowLegs) && 
                (!includeAllLegs || (includeAllLegs && org.apache.commons.collections.CollectionUtils.isEmpty(cashFlowLegsFromModelGroups)))) {
            throw new MimBadRequestException(MimErrorType.VALUE_MISSING, 
                    Messages.getString("RunInstanceValidator.Error.CashFlowLegsMissing.txt"));
        }
        
        // The legs to validate are the explicit ones plus, under include-all, every leg from the
        // maps. The HashSet merges legs that are equal to each other, and the whole set goes
        // through CashFlowLegValidator at once.
        Set<CashFlowLegRep> allCashFlowLegs = new HashSet<CashFlowLegRep>();
        if (cashFlowLegs != null) {
            allCashFlowLegs.addAll(cashFlowLegs);
        }
        if (includeAllLegs) {
            allCashFlowLegs.addAll(cashFlowLegsFromModelGroups);
        }
        
        CashFlowLegValidator cashFlowLegValidator = new CashFlowLegValidator();
        cashFlowLegValidator.validate(new ArrayList<CashFlowLegRep>(allCashFlowLegs));
        
        // Validate the leg ids to be in the list of model groups
        if (cashFlowLegs != null) {
            // Every explicit leg must exist in the maps. For example, a request naming legs A and
            // B when the maps define only A fails and reports B, the difference computed by
            // removeAll.
            if (!cashFlowLegsFromModelGroups.containsAll(cashFlowLegs)) {
                ArrayList<CashFlowLegRep> unknownCashFlowLegs = 
                    new ArrayList<CashFlowLegRep>(cashFlowLegs);
                unknownCashFlowLegs.removeAll(cashFlowLegsFromModelGroups);
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                            Messages.getString("RunInstanceServiceImpl.Errror.InvalidCashFlowLegs.txt"),
                            CollectionUtils.getLegNames(unknownCashFlowLegs));
            }
        }

        // Validate the time bucket scheme
        if (cashFlowAnalysis.getTimeBucketScheme() == null) {
            // A time bucket scheme reference is mandatory.
            throw new MimBadRequestException(MimErrorType.VALUE_MISSING, 
                    Messages.getString("RunInstanceServiceImpl.Errror.TimeBucketSchemeMissing.txt"));
        }
        
        try {
            // A non-zero sk is looked up directly. Otherwise the scheme is resolved by name within
            // its modeling system, and the found sk is written back into the request. With neither
            // an sk nor a name, the reference counts as missing.
            if (cashFlowAnalysis.getTimeBucketScheme().getSk() != 0) {
                timeBucketSchemeService.getTimeBucketSchemeRep(cashFlowAnalysis.getTimeBucketScheme().getSk());
            }
            else if (StringUtils.isNotEmpty(cashFlowAnalysis.getTimeBucketScheme().getName())) {
                TimeBucketSchemeRep tbsRep = timeBucketSchemeService
                        .getTimeBucketSchemeRepByName(cashFlowAnalysis
                            .getTimeBucketScheme().getName(), cashFlowAnalysis.getTimeBucketScheme().getModelingSystemId());
                cashFlowAnalysis.getTimeBucketScheme().setSk(tbsRep.getSk());
            }
            else {
                throw new MimBadRequestException(MimErrorType.VALUE_MISSING, 
                        Messages.getString("RunInstanceServiceImpl.Errror.TimeBucketSchemeMissing.txt"));
            }
        } catch (MimNotFoundException e) {
            // A scheme that cannot be found is a caller error, so the not-found exception becomes
            // BAD_ID and keeps its message and details.
            throw new MimBadRequestException(MimErrorType.BAD_ID, e.getMessage(), e.getDetails());
        }
    }
    
    protected void validateBacktestingMetricsConfig(RunInstanceRep runInstanceRep) {
        // Backtesting metrics are considered only for runScenarios runs.
        if (runInstanceRep.getType() != RunInstanceType.runScenarios) {
            return;
        }
        BacktestingMetricsConfigRep backtestingMetricsConfigRep = runInstanceRep.getBacktestingMetrics();
        if (backtestingMetricsConfigRep == null) {
            return;
        }
        // Scenario registration and backtesting metrics cannot be combined.
        if (runInstanceRep.isRegisterScenarios()) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                    Messages.getString("RunInstanceValidator.Error.CantRegisterScenariosIfBacktestingMetrics.txt"));
        }
        // validate program ids
        List<MipProgramRep> metricsPrograms = backtestingMetricsConfigRep.getMetrics();
        // At least one metrics program is required.
        if (org.apache.commons.collections.CollectionUtils.isEmpty(metricsPrograms)) {
            throw new MimBadRequestException(MimErrorType.VALUE_MISSING,
                    Messages.getString("RunInstanceValidator.Error.BacktestingMetricsProgramMissing.txt"));
        }
        // Each program is loaded by sk, and any MimException during lookup leaves it null, which
        // is then reported as BAD_ID with the requested name. A found program must be a
        // computedMethod with its backtesting-metric flag set. The checks run in that order, so
        // the type is known before the flag is read.
        for (MipProgramRep metricsProgram : metricsPrograms) {
            // validation is sequential because we need to know, if program id is COMPUTED type
            MipProgramRep metricsProgramRep = null;
            try {
                metricsProgramRep = mipProgramService.getProgramRep(metricsProgram.getSk());
            } catch (MimException me) {
                // may ignore
            }
            if (metricsProgramRep == null) {
                throw new MimBadRequestException(MimErrorType.BAD_ID,
                        MessageFormat.format(Messages
                                .getString("RunInstanceValidator.Error.BacktestingMetricsProgramNotExist.fmt"), metricsProgram.getName()));
            } else if (metricsProgramRep.getType() != MipProgramType.computedMethod) {
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                        MessageFormat.format(Messages
                                .getString("RunInstanceValidator.Error.BacktestingMetricsNotComputedMethod.fmt"), metricsProgramRep.getName()));
            } else if (!metricsProgramRep.getBacktestingMetric()) {
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                        MessageFormat.format(Messages
                                .getString("RunInstanceValidator.Error.BacktestingMetricsNoBacktestingFlag.fmt"), metricsProgramRep.getName()));
            }
        }
        // validate output variables
        List<String> backTestingOutputVars = backtestingMetricsConfigRep.getOutputVariables();
        // At least one backtesting output variable is required.
        if (org.apache.commons.collections.CollectionUtils.isEmpty(backTestingOutputVars)) {
            throw new MimBadRequestException(MimErrorType.VALUE_MISSING,
                    Messages.getString("RunInstanceValidator.Error.BacktestingOutputVariableMissing.txt"));
        }
        // Builds the case-insensitive set of output variables the run will produce. If include-all
        // is not true and an explicit list exists, the list is used; otherwise all output
        // variables of the evaluation map are used. This runs before
        // validateOutputVariablesSettings, so a still-null flag with a list uses the list.
        List<String> allowedOutvars = new CaseInsensitiveList();
        List<String> runOutvars = runInstanceRep.getOutputVariables();
        if (!BooleanUtils.isTrue(runInstanceRep.getIncludeAllOutputVariables()) && runOutvars != null) {
            allowedOutvars.addAll(runOutvars);
        } else {
            List<OutputVariableRep> outVarReps = modelGroupMapService.getOutputVariables(Arrays.asList(runInstanceRep.getModelGroupMapId()), false);
            for (OutputVariableRep ovRep : outVarReps) {
                allowedOutvars.add(ovRep.getName());
            }
        }
        // Output variables of post-process methods are added too, skipping names already present,
        // so backtesting may reference them.
        List<MipProgramRep> postprocessMethods = runInstanceRep.getPostProcessMethods();
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(postprocessMethods)) {
            List<Integer> postprocessMethodIds = CollectionUtils.getIds(postprocessMethods);
            List<OutputVariableRep> ppmOutvars =
                    mipProgramService.getProgramOutVarsList(postprocessMethodIds);
            for (OutputVariableRep ovRep : ppmOutvars) {
                if (!allowedOutvars.contains(ovRep.getName())) {
                    allowedOutvars.add(ovRep.getName());
                }
            }
        }
        // When the set is non-empty, each backtesting output variable must be non-empty, at most
        // 32 characters and in the set. For example, naming a variable that neither the run nor
        // its post-process methods produce fails with VALUE_INVALID.
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(allowedOutvars)) { // we could not validate if allowed out vars are empty
            for (String btOutVar : backTestingOutputVars) {
                ValidationHelper.validateNotEmpty(MimErrorType.EMPTY_NAME,
                        Messages.getString("Common.Error.NamedCannotBeEmpty.txt"), btOutVar);
                ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG,
                        Messages.getString("Common.Error.NameLimitExceeded.fmt"), btOutVar, SCENARIO_NAME_MAX_LENGTH);
                if (!allowedOutvars.contains(btOutVar)) {
                    throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                            MessageFormat.format(Messages.getString("RunInstanceValidator.Error.BacktestingMetricsOutvarNotInRun.fmt"), btOutVar));
                }
            }
        }
    }
    
    /**
     * createPortfolioCube runs have no model groups and so no risk data objects.
     */
    protected void validateRiskDataObjects (RunInstanceRep runInstanceRep) {
        if (runInstanceRep.getType() == RunInstanceType.createPortfolioCube) {
            return; // no models or model groups
        }

        // Risk data objects are collected from the evaluation map and the scoring map together.
        List<Integer> modelGroupMapIds = runInstanceRep.getAllModelGroupMapIds();
        List<RiskDataGroupedRep> riskDataGroupedReps = 
                modelGroupMapService.getRiskDataObjectsForMaps(modelGroupMapIds);

        if (org.apache.commons.collections.CollectionUtils.isEmpty(riskDataGroupedReps)) { 
            // If no risk data objects are used just return
            return;
        }

        // Names of the risk data objects used by the model groups. The names of the request's
        // mappings are lowercased before they are tested against this list.
        List<String> riskDataNamesFromMG = ModelGroupMapValidator.getRiskObjectDataNames(riskDataGroupedReps);
        // checks if there are any rdo's in mapped model group and has no mappings
        List<RiskDataMapRep> riskDataMaps = runInstanceRep.getRiskDataMaps();
        // Risk data objects are in use but no mappings were given. The error lists each model
        // group name that uses risk data once.
        if (org.apache.commons.collections.CollectionUtils.isEmpty(riskDataMaps)) {
            ArrayList<String> modelGroupNames = new ArrayList<String>();
            for (RiskDataGroupedRep riskDataGroupedRep : riskDataGroupedReps) {
                for (ModelGroupRep modelGroup : riskDataGroupedRep.getModelGroups()) {
                    if (!modelGroupNames.contains(modelGroup.getName())) {
                        modelGroupNames.add(modelGroup.getName());
                    }
                }
            }
            throw new MimBadRequestException(MimErrorType.MISSING_RDO_MAPPING,
                    Messages.getString("RunInstanceValidator.Error.RiskDataMappingMustBeSpecified.txt"),
                    modelGroupNames);
        }

        // checks if the rdo names within the mapped model groups and have mappings
        ArrayList<String> rdoNames = new ArrayList<String>();
        // Mapping names are compared lowercased, so two mappings named the same apart from letter
        // case count as duplicates. A name that no model group uses is rejected.
        for (RiskDataMapRep riskDataMap : runInstanceRep.getRiskDataMaps()) {
            String objectNameLowercase = riskDataMap.getRiskDataObject().getName().toLowerCase();
            if (rdoNames.contains(objectNameLowercase)) {
                throw new MimBadRequestException(MimErrorType.DUPLICATE_ITEM_NAME,
                        MessageFormat.format(Messages.getString("RunInstanceValidator.Error.DuplicateRiskDataObjectName.fmt"),
                                riskDataMap.getRiskDataObject().getName()));
            }
            else if (!riskDataNamesFromMG.contains(objectNameLowercase)) {
                throw new MimBadRequestException(MimErrorType.INVALID_RDO_NAME,
                        MessageFormat.format(Messages.getString("RunInstanceValidator.Error.RiskDataObjectNameNotFound.fmt"),
                                riskDataMap.getRiskDataObject().getName()));
            }
            rdoNames.add(objectNameLowercase);
        }

        // check if data exists and validate the required columns
        for (RiskDataGroupedRep riskDataGroupedRep : riskDataGroupedReps) {
            // Each risk data object used by the model groups must have a mapping that matches its
            // name exactly and its first listed type. The mapped dataset must then exist and have
            // the required columns.
            RiskDataMapRep map = findRiskDataMap(riskDataMaps,
                    riskDataGroupedRep.getName(), riskDataGroupedRep.getTypes().get(0));
            if (map == null) {
                throw new MimBadRequestException(MimErrorType.MISSING_RDO_MAPPING,
                    MessageFormat.format(Messages.getString("RunInstanceValidator.Error.RiskDataObjectMappingNotFound.fmt"),
                            riskDataGroupedRep.getName()), 
                    CollectionUtils.getNames(riskDataGroupedRep.getModelGroups()));
            } 
            // Existence is checked before columns, so a missing dataset is reported from its
            // lookup rather than as a missing column.
            verifyDataExists(riskDataGroupedRep.getTypes().get(0), map.getDataName());
            verifyRequiredColumns(riskDataGroupedRep.getTypes().get(0), map.getDataName());                                    
        }
    }
    
    /**
     * Column rules exist only for valueData and cashFlow; other risk data object types pass
     * without column checks.
     */
    private void verifyRequiredColumns(RiskDataObjectType riskDataObjectType, String dataName) {
        if (riskDataObjectType == RiskDataObjectType.valueData) {
            verifyRequiredColumnsForValueData(dataName);
        } else if (riskDataObjectType == RiskDataObjectType.cashFlow) {
            verifyRequiredColumnsForCashFlow(dataName);
        }
    }

    /**
     * Dataset column names are wrapped in CaseInsensitiveList, so for example a column VALTYPE
     * satisfies the valtype requirement.
     */
    private void verifyRequiredColumnsForValueData(String dataName) {
        ArrayList<String> columns = new CaseInsensitiveList(
                directoryService.getDatasetVariables(
                        DirectoryType.INPUT_VALUE_DATA, dataName));
        
        for (String requiredColumn : VALUEDATA_DATASET_REQUIRED_COLUMNS) {
            if (!columns.contains(requiredColumn)) {
                throw new MimBadRequestException(MimErrorType.BAD_DATA,
                        MessageFormat.
                        format(Messages.getString("RunInstanceValidator.Error.ValudDataNoRequiredColumn.fmt"),
                                dataName, requiredColumn));
                
            }
        }
        
        // A value-data dataset needs at least one identifier column, instid or counterpartyid.
        if (!columns.contains("instid") &&
            !columns.contains("counterpartyid")) {
            
                throw new MimBadRequestException(MimErrorType.BAD_DATA,
                        MessageFormat.
                        format(Messages.getString("RunInstanceValidator.Error.ValudDataNoIDVars.fmt"),
                                dataName));
        }
        
        // horizon and date cannot both be present; having both is rejected as bad data.
        if (columns.contains("horizon") && columns.contains("date")){
            throw new MimBadRequestException(MimErrorType.BAD_DATA,
                    MessageFormat.
                    format(Messages.getString("RunInstanceValidator.Error.ValudDataInvaidHorizonDate.fmt"),
                            dataName));
        }
        
        // simulationreplication is accepted only together with simulationtime. simulationtime
        // alone is allowed.
        if (columns.contains("simulationreplication") &&
                !columns.contains("simulationtime")) {
                   throw new MimBadRequestException(MimErrorType.BAD_DATA,
                        MessageFormat.
                        format(Messages.getString("RunInstanceValidator.Error.ValudDataInvalidSimulationVariables.fmt"),
                                dataName)); 
        }
    }
    
    /**
     * Same rules as for value data, read from the cash flow input directory, with instid required
     * through CASHFLOW_DATASET_REQUIRED_COLUMNS.
     */
    private void verifyRequiredColumnsForCashFlow(String dataName) {
        ArrayList<String> columns = new CaseInsensitiveList(
                directoryService.getDatasetVariables(
                        DirectoryType.INPUT_CASHFLOW_DATA, dataName));
        
        for (String requiredColumn : CASHFLOW_DATASET_REQUIRED_COLUMNS) {
            if (!columns.contains(requiredColumn)) {
                throw new MimBadRequestException(MimErrorType.BAD_DATA, 
                        MessageFormat.
                        format(Messages.getString("RunInstanceValidator.Error.CashFlowNoRequiredColumn.fmt"), 
                        dataName, requiredColumn));
                
            }
        }
        
        // As for value data, horizon and date cannot both be present.
        if (columns.contains("horizon") && columns.contains("date")){
            throw new MimBadRequestException(MimErrorType.BAD_DATA,
                    MessageFormat.
                    format(Messages.getString("RunInstanceValidator.Error.CashFlowInvaidHorizonDate.fmt"),
                            dataName));
        }
        
        // As for value data, simulationreplication requires simulationtime.
        if (columns.contains("simulationreplication") &&
                !columns.contains("simulationtime")) {
                   throw new MimBadRequestException(MimErrorType.BAD_DATA,
                        MessageFormat.
                        format(Messages.getString("RunInstanceValidator.Error.CashFlowInvalidSimulationVariables.fmt"),
                                dataName)); 
        }
 
    }

    /**
     * A missing dataset becomes BAD_DATA, carrying the not-found message.
     */
    private void verifyDataExists(RiskDataObjectType riskDataObjectType, String dataName) {
        try {
            directoryService.getRiskDataObject(riskDataObjectType, dataName);
        } catch (MimNotFoundException e) {
            throw new MimBadRequestException(MimErrorType.BAD_DATA, e.getMessage());
        }
    }
    
    /**
     * Returns the first mapping whose object name equals name exactly and whose type matches, or
     * null if none does. The list must be non-null.
     */
    public static RiskDataMapRep findRiskDataMap(List<RiskDataMapRep> riskDataMaps, 
            String name, RiskDataObjectType riskDataObjectType) {
        for (RiskDataMapRep riskDataMapRep : riskDataMaps) {
            if (riskDataMapRep.getRiskDataObject().getName().equals(name) && 
                    riskDataMapRep.getRiskDataObject().getType() == riskDataObjectType) {
                return riskDataMapRep;
            }
        }
        return null;
    }

    /**
     * The modeling system id is optional. When it is given, any MimException while loading it
     * becomes BAD_MODELING_SYSTEM.
     */
    private void validateModelingSystem(RunInstanceRep runInstanceRep, ModelingSystemService modelingSystemService) {
        Integer modelingSystemId = runInstanceRep.getModelingSystemId();
        if (modelingSystemId != null) {
            try {
                modelingSystemService.getModelingSystemShallow(modelingSystemId);
            } catch (MimException e) {
                throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM, 
                        Messages.getString("RunInstanceValidator.error.InvalidModelingSystemId.txt"));
                
            }
        }        
    }
    
    /**
     * A pre execution program is not allowed on createPortfolioCube runs. Otherwise it is loaded
     * by sk as a preExecutionProgram, and its modeling system must match the run's. Unlike the
     * post execution program, it is not written back into the request.
     */
    private void validateExecutionProgram(RunInstanceRep runInstanceRep) {
        // Validate the pre execution program, if set
        MipProgramRep preExecutionProgram = runInstanceRep.getPreExecutionProgram();
        if (preExecutionProgram != null) {
            if (runInstanceRep.getType() == RunInstanceType.createPortfolioCube) {
                throw new MimBadRequestException(MimErrorType.FIELD_NOT_APPLICABLE, 
                        Messages.getString("ImplementationServiceImpl.error.runinstance.WrongRunInstanceTypeForPreExecutionProgram.txt"));
            }
    
            try {
                MipProgramRep programRep = mipProgramService.
                        getProgramRep(preExecutionProgram.getSk(), MipProgramType.preExecutionProgram);

                // validateModelingSystemId applies only when the run has a modeling system id.
                validateModelingSystemId(runInstanceRep, programRep);
                
            } catch (MimNotFoundException mnfe) {
                throw new MimBadRequestException(MimErrorType.INVALID_PRE_EXEC_PROGRAM, 
                        Messages.getString("MipProgramServiceImpl.Error.PreExecutionProgramNotFound.txt"));
            }
        }
        
        // If matching post execution program found, update runInstanceRep with the found program
        MipProgramRep postExecutionProgram = runInstanceRep.getPostExecutionProgram();
        // A post execution program follows the same type and lookup rules as the pre execution
        // program. The modeling system match is required only when the run's modeling system
        // itself defines a post execution program. The fully loaded program then replaces the one
        // on the request.
        if (postExecutionProgram != null) {
            if (runInstanceRep.getType() == RunInstanceType.createPortfolioCube) {
                throw new MimBadRequestException(MimErrorType.FIELD_NOT_APPLICABLE, 
                        Messages.getString("ImplementationServiceImpl.error.runinstance.WrongRunInstanceTypeForPostExecutionProgram.txt"));
            }
    
            try {
                MipProgramRep postExecProgram = mipProgramService.getProgramRep(
                        postExecutionProgram.getSk(), MipProgramType.postExecutionProgram);
                
                Integer modelingSystemId = runInstanceRep.getModelingSystemId();
                if (modelingSystemId != null) {
                    ModelingSystemRep modelingSystem = 
                            modelingSystemService.getModelingSystem(modelingSystemId);
                    if (modelingSystem.getEntities().getPostExecutionProgram() != null) {
                        validateModelingSystemId(runInstanceRep, postExecProgram);

                    }
                }
                
                runInstanceRep.setPostExecutionProgram(postExecProgram);
            } catch (MimNotFoundException mnfe) {
                throw new MimBadRequestException(MimErrorType.INVALID_POST_EXEC_PROGRAM, 
                        Messages.getString("MipProgramServiceImpl.Error.PostExecutionProgramNotFound.txt"));
            }
        }        
    }

    /**
     * For runs other than createPortfolioCube, the counterparty data check below is reached only
     * when a scoring map is set. Without one the method returns first.
     */
    private void validateCounterpartyFields(RunInstanceRep runInstanceRep) {
        String counterpartyDataName = runInstanceRep.getCounterpartyDataName();
        if (runInstanceRep.getType() != RunInstanceType.createPortfolioCube) {
            // Scoring model group map validations
            ModelGroupMapRep scoringModelGroupMap = runInstanceRep.getScoringModelGroupMap();
            if (scoringModelGroupMap == null) {
                return;
            }
            // The scoring map is reloaded by sk. It must be of the scoring kind and belong to the
            // run's modeling system.
            try {
                scoringModelGroupMap = modelGroupMapService.getModelGroupMappingRep(
                        scoringModelGroupMap.getSk());
                if (scoringModelGroupMap.getKind() != ModelGroupKind.scoring) {
                    throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP_MAPPING, 
                            Messages.getString("ImplementationServiceImpl.Error.InvalidScoringModelGroupMapKind.txt"));
                }
    
                validateModelingSystemId(runInstanceRep, scoringModelGroupMap);

            } catch (MimException me) {
                // A not-found id gets a message naming the id from the original request object,
                // which is still held because the reload failed. Any other MimException is
                // rethrown unchanged.
                if (me.getErrorType() == MimErrorType.BAD_MODEL_GROUP_MAPPING_ID) {
                    throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP_MAPPING_ID, 
                            MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.scoringModelGroupMapping.NotFound.fmt"), 
                                    scoringModelGroupMap.getId()));
                }
                throw me;
            }
            
            // A scoring model group map requires counterparty data.
            if (StringUtils.isEmpty(counterpartyDataName)) {
                throw new MimBadRequestException(MimErrorType.BAD_COUNTERPARTY_DATA, Messages
                        .getString("RunInstanceValidator.error.BothCounterpartyAndScoringModelGroupMapShouldBeSet.txt"));
            }
        }
        // Any counterparty data name that reaches this point must exist in the directory.
        if (StringUtils.isNotEmpty(counterpartyDataName)) {
            try {
                directoryService.getCounterpartyData(counterpartyDataName, null);
            } catch (MimNotFoundException e) {
                throw new MimBadRequestException(MimErrorType.BAD_COUNTERPARTY_DATA, Messages
                        .getString("DirectoryServiceImpl.Error.FailedToGetCounterpartyData.txt"));
            }
        }
    }
    
    /**
     * Debug options are optional. When they are set, the run must not be a create-portfolio-cube
     * run, debugging must be on, and the level must be given and known.
     */
    private void validateDebugOptions(RunInstanceRep runInstanceRep) throws MimException {

        DebugOptionsRep debugOptions = runInstanceRep.getDebugOptions();
        if (debugOptions == null) {
            return;
        }
        
        if (runInstanceRep.isCreatePortfolioType()) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                    Messages.getString("RunInstanceValidator.error.debug.options.InvalidInstanceType.txt"));            
        }

        if (!runInstanceRep.isDebugOn()) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                    Messages.getString("RunInstanceValidator.error.debug.options.DebugNotEnabled.txt"));            
        }
        if (debugOptions.getLevel() == null) {
            throw new MimBadRequestException(MimErrorType.BAD_DEBUG_LEVEL_CODE,
                                 Messages.getString("RunInstanceValidator.error.debug.options.DebugLevelIsNull.txt"));
        }
        String levelCode = debugOptions.getLevel().name();
        // The level name is compared ignoring case, and only operations and statements are
        // accepted.
        if (!levelCode.equalsIgnoreCase(Level.operations.name()) &
            !levelCode.equalsIgnoreCase(Level.statements.name())) {
    
            throw new MimBadRequestException(MimErrorType.BAD_DEBUG_LEVEL_CODE,
                        Messages.getString("RunInstanceValidator.error.debug.Options.Level.TypeUnknown.txt"));
        }

        // maxPrint must be at least 1.
        if (debugOptions.getMaxPrint() < 1) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                    Messages.getString("RunInstanceValidator.error.debug.Options.MaxprintInvalidLessThanOne.txt"));           
        }
        
        // Exactly one kind of trace target is required: either all models and groups, or specific
        // traced methods. Both at once and neither are each rejected.
        if (debugOptions.isAllModelsAndGroups() && debugOptions.anyMethodTraced()) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                    Messages.getString("RunInstanceValidator.error.debug.Options.CannotHaveAllAndSpecificTraceTargets.txt"));           
        }
        
        if (!debugOptions.isAllModelsAndGroups() && !debugOptions.anyMethodTraced()) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                    Messages.getString("RunInstanceValidator.error.debug.Options.NoTraceTargets.txt"));           
        }
        
        String debugInstIDs = debugOptions.getInstIds();
        if (!StringUtils.isEmpty(debugInstIDs)) {
            
            // The trimmed instance ids must be one or more quoted tokens separated by spaces. Each
            // token is in double or single quotes and contains no semicolon and no quote of its
            // own kind. For example "A1" 'B2' passes, while A1 unquoted, or "A;1", fails.
            if (!debugInstIDs.trim().matches("^(((\"[^\";]+\")|('[^';]+')) +)*((\"[^\";]+\")|('[^';]+'))$")) {
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                        Messages.getString("RunInstanceValidator.error.debug.Options.InvalidInstIDs.txt"));
            }
       
        }
        
        // Model ids are converted to database keys and each model is loaded. A model whose tmx
        // type is set to anything other than TmxType.model cannot be debugged and is reported by
        // its model id.
        List<Integer> modelDBKeys = IdUtils.idsToSks(debugOptions.getModelIds());
        if (modelDBKeys != null) {
            for (int i = 0; i < modelDBKeys.size(); i++) {
                ModelRep model = mipModelService.getModelRep(modelDBKeys.get(i), null);
                if (model.getTmxType() != null && model.getTmxType() != TmxType.model) {
                    throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                            MessageFormat.format(
                                    Messages.getString("RunInstanceValidator.error.debug.Options.InvalidModelIDs.fmt"), 
                                    model.getModelId()));
                }
            }
        }
    }
    
    /**
     * Checks to make sure any advanced options passed, if there are any, are considered valid.
     */
    private void validateAdvancedOptions(RunInstanceRep runInstanceRep) throws MimException {
        // Make sure that every individual advanced option, if there are any, are valid
        Map<String, String> advancedOptions = runInstanceRep.getAdvancedOptions();
        // Advanced options are optional; a null or empty map passes.
        if (MapUtils.isEmpty(advancedOptions)) {
            return;
        }
        
        for (Entry<String,String> entry : advancedOptions.entrySet()) {
            try {
                // The key must be exactly the name of an AdvancedExecutionBlock constant, because
                // valueOf is case-sensitive. Any exception from the conversion becomes
                // BAD_EXEC_OPTION.
                AdvancedExecutionBlock.valueOf(entry.getKey());
            } catch (Exception e) {
                throw new MimBadRequestException(MimErrorType.BAD_EXEC_OPTION, 
                        Messages.getString("RunInstanceServiceImpl.Error.InvalidExecutionOptionName.txt"));
            }
            // Names are limited to 32 characters and values to 100 * 1024 = 102400 characters.
            validateLength(MimErrorType.BAD_EXEC_OPTION,
                    Messages.getString("RunInstanceServiceImpl.Error.ExecutionOptionNameTooLong.fmt"),
                            entry.getKey(), EXECUTION_OPTION_NAME_MAX_LENGTH);
            validateLength(MimErrorType.BAD_EXEC_OPTION, 
                    Messages.getString("RunInstanceServiceImpl.Error.ExecutionOptionValueTooLong.fmt"),
                            entry.getValue(), EXECUTION_OPTION_VALUE_MAX_LENGTH);
        }
    }

    private void validateCurrency(RunInstanceRep runInstanceRep)
            throws MimException {
        
        CurrencyRep outputCurrency = runInstanceRep.getOutputCurrency();
        // An output currency, when given, must be one of the directory's currencies as decided by
        // the list's contains.
        if (outputCurrency != null && !directoryService.getCurrencies().contains(outputCurrency)) {
            throw new MimBadRequestException(MimErrorType.BAD_CURRENCY_CODE, 
                    Messages.getString("ImplementationServiceImpl.error.runinstance.InvalidCurrencyCode.txt"));
            
        }
    }

    private void validateRunInstanceType(RunInstanceRep runInstanceRep) throws MimException {
    
        RunInstanceType runInstanceType = runInstanceRep.getType();
        // The type is the first check because most later checks depend on it.
        if (runInstanceType == null) {
            throw new MimBadRequestException(MimErrorType.VALUE_MISSING, 
                    Messages.getString("ImplementationServiceImpl.error.runinstance.TypeMissing.txt"));
        }
    }

    private void validateRiskCubeDescriptorNotSet(RunInstanceRep runInstanceRep) throws MimException {
    
        // The cube descriptor must not be set on a new request.
        if (StringUtils.isNotEmpty(runInstanceRep.getCubeDescriptor())) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                    Messages.getString("ImplementationServiceImpl.error.runinstance.CubeDescriptorSet.txt"));
        }
    }

    private void validateRemoveCubeForCreateCubeInstance(RunInstanceRep runInstanceRep) throws MimException {
    
        // Removing the cube is rejected for a create-portfolio-cube run.
        if (runInstanceRep.isRemoveCubeEnabled()) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                    Messages.getString("ImplementationServiceImpl.error.runinstance.createportfoliocube.RemoveCubeSet.txt"));
        }
    }

    private void validateNumberOfNodes(RunInstanceRep runInstanceRep) throws MimException {
    
        // The node count is a string. Blank fails as missing, and "ALL" in any case is accepted
        // without further checks. Otherwise it must parse as an integer between 1 and the grid
        // maximum when one is configured. For example, "0" is below one, "abc" is invalid, and "8"
        // with a maximum of 4 is too large.
        String numNodes = runInstanceRep.getNumberNodes();
        if (StringUtils.isBlank(numNodes)) {
            throw new MimBadRequestException(MimErrorType.VALUE_MISSING, 
                    Messages.getString("ImplementationServiceImpl.error.runinstance.NumberNodesEmpty.txt"));
        }
        if (numNodes.equalsIgnoreCase("ALL")) {
            return;
        }
        try {
            int nodeCount = Integer.parseInt(numNodes);
            if (nodeCount < 1) {
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                        Messages.getString("ImplementationServiceImpl.error.runinstance.NumberNodesInvalidLessThanOne.txt"));
            }
            Integer maxNodes = directoryService.getMaxGridNodes();
            if (maxNodes != null && nodeCount > maxNodes) {
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                        MessageFormat.format(
                                Messages.getString("ImplementationServiceImpl.error.runinstance.NumberNodesInvalidTooLarge.fmt"), 
                                maxNodes));
            }
        } catch (NumberFormatException nfe) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                    Messages.getString("ImplementationServiceImpl.error.runinstance.NumberNodesInvalid.txt"));
        }
    }
    
    private void validateNumberOfThreads(RunInstanceRep runInstanceRep) throws MimException {

        // With a configured grid thread count the run's thread count must lie between 1 and that
        // count; without one it only has to be at least 1.
        Integer maxThreads = gridConfigurationService.getGridNThreads();
        if (maxThreads != null) {
            validateInRange(runInstanceRep.getNumberThreads(), 1, maxThreads, 
                    Messages.getString("RunInstanceValidator.Error.InvalidNumberOfThreads.fmt"));
        }
        else {
            if (runInstanceRep.getNumberThreads() < 1) {
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                        Messages.getString("RunInstanceValidator.Error.InvalidNumberOfThreadsMin.txt"));
            }
        }
    }
    
    private void validatePostprocessMethods(RunInstanceRep runInstanceRep) {
    
        Collection<MipProgramRep> postprocessMethodReps = runInstanceRep.getPostProcessMethods();
        
        // No post-process methods means nothing to check, even for createPortfolioCube.
        if (org.apache.commons.collections.CollectionUtils.isEmpty(postprocessMethodReps)) {
            return;
        }
        
        // Post-process methods are rejected for create-portfolio-cube runs before any lookup
        // happens.
        if (runInstanceRep.isCreatePortfolioType()) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                    Messages.getString("RunInstanceValidator.Error.PostProcessMethod.InvalidInstanceType.txt"));           
        }
        
        validateMethods(runInstanceRep, postprocessMethodReps, MipProgramType.postProcessMethod);
    }

    private void validateComputedMethods(RunInstanceRep runInstanceRep) {
    
        Collection<MipProgramRep> computedMethodReps = runInstanceRep.getComputedMethods();
        
        // No computed methods means nothing to check.
        if (org.apache.commons.collections.CollectionUtils.isEmpty(computedMethodReps)) {
            return;
        }
        
        // Computed methods are rejected for create-portfolio-cube runs before any lookup happens.
        if (runInstanceRep.getType() == RunInstanceType.createPortfolioCube) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                    Messages.getString("RunInstanceValidator.Error.ComputedMethod.InvalidInstanceType.txt"));           
        }

        validateMethods(runInstanceRep, computedMethodReps, MipProgramType.computedMethod);
    }

    /**
     * Shared by computed and post-process methods. Each method must exist as methodType and belong
     * to the run's modeling system. Sequence numbers must be positive, unique and run from 1 to
     * the method count. A method name must not appear with more than one modeling system label.
     */
    private void validateMethods(RunInstanceRep runInstanceRep, Collection<MipProgramRep> methods, MipProgramType methodType) {
        // Confirm that the sequence numbers form a non-duplicate list of consecutive integers.
        Set<Integer> checkSequenceSet = null;
        // Sequences are tracked only when there are several methods. A single method may omit its
        // sequence.
        if (methods.size() > 1) {
            checkSequenceSet = new HashSet<Integer>();
        }

        CollectionUtils.HashMapWithDefaultSet ppmNames = new CollectionUtils.HashMapWithDefaultSet();
        for (MipProgramRep method : methods) {
            // check modeling system id
            try {
                MipProgramRep methodWithDetails = 
                        mipProgramService.getProgramRep(method.getSk(), methodType);
                validateModelingSystemId(runInstanceRep, methodWithDetails);
                String msLabel = CollectionUtils.formatVersion(methodWithDetails);
                // Groups the modeling system labels of the loaded methods by method name, for the
                // cross-system duplicate check after the loop.
                ppmNames.get(methodWithDetails.getName()).add(msLabel);
            } catch (MimNotFoundException mnfe) {
                // not a 404 as the user gave us the id, so its a bad variable
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                        MipProgramServiceImpl.getString("MipProgramServiceImpl.Error.{ProgramType}NotFound.txt",
                                methodType),
                                Arrays.asList(String.valueOf(method.getSk())));
            }
            
            // validate sequence number
            if ((method.getSequence() != null && method.getSequence() <= 0) ||
                    (method.getSequence() == null && methods.size() > 1)) {
                        throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                                MessageFormat.format(
                                        MipProgramServiceImpl.getString("RunInstanceValidator.Error.{ProgramType}.BadSequenceVal.fmt",
                                                methodType), method.getSk(), method.getSequence()));
            }
            
            // A repeated sequence among several methods is rejected and reported with the method's
            // sk.
            if (checkSequenceSet != null) {
                if (checkSequenceSet.contains(method.getSequence())) {
                    throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                            MessageFormat.format(
                                    MipProgramServiceImpl.getString("RunInstanceValidator.Error.{ProgramType}.DuplicateSequenceVal.fmt",
                                            methodType), method.getSk(), method.getSequence()));
                }
                
                checkSequenceSet.add(method.getSequence());
            }
        }
        
        // Because duplicates were rejected, the set holds one entry per method. The loop confirms
        // every value from 1 to that count is present. For example, {1,2,3} passes, while {1,3,4}
        // stops at 2 and fails.
        if (checkSequenceSet != null) {
            // does it have sequence 1..count such that sets match?
            int size = checkSequenceSet.size();
            boolean next = false;
            for (Integer i = 1; i <= size; i++) {
                next = checkSequenceSet.contains(i);
                if (!next) {
                   break;
                }
            }
            if (!next) {
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                        MipProgramServiceImpl.getString("RunInstanceValidator.Error.{ProgramType}.NoContinuousSequenceVal.txt",
                                methodType));
            }
        }

        // do we have ppm with same name across ms
        List<String> dupPpmNames = new ArrayList<String>();
        // A name mapped to more than one modeling system label produces one message. That message
        // shows the name as returned by getOriginalKey and the comma-joined labels. All such
        // messages are reported together.
        for (Entry<String, Set<String>> entry : ppmNames.entrySet()) {
            if (entry.getValue().size() > 1) {
                String listStr = CollectionUtils.joinWithComma(entry.getValue());
                String msg =  MessageFormat.format(Messages.getString(
                        "Common.Error.DuplicateNameWithModelingSystems.fmt"),
                        ppmNames.getOriginalKey(entry.getKey()), listStr);
                dupPpmNames.add(msg);
            }
        }
        if (dupPpmNames.size() > 0) {
            throw new MimBadRequestException(MimErrorType.DUPLICATE_ITEM_NAME,
                    MipProgramServiceImpl.getString("MipProgramServiceImpl.Error.Duplicate{ProgramType}Name.txt", methodType),
                    dupPpmNames);
        }

    }
    
    
    /**
     * Performs source cube field validation, potentially stamps some needed fields.
     */
    private void validateSourceCube(RunInstanceRep runInstanceRep) throws MimException {

        // Scenario runs must name a source cube.
        String sourceCubeName = runInstanceRep.getSourceCubeDescriptor();
        if (StringUtils.isEmpty(sourceCubeName)) {
            throw new MimBadRequestException(MimErrorType.SRC_CUBE_MISSING, Messages
                    .getString("ImplementationServiceImpl.error.runinstance.sourcecube.RequiredButMissing.txt"));
        }
        
        // On resubmission the source cube cannot be the run's own name, compared ignoring case.
        if (runInstanceRep.isReSubmit() && sourceCubeName.equalsIgnoreCase(runInstanceRep.getName())) {
            throw new MimBadRequestException(MimErrorType.INVALID_RESUBMIT_SOURCE_CUBE, 
                    MessageFormat.format(Messages.getString("RunInstanceValidator.error.resubmit.SourceCubeNotValid.fmt"),
                            runInstanceRep.getName()));
        }
        
        // The source instance is found by cube name, and cubes from econ simulation runs cannot be
        // a source.
        RunInstanceRep sourceInstanceRep = runInstanceService.getRunInstanceByCubeName(sourceCubeName);
        if (sourceInstanceRep.getType() == RunInstanceType.runEconSimulation) {
            throw new MimBadRequestException(MimErrorType.SRC_CUBE_WRONG_TYPE, 
                    MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.sourcecube.WrongRunInstanceType.fmt"),
                            sourceCubeName));
        }
        
        // get file location and check if it exists
        try {
            // The source cube's .rskcdesc file must be in the results directory of its run
            // structure. A missing file fails as a bad request, but any other exception during the
            // check is only logged and validation continues.
            RunDirectoryStructure outputLocation = directoryService.getRunInstanceDirectoryStructure(
                    runInstanceRep.getSourceCubeDescriptor(), runInstanceRep.getWorkGroupName());
            
            boolean exists = directoryService.doesFileExist(
                    outputLocation.getDirectoryPath("results"), runInstanceRep.getSourceCubeDescriptor() + ".rskcdesc");
            if (!exists) {
                throw new MimBadRequestException(MimErrorType.SRC_CUBE_DOESNT_EXIST, 
                        MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.sourcecube.DoesNotExist.fmt"),
                                runInstanceRep.getSourceCubeDescriptor() + ".rskcdesc"));
            }
        } catch (MimBadRequestException e) {
            throw e;
        } catch (Exception e) {
            logger.warn(String.format("Unable to validate existence of source cube - exception encountered: %s", e.getMessage()), e);
            // Don't fail out of the method, but we didn't check here
        }

        // set run as of date from the source cube
        Date sourceCubeRunDate = sourceInstanceRep.getRunAsOfDateDate();
        // From here the request's own values are overwritten with the source instance's values.
        // validateNewRunInstance validates these fields after this method, so it is the copied
        // values that are checked.
        runInstanceRep.setRunAsOfDateDate(sourceCubeRunDate);
        
        // set number of nodes
        String sourceCubeNumberNodes = sourceInstanceRep.getNumberNodes();
        runInstanceRep.setNumberNodes(sourceCubeNumberNodes);
        
        // set number of threads
        int sourceCubeNumberThreads = sourceInstanceRep.getNumberThreads();
        runInstanceRep.setNumberThreads(sourceCubeNumberThreads);      
        
        if (sourceInstanceRep.isRunScenarioType()) {
            // scenario interval
            Interval sourceCubeInterval = sourceInstanceRep.getInterval();
            // The interval is copied only when the source was itself a scenario run; otherwise the
            // request keeps its own.
            runInstanceRep.setInterval(sourceCubeInterval);
        }
        // set portfolio data name
        runInstanceRep.setPortfolioDataName(sourceInstanceRep.getPortfolioDataName());
        
        // set counterparty data
        runInstanceRep.setCounterpartyDataName(sourceInstanceRep.getCounterpartyDataName());
        // set mitigation data name
        runInstanceRep.setMitigationDataName(sourceInstanceRep.getMitigationDataName());
        // check mitigation data name and map
        if (runInstanceRep.getType() == RunInstanceType.runScenarios) {
            // For runScenarios runs, the source's mitigation data and the request's mitigation map
            // must be both set or both absent.
            if (!ValidationHelper.areBothSetOrNull(sourceInstanceRep.getMitigationDataName(), runInstanceRep.getMitigationMap())) {
                throw new MimBadRequestException(MimErrorType.BAD_DATA,
                        Messages.getString("RunInstanceServiceImpl.Error.BothMitigationDataAndMapMustBeSpecified.txt"));
            }
            if (!StringUtils.equals(runInstanceRep.getMitigationDataName(), sourceInstanceRep.getMitigationDataName())) {
                throw new MimBadRequestException(MimErrorType.BAD_DATA,
                        Messages.getString("RunInstanceServiceImpl.Error.MitigationDataDoNotMatch.txt"));
            }
        }
    }

    /**
     * The name must be non-empty, at most 32 characters and in valid SAS name format. Uniqueness
     * is skipped on resubmission because the existing run keeps the same name.
     */
    private void validateNameAndUniqueness(RunInstanceRep runInstanceRep) {
    
        validateNotEmpty(MimErrorType.EMPTY_NAME, 
                Messages.getString("Common.Error.NamedCannotBeEmpty.txt"), 
                runInstanceRep.getName());
        validateLength(MimErrorType.FIELD_TOO_LONG, 
                 Messages.getString("Common.Error.NameLimitExceeded.fmt"),
                         runInstanceRep.getName(), SCENARIO_NAME_MAX_LENGTH);
        validateSasName(MimErrorType.INVALID_FORMAT, 
                Messages.getString("Common.Error.NameHasInvalidFormat.txt"), 
                        runInstanceRep.getName());
        
        if (!runInstanceRep.isReSubmit()) {
            // do not check for unique name in case of re submission
            
            String runInstanceNameToCheck = runInstanceRep.getName();
            Map<String, String> map = new HashMap<String, String>();
            // The filter is given the lowercased name, and any existing run the filter returns
            // makes the name a duplicate.
            map.put("name", runInstanceNameToCheck.toLowerCase());
            RunInstanceFilter filter = new RunInstanceFilter(map);
            List<RunInstanceRep> existingRunInstances = runInstanceService.getRunInstances(filter);
            
            if (existingRunInstances.size() > 0) {
                throw new MimBadRequestException(MimErrorType.DUPLICATE_INSTANCE_NAME, 
                        MessageFormat.format(
                                Messages.getString("ImplementationServiceImpl.error.runinstance.name.NotUnique.fmt"), runInstanceNameToCheck));
            }
        }
    }

    /**
     * Portfolio data must be named and must exist in the directory. Its counterparty column is
     * then validated when a counterparty data name is set.
     */
    private void validatePortfolioDataName(RunInstanceRep runInstanceRep) {
    
        String portfolioDataName = runInstanceRep.getPortfolioDataName();
        validateNotEmpty(MimErrorType.VALUE_MISSING,
                Messages.getString("ImplementationServiceImpl.error.runinstance.portfoliodata.NameEmpty.txt"), portfolioDataName);
    
        try {
            directoryService.getPortfolio(portfolioDataName, null);
        } catch (MimNotFoundException e) {
            throw new MimBadRequestException(MimErrorType.BAD_PORTFOLIO_NAME, 
                    MessageFormat.format(
                            Messages.getString("ImplementationServiceImpl.error.runinstance.portfoliodata.PortfolioNotFound.fmt"),
                                    portfolioDataName));
        }
        
        // check for counterparty column
        if (runInstanceRep.getCounterpartyDataName() != null) {
            directoryService.validateCounterPartyColumn(runInstanceRep.getPortfolioDataName());
        }
    }

    /**
     * Economic data must be named and exist. The not-found message shows the name formatted by
     * DirectoryHelper.formatEconDataName.
     */
    private void validateEconomicDataName(RunInstanceRep runInstanceRep) throws MimException {
        
        String economicDataName = runInstanceRep.getEconomicDataName();
        validateNotEmpty(MimErrorType.VALUE_MISSING, 
                Messages.getString("ImplementationServiceImpl.error.runinstance.economicdata.NameEmpty.txt"),
                economicDataName);
        
        try {
            directoryService.getEconomicData(economicDataName);
        } catch (MimNotFoundException e) {
            throw new MimBadRequestException(MimErrorType.BAD_ECONOMICS_NAME, 
                    MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.economicdata.EconomicDataNotFound.fmt"),
                            DirectoryHelper.formatEconDataName(economicDataName)));
        }
    }

    /**
     * For other than createPortfolioCube runs with no mitigation map, the method returns early and
     * does not check the data name. When a map is present, it is reloaded and its modeling system
     * and method names are checked, and mitigation data becomes mandatory. Any non-empty data name
     * that reaches the end must exist in the directory.
     */
    private void validateMitigation (RunInstanceRep runInstanceRep) {
    
        String mitigationDataName = runInstanceRep.getMitigationDataName();
        if (runInstanceRep.getType() == RunInstanceType.createPortfolioCube) {
            // in case of create portfolio the mitigation map is not used
        } else {
            MitigationMapRep mitigationMap = runInstanceRep.getMitigationMap();
            if (mitigationMap == null) {
                return;
            }
            
            // The map is reloaded by sk so the checks below see its stored modeling system and
            // methods rather than what the request sent.
            mitigationMap = mitigationMapService.getMitigationMapRep(mitigationMap.getSk());
            validateModelingSystemId(runInstanceRep, mitigationMap);
            
            MitigationMapValidator.validateMitigationMethodNames(mitigationMap);
            
            if (StringUtils.isEmpty(mitigationDataName)) {
                throw new MimBadRequestException(MimErrorType.BAD_DATA, 
                        Messages.getString("RunInstanceServiceImpl.Error.BothMitigationDataAndMapMustBeSpecified.txt"));
            }

        }
        
        if (StringUtils.isNotEmpty(mitigationDataName)) {
            try {
                directoryService.getMitigationData(mitigationDataName, null);
            } catch (MimNotFoundException e) {
                throw new MimBadRequestException(MimErrorType.BAD_DATA, 
                        MessageFormat.format(
                                Messages.getString("ImplementationServiceImpl.error.runinstance.MitigationDataNotFound.fmt"),
                                mitigationDataName));
            }
        }
    }

    /**
     * Simulation data must be named and exist, and the run horizon must not exceed its maximum
     * horizon. For example, horizon 12 against a maximum of 10 fails with BAD_HORIZON, while 10
     * passes.
     */
    private void validateEconSimulationDataName(RunInstanceRep runInstanceRep) throws MimException {
        
        String econSimulationDataName = runInstanceRep.getEconSimulationDataName();
                
        validateNotEmpty(MimErrorType.VALUE_MISSING, 
                Messages.getString("ImplementationServiceImpl.error.runinstance.econsimuldata.NameEmpty.txt"), econSimulationDataName);
    
        try {
            EconSimulationDataRep econSimulationData = directoryService.getEconSimulationData(econSimulationDataName);
            if (runInstanceRep.getHorizon() > econSimulationData.getMaxHorizon()) {
                throw new MimBadRequestException(MimErrorType.BAD_HORIZON, 
                        MessageFormat.format(
                        Messages.getString("ImplementationServiceImpl.error.runinstance.econsimuldata.HorizonExceedsMaxHorizonValue.fmt"),
                        runInstanceRep.getHorizon(), econSimulationData.getMaxHorizon(), econSimulationDataName));
            }
        } catch (MimNotFoundException e) {
            throw new MimBadRequestException(MimErrorType.BAD_ECON_SIMULATION_NAME,
                    MessageFormat.format(
                                Messages.getString("ImplementationServiceImpl.error.runinstance.econsimuldata.EconSimulationDataNotFound.fmt"),
                                econSimulationDataName));
        }
        
    }

    /**
     * The interval is required for scenario and econ simulation runs.
     */
    private void validateInterval(RunInstanceRep runInstanceRep) throws MimException {
        
        validateNotNull(MimErrorType.VALUE_MISSING, 
                Messages.getString("ImplementationServiceImpl.error.runinstance.IntervalMissing.txt"), 
                        runInstanceRep.getInterval());
    }

    /**
     * The horizon must be at least 1; zero and negative values are rejected.
     */
    private void validateHorizon(RunInstanceRep runInstanceRep) throws MimException {
        
        if (runInstanceRep.getHorizon() < 1) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                    MessageFormat.format(
                            Messages.getString("ImplementationServiceImpl.error.runinstance.horizons.ValueInvalid.fmt"),
                                    runInstanceRep.getHorizon()));
        }
    }

    /**
     * withoutModels depth is enough here because only each group's Monte Carlo flag is read.
     * Entries from the evaluation map and, when set, the scoring map are combined.
     */
    private void validateNumberSimulations(RunInstanceRep runInstanceRep) throws MimException {
        
        // get evaluation map info
        List<ProductModelGroupRep> mapEntries = new ArrayList<ProductModelGroupRep>();
        int mgmId = runInstanceRep.getModelGroupMap().getSk();
        ModelGroupMapRep modelGroupMappingRep = modelGroupMapService
                .getModelGroupMappingRep(mgmId, ModelDepth.withoutModels);
        mapEntries.addAll(modelGroupMappingRep.getMapEntries());
                
        // get scoring map info
        if (runInstanceRep.getScoringModelGroupMap() != null) {
                int id = runInstanceRep.getScoringModelGroupMap().getSk();
                ModelGroupMapRep scoringModelGroupMappingRep = modelGroupMapService
                    .getModelGroupMappingRep(id, ModelDepth.withoutModels);
                mapEntries.addAll(scoringModelGroupMappingRep.getMapEntries());
        }
        if (hasMonteCarlo(mapEntries)) {
            
            // when model groups are montecarlo, then the number of simulations must be set:
            // exactly 1 for econ simulation runs and at least 1 for scenario runs.
            
            switch (runInstanceRep.getType()) {
                case runEconSimulation:
                    // For example, an econ simulation run with Monte Carlo groups and 2
                    // simulations, or none given, is rejected; exactly 1 passes.
                    if (!runInstanceRep.hasNumberOfSimulations() || runInstanceRep.getNumberSimulations() != 1) {
                        throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                                MessageFormat.
                                format(Messages.getString("ImplementationServiceImpl.error.runinstance.simulations.ValueInvalid.fmt"),
                                    runInstanceRep.getNumberSimulations()));
                    }
                    break;
                case runScenarios: 
                    // A scenario run with Monte Carlo groups needs a simulation count of at least
                    // 1. Other run types are not restricted.
                    if ((!runInstanceRep.hasNumberOfSimulations()) || runInstanceRep.getNumberSimulations() < 1) {
                        throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                                MessageFormat.
                                format(Messages.getString("ImplementationServiceImpl.error.runinstance.simulations.ValueInvalid.fmt"),
                                    runInstanceRep.getNumberSimulations()));
                    }
                    break;
                default:
            }
        }
    }    
    
    /**
     * True as soon as any entry's model group is Monte Carlo. An empty collection gives false.
     */
    protected boolean hasMonteCarlo(Collection<ProductModelGroupRep> mapEntries) {
        for (ProductModelGroupRep productModelGroupRep : mapEntries) {
            if (productModelGroupRep.getModelGroup().isMonteCarlo()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The run-as-of date is required. For scenario runs it has already been copied from the source
     * cube at this point.
     */
    private void validateRunAsOfDate(RunInstanceRep runInstanceRep) throws MimException {
        
        validateNotNull(MimErrorType.VALUE_MISSING, 
                Messages.getString("ImplementationServiceImpl.error.runinstance.RunAsOfDateMissing.txt"), 
                runInstanceRep.getRunAsOfDateDate());
    }

    /**
     * The evaluation map must be present, exist, be of the evaluation kind and match the run's
     * modeling system. A not-found id is reported with that id, and other MimExceptions are
     * rethrown unchanged.
     */
    private void validateModelGroupMap(RunInstanceRep runInstanceRep) throws MimException {
        
        if (runInstanceRep.getModelGroupMap() == null) {
            throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP_MAPPING, 
                    Messages.getString("ImplementationServiceImpl.error.runinstance.modelgroupmapping.Missing.txt"));
        }
        
        int modelGroupMappingId = runInstanceRep.getModelGroupMapId();
        
        try {
            ModelGroupMapRep evalModelGroupMapRep = modelGroupMapService.getModelGroupMappingRep(modelGroupMappingId);
            if (evalModelGroupMapRep.getKind() != ModelGroupKind.evaluation) {
                throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP_MAPPING, 
                        Messages.getString("ImplementationServiceImpl.Error.InvalidEvalModelGroupMapKind.txt"));
                }
            
            validateModelingSystemId(runInstanceRep, evalModelGroupMapRep);
        } catch (MimException me) {
            if (me.getErrorType() == MimErrorType.BAD_MODEL_GROUP_MAPPING_ID) {
                throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP_MAPPING_ID,
                        MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.modelgroupmapping.NotFound.fmt"), modelGroupMappingId));
            }
            throw me;
        }

        List<OutputVariableRep> mgOutVars = modelGroupMapService.getOutputVariables(
                Arrays.asList(runInstanceRep.getModelGroupMapId()), true);
        // When explicit output variables are given, RunInstanceServiceImpl.findValidOutVars must
        // find at least one of them among the map's variables; otherwise EMPTY_OUT_VARS is raised.
        if (runInstanceRep.getOutputVariables() != null) {
            List<String> validOutVars;
            validOutVars = RunInstanceServiceImpl.findValidOutVars(runInstanceRep.getOutputVariables(), mgOutVars);
            if (validOutVars.isEmpty()) {
                throw new MimBadRequestException(MimErrorType.EMPTY_OUT_VARS,
                        Messages.getString("RunInstanceValidator.Error.AtLeastOneValidOutputVariableMustBeSpeficied.txt"));
            }
        }
    }
    
    /**
     * Public static helper. It returns the unique output variables of the given programs, or an
     * empty list when methods is null. validateOutputVariables uses it for both method kinds.
     */
    public static Collection<OutputVariableRep>  getMethodOutVars(MipProgramService mipProgramService, List<MipProgramRep> methods) {
        if(methods!=null) {
            List<Integer> ppmIds = CollectionUtils.getIds(methods);
            Map<MipProgramRep, Collection<OutputVariableRep>> outVarMap = mipProgramService.getProgramOutVars(ppmIds);
            return ModelGroupMapServiceImpl.getUniqueOutputVariables(outVarMap, true);
        } 
        return new ArrayList<OutputVariableRep>();
    }

    /**
     * Applies only when the run names a modeling system. The entity must then report an equal id,
     * and an entity with a null id counts as a mismatch.
     */
    private void validateModelingSystemId(RunInstanceRep runInstanceRep,
            ModelingSystemMipEntityBase evalModelGroupMapRep) {
        Integer modelingSystemId = runInstanceRep.getModelingSystemId();
        if (modelingSystemId != null &&
                !modelingSystemId.equals(evalModelGroupMapRep.getModelingSystemId())) {
            throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM, 
                 Messages.getString("RunInstanceValidator.error.ModelingSystemIdsDoNotMatch.txt"));
        }
    }

    /**
     * Without an evaluation map there is no hierarchy to check. Otherwise the entries of both maps
     * are validated together, and the two maps must not share a name, compared ignoring case.
     */
    private void validateNamesInHierarchy(RunInstanceRep runInstanceRep) {
        if (runInstanceRep.getModelGroupMap() == null) {
            return;
        }
        List<ProductModelGroupRep> mapEntries = new ArrayList<ProductModelGroupRep>();
        int mgmId = runInstanceRep.getModelGroupMap().getSk();
        ModelGroupMapRep modelGroupMappingRep = modelGroupMapService
                .getModelGroupMappingRep(mgmId, ModelDepth.withModelsRootVars);
        mapEntries.addAll(modelGroupMappingRep.getMapEntries());
        if (runInstanceRep.getScoringModelGroupMap() != null) {
            int id = runInstanceRep.getScoringModelGroupMap().getSk();
            ModelGroupMapRep scoringModelGroupMappingRep = modelGroupMapService
                    .getModelGroupMappingRep(id, ModelDepth.withModelsRootVars);
            mapEntries.addAll(scoringModelGroupMappingRep.getMapEntries());
            if (modelGroupMappingRep.getName().equalsIgnoreCase(scoringModelGroupMappingRep.getName())) {
                throw new MimBadRequestException(MimErrorType.DUPLICATE_ITEM_NAME,
                        Messages.getString("RunInstanceServiceImpl.Error.DuplicateModelGroupMapName.txt"),
                        Arrays.asList(modelGroupMappingRep.getName()));
            }
        }
        ModelGroupMapValidator.validateMgmHierarchy(mapEntries);
    }

    /**
     * Validates the packages for black box model groups.
     * @param runInstanceRep run instance object to be validated
     */
    private void validateBlackBoxModelGroupPackages(RunInstanceRep runInstanceRep) {
        // Groups from every map of the run are split into black box groups, which are the hidden
        // ones, and regular groups.
        List<ModelGroupRep> blackBoxModelGroups = new ArrayList<>();
        List<ModelGroupRep> regularModelGroups = new ArrayList<>();
        
        // Getting all the model groups from the map IDs
        List<Integer> modelGroupMapIds = runInstanceRep.getAllModelGroupMapIds();
        for (Integer modelGroupMapId : modelGroupMapIds) {
            List<ModelGroupRep> modelGroups = modelGroupMapService.getModelGroupMappingModelGroups(modelGroupMapId);
            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(modelGroups)) {
                for (ModelGroupRep modelGroupRep : modelGroups) {
                    // If a model group is hidden, it is assumed to be a black box model group and hence we check its
                    // package name and dependent plugins
                    if (modelGroupRep.isHidden() && !blackBoxModelGroups.contains(modelGroupRep)) {
                        blackBoxModelGroups.add(modelGroupRep);
                    } else {
                        regularModelGroups.add(modelGroupRep);
                    }
                }
            }
        }

        // A lite license accepts no regular model groups; their names are listed in the error.
        MipLicenseType license = licenseService.getMipLicenseType();
        // If the Model Insight license type is "lite", we would like to detect if the map has any non-blackbox
        // model groups. If so throw an error specifying the non-blackbox model groups.
        if (license == MipLicenseType.lite && !regularModelGroups.isEmpty()) {
            throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP,
                    Messages.getString("RunInstanceValidator.Error.NonBlackboxModelGroupsDetected.txt"),
                    CollectionUtils.getNames(regularModelGroups));
        }

        
        // For blackBoxModelGroups, check if they are licensed based on their package name.
        // License method returns a list of unlicensed model groups in case of an invalid package/module/plugin combination.
        // Return a MimBadRequestException if unlicensedPackages is not empty
        if (!blackBoxModelGroups.isEmpty()) {
            // validateContentPackages returns the black box groups whose packages are not
            // licensed. Any such group fails the run, and the error lists their content package
            // names.
            List<ModelGroupRep> unlicensedPackages = licenseService.validateContentPackages(blackBoxModelGroups);
            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(unlicensedPackages)) {
                throw new MimBadRequestException(MimErrorType.UNLICENSED_PACKAGES,
                        Messages.getString("RunInstanceValidator.Error.BlackboxModelGroupsNotLicensed.txt"),
                        CollectionUtils.getModelGroupContentPackageNames(unlicensedPackages));
            }
        }
    }

    /**
     * Keeps the first group seen for each sk, in map entry order, so a group mapped to several
     * products is returned once.
     */
    private static List<ModelGroupRep> getModelGroups(ModelGroupMapRep modelGroupMappingRep) {
            // gets unique model groups.
            List<ModelGroupRep> modelGroups = new ArrayList<ModelGroupRep>();
            List<Integer> modelGroupIds = new ArrayList<Integer>();

            List<ProductModelGroupRep> mapEntries = new ArrayList<ProductModelGroupRep>();
            mapEntries.addAll(modelGroupMappingRep.getMapEntries());

            for (ProductModelGroupRep mapping : mapEntries) {
                ModelGroupRep modelGroup = mapping.getModelGroup();
                if (modelGroupIds.contains(modelGroup.getSk())) {
                    continue;
                }
                modelGroupIds.add(modelGroup.getSk());
                modelGroups.add(modelGroup);
            }
            return modelGroups;
    }

    // checks if the specified model group has at-least 
    // one tmx version of type 'ia' or 'imt'.
    private static boolean hasProbThreshTmx(ModelGroupRep modelGroup) {
            // A group with no transition matrices returns false, so its models are not
            // interval-checked.
            List<ModelTransitionMatrixRep> matrixes = modelGroup.getTransitionMatrices();
            for (ModelTransitionMatrixRep matrix : matrixes) {
                TmxType tmxType = matrix.getTmxType();
                if (tmxType == TmxType.probability || tmxType == TmxType.threshold) {
                    return true;
                }
            }
            return false;
    }

    /**
     * Unlike most checks, this one collects every missing function set before failing. It then
     * reports all of them at once, labelled with their name and modeling system.
     */
    private void validateFunctionSets(RunInstanceRep runInstanceRepToValidate) {
        List<FunctionSetRep> functionSets = runInstanceService
                .getFunctionSetsForTheRun(runInstanceRepToValidate);

        ArrayList<String> invalidFunctionSets = new ArrayList<String>();
        for (FunctionSetRep functionSetRep : functionSets) {

            try {
                directoryService.getFunctionSet(functionSetRep.getName(),
                        functionSetRep.getModelingSystem());
            } catch (MimNotFoundException e) {
                String label = CollectionUtils.formatNameWithVersion(
                        functionSetRep.getName(), functionSetRep.getModelingSystem());
                invalidFunctionSets.add(label);
            }
        }
        
        if (invalidFunctionSets.size() > 0) {
            throw new MimBadRequestException(MimErrorType.INVALID_FUNCTION_SET, 
                    Messages.getString("DirectoryServiceImpl.Error.FunctionSetCouldNotBeFound.txt"),
                invalidFunctionSets);
        }
    }

    /**
     * Flattens all collections into one name list and asks CollectionUtils.findDups for repeats.
     * Any repeat raises MimConflictException with CONFLICTING_OUT_VARS and lists the duplicated
     * names.
     */
    static void validateOutputVariableNames(Collection<Collection<OutputVariableRep>> asList) {
        List<String> outVarNames = new ArrayList<String>();
        for (Collection<OutputVariableRep> collection : asList) {
            for (OutputVariableRep outputVariableRep : collection) {
                outVarNames.add(outputVariableRep.getName());
            }
        }
        Collection<String> dups = CollectionUtils.findDups(outVarNames, true);
        if (dups.size() > 0) {
            throw new MimConflictException(MimErrorType.CONFLICTING_OUT_VARS,
                    "Duplicate output variable names found.",
                    new ArrayList<String>(dups));
        }
        
    }
}
