/*
 * Checks a MipProgramRep before it is created or updated, throwing MimBadRequestException or
 * MimNotFoundException at the first rule broken. validateNewProgram and validateExistingProgram
 * each run their own entry checks, then share validateProgram. That method checks name,
 * description, code, output variables, function sets and the backtesting-metric flag against what
 * the program's type supports. The JdbcTemplate is used only to load the stored program for an
 * update, and the DirectoryService only to confirm that named function sets exist.
 * validateFunctionSet is static and takes the DirectoryService as an argument, so it needs no
 * instance.
 */
package com.ralnoro.risk.modimp.services.program;

import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.model.ModelGroupValidator;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class MipProgramValidator {
    private final JdbcTemplate jdbcTemplate;

    private final DirectoryService directoryService;

    public MipProgramValidator(JdbcTemplate jdbcTemplate, DirectoryService directoryService) {
        this.jdbcTemplate = jdbcTemplate;
        this.directoryService = directoryService;
    }

    public void validateNewProgram(MipProgramRep preExecutionProgramRep, @Nullable ModelingSystemRep sourceModelingSystem) {
        // A new program must come with key 0; any other key is rejected before the other checks
        // run.
        if (preExecutionProgramRep.getSk() != 0) {
            throw new MimBadRequestException(MimErrorType.BAD_ID,
                                             Messages.getString("Common.Error.NewEntityIdMustBe0.txt"));
        }
        // validateProgram dereferences getType() without a null check, so the type is checked here
        // first.
        ValidationHelper.validateNotNull(MimErrorType.BAD_TYPE, Messages.getString("MipProgramServiceImpl.Error.ProgramTypeRequired.txt"), preExecutionProgramRep.getType());
        validateProgram(preExecutionProgramRep, sourceModelingSystem);
    }

    public void validateExistingProgram(MipProgramRep codeFragmentRep, @Nullable ModelingSystemRep sourceModelingSystem) {
        // The stored row is loaded at FLAT depth, which is enough to compare types; the key comes
        // from the incoming rep.
        List<MipProgramRep> oldCodeFragments = jdbcTemplate.query(
                "select * from " + MipProgramRepMapper.TABLE_NAME + " where " + MipProgramRepMapper.KEY_FIELD + " = ?",
                new Object[] { codeFragmentRep.getSk() },
                new MipProgramRepMapper(MipProgramRepMapper.Depth.FLAT));

        if (oldCodeFragments.size() == 0) {
            throw new MimNotFoundException(MimErrorType.BAD_ID, Messages.getString("MipProgramServiceImpl.Error.ProgramNotFound.txt"));
        }

        MipProgramRep oldModelGroupRep = oldCodeFragments.get(0);

        // Program type may not change on update: the stored and incoming types must be the same
        // enum constant. A null incoming type differs from any stored type, so it is rejected here
        // too.
        if (oldModelGroupRep.getType() != codeFragmentRep.getType()) {
            throw new MimBadRequestException(MimErrorType.CONSTANT_FIELD_CHANGE,
                                             Messages.getString("MipProgramServiceImpl.Error.CannotChangeProgramType.txt"));
        }
        validateProgram(codeFragmentRep, sourceModelingSystem);
    }

    private void validateProgram(MipProgramRep programRep, @Nullable ModelingSystemRep sourceModelingSystem) {
        // Name checks run in order: non-empty, within NAME_MAX_LENGTH, then the name-format check,
        // so the first failure decides the error type.
        ValidationHelper.validateNotEmpty(MimErrorType.EMPTY_NAME, Messages.getString("Common.Error.NamedCannotBeEmpty.txt"), programRep.getName());
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString("Common.Error.NameLimitExceeded.fmt"), programRep.getName(), MipProgramRep.NAME_MAX_LENGTH);
        ValidationHelper.validateSasName(MimErrorType.INVALID_FORMAT, Messages.getString("Common.Error.NameHasInvalidFormat.txt"), programRep.getName());
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString("Common.Error.DescriptionLimitExceeded.fmt"), programRep.getDescription(),
                       MipProgramRep.DESCRIPTION_MAX_LENGTH);
        // Code text is required for every program type and is limited to CODE_TEXT_LIMIT.
        ValidationHelper.validateNotEmpty(MimErrorType.MISSING_CODE_TEXT, Messages.getString("InventoryServiceImpl.Error.CodeTextCannotBeEmpty.txt"), programRep.getCode());
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString("InventoryServiceImpl.Error.CodeTextLimitExceeded.fmt"), programRep.getCode(),
                       MipProgramRep.CODE_TEXT_LIMIT);

        Collection<OutputVariableRep> outputVars = programRep.getOutputVariables();
        // A type that supports output variables needs at least one. A type that does not must have
        // none; a null or an empty collection both pass.
        if (programRep.getType().isOutputVariableSupported()) {
            if (CollectionUtils.isEmpty(outputVars)) {
                throw new MimBadRequestException(MimErrorType.BAD_DATA, Messages.getString("InventoryServiceImpl.Error.OutputVariablesAreRequierd.txt"));
            }
            HashSet<String> outputVarNames = new HashSet<String>();
            for (OutputVariableRep outputVariableRep : outputVars) {
                ModelGroupValidator.validateOutputVariableBaseFields(outputVariableRep);
                validateOutputVariableTypes(outputVariableRep);
                String outVarName = outputVariableRep.getName();
                // Names are compared trimmed and lower-cased, so for example " Loss" and "loss"
                // count as duplicates; the error message shows the name as given.
                String lowerCaseName = outVarName.trim().toLowerCase();
                if (outputVarNames.contains(lowerCaseName))
                {
                    throw new MimBadRequestException(MimErrorType.DUPLICATE_NAME,
                                                     MessageFormat.format(Messages.getString("InventoryServiceImpl.Error.OutputVariableDuplicateName.fmt"), outVarName));
                }
                outputVarNames.add(lowerCaseName);
            }
        } else {
            if (outputVars != null && outputVars.size() > 0) {
                throw new MimBadRequestException(MimErrorType.BAD_DATA,
                                                 Messages.getString("MipProgramServiceImpl.Error.OutputVariablesOnlyAllowedForPostProcessMethods.txt"));
            }
        }

        List<FunctionSetRep> functionSets = programRep.getFunctionSets();
        // When the type supports function sets, the list goes through validateFunctionSet.
        // Otherwise a null or empty list passes and any entry is an error.
        if (programRep.getType().isFunctionSetSupported()) {
            validateFunctionSet(functionSets, sourceModelingSystem, directoryService);
        } else if (CollectionUtils.isNotEmpty(functionSets)) {
            throw new MimBadRequestException(MimErrorType.BAD_DATA, Messages.getString("MipProgramServiceImpl.Error.FunctionSetsNotSupported.txt"));
        }

        Boolean isMetric = programRep.getBacktestingMetric();
        // For types without backtesting-metric support, only a flag explicitly set to true is
        // rejected; null and false pass.
        if (!programRep.getType().isBacktestingMetricFlagSupported() && isMetric != null && isMetric.booleanValue() == true)
        {
            throw new MimBadRequestException(MimErrorType.BAD_DATA, Messages.getString("MipProgramValidator.Error.BacktestingMetricsNotSupported.txt"));
        }
    }

    /**
     * Checks a list of function sets: at most 100 entries, no repeated names, and every name known
     * to the directory. Unknown names are collected first so one MimNotFoundException lists them
     * all. For example, ["a", "b"] where only "a" exists reports ["b"].
     */
    public static void validateFunctionSet(List<FunctionSetRep> functionSets, @Nullable ModelingSystemRep sourceModelingSystem, DirectoryService directoryService) {
        ValidationHelper.validateSize(MimErrorType.FIELD_TOO_LONG,
                     Messages.getString("MipProgramValidator.Error.FunctionSetCountExceedsMaximum.fmt"), functionSets, 100);

        if (CollectionUtils.isNotEmpty(functionSets)) {
            // The duplicate-name error carries the full name list, not only the duplicates found.
            List<String> functionSetNames = com.ralnoro.risk.modimp.common.CollectionUtils.getDataNames(functionSets);
            Collection<String> dups = com.ralnoro.risk.modimp.common.CollectionUtils.findDups(functionSetNames);
            if (!dups.isEmpty()) {
                throw new MimBadRequestException(MimErrorType.DUPLICATE_ITEM_NAME,
                                                 Messages.getString("MipProgramValidator.Error.FunctionSetNamesShouldBeUnique.txt"),
                                                 functionSetNames);
            }
            // The full directory list is fetched once before the loop and reused for each entry
            // that has no modeling system.
            List<FunctionSetRep> allFunctionSets = directoryService.getFunctionSets();
            Collection<String> allFunctionSetNames = com.ralnoro.risk.modimp.common.CollectionUtils.getDataNames(allFunctionSets);
            ArrayList<String> unknownFunctionSets = new ArrayList<String>();
            for(FunctionSetRep fsRep : functionSets) {
            	// An entry tied to a modeling system is looked up by name within
            	// sourceModelingSystem, which may be null. An entry without one only needs its
            	// name to appear among all function sets.
            	if(fsRep.getModelingSystem() != null) {
            		FunctionSetRep existingFunctionSet = directoryService.getFunctionSet(fsRep.getName(), sourceModelingSystem);
            		if(existingFunctionSet == null) {
            			unknownFunctionSets.add(fsRep.getName());
            		}
            	} else {
                    if (!allFunctionSetNames.contains(fsRep.getName())) {
                    	unknownFunctionSets.add(fsRep.getName());
                    }
            	}
            }
            if(unknownFunctionSets.size() > 0) {
                throw new MimNotFoundException(MimErrorType.BAD_DATA,
                                                Messages.getString("DirectoryServiceImpl.Error.FunctionSetCouldNotBeFound.txt"), unknownFunctionSets);
            }
        }
    }

    private void validateOutputVariableTypes(OutputVariableRep outputVariableRep) {
        // Only the regular rollup type is allowed for a program's output variables, and each must
        // have a computation type.
        if (outputVariableRep.getRollupType() != OutVarRollUpType.regular) {
            throw new MimBadRequestException(MimErrorType.BAD_OUTPUT_VAR, Messages.getString("MipProgramServiceImpl.Error.InvalidRollupTypeForPostprocessMethod.txt"));
        }
        ValidationHelper.validateNotNull(MimErrorType.BAD_OUTPUT_VAR, Messages.getString("InventoryServiceImpl.Error.OutputVariableCompTypeEmpty.txt"), outputVariableRep.getComputationType());
    }
}
