/*
 * Checks an attribution analysis request before it is saved, throwing MimBadRequestException at
 * the first rule it breaks. validate runs its steps in a set order: name rules, then the two
 * source runs are reloaded by key and compared, then output variables, factors, scenarios and
 * cross-class variables. The reloaded runs are written back onto the analysis because later steps
 * such as validateOutputVariables read them from there. validateFactors also changes the factor
 * list in place through validateComputedMethods, so callers see the regrouped list afterwards. Run
 * data comes from RunInstanceService, and common output variables and default factors come from
 * AttributionAnalysisService.
 */
package com.ralnoro.risk.modimp.services.attribution;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionAnalysisRep;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionFactorRep;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionItemType;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableType;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceService;
import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttributionAnalysisValidator {
    private static final Logger logger = Logger.getLogger(AttributionAnalysisValidator.class);

    @Autowired
    private RunInstanceService runInstanceService;
    @Autowired
    private AttributionAnalysisService attributionAnalysisService;

    /**
     * Used when creating an analysis: a nonzero key means the request points at an existing
     * entity, so it is rejected before any other rule runs, and then the full validate checks
     * apply.
     */
    public void validateNew(AttributionAnalysisRep attributionAnalysisRep) {
        if (attributionAnalysisRep.getSk() != 0)
            throw new MimBadRequestException(MimErrorType.BAD_ID, Messages.getString("Common.Error.NewEntityIdMustBe0.txt"));
        validate(attributionAnalysisRep);
    }

    /**
     * Each check throws instead of collecting errors, so only the first broken rule is reported.
     * The name must be non-empty, at most 32 characters and a valid SAS name.
     */
    public void validate(AttributionAnalysisRep attributionAnalysis) {
        ValidationHelper.validateNotEmpty(MimErrorType.EMPTY_NAME, Messages.getString("Common.Error.NamedCannotBeEmpty.txt"), attributionAnalysis.getName());
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString("Common.Error.NameLimitExceeded.fmt"), attributionAnalysis.getName(), 32);
        ValidationHelper.validateSasName(MimErrorType.INVALID_FORMAT, Messages.getString("Common.Error.NameHasInvalidFormat.txt"), attributionAnalysis.getName());

        RunInstanceRep run1 = attributionAnalysis.getSourceRun1();
        RunInstanceRep run2 = attributionAnalysis.getSourceRun2();

        // Only the keys of the submitted runs are used; the stored run records replace whatever
        // run data the request carried, so the run checks work on stored values.
        run1 = runInstanceService.getRunInstance(run1.getSk());
        run2 = runInstanceService.getRunInstance(run2.getSk());
        validateRuns(run1, run2);
        // Written back before validateOutputVariables, which reads the runs from the analysis
        // rather than taking them as arguments.
        attributionAnalysis.setSourceRun1(run1);
        attributionAnalysis.setSourceRun2(run2);
        validateOutputVariables(attributionAnalysis);
        // Must follow output-variable validation, because validateComputedMethods inside compares
        // the factors with the output variables and may regroup the factor list.
        validateFactors(attributionAnalysis, run1, run2);
        validateScenarios(attributionAnalysis, run1, run2);
        // Checked last; the analysis needs at least one cross-class variable.
        ValidationHelper.validateNotEmpty(MimErrorType.VALUE_MISSING, Messages.getString("AttributionAnalysisValidator.Error.CrossClassVarsRequired.txt"), attributionAnalysis.getCrossClassVariables());
    }

    /**
     * Scenarios must be given together or left out together. When they are left out, the two runs
     * must share at least one scenario: for example, runs with scenarios [A, B] and [C] have no
     * overlap, and the error lists both sets as comma-joined strings.
     */
    private void validateScenarios(AttributionAnalysisRep attributionAnalysis, RunInstanceRep run1, RunInstanceRep run2) {
        if (!ValidationHelper.areBothSetOrNull(attributionAnalysis.getScenario1(), attributionAnalysis.getScenario2())) {
            throw new MimBadRequestException(MimErrorType.INVALID_SCENARIOS, Messages.getString("AttributionAnalysisValidator.Error.BothScenariosOrNone.txt"));
        } else if (attributionAnalysis.getScenario1() == null) {
            //validate the runs share at least one scenario
            List<String> scenarios1 = runInstanceService.getRunInstanceScenarios(run1.getSk());
            List<String> scenarios2 = runInstanceService.getRunInstanceScenarios(run2.getSk());
            if (ListUtils.intersection(scenarios1, scenarios2).isEmpty()) {
                throw new MimBadRequestException(MimErrorType.INVALID_SCENARIOS, Messages.getString("AttributionAnalysisValidator.Error.RunsMustHaveOverlappingScenarios.txt"), Arrays.asList(CollectionUtils.joinWithComma(scenarios1),CollectionUtils.joinWithComma(scenarios2)));
            }
        }
    }

    /**
     * Works on the top-level factors and on a flattened list, allItems, where each group
     * contributes its children instead of itself. For each factor it checks the type, name and
     * label rules, the group shape and the position; afterwards it checks for duplicates and that
     * every item is available from the runs.
     */
    private void validateFactors(AttributionAnalysisRep attributionAnalysis, RunInstanceRep run1, RunInstanceRep run2) {
        ValidationHelper.validateNotEmpty(MimErrorType.VALUE_MISSING, Messages.getString("AttributionAnalysisValidator.Error.FactorsRequired.tx"), attributionAnalysis.getFactors());

        ArrayList<AttributionFactorRep> allItems = new ArrayList<AttributionFactorRep>();
        List<AttributionFactorRep> factors = attributionAnalysis.getFactors();
        for (int i = 0; i < factors.size(); i++) {
            AttributionFactorRep factor = factors.get(i);
            ValidationHelper.validateNotNull(MimErrorType.VALUE_MISSING, MessageFormat.format(Messages.getString("AttributionAnalysisValidator.Error.FactorTypeRequired.fmt"), factor.getName()), factor.getType());

            ValidationHelper.validateNotEmpty(MimErrorType.EMPTY_NAME, Messages.getString("AttributionAnalysisValidator.Error.FactorNameRequired.txt"), factor.getName());
            ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString("Common.Error.NameLimitExceeded.fmt"), factor.getName(), AttributionFactorRep.NAME_MAX_LENGTH);
            ValidationHelper.validateSasName(MimErrorType.INVALID_FORMAT, Messages.getString("Common.Error.NameHasInvalidFormat.txt"), factor.getName());

            ValidationHelper.validateNotEmpty(MimErrorType.VALUE_MISSING, MessageFormat.format(Messages.getString("AttributionAnalysisValidator.Error.FactorLabelCantBeBlank.fmt"), factor.getName()), factor.getLabel());
            ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString("AttributionAnalysisValidator.Error.FactorLabelLengthExceeded.fmt"), factor.getLabel(), AttributionFactorRep.LABEL_MAX_LENGTH);

            // A group must have children and none of them may be a group, so groups are at most
            // one level deep; this lets findByType look only at direct children.
            if (factor.getType() == AttributionItemType.group) {
                ValidationHelper.validateNotEmpty(MimErrorType.VALUE_MISSING, MessageFormat.format(Messages.getString("AttributionAnalysisValidator.Error.GroupChildrenRequired.fmt"), factor.getName()), factor.getGroupItems());
                for (AttributionFactorRep item : factor.getGroupItems()) {
                    ValidationHelper.validateNotNull(MimErrorType.VALUE_MISSING, Messages.getString("AttributionAnalysisValidator.Error.FactorTypeRequired.fmt"), factor.getType());
                    if (item.getType() == AttributionItemType.group) {
                        throw new MimBadRequestException(MimErrorType.VALUE_INVALID, Messages.getString("AttributionAnalysisValidator.Error.GroupsCantBeNested.txt"), Arrays.asList(factor.getName()));
                    }
                }
                // Groups are replaced by their children in allItems, so the name, type and
                // presence checks below see leaf items only.
                allItems.addAll(factor.getGroupItems());
            } else {
                allItems.add(factor);
            }

            // A portfolio item, alone or inside a group, is allowed only in the first factor; a
            // portfolio at index 1 of three factors fails here.
            if (i > 0 && findByType(factor, AttributionItemType.portfolio) != null) {
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID, Messages.getString("AttributionAnalysisValidator.Error.PortfolioMustBeFirst.txt"));
            }

            // A logic item, alone or inside a group, is allowed only in the last factor; with
            // three factors, logic at index 0 or 1 fails.
            if (i < factors.size() - 1 && findByType(factor, AttributionItemType.logic) != null) {
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID, Messages.getString("AttributionAnalysisValidator.Error.LogicMustBeLast.txt"));
            }
        }

        // Runs after the per-factor loop and may shrink and regroup the factors list. allItems was
        // built before this call, so it holds the leaf items as they were grouped before the call.
        validateComputedMethods(attributionAnalysis, run1, run2, factors);

        // Names are compared across all leaf items, group children included.
        List<String> names = CollectionUtils.getNames(allItems);
        Collection<String> nameDups = CollectionUtils.findDups(names);
        if (nameDups.size() > 0) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, Messages.getString("AttributionAnalysisValidator.Error.FactorNamesDuplicates.txt"), new ArrayList<String>(nameDups));
        }

        // Labels are compared on top-level factors only, so a group's own label counts but its
        // children's labels do not.
        List<String> labels = new ArrayList<String>();
        for (AttributionFactorRep item : factors) {
            labels.add(item.getLabel());
        }

        Collection<String> labelDups = CollectionUtils.findDups(labels);
        if (labelDups.size() > 0) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, Messages.getString("AttributionAnalysisValidator.Error.FactorLabelsDuplicates.txt"), new ArrayList<String>(labelDups));
        }

        // Types that need no name may appear at most once among all leaf items. For example, two
        // items of one such type produce the error, which lists the type's display text from
        // Messages.getDbString.
        List<AttributionItemType> types = new ArrayList<AttributionItemType>();
        for (AttributionFactorRep item : allItems) {
            if (!AttributionItemType.isNameRequired(item.getType())) {
                types.add(item.getType()); // types that require a name are allowed to repeat
            }
        }
        Collection<AttributionItemType> typeDups = CollectionUtils.findDups(types);
        List<String> dupTypeNames = new ArrayList<String>();
        for (AttributionItemType type : typeDups) {
            dupTypeNames.add(Messages.getDbString(type));
        }
        if (typeDups.size() > 0) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, Messages.getString("AttributionAnalysisValidator.Error.FactorTypesDuplicates.txt"), dupTypeNames);
        }

        // Check if the runs do contain the factor
        AttributionAnalysisRep aaWithFactors = attributionAnalysisService.generateDefaults(attributionAnalysis, Arrays.asList(AttributionAnalysisServiceImpl.AttributionAnalysisField.factors.name()));
        // aaWithFactors holds the factors the service generates for these runs. Each leaf item
        // must be in that list, as judged by its contains, and the error names the missing item
        // through format.
        for (AttributionFactorRep factor : allItems) {
            if (!aaWithFactors.getFactors().contains(factor)) {
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID, Messages.getString("AttributionAnalysisValidator.Error.FactorNotPresentInRuns.txt"), Arrays.asList(format(factor)));
            }
        }
    }

    /**
     * If any computed method common to both runs is not selected as an output variable, every
     * computed method factor, unless it is the only factor, is removed and appended to the last
     * factor. That factor is wrapped
     * into a new group first unless it is already a group.
     */
    private void validateComputedMethods(AttributionAnalysisRep attributionAnalysis, RunInstanceRep run1, RunInstanceRep run2, List<AttributionFactorRep> factors) {
        // Builds one computed-method output variable for each computed method shared by both runs,
        // to test whether all of them were selected as output variables.
        List<MipProgramRep> commonComputedMethods = AttributionAnalysisServiceImpl.getCommonComputedMethodsForAA(run1, run2);
        List<OutputVariableRep> computedMethodVars = new ArrayList<OutputVariableRep>();
        for (MipProgramRep mipProgramRep : commonComputedMethods) {
            computedMethodVars.add(new OutputVariableRep(mipProgramRep.getName(), OutputVariableType.computedMethod));
        }
        if (!attributionAnalysis.getOutputVariables().containsAll(computedMethodVars)) {
            for (int i = 0; i < factors.size(); i++) {
                AttributionFactorRep factor = factors.get(i);
                // The size check keeps the only remaining factor from being removed. Example: with
                // [portfolio, computedMethod, logic] and an unselected shared method, index 1 is
                // removed and i steps back to 0. Logic is then wrapped in a new group holding
                // [logic, computedMethod], and the list becomes [portfolio, group].
                if (factor.getType() == AttributionItemType.computedMethod && factors.size() > 1) {
                    // not all common computed methods were selected as output
                    // variables, fold this factor into the logic factor group
                    logger.info("Folding computed method factor into logic group for attribution analysis " + attributionAnalysis.getName());
                    AttributionFactorRep computedMethodFactor = factors.remove(i);
                    // the next factor moved into position i
                    i--;
                    // Read after the removal, so it is always the current tail of the list.
                    AttributionFactorRep logicFactor = factors.get(factors.size() - 1);
                    AttributionFactorRep logicGroup;
                    if (logicFactor.getType() != AttributionItemType.group) {
                        logicGroup = new AttributionFactorRep(AttributionItemType.group, "Logic_Factor_Group");
                        logicGroup.setGroupItems(new ArrayList<AttributionFactorRep>());
                        logicGroup.getGroupItems().add(logicFactor);
                        // The new group replaces the old tail in place, so later iterations find a
                        // group there and add further computed methods to it.
                        factors.set(factors.size() - 1, logicGroup);
                    } else {
                        logicGroup = logicFactor;
                    }
                    logicGroup.getGroupItems().add(computedMethodFactor);
                }
            }
        }
    }

    /**
     * The list must be non-empty. Each entry needs a name and a type, and must match by name a
     * variable common to both runs that has the same type; a name found with a different type
     * fails just like a missing name.
     */
    private void validateOutputVariables(AttributionAnalysisRep attributionAnalysis) {
        List<OutputVariableRep> outputVariables = attributionAnalysis.getOutputVariables();

        if (org.apache.commons.collections.CollectionUtils.isEmpty(outputVariables)) {
            throw new MimBadRequestException(MimErrorType.MISSING_OUTVARS, Messages.getString("AttributionAnalysisValidator.Error.OutputVariablesRequired.txt"));
        }

        List<OutputVariableRep> commonOutVars = attributionAnalysisService.getCommonOutputVars(attributionAnalysis.getSourceRun1(), attributionAnalysis.getSourceRun2());

        for (OutputVariableRep outputVariableRep : outputVariables) {
            ValidationHelper.validateNotEmpty(MimErrorType.BAD_OUTPUT_VAR, Messages.getString("InventoryServiceImpl.Error.OutputVariableNameEmpty.txt"), outputVariableRep.getName());
            ValidationHelper.validateNotNull(MimErrorType.BAD_OUTPUT_VAR, MessageFormat.format(Messages.getString("AttributionAnalysisValidator.Error.OutputVarTypeRequired.fmt"), outputVariableRep.getName()), outputVariableRep.getType());

            OutputVariableRep foundVar = CollectionUtils.findByName(outputVariableRep.getName(), commonOutVars);
            if (foundVar == null || foundVar.getType() != outputVariableRep.getType()) {
                throw new MimBadRequestException(MimErrorType.CONFLICTING_OUT_VARS, MessageFormat.format(Messages.getString("AttributionAnalysisValidator.Error.OutputVariableNotCommonForRuns.fmt"), outputVariableRep.getName(), outputVariableRep.getTypeName()));
            }
        }
    }

    /**
     * Builds display text for errors: the type's database label, with " - name" appended only for
     * types that require a name.
     */
    private static String format(AttributionFactorRep attributionFactorRep) {
        String typeText = Messages.getDbString(attributionFactorRep.getType());
        return AttributionItemType.isNameRequired(attributionFactorRep.getType()) ? MessageFormat.format("{0} - {1}", typeText, attributionFactorRep.getName()) : typeText;
    }

    /**
     * Returns the factor itself if it has the type or, for a group, the first direct child of that
     * type, and null when nothing matches. Children of children are not searched.
     */
    private static AttributionFactorRep findByType(AttributionFactorRep factor, AttributionItemType type) {
        if (factor.getType() == AttributionItemType.group) {
            for (AttributionFactorRep attributionFactorRep : factor.getGroupItems()) {
                if (attributionFactorRep.getType() == type) {
                    return attributionFactorRep;
                }
            }
        } else {
            if (factor.getType() == type) {
                return factor;
            }
        }

        return null;
    }

    /**
     * Public and callable on its own with loaded runs. The names must differ, the horizons must
     * match, and run1's as-of date must be no later than run2's. The currency codes must be equal,
     * and two nulls count as equal under StringUtils.equals. Mitigation and counterparty data must
     * each be present in both runs or in neither; then each run is checked alone.
     */
    public void validateRuns(RunInstanceRep run1, RunInstanceRep run2) {
        if (run1.getName().equals(run2.getName())) {
            throw new MimBadRequestException(MimErrorType.AA_FIELDS_DO_NOT_MATCH, Messages.getString("AttributionAnalysisValidator.Error.RunsMustBeDifferent.txt"), Arrays.asList(run1.getName()));
        }
        if (run1.getHorizon() != run2.getHorizon()) {
            throw new MimBadRequestException(MimErrorType.AA_FIELDS_DO_NOT_MATCH, Messages.getString("AttributionAnalysisValidator.Error.HorizonsDontMatch.txt"), Arrays.asList(String.valueOf(run1.getHorizon()), String.valueOf(run2.getHorizon())));
        }
        if (run1.getRunAsOfDateDate().after(run2.getRunAsOfDateDate())) {
            // The dates in the error are formatted in the current session's locale, in short
            // style.
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, RiskSessionHolder.getSession().getLocale());
            throw new MimBadRequestException(MimErrorType.AA_FIELDS_DO_NOT_MATCH, Messages.getString("AttributionAnalysisValidator.Error.RunAsOfDateOrderWrong.txt"), Arrays.asList(df.format(run1.getRunAsOfDateDate()), df.format(run2.getRunAsOfDateDate())));
        }
        if (!StringUtils.equals(run1.getNormalizedOutputCurrencyCode(), run2.getNormalizedOutputCurrencyCode())) {
            throw new MimBadRequestException(MimErrorType.AA_FIELDS_DO_NOT_MATCH, Messages.getString("AttributionAnalysisValidator.Error.CurrenciesDontMatch.txt"), Arrays.asList(run1.getNormalizedOutputCurrencyCode(), run2.getNormalizedOutputCurrencyCode()));
        }

        if (!ValidationHelper.areBothSetOrNull(run1.getMitigationDataName(), run2.getMitigationDataName())) {
            throw new MimBadRequestException(MimErrorType.AA_FIELDS_DO_NOT_MATCH, Messages.getString("AttributionAnalysisValidator.Error.BothRunsShouldHaveMitigationOrNot.txt"));
        }
        if (!ValidationHelper.areBothSetOrNull(run1.getCounterpartyDataName(), run2.getCounterpartyDataName())) {
            throw new MimBadRequestException(MimErrorType.AA_FIELDS_DO_NOT_MATCH, Messages.getString("AttributionAnalysisValidator.Error.BothRunsShouldHaveCounterpartyOrNot.txt"));
        }

        validateRun(run1);
        validateRun(run2);
    }

    /**
     * A run qualifies only if it is completed, has no MSA configuration and has no actuals data
     * set.
     */
    private void validateRun(RunInstanceRep run) {
        if (!validateRunStateForAA(run)) {
            throw new MimBadRequestException(MimErrorType.INVALID_RUN_STATE, Messages.getString("AttributionAnalysisValidator.Error.RunMustBeCompletedWithExecStage.txt"), Arrays.asList(run.getName()));
        }
        if (run.isMsaConfigPresent()) {
            throw new MimBadRequestException(MimErrorType.INVALID_RUN_TYPE, Messages.getString("AttributionAnalysisValidator.Error.MSARunsNotSuitableForAttribution.txt"), Arrays.asList(run.getName()));
        }
        if (run.getActualsDataSet() != null) {
            throw new MimBadRequestException(MimErrorType.INVALID_RUN_TYPE, Messages.getString("AttributionAnalysisValidator.Error.BacktestingRunsNotSuitableForAttribution.txt"), Arrays.asList(run.getName()));
        }
    }

    /**
     * Only the completed status passes; every other status, and a null status, returns false.
     */
    private boolean validateRunStateForAA(RunInstanceRep run1) {
        ExecutionStatus runExecutionStatus = run1.getRunExecutionStatus();
        return runExecutionStatus == ExecutionStatus.completed;
    }

}
